/*
 * Shows one tutorial page whose logo, title, subtitle and message come from resource arrays
 * indexed by the page id. getInstance only stores the id, because the views don't exist yet.
 * onCreateView inflates and binds the views, restores the id from saved state if there is one, and
 * calls setPageId again to fill them. A pre-draw listener then sizes the logo to the parent's
 * width, choosing a scale type and height from how tall the logo would be at that width.
 */
package com.galravo.backup.DispLogic.Tutorial;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.R;

public class TutorialFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState keeps the page id.
     */
    private static final String SAVE_STATE_PAGE = "SAVE_STATE_PAGE";

    private ImageView mLogo = null;
    private TextView mTitle = null;
    private TextView mSubtitle = null;
    private TextView mMessage = null;

    /**
     * Index into the tutorial resource arrays; it must be within their bounds or setPageId throws.
     */
    private int mPageId = 0;

    public static TutorialFragment getInstance(int pageId) {
        TutorialFragment fragment = new TutorialFragment();
        fragment.setPageId(pageId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tutorial_fragment, container, false);

        mLogo = (ImageView) root.findViewById(R.id.tutorial_page_logo);
        mTitle = (TextView) root.findViewById(R.id.tutorial_page_title);
        mSubtitle = (TextView) root.findViewById(R.id.tutorial_page_sub_title);
        mMessage = (TextView) root.findViewById(R.id.tutorial_page_message);

        // A fragment recreated by the system is built without getInstance, so the id saved in
        // onSaveInstanceState is its only source for the page. Without saved state, the id from
        // getInstance is kept, and the setPageId call below fills the now-bound views.
        if (savedInstanceState != null) {
            mPageId = savedInstanceState.getInt(SAVE_STATE_PAGE, mPageId);
        }

        setPageId(mPageId);

        // Example: parent 1080 wide and 900 tall, logo 540x300 gives scale = 2 and
        // scaledLogoHeight = 600. That fits, so CENTER_CROP at 1080x600. A 540x600 logo gives
        // scaledLogoHeight = 1200, so FIT_XY at 1080x900.
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The current scale type is compared below to decide whether the logo needs a new
                // layout.
                ImageView.ScaleType st = mLogo.getScaleType();
                // Measure container
                int parentHeight = ((ViewGroup) mLogo.getParent()).getMeasuredHeight();
                int parentWidth = ((ViewGroup) mLogo.getParent()).getMeasuredWidth();

                // scale image
                float scale = parentWidth / (float) mLogo.getDrawable().getIntrinsicWidth();
                // The scale makes the drawable's intrinsic width equal the parent's width; it
                // relies on setPageId having already given the logo a drawable.
                int scaledLogoHeight = (int) (mLogo.getDrawable().getIntrinsicHeight() * scale);

                // scale only if needed
                ImageView.ScaleType type;
                int logoHeight;
                // A logo shorter than the parent keeps its scaled height with CENTER_CROP;
                // otherwise it is squeezed to the parent's height with FIT_XY.
                if (parentHeight > scaledLogoHeight) {
                    logoHeight = scaledLogoHeight;
                    type = ImageView.ScaleType.CENTER_CROP;
                } else {
                    logoHeight = parentHeight;
                    type = ImageView.ScaleType.FIT_XY;
                }

                // if need some changes then resize image.
                if (type != st) {
                    // Layout params change only when the scale type differs, and returning false
                    // cancels this draw so the new size is measured first. The listener stays
                    // registered, so a later pass with a matching type returns true and drawing
                    // goes ahead.
                    mLogo.setScaleType(type);

                    ViewGroup.LayoutParams params = mLogo.getLayoutParams();
                    params.height = logoHeight;
                    params.width = parentWidth;
                    mLogo.setLayoutParams(params);

                    // need next onPreDraw event
                    return false;
                }

                // layout is ready
                return true;
            }
        });


        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the id so that a recreated fragment shows the same page.
        outState.putInt(SAVE_STATE_PAGE, mPageId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Always stores the id, but fills the views only once all four are bound, so calls made before
     * onCreateView just record it.
     */
    public void setPageId(int pageId) {
        mPageId = pageId;

        if (mLogo == null || mTitle == null || mSubtitle == null || mMessage == null) {
            return;
        }

        // Any failure here, such as an id outside an array's range, is rethrown unchecked with the
        // page id in its message.
        try {
            TypedArray logos = getResources().obtainTypedArray(R.array.tutorial_logos);
            mLogo.setImageDrawable(logos.getDrawable(pageId));
            // The TypedArray is recycled right after taking the drawable, as TypedArray requires.
            logos.recycle();

            mTitle.setText(getResources().getStringArray(R.array.tutorial_titles)[pageId]);
            mSubtitle.setText(getResources().getStringArray(R.array.tutorial_subtitles)[pageId]);
            mMessage.setText(getResources().getStringArray(R.array.tutorial_messages)[pageId]);
        } catch (Exception e) {
            throw new RuntimeException("Unable to set page properties for page number: " + pageId, e);
        }
    }

    private int convertToPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
