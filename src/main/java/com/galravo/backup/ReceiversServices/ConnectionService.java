/*
 * Runs as an Android service that gets the device onto a usable network and then starts provider
 * provisioning, sending every user prompt through a bound activity or a queue. A start or bind
 * runs connectionStateChanged, which on CONNECTED goes through the Wi-Fi agreement, Wi-Fi and
 * roaming checks, then tests the server on a worker thread. The worker posts success or failure to
 * apn_handler, and success calls authenticate, which builds a ProviderProvisioning. DISCONNECTED
 * or CONNECTING starts a single timeout timer and lets receiver events through until the next
 * CONNECTED.
 */
package com.galravo.backup.ReceiversServices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.CoS;
import com.galravo.backup.AppData.RegulationObj;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.AbstractActivity;
import com.galravo.backup.DispLogic.BackupActivity;
import com.galravo.backup.DispLogic.BackupDialog;
import com.galravo.backup.DispLogic.C;
import com.galravo.backup.DispLogic.DispManager;
import com.galravo.backup.Protocol.ProviderProvisioning;
import com.galravo.backup.R;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.network.NetSettings.ProfileName;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * Registered as NetworkStateReceiver.conListener in onStartCommand, so the receiver calls
 * onNetworkStateChanged from then on. Those calls are acted on only while a timeout is scheduled.
 */
public class ConnectionService extends Service implements ServiceConstants, NetworkStateReceiver.ConnectionListener {

	/**
	 * Rebuilt on each authenticate call and also published as GProp.pProvisioning. It stays null
	 * until the first authenticate, and the binder reads null as "not authenticated" but "on start
	 * authentication".
	 */
	private ProviderProvisioning mProvisioning = null;
	/**
	 * Written only when authenticationFinished reports success.
	 */
	private long authenticationTime = 0l;	
	/**
	 * lastState and lastTimeProcessedState drop repeated states. Example: CONNECTED is handled at
	 * t=10000 ms; CONNECTED at t=12000 is ignored because 2000 < 3000; CONNECTED at t=13500 is
	 * handled.
	 */
	private NetworkInfo.State lastState = null;
	private long lastTimeProcessedState = 0l;
	/**
	 * Used after Wi-Fi is switched off, to wait up to 30 s for the cellular connection before
	 * failing.
	 */
	public static final long WAITING_FOR_APN_CONNECTION_TIMEOUT = 30000;
	/**
	 * Used when the network reports DISCONNECTED or CONNECTING. Each handled event restarts the 45
	 * s countdown.
	 */
	public static final long UNCONNECTED_APN_TIMEOUT = 45000;
	/**
	 * Not final. With a negative value the repeat filter in connectionStateChanged never skips an
	 * event, and non-marker events log a warning.
	 */
	private static long CONNECTION_STATE_TIME_GAP = 3000;
	private static final long CONNECTION_VALIDATION_RETRY_INTERVAL = 1000;
	private static final int MAX_CONNECTION_VALIDATION_TRIES = 2;

	/**
	 * Message codes for apn_handler. They are posted from the worker thread in findCompatibleAPN
	 * and from the Timer thread, so the handling runs on the thread that created the service.
	 */
	private static final int WHAT_APN_CONNECTION_ERROR = 0;
	private static final int WHAT_APN_CONNECTION_SUCCESS = 1;
	private static final int WHAT_APN_CONNECTION_WAITING_TIMEOUT = 2;
	
	/**
	 * The same binder instance is returned to every client. It also owns the queue of UI actions
	 * waiting for an activity.
	 */
	public final AuthenticatorBinder mAuthenticatorBind = new AuthenticatorBinder();
	
	/**
	 * Set by setBoundActivity and cleared by sendToBackground. While it is null, dialog requests
	 * are queued instead of shown.
	 */
	private AbstractActivity aActivity = null;
	
	// local parameters
	private Intent mIntent = null;
	private boolean mIsBackground = false;
	private boolean mIsAuto = false;
	private boolean mIsToUseNotificationBar = false;
	
	/**
	 * Turned on by scheduleConnectionInterfaceTimeoutTime and off when CONNECTED is handled. It
	 * gates onNetworkStateChanged, so receiver events count only while waiting for a connection.
	 */
	private boolean mIsNetworkEventFromReceiverAllowed = false;
	/**
	 * Static and volatile because the worker thread in findCompatibleAPN writes it while the main
	 * thread reads it to drop CONNECTED events during a check.
	 */
	private static volatile boolean inMiddleOfConnectionProcessing = false;
	/**
	 * At most one live timer. Each schedule cancels the previous one first.
	 */
	private Timer connectionInterfaceTimeoutTimer;
	
	private NotificationManager mNotificationManager = null;
	private NotificationCompat.Builder notificationBuilder = null;
	
	/**
	 * Never registered as a receiver. Its identity tells connectionStateChanged to re-read the
	 * current network itself instead of trusting a broadcast.
	 */
	private final NetworkStateReceiver tryCurrentConnectionMarker = new NetworkStateReceiver();
	private WifiManager wifiManager = null;
	/**
	 * Captured in onCreate, before any setWifiEnabled(false) here, so the binder can report the
	 * user's original Wi-Fi state.
	 */
	private boolean wasWiFiEnabled = false;
	private boolean mIsManualAPNSelection = false;
	
	/**
	 * Set when a roaming connection is detected; nothing in this class resets it.
	 */
	public static boolean isAbroadShown = false;

	private final Handler apn_handler  = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Cancel the pending timeout before authenticating; otherwise it could later fire a
			// fatal dialog over a connection that already succeeded.
			case WHAT_APN_CONNECTION_SUCCESS:
				purgeConnectionInterfaceTimeoutTime();
				authenticate(mIntent);
				break;

