/*
 * Extends TextView with right-alignment for right-to-left text and its own ellipsizing. setText
 * checks through GProp whether the text direction changed and calls correctTextAlignment, which
 * keeps the first seen gravity and a "corrected" flag in view tags so the correction is applied
 * once per direction. onMeasure shortens the text to the measured width at the start, middle or
 * end with "...", keeping the part after the last dot where it can, and calls setText with the
 * result; isEllipsized stops that text from being trimmed again until the next external setText.
 */
package com.galravo.backup.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

public class CustomTextView extends TextView {

    /**
     * Set from the first styleable attribute in layouts, or by setEllipsize.
     */
    private EllipsizeType mEllipsize = EllipsizeType.NONE;
    private boolean isEllipsized = false;
    private static final String DELIMITER = "...";

    public static enum EllipsizeType {
        NONE, START, MIDDLE, END
    }

    /**
     * Returns true only when it changed the gravity. needContentCheck is true when the text
     * direction flipped; it restores the stored original gravity and clears the corrected flag so
     * the new text is judged afresh. In the layout editor it returns true without touching
     * anything.
     */
    private boolean correctTextAlignment(CharSequence text, boolean needContentCheck) {
        if (isInEditMode()) {
            return true;
        }
        int gravity = getGravity();
        // Submitting Gravity to object tag - same trick we done for automatic alignment
        Integer submittedGravity = (Integer) getTag(R.id.IS_TEXT_GRAVITY_SUBMITTED_TAG_ID);
        // The first gravity seen is kept as the original; setGravityExtended is the only other
        // place that overwrites it.
        if (submittedGravity == null) {
            submittedGravity = gravity;
            setTag(R.id.IS_TEXT_GRAVITY_SUBMITTED_TAG_ID, submittedGravity);
        }
        if (needContentCheck) {
            //text direction has changed, so restore the originally submitted gravity
            //before the alignment is corrected again
            if (submittedGravity != gravity) {
                setGravity(submittedGravity);
            }
            gravity = submittedGravity;

            setTag(R.id.IS_TEXT_ALIGNMENT_SUBMITTED_TAG_ID, false);
        }

        boolean isRTLAligmentAlreadySubmitted = getTag(R.id.IS_TEXT_ALIGNMENT_SUBMITTED_TAG_ID) != null ? (Boolean) getTag(R.id.IS_TEXT_ALIGNMENT_SUBMITTED_TAG_ID) : false;
        //aligment wasn't submited - it's time to do this
        if (!isRTLAligmentAlreadySubmitted) {
            int hGravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
            //set RTL alignment corrections if needed
            if ((hGravity != Gravity.CENTER_HORIZONTAL) && (GProp.appProperties.isLanguageRTL(text)) && GProp.platformConfig.isToPerformRtlTextAdjustment()) {
                setTag(R.id.IS_TEXT_ALIGNMENT_SUBMITTED_TAG_ID, true);
                // Above SDK level 13 the LEFT and RIGHT bits are cleared and the flag 0x00800000
                // is set; on older levels LEFT becomes RIGHT, and any other alignment gets LEFT
                // while its vertical bits are kept.
                setGravity(Integer.parseInt(Build.VERSION.SDK) > 13 ?
                        ((gravity & ~Gravity.LEFT) & ~Gravity.RIGHT) | 0x00800000
                        :
                        ((hGravity == Gravity.LEFT) ?
                                (gravity & ~Gravity.LEFT) | Gravity.RIGHT//switch alignment to right
                                : //other alignments shouldn't be corrected (for android less than 14) - preserve vertical gravity
                                Gravity.LEFT | (gravity & ~Gravity.RIGHT)
                        )
                );

                return true;
            }
        }
        return false;
    }

    private void _init(Context context, AttributeSet attrs) {
        prepareCustomAttributes(context, attrs);
        setCustomTypeFace(context);
    }

    private void setCustomTypeFace(Context context) {
    }

