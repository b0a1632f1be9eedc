package com.ibm.mce.sdk.beacons;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ibm.mce.sdk.location.LocationPreferences;
import com.ibm.mce.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

/*
 * A module for scanning BT devices
 */
public class MceBluetoothScanner extends Service  {

	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of Acme Software\n5725E28, 5725S01, 5725I03\n" + "© Copyright Acme Software 2016, ${YEAR}.\n" + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with Acme Software.\n\n";
	
	private static final String TAG = "@Location.@Bluetooth.@Scanner";

	private static final List<BluetoothScannerListener> SCANNER_LISTENERS = new LinkedList<BluetoothScannerListener>();

	private static boolean foreground = false;

	private static boolean scanning = false;

	private static boolean alive = false;
	
	private static MceBluetoothScanner instance = null;

	private BluetoothAdapter bluetoothAdapter;
	private Handler scannerTasks;
	private KitKatScannerCallback kitKatScannerCallback;
	private ScannerCallback scannerCallback;
	
	private ScannerTask pendingScannerTask;
	private boolean utilityService = false;

	public interface BluetoothScannerListener {

		void onScanStart();

		void onNewScanData(BluetoothDevice device, int rssi, byte[] scanRecord);

		void onScanEnd(boolean forced);
	}

	/**
	 * Verify if device supports the new Android API (above Lollipop)
	 * 
	 * @return true if supported
	 */
	private static boolean isNewApi() {
		Logger.d(TAG, "Checking is new API: " + Build.VERSION.SDK_INT + " , "+ 21);
		
		boolean supported = false;
		
		try {
		
			// Loading the class checks that the LE scan API really exists, and the SDK level is
			// checked as well. Any failure counts as unsupported.
			Class.forName("android.bluetooth.le.ScanSettings");
			supported = (Build.VERSION.SDK_INT >= 21);
			
		} catch (Exception e){
			supported = false;
		}
		
		return supported;
		
	}

	/**
	 * Add a scanner listener (using unique class verification)
	 * 
	 * @param listener the listener to add
	 */
	public static void addScannerListener(
			final BluetoothScannerListener listener) {

		synchronized (SCANNER_LISTENERS) {

			for (BluetoothScannerListener foundListener : SCANNER_LISTENERS) {
				// Duplicates are detected by class, not identity. A second IBeaconDetector created
				// by a later start is dropped and the first one stays registered.
				if (foundListener.getClass().equals(listener.getClass())) {
					Logger.d(TAG, "Listener class " + listener.getClass()
							+ " already exists - aborting addition");
					return;
				}
			}

			SCANNER_LISTENERS.add(listener);

		}

	}

	/**
	 * Start scanning callback
	 */
	static void sendStartScan() {
		Logger.v(TAG, "Bluetooth callback start scan was called");
		scanning = true;
		synchronized (SCANNER_LISTENERS) {
			Logger.v(TAG, "Bluetooth callback start scan is being dispatched");
			// Listeners are called while holding the list lock. A listener that adds a listener
			// from inside a callback would change the list during iteration.
			for (BluetoothScannerListener listener : SCANNER_LISTENERS) {
				listener.onScanStart();
			}
		}
	}

	/**
	 * Stop scanning callback
	 */
	static void sendStopScan(boolean forced) {
		Logger.v(TAG, "Bluetooth callback stop scan was called " + forced);
		scanning = false;
		synchronized (SCANNER_LISTENERS) {
			Logger.v(TAG, "Bluetooth callback stop scan is being dispatched");
			for (BluetoothScannerListener listener : SCANNER_LISTENERS) {
				listener.onScanEnd(forced);
			}
		}
	}

