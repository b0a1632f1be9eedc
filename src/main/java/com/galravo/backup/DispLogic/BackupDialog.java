/*
 * A modal dialog with an optional title and icon, scrollable body text, a checkbox row, a progress
 * bar with counters, an extra custom view and up to three buttons. All content lives in the nested
 * Builder: each dialog setter writes the Builder first and touches the views only once they exist.
 * Values set before onCreate are therefore stored and then replayed by initializeDialog after
 * setContentView. setDialogType then fills default labels and icons only where the Builder still
 * holds null. Button clicks reach the Builder's click listener, and back presses reach its cancel
 * listener once a 200 ms delay has passed.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.CustomTextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Serves as its own DialogInterface and as the click listener of all three buttons, so onClick
 * maps the pressed view back to a BUTTON_* constant.
 */
public class BackupDialog extends Dialog implements DialogInterface, android.view.View.OnClickListener {
	
	/**
	 * Chooses the defaults applied in setDialogType; NDEF, REPORT and SIGN_IN have no case there,
	 * so they add no default buttons, icons or progress bar.
	 */
	public enum DialogType {
		NDEF, CRITICAL, WARNING, INFO, CONFIRM_CRITICAL, CONFIRM, 
		REPORT, AGREEMENT, SIGN_IN, PROGRESS_DETERMINATE, PROGRESS_INDETERMINATE
	}

	private Context parentContext;

	/**
	 * Never null after construction; it is the single store that every setter writes and
	 * initializeDialog reads back.
	 */
	private Builder mBuilder = null;
	/**
	 * Written by the Timer thread started in onCreate and read on the UI thread in
	 * dispatchKeyEvent, hence volatile.
	 */
	private volatile boolean mReadyToProcessCancelEvent = false;
	private final DisplayMetrics displayMetrics;

	private View titleLayout;
	private ImageView titleSeparator;
	private ImageView icon;
	private TextView titleTextView;	
	private ScrollView bodyTextScroller;
	private TextView bodyTextView;
	private View chbLayout;
	private TextView tbSaveChanges;
	private CheckBox chbSaveChanges;
	private FrameLayout additionalLayout;
	private ProgressBar dialogProgressBar;
	private TextView dialogProgressItemCounter;
	private TextView dialogProgressPercentCounter;

