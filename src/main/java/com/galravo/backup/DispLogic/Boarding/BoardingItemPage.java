/*
 * A single pager page for one BoardingItemType: it shows the type's logo and title and passes
 * accept and dismiss taps to the host activity. The type is set by getInstance and also saved in
 * the arguments, so onCreate can restore it when the system recreates the fragment with the field
 * empty. onCreate also gets the listener from the host, so it has to run before either button can
 * fire.
 */
package com.galravo.backup.DispLogic.Boarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.R;

public class BoardingItemPage extends Fragment {

    /**
     * The host activity cast in onCreate; onCreate throws if the host does not implement the
     * interface, so it is non-null once views exist.
     */
    private IOnBoardingItemActionListener listener = null;
    private BoardingItemType type = null;

    /**
     * Use this factory. The type is kept in a field and in the arguments, and onCreateView throws when it is null.
     */
    public static BoardingItemPage getInstance(BoardingItemType type) {
        BoardingItemPage page = new BoardingItemPage();
        page.type = type;
        Bundle args = new Bundle();
        // The argument copy outlives recreation, since a recreated fragment is built through its
        // no-argument constructor with the field null.
        args.putSerializable(ARG_TYPE, type);
        page.setArguments(args);
        return page;
    }

    private static final String ARG_TYPE = "boarding_item_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A set field takes precedence; the arguments only fill in a null field.
        if (type == null && getArguments() != null) {
            type = (BoardingItemType) getArguments().getSerializable(ARG_TYPE);
        }
        if (!(getActivity() instanceof IOnBoardingItemActionListener)) {
            throw new RuntimeException("Parent activity must implement IOnBoardingItemActionListener");
        }

        listener = (IOnBoardingItemActionListener) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the pager adds the returned view itself.
        View mView = inflater.inflate(R.layout.on_boarding_item_page, container, false);

        if(type == null) {
            throw new RuntimeException("Please call getInstance() method and pass a relevant type");
        }

        ImageView mLogo = (ImageView) mView.findViewById(R.id.on_boarding_item_page_logo);
        mLogo.setImageResource(type.logoResourceID);

        View mAccept = mView.findViewById(R.id.on_boarding_item_page_button);
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity adds the type and moves the pager one page back.
                listener.onItemAccepted(type);
            }
        });

        View mDismiss = mView.findViewById(R.id.on_boarding_item_page_dismiss);
        mDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity removes the type if it was chosen and moves the pager one page
                // back.
                listener.onDismissed(type);
            }
        });

        TextView mTitle = (TextView) mView.findViewById(R.id.on_boarding_item_page_type);
        mTitle.setText(type.titleResource);

        return mView;
    }
}
