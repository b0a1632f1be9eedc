/*
 * Shows a block of text as a scrolling list, one line per row, under an optional subtitle, with up
 * to three footer buttons whose labels come from intent extras. onCreate wires a button only when
 * its label extra is present, hides the footer when no button ends up visible, then fills the list
 * through setBodyText, which subclasses can call again later. A click stores that button's flag as
 * the activity result and, through onClick(View, boolean), usually finishes. Any exception during
 * setup is logged and the activity closes.
 */
package com.galravo.backup.DispLogic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

import java.util.logging.Level;

public class SimpleTextualActivity extends AbstractActivity implements View.OnClickListener {
	public static final String EXTRA_DATA_STRING = "IN_DATA_STRING";
	public static final String EXTRA_DATA_SUBTITLE = "IN_DATA_SUBTITLE";

	public static final String EXTRA_BUTTONS_TO_SHOW = "BUTTONS_TO_SHOW";
	public static String EXTRA_BUTTON_LEFT_NAME = "IN_POSITIVE_BUTTON_NAME";
	public static String EXTRA_BUTTON_MIDDLE_NAME = "IN_NEUTRAL_BUTTON_NAME";
	public static String EXTRA_BUTTON_RIGHT_NAME = "IN_NEGATIVE_BUTTON_NAME";
	/**
	 * Result codes passed to setResult: left 2, middle 4, right 8; none equals RESULT_CANCELED (0)
	 * or RESULT_OK (-1), so the caller can tell which button closed the screen.
	 */
	public static final int BUTTON_LEFT = 1<<1;
	public static final int BUTTON_MIDDLE = 1<<2;
	public static final int BUTTON_RIGHT = 1<<3;

	int buttonsToShow = 0;
	protected ViewGroup footerButtonLayout;
	protected Button leftButton;
	protected Button middleButton;
	protected Button rightButton;

	private ListView listView;
	protected String in_subtitle;
	protected String in_str;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Intent intent = getIntent();

			setContentView(R.layout.simple_textual);
			footerButtonLayout = (ViewGroup) findViewById(R.id.simpletext_footer);

			// Setup dialog final button features
			if(GProp.appProperties.isLanguageRTL(this)) {
				// In right-to-left languages the fields are swapped, so the button labelled by the
				// left extra sits on the right side of the screen yet still reports BUTTON_LEFT.
				leftButton = (Button) findViewById(R.id.simple_textual_button_right);
				rightButton = (Button) findViewById(R.id.simple_textual_button_left);
			} else {
				leftButton = (Button) findViewById(R.id.simple_textual_button_left);
				rightButton = (Button) findViewById(R.id.simple_textual_button_right);
			}
			middleButton = (Button) findViewById(R.id.simple_textual_button_middle);

			CharSequence name;
			name = intent.getCharSequenceExtra(SimpleTextualActivity.EXTRA_BUTTON_LEFT_NAME);
			// A missing extra leaves the button with its layout visibility and no click listener.
			if(name != null) {
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setOnClickListener(this);
				leftButton.setText(name);
			}

			name = intent.getCharSequenceExtra(SimpleTextualActivity.EXTRA_BUTTON_RIGHT_NAME);
			if(name != null) {
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setOnClickListener(this);
				rightButton.setText(name);
			}

			name = intent.getCharSequenceExtra(SimpleTextualActivity.EXTRA_BUTTON_MIDDLE_NAME);
			if(name != null) {
				middleButton.setVisibility(View.VISIBLE);
				middleButton.setOnClickListener(this);
				middleButton.setText(name);
			}

			// Reads the buttons' actual visibility after the steps above, so the footer stays only
			// if at least one button is shown.
			if (leftButton.getVisibility() != View.VISIBLE && middleButton.getVisibility() != View.VISIBLE && rightButton.getVisibility() != View.VISIBLE ) {
				footerButtonLayout.setVisibility(View.GONE);
			} else {
				footerButtonLayout.setVisibility(View.VISIBLE);
			}

			// Setup list view
			listView = (ListView) findViewById(R.id.simple_textual_listView);

			// The header_title in super class, but there used additional text view, containing details of the dialog, like "Contact 3 of 6" or source
			in_subtitle = intent.getStringExtra(SimpleTextualActivity.EXTRA_DATA_SUBTITLE);
			// A missing subtitle extra sets the inherited subtitle view to an empty string.
			header_subtitle_TextView.setText(in_subtitle != null ? in_subtitle: "");

			setBodyText(intent.getStringExtra(SimpleTextualActivity.EXTRA_DATA_STRING));

		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Exception upon creation", e);
			finish();
		}
	}

	/**
	 * Simple method for use in derived classes, enabling to add text to the dialog. Each line of text is a list item
	 * @param str text to show, ignored when null
	 */
	protected void setBodyText(String str) {
		// Null leaves the current adapter and in_str unchanged.
		if (str == null)
			return;

		in_str = str; // Just for save

		// String.split drops trailing empty strings, so "a\n\nb\n" becomes three rows: "a", "",
		// "b".
		listView.setAdapter(new BDArrayAdapter(this, R.layout.simple_textual_record, in_str.split("\n"))); 
	}

	/*-----------------------------------------------------------------------------------------------------------
	 *						Dialog buttons handling
	 */

	@Override
	public void onClick(View v) {
		onClick(v, true);
	}

	/**
	 * Passing dismiss as false lets a caller record the result while keeping the activity open; a
	 * view other than the three buttons sets no result and never finishes.
	 */
	public void onClick(View v, boolean dismiss) {
		if (v == leftButton) {
			setResult(SimpleTextualActivity.BUTTON_LEFT);
		} else if (v == rightButton) {
			setResult(SimpleTextualActivity.BUTTON_RIGHT);
		} else if (v == middleButton) {
			setResult(SimpleTextualActivity.BUTTON_MIDDLE);
		} else {
			return;
		}
		if (dismiss)
			finish();
	}
	/*
	 * Button handler ---------------------------------------------------------------------------------------------------------*/
}