	private Button positiveButton;
	private Button neutralButton;
	private Button negativeButton;
	private View buttonContainer;
	/**
	 * The width and height ratios are the share of the screen the body may occupy, and the spacing
	 * ratio inflates the estimated line count to allow for line spacing.
	 */
	final private float BODY_TEXT_WIDTH_RATIO = 0.83f;
	final private float BODY_TEXT_HEIGHT_RATIO = 0.62f;
	final private float LINE_SPACING_RATIO = 1.5f;
	/**
	 * Estimates the body text height without laying it out. It sums the glyph widths, divides by
	 * the usable width to get wrapped lines, and adds one line per blank-line break. The count is
	 * scaled by 1.5 and padded by one line, then multiplied by the text size. Example: width 1080
	 * and density 3 give a width cap of 896.4 px; 4000 px of glyphs and one blank line give
	 * 1+1+4=6, times 1.5 is 9, plus 1 is 10. At size 40 that is 400 px, under the cap, so the
	 * scroller matches its parent.
	 */
	private void calcAndSetScrollingBodyText() {
		try {
			DisplayMetrics dm = parentContext.getResources().getDisplayMetrics();
			float maxBodyTextWidth = dm.widthPixels*BODY_TEXT_WIDTH_RATIO - bodyTextView.getPaddingRight() - bodyTextView.getPaddingLeft();
	        // Screens with density below 1 shrink the height cap further; at density 1 or more the
	        // factor stays 1.
	        float maxBodyTextHeight = dm.heightPixels*BODY_TEXT_HEIGHT_RATIO*(dm.density < 1f ? dm.density : 1);
	        // Reserves 45 dp for the checkbox row when it is shown.
	        maxBodyTextHeight -= chbLayout.getVisibility() == View.VISIBLE ? 45*dm.density : 0;
	        
			Paint textPaint = new Paint();
			textPaint.setTextSize(bodyTextView.getTextSize());
			textPaint.setTypeface(bodyTextView.getTypeface());

			final int textSize = mBuilder.bodyTextViewData.length();
			float[] measuredText = new float[textSize];
			textPaint.getTextWidths(mBuilder.bodyTextViewData.toString(), measuredText);
			// Requires the body to be a String; any other CharSequence throws here and ends in the
			// catch, leaving the layout as it was.
			final String fullBodyText = (String)mBuilder.bodyTextViewData;
			int actualLinesCount = 1;
			int newParagraphBreakIndex = 0;
			// Searching again from one past each match counts overlapping pairs, so three newlines
			// count as two breaks; single newlines add nothing.
			while((newParagraphBreakIndex = fullBodyText.indexOf("\n\n", newParagraphBreakIndex)) != -1){
				actualLinesCount++;
				newParagraphBreakIndex++;
			}

			// check the symbols count
			float bodyTextWidth = 0;
			for (int i=0; i<textSize; i++) {
				bodyTextWidth += measuredText[i];
			}
			actualLinesCount += (int)Math.floor(bodyTextWidth/maxBodyTextWidth);
			actualLinesCount = (int)(actualLinesCount*LINE_SPACING_RATIO);
			actualLinesCount++; // a bit buffer space
			float bodyTextHeight = (actualLinesCount)*textPaint.getTextSize() + bodyTextView.getPaddingTop() + bodyTextView.getPaddingBottom();
			// Text that fits lets the scroller size to its parent; otherwise the scroller is
			// pinned to the cap and gets a scrollbar.
			if(bodyTextHeight < maxBodyTextHeight){
				bodyTextScroller.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			}else
				bodyTextScroller.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)Math.floor(maxBodyTextHeight)));

			bodyTextScroller.findViewById(R.id.dialog_body_scroller).setVerticalScrollBarEnabled(bodyTextHeight > maxBodyTextHeight);

		} catch (Exception e) {
			// Any failure, such as views not yet found, is only logged and the layout is left
			// unchanged.
			BackupLog.log(Level.SEVERE, "Unable to calc and set BackupDialog size");
		}
	}
	
	/**
	 * A null Builder falls back to the default style and a fresh Builder. A given Builder is kept
	 * rather than copied, so later dialog setters also change it. The density change runs before
	 * the display metrics are read.
	 */
	private BackupDialog(Context context, Builder dialogBuilder) {
		super(context, dialogBuilder == null ? R.style.DialogStyleBody : dialogBuilder.style);
		this.parentContext = context;		
		AbstractActivity.changeUIDensity(this.parentContext);
		this.displayMetrics = this.parentContext.getResources().getDisplayMetrics();
		mBuilder = dialogBuilder == null ? new BackupDialog.Builder() : dialogBuilder;
	}
 
	public BackupDialog(Context context) {
		this(context, null);
	}

	/**
	 * Type and listener only go into the Builder; they take effect when onCreate runs
	 * initializeDialog.
	 */
	public BackupDialog(Context context, BackupDialog.DialogType type, DialogInterface.OnClickListener listener) {
		this(context);
		this.mBuilder.dialogType = type;
		this.mBuilder.clickListener = listener;
	}
		
	/**
	 * Same as the three-argument form, plus a cancel listener that dispatchKeyEvent reads from the
	 * Builder.
	 */
	public BackupDialog(Context context, BackupDialog.DialogType type, DialogInterface.OnClickListener listener, OnCancelListener cancelListener) {
		this(context);
		this.mBuilder.dialogType = type;
		this.mBuilder.clickListener = listener;
		this.mBuilder.cancelListener = cancelListener;

	}
	
	/**
	 * Must run after setContentView. Each view is first hidden or cleared, and then its setter
	 * replays the Builder value, so visibility follows only the stored data. Order matters:
	 * chbLayout and tbSaveChanges must be found before their setters use them. The progress bar
	 * must be chosen before setDialogType uses it, and the button texts must be written before
	 * setDialogType checks them for null.
	 */
	private void initializeDialog() {
		// initialize all views
		titleLayout = findViewById(R.id.dialog_title_layout);
		titleLayout.setVisibility(View.GONE);
		titleSeparator = (ImageView) findViewById(R.id.dialog_separator);
		if (titleSeparator != null) {
			titleSeparator.setVisibility(View.GONE);
		}

		icon = (ImageView) findViewById(R.id.dialog_title_image);
		// The getters prefer a positive resource ID over the stored value; the setter then stores
		// the resolved result back in the Builder.
		setIcon(mBuilder.getIconData(parentContext));

		titleTextView = (TextView) findViewById(R.id.dialog_title_text);
		titleTextView.setText("");
		setTitle(mBuilder.getTitleTextViewData(parentContext));

		bodyTextScroller = (ScrollView) findViewById(R.id.dialog_body_scroller);
		bodyTextView = (TextView) findViewById(R.id.dialog_body_text);
		bodyTextView.setText("");
		setMessage(mBuilder.getBodyTextViewData(parentContext), mBuilder.bodyTextGravity);

		chbLayout = findViewById(R.id.checkbox_layout);
		chbLayout.setVisibility(View.GONE);
		chbSaveChanges = (CheckBox) findViewById(R.id.chb_save_changes);
		chbSaveChanges.setText("");
		setChecked(mBuilder.chbSaveChangesData);
		setCheckBoxCheckListener(mBuilder.getChbCheckListener());
		tbSaveChanges = (TextView) findViewById(R.id.tb_save_changes);
		setCheckBoxMessage(mBuilder.getTbSaveChangesData(parentContext));

		// Indeterminate dialogs use a separate progress bar view; the determinate one is then
		// never touched.
		if (mBuilder.dialogType == DialogType.PROGRESS_INDETERMINATE) {
			dialogProgressBar = (ProgressBar) findViewById(R.id.dialog_progressBar_indeterminate);
		} else {
			dialogProgressBar = (ProgressBar) findViewById(R.id.dialog_progressBar_determinate);
		}
		dialogProgressBar.setVisibility(View.GONE);
		dialogProgressItemCounter = (TextView) findViewById(R.id.dialog_progress_item_counter);
		dialogProgressPercentCounter = (TextView) findViewById(R.id.dialog_progress_percent_counter);

		additionalLayout = (FrameLayout) findViewById(R.id.dialog_additionalLayout);
		setAdditionalView(mBuilder.getAdditionalView());

		buttonContainer = findViewById(R.id.dialog_button_container);
		buttonContainer.setVisibility(View.GONE);
		// In right-to-left languages the physical left and right buttons swap, so the positive
		// button sits on the reading-start side.
		if(GProp.appProperties.isLanguageRTL(parentContext)){
			positiveButton = (Button) findViewById(R.id.dialog_rightButton);
			negativeButton = (Button) findViewById(R.id.dialog_leftButton);
		}else{
			positiveButton = (Button) findViewById(R.id.dialog_leftButton);
			negativeButton = (Button) findViewById(R.id.dialog_rightButton);
		}
		neutralButton = (Button) findViewById(R.id.dialog_middleButton);
		
		positiveButton.setOnClickListener(this);
		setButtonText(BUTTON_POSITIVE, mBuilder.getPositiveButtonData(parentContext));
		negativeButton.setOnClickListener(this);
		setButtonText(BUTTON_NEGATIVE, mBuilder.getNegativeButtonData(parentContext));
		neutralButton.setOnClickListener(this);
		setButtonText(BUTTON_NEUTRAL, mBuilder.getNeutralButtonData(parentContext));

		// Runs after the button setters, whose resolved texts are now in the Builder, so defaults
		// fill only labels the caller left null.
		setDialogType (mBuilder.dialogType);
		
		setCancelable(mBuilder.isCancelable);
		setOnClickListener(mBuilder.clickListener);
		setOnCancelListener(mBuilder.cancelListener);
		
	}
	
	/**
	 * Mirrors the flag into the Builder so it survives a later replay by initializeDialog.
	 */
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		mBuilder.setCancelable(flag);
	}
	
	private void setDialogType (DialogType type) {

		if (type == null)
			return;
		
		switch(type){
			// The four message types add an OK button if none is set, and each picks its own icon
			// unless one was given.
			case CRITICAL :{
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_error);
				break;
			}
			case INFO :{
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_info);
				break;
			}
			case WARNING :{
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_warning);
				break;
			}
			// Both confirm types also add a negative button; the critical variant uses Accept and
			// Decline instead of OK and Cancel.
			case CONFIRM :{
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.negativeButtonData == null)
					setButtonText(BUTTON_NEGATIVE, R.string.Cancel);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_help);
				break;
			}
			case CONFIRM_CRITICAL :{
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.Accept);
				if (mBuilder.negativeButtonData == null)
					setButtonText(BUTTON_NEGATIVE, R.string.Decline);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_warning);
				break;
			}
			// Only the determinate type shows the item and percent counters; neither progress type
			// adds buttons.
			case PROGRESS_DETERMINATE : {
				dialogProgressBar.setIndeterminate(false);
				dialogProgressBar.setVisibility(View.VISIBLE);
				dialogProgressItemCounter.setVisibility(View.VISIBLE);
				dialogProgressPercentCounter.setVisibility(View.VISIBLE);
				break;
			}
			case PROGRESS_INDETERMINATE : {
				dialogProgressBar.setIndeterminate(true);
				dialogProgressBar.setVisibility(View.VISIBLE);
				break;
			}
			case AGREEMENT : {
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.Yes);
				if (mBuilder.negativeButtonData == null)
					setButtonText(BUTTON_NEGATIVE, R.string.No);
				// The neutral button defaults to the same No label as the negative one.
				if (mBuilder.neutralButtonData == null)
					setButtonText(BUTTON_NEUTRAL, R.string.No);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_report);
				break;
			}
		}
	}

	/**
	 * An unparseable SDK string counts as 0 and takes the older branch. Both branches set the dim
	 * flag with a dim amount of 0.5; releases above 13 use the Window call, while older ones write
	 * the attribute object directly.
	 */
	@SuppressWarnings("deprecation")
	private void setBGFlags() {
		int sdkVersion = 0;
		try{
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		}catch(Exception e){
			sdkVersion = 0;
		}
		if (sdkVersion > 13) {
			// set dim amount via Window API
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			this.getWindow().setDimAmount(0.5f);
		} else {
			// set dim amount via layout params
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
			layoutParams.dimAmount = 0.5f;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBGFlags();
		
		setContentView(R.layout.dialog);
		initializeDialog();
		
		// Back presses in the first 200 ms go to the default handling instead of the cancel
		// listener. The Timer cancels itself after firing so its thread ends.
		mReadyToProcessCancelEvent = false;
		final Timer cancelDelayTimer = new Timer();
		cancelDelayTimer.schedule(new TimerTask() {
			@Override public void run() { 
				mReadyToProcessCancelEvent = true;
				cancelDelayTimer.cancel();
			}
		}, 200);
	}

	/**
	 * Any non-empty title makes the title row visible. Whether the text view shows depends on the
	 * resolved Builder title, where a positive resource ID wins, but the text placed in it is
	 * always s. Blank or whitespace-only titles hide the text and separator but leave the row as
	 * it is.
	 */
	@Override
	public void setTitle(CharSequence s) {
		if (titleLayout != null && !TextUtils.isEmpty(s)) {
			titleLayout.setVisibility(View.VISIBLE);
			if (titleSeparator != null)
				titleSeparator.setVisibility(View.VISIBLE);
		}

		mBuilder.titleTextViewData = s;
		if (titleTextView != null) {
			if ((mBuilder.getTitleTextViewData(parentContext) == null) || mBuilder.getTitleTextViewData(parentContext).toString().trim().equals("")) {
				titleTextView.setVisibility(View.GONE);
				if (titleSeparator != null)
					titleSeparator.setVisibility(View.GONE);
			} else {
				// Centered titles get plain setText; any other gravity goes through
				// AbstractActivity.setText.
				if (titleTextView.getGravity() != Gravity.CENTER) {
					AbstractActivity.setText(titleTextView, mBuilder.titleTextViewData);
				} else {
					titleTextView.setText(mBuilder.titleTextViewData);
				}
				titleTextView.setVisibility(View.VISIBLE);
				if (titleSeparator != null)
					titleSeparator.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setTitle(int resId) {
		try {
			setTitle(parentContext.getText(resId));
		} catch (NullPointerException npe) {
			// The log line resolves the resource again whenever the context is non-null.
			BackupLog.log(Level.SEVERE, "ParentContext: " + parentContext + " Resource Text: " + (parentContext != null ? parentContext.getText(resId) : ""));
		}
	}
	
	/**
	 * A gravity of -1 keeps whatever gravity the layout defines.
	 */
	public void setMessage(CharSequence s){
		setMessage(s, -1);
	}

	/**
	 * Null, empty or whitespace-only text hides only the text view; otherwise the scroller and its
	 * parent are made visible as well. Before onCreate the text is only stored.
	 */
	public void setMessage(CharSequence s, int gravity) {
		mBuilder.bodyTextViewData = s;
		mBuilder.bodyTextGravity = gravity;
		
		if (bodyTextView != null) {
			if ((mBuilder.getBodyTextViewData(parentContext) == null) || mBuilder.getBodyTextViewData(parentContext).toString().trim().equals("")) {
				bodyTextView.setVisibility(View.GONE);
			} else {
				if (mBuilder.bodyTextGravity > -1)
					if (bodyTextView instanceof CustomTextView)
						((CustomTextView)bodyTextView).setGravityExtended(mBuilder.bodyTextGravity);
					else
						bodyTextView.setGravity(mBuilder.bodyTextGravity);

				AbstractActivity.setText(bodyTextView, mBuilder.bodyTextViewData);
				bodyTextScroller.setVisibility(View.VISIBLE);
				bodyTextView.setVisibility(View.VISIBLE);
				((ViewGroup) bodyTextScroller.getParent()).setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setMessage(int resId) {
		setMessage(resId, -1);
	}

	public void setMessage(int resId, int gravity) {
		setMessage(parentContext.getText(resId), gravity);
	}
	
	/**
	 * Returns false before onCreate has found the checkbox and on any exception.
	 */
	public boolean isChecked() {
	    try {
	        return chbSaveChanges != null ? chbSaveChanges.isChecked() : false;
        } catch (Exception e) {
            return false;
        }
	}
	
	/**
	 * Works as a three-state value: null hides the whole checkbox row, while true or false shows
	 * it with that state. The row is shared with the listener and label setters, so whichever of
	 * them runs last decides its visibility.
	 */
	public void setChecked(Boolean isChecked) {
		mBuilder.chbSaveChangesData = isChecked;
		if (chbSaveChanges != null) {
			if (isChecked != null) {
				chbSaveChanges.setChecked(mBuilder.chbSaveChangesData);
				chbSaveChanges.setVisibility(View.VISIBLE);
				chbLayout.setVisibility(View.VISIBLE);
			} else {
				chbLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null listener hides the checkbox row, even if a state or label was set.
	 */
	public void setCheckBoxCheckListener(CompoundButton.OnCheckedChangeListener listener) {
		mBuilder.chbCheckListener = listener;
		if (chbSaveChanges != null) {
			if (listener != null) {
				chbSaveChanges.setOnCheckedChangeListener(listener);
				chbSaveChanges.setVisibility(View.VISIBLE);
				chbLayout.setVisibility(View.VISIBLE);
			} else {
				chbLayout.setVisibility(View.GONE);
			}
		}
	}

	public void setCheckBoxMessage(int resId) {
		setCheckBoxMessage(parentContext.getText(resId));
	}

	/**
	 * The guard checks the checkbox, not the label, so tbSaveChanges must already be found;
	 * initializeDialog assigns it just before this call. A null label hides the row.
	 */
	public void setCheckBoxMessage(CharSequence s) {
		mBuilder.tbSaveChangesData = s;
		if (chbSaveChanges != null) {
			if (s != null) {
				tbSaveChanges.setText(mBuilder.getTbSaveChangesData(parentContext));
				tbSaveChanges.setVisibility(View.VISIBLE);
				chbLayout.setVisibility(View.VISIBLE);
			} else {
				chbLayout.setVisibility(View.GONE);
			}
		}
	}

    public void setIcon(int res) {
        setIcon(parentContext.getResources().getDrawable(res));
    }
    
    /**
     * A non-null icon shows the title row and separator. A null icon hides the icon and separator
     * but leaves the title row visible.
     */
    public void setIcon(Drawable icon) {
		if (titleLayout != null && icon != null) {
			titleLayout.setVisibility(View.VISIBLE);
			if (titleSeparator != null)
				titleSeparator.setVisibility(View.VISIBLE);
		}

		mBuilder.iconData = icon;
		if (this.icon != null) {
			if (mBuilder.iconData != null) {
				this.icon.setImageDrawable(mBuilder.getIconData(parentContext));
				this.icon.setVisibility(View.VISIBLE);
				if (titleSeparator != null)
					titleSeparator.setVisibility(View.VISIBLE);
			} else {
				this.icon.setVisibility(View.GONE);
				if (titleSeparator != null)
					titleSeparator.setVisibility(View.GONE);
			}
		}
    }

	/**
	 * Only stored; onClick reads the Builder at click time, so the listener can be replaced at any
	 * point.
	 */
	public void setOnClickListener(android.content.DialogInterface.OnClickListener listener){
		mBuilder.clickListener = listener;
	}
	
	/**
	 * Also stored in the Builder because dispatchKeyEvent calls that copy directly.
	 */
	@Override
	public void setOnCancelListener(OnCancelListener onCancelListener){
		super.setOnCancelListener(onCancelListener);
		mBuilder.cancelListener = onCancelListener;
	}
	
	/**
	 * With no listener any button dismisses the dialog. With a listener nothing closes the dialog
	 * automatically, so the listener must dismiss it itself.
	 */
	@Override
	public void onClick(View view) {
		if(mBuilder.clickListener == null){
			dismiss();
		}else{
			if(view == positiveButton){
				mBuilder.clickListener.onClick(this, BUTTON_POSITIVE);
			}else if(view == negativeButton){
				mBuilder.clickListener.onClick(this, BUTTON_NEGATIVE);
			}else if(view == neutralButton){
				mBuilder.clickListener.onClick(this, BUTTON_NEUTRAL);
			}
		}
		
	}
	
	/**
	 * Needs onCreate to have run, since the button fields are assigned there. It shows the button
	 * without setting text or the button container's visibility.
	 */
	public void addButton(int whichButton) {
		switch (whichButton) {
			case BUTTON_POSITIVE : {
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setOnClickListener(this);
				break;
			}
			case BUTTON_NEGATIVE : {
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setOnClickListener(this);
				break;
			}
			case BUTTON_NEUTRAL : {
				neutralButton.setVisibility(View.VISIBLE);
				neutralButton.setOnClickListener(this);
				break;
			}
		}
	}
	
	public void setButtonText (int whichButton, int resId) {
		setButtonText(whichButton, parentContext.getText(resId));
	}

	/**
	 * Null text hides that button; non-null text sets the label, shows the button and the
	 * container, and reattaches the click handler. Before onCreate the text is only stored.
	 */
	public void setButtonText (int whichButton, CharSequence text) {
		switch (whichButton) {
			case BUTTON_POSITIVE : {
				mBuilder.positiveButtonData = text;
				if (positiveButton != null) {
					if(mBuilder.positiveButtonData != null){
						positiveButton.setText(mBuilder.getPositiveButtonData(parentContext));
						positiveButton.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.VISIBLE);
						positiveButton.setOnClickListener(this);	
					}else{
						positiveButton.setVisibility(View.GONE);
					}
				}
				break;
			}
			case BUTTON_NEGATIVE : {
				mBuilder.negativeButtonData = text;		
				if (negativeButton != null) {
					if(mBuilder.negativeButtonData != null){
						negativeButton.setText(mBuilder.getNegativeButtonData(parentContext));
						negativeButton.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.VISIBLE);
						negativeButton.setOnClickListener(this);
					}else{
						negativeButton.setVisibility(View.GONE);
					}
				}
				break;
			}
			case BUTTON_NEUTRAL : {
				mBuilder.neutralButtonData = text;
				if (neutralButton != null) {
					if(mBuilder.neutralButtonData != null){
						neutralButton.setText(mBuilder.getNeutralButtonData(parentContext));
						neutralButton.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.VISIBLE);
						neutralButton.setOnClickListener(this);
					}else{
						neutralButton.setVisibility(View.GONE);
					}
				}
				break;
			}
		}
		// Once all three labels are null, the whole button bar is hidden.
		if (buttonContainer != null && (mBuilder.positiveButtonData == null) && (mBuilder.neutralButtonData == null) && (mBuilder.negativeButtonData == null)){
			buttonContainer.setVisibility(View.GONE);
		}			
	}
	
	/**
	 * The enabled state is not kept in the Builder, so calls before onCreate do nothing and are
	 * not replayed.
	 */
	public void setButtonEnabled(int whichButton, boolean enabled) {
		switch (whichButton) {
			case BUTTON_POSITIVE : {
				if (positiveButton != null) {
					positiveButton.setEnabled(enabled);
				}
				break;
			}
			case BUTTON_NEGATIVE : {
				if (negativeButton != null) {
					negativeButton.setEnabled(enabled);
				}
				break;
			}
			case BUTTON_NEUTRAL : {
				if (neutralButton != null) {
					neutralButton.setEnabled(enabled);
				}
				break;
			}
		}
	}

	/**
	 * Clearing the text to null hides the button through setButtonText.
	 */
	public void removeButton(int whickButton) {
		setButtonText(whickButton, null);
	}

	/**
	 * All progress methods need onCreate to have run, since dialogProgressBar is assigned there.
	 * Only setMax, setProgress and incrementProgressBy refresh the counters.
	 */
	public void incrementSecondaryProgressBy(int diff) {
		dialogProgressBar.incrementSecondaryProgressBy(diff);
	}

	public void incrementProgressBy(int diff) {
		dialogProgressBar.incrementProgressBy(diff);
		setProgressCounters();
	}
	
	public void setMax(int max) {
		dialogProgressBar.setVisibility(View.VISIBLE);
		dialogProgressBar.setMax(max);
		setProgressCounters();
	}
	
	public int getMax() {
		return dialogProgressBar.getMax();
	}

	/**
	 * Also makes the bar visible as a side effect of reading.
	 */
	public int getSecondaryProgress() {
		dialogProgressBar.setVisibility(View.VISIBLE);
		return dialogProgressBar.getSecondaryProgress();
	}
	
	public int getProgress() {
		return dialogProgressBar.getProgress();
	}
	
	public void setSecondaryProgress(int secondaryProgress) {
		dialogProgressBar.setVisibility(View.VISIBLE);
		dialogProgressBar.setSecondaryProgress(secondaryProgress);
	}
	
	/**
	 * Shows the bar and its parent container, so progress appears even for types that left the bar
	 * hidden.
	 */
	public void setProgress(int progress) {
		dialogProgressBar.setVisibility(View.VISIBLE);
		dialogProgressBar.setProgress(progress);
		((ViewGroup)dialogProgressBar.getParent()).setVisibility(View.VISIBLE);
		setProgressCounters();
	}

	public void setAdditionalView(int additionalLayoutResID) {
		setAdditionalView(View.inflate(parentContext, additionalLayoutResID, null));
	}

	/**
	 * Always stored in the Builder, but added to the layout only after onCreate. If the body is
	 * empty, the body scroller is hidden to make room. Each call adds another child, while
	 * getAdditionalView returns only the first.
	 */
	public void setAdditionalView(View additionalView) {
		mBuilder.setAdditionalView(additionalView);
		if (additionalLayout != null && additionalView != null) {
			if (bodyTextView == null || TextUtils.isEmpty(bodyTextView.getText())) {
				bodyTextScroller.setVisibility(View.GONE);
			}
			additionalLayout.setVisibility(View.VISIBLE);
			additionalLayout.addView(additionalView);
		}
	}

	public View getAdditionalView() {
		return (additionalLayout == null) ? null : additionalLayout.getChildAt(0);
	}

	public boolean isIndeterminate() {
		return dialogProgressBar.isIndeterminate();
	}

	/**
	 * Example: progress 3 of max 8 shows "3/8" and 37.5, which rounds to "38%". A max of 0 gives
	 * 0/0 = NaN, which Math.round turns into 0, so the label reads "0%".
	 */
	private void setProgressCounters() {
		int progress = dialogProgressBar.getProgress();
		int maxProgress = dialogProgressBar.getMax();
		dialogProgressItemCounter.setText(progress + "/" + maxProgress);
		dialogProgressPercentCounter.setText(Math.round((float) progress/maxProgress*100) + "%");
	}

	public DialogType getDialogType() {
		return mBuilder.getDialogType();
	}

	/**
	 * Back presses reach the cancel listener only after the startup delay and only if a listener
	 * is set; the event is then consumed without calling the base handling. Menu and search keys
	 * are always swallowed, and all other keys go to the default dialog handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mReadyToProcessCancelEvent && mBuilder.cancelListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mBuilder.cancelListener.onCancel(this);
			return true;
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/************************************************************************************************************
	 *													Builder
	 ************************************************************************************************************/
	public static class Builder {
		/**
		 * Every resource ID starts at -1 and counts only when positive; otherwise the getters
		 * return the stored object.
		 */
		private int dialogID = -1;
		private int style = R.style.DialogStyleBody;
		
		private int iconResourceID = -1;
		private Drawable iconData = null;
		private int titleResourceID = -1;
		private CharSequence titleTextViewData = null;
		private CompoundButton.OnCheckedChangeListener chbCheckListener = null;
		private Boolean chbSaveChangesData = null;
		private int tbSaveChangesResourceID = -1;
		private CharSequence tbSaveChangesData = null;
		private int bodyTextResourceID;
		/**
		 * The body defaults to an empty string, so a dialog without body text hides its body view.
		 */
		private CharSequence bodyTextViewData = "";
		private int bodyTextGravity = -1;
		private int positiveButtonResourceID = -1;
		private CharSequence positiveButtonData = null;
		private int neutralButtonResourceID = -1;
		private CharSequence neutralButtonData = null;
		private int negativeButtonResourceID = -1;
		private CharSequence negativeButtonData = null;
		/**
		 * The dialog chooses its progress bar from dialogType, not from this flag.
		 */
		private boolean indeterminateProgressType = true;
		private DialogType dialogType = DialogType.NDEF;
		private OnClickListener clickListener;
		private OnCancelListener cancelListener;
		private boolean isCancelable = true;
		private View additionalView = null;

		public Builder() {
		}

		public Builder(int dialogID) {
			this.setDialogID(dialogID);
		}
		
		/**
		 * Hands this Builder over without copying it, so dialog setters write back into it and a
		 * reused Builder carries those changes into the next dialog.
		 */
		public BackupDialog build(Context context) {
			return new BackupDialog(context, this);
		}

		public int getDialogID() {
			return dialogID;
		}

		public Builder setDialogID(int dialogID) {
			this.dialogID = dialogID;
	        return this;
		}
		
		/**
		 * With a positive resource ID the drawable is loaded anew on every call, ignoring any
		 * stored Drawable.
		 */
		public Drawable getIconData(Context context) {
			if ((context != null) && (this.iconResourceID > 0)) {
				return context.getResources().getDrawable(this.iconResourceID); 
			} else {
				return this.iconData;
			}
		}

		public Builder setIconData(int iconID) {
			this.iconResourceID = iconID;
	        return this;
		}

		public Builder setIconData(Drawable icon) {
			this.iconData = icon;
	        return this;
		}

		public CharSequence getTitleTextViewData(Context context) {
			if ((context != null) && (this.titleResourceID > 0)) {
				return context.getString(this.titleResourceID); 
			} else {
				return this.titleTextViewData;
			}
		}

		public Builder setTitleTextViewData(int titleResourceID) {
			this.titleResourceID = titleResourceID;
	        return this;
		}

		public Builder setTitleTextViewData(CharSequence titleTextViewData) {
			this.titleTextViewData = titleTextViewData;
	        return this;
		}

		public CompoundButton.OnCheckedChangeListener getChbCheckListener() {
			return chbCheckListener;
		}

		public Builder setChbCheckListener(CompoundButton.OnCheckedChangeListener listener) {
			this.chbCheckListener = listener;
	        return this;
		}

		public CharSequence getBodyTextViewData(Context context) {
			if ((context != null) && (this.bodyTextResourceID > 0)) {
				return context.getString(this.bodyTextResourceID); 
			} else {
				return this.bodyTextViewData;
			}
		}

		public Builder setBodyTextViewData(int bodyTextResourceID) {
			this.bodyTextResourceID = bodyTextResourceID;
	        return this;
		}

		public Builder setBodyTextViewData(CharSequence bodyTextViewData) {
			this.bodyTextViewData = bodyTextViewData;
	        return this;
		}

		public Builder setBodyTextGravity(int gravity) {
			this.bodyTextGravity = gravity;
	        return this;
		}

		public Boolean getChbSaveChangesData() {
			return chbSaveChangesData;
		}

		public Builder setChbSaveChangesData(Boolean flag) {
			this.chbSaveChangesData = flag;
	        return this;
		}

		public CharSequence getTbSaveChangesData(Context context) {
			if ((context != null) && (this.tbSaveChangesResourceID > 0)) {
				return context.getString(this.tbSaveChangesResourceID); 
			} else {
				return this.tbSaveChangesData;
			}
		}

		public Builder setTbSaveChangesData(int tbSaveChangesResourceID) {
			this.tbSaveChangesResourceID = tbSaveChangesResourceID;
	        return this;
		}

		public Builder setTbSaveChangesData(CharSequence tbSaveChangesData) {
			this.tbSaveChangesData = tbSaveChangesData;
	        return this;
		}

		public CharSequence getPositiveButtonData(Context context) {
			if ((context != null) && (this.positiveButtonResourceID > 0)) {
				return context.getString(this.positiveButtonResourceID); 
			} else {
				return this.positiveButtonData;
			}
		}

		public Builder setPositiveButtonData(int positiveButtonResourceID) {
			this.positiveButtonResourceID = positiveButtonResourceID;
	        return this;
		}

		public Builder setPositiveButtonData(CharSequence positiveButtonData) {
			this.positiveButtonData = positiveButtonData;
	        return this;
		}

		public CharSequence getNeutralButtonData(Context context) {
			if ((context != null) && (this.neutralButtonResourceID > 0)) {
				return context.getString(this.neutralButtonResourceID); 
			} else {
				return this.neutralButtonData;
			}
		}

		public Builder setNeutralButtonData(int neutralButtonResourceID) {
			this.neutralButtonResourceID = neutralButtonResourceID;
	        return this;
		}

		public Builder setNeutralButtonData(CharSequence neutralButtonData) {
			this.neutralButtonData = neutralButtonData;
	        return this;
		}

		public CharSequence getNegativeButtonData(Context context) {
			if ((context != null) && (this.negativeButtonResourceID > 0)) {
				return context.getString(this.negativeButtonResourceID); 
			} else {
				return this.negativeButtonData;
			}
		}

		public Builder setNegativeButtonData(int negativeButtonResourceID) {
			this.negativeButtonResourceID = negativeButtonResourceID;
	        return this;
		}

		public Builder setNegativeButtonData(CharSequence negativeButtonData) {
			this.negativeButtonData = negativeButtonData;
	        return this;
		}
		
		public boolean isIndeterminateProgressType() {
			return indeterminateProgressType;
		}

		public Builder setIndeterminateProgressType(boolean indeterminateProgressType) {
			this.indeterminateProgressType = indeterminateProgressType;
	        return this;
		}

		public DialogInterface.OnClickListener getClickListener() {
			return clickListener;
		}

		public Builder setClickListener(OnClickListener listener) {
			this.clickListener = listener;
	        return this;
		}

		public DialogInterface.OnCancelListener getCancelListener() {
			return cancelListener;
		}

		public Builder setCancelListener(OnCancelListener listener) {
			this.cancelListener = listener;
	        return this;
		}
		
		public Builder setCancelable(boolean flag) {
			this.isCancelable = flag;
	        return this;
		}
		
		public boolean isCancelable() {
			return this.isCancelable;
		}

		public Builder setAdditionalView(View additionalView) {
			this.additionalView = additionalView;
			return this;
		}

		public View getAdditionalView() {
			return this.additionalView;
		}

		public DialogType getDialogType() {
			return dialogType;
		}

		public Builder setDialogType(DialogType newDialogType) {
			dialogType = newDialogType;
	        return this;
		}
		
		/**
		 * The style is read only by the dialog constructor, so it must be set before build.
		 */
		public Builder setDialogStyle(int style){
			this.style = style;
	        return this;
		}

	}
	
}