	/**
	 * Scan data callback (ignored while not scanning)
	 */
	static void sendScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// Results that arrive after stopScan cleared the flag, or before a scan started, are
		// discarded.
		if (scanning == false) {
			// ignore...
		} else {
			synchronized (SCANNER_LISTENERS) {
				Logger.v(TAG, "Bluetooth callback on scan result is being dispatched");
				for (BluetoothScannerListener listener : SCANNER_LISTENERS) {
					listener.onNewScanData(device, rssi, scanRecord);
				}
			}
		}
	}

	/**
	 * Set foreground status
	 * 
	 * @param status true if the app is in the foreground
	 */
	public static void setForegroundStatus(boolean status) {
		foreground = status;
	}
	
	private static boolean isAlive() {
		return alive;
	}

	/*
	 * Static section
	 */

	/**
	 * Start scanning
	 */
	public static void startBluetoothScanner(Context context) {

	    // From API 21 on, scanning goes through MceBluetoothScanJob and this service is never
	    // started from here. The code below only runs on older platforms.
	    if (android.os.Build.VERSION.SDK_INT >= 21) {
	        Logger.d(TAG, "Using new bluetooth scanner");
	        MceBluetoothScanJob.initBluetoothScanning(context);
	        return;
        }

		try {
			Logger.d(TAG, "Bluetooth scanner start was called while scanner is ("
					+ (alive ? "alive" : "not alive") + ")");
	
			/* Verify that scanner is enabled */
	
			BluetoothManager btManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
	
			Logger.d(TAG, "Bluetooth scanner passed init stage 1");
	
			BluetoothAdapter bluetoothAdapter = btManager.getAdapter();
	
			Logger.d(TAG, "Bluetooth scanner passed init stage 2");
			
			if (bluetoothAdapter == null) {
				
				Logger.v(TAG,
						"Can't start bluetooth scanner - bluetooth is not supported");
				return;
			}
	
			Logger.d(TAG, "Bluetooth scanner passed init stage 3: " + IBeaconsPreferences.isBluetoothScannerEnabled(context));
			
			if (IBeaconsPreferences.isBluetoothScannerEnabled(context) == true) {
				
				// Cheap check outside the lock. It is repeated inside the lock because two callers
				// can both pass it before either sets alive.
				if (isAlive() == true) {
					Logger.d(TAG, "Bluetooth scanner is already alive - quiting");
					if(MceBluetoothScanner.instance !=null){
						Logger.d(TAG, "Verifying last task not in sync");
						//verify last task (because the service interrupted in middle)
						MceBluetoothScanner.instance.verifyLastTask();
					} else {
						Logger.d(TAG, "Last task verified before quiting");
					}
					return;
				}
	
				/*
				 * Lock for service creation (not to create 2+ scanner
				 * services). If a service was alive it will return
				 */
	
				synchronized (SCANNER_LISTENERS) {
					Logger.d(TAG, "Bluetooth scanner is not alive now");
					if (isAlive() == true) {
						Logger.d(TAG, "Bluetooth scanner is already alive in sync - quiting");
						if(MceBluetoothScanner.instance !=null){
							Logger.d(TAG, "Verifying last task in sync");
							//verify last task (because the service interrupted in middle)
							MceBluetoothScanner.instance.verifyLastTask();
						} else {
							Logger.d(TAG, "No service instance before quiting");
						}
						return;
					}
					Logger.d(TAG, "Bluetooth scanner is not alive in sync");
					// Only the caller that flips alive inside the lock goes on to start the
					// service, so at most one scanner service is launched per alive period.
					// onDestroy clears the flag again.
					alive = true;
				}
	
				Logger.d(TAG, "Bluetooth scanner passed init stage 4");
	
				MceBluetoothScanner
						.addScannerListener(new IBeaconDetector(context));
	
				Logger.d(TAG, "Starting bluetooth scanner service");
	
				/* Start the service */
				Intent i = new Intent();
				i.setClass(context, MceBluetoothScanner.class);
	
				try {
					context.startService(i);		
				} catch(Exception e){
				    // If the plain start throws, the foreground variant is tried, and only on API
				    // 26 and later where that call exists. On older versions the failure is
				    // swallowed.
				    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                        context.startForegroundService(i);
                    }
				}
				
				Logger.d(TAG, "Bluetooth scanner passed init stage 5");
				
			}
		}catch(Throwable e){
			Logger.d(TAG, "Error in scanner startup", e);
		}
		
	}

	
	/**
	 * Service creation: sets up the scan callbacks and the bluetooth adapter
	 */
	public void onCreate() {
		super.onCreate();
		Logger.d(TAG, "Bluetooth scanner service created " + this);

		// Created in onCreate on the service's main thread, so all start and stop tasks run on
		// that thread's looper.
		scannerTasks = new Handler();
		// scannerCallback stays null when the LE scan classes are missing. The API 21 branches
		// that pass it are only reached where isNewApi holds.
		if (MceBluetoothScanner.isNewApi() == true) {
			scannerCallback = new ScannerCallback();
		}

		kitKatScannerCallback = new KitKatScannerCallback();
		
		verifyBluetoothAdapter();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Logger.d(TAG, "Bluetooth scanner service start command ["+this+"]");
		
		// Without an adapter there is nothing to scan. The service stops itself after a second and
		// is not restarted by the system.
		if(bluetoothAdapter == null){
			MceBluetoothScanner.scanning = false;
			scannerTasks.postDelayed(new Runnable() {
				
				public void run() {
					stopSelf();
				}
			}, 1000);
			return START_NOT_STICKY;
		}
		
		if(scanning == false && IBeaconsPreferences.isBluetoothScannerEnabled(getApplicationContext())){
			// instance is set only for the service that really scans. startBluetoothScanner relies
			// on it to reach verifyLastTask.
			MceBluetoothScanner.instance = this;
			startScan();
			
			Logger.v(TAG, "Bluetooth scanner service starting scan " + this);
			
			/* Start the verifier */
			BeaconsVerifier.startVerifier(getApplicationContext());
			
			return START_STICKY;
		} else {
			Logger.d(TAG, "Bluetooth scanner service was started in vane while scanning is "+MceBluetoothScanner.scanning+" scanner enabled is "+IBeaconsPreferences.isBluetoothScannerEnabled(getApplicationContext())+" ["+this+"]");
			// Marks this as a throwaway instance, so its onDestroy does not clear the shared
			// scanning flag that belongs to the instance actually scanning.
			utilityService = true;
			scannerTasks.postDelayed(new Runnable() {
				
				public void run() {
					Logger.d(TAG, "Stopping void scanner service ["+MceBluetoothScanner.this+"]");
					stopSelf();
				}
			}, 1000);
			return START_NOT_STICKY;
		}
		
	}

	@Override
    public void onDestroy() {
		alive = false;
		Logger.d(TAG, "Bluetooth scanner service destroyed " + alive +", "+scanning+" ["+this+"]");
		// Only the scanning instance may reset the static scanning flag. alive is cleared for any
		// instance.
		if(utilityService == false){
			MceBluetoothScanner.scanning = false;
		}
		if(android.os.Build.VERSION.SDK_INT < 19){ 
		}	
    }

	/**
	 * Verify that last task (if any is actually running)
	 */
	private void verifyLastTask(){
		Logger.d(TAG, "[qamark] Verifying pending scanner task...");
		if(pendingScannerTask != null && pendingScannerTask.shouldReRun() == true){
			Logger.d(TAG, "[qamark] Reactivating pending scanner task... "+pendingScannerTask);
			scannerTasks.post(pendingScannerTask);
		} else {
			Logger.d(TAG, "[qamark] Pending scanner task verified: "+pendingScannerTask);
		}
	}
	
	/**
	 * Start new scan
	 */
	void startScan() {

		// Verify that location is enabled
		if (LocationPreferences
				.isEnableLocations(getApplicationContext()) == false) {
			Logger.d(TAG, "[qamark] Location was disabled, quiting...");
			pendingScannerTask = null;
			MceBluetoothScanner.scanning = false;
			stopSelf();
			return;
		}

		MceBluetoothScanner.scanning = true;
		MceBluetoothScanner.sendStartScan();
		
		Logger.d(TAG, "[qamark] Bluetooth scanner start scan was called ["+this+"]");
		
		if (bluetoothAdapter == null){
			verifyBluetoothAdapter();
		}
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() == true) {

			Logger.d(TAG, "[qamark] Bluetooth scanner service starting scan " + bluetoothAdapter + " ["+this+"]");

			// Start scanning for what ever off given duration then stop.
			if (Build.VERSION.SDK_INT >= 21) {
				ScanSettings.Builder builder = new ScanSettings.Builder();
				// Foreground uses the faster, more power-hungry scan mode. Background uses the
				// low-power mode.
				if (MceBluetoothScanner.foreground == true) {
					builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
				} else {
					builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
				}
				// getBluetoothLeScanner gives null when Bluetooth is off, which surfaces here as a
				// NullPointerException. The scan is then reported ended and the next attempt is
				// scheduled.
				try {
					bluetoothAdapter.getBluetoothLeScanner().startScan(
						new LinkedList<ScanFilter>(), builder.build(),
						scannerCallback);
					BeaconsAvailabilityTracker.INSTANCE.updateAvailability(getApplicationContext(), true, null);
				} catch (NullPointerException e) {
					BeaconsAvailabilityTracker.INSTANCE.updateAvailability(getApplicationContext(), false, "not_determined");
					Logger.d(TAG, "[qamark] Bluetooth disabled during start operation ["+this+"]");
					sendStopScan(false);
					scheduleNextScan();
				}

			} else {
				bluetoothAdapter.startLeScan(kitKatScannerCallback);
				BeaconsAvailabilityTracker.INSTANCE.updateAvailability(getApplicationContext(), true, null);
			}

			/*
			 * Stop scan after given duration. Add 1ms to ensure to avoid
			 * round-down effects (in case duration is 0 for instance...)
			 */
			long interval = 1 + (foreground ? IBeaconsPreferences
					.getBluetoothForegroundScanDuration(getApplicationContext())
					: IBeaconsPreferences
							.getBluetoothBackgroundScanDuration(getApplicationContext()));

			Logger.v(TAG, "[qamark] Bluetooth scanner service stop scan was scheduled in "
					+ interval);

			// The extra 1000 ms only affects shouldReRun; the handler still fires after interval.
			pendingScannerTask = new ScannerTask("stopScan", System.currentTimeMillis() + interval + 1000L) {
				
				@Override
				protected void runTask() {
					Logger.d(TAG, "[qamark] Bluetooth scanner service scheduled stop scan was called ["+MceBluetoothScanner.this+"]");
					stopScan(true);
				}
			};
			scannerTasks.postDelayed(pendingScannerTask, interval);
		} else {
			
			BeaconsAvailabilityTracker.INSTANCE.updateAvailability(getApplicationContext(), false, "bluetooth_off");
			Logger.v(TAG,
					"Scan can't be done - bluetooth is not enabled. Scheduling next scan");

			scheduleNextScan();
		}
	}

	/**
	 * Stop scanning
	 * 
	 * @param forced passed on to the listeners' scan end callback
	 */
	@SuppressWarnings("deprecation")
	void stopScan(boolean forced) {

		// Verify that location is enabled
		boolean locationEnabled = LocationPreferences
				.isEnableLocations(getApplicationContext());
		if (locationEnabled == false) {
			Logger.d(TAG, "[qamark] Location was disabled, quiting...");
			pendingScannerTask = null;
			MceBluetoothScanner.scanning = false;
			stopSelf();
		}

		Logger.d(TAG, "Bluetooth scanner service stop scan was called ["+this+"]");
		
		verifyBluetoothAdapter();		
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() == true) {
			Logger.d(TAG, "[qamark] Bluetooth scanner service stop scan is required ["+this+"]");

			/*
			 * Clear scanning flag before scheduling the next scan
			 */
			MceBluetoothScanner.scanning = false;
			MceBluetoothScanner.sendStopScan(forced);

			Logger.v(TAG, "Bluetooth scanner service stopping scan ["+this+"]");
			if(Build.VERSION.SDK_INT >= 21){
				// Bluetooth may be switched off between the enabled check and this call, so a
				// failure here is only logged.
				try {
					bluetoothAdapter.getBluetoothLeScanner().stopScan(scannerCallback);
				} catch(Exception e){
					Logger.d(TAG, "[qamark] Bluetooth disabled during stop operation ["+this+"]");
				}
			} else {
				try {
					bluetoothAdapter.stopLeScan(kitKatScannerCallback);
				} catch(Exception e){
					Logger.d(TAG, "[qamark] Bluetooth disabled during stop operation ["+this+"]");
				}
			}
		}

		/*
		 * If configured, schedule next scan
		 */
		if (locationEnabled == true) {
			scheduleNextScan();
		}
	}

	/**
	 * Schedule next scan
	 */
	void scheduleNextScan() {

		if (IBeaconsPreferences.isBluetoothScannerEnabled(getApplicationContext()) == true) {
			/*
			 * Add 1 to make sure that we won't have scan intervals of
			 * zero. Compensate for round down duration
			 */
			long interval = 1 + (foreground ? IBeaconsPreferences
					.getBluetoothForegroundScanInterval(getApplicationContext())
					: IBeaconsPreferences
							.getBluetoothBackgroundScanInterval(getApplicationContext()));

			Logger.d(TAG, "[qamark] Bluetooth scanner service scheduling next scan after "
					+ interval + " ["+this+"]");

			// pendingScannerTask is replaced under the same lock used for service creation, so
			// verifyLastTask sees either the old or the new task.
			synchronized (SCANNER_LISTENERS) {

				pendingScannerTask = new ScannerTask("startScan", System.currentTimeMillis() + interval + 1000L) {
					
					@Override
					protected void runTask() {
						Logger.d(TAG, "[qamark] Bluetooth scanner service scheduled scan was called ["+MceBluetoothScanner.this+"]");
						startScan();			
					}
				};
				
				scannerTasks.postDelayed(pendingScannerTask, interval);
			}
		} else {
			// With the scanner disabled the start/stop cycle ends here and the service stops
			// itself.
			MceBluetoothScanner.scanning = false;
			stopSelf();
		}
	}

	/**
	 * Create scanners
	 */
	private BluetoothAdapter verifyBluetoothAdapter() {

		Logger.v(TAG, "Bluetooth scanner service verifying bluetooth adapter " + Build.VERSION.SDK_INT + " , "+ 21);
		
		if (Build.VERSION.SDK_INT >= 21) {

			// On API 21+ the adapter is fetched again while its LE scanner is null, for example
			// after Bluetooth was off when it was first obtained.
			if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
				Logger.v(TAG, "Bluetooth scanner service adapter already exists");
			} else {
				BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext()
						.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();
				Logger.v(TAG, "Bluetooth scanner service created new adapter " + bluetoothAdapter + " , "+bluetoothAdapter.getBluetoothLeScanner());
			}

		} else {

			if (bluetoothAdapter == null) {

				BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext()
						.getSystemService(Context.BLUETOOTH_SERVICE);
				bluetoothAdapter = bluetoothManager.getAdapter();
				
				Logger.v(TAG, "Bluetooth scanner service created new adapter " + bluetoothAdapter);
				
			} else {
				Logger.v(TAG, "Bluetooth scanner service adapter already exists");
			}
		}
		return bluetoothAdapter;
	}
	
	/*
	 * 
	 * Old Android callback support
	 */
	@SuppressWarnings("deprecation")
	private class KitKatScannerCallback implements LeScanCallback {

		public synchronized void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			Logger.v(TAG, "Bluetooth callback old on scan result was called");
			MceBluetoothScanner.sendScanData(device, rssi, scanRecord);
		}
	}

	/**
	 * Scanner callback to be used for Scan Result callback
	 */
	@SuppressLint("NewApi")
	private class ScannerCallback extends ScanCallback {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Logger.v(TAG, "Bluetooth callback on scan result was called");
			super.onScanResult(callbackType, result);
			MceBluetoothScanner.sendScanData(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			for (ScanResult result : results) {
				// Batched results go through the single-result path, so the scanning check and
				// dispatch apply to them too.
				onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
			}
		}

		@Override
		public void onScanFailed(int error) {
			Logger.v( TAG, "Bluetooth callback scan failed received: " + error);
			super.onScanFailed(error);
			// A failed scan is treated as an unforced end, which also schedules the next attempt.
			stopScan(false);
		}
	}

	/**
	 * Support class for simulating tasks
	 */
	private static abstract class ScannerTask implements Runnable {
		
		private String name;
		
		private long scheduledTo;
		
		private boolean executed;
		
		/**
		 * @param name task name used in logs
		 * @param scheduledTo time (ms) after which a not yet executed task may be re-run
		 */
		public ScannerTask(String name, long scheduledTo) {
			super();
			this.name = name;
			this.scheduledTo = scheduledTo;
			this.executed = false;

		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public synchronized void run() {
			// executed is set only after runTask returns normally, so a task whose body threw
			// stays unexecuted and shouldReRun can later report it again. The method is
			// synchronized so a task reposted by verifyLastTask while its first post is running
			// cannot run twice.
			try{
				if(executed == false){
					runTask();
					executed = true;
				}
			} catch(Throwable e){
				Logger.e(TAG, "Scanner task "+name+" failed", e);
			}
		}
		
		/**
		 * @return true if the task was not executed and its scheduled time has passed
		 */
		public synchronized boolean shouldReRun(){
			// scheduledTo already carries one extra second past the posting delay. A stop task
			// posted at t=0 with a 5001 ms interval gets scheduledTo 6001, so it counts as stalled
			// only when verified at t=6002 or later without having run.
			return executed == false && scheduledTo < System.currentTimeMillis();
		}
		
		/**
		 * Run task
		 */
		protected abstract void runTask();

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "ScannerTask{" +
					"name='" + name + '\'' +
					", scheduledTo=" + (scheduledTo - System.currentTimeMillis()) +
					", executed=" + executed +
					'}';
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