			case WHAT_APN_CONNECTION_ERROR:
				// Every failure path ends here: log, critical dialog, and stop through killMe when
				// the user clicks.
				Exception e = (Exception) msg.obj;
				BackupLog.log(Level.SEVERE, "Connection/Reconnection error " + e, (Exception) msg.obj);
				mIsManualAPNSelection = true;
				mAuthenticatorBind.doCriticalErrorDialog(R.string.CONNECTION_FATAL_ERROR, null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mAuthenticatorBind.killMe();
					}
				});
				break;
			case WHAT_APN_CONNECTION_WAITING_TIMEOUT:
				// obj is the receiver that was passed when the timeout was scheduled. A null
				// receiver shows the fatal dialog at once; a non-null one is rerouted as an "Out
				// of apn list" error into the error case above.
				NetworkStateReceiver  currentNetInfo = msg.obj instanceof NetworkStateReceiver ? (NetworkStateReceiver) msg.obj : null;
				if (currentNetInfo == null ) {
					mAuthenticatorBind.showDialog(
						new BackupDialog.Builder(C.DIALOG_CRITICAL)
								.setDialogType(BackupDialog.DialogType.CRITICAL)
								.setBodyTextViewData(R.string.CONNECTION_FATAL_ERROR)
								.setCancelable(false)
								.setClickListener( new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
                                        mAuthenticatorBind.killMe();
									}
								}));
				} else {
					apn_handler.obtainMessage(WHAT_APN_CONNECTION_ERROR, new Exception("Out of apn list")).sendToTarget();
				}
				break;
			default:
				// Unknown codes return false so the message is not treated as handled.
				return false;

			}

			return true;
		}
	});
	
	
	@Override
	public IBinder onBind(Intent intent) {
		
		mIsBackground = false;
		// Merging keeps extras from an earlier start intent while the bind intent's extras
		// override them.
		if ( mIntent != null )
			mIntent.putExtras(intent);
		else
			mIntent = intent;
		
		// A bind means a UI client is present, so the run is marked as foreground.
		mIntent.putExtra("isBackground", false);
		
		// Start the connection flow only when nothing is provisioning, no sync is running and
		// there is no finished authentication. This stops a rebind from restarting work.
		if ( !mAuthenticatorBind.isInProgress() && !SyncService.isServiceRunning() && !mAuthenticatorBind.isAuthenticated() )  {
			startService(mIntent);
		}

		return mAuthenticatorBind;
	}

	
	@Override
	public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // One builder is reused for the whole service life; the content intent and custom view are
        // attached later, depending on how the run starts.
        notificationBuilder = new NotificationCompat.Builder(this, "Backup_default_notification_channel")
				.setSound(Uri.EMPTY) //No Sound
				.setDefaults(Notification.DEFAULT_LIGHTS)
				.setPriority(Notification.PRIORITY_LOW)
				.setSmallIcon(R.drawable.app_ico)
				.setContentText(getText(R.string.My_Phone_Backup))
				.setVibrate(new long[0]);

		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		wasWiFiEnabled = wifiManager.isWifiEnabled();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assigned before the null check, so a null restart intent also clears mIntent.
		mIntent = intent;
		
		super.onStartCommand(intent, flags, startId);
		
		if ( intent == null ) {
			BackupLog.log(Level.SEVERE, "Unable to start service Intent is NULL");
			return START_NOT_STICKY;
		}
		
		// Either extra turns the notification bar on; when both are absent the old value is kept.
		// Example: a first start with isBackground=true sets it, and a later start with no extras
		// leaves it true.
		mIsToUseNotificationBar = intent.getBooleanExtra("useNotificationBar", mIsToUseNotificationBar)
				|| intent.getBooleanExtra("isBackground", mIsToUseNotificationBar) ;

		if ( mIntent != null ) mIntent.putExtra("isNormalWakeup", false);
		// Auto upload and its UI stay suspended while connecting; killMe resumes both.
		DataSmsReceiver.suspendByService(); //suspend auto upload
		DataSmsReceiver.suspendUI(); //suspend showing
		
		// Background runs, and every profile except SMILE_012 and ORANGE, start the connection
		// check at once through the marker receiver. Foreground runs on those two profiles start
		// no check here.
		if ( intent.getBooleanExtra("isBackground", false) || (NetSettings.profile != ProfileName.SMILE_012 && NetSettings.profile != ProfileName.ORANGE) ) {
			
			connectionStateChanged(tryCurrentConnectionMarker );
		}
		
		// A clone lets the notification open BackupActivity without changing the component of
		// mIntent.
		final Intent backIntent = (Intent) intent.clone();

		backIntent.setClass(this, BackupActivity.class);
		notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 1, backIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		NetworkStateReceiver.conListener = this;

		return START_STICKY_COMPATIBILITY;
	}


	/**
	 * Called on the handler thread once the connection test has passed; it decides how the run is
	 * shown, then starts provisioning.
	 */
	public void authenticate(final Intent intent)  {
        mIsAuto = intent.getBooleanExtra("isAutoRun", false);
		// The run counts as background only if no bound activity has focus and the intent asks for
		// background. The result is written back, so the intent cloned for SyncService carries it.
		mIsBackground = (aActivity == null || !aActivity.isInFocus()) && intent.getBooleanExtra("isBackground", mIsBackground);
		intent.putExtra("isBackground", mIsBackground);

		// In the background, the notification reopens the current activity class, or
		// BackupActivity if there is none. The notification goes into the foreground only when the
		// notification bar was requested.
		if ( mIsBackground ) {
			final Intent backIntent = new Intent(this, DispManager.currentActivity == null ?
					BackupActivity.class : DispManager.currentActivity.getClass() );
			PendingIntent contentIntent = PendingIntent.getActivity(this, 1, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notificationBuilder.setContentIntent(contentIntent);

			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
			contentView.setTextViewText(R.id.notification_txt_title, getText(R.string.My_Phone_Backup) );
			notificationBuilder.setCustomContentView(contentView);

			if ( mIsToUseNotificationBar ) {
				startForeground(1, notificationBuilder.build());
			}

		} else if ( DispManager.currentActivity == null ) {
			Intent backIntent = new Intent(this, DispManager.currentActivity == null ? BackupActivity.class : DispManager.currentActivity.getClass());
			try { // do not kill app
				PendingIntent.getActivity(this, 1, backIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
			} catch (Exception e) {}
		}
		
		// May be null when no network is active.
		final NetworkInfo netInfo = ((ConnectivityManager) GProp.APPLICATION_CONTEXT.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		
		// A fresh provisioning object per call, shared globally through GProp.
		GProp.pProvisioning = mProvisioning = new ProviderProvisioning(this);

		if ( isToShowOTP_Dialog(netInfo) ) {
			// The provisioning object serves as both click and cancel listener, so it receives the
			// user's OTP answer.
			mAuthenticatorBind.doOTP_Dialog(mProvisioning, mProvisioning);
		} else
			mProvisioning.doConnection();
	}
	

    private boolean isToShowOTP_Dialog(NetworkInfo netInfo) {
		if ( NetSettings.profile == ProfileName.ORANGE || NetSettings.profile == ProfileName.SMILE_012 || NetSettings.profile == ProfileName.PELE ) return false;
		return NetSettings.profile == ProfileName.PELE && (GProp.appProperties.uKey == null || "".equals(GProp.appProperties.uKey) || !GProp.appProperties.isOTPToStayConnected) && netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}


	//========= Binding handling ======================
	public class AuthenticatorBinder extends Binder {
		/**
		 * FIFO queue. The activity reads it with peekPendingAction and pullPendingAction; both
		 * return null when it is empty.
		 */
		private LinkedList<PendingAction> mBindingActionsQueue = new LinkedList<ConnectionService.PendingAction>();
		
		public ConnectionService getConnectionService() {
		  return ConnectionService.this;
		}
		
		public boolean isAuthenticated()  {
			return (mProvisioning != null && mProvisioning.isProvisioningFinished());
		}
		
		public void sessionExpired() {
			if ( aActivity != null ) aActivity.onSessionExpired();
		} 
		
		public boolean isOnStartAuthentication()  {
			// True before any provisioning exists, so clients see a not-yet-started run as
			// starting.
			return (mProvisioning == null || mProvisioning.isOnStartAuthentication());
		}
		
		public boolean isInProgress()  {
			return (mProvisioning != null && mProvisioning.isProvisioningStarted() && !mProvisioning.isProvisioningFinished());
		}
		
		public ProviderProvisioning getProvisioning() {
			return mProvisioning;
		}
		
		public boolean wasWiFiEnabled() {
			return wasWiFiEnabled;
		}

		/**
		 * Fires the notification's content intent to bring an activity up. If no content intent
		 * has been set yet it only logs and returns, leaving background state unchanged. On
		 * success it drops the foreground notification.
		 */
		public void bringToForeGround() {
			try {

				if ( notificationBuilder.getNotification().contentIntent == null ) {
					BackupLog.log(Level.INFO, "Application coming to foreground in a moment won't start intent");
					return;
				}

				notificationBuilder.getNotification().contentIntent.send();
				stopForeground(true);
				mIsBackground = false;
			} catch( Exception e) {
				BackupLog.log(Level.SEVERE, "Unable to bring to foreground", e);
			}
		}
		
		public void sendToBackground() {
			try {
				// With no bound activity this throws inside the try and is only logged; on success
				// the activity is forgotten, so later dialogs queue.
				aActivity.moveTaskToBack(true);
				mIsBackground = true;
				aActivity = null;
			} catch(Exception e) {
				BackupLog.log(Level.SEVERE, "Unable to send to background", e);
			}
		}
		
		/**
		 * A bound activity means the UI is visible, so the foreground notification is removed.
		 */
		public void setBoundActivity(AbstractActivity activity) {
			aActivity = activity;
			mIsBackground = false;
			stopForeground(true);
		}
		
		// dialogs
		private void pushDialogBuilder(final BackupDialog.Builder builder) {
			pushDialogAction(builder);
		}
		
		public void pushDialogAction(final BackupDialog.Builder builder) {
			mBindingActionsQueue.offer(new DialogBuilderAction(builder));
		}
		
		public void pushRegulationAction(final RegulationObj regulation, final DialogInterface.OnClickListener onClickListener,
				final DialogInterface.OnCancelListener onCancelListener) {
			mBindingActionsQueue.offer(new RegulationAction(regulation, onClickListener, onCancelListener));
		}

		public PendingAction pullPendingAction() {
			return mBindingActionsQueue.poll();
		}
		
		public PendingAction peekPendingAction() {
			return mBindingActionsQueue.peek();
		}
		
		public void doOTP_Dialog(final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
			// Non-cancelable OTP dialog. When queued, it pulls the app forward, since
			// authentication waits on the answer.
			if ( aActivity != null )
				aActivity.doOTP_Dialog(onClickListener, onCancelListener);
			else {
				pushDialogBuilder(
						new BackupDialog.Builder(C.DIALOG_OTP)
								.setDialogType(BackupDialog.DialogType.CONFIRM_CRITICAL)
								.setClickListener(onClickListener)
								.setCancelListener(onCancelListener)
								.setCancelable(false));
				bringToForeGround();
			}
		}
		
		public void doAgreementDialog(final String regulation, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
			if ( aActivity != null )
				aActivity.doAgreementDialog(regulation, onClickListener, onCancelListener);
			else {
				pushDialogBuilder(
						new BackupDialog.Builder(C.DIALOG_AGREEMENT)
								.setDialogType(BackupDialog.DialogType.AGREEMENT)
								.setBodyTextViewData(regulation)
								.setClickListener(onClickListener)
								.setCancelListener(onCancelListener));
				bringToForeGround();
			}
		}
		
		public void doRegulationDialog(final RegulationObj regulation, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
			if ( aActivity != null )
				aActivity.doRegulationDialog(regulation, onClickListener, onCancelListener);
			else {
				pushRegulationAction(regulation, onClickListener, onCancelListener);
				bringToForeGround();
			}
		}

		
		public void doSignInDialog(final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener, final boolean saveCredentials) {
			// Shown after a 500 ms delay through a Handler on the calling thread, so the caller
			// must be on a thread with a Looper. aActivity is read again when the delay ends.
			if ( aActivity != null ) {
				
				// show the sign in dialog with a short delay
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						aActivity.doSignInDialog(onClickListener, onCancelListener, saveCredentials);
					}
				}, 500);
				
			}
			else {
				pushDialogBuilder(
						new BackupDialog.Builder(C.DIALOG_SIGN_IN)
								.setDialogType(BackupDialog.DialogType.SIGN_IN)
								.setChbSaveChangesData(saveCredentials)		
								.setClickListener(onClickListener)
								.setCancelListener(onCancelListener));								
				bringToForeGround();
			}
		}

		public void doSignInDialog(final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener, final boolean saveCredentials, final boolean rememberCredentials) {
			if ( aActivity != null ) aActivity.doSignInDialog(onClickListener, onCancelListener, saveCredentials, rememberCredentials);
			else {
				pushDialogBuilder(
						new BackupDialog.Builder(C.DIALOG_SIGN_IN)
								.setDialogType(BackupDialog.DialogType.SIGN_IN)
								.setChbSaveChangesData(saveCredentials)
								.setClickListener(onClickListener)
								.setCancelListener(onCancelListener));
				bringToForeGround();
			}
		}

		public void doInfoDialog(final int msgId) {
			doInfoDialog(getText(msgId));	
		}
	
		/**
		 * Queued info dialogs do not call bringToForeGround; they wait until an activity next
		 * reads the queue.
		 */
		public void doInfoDialog(final CharSequence msg) {
			if ( aActivity != null ) aActivity.doInfoDialog(msg);
			else {
				pushDialogBuilder(new BackupDialog.Builder(C.DIALOG_INFO)
						.setDialogType(BackupDialog.DialogType.INFO)
						.setBodyTextViewData(msg));
			}
		}
		
		public void doInfoDialog(final int msgId, final OnClickListener onClickListener) {
			doInfoDialog(getText(msgId), onClickListener);
		}
		
		public void doInfoDialog(final CharSequence msg, final OnClickListener onClickListener) {
			if ( aActivity != null ) aActivity.doInfoDialog(msg, onClickListener);
			else {
				pushDialogBuilder(new BackupDialog.Builder(C.DIALOG_INFO)
						.setDialogType(BackupDialog.DialogType.INFO)
						.setBodyTextViewData(msg)
						.setClickListener(onClickListener));
			}
		}
		
		public void doConfirmDialog(final int msgId, final OnCancelListener onCancelListener, final OnClickListener onClickListener) {
			doConfirmDialog(getText(msgId), onCancelListener, onClickListener);
		}
	
		public void doCriticalConfirmDialog(final int msgId, final OnCancelListener onCancelListener, final OnClickListener onClickListener) {
			doCriticalConfirmDialog(getText(msgId), onCancelListener, onClickListener);
		}
		
		public void doCriticalConfirmDialog(final CharSequence msg, final OnCancelListener onCancelListener, final OnClickListener onClickListener) {
			// Delegates with -1 for all three button values, the same values doConfirmDialog
			// passes by default.
			doCriticalConfirmDialog(msg, onCancelListener, onClickListener, -1, -1, -1);
		}
	
		public void doCriticalConfirmDialog(final CharSequence msg, final OnCancelListener onCancelListener, final OnClickListener onClickListener, int p, int n, int m) {
			if ( aActivity != null ) aActivity.doCriticalConfirmDialog(msg, onCancelListener, onClickListener, p, n, m);
			else {
				pushDialogBuilder(new BackupDialog.Builder(C.DIALOG_CRITICAL_CONFIRM)
						.setDialogType(BackupDialog.DialogType.CONFIRM_CRITICAL)
						.setBodyTextViewData(msg)
						.setClickListener(onClickListener)
						.setCancelListener(onCancelListener)
						.setCancelable(false)
						.setPositiveButtonData(p)
						.setNeutralButtonData(n)
						.setNegativeButtonData(m));
				bringToForeGround();
			}
		}
		
		
		public void doConfirmDialog(final CharSequence msg, final OnCancelListener onCancelListener, final OnClickListener onClickListener) {
			doConfirmDialog(msg, onCancelListener, onClickListener, -1, -1, -1);
		}
		
		public void doConfirmDialog(final CharSequence msg, final OnCancelListener onCancelListener, final OnClickListener onClickListener, int p, int n, int m) {
			if ( aActivity != null ) aActivity.doConfirmDialog(msg, onCancelListener, onClickListener, p, n, m);
			else {
				pushDialogBuilder(new BackupDialog.Builder(C.DIALOG_CONFIRM)
						.setDialogType(BackupDialog.DialogType.CONFIRM)
						.setBodyTextViewData(msg)
						.setClickListener(onClickListener)
						.setCancelListener(onCancelListener)
						.setCancelable(false)
						.setPositiveButtonData(p)
						.setNeutralButtonData(n)
						.setNegativeButtonData(m));
				bringToForeGround();
			}
		}

		
		public void doCriticalErrorDialog(final int errMsgId, final OnCancelListener onCancelListener, final OnClickListener onClickListener) {
			doCriticalErrorDialog(getText(errMsgId), onCancelListener, onClickListener);
		}
		
		/**
		 * When queued, the builder gets no explicit dialog type, unlike the other dialog methods
		 * here.
		 */
		public void doCriticalErrorDialog(final CharSequence errMsg, final OnCancelListener onCancelListener, final OnClickListener onClickListener) {
			if ( aActivity != null ) aActivity.doCriticalErrorDialog(errMsg, onCancelListener, onClickListener);
			else {
				pushDialogBuilder( new BackupDialog.Builder(C.DIALOG_CRITICAL)
						.setBodyTextViewData(errMsg)
						.setClickListener(onClickListener)
						.setCancelListener(onCancelListener));
				bringToForeGround();
			}
		}
		
		public void showDialog(final BackupDialog.Builder mDialogBuilder) {
			// A null builder is ignored and nothing is queued.
			if ( mDialogBuilder == null ) return;
			if ( aActivity != null ) {
				aActivity.showDialogNoThrow(mDialogBuilder);
			}
			else {
				pushDialogBuilder(mDialogBuilder);
				bringToForeGround();
			}
		}
		
		/**
		 * Only shown when an activity is bound; with none, this id-based request is dropped rather
		 * than queued.
		 */
		public void showDialog(final int id) {
			if ( aActivity != null ) {
				aActivity.showDialogNoThrow(id);
			}			
		}
		
		/**
		 * Stops the service if no UI has been launched, otherwise lets the activity shut down. In
		 * both cases it resumes the SMS receiver that onStartCommand suspended.
		 */
		public void killMe()  {
			if (aActivity == null ) { // fatal error before UI activity was launched
				BackupLog.log(Level.WARNING,"Stopping myself within the Service");
				ConnectionService.this.stopSelf();
			}
			else aActivity.killMe();
			DataSmsReceiver.resumeUI(); //resume UI
			DataSmsReceiver.resumeByService(); //resume auto upload
		}
		
		/**
		 * Stops the service and closes the activity, but unlike killMe it does not resume
		 * DataSmsReceiver.
		 */
		public void finishHome() {
			ConnectionService.this.stopSelf();
			if ( aActivity != null ) aActivity.finish();
		}
		
		public void dismissDialog(final int id) {
			// Failures while dismissing are ignored, so callers such as connectionStateChanged can
			// always call it.
			try {
				if ( aActivity != null ) aActivity.dismissDialogNoThrow(id);
			}
			catch ( Exception e ) {}
		}
		

		public void removeDialog(final int id) {
			aActivity.removeDialogNoThrow(id);
		}
		

		/*
		 * Initialize authentication complete. store last successfull authentication
		 * time and TRY to start SyncService if related mode (auto/normal) allows
		 */
		public void authenticationFinished(boolean isSucceded) {
			
			if ( aActivity != null ) {
				aActivity.onAuthenticated();
			}
			else {
					// Without an activity, the notification text changes only once a content
					// intent has been set.
					if( notificationBuilder.getNotification().contentIntent != null) {
						notificationBuilder.getNotification().contentView
							.setTextViewText(R.id.notification_txt_report, "Authentication completed successfully" );
					}
			}
			
			// After success, SyncService starts here only for auto or background runs, with a
			// clone of mIntent so the stored intent is not retargeted.
			if ( isSucceded) {
				authenticationTime = System.currentTimeMillis();
				if ( ConnectionService.this.mIsAuto || ConnectionService.this.mIsBackground ){
					final Intent syncIntent = (Intent) mIntent.clone();
					syncIntent.setClass(ConnectionService.this, SyncService.class);
					startService(syncIntent);
				}
			}
		}
		
		
		public void scheduleConnectionInterfaceTimeoutTime(final long timeoutMillis) {
			// Passes the non-null marker receiver, so when this timeout expires it goes down the
			// "Out of apn list" error path, not the direct fatal dialog.
			ConnectionService.this.scheduleConnectionInterfaceTimeoutTime(timeoutMillis, tryCurrentConnectionMarker);
		}

		/*
		 * Get current CoS from provisioning object
		 */
		public CoS getCurrentCoS() {
			// A null provisioning object surfaces as a NullPointerException and maps to a null
			// CoS.
			try { return mProvisioning.getCos(); }
			catch (NullPointerException e ) {
				return null;
			}
		}
		
		/*
		 * Set CoS on provisioning object
		 */
		public void setCurrentCoS(CoS cos) {
			mProvisioning.setCos(cos);			
		}
		
	}
	
	

	@Override
	public void onDestroy() {
		// clear cookies
		HttpUrlConnectionWrapper.getCookie().clear();
		// Cancels the timeout, so no timer posts to the handler after the service is gone.
		purgeConnectionInterfaceTimeoutTime();
		// Unregisters only if this instance is still the listener, leaving any newer registration
		// in place.
		if ( NetworkStateReceiver.conListener == this ) NetworkStateReceiver.conListener = null;
		
		super.onDestroy();
	}

	@Override
	public void onNetworkStateChanged(NetworkStateReceiver receiver) {
		// Receiver events are ignored unless a timeout is waiting for a connection.
		if(mIsNetworkEventFromReceiverAllowed){
			connectionStateChanged(receiver);
		}
		
	}
	/**
	 * Called when received notification of network status change
	 * @param receiver - current network receiver
	 */
	public void connectionStateChanged(NetworkStateReceiver receiver) {

		// For the marker, current network info is loaded from the system before its state is read.
		if ( receiver == tryCurrentConnectionMarker) {
			tryCurrentConnectionMarker.updateCurrentNetInfo(this);
		}
		else if ( CONNECTION_STATE_TIME_GAP < 0 ) {
			BackupLog.log(Level.WARNING, "Service ReAuthentication is disabled");

		}

		// A null receiver or missing network info becomes UNKNOWN, which no case below handles.
		final NetworkInfo.State state = receiver != null && receiver.getCurrentNetInfo() != null ? receiver.getCurrentNetInfo().getState() : NetworkInfo.State.UNKNOWN;
		// Ignore the same state received again within the time gap

		if ( lastState != null && lastState == state && (System.currentTimeMillis() - lastTimeProcessedState) < CONNECTION_STATE_TIME_GAP ) return;

		// Recorded before the in-progress check below, so even a CONNECTED that is dropped there
		// suppresses repeats for the next 3 s.
		lastTimeProcessedState =  System.currentTimeMillis();
		lastState = state;

		switch(state) {
			case CONNECTED	: {
				// Stops taking receiver events; only a newly scheduled timeout turns them back on.
				mIsNetworkEventFromReceiverAllowed = false;

				// Keeps a second connection test from starting while the worker thread is still
				// checking.
				if (inMiddleOfConnectionProcessing) {
					BackupLog.log(Level.WARNING, "Received state in middle of processing [" + receiver.getCurrentNetInfo() + "]");
					return;
				}

				BackupLog.log(Level.INFO, "Connection to APN [" + receiver.getCurrentNetInfo() + "]");

				// Clear any APN selection dialog and the pending timeout, then load application
				// data before deciding how to connect.
				mAuthenticatorBind.dismissDialog(C.DIALOG_APN_SELECTION);
				purgeConnectionInterfaceTimeoutTime();
				GProp.initApplicationData(this);

				// The marker is swapped for a new receiver built with this service, so later steps
				// hold their own network snapshot.
				NetworkStateReceiver netStateReceiver = receiver != tryCurrentConnectionMarker ? receiver : new NetworkStateReceiver(this);

				// On the _012 profile on API levels above P, the Wi-Fi and roaming checks are
				// skipped and the server test runs at once.
				if ( NetSettings.profile == ProfileName._012 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P ) { // Android 10 or later

					findCompatibleAPN(netStateReceiver);

				} else {
					doWiFiLogic(netStateReceiver);
				}

				break;

			} case DISCONNECTED: {
				// Both states restart the 45 s timeout. Since repeats within 3 s are dropped
				// earlier, the timeout fires only if no newer event arrives for 45 s after the
				// last one that was handled.
				scheduleConnectionInterfaceTimeoutTime(UNCONNECTED_APN_TIMEOUT, receiver);
				break;

			} case CONNECTING: {
				scheduleConnectionInterfaceTimeoutTime(UNCONNECTED_APN_TIMEOUT, receiver);
			}
		}
	}


	/**
	 * Checks run in order: Wi-Fi usage agreement, missing network info, non-Wi-Fi network,
	 * PELE/CELLCOM profile, manual run, then auto run. The first match decides whether to test the
	 * server, go through roaming, or switch Wi-Fi off.
	 */
	private void doWiFiLogic(final NetworkStateReceiver netStateReceiver) {

		final NetworkInfo currentNetInfo = netStateReceiver.getCurrentNetInfo();

		// The agreement comes first, except on PELE or on auto start. Accepting it saves the flag
		// and calls this method again, which then falls through to the network checks.
		if ((NetSettings.profile != ProfileName.PELE) && !GProp.appProperties.isWiFiUsageAgreementConfirmed && !GProp.IS_AUTO_START  ) {
			mAuthenticatorBind.showDialog(
					new BackupDialog.Builder(C.DIALOG_WIFI_AGREEMENT)
							.setDialogType(BackupDialog.DialogType.INFO)
							.setTitleTextViewData(R.string.DIALOG_TITLE_WIFI_AGREEMENT)
							.setBodyTextViewData(R.string.DIALOG_MESSAGE_WIFI_AGREEMENT)
							.setClickListener( new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if ( which == DialogInterface.BUTTON_POSITIVE ) {
										dialog.dismiss();
										GProp.appProperties.isWiFiUsageAgreementConfirmed = true;
										GProp.WriteProperties();
										mAuthenticatorBind.showDialog(C.DIALOG_SPLASH);
										doWiFiLogic(netStateReceiver);
									}
								}
							})
							.setPositiveButtonData(getString(R.string.OK))
							.setCancelable(false));

		} else if ( currentNetInfo == null ) {
			findCompatibleAPN(netStateReceiver);

		}  else if ( currentNetInfo.getType() != ConnectivityManager.TYPE_WIFI || !GProp.isFirstIdentifiedByCellularNetwork ) {
			HttpUrlConnectionWrapper.mUseSecureConnection = false;
			doRoamingLogic(netStateReceiver);

		} else if ( NetSettings.profile == ProfileName.PELE || NetSettings.profile == ProfileName.CELLCOM ) {
			HttpUrlConnectionWrapper.mUseSecureConnection = NetSettings.USE_SECURE_WIFI_CONNECTION;
			doRoamingLogic(netStateReceiver);

		} else if ( !mIsAuto ) {
			// not an auto start
			if ( !GProp.isWiFiPermitted
					|| GProp.appProperties.uKey == null || GProp.appProperties.uKey.equals("")
					) {

				mAuthenticatorBind.showDialog(
						new BackupDialog.Builder(C.DIALOG_WIFI_DISABLE)
								.setDialogType(BackupDialog.DialogType.CONFIRM_CRITICAL)
								.setTitleTextViewData(R.string.DIALOG_TITLE_WiFi_Disable)
								.setBodyTextViewData(R.string.DIALOG_MESSAGE_WIFI_Disable)
								.setClickListener( new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if ( which == DialogInterface.BUTTON_NEGATIVE ) mAuthenticatorBind.killMe();
										else if ( which == DialogInterface.BUTTON_POSITIVE ) {
											// disable wifi and wait for the cellular connection
											wifiManager.setWifiEnabled(false);
                                            //check after 30 sec we are not connected do criticalError msg
                                            scheduleConnectionInterfaceTimeoutTime(WAITING_FOR_APN_CONNECTION_TIMEOUT,netStateReceiver);
											dialog.dismiss();
											mAuthenticatorBind.showDialog(C.DIALOG_SPLASH);
										}
									}
								})
								.setPositiveButtonData(getString(R.string.Continue))
								.setNegativeButtonData(getString(R.string.Exit))
								.setCancelable(false));
			} else {
				HttpUrlConnectionWrapper.mUseSecureConnection = NetSettings.USE_SECURE_WIFI_CONNECTION;
				doRoamingLogic(netStateReceiver);
			}
		} else {
			//scenario for automatic WiFi connection roaming check
			if ( !GProp.appProperties.isWiFiUsageAgreementConfirmed || !GProp.isWiFiPermitted
					|| GProp.appProperties.uKey == null || GProp.appProperties.uKey.equals("") ) {
				// disable wifi and wait for the cellular connection
				wifiManager.setWifiEnabled(false);
				scheduleConnectionInterfaceTimeoutTime(WAITING_FOR_APN_CONNECTION_TIMEOUT,netStateReceiver);
			} else {
				HttpUrlConnectionWrapper.mUseSecureConnection = NetSettings.USE_SECURE_WIFI_CONNECTION;
				doRoamingLogic(netStateReceiver);
			}
		}
	}


	/**
	 * Not roaming, or unknown, goes straight to the server test. When roaming is not permitted,
	 * the notice only lets the user quit; when it is permitted, positive continues to the test and
	 * negative quits.
	 */
	private void doRoamingLogic(final NetworkStateReceiver netStateReceiver) {

		if ( netStateReceiver.getCurrentNetInfo() == null || !netStateReceiver.getCurrentNetInfo().isRoaming() ) {

			findCompatibleAPN(netStateReceiver);

		} else {
			// ROAMING STATE
	        isAbroadShown = true;
			
			if (!GProp.isToPermitRoaming) {
				mAuthenticatorBind.doCriticalErrorDialog(
						R.string.Please_Note, null,
						new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mAuthenticatorBind.killMe();
							}
						});

			} else {
				mAuthenticatorBind.doCriticalConfirmDialog(
						R.string.Please_Note, null,
						new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if ( which == DialogInterface.BUTTON_NEGATIVE) {
									mAuthenticatorBind.killMe();
								} else if ( which == DialogInterface.BUTTON_POSITIVE ) {
									dialog.dismiss();
									mAuthenticatorBind.showDialog(C.DIALOG_SPLASH2);
									findCompatibleAPN(netStateReceiver);
								}
							}
						});
			}
		}
	}


	/**
	 * The check runs on a new thread because it may do blocking network I/O. If no test APN is
	 * configured it skips the request and reports success at once.
	 */
	private void findCompatibleAPN(final NetworkStateReceiver netStateReceiver) {

		(new Thread(new Runnable() {
			public void run() {

				try {
					inMiddleOfConnectionProcessing = true;

					if ( GProp.ProviderSetting.isToUseConnectionTestApn() ) {
						doCheckConnectionLogic();
					}

					try {
						NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
						// The active network at the time of success is recorded for the receiver;
						// failure to read it does not fail the check.
						NetworkStateReceiver.lastUsedNetwork = networkInfo;
					} catch (Exception e) {}

					apn_handler.sendEmptyMessage(WHAT_APN_CONNECTION_SUCCESS);

				} catch(Exception e) {
					// A failed test over Wi-Fi with a test APN configured is not fatal: Wi-Fi goes
					// off and the flow waits for cellular. Any other failure reaches the error
					// case of apn_handler.
					if ( GProp.ProviderSetting.isToUseConnectionTestApn() && netStateReceiver.getCurrentNetInfo() != null
							&& netStateReceiver.getCurrentNetInfo().getType() == ConnectivityManager.TYPE_WIFI) {
						wifiManager.setWifiEnabled(false);
						BackupLog.log(Level.WARNING,"Disconnecting WIFI, trying to connect through first APN", e);
						// The timeout is scheduled on the handler thread, like every other caller,
						// rather than from this worker thread.
						apn_handler.post(new Runnable() {
							public void run() {
								scheduleConnectionInterfaceTimeoutTime(WAITING_FOR_APN_CONNECTION_TIMEOUT,netStateReceiver);
							}
						});
						// Clearing and saving uKey means a later Wi-Fi connection fails the uKey
						// checks in doWiFiLogic, so Wi-Fi is not used again without a new key.
						GProp.appProperties.uKey = "";
						GProp.WriteProperties();
					} else apn_handler.obtainMessage(WHAT_APN_CONNECTION_ERROR, e).sendToTarget();

				} finally {
					// Always cleared, even on failure, so a later CONNECTED event can start a new
					// check.
					inMiddleOfConnectionProcessing = false;
				}
			}
		})).start();
	}

	/**
	 * Cancels any earlier timer so only one timeout is live, then allows receiver events. The new
	 * Timer fires once on its own thread and hands the receiver to the handler as the message
	 * object.
	 */
	private void scheduleConnectionInterfaceTimeoutTime(final long timeoutMillis, final NetworkStateReceiver netStateReceiver) {
		purgeConnectionInterfaceTimeoutTime();

		mIsNetworkEventFromReceiverAllowed = true;

		connectionInterfaceTimeoutTimer = new Timer("scheduleConnectionInterfaceTimeoutTime");
		connectionInterfaceTimeoutTimer.schedule(new TimerTask() {
			public void run() {
				apn_handler.obtainMessage(WHAT_APN_CONNECTION_WAITING_TIMEOUT, netStateReceiver).sendToTarget();
			}
		}, timeoutMillis);
		BackupLog.log(Level.INFO, "Scheduled apn connection timeout for " +  timeoutMillis +" millis");
	}

	private void purgeConnectionInterfaceTimeoutTime() {
		// The cancelled timer object stays in the field until the next schedule replaces it;
		// errors are logged, not thrown.
		try { if ( connectionInterfaceTimeoutTimer != null ) { connectionInterfaceTimeoutTimer.cancel(); connectionInterfaceTimeoutTimer.purge(); } }
		catch ( Exception e ) { BackupLog.log(Level.WARNING, "timer problem", e); }
	}


	/*
	 * Connects to mobile/testAPN.ashx on the server and validates if
	 * we have simple communication with it
	 */
	private void doCheckConnectionLogic() throws Exception {
		(new HttpUrlConnectionWrapper(true, true)).doConnection(new HttpUrlConnectionWrapper.ConnectionListener() {

			int mConnectionLogicTries = 0;

			public void prepareConnection(final HttpUrlConnectionWrapper connection) {
				connection.mPage = "mobile/testAPN.ashx";
			}

			public void prepareHeadersAndData(final HttpUrlConnectionWrapper connection) {}

			public void postProcessingConnection(final HttpUrlConnectionWrapper connection) throws Exception {

				if ( connection.getInputBuffer() == null || connection.getInputBuffer().length < 1 ) {
					throw new Exception("Unable to check connection for simple communication, no responce body");
				} else {
					String response = new String( connection.getInputBuffer(), "UTF-8");
					if ( response.equalsIgnoreCase("Fail") ) {
						throw new Exception("Received 'Fail' responce from server");
					} else if ( !response.equalsIgnoreCase("OK") ) {
						throw new Exception("Unable to check connection for simple communication, positive connection value has not found responce [" + response + "]");
					}
				}

			}

			// The raw-stream hook is declined and left empty; the body is checked in
			// postProcessingConnection through getInputBuffer.
			public boolean isToProcessRawStream() { return false; }
			public void postProcessingRawStream(HttpUrlConnectionWrapper connection, InputStream inputStream) throws Exception { }
		});
	}
	
	
	private IAuthenticationListener mAuthListener = null;
	
	public static interface IAuthenticationListener {
		void onAuthenticationStart();
		void onAuthenticationEnd(Exception e);
	}
	
	/**
	 * A listener set after provisioning has begun, or before any provisioning object exists, gets
	 * onAuthenticationStart right away. Passing null clears it.
	 */
	public void setAuthListener(IAuthenticationListener authListener) {
		 mAuthListener = authListener;
		 
		 if ( authListener == null ) return;
		 if ( mAuthenticatorBind.isOnStartAuthentication() || mAuthenticatorBind.isInProgress() )  {
			 fireAuthenticationStart();
		 }
	}
	
	private void fireAuthenticationStart() {
		 if ( mAuthListener == null ) return;
		 mAuthListener.onAuthenticationStart();
	}
	
	private void fireAuthenticationEnd(Exception error) {
		 if ( mAuthListener == null ) return;
		 mAuthListener.onAuthenticationEnd(error);
	}
	
	
	/**
	 * The type tag lets the activity cast a pulled action to DialogBuilderAction or
	 * RegulationAction without instanceof checks.
	 */
	public static class PendingAction {
		public enum ActionType {DialogBuilder, Regulation};
		
		private final ActionType actionType;
		
		protected PendingAction(ActionType actionType) { this.actionType = actionType; }

		public ActionType getActionType() { return actionType;}
	}
	
	/**
	 * Wraps a ready dialog builder for an activity to show later; as an inner class it holds a
	 * reference to the service.
	 */
	public class DialogBuilderAction extends PendingAction {
		BackupDialog.Builder builder;
		
		protected DialogBuilderAction(final BackupDialog.Builder builder) {
			super(ActionType.DialogBuilder);
			this.builder = builder;
		}
		
		public BackupDialog.Builder getBuilder() {
			return this.builder;
		}
	}
	
	/**
	 * Keeps the regulation and both listeners together, so the activity can later show the same
	 * regulation dialog that doRegulationDialog would have shown.
	 */
	public class RegulationAction extends PendingAction {
		private final RegulationObj regulationObj;
		private final DialogInterface.OnClickListener onClickListener;
		private final DialogInterface.OnCancelListener onCancelListener;
		
		protected RegulationAction(final RegulationObj regulationObj, final DialogInterface.OnClickListener onClickListener,
		                           final DialogInterface.OnCancelListener onCancelListener) {
			super(ActionType.Regulation);
			this.regulationObj = regulationObj;
			this.onClickListener = onClickListener;
			this.onCancelListener = onCancelListener;
		}
		
		public RegulationObj getRegulationObj() {return regulationObj;}
		
		public DialogInterface.OnClickListener getOnClickListener() { return onClickListener; }
		
		public DialogInterface.OnCancelListener getOnCancelListener() {return onCancelListener;}
	}
}
