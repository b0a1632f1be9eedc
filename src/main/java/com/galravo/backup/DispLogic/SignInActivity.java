/*
 * Runs the sign-in screen as two steps: first an identifier is typed, then a password or one-time
 * code. A splash dialog stays up for at least SHOWING_SPLASH_MIN_TIME while the bound connection
 * service tries saved credentials. The typed identifier picks the provider profile, and a profile
 * change reloads that profile's config. The send button either moves a SMILE_012 user straight to
 * the password step or requests a code through OTPTransaction, whose reply is handled by
 * SignInOtpConnection. Credentials are passed to ConnectionService through static fields, and
 * onAuthenticated saves or clears them according to the stay-connected box before opening the home
 * screen or SyncService.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.PermissionsChecker;
import com.galravo.backup.AppLogic.PermissionsChecker.PermissionDeniedException;
import com.galravo.backup.DispLogic.Tutorial.TutorialActivity;
import com.galravo.backup.Protocol.OTPTransaction;
import com.galravo.backup.Protocol.ResponceState;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.ReceiversServices.SyncService;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.network.NetSettings.ProfileName;
import com.galravo.backup.utils.Telephony;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

public class SignInActivity extends AbstractActivity {

	/**
	 * Dialog ids used by showDialogNoThrow, dismissDialogNoThrow and the switch in onCreateDialog.
	 */
	private static final int DIALOG_SPLASH = 1000;
	private static final int DIALOG_SPLASH2 = 1001;
	private static final int DIALOG_OTP_INVALID_PHONE = 1002;
	private static final int DIALOG_INTRUDER_LOCKOUT = 1003;

	/**
	 * Boolean intent extra; onCreate treats a missing value as true and shows the splash.
	 */
	public static final String EXTRA_SHOW_SPLASH = "EXTRA_SHOW_SPLASH";

	private EditText et_username = null;
	private EditText et_password = null;
	private Button btn_sendOtp = null;
	private Button btn_login = null;
	private View layout_password = null;
	private View layout_phone = null;
	private CheckBox chb_stay_connected = null;
	private TextView tb_stay_connected = null;
	private TextView textViewTitle = null;

	/**
	 * Profile whose config was last loaded; setSignInMode and setOTP_Mode reload config only when
	 * the requested profile differs from it.
	 */
	private ProfileName lastProvider = NetSettings.profile;

	private static boolean isSplashShown = false;
	/**
	 * Current form step, one of the two STATE_ constants, and written only by updateState. It is
	 * -1 until _initContentView runs, and is read by onBackPressed and the SMS receiver.
	 */
	private int state = -1;
	private static final int STATE_MOBILE_OR_USERNAME_INPUT = 0;
	private static final int STATE_CODE_OR_PASSWORD_INPUT = 1;
	/**
	 * Elapsed-realtime moment the splash started; runOnDismissSplash counts the minimum display
	 * time from it.
	 */
	private long splashStartTime = 0;
	private static boolean isMainActivityStarted = false;

	/**
	 * Minimum splash time in milliseconds before runOnDismissSplash runs its task.
	 */
	private long SHOWING_SPLASH_MIN_TIME = 3000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GProp.low_memory_application_close_indicator = new Object();
		super.onCreate(savedInstanceState);

		// Stops setup when the base class has marked the activity for recreation.
		if (needsToBeRecreated) {
			return;
		}

		try {
			if (getIntent().getBooleanExtra(EXTRA_SHOW_SPLASH, true)) {
				showDialogNoThrow(DIALOG_SPLASH);
			}
			// Taken whether or not the splash is shown, so runOnDismissSplash waits the same
			// minimum in both cases.
			splashStartTime = SystemClock.elapsedRealtime();
			// The form is built before the permission check, so its fields exist even when the
			// check throws.
			_initContentView();

			// A missing permission throws here and also skips the tutorial; onActivityResult
			// repeats both once the request screen returns.
			PermissionsChecker.verifyPermissions(this);
			TutorialActivity.startActivityIfNeeded(this);
		} catch (PermissionDeniedException e) {
			Intent intent = PermissionsRequestActivity.getActivityIntentIfNeeded(this);
			if (intent != null) {
				// Makes onAuthenticated ignore one call while the permission screen is open.
				waitingForPermissionsAcceptance = true;
				startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The TextWatcher is added after the pre-fill in _initContentView, so restored text never
		// reaches it; this call re-selects the profile and send-button state for that text.
		if (!TextUtils.isEmpty(et_username.getText())) {
			validateFieldStates(et_username.getText().toString());
		}
	}

	/**
	 * Picks the profile from the identifier. Ten or more digits, e.g. 0501234567, select ORANGE
	 * code mode, and an address accepted by isEmailAddress selects SMILE_012 password mode. Both
	 * enable the send button, and anything else disables it. Only ORANGE or SMILE_012 can be
	 * chosen here.
	 */
	private void validateFieldStates(String value) {
		if (verifyPhone(value)) {
			setMode(ProfileName.ORANGE);
			btn_sendOtp.setEnabled(true);
		} else if (verifyEmail(value)) {
			setMode(ProfileName.SMILE_012);
			btn_sendOtp.setEnabled(true);
		} else {
			btn_sendOtp.setEnabled(false);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if ((id == C.DIALOG_SPLASH2) || (id == C.DIALOG_SPLASH)) {
			return null;
		}

		// Before a confirm-type dialog is built, both splash dialogs are dismissed so they do not
		// cover it.
		if ((id == C.DIALOG_CONFIRM) || (id == C.DIALOG_CRITICAL_CONFIRM)) {
			dismissDialogNoThrow(DIALOG_SPLASH);
			dismissDialogNoThrow(DIALOG_SPLASH2);
		}

		switch (id) {
			case DIALOG_SPLASH:
				BackupLog.log(Level.INFO, "Showing DIALOG_SPLASH in SplashActivity");
				// Translucent full-screen splash. Cancelling it with back goes through
				// onBackPressed, which calls killMe on the first step.
				Dialog splashDlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				splashDlg.setContentView(R.layout.splash);
				splashDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onBackPressed();
					}
				});
				return splashDlg;

			case DIALOG_SPLASH2:
				BackupLog.log(Level.INFO, "Showing DIALOG_SPLASH2 in SplashActivity");
				// Wait dialog shown while authentication runs: splash2 is inflated into the base
				// layout's frame, with an indeterminate spinner.
				Dialog waitDlg = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
				waitDlg.setContentView(R.layout.app_base_layout);
				FrameLayout frameLayout = (FrameLayout) waitDlg.findViewById(R.id.layout_frame_container);
				frameLayout.addView(View.inflate(this, R.layout.splash2, null));
				ProgressBar splashProgressBar = (ProgressBar) waitDlg.findViewById(R.id.splashProgressBar);
				splashProgressBar.setIndeterminate(true);
				waitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onBackPressed();
					}
				});
				return waitDlg;

			// Shown when the OTP reply carries FINAL_ERROR or TEMP_ERROR. Only a negative-button
			// press calls killMe; other presses just dismiss it.
			case DIALOG_OTP_INVALID_PHONE: {
				return new BackupDialog.Builder()
					.setDialogType(BackupDialog.DialogType.CONFIRM_CRITICAL)
					.setTitleTextViewData(R.string.app_name)
					.setBodyTextViewData(R.string.otp_invalid_phone_number)
					.setPositiveButtonData(R.string.otp_ok)
					.setClickListener(new DialogInterface.OnClickListener(){
						@Override
						public void onClick(final DialogInterface dialog, final int which){
							dialog.dismiss();
							if (which == DialogInterface.BUTTON_NEGATIVE){
								killMe();
							}
						}
					}).build(this);
			}
			// Shown on an intruder-lockout reply; any button press calls killMe.
			case DIALOG_INTRUDER_LOCKOUT: {
				return new BackupDialog.Builder()
					.setDialogType(BackupDialog.DialogType.CRITICAL)
					.setTitleTextViewData(R.string.app_name)
					.setBodyTextViewData(R.string.CONNECTION_INTRUDER_LOCKOUT)
					.setClickListener(new DialogInterface.OnClickListener(){
						@Override
						public void onClick(final DialogInterface dialog, final int which){
							killMe();
						}
					}).build(this);
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * If no saved credentials can be used, the splash is dismissed after the minimum time so the
	 * form appears. If they are used, the splash stays while the service authenticates.
	 */
	@Override
	protected void onAuthenticationServiceBound(ConnectionService.AuthenticatorBinder service) {
		super.onAuthenticationServiceBound(service);
		service.setBoundActivity(this);
		if (!authenticateStoredCredentials()) {
		runOnDismissSplash(new Runnable() {
			@Override
			public void run() {
					dismissDialogNoThrow(DIALOG_SPLASH);
				}
			});
		}
	}

	/**
	 * Posts the runnable to the UI thread once SHOWING_SPLASH_MIN_TIME has passed since
	 * splashStartTime. At 1200 ms after the start the delay is 3000 - 1200 = 1800 ms. At 4000 ms
	 * it would be -1000, so it is clamped to 0 and the task runs at once.
	 */
	private void runOnDismissSplash(final Runnable runnable) {
		long waitMinTime = SHOWING_SPLASH_MIN_TIME - (SystemClock.elapsedRealtime() - splashStartTime);
		if (waitMinTime < 0) {
			waitMinTime = 0;
		}
		// Each call creates its own Timer and cancels it inside the task after the single run, so
		// its thread does not linger.
		final Timer timer = new Timer("splash_show");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(runnable);
				timer.cancel();
			}
		}, waitMinTime);
	}

	/**
	 * Starts background authentication from stored data and returns true only if it did. SMILE_012
	 * needs a non-empty stored username and password. ORANGE and PELE need a non-empty uKey plus
	 * the saved flag, and copy the stored username into GProp.otpMobile first. Any other profile
	 * returns false.
	 */
	private boolean authenticateStoredCredentials() {
		boolean authenticatedInBackground = false;
		switch (NetSettings.profile) {
			case SMILE_012: {
				if (!TextUtils.isEmpty(GProp.appProperties.getUsername()) &&
						!TextUtils.isEmpty(GProp.appProperties.getPassword())) {
					authenticatedInBackground = true;
					authenticatorBinder.getConnectionService().authenticate(getIntent());
				}
				break;
			}
			case PELE:
			case ORANGE: {
				if (!TextUtils.isEmpty(GProp.appProperties.uKey) && GProp.appProperties.isCredentialsSaved) {
					authenticatedInBackground = true;
					GProp.otpMobile = GProp.appProperties.getUsername();
					authenticatorBinder.getConnectionService().authenticate(getIntent());
				}
				break;
			}
		}
		return authenticatedInBackground;
	}

	/**
	 * True only when the whole string is ten or more digits: 0501234567 passes, while 050-1234567
	 * or a leading + fails. Null gives false.
	 */
	private boolean verifyPhone(String phone) {
		if (phone != null) {
			return phone.matches("[\\d]{10,}");
		} else {
			return false;
		}
	}

	/**
	 * Null gives false; otherwise Telephony.Mms.isEmailAddress decides.
	 */
	private boolean verifyEmail(String mail) {
		if (mail != null) {
			return Telephony.Mms.isEmailAddress(mail);
		} else {
			return false;
		}
	}

	/**
	 * Finds every view, sets the identifier step and pre-fills by profile. SMILE_012 restores the
	 * username, the password and the checked box only when credentials were saved. ORANGE and PELE
	 * start with an empty field and a checked box. Listeners are attached last.
	 */
	private void _initContentView() {
		setContentView(R.layout.otp);
		et_username = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);

		btn_sendOtp = (Button) findViewById(R.id.btn_send);
		btn_login = (Button) findViewById(R.id.btn_next);

		chb_stay_connected = (CheckBox) findViewById(R.id.chb_stay_connected);
		tb_stay_connected = (TextView) findViewById(R.id.tb_stay_connected);
		textViewTitle = (TextView) findViewById(R.id.otp_title_text);
		layout_password = findViewById(R.id.otp_password_layout);
		layout_phone = findViewById(R.id.otp_phone_layout);

		// Reuses the label text as the checkbox's accessibility description.
		chb_stay_connected.setContentDescription(tb_stay_connected.getText().toString());

		updateState(STATE_MOBILE_OR_USERNAME_INPUT);
		switch (NetSettings.profile) {
			case SMILE_012: {
				if (GProp.appProperties.isCredentialsSaved && !TextUtils.isEmpty(GProp.appProperties.getUsername())) {
					et_username.setText(GProp.appProperties.getUsername());
					et_password.setText(GProp.appProperties.getPassword());
					setMode(NetSettings.profile);
					chb_stay_connected.setChecked(true);
				}
				break;
			}
			case PELE:
			case ORANGE: {
				et_username.setText("");
				setMode(NetSettings.profile);
				chb_stay_connected.setChecked(true);
				break;
			}
		}

		// Every edit re-runs validateFieldStates, which can switch the profile and reload its
		// config while the user types.
		et_username.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				validateFieldStates(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


		// Ignored while the password/code field is empty. SMILE_012 passes the username and
		// password through HttpUrlConnectionWrapper's static fields and clears otpMobile. ORANGE
		// and PELE do the reverse, passing the trimmed phone and code through GProp. Both then
		// start authentication and show the wait dialog.
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typedPassword = et_password.getText().toString();
				if (TextUtils.isEmpty(typedPassword)) {
					return;
				}
				switch (NetSettings.profile) {
					case SMILE_012: {
						HttpUrlConnectionWrapper.mLogin = et_username.getText().toString();
						HttpUrlConnectionWrapper.mPassword = et_password.getText().toString();
						GProp.otpMobile = "";
						authenticatorBinder.getConnectionService().authenticate(getIntent());
						showDialogNoThrow(DIALOG_SPLASH2);
						break;
					}
					case PELE:
					case ORANGE: {
						HttpUrlConnectionWrapper.mLogin = "";
						HttpUrlConnectionWrapper.mPassword = "";
						GProp.otpMobile = et_username.getText().toString().trim();
						GProp.otpPassword = et_password.getText().toString().trim();
						authenticatorBinder.getConnectionService().authenticate(getIntent());
						showDialogNoThrow(DIALOG_SPLASH2);
						break;
					}
					default:
						new RuntimeException("Profile: " + NetSettings.profile + " is not supported");
				}
			}
		});

		// Stays disabled until validateFieldStates accepts the identifier.
		btn_sendOtp.setEnabled(false);
		btn_sendOtp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before the step changes or the request is sent.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				switch (NetSettings.profile) {
					case SMILE_012: {
						// SMILE_012 makes no server call here; the form just moves to the password
						// step.
						updateState(STATE_CODE_OR_PASSWORD_INPUT);
						break;
					}
					case PELE:
					case ORANGE: {
						// ORANGE and PELE wipe stored credentials, the static login fields and
						// cookies, then request a code for the trimmed phone; SignInOtpConnection
						// handles the reply.
						GProp.appProperties.setUsername("");
						GProp.appProperties.setPassword("");
						HttpUrlConnectionWrapper.mLogin = "";
						HttpUrlConnectionWrapper.mPassword = "";
						HttpUrlConnectionWrapper.clearCookies();
						new OTPTransaction(et_username.getText().toString().trim(), new SignInOtpConnection()).connect(true);
						break;
					}
					default:
						new RuntimeException("Profile: " + NetSettings.profile + " is not supported");
				}
			}
		});
	}

	/**
	 * Null changes nothing. SMILE_012 selects password entry, and ORANGE or PELE select numeric
	 * code entry; each reloads config only when the profile changed.
	 */
	private void setMode(ProfileName providerProfile) {
		if (providerProfile == null) {
			return;
		}
		switch (providerProfile) {
			case SMILE_012: {
				setSignInMode(providerProfile);
				break;
			}
			case PELE:
			case ORANGE: {
				setOTP_Mode(providerProfile);
				break;
			}
			default: {
			}
		}
	}

	/**
	 * Swaps the visible layout and records the step in state. Entering the second step clears the
	 * password field and formats the title with the typed identifier, using the password title for
	 * SMILE_012 and the code title for ORANGE or PELE. An unknown value changes no view but is
	 * still stored.
	 */
	private void updateState(int state) {
		switch (state) {
			case STATE_MOBILE_OR_USERNAME_INPUT:
				textViewTitle.setText(R.string.otp_title_initial);
				layout_phone.setVisibility(View.VISIBLE);
				layout_password.setVisibility(View.GONE);
				break;
			case STATE_CODE_OR_PASSWORD_INPUT:
				et_password.setText("");
				switch (NetSettings.profile) {
					case SMILE_012: {
						textViewTitle.setText(String.format(getString(R.string.otp_title_password), et_username.getText()));
						break;
					}
					case PELE:
					case ORANGE: {
						textViewTitle.setText(String.format(getString(R.string.otp_title_otp_code), et_username.getText()));
						break;
					}

				}
				layout_phone.setVisibility(View.GONE);
				layout_password.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		this.state = state;
	}
	/**
	 * Text password input. On a profile change it sets GProp.FORCE_DATA_CLEAR before the reload,
	 * which setOTP_Mode does not do.
	 */
	private void setSignInMode(ProfileName providerProfile) {
		tb_stay_connected.setText(R.string.otp_switch_password);
		et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		if (lastProvider != providerProfile) {
			GProp.FORCE_DATA_CLEAR = true;
			loadConfigForProvider(providerProfile);
		}
	}

	private void setOTP_Mode(ProfileName providerProfile) {
		tb_stay_connected.setText(R.string.otp_switch_code);
		// Numeric keyboard for the one-time code.
		et_password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		if (lastProvider != providerProfile) {
			loadConfigForProvider(providerProfile);
		}
	}

	/**
	 * Maps the profile to a config file name, stores it as configFileName in the private
	 * configProfile preferences, then reinitialises application data. Unknown profiles return
	 * before anything is written.
	 */
	private void loadConfigForProvider(ProfileName providerProfile) {
		String configName = "";
		switch (providerProfile) {
			case ORANGE:
				configName = "config.xml";
				break;
			case SMILE_012:
				configName = "_012_config.xml";
				break;

			case PELE:
				configName = "pele_config.xml";
			break;
			default: {
				return;
			}
		}
		// commit writes synchronously, so the new name is stored before initApplicationData runs.
		getBaseContext().getSharedPreferences("configProfile", Context.MODE_PRIVATE).edit().putString("configFileName", configName).commit();
		GProp.initApplicationData(getApplicationContext(), true);
		// Taken from NetSettings.profile after the reload rather than from the argument.
		lastProvider = NetSettings.profile;
		BackupLog.log(Level.WARNING, "Exchanged profile to: " + lastProvider);
	}

	/**
	 * Called after successful authentication. A pending permission request swallows one call and
	 * clears its flag. Otherwise, once the splash minimum has passed, it stores the credentials
	 * and leaves this screen.
	 */
	@Override
	public void onAuthenticated() {
		if (waitingForPermissionsAcceptance) {
			waitingForPermissionsAcceptance = false;
			return;
		}
		runOnDismissSplash(new Runnable() {
			@Override
			public void run() {
					String pass = "";
					switch (NetSettings.profile) {
						case SMILE_012: {
							// SMILE_012 keeps the username and password only while stay-connected
							// is checked and otherwise writes empty strings; the saved flag
							// mirrors the box.
							GProp.appProperties.setUsername(chb_stay_connected.isChecked() ? et_username.getText().toString() : "");
							GProp.appProperties.setPassword(chb_stay_connected.isChecked() ? et_password.getText().toString() : pass);
							GProp.appProperties.isCredentialsSaved = chb_stay_connected.isChecked();
							GProp.WriteProperties();
							break;
						}
						case ORANGE:
						case PELE: {
							// ORANGE and PELE store the phone through the two-argument
							// setUsername, or an empty string when otpMobile is null. The code
							// itself is not written here.
							GProp.appProperties.isOTPToStayConnected = chb_stay_connected.isChecked();
							GProp.appProperties.setUsername( GProp.otpMobile != null? GProp.otpMobile : pass , true);
							GProp.appProperties.isCredentialsSaved = chb_stay_connected.isChecked();
							GProp.WriteProperties();
							break;
						}
						default:
							// Only SMILE_012, ORANGE and PELE are handled; any other profile
							// throws on the UI thread.
							throw new RuntimeException("Profile: " + NetSettings.profile + " is not supported");
					}

				// When the launching intent carries EXTRA_BACKUP_ACTION_TYPE, its extras go to
				// SyncService instead of the home screen opening. The activity finishes in both
				// cases.
				if (getIntent().getStringExtra("EXTRA_BACKUP_ACTION_TYPE") != null) {
					Intent srv = new Intent(SignInActivity.this, SyncService.class);
					srv.putExtras(getIntent());
					startService(srv);
				} else {
					startMainActivity();
					}
				finish();
				}
		});
	}

	/**
	 * Opens the home screen by action name without animation, forwards any extras of the launching
	 * intent and finishes this activity.
	 */
	private void startMainActivity() {
		isMainActivityStarted = true;
		Intent activity = new Intent("il.co.orange.mybox.Home");
		activity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (getIntent().getExtras() != null) {
			activity.putExtras(getIntent().getExtras());
		}
		startActivity(activity);
		overridePendingTransition(0, 0);
		finish();
	}

	/**
	 * On the code/password step, back returns to the identifier step; on the first step it calls
	 * killMe. Splash cancels also arrive here.
	 */
	@Override
	public void onBackPressed() {
		if (state == STATE_CODE_OR_PASSWORD_INPUT) {
			updateState(STATE_MOBILE_OR_USERNAME_INPUT);
		} else {
			killMe();
		}
	}

	private static final int REQUEST_CODE_PERMISSIONS = 100;
	private boolean waitingForPermissionsAcceptance = false;

	/**
	 * After the permission screen, verification runs again. On success the tutorial starts if
	 * needed, and otherwise the home screen opens directly. A permission that is still missing
	 * calls killMe.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PERMISSIONS) {
			try {
				waitingForPermissionsAcceptance = false;
				PermissionsChecker.verifyPermissions(SignInActivity.this);
				if (!TutorialActivity.startActivityIfNeeded(SignInActivity.this)) {
					startMainActivity();
				}
			} catch (PermissionDeniedException e1) {
				killMe();
			}
		}
	}

	/**
	 * Returning false stops the base class from checking permissions itself, since onCreate and
	 * onActivityResult do it here.
	 */
	@Override
	protected boolean shouldVerifyPermissions() {
		return false;
	}

	/**
	 * Handles the reply to a code request. Its status is a bit set tested in order: agreement,
	 * lockout, invalid id, error, then success.
	 */
	private class SignInOtpConnection extends OtpIConnection {
		public SignInOtpConnection() {
			super(SignInActivity.this);
		}

		@Override
		public void onConnectionEnd(final OTPTransaction transaction) {
			super.onConnectionEnd(transaction);
			// With a URL, SHOW_AGREEMENT opens it in a new task and calls killMe. Without one, a
			// dialog shows the message: accepting re-sends the request by clicking the send
			// button, while declining or cancelling calls killMe.
			if ((transaction.getStatus() & ResponceState.SHOW_AGREEMENT.bitWise) == ResponceState.SHOW_AGREEMENT.bitWise) {
				if (ResponceState.SHOW_AGREEMENT.getURL() != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResponceState.SHOW_AGREEMENT.getURL()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(intent);
					killMe();
				} else {
					doAgreementDialog(ResponceState.SHOW_AGREEMENT.getMessage(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == Dialog.BUTTON_POSITIVE) {
								btn_sendOtp.performClick();
							} else {
								killMe();
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							killMe();
						}
					});
				}
			} else if ((transaction.getStatus() & ResponceState.INTRUDER_LOCKOUT.bitWise) == ResponceState.INTRUDER_LOCKOUT.bitWise) {
				showDialogNoThrow(DIALOG_INTRUDER_LOCKOUT);
			} else if ((transaction.getStatus() & ResponceState.INVALID_PID.bitWise) == ResponceState.INVALID_PID.bitWise) {
				// INVALID_PID returns to the identifier step without a dialog.
				updateState(STATE_MOBILE_OR_USERNAME_INPUT);
			} else if ((transaction.getStatus() & (ResponceState.FINAL_ERROR.bitWise | ResponceState.TEMP_ERROR.bitWise)) != 0) {
				showDialogNoThrow(DIALOG_OTP_INVALID_PHONE);
			} else {
				// No flagged bit means the code was sent, so both splash dialogs close and the
				// form moves to the code step.
				dismissDialogNoThrow(DIALOG_SPLASH);
				dismissDialogNoThrow(DIALOG_SPLASH2);
				updateState(STATE_CODE_OR_PASSWORD_INPUT);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// If the receiver was never registered, unregisterReceiver throws
			// IllegalArgumentException, which is ignored here.
			unregisterReceiver(smsReceiver);
		}catch (Exception e){
		}
	}

	private static final String messageMarker="";
	/**
	 * Joins the bodies of all parts of an incoming SMS. Only on the code step, with ORANGE or PELE
	 * and an empty code field, does it put the trimmed text, minus messageMarker, into the title.
	 */
	private BroadcastReceiver smsReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())){
				StringBuilder smsBody=new StringBuilder();

				for(SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)){
					smsBody.append(smsMessage.getMessageBody());
				}
				String body=smsBody.toString();
					if(state == STATE_CODE_OR_PASSWORD_INPUT){
						if(NetSettings.profile == ProfileName.ORANGE ||
							NetSettings.profile == ProfileName.PELE){
							if(body.contains(messageMarker)){
								if(TextUtils.equals(et_password.getText(), "")){
									String otp=body.replace(messageMarker, "");
									textViewTitle.setText(String.format(getString(R.string.otp_title_password), otp.trim()));
								}
							}
						}
					}
			}
		}
	};

}