    private void prepareCustomAttributes(Context context, AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CustomTextView,
                0, 0);
        try {
            // The attribute value is used as an ordinal: 0 NONE, 1 START, 2 MIDDLE, 3 END, with 0
            // as the default when unset.
            mEllipsize = EllipsizeType.values()[a.getInt(0, 0)];
        } finally {
            if (a != null)
                a.recycle();
        }
    }

    public CustomTextView(Context context) {
        super(context);
        _init(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // New external text must be measured and ellipsized afresh. The setText issued from
        // onMeasure also passes through here, which is why onMeasure sets the flag only after that
        // call.
        isEllipsized = false;
        //check, was changed text direction
        boolean isNewLanguageRTL = GProp.appProperties.isLanguageRTL(text);
        // Compared with the current text so the content check runs only when the direction flips,
        // either way.
        boolean isPreviousLanguageRTL = GProp.appProperties.isLanguageRTL(getText());

        //notify right-left checking about text change, so that the stored gravity is restored
        //when the text direction changes
        correctTextAlignment(text, (!isNewLanguageRTL && isPreviousLanguageRTL) || (isNewLanguageRTL && !isPreviousLanguageRTL));
        super.setText(text, type);
    }

    /**
     * Also records the gravity as the original, so a later direction change restores this one
     * rather than the gravity seen first.
     */
    public void setGravityExtended(int gravity) {
        super.setGravity(gravity);
        try {
            setTag(R.id.IS_TEXT_GRAVITY_SUBMITTED_TAG_ID, getGravity());
        } catch (Exception e) {
            //do nothing.. just preventing callback exception
        }
    }

    public EllipsizeType getEllipsizeType() {
        return mEllipsize;
    }

    /**
     * Applies the EllipsizeType to this TextView.
     *
     * @param ellipsize type of the ellipsis
     */
    public void setEllipsize(EllipsizeType ellipsize) {
        // Two lines or more doesn't make sense with ellipsis
        setSingleLine(true);
        mEllipsize = ellipsize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String text;
        if (getText() == null) {
            text = null;
        } else {
            text = getText().toString();
        }
        int maxLength = View.MeasureSpec.getSize(widthMeasureSpec);

        // leftSide and rightSide at 0 mean no cut has been chosen yet.
        if ((text != null) && (getEllipsizeType() != EllipsizeType.NONE) && !isEllipsized) {
            int dotPos = text.lastIndexOf('.');
            int len = text.length();
            int rightSide = 0, leftSide = 0;
            float textWidth;

            do {
                if (leftSide == 0 && rightSide == 0) {
                    textWidth = getPaint().measureText(text, 0, len);

                    // The first pass only measures the whole text; if too wide the cut is set up
                    // and the first one-char trim happens on the next pass, before the split is
                    // ever measured. MIDDLE with "report_final.pdf" (16 chars, last dot at 12):
                    // leftSide = 8, and since 16 - 12 = 4 < 8 it becomes 4, so len = 3 and
                    // rightSide = 16.
                    if (textWidth > maxLength) {//initial start values
                        switch (getEllipsizeType()) {
                            case MIDDLE:
                                leftSide = text.length() / 2;
                                if (dotPos != -1 && text.length() - dotPos < leftSide) {
                                    leftSide -= (text.length() - dotPos);
                                }
                                len = leftSide - 1;
                                rightSide = text.length();
                                break;
                            case START:
                                leftSide = 1;
                                len = 0;
                                rightSide = text.length();
                                break;
                            case END:
                                // END keeps the extension: for the same text len = 12 and leftSide
                                // = 13, giving "report_final" + "..." + "pdf", and only the prefix
                                // shrinks. Without a dot the suffix is empty.
                                len = dotPos != -1 ? dotPos : text.length();
                                leftSide = dotPos != -1 ? dotPos + 1 : text.length();
                                rightSide = text.length();
                                break;
                        }
                    }
                } else {//one char move
                    switch (getEllipsizeType()) {
                        case MIDDLE:
                            len -= 1;
                            // MIDDLE shrinks the prefix and drops one suffix char per pass until
                            // the suffix starts at the last dot, so the extension survives.
                            if (leftSide != dotPos) {
                                leftSide += 1;
                            }
                            break;
                        case START:
                            leftSide += 1;
                            break;
                        case END:
                            len -= 1;
                            break;
                    }
                    // Width of prefix text[0,len), suffix text[leftSide,rightSide) and the "..."
                    // string together.
                    textWidth = getPaint().measureText(text, 0, len) + getPaint().measureText(text, leftSide, rightSide) + getPaint().measureText(DELIMITER);
                }

                // Keep trimming one character per pass until the text fits or no further character
                // can be trimmed.
                if (textWidth > maxLength && (getEllipsizeType() == EllipsizeType.START ? leftSide < rightSide : len > 0) && leftSide <= rightSide) {
                    continue;
                }
                break;
            } while (true);
            // Both still 0 means the text fitted on the first measure, so it is left unchanged.
            if (leftSide != 0 && rightSide != 0) {
                //set ellipsized text value
                setText(text.substring(0, len) + DELIMITER + text.substring(leftSide, rightSide));
                isEllipsized = true;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
