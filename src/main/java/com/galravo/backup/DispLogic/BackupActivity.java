/*
 * Runs the app's start-up chain and then hands off to the home screen. onCreate finishes at once
 * when Utils.isNotTaskRoot returns true; otherwise it either opens the permissions screen or calls
 * startAppEntry, which loads application data and may check Google Play services. onActivityResult
 * resumes the chain after each of those screens or finishes on cancel. startBackupActivityI ends
 * the chain by starting the home intent and finishing this activity, and mSkipStartEntry keeps the
 * first onStart from repeating the entry that onCreate already began.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.utils.Utils;

public class BackupActivity extends Activity {

	/**
	 * When the launching intent carries this as true, each onStart after the first runs the entry
	 * sequence again.
	 */
	public static final String EXTRA_REINITIALIZE = "EXTRA_REINITIALIZE";

	/**
	 * Set in onCreate and cleared by the first onStart, so only later onStart calls can rerun
	 * startAppEntry.
	 */
	private boolean mSkipStartEntry;

	/**
	 * Distinct request codes let onActivityResult tell the Play services check from the
	 * permissions screen.
	 */
	static final int REQUEST_CODE_CHECK_PLAY_SERVICES_STATUS = 1001;
	public static final int REQUEST_CODE_PERMISSIONS_REQUEST = 1002;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mSkipStartEntry = true;

		// When Utils.isNotTaskRoot is true this instance closes without running any start-up step.
		if(Utils.isNotTaskRoot(this)) {
			finish();
			return;
		}

		// Created only when absent, so an existing object is kept across repeated launches.
		if (GProp.low_memory_application_close_indicator == null) {
			GProp.low_memory_application_close_indicator = new Object();
		}

		// A non-null intent means permissions are still needed; entry then waits for that
		// activity's result, and overridePendingTransition(0, 0) suppresses the transition
		// animation.
		final Intent intent = PermissionsRequestActivity.getActivityIntentIfNeeded(this);
		if(intent != null) {
			startActivityForResult(intent, REQUEST_CODE_PERMISSIONS_REQUEST);
			overridePendingTransition(0, 0);
		} else {
			startAppEntry();
		}
	}

	private void startAppEntry() {
		// Runs before the GCM check, so GProp.isGCM_Enabled() is read after application data is
		// loaded.
		GProp.initApplicationData(this);

		if(GProp.isGCM_Enabled()) {
			try {
				final Intent intent = new Intent();
				// Any exception while starting this activity is caught below; the chain then logs
				// and goes straight to the home screen.
				intent.setClassName(this, "com.galravo.backup.DispLogic.GooglePlayServicesStatusActivity");
				startActivityForResult(intent, REQUEST_CODE_CHECK_PLAY_SERVICES_STATUS);
			} catch (Exception e) {
				Log.e("[VL BKP]", "Unable to start GooglePlayServicesStatusActivity", e);
				startBackupActivityI();
			}
		} else {
			startBackupActivityI();
		}
	}

	private void startBackupActivityI() {
		// Extras of the launching intent are copied across, and finish() removes this activity so
		// back navigation does not return to it.
		final Intent intent = new Intent("il.co.orange.mybox.Home");
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if(getIntent().getExtras() != null)
			intent.putExtras(getIntent().getExtras());
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Example: launched with EXTRA_REINITIALIZE true, the onStart right after onCreate only
		// clears the flag, and the next onStart, when the user comes back, calls startAppEntry
		// again.
		setVisible(true);

		if(mSkipStartEntry)
			mSkipStartEntry = false;
		else if(getIntent().getBooleanExtra(EXTRA_REINITIALIZE, false))
			startAppEntry();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Starts SimpleTextualActivity with a long multi-paragraph text under IN_DATA_STRING and a
	 * short subtitle under IN_DATA_SUBTITLE.
	 */
	private void launchLoremIpsumTextTest() {
		Intent intent = new Intent(this,SimpleTextualActivity.class);
		intent.putExtra("IN_DATA_STRING",
				"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Donec vulputate iaculis hendrerit. " +
				"Donec sed enim eros. Suspendisse potenti. Donec lobortis mollis semper. Nullam tempus, risus eget " +
				"tincidunt condimentum, nisl quam consequat enim, id tempus ipsum dolor vel metus. Donec molestie " +
				"elit adipiscing ipsum iaculis vel condimentum mi congue. Aliquam a elit sit amet nulla ornare mattis " +
				"at id magna. Phasellus luctus cursus lorem. Suspendisse potenti. Nulla vel mi in tellus auctor " +
				"eleifend. Morbi lorem turpis, congue at vehicula nec, malesuada id urna. Sed ac nibh arcu. Phasellus " +
				"velit eros, pulvinar quis porttitor sed, auctor quis nulla. Pellentesque at enim tortor, eu iaculis " +
				"diam. In sagittis eros nec nibh facilisis aliquam. Lorem ipsum dolor sit amet, consectetur adipiscing " +
				"elit. Nulla facilisi. Cras aliquet pellentesque mollis.\n" +
				"\n" +
				"Quisque vel condimentum augue. Sed eu mauris sed lacus hendrerit euismod. Sed blandit suscipit purus, in " +
				"ultrices justo adipiscing id. Proin eget massa orci, vitae ultricies libero. Vestibulum velit lacus, " +
				"volutpat eu eleifend et, elementum a lorem. Proin vitae orci orci, sit amet posuere justo. Sed risus " +
				"elit, placerat eu dapibus in, sodales sed est. Vestibulum nunc enim, venenatis ut scelerisque ac, " +
				"convallis et arcu. Praesent consectetur, libero at adipiscing interdum, massa augue sollicitudin nisi, " +
				"quis ultrices nulla nunc sit amet quam. Fusce eu augue dapibus nisi gravida consequat. Ut arcu ipsum, " +
				"aliquet eget tempor laoreet, tincidunt a odio. Mauris tempus nisi vel quam mollis vel iaculis quam " +
				"porta. Nam feugiat aliquet vulputate. Nunc sem elit, varius eu adipiscing suscipit, feugiat eget augue.\n" +
				"\n" +
				"Phasellus vehicula sem in felis tincidunt cursus. Sed facilisis suscipit dui nec rutrum. Suspendisse quis " +
				"mi lacus. Etiam nec orci at libero pellentesque fermentum. Maecenas accumsan sollicitudin nulla, quis " +
				"ullamcorper nisi malesuada quis. Nunc malesuada, nibh id sodales euismod, turpis elit ultrices urna, eu " +
				"mollis leo est eu risus. Ut lorem velit, scelerisque ultricies condimentum a, faucibus ac orci. Mauris " +
				"odio ligula, accumsan et scelerisque vitae, suscipit sit amet mauris. In ut mi erat. Lorem ipsum dolor " +
				"sit amet, consectetur adipiscing elit. Maecenas risus purus, ornare eu lacinia id, auctor sed odio. " +
				"Aenean tortor neque, volutpat in sollicitudin vitae, volutpat in lectus. Nunc eu ipsum at sapien iaculis " +
				"ultrices.\n" +
				"\n" +
				"Suspendisse ac elit lacus. Proin auctor, purus sed aliquet laoreet, mauris nisl interdum ante, sit amet " +
				"laoreet ante augue fringilla erat. Praesent feugiat interdum erat at ornare. Aenean in nulla at mi " +
				"pretium fermentum. Vestibulum ante ipsum primis in faucibus orci luctus et ultrices posuere cubilia " +
				"Curae; Suspendisse euismod pharetra ante id tincidunt. Fusce condimentum aliquet tellus, in placerat " +
				"mauris rhoncus eget. Fusce at erat orci, non fringilla magna. Proin sem felis, laoreet et vulputate id, " +
				"dignissim eget ipsum. Maecenas sollicitudin interdum posuere. Aliquam vel erat a turpis egestas mollis in " +
				"at dolor. Ut odio lorem, elementum venenatis consequat in, condimentum vel mauris. Suspendisse dictum " +
				"dapibus accumsan. Curabitur ac metus quis lorem pharetra mollis. Maecenas imperdiet dui non nisi ultricies " +
				"gravida. Suspendisse elit est, rhoncus a ultricies vel, blandit id odio. Vivamus felis elit, commodo eget " +
				"vulputate a, lacinia ac neque. Aliquam metus justo, viverra vitae auctor at, dictum in turpis.\n" +
				"\n" +
				"Fusce cursus, mauris non dignissim convallis, turpis mauris porttitor mi, quis malesuada nisi purus " +
				"faucibus urna. Aenean enim velit, congue interdum faucibus at, dictum vel ligula. Vivamus aliquet " +
				"pellentesque lectus, id viverra est pretium vel. Nam lacinia, nisl aliquet dapibus tristique, quam " +
				"nisl pellentesque turpis, eu blandit mauris augue sit amet dui. Aenean elementum leo nec eros " +
				"interdum ut hendrerit nisl fringilla. Suspendisse eleifend quam et justo aliquam sed faucibus nunc " +
				"hendrerit. Suspendisse et orci non ipsum tristique mattis non nec urna. Vivamus euismod velit sed felis " +
				"blandit commodo. Nam cursus magna id ipsum pulvinar sagittis. In hac habitasse platea dictumst. Vestibulum " +
				"consequat placerat lorem, ac fermentum dui imperdiet vel. Duis quis dui eu nisi mattis tincidunt. " +
				"Nulla urna nibh, consectetur id elementum auctor, dictum at erat. Aliquam vel ligula ipsum. Nullam sit " +
				"amet velit dui, tempor commodo ligula. Nullam eu ante massa, vehicula tempus urna. Nullam dui turpis, " +
				"ullamcorper vel condimentum eget, fermentum eget sapien. Sed eu lacus massa. Nullam interdum egestas " +
				"justo."
		);
		intent.putExtra("IN_DATA_SUBTITLE","Lorem ipsum dolor sit amet");
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Any result other than RESULT_CANCELED, such as RESULT_OK, goes on to the home
			// screen; cancelling finishes this activity.
			case REQUEST_CODE_CHECK_PLAY_SERVICES_STATUS:
				if(resultCode == RESULT_CANCELED)
					finish();
				else
					startBackupActivityI();
				break;
			// An accepted permissions screen resumes at startAppEntry, which may still launch the
			// Play services check next.
			case REQUEST_CODE_PERMISSIONS_REQUEST:
				if (resultCode == RESULT_CANCELED)
					finish();
				else
					startAppEntry();
				break;
			default:
				// Unknown request codes go to the framework default handling.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
