/*
 * Base activity for the app's screens. onCreate restarts the app when its global state is missing,
 * applies density, orientation and locale, and places each screen's content inside one base layout
 * with a header, a footer and a container. onStart checks permissions, SD storage and the SIM
 * operator, binds ConnectionService, and shows a splash until the bound binder reports
 * authentication. Dialogs follow one staging pattern: a do*Dialog or showDialogNoThrow call stores
 * a message, listeners, labels or a builder in last* fields, and onCreateDialog consumes and
 * clears them. onAboutToConnect blocks a connection thread until the user accepts turning Wi-Fi
 * off.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.RegulationObj;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.Language;
import com.galravo.backup.AppLogic.PermissionsChecker;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.GoogleAnalytics.ITrackerTags;
import com.galravo.backup.Protocol.GoogleAnalytics.TrackerFactory;
import com.galravo.backup.Protocol.OTPTransaction;
import com.galravo.backup.Protocol.ProvMessage;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.ReceiversServices.SyncService;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.CustomTextView;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.ui.GridLayoutManagerEx;
import com.galravo.backup.utils.ui.MovableMenuView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * This abstract class required to unify all life cycle process of the application activities
 */
public abstract class AbstractActivity extends Activity implements ITrackerTags, HttpUrlConnectionWrapper.IConnectionPrerequisite
{

    /**
     * Process-wide flag, set true in onResume and false in onPause of any subclass, so a switch
     * between two screens passes briefly through false. It is read through
     * isApplicationInForeground().
     */
    private static boolean isApplicationInForeGround = false;
    /**
     * Holds the dialog that onCreateDialog builds for C.DIALOG_WIFI_DISABLE; being static, it
     * outlives the activity that created it.
     */
    public static BackupDialog wiFiDialog;
    /**
     * Set once calendarRefresher has launched the calendar; while it is true, no later activity in
     * this process repeats the refresh.
     */
    public static boolean calendar_refreshed = false;
    /**
     * Starts at -1 and is returned by getLastGoneBgTime().
     */
    private static long lastTimeGoneBackground = -1;
    /**
     * Set in onCreate to the latest AbstractBackupActivity that enters the entry-point branch,
     * even when that instance then finishes.
     */
    private static AbstractActivity baseActivity;
    /**
     * Bound from R.layout.app_base_layout in InitializeAppBaseView. They stay null when onCreate
     * skipped that call because needsToBeRecreated was set. headerTextView follows the style
     * chosen in setHeaderStyle.
     */
    protected TextView headerTextView, footerTextView, header_subtitle_TextView;
    protected TableLayout footer_button_Group;
    protected Button footer_left_button, footer_middle_button, footer_right_button;
    protected ImageView header_imageView;
    protected LinearLayout header_layout, footer_layout;
    protected FrameLayout containerLayout;
    /**
     * Non-null from bindService in onStart until onStop unbinds or the service disconnects; onStop
     * checks it to decide whether to unbind.
     */
    public ServiceConnection mServiceConnection;
    protected volatile boolean isNotTaskRootAndMainLauncherActivity;

    /**
     * Is needed to recreate all application Activities
     *
     */
    public static volatile boolean needsToBeRecreated;
    /**
     * Gate for the SIM operator check in onStart. It is cleared when the check shows its dialog or
     * when onStart gets past the check, so the check runs at most once per process.
     */
    public static boolean show_mmc_mnc_dialog = true;

    /**
     * Computed in onCreate. It is true on API 29 and up, when ProviderSetting asks for it, or on
     * API 14+ devices without a permanent menu key that either match one manufacturer or have the
     * floating menu enabled for all devices. When true, MovableMenuView stands in for the hardware
     * menu key.
     */
    boolean mUseVirtualMenuButton;
    /**
     * Sent to SyncService as the isFastBackup extra by startBackup.
     */
    protected boolean isFastBackup = false;
    /**
     * Set by onServiceConnected, then cleared on disconnect and after a successful unbind in
     * onStop, so it is null whenever the service is not bound.
     */
    protected ConnectionService.AuthenticatorBinder authenticatorBinder = null;
    /**
     * Builder staged by showDialogNoThrow(Builder) for onCreateDialog. appendBuilderData reads it,
     * and onCreateDialog clears it after most dialog ids.
     */
    protected BackupDialog.Builder lastBuilder = null;
    /**
     * Floating menu button from the base layout. It is visible only when a menu exists and
     * mUseVirtualMenuButton is true, and onResume moves it back to its last position.
     */
    protected MovableMenuView mMovableMenuView;
    /**
     * Characters that open LogAct when typed in this order as key-up events; see onKeyUp.
     */
    private final String keycode = "#*0";
    private boolean isInFocus;
    /**
     * Custom label resource ids for the next CONFIRM or CRITICAL_CONFIRM dialog. -1 keeps the
     * default label: only values above 0 are applied, and every dialog build resets them to -1.
     */
    private int lastPositiveButtonResourceID = -1,
            lastNeutralButtonResourceID = -1,
            lastNegativeButtonResourceID = -1;
    /**
     * Cancel listener, click listener and message staged by the do*Dialog methods for the next
     * onCreateDialog. When they are null, createBaseDialog uses listeners that only dismiss and
     * leaves the default message.
     */
    private DialogInterface.OnCancelListener lastDialogOnCancelListener = null;
    private DialogInterface.OnClickListener lastDialogOnClickListener = null;
    private CharSequence lastDialogMessage = null;
    /**
     * Index in keycode of the next character that onKeyUp expects.
     */
    private int lastKeyIndex = 0;

    /**
     * Index in edgesTouch of the next edge that onTouchEvent expects.
     */
    private int lastIndexTouch = 0;
    // Edge sequence that opens the log screen
    private final int[] edgesTouch = {MotionEvent.EDGE_BOTTOM, MotionEvent.EDGE_LEFT, MotionEvent.EDGE_TOP, MotionEvent.EDGE_RIGHT, MotionEvent.EDGE_TOP};

    /**
     * Answer from the Wi-Fi agreement dialog. The dialog listener writes it on the UI thread, and
     * the thread waiting in onAboutToConnect reads it.
     */
    private boolean proceedWithConnection = false;
    /**
     * Kept as a field so the dialog listener in onAboutToConnect turns Wi-Fi off through the same
     * manager.
     */
    private WifiManager wifiManager = null;

    /**
     * Android Constructor
     */
    public AbstractActivity()
    {
        super();
    }


    /**
     * KeyEvent.getMatch returns the character from the given array that this key produces, or '\0'
     * when none matches. A match advances lastKeyIndex; any other key-up resets it to 0, even a
     * key equal to the first character. With "#*0", typing # * 0 reaches 3 and opens LogAct, while
     * # # * 0 fails because the second # resets the count. The event always goes on to super, so
     * the keys keep their normal effect.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (event.getMatch(new char[]{keycode.charAt(lastKeyIndex)}) == '\0')
        {
            lastKeyIndex = 0;
        }
        else
        {
            lastKeyIndex++;
        }

        // The index equals the code length only after the last character matched; it is reset so
        // the sequence can be entered again.
        if (lastKeyIndex == keycode.length())
        {
            startActivity(new Intent(this, LogAct.class));
            lastKeyIndex = 0;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returning true consumes the search key, both down and up, before any view or onKeyDown sees
     * it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Swallow the search key
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Counts touches that start on a screen edge. Events without edge flags return false and leave
     * the count unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int modes = event.getEdgeFlags();

        if (modes != 0)
        {
            // An event on the edge matched last is ignored, so several events from one touch on
            // that edge do not reset the count. The index wraps: at lastIndexTouch 0 the previous
            // element is the final EDGE_TOP, so a top-edge event at the start is also ignored.
            if (edgesTouch[(lastIndexTouch + edgesTouch.length - 1) % edgesTouch.length] == modes)
            {
                return false;
            }

            // Traced: bottom, left, top, right, top move the index 0→1→2→3→4→5. 5 equals the array
            // length, so LogAct opens and the index returns to 0. Any unexpected edge resets the
            // index to 0; it is not counted as a new first step.
            if (edgesTouch[lastIndexTouch] == modes)
            {
                lastIndexTouch++;
            }
            else
            {
                lastIndexTouch = 0;
            }
            if (lastIndexTouch == edgesTouch.length)
            {
                startActivity(new Intent(this, LogAct.class));
                lastIndexTouch = 0;
            }

            return super.onTouchEvent(event);
        }

        return false;
    }

    /**
     * When the class is found, Class.forName also runs its static initializer. Only
     * ClassNotFoundException maps to false; other loading errors propagate to the caller.
     */
    public boolean isClass(String className)
    {
        try
        {
            Class.forName(className);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Order matters here. The restart checks run before any view is built and return right after
     * finish(). The low-memory indicator is set before later activities check it. Configuration is
     * applied before the base layout is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // RESTART_APP is put by this method's own self-restart below. Seeing it ends the restart:
        // BackupActivity opens with FLAG_ACTIVITY_CLEAR_TOP and this instance finishes. The extra
        // is removed first so a later read of this intent does not restart again.
        if (getIntent().getBooleanExtra("RESTART_APP", false))
        {
            getIntent().removeExtra("RESTART_APP");
            Intent intent = new Intent(this, BackupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // anyone who cares...
            if (GProp.low_memory_application_close_indicator == null)
            {
                GProp.low_memory_application_close_indicator = new Object();
            }
            finish();
            return;
        }

        // When initApplicationData returns false, the Wi-Fi state at this moment is saved into
        // GProp.WIFI_PRELOADING_STATE_ON.
        boolean reinitialize = GProp.initApplicationData(this);
        if (!reinitialize)
        {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            GProp.WIFI_PRELOADING_STATE_ON = wifiManager.isWifiEnabled();
        }
        // Check if we need to use the virtual menu button
        // Show the menu button if the device doesn't have a hard menu button, and running API 14+
        // Also for Samsung devices
        mUseVirtualMenuButton = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || GProp.ProviderSetting.isToUseVirtualMenuButton() || (Build.VERSION.SDK_INT >= 14
                && !ViewConfiguration.get(this).hasPermanentMenuKey()
                && (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                || GProp.ProviderSetting.showFloatingMenuOnAllDevices()));

        // Re-create the application if it has been removed from memory
        if (isBackupActivityIEntryPoint())
        {
            // AbstractBackupActivity is an ENTRY POINT type.
            boolean process_flag = this instanceof AbstractBackupActivity;
            // process_flag marks AbstractBackupActivity instances, which become baseActivity and
            // are never closed by the low-memory branch below. The whole block runs only while
            // isBackupActivityIEntryPoint() returns true, which is the default.
            if (process_flag)
            {
                baseActivity = this;
            }
            // A null indicator sends every entry-point activity down this path. The task root sets
            // the indicator and relaunches its own class with RESTART_APP and CLEAR_TOP, which the
            // next onCreate handles at its top; any other activity just finishes. Either way,
            // onCreate returns before any view is built.
            if (GProp.low_memory_application_close_indicator == null)
            {
                // if we faced low memory application close
                // then re-create ourself
                if (isTaskRoot())
                {
                    // this activity is first => leave it for root
                    // indicate we continue application start
                    if (GProp.low_memory_application_close_indicator == null)
                    {
                        GProp.low_memory_application_close_indicator = new Object();
                    }
                    // self re-starting with current class I'm instance
                    Intent intent = new Intent(this, this.getClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("RESTART_APP", true);
                    startActivity(intent);
                }
                // schedule current activity closing
                finish();
                return;
            }
            else
            {
                // With the indicator present, activities other than AbstractBackupActivity still
                // finish when GProp.low_memory_application_close_indicated() returns true.
                if (!process_flag
                        && GProp.low_memory_application_close_indicated())
                {
                    // might have low memory marker => close, go for root
                    BackupLog.log(Level.SEVERE, "Closing activity because of low memory.");
                    finish();
                    return;
                }
            }
        }

        // Reached by activities that skip the entry-point branch. Setting the indicator here keeps
        // later entry-point activities out of the restart path.
        if (GProp.low_memory_application_close_indicator == null)
        {
            GProp.low_memory_application_close_indicator = new Object();
        }

        // currentActivity is set again in onStart. lastCreatedActivity ignores
        // AbstractBackupActivity instances.
        DispManager.currentActivity = this;

        if (!(this instanceof AbstractBackupActivity))
        {
            DispManager.lastCreatedActivity = this;
        }


        // suppressRecreate is false here. If the locale differs and needsToBeRecreated is already
        // set, this activity is finished and relaunched shortly afterwards.
        checkConfiguration(this, false);

        // While a recreation is pending, the base layout is skipped. containerLayout then stays
        // null, and every setContentView override does nothing.
        if (!needsToBeRecreated)
        {
            InitializeAppBaseView();
        }
        // Installs the inflater factory before any menu view gets inflated.
        customizeView();

        // add "forced" legacy menu button
        // do not add if device already has hardware menu button
        if (!mUseVirtualMenuButton || (mUseVirtualMenuButton && GProp.ProviderSetting.showFloatingMenuOnAllDevices()))
        {
            // The condition reduces to: no virtual button, or the floating menu is enabled on all
            // devices. In the second case, both the floating button and the legacy menu flag are
            // in place.
            addLegacyOverflowButton(this);
        }

        // Only under the _012 network profile does this activity register as a connection
        // prerequisite, so that onAboutToConnect runs before HTTP connections. onDestroy
        // unregisters in every case.
        if (NetSettings.profile == NetSettings.ProfileName._012)
            HttpUrlConnectionWrapper.registerPrerequisite(this);
    }

    /**
     * Adds the "forced" legacy overflow menu button if the device has no hardware menu key
     *
     * @param activity Activity class
     */
    public static void addLegacyOverflowButton(Activity activity)
    {
        // Works through reflection on WindowManager.LayoutParams. It changes nothing below API 14
        // or on devices with a permanent menu key.
        if (Build.VERSION.SDK_INT >= 14)
        {
            try
            {
                if (!ViewConfiguration.get(activity)
                        .hasPermanentMenuKey())
                {
                    // Tells the system that there IS a menu key available
                    Window window = activity.getWindow();
                    WindowManager.LayoutParams lp = window
                            .getAttributes();
                    Class<?> clas = lp.getClass();

                    int NEEDS_MENU_SET_TRUE = -1;

                    try
                    {
                        // getField finds only public fields. When both NEEDS_MENU_SET_TRUE and
                        // needsMenuKey exist, the value read from the first is written into
                        // needsMenuKey of this window's attributes.
                        Field f = clas.getField("NEEDS_MENU_SET_TRUE");
                        NEEDS_MENU_SET_TRUE = f.getInt(lp);
                        f = clas.getField("needsMenuKey");

                        f.setAccessible(true);
                        f.setInt(lp, NEEDS_MENU_SET_TRUE);
                    }
                    catch (NoSuchFieldException e)
                    {
                        // Fall back to the FLAG_NEEDS_MENU_KEY window flag
                        try
                        {
                            // Fallback when either field is absent: FLAG_NEEDS_MENU_KEY is read
                            // from the attributes and added as a window flag. If it is absent too,
                            // nothing changes; any other exception is swallowed by the outer
                            // catch.
                            Field f = clas.getField("FLAG_NEEDS_MENU_KEY");
                            NEEDS_MENU_SET_TRUE = f.getInt(lp);
                            window.addFlags(NEEDS_MENU_SET_TRUE);
                        }
                        catch (NoSuchFieldException e2)
                        {
                            // failed all tries
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * With the virtual button off, the hardware menu key on API 14+ opens the options menu here
     * and is consumed. With the virtual button on, the key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Override the default hardware menu button
        // Open the menu if the virtual menu button is not used, and running API 14+
        if (!mUseVirtualMenuButton && (Build.VERSION.SDK_INT >= 14 && keyCode == KeyEvent.KEYCODE_MENU))
        {
            openOptionsMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Override the openOptionsMenu() for the large / xlarge screen hack for the menu button
     */
    @Override
    public void openOptionsMenu()
    {
        // Only when the virtual menu button is not used, and running API 14+
        if (!mUseVirtualMenuButton && Build.VERSION.SDK_INT >= 14)
        {
            // SCREENLAYOUT_SIZE_XLARGE (4) is above SCREENLAYOUT_SIZE_LARGE (3), so extra-large
            // screens take this branch. The whole screenLayout value, not only its size bits, is
            // set to LARGE for the duration of super.openOptionsMenu() and then restored.
            Configuration config = getResources().getConfiguration();
            // If the device is larger than "large"
            if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
            {
                // So, let us use a hack to override for "large" device temporarily, so that the menu opens properly
                int originalScreenLayout = config.screenLayout;
                config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                super.openOptionsMenu();
                config.screenLayout = originalScreenLayout;
                return;
            }
        }
        super.openOptionsMenu();
    }

    @Override
    protected void onDestroy()
    {
        // Matches the registration in onCreate; unregistering runs even when this activity never
        // registered.
        HttpUrlConnectionWrapper.unregisterPrerequisite(this);
        super.onDestroy();
    }

    /**
     * Runs at most once per process, and only when the platform config asks for the calendar
     * workaround and no calendars are known yet. It starts the calendar's LaunchActivity, then
     * polls to bring this app back to the front and to kill the calendar process once it is in the
     * background.
     */
    private void calendarRefresher()
    {
        if (!calendar_refreshed && GProp.platformConfig.isNeedToOvercomeCalendarBug() && !GProp.dbManagment.hasCalendars())
        {
            try
            {
                // A Timer runs on its own thread, so every tick, 150 ms after start and then every
                // 100 ms, posts its work to the UI thread. The task's fields are touched only
                // there.
                new Timer().schedule(new TimerTask()
                {
                    // count bounds the polling: it drops by one on each tick that does not return
                    // early, so the task ends after about 50 such ticks, roughly five seconds.
                    // called records that a bring-back intent was sent and the calendar has not
                    // yet left the front.
                    int count = 50;
                    boolean isCalendarOnForeGround = false;
                    boolean called = false;
                    boolean completed = false;
                    boolean calendar_killed = false;
                    private final String calendar_package = "com.android.calendar";

                    // killBackgroundProcesses only affects processes in the background. Failures,
                    // such as a missing permission, are ignored, and calendar_killed then stays
                    // false.
                    private void killCalendar()
                    {
                        try
                        {
                            ActivityManager activityManager = (ActivityManager) DispManager.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
                            activityManager.killBackgroundProcesses(calendar_package);
                            calendar_killed = true;
                        }
                        catch (Exception e)
                        {
                            //Unable to kill calendar...
                        }
                    }

                    @Override
                    public void run()
                    {
                        AbstractActivity.this.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                // cancel() does not stop ticks already posted to the UI thread, so
                                // completed makes those return at once.
                                if (completed)
                                {
                                    // return immediately as we have finished the job
                                    return;
                                }

                                try
                                {

                                    // Asks the database layer to recheck calendars on each tick
                                    // until one is found.
                                    if (!GProp.dbManagment.hasCalendars())
                                    {
                                        GProp.dbManagment.refreshCalendarState();
                                    }

                                    isCalendarOnForeGround = !isApplicationInBackground(DispManager.currentActivity, calendar_package);
                                    // From API 21, once count is 35 or lower and calendars exist,
                                    // the calendar is treated as in front whatever the process
                                    // check said.
                                    if (GProp.dbManagment.hasCalendars() && Build.VERSION.SDK_INT >= 21 && count <= 35)
                                    {
                                        isCalendarOnForeGround = true;
                                    }

                                    // A bring-back is sent when the calendar is in front and none
                                    // is pending; while no calendars exist yet, it also waits for
                                    // count to reach 25. Example: with no calendars and the
                                    // calendar in front, the ticks at counts 50 to 26 only count
                                    // down, and the tick at 25 sends the intent.
                                    if (GProp.dbManagment.hasCalendars() && isCalendarOnForeGround && !called
                                            || !GProp.dbManagment.hasCalendars() && isCalendarOnForeGround && !called && count <= 25    // add 25 not to go for FULL 50 fail restarts
                                            )
                                    {
                                        // The current activity's own intent is cloned and sent
                                        // through a PendingIntent with CLEAR_TOP and SINGLE_TOP,
                                        // so the running instance comes back rather than a new one
                                        // stacking up.
                                        Intent intent = (Intent) DispManager.currentActivity.getIntent().clone();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.setClass(DispManager.currentActivity, DispManager.currentActivity.getClass());

                                        PendingIntent pendingIntent = PendingIntent.getActivity(GProp.APPLICATION_CONTEXT,
                                                0,
                                                intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        pendingIntent.send();

                                        called = true; // tell next time this was called, used for then when app goes into background
                                        return; // will be executed once
                                    }

                                    // After a bring-back, a calendar now in the background is
                                    // killed. One still in front clears called, so the next tick
                                    // can send again.
                                    if (called)
                                    {
                                        if (!isCalendarOnForeGround)
                                        {
                                            // if calendar went into background kill it
                                            killCalendar();
                                        }
                                        else
                                        {
                                            called = false;
                                        }
                                    }

                                    // Stops when count runs out or when the calendar left the
                                    // front after a bring-back. The calendar is killed here only
                                    // if an earlier tick did not already do it.
                                    if (count <= 0 || !isCalendarOnForeGround && called)
                                    {
                                        completed = true; // in case cancel fails for some reason...

                                        cancel(); // cancel everything

                                        if (!calendar_killed)
                                        {
                                            killCalendar();
                                        }
                                        return;
                                    }

                                    // wait once more
                                    count--;
                                }
                                catch (Exception e)
                                {
                                    // Unable to bring app foreground.
                                    BackupLog.log(Level.SEVERE, "Unable to bring app foreground.", e);
                                }
                            }
                        });
                    }
                }, 150, 100);

                // Launched after the timer is scheduled. calendar_refreshed is set only if
                // startActivity did not throw.
                Intent intent = new Intent();
                intent.setClassName("com.android.calendar", "com.android.calendar.LaunchActivity");
                startActivity(intent);
                calendar_refreshed = true;
            }
            catch (Exception e)
            {
                //Unable to refresh calendar.
                BackupLog.log(Level.SEVERE, "Unable to refresh calendar.", e);
            }
        }
    }

    /**
     * Each check below returns early and skips both the service binding and the tracker, in this
     * order: sign-out, permissions, pending recreation, initialization error, SD card, SIM
     * operator.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // SIGN_OUT in the launch intent closes this activity as soon as it starts; onNewIntent
        // handles the same extra for a reused instance.
        if (getIntent().getBooleanExtra("SIGN_OUT", false))
        {
            getIntent().removeExtra("SIGN_OUT");
            finish();
            return;
        }

        // When permissions are missing, verifyPermissions has already shown its blocking dialog,
        // and nothing else in onStart runs.
        if (shouldVerifyPermissions() && !verifyPermissions())
        {
            return;
        }

        // reCheckConfigForLang also reapplies the tablet density, so both are refreshed on every
        // start.
        DispManager.currentActivity = this;

        // reset config
        reCheckConfigForLang(this);

        // A recreation requested by checkConfiguration is pending, so nothing more is set up for
        // an instance that is about to be finished.
        if (needsToBeRecreated)
        {
            return;
        }

        // A failed GProp initialization shows a critical dialog whose button kills the whole app.
        if (GProp.initializationError != null)
        {
            doCriticalErrorDialog(
                    GProp.initializationError,
                    null,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(
                                DialogInterface dialog,
                                int which)
                        {
                            // Somehow during application initializing failed => close self
                            killMe();
                        }
                    }
            );
            return;
        }

        // When the platform cannot work without external storage, both the removable SD and the
        // internal SD must be mounted. Otherwise the not-supported dialog only offers killing the
        // app.
        if (!GProp.platformConfig.isCanWorkWithoutExtSD())
        {
            if (!GProp.platformConfig.isExternalRemovableSDMounted() || !GProp.platformConfig.isInternalSDMounted())
            {
                // Sdcard is not mounted => close self
                showDialogNoThrow(C.DIALOG_NOT_SUPPORTED_EXTERNAL_SD_NOT_MOUNTED);
                return;
            }
        }

        ConnectivityManager cMan = (ConnectivityManager) GProp.APPLICATION_CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cMan.getActiveNetworkInfo();
        // The operator check runs only on an active non-Wi-Fi network and only while
        // show_mmc_mnc_dialog is still set. With no active network it is skipped, but the flag is
        // still cleared below.
        if (show_mmc_mnc_dialog && netInfo != null && (netInfo.getType() != ConnectivityManager.TYPE_WIFI))
        {
            TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // An empty permitted list accepts any operator. Otherwise the SIM's MCC+MNC string
            // from getSimOperator must be in the list, or a non-cancelable dialog offers only
            // Exit.
            if (GProp.permittedMCC_MNC.size() > 0 && !GProp.permittedMCC_MNC.contains(telManager.getSimOperator()))
            {
                show_mmc_mnc_dialog = false;
                showDialogNoThrow(
                        new BackupDialog.Builder()
                                .setTitleTextViewData(R.string.DIALOG_TITLE_WRONG_MCC_MNC)
                                .setBodyTextViewData(R.string.DIALOG_MESSAGE_WRONG_MCC_MNC)
                                .setPositiveButtonData(R.string.Exit)
                                .setCancelable(false)
                                .setClickListener(new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        killMe();
                                    }
                                })
                );
                return;

            }
        }
        // If condition not match, allow starting the service!
        show_mmc_mnc_dialog = false;

        // Subclasses opt out through isToBindService(). The connection object is created anew on
        // each start and dropped in onStop.
        if (isToBindService())
        {
            Intent intent = new Intent(this, ConnectionService.class);
            mServiceConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    authenticatorBinder = (ConnectionService.AuthenticatorBinder) service;
                    authenticatorBinder.setBoundActivity(AbstractActivity.this);
                    onAuthenticationServiceBound(authenticatorBinder);

                    // An authenticated binder that is not still running its start-up
                    // authentication lets the screen build at once through setContentView().
                    // Otherwise the splash is shown, unless one already exists in C.splashDialog.
                    if (authenticatorBinder.isAuthenticated() && !authenticatorBinder.isOnStartAuthentication())
                    {
                        setContentView();
                    }
                    else
                    {
                        if (C.splashDialog == null)
                        {
                            showDialogNoThrow(C.DIALOG_SPLASH);
                            BackupLog.log(Level.INFO, "Showing splash upon service binding");
                        }
                    }

                    // A queued action is taken off the binder with pullPendingAction and handled
                    // by doPendingAction.
                    if (authenticatorBinder.peekPendingAction() != null)
                    {
                        doPendingAction(authenticatorBinder.pullPendingAction());
                    }
                }

                public void onServiceDisconnected(ComponentName className)
                {
                    mServiceConnection = null;
                    authenticatorBinder = null;
                }
            };

            bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        }

        // Runs after binding; it does nothing after its first run in this process.
        calendarRefresher();

        // Paired with activityStop in onStop.
        TrackerFactory.getInstance(this).activityStart(this);
    }

    /**
     * A reused instance finishes when the new intent carries SIGN_OUT. getIntent() is not replaced
     * here, so onStart keeps seeing the old intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("SIGN_OUT", false)) {
            intent.removeExtra("SIGN_OUT");
            finish();
        }
    }

    /**
     * The action type decides the cast. DialogBuilder actions go through
     * showDialogNoThrow(Builder); Regulation actions open the regulation dialog with the action's
     * listeners. Other types are ignored, and any exception, including a failed cast, is logged.
     */
    private void doPendingAction(ConnectionService.PendingAction action)
    {
        if (action == null)
        {
            return;
        }

        try
        {
            switch (action.getActionType())
            {
                case DialogBuilder:
                    ConnectionService.DialogBuilderAction builderAction = (ConnectionService.DialogBuilderAction) action;
                    showDialogNoThrow(builderAction.getBuilder());
                    break;

                case Regulation:
                    ConnectionService.RegulationAction regulationAction = (ConnectionService.RegulationAction) action;
                    doRegulationDialog(regulationAction.getRegulationObj(), regulationAction.getOnClickListener(), regulationAction.getOnCancelListener());
                    break;
            }
        }
        catch (Exception e)
        {
            BackupLog.log(Level.SEVERE, "Error doing pending action.", e);
        }
    }

    /**
     * Unbinding happens on every stop, so the binder is held only while the activity is started.
     * When unbindService throws, the connection is dropped but authenticatorBinder is kept.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (mServiceConnection != null)
        {
            try
            {
                unbindService(mServiceConnection);
                mServiceConnection = null;
                authenticatorBinder = null;
            }
            catch (Exception e)
            {
                //Unable to unbind the service
                BackupLog.log(Level.SEVERE, "Unable to unbind the service", e);
                mServiceConnection = null;
            }
        }

        TrackerFactory.getInstance(this).activityStop(this);

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Moves the floating button back to its last position on each resume.
        if (mUseVirtualMenuButton && mMovableMenuView != null)
        {
            mMovableMenuView.moveToLastPos();
        }
        isApplicationInForeGround = true;

        // do not redirect to sync activity from itself
        if (!(this instanceof SyncActivity) && (SyncService.isServiceRunning() || SyncActivity.isNeedToBroughtToForeground))
        {
            // Every screen except SyncActivity gives way to it while the sync service runs or
            // SyncActivity asks to be brought forward. CLEAR_TOP with SINGLE_TOP reuses a
            // SyncActivity already in the task.
            Intent intent = new Intent(this, SyncActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            BackupLog.log(Level.INFO, "Service Running: (" + SyncService.isServiceRunning() + ", " + SyncActivity.isNeedToBroughtToForeground);
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // isInFocus becomes true only after resume has fully completed, and it is cleared at the
        // start of onPause.
        isInFocus = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isInFocus = false;
        isApplicationInForeGround = false;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Reads the GProp display language and sets the application UI coherently
     *
     * @param activity Any Android context
     * @return true if the configuration was changed
     * @see Language
     */
    protected static boolean reCheckConfigForLang(final Context activity)
    {
        // Works on a copy of the current configuration. A null language, or one whose isMe matches
        // the current locale's language code, leaves it unchanged. Otherwise the locale becomes
        // the system default for Language.System, or a Locale built from the language's name; it
        // is pushed with updateConfiguration and the method returns true. changeUIDensity runs
        // once on every path, including after a logged exception, which then returns false.
        try
        {
            Configuration config = new Configuration(activity.getResources().getConfiguration());

            if (GProp.appProperties.language == null
                    || GProp.appProperties.language.isMe(config.locale.getLanguage()))
            {
                // proper config => nothing to do here...
            }
            else
            {
                // not proper config => change
                config.locale = GProp.appProperties.language == Language.System ? Locale.getDefault() : new Locale(GProp.appProperties.language.getName());
                activity.getResources().updateConfiguration(config, null);

                changeUIDensity(activity);
                return true;
            }
        }
        catch (Exception e)
        {
            BackupLog.log(Level.SEVERE, "failed to update config", e);
        }

        changeUIDensity(activity);

        return false;

    }

    /**
     * Unlike the static overload, this compares the locale's display language with the language's
     * getName(), always forces portrait, and never recreates the activity. It returns true only
     * when it pushed a new configuration.
     */
    protected boolean checkConfiguration()
    {
        boolean configChanged = false;
        Configuration config = new Configuration(getResources().getConfiguration());

        if (!config.locale.getDisplayLanguage().equals(GProp.appProperties.language.getName())
                || config.orientation != Configuration.ORIENTATION_PORTRAIT)
        {
            configChanged = true;
            config.locale = new Locale(GProp.appProperties.language.getName());
            config.orientation = Configuration.ORIENTATION_PORTRAIT;

            getResources().updateConfiguration(config, null);
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }

        return configChanged;
    }

    /**
     * On tablets, overwrites the resources' display metrics so that one dp maps to two pixels at
     * 320 dpi, whatever the hardware reports. A tablet reporting density 1.5 at 240 dpi gets 2.0
     * and 320. Writes are skipped only when all four values already match. The DisplayMetrics
     * object is changed directly, without any configuration update.
     */
    public static void changeUIDensity(Context activity)
    {
        try
        {
            if (GProp.platformConfig.isTablet())
            {
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                if (dm.density != (float) 2 || dm.xdpi != (float) 320 || dm.ydpi != (float) 320 || dm.densityDpi != 320)
                {
                    dm.density = (float) 2;
                    dm.xdpi = (float) 320;
                    dm.ydpi = (float) 320;
                    dm.densityDpi = 320;
                }
            }
        }
        catch (Exception e)
        {
            BackupLog.log(Level.WARNING, "Unable to change density ", e);
        }
    }

    /**
     * Reads the GProp display language and sets the application UI coherently
     *
     * @param activity Any Android activity
     * @return Returns Android Configuration
     * @see Language
     */
    protected static Configuration checkConfiguration(final Activity activity, boolean suppressRecreate)
    {
        // Called from onCreate and onConfigurationChanged. It applies the tablet density, the
        // orientation from the platform config and the app language, then returns the activity's
        // configuration.
        changeUIDensity(activity);

        int configProvOrientation = GProp.platformConfig.getOrientation();
        // A new orientation is requested only when it differs from the current request.
        if (activity.getRequestedOrientation() != configProvOrientation)
        {
            activity.setRequestedOrientation(configProvOrientation);
        }
        Configuration config = activity.getResources().getConfiguration();

        // The live configuration is edited and pushed with the current metrics when a language is
        // set and its isMe rejects the current language code.
        if (GProp.appProperties.language != null && !GProp.appProperties.language.isMe(config.locale.getLanguage()))
        {
            config.locale = GProp.appProperties.language == Language.System ? Locale.getDefault() : new Locale(GProp.appProperties.language.getName());

            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

            // Recreation happens only when the caller allows it and needsToBeRecreated is already
            // set. The Handler is bound to the calling thread's looper, so finish and relaunch run
            // there after the current work; the extra thread only posts to it. The relaunch reuses
            // this activity's own intent and clears the flag.
            if (!suppressRecreate)
            {
                final Handler handler = new Handler();

                if (needsToBeRecreated)
                {
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    activity.finish();
                                    activity.startActivity(activity.getIntent());
                                    needsToBeRecreated = false;
                                }
                            }, 0);
                        }
                    }).start();
                }
            }
        }
        else
        {
            // With the language already right, a caller that allows recreation clears any pending
            // request. onCreate therefore goes on to build the base layout.
            if (!suppressRecreate)
            {
                needsToBeRecreated = false;
            }
        }

        return config;
    }


    private void InitializeAppBaseView()
    {

        // requestWindowFeature has to run before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // super.setContentView is needed because this class's own overrides put views into
        // containerLayout, which is still null at this point.
        super.setContentView(R.layout.app_base_layout);

        // 1) 	FrameLayout layout_frame_container;
        containerLayout = (FrameLayout) findViewById(R.id.layout_frame_container);
        // 2) 	LinearLayout layout_header;
        header_layout = (LinearLayout) findViewById(R.id.layout_header);
        // STYLE1 is the default header; setHeaderStyle also points headerTextView at that style's
        // text view.
        setHeaderStyle(Header_Style.STYLE1);

        header_subtitle_TextView = (TextView) findViewById(R.id.header_subtitle_textView);
        header_imageView = (ImageView) findViewById(R.id.header_imageView);

        // 3)	LinearLayout layout_footer;
        footer_layout = (LinearLayout) findViewById(R.id.layout_footer);
        // 4) 	TextView footer_textView;
        footerTextView = (TextView) findViewById(R.id.footer_textView);
        // 5)	TableLayout footer_buttons_layout;
        footer_button_Group = (TableLayout) findViewById(R.id.footer_buttons_layout);
        footer_left_button = (Button) findViewById(R.id.footer_left_button);
        footer_middle_button = (Button) findViewById(R.id.footer_midle_button);
        footer_right_button = (Button) findViewById(R.id.footer_right_button);
        // The footer is hidden when the display_decorator_footer bool resource is false.
        if (!getResources().getBoolean(R.bool.display_decorator_footer))
        {
            footer_layout.setVisibility(View.GONE);
        }

        mMovableMenuView = (MovableMenuView) findViewById(R.id.ll_menu_more);
        // onCreateOptionsMenuWrapper gets a null menu here only to report whether a menu exists,
        // so overrides must accept null. The default returns false, which keeps the floating
        // button hidden.
        if (onCreateOptionsMenuWrapper(null) && mUseVirtualMenuButton)
        {
            mMovableMenuView.setVisibility(View.VISIBLE);
            mMovableMenuView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openOptionsMenu();
                }
            });
        }
        else
        {
            mMovableMenuView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the options menu and shows the virtual menu button if needed
     *
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // show the virtual menu button only if there is a menu
        boolean result = onCreateOptionsMenuWrapper(menu);
        // The view is still null when the base layout was skipped for a pending recreation.
        if (mMovableMenuView != null)
            mMovableMenuView.setVisibility(result && mUseVirtualMenuButton ? View.VISIBLE : View.GONE);
        return result;
    }

    /**
     * A closed options panel opens again only once its menu is rebuilt (on Android 15 the
     * window keeps the emptied panel otherwise), so the virtual menu button works each time.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);
        invalidateOptionsMenu();
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Replaces the container's children rather than adding to them, and leaves the header and
        // footer in place. With containerLayout null, the call does nothing.
        if (containerLayout != null)
        {
            containerLayout.removeAllViewsInLayout();
            containerLayout.addView(
                    View.inflate(this, layoutResID, null)
            );
        }
    }

    @Override
    public void setContentView(View view)
    {
        if (containerLayout != null)
        {
            containerLayout.removeAllViewsInLayout();
            containerLayout.addView(view);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        if (containerLayout != null)
        {
            containerLayout.removeAllViewsInLayout();
            containerLayout.addView(view, params);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        // Also clears the container first, so unlike the usual addContentView it replaces whatever
        // was shown.
        if (containerLayout != null)
        {
            containerLayout.removeAllViewsInLayout();
            containerLayout.addView(view, params);
        }
    }

    /**
     * Shows INFO dialog
     *
     * @param message Text resource id
     * @see #doInfoDialog(CharSequence, DialogInterface.OnClickListener)
     * @see C#infoDialog
     */
    public void doInfoDialog(int message)
    {
        // getText keeps any styled spans of the resource text.
        doInfoDialog(getText(message));
    }

    /**
     * Shows INFO dialog
     *
     * @param message message by CharSequence
     * @see #doInfoDialog(CharSequence, DialogInterface.OnClickListener)
     * @see C#infoDialog
     */
    public void doInfoDialog(CharSequence message)
    {
        // A null listener makes createBaseDialog install a click listener that only dismisses.
        doInfoDialog(message, null);
    }

    /**
     * Shows INFO dialog
     *
     * @param message    text resource id
     * @param onYesLogic OnClickListener
     * @see #doInfoDialog(CharSequence, DialogInterface.OnClickListener)
     * @see C#infoDialog
     */
    public void doInfoDialog(int message, DialogInterface.OnClickListener onYesLogic)
    {
        doInfoDialog(getText(message), onYesLogic);
    }

    /**
     * Shows INFO dialog
     *
     * @param message         CharSequence message
     * @param onClickListener OnClickListener
     * @see C#infoDialog
     */
    public void doInfoDialog(CharSequence message, final DialogInterface.OnClickListener onClickListener)
    {
        // Removing the old DIALOG_INFO makes the framework call onCreateDialog again, which is
        // where the staged fields are read. Without it, showDialog would reshow the dialog built
        // with the previous message. Any exception is swallowed.
        try
        {
            removeDialogNoThrow(C.DIALOG_INFO);
            lastDialogOnClickListener = onClickListener;
            // Cancelling the dialog, for example with back, reaches the caller as a positive
            // click. With no listener, the default cancel handler only dismisses.
            lastDialogOnCancelListener = (onClickListener == null)
                    ? null
                    : new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    onClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                }
            };
            lastDialogMessage = message;
            showDialogNoThrow(C.DIALOG_INFO);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows GO / EXIT confirm dialog
     *
     * @param message          text resource id
     * @param onCancelListener
     * @param onYesLogic       YES LOGIC
     * @see #doCriticalConfirmDialog(CharSequence, DialogInterface.OnCancelListener, DialogInterface.OnClickListener)
     * @see C#criticalConfirmDialog
     */
    public void doCriticalConfirmDialog(final int message,
                                        DialogInterface.OnCancelListener onCancelListener,
                                        DialogInterface.OnClickListener onYesLogic)
    {
        doCriticalConfirmDialog(getText(message), onCancelListener, onYesLogic);
    }

    /**
     * Shows GO / EXIT confirm dialog
     *
     * @param message          CharSequence
     * @param onCancelListener
     * @param onYesLogic       YES logic
     * @see C#criticalConfirmDialog
     */
    public void doCriticalConfirmDialog(CharSequence message, DialogInterface.OnCancelListener onCancelListener,
                                        DialogInterface.OnClickListener onYesLogic)
    {
        // -1 for all three labels keeps the default button texts.
        doCriticalConfirmDialog(
                message,
                onCancelListener,
                onYesLogic,
                -1, -1, -1);
    }

    /**
     * Shows GO / EXIT confirm dialog
     *
     * @param message                       CharSequence
     * @param onCancelListener
     * @param onClickListener               YES logic
     * @param lastPositiveButtonResourceID  positive button Label text resource id
     * @param lastNeutralButtonResourceID   neutral button Label text resource id
     * @param lastNegativeButtonResourceID  negative button Label text resource id
     * @see C#criticalConfirmDialog
     */
    public void doCriticalConfirmDialog(
            CharSequence message,
            DialogInterface.OnCancelListener onCancelListener,
            final DialogInterface.OnClickListener onClickListener,
            int lastPositiveButtonResourceID,
            int lastNeutralButtonResourceID,
            int lastNegativeButtonResourceID)
    {
        // Stages the message, listeners and labels for onCreateDialog's CRITICAL_CONFIRM case,
        // which hands them to createBaseDialog. Removing the old instance first forces that
        // rebuild.
        try
        {
            removeDialogNoThrow(C.DIALOG_CRITICAL_CONFIRM);
            lastDialogOnCancelListener = onCancelListener;
            lastDialogOnClickListener = onClickListener;
            lastDialogMessage = message;

            this.lastPositiveButtonResourceID = lastPositiveButtonResourceID;
            this.lastNeutralButtonResourceID = lastNeutralButtonResourceID;
            this.lastNegativeButtonResourceID = lastNegativeButtonResourceID;

            showDialogNoThrow(C.DIALOG_CRITICAL_CONFIRM);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows YES / NO confirm dialog
     *
     * @param message          text resource id
     * @param onCancelListener
     * @param onYesLogic       YES logic
     * @see #doConfirmDialog(CharSequence, DialogInterface.OnCancelListener, DialogInterface.OnClickListener)
     * @see C#confirmDialog
     */
    public void doConfirmDialog(final int message,
                                final DialogInterface.OnCancelListener onCancelListener,
                                final DialogInterface.OnClickListener onYesLogic)
    {
        doConfirmDialog(getText(message), onCancelListener, onYesLogic);
    }

    /**
     * Shows YES / NO confirm dialog
     *
     * @param message          CharSequence
     * @param onCancelListener
     * @param onClickListener  YES logic
     * @see #doConfirmDialog(CharSequence, DialogInterface.OnCancelListener, DialogInterface.OnClickListener, int, int, int)
     * @see C#confirmDialog
     */
    public void doConfirmDialog(
            final CharSequence message,
            final DialogInterface.OnCancelListener onCancelListener,
            final DialogInterface.OnClickListener onClickListener)
    {
        doConfirmDialog(
                message,
                onCancelListener,
                onClickListener,
                -1, -1, -1);
    }

    /**
     * Shows YES / NO confirm dialog
     *
     * @param message          CharSequence
     * @param onCancelListener
     * @param onClickListener  YES logic
     * @param positive_id      positive button Label text resource id
     * @param neutral_id       neutral button Label text resource id
     * @param negative_id      negative button Label text resource id
     * @see C#confirmDialog
     */
    public void doConfirmDialog(
            final CharSequence message,
            final DialogInterface.OnCancelListener onCancelListener,
            final DialogInterface.OnClickListener onClickListener,
            int positive_id,
            int neutral_id,
            int negative_id)
    {
        // Stages the values for onCreateDialog's CONFIRM case. That case reads the fields directly
        // rather than through createBaseDialog, so a null cancel listener is passed on as null,
        // and the dialog is not cancelable. Example: positive_id set and the other two at -1
        // relabels only the positive button.
        try
        {
            removeDialogNoThrow(C.DIALOG_CONFIRM);
            lastDialogOnCancelListener = onCancelListener;
            lastDialogOnClickListener = onClickListener;
            lastDialogMessage = message;

            lastPositiveButtonResourceID = positive_id;
            lastNeutralButtonResourceID = neutral_id;
            lastNegativeButtonResourceID = negative_id;

            showDialogNoThrow(C.DIALOG_CONFIRM);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Shows INFO dialog with exit
     *
     * @param message          text label resource id
     * @param onCancelListener
     * @param onYesLogic       YES logic
     * @see #doCriticalErrorDialog(CharSequence, DialogInterface.OnCancelListener, DialogInterface.OnClickListener)
     * @see C#criticalErrorDialog
     */
    public void doCriticalErrorDialog(
            int message,
            DialogInterface.OnCancelListener onCancelListener,
            DialogInterface.OnClickListener onYesLogic)
    {
        doCriticalErrorDialog(getText(message), onCancelListener, onYesLogic);
    }

    /**
     * Shows INFO dialog with exit
     *
     * @param message          CharSequence
     * @param onCancelListener
     * @param onClickListener  YES logic
     * @see C#criticalErrorDialog
     */
    public void doCriticalErrorDialog(CharSequence message, DialogInterface.OnCancelListener onCancelListener,
                                      DialogInterface.OnClickListener onClickListener)
    {
        // Stages the values for the CRITICAL case. That dialog is built non-cancelable, so the
        // cancel listener only matters if a staged builder turns cancelling back on.
        try
        {
            removeDialogNoThrow(C.DIALOG_CRITICAL);
            lastDialogOnCancelListener = onCancelListener;
            lastDialogOnClickListener = onClickListener;
            lastDialogMessage = message;
            showDialogNoThrow(C.DIALOG_CRITICAL);
        }
        catch (Exception ignored)
        {
        }
    }


    /**
     * Checks if Wi-Fi is enabled and not permitted than show the dialog
     *
     * @return true if the dialog was shown
     */
    public boolean checkAndStartWIFIDialog()
    {
        // A previous Wi-Fi dialog is dismissed first. A new one shows only when Wi-Fi is on, Wi-Fi
        // is not permitted, and the device was first identified over cellular;
        // GProp.isWiFiDismissDialogShown then records that it was shown.
        try
        {
            dismissDialogNoThrow(C.DIALOG_WIFI_DISABLE);
        }
        catch (Exception ignored)
        {
        }
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled() && !GProp.isWiFiPermitted && GProp.isFirstIdentifiedByCellularNetwork)
        {
            showDialogNoThrow(C.DIALOG_WIFI_DISABLE);
            GProp.isWiFiDismissDialogShown = true;
            return true;
        }
        return false;
    }

    /**
     * Kill the whole Android application
     *
     * @see GProp#killMe(Context)
     */
    public void killMe()
    {
        GProp.killMe(this);
    }

    /**
     * Turns the staged fields into a dialog. Missing listeners are replaced by ones that only
     * dismiss, and labels apply only for ids above 0. Every staged field is reset afterwards, so
     * the next dialog cannot inherit this one's message, listeners or buttons.
     */
    private BackupDialog createBaseDialog(BackupDialog.DialogType dialogType)
    {
        BackupDialog dialog;
        if (lastDialogOnClickListener == null)
        {
            dialog = new BackupDialog(this, dialogType, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
        }
        else
        {
            dialog = new BackupDialog(this, dialogType, lastDialogOnClickListener);
        }

        if (lastDialogOnCancelListener == null)
        {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dialog.dismiss();
                }
            });
        }
        else
        {
            dialog.setOnCancelListener(lastDialogOnCancelListener);
        }

        if (lastDialogMessage != null)
        {
            dialog.setMessage(lastDialogMessage);
        }

        if (lastPositiveButtonResourceID > 0)
        {
            dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, lastPositiveButtonResourceID);
        }
        if (lastNeutralButtonResourceID > 0)
        {
            dialog.setButtonText(DialogInterface.BUTTON_NEUTRAL, lastNeutralButtonResourceID);
        }
        if (lastNegativeButtonResourceID > 0)
        {
            dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, lastNegativeButtonResourceID);
        }

        lastPositiveButtonResourceID = -1;
        lastNeutralButtonResourceID = -1;
        lastNegativeButtonResourceID = -1;
        lastDialogOnCancelListener = null;
        lastDialogOnClickListener = null;
        lastDialogMessage = null;

        return dialog;
    }

    /**
     * The builder argument only decides whether anything happens; the data always comes from the
     * lastBuilder field, which every caller passes. With no dialog, the builder builds a whole new
     * one. Otherwise its cancelable flag always overrides the caller's, while listeners, body and
     * title override only when non-null. Example: DIALOG_INFO sets cancelable true, but a staged
     * builder with setCancelable(false) leaves the dialog non-cancelable.
     */
    private BackupDialog appendBuilderData(BackupDialog dialog, BackupDialog.Builder builder)
    {
        if (builder == null)
        {
            return dialog;
        }
        if (dialog == null)
        {
            dialog = lastBuilder.build(this);
        }
        else
        {
            dialog.setCancelable(lastBuilder.isCancelable());
            if (lastBuilder.getCancelListener() != null)
            {
                dialog.setOnCancelListener(lastBuilder.getCancelListener());
            }
            if (lastBuilder.getClickListener() != null)
            {
                dialog.setOnClickListener(lastBuilder.getClickListener());
            }
            if (lastBuilder.getBodyTextViewData(this) != null)
            {
                dialog.setMessage(lastBuilder.getBodyTextViewData(this));
            }
            if (lastBuilder.getTitleTextViewData(this) != null)
            {
                dialog.setTitle(lastBuilder.getTitleTextViewData(this));
            }
        }
        return dialog;
    }

    /**
     * It is being called by Android Framework
     *
     * @param id dialog id
     * @return the dialog for the given id
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // BEWARE!!! DIALOG LOGIC SHOULD BE REVIEWED ANYWAY!
        if (id != C.DIALOG_SPLASH && id != C.DIALOG_SPLASH2)
        {
            // Creating any other dialog first dismisses both splash dialogs, so a splash never
            // covers it.
            dismissDialogNoThrow(C.DIALOG_SPLASH);
            dismissDialogNoThrow(C.DIALOG_SPLASH2);
        }
        BackupDialog dialog = null;
        switch (id)
        {
            // -1 leaves dialog null, so the method falls through to super.onCreateDialog, which
            // returns null by default.
            case -1:
                break;

            // Built from the staged fields plus any staged builder, and non-cancelable unless that
            // builder says otherwise; kept in C.criticalErrorDialog.
            case C.DIALOG_CRITICAL: // critical error
                dialog = createBaseDialog(BackupDialog.DialogType.CRITICAL);
                dialog.setCancelable(false);

                dialog = appendBuilderData(dialog, lastBuilder);
                C.criticalErrorDialog = dialog;
                break;

            // Fixed failure dialog: both its button and cancelling kill the app.
            // DIALOG_CONNECTION_ERROR below only finishes this activity.
            case C.DIALOG_CRITICAL_CONNECTION_ERROR: // procedure failure => kill
                dialog = new BackupDialog(this, BackupDialog.DialogType.CRITICAL, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AbstractActivity.this.killMe();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        killMe();
                    }
                });
                dialog.setMessage(R.string.Procedure_failure);
                break;

            case C.DIALOG_CONNECTION_ERROR: // procedure failure => finish
                dialog = new BackupDialog(this, BackupDialog.DialogType.CRITICAL, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AbstractActivity.this.finish();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        finish();
                    }
                });
                dialog.setMessage(R.string.Procedure_failure);
                break;

            // Uses the staged click listener directly. Cancelable is set to false again after the
            // builder merge, because appendBuilderData copies the builder's flag.
            case C.DIALOG_WIFI_DISABLE: // Wi-Fi must be disabled
                dialog = new BackupDialog(this, BackupDialog.DialogType.CONFIRM_CRITICAL, lastDialogOnClickListener, null);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.DIALOG_TITLE_WiFi_Disable);
                dialog.setMessage(R.string.DIALOG_MESSAGE_WIFI_Disable);

                dialog = appendBuilderData(dialog, lastBuilder);

                dialog.setCancelable(false);
                wiFiDialog = dialog;
                break;

            // Dismisses itself and then kills the app; being non-cancelable, its button is the
            // only way out.
            case C.DIALOG_NOT_SUPPORTED_EXTERNAL_SD_NOT_MOUNTED: // app not supported without external SD
                dialog = new BackupDialog(this, BackupDialog.DialogType.CRITICAL, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (dialog != null)
                        {
                            dialog.dismiss();
                        }
                        AbstractActivity.this.killMe();
                    }
                });
                dialog.setCancelable(false);
                dialog.setMessage(R.string.msg_app_not_supported_without_extsd);
                break;

            case C.DIALOG_INFO: // info
                // Info dialogs can be cancelled unless a staged builder turns that off.
                dialog = createBaseDialog(BackupDialog.DialogType.INFO);
                dialog.setCancelable(true);
                dialog = appendBuilderData(dialog, lastBuilder);
                C.infoDialog = dialog;
                break;

            // Both progress dialogs are fixed and non-cancelable, and ignore any staged values.
            case C.DIALOG_CANCELING: // canceling progress
                dialog = new BackupDialog(this, BackupDialog.DialogType.PROGRESS_INDETERMINATE, null, null);
                dialog.setMessage(R.string.Canceling);
                dialog.setCancelable(false);
                break;

            case C.DIALOG_PLEASE_WAIT: // processing progress
                dialog = new BackupDialog(this, BackupDialog.DialogType.PROGRESS_INDETERMINATE, null);
                dialog.setCancelable(false);
                dialog.setMessage(getText(R.string.Please_wait));
                break;

            case C.DIALOG_CONFIRM: // confirm
                removeDialogNoThrow(C.DIALOG_CONFIRM);
                // Built from the last* fields directly, with the staged cancel listener even when
                // it is null, then merged with any staged builder.
                dialog =
                        new BackupDialog(this, BackupDialog.DialogType.CONFIRM, lastDialogOnClickListener);

                dialog.setMessage(lastDialogMessage);
                dialog.setOnCancelListener(lastDialogOnCancelListener);
                dialog.setCancelable(false);
                if (lastPositiveButtonResourceID > 0)
                {
                    dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, lastPositiveButtonResourceID);
                }
                if (lastNeutralButtonResourceID > 0)
                {
                    dialog.setButtonText(DialogInterface.BUTTON_NEUTRAL, lastNeutralButtonResourceID);
                }
                if (lastNegativeButtonResourceID > 0)
                {
                    dialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, lastNegativeButtonResourceID);
                }

                dialog = appendBuilderData(dialog, lastBuilder);
                C.confirmDialog = dialog;
                break;

            case C.DIALOG_CRITICAL_CONFIRM: // critical confirm
                dialog = createBaseDialog(BackupDialog.DialogType.CONFIRM_CRITICAL);
                dialog.setCancelable(false);
                dialog = appendBuilderData(dialog, lastBuilder);
                C.criticalConfirmDialog = dialog;
                break;

            // Each splash first dismisses any splash showing, then builds a translucent dialog
            // that holds the base layout with the splash view in its container. Cancelling it
            // kills the app, and dialogKeyListener lets only back and delete through. The case
            // returns early, so the staged fields survive for the next dialog.
            case C.DIALOG_SPLASH: // splash
                try
                {
                    dismissDialogNoThrow(C.DIALOG_SPLASH);
                }
                catch (Exception e)
                {
                }
                try
                {
                    dismissDialogNoThrow(C.DIALOG_SPLASH2);
                }
                catch (Exception e)
                {
                }
                C.splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                C.splashDialog.setContentView(R.layout.app_base_layout);
                ((FrameLayout) C.splashDialog.findViewById(R.id.layout_frame_container)).addView(
                        View.inflate(this, R.layout.splash, null)
                );
                ((ProgressBar) C.splashDialog.findViewById(R.id.splashProgressBar)).setIndeterminate(true);
                C.splashDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        AbstractActivity.this.killMe();
                    }
                });
                C.splashDialog.setOnKeyListener(dialogKeyListener);
                return C.splashDialog;

            // Same as DIALOG_SPLASH but with the splash2 layout. Both cases store into
            // C.splashDialog, so only one splash exists at a time.
            case C.DIALOG_SPLASH2: // second splash
                try
                {
                    dismissDialogNoThrow(C.DIALOG_SPLASH);
                }
                catch (Exception e)
                {
                }
                try
                {
                    dismissDialogNoThrow(C.DIALOG_SPLASH2);
                }
                catch (Exception e)
                {
                }
                C.splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                C.splashDialog.setContentView(R.layout.app_base_layout);
                ((FrameLayout) C.splashDialog.findViewById(R.id.layout_frame_container)).addView(
                        View.inflate(this, R.layout.splash2, null)
                );
                ((ProgressBar) C.splashDialog.findViewById(R.id.splashProgressBar)).setIndeterminate(true);
                C.splashDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        AbstractActivity.this.killMe();
                    }
                });
                C.splashDialog.setOnKeyListener(dialogKeyListener);
                return C.splashDialog;

            case C.DIALOG_SIGN_IN: // sign in
                // lastBuilder must be non-null when no sign-in dialog exists yet. Its listeners
                // and save-changes flag go to doSignInDialog, which stores the new dialog that is
                // returned here. Only this path clears lastBuilder.
                if (C.signInDialog == null)
                {
                    BackupLog.log(Level.INFO, "Showing SIGN_IN dialog: " + lastBuilder);
                    doSignInDialog(lastBuilder.getClickListener(), lastBuilder.getCancelListener(), lastBuilder.getChbSaveChangesData());
                    lastBuilder = null;
                }
                return C.signInDialog;

            // These four dialogs are built by their do* methods before showDialog is called; here
            // the stored instance is only handed back, and staged fields are left untouched.
            case C.DIALOG_AGREEMENT: // agreement
                return C.agreementDialog;

            case C.DIALOG_OTP: // OTP
                return C.otpDialog;

            case C.DIALOG_APN_SELECTION: // APN selection
                return C.apnSelectionDialog;

            case C.DIALOG_REGULATION: // regulation
                return C.regulationDialog;

            // Test id: returns a fixed message without touching the staged fields.
            case 9999:
                // test dialog => return immediately
                dialog = new BackupDialog(this, BackupDialog.DialogType.NDEF, null);
                dialog.setMessage("Message Message Message");
                return dialog;

            // Unknown ids come from showDialogNoThrow(Builder): the staged builder builds the
            // whole dialog, or nothing is built when no builder is staged.
            default:
                dialog = appendBuilderData(null, lastBuilder);
                break;
        }

        // Every id that reaches this point clears the staged state, so stale listeners or labels
        // cannot leak into the next dialog.
        lastBuilder = null;
        lastDialogOnCancelListener = null;
        lastDialogOnClickListener = null;
        lastDialogMessage = null;
        lastPositiveButtonResourceID = -1;
        lastNeutralButtonResourceID = -1;
        lastNegativeButtonResourceID = -1;

        // A null dialog, from -1 or from an unknown id with no staged builder, falls back to the
        // framework default.
        return (dialog == null) ? super.onCreateDialog(id) : dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing. While a splash is visible, its progress bar is indeterminate
        // only when the dialog being prepared is itself a splash; preparing any other dialog
        // switches the bar to determinate.
        super.onPrepareDialog(id, dialog);

        if ((C.splashDialog != null)
                && C.splashDialog.isShowing())
        {
            ProgressBar pb = (ProgressBar) C.splashDialog.findViewById(R.id.splashProgressBar);
            pb.setIndeterminate(((id == C.DIALOG_SPLASH) || (id == C.DIALOG_SPLASH2)));
        }

    }

    public boolean isInFocus()
    {
        return isInFocus;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // utils
    public static int setText(TextView view, int text_resource_id)
    {
        // Resolves the text through the view's own resources, while the overload below uses the
        // application context.
        return setText(view, view.getResources().getText(text_resource_id), 0);
    }

    public static int setText(TextView view, int text_resource_id, int flags)
    {
        return setText(view, GProp.APPLICATION_CONTEXT.getResources().getText(text_resource_id), flags);
    }

    public static int setText(TextView view, CharSequence text)
    {
        return setText(view, text, 0);
    }


    /**
     * A null view returns 0 without doing anything. flags are not used, and the result is always
     * 0. A CustomTextView is called through its own type.
     */
    public static int setText(TextView view, CharSequence text, int flags)
    {
        if (view == null)
        {
            return 0;
        }
        if (view instanceof CustomTextView)
        {
            CustomTextView btv = (CustomTextView) view;
            btv.setText(text);
        }
        else
        {
            view.setText(text);
        }
        return 0;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // special cases
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Every configuration change requests recreation except on one brand and model pair. An
        // exception while reading those values, such as a null brand, also requests it.
        boolean working_java = false;

        try
        {
            if (GProp.OS_BRAND.toLowerCase().startsWith("semc")
                    && GProp.OS_MODEL.toLowerCase().startsWith("r800"))
            {

                working_java = true;
            }
        }
        catch (Exception ignore)
        {
            working_java = false;
        }

        needsToBeRecreated = !working_java;

        // With needsToBeRecreated set, a locale mismatch finishes and relaunches this activity; a
        // language that is already right clears the flag instead.
        checkConfiguration(this, false);

        // pass arg2config null
        super.onConfigurationChanged(null);
    }


    /**
     * Moves a parser over R.layout.menu_view until it stands on the MenuView element or reaches
     * the end. A parse error is logged, and the method returns without installing the factory.
     */
    private void customizeView()
    {
        XmlResourceParser xmlResourceParser = getResources().getLayout(R.layout.menu_view);
        final XmlResourceParser xmlResourceParserNeverDie = xmlResourceParser;
        try
        {
            while (xmlResourceParser.getEventType() != XmlResourceParser.END_DOCUMENT)
            {
                String s = xmlResourceParser.getName();
                if ("MenuView".equals(s))
                {
                    break;
                }
                xmlResourceParser.next();
            }
        }
        catch (Exception e)
        {
            // Unable to customize menu
            BackupLog.log(Level.SEVERE, "Unable to customize menu", e);
            return;
        }

        LayoutInflater factoryLayoutInflater = getLayoutInflater();

        // The factory handles only the three internal menu view classes, inflating them with the
        // attributes of the MenuView element. Every other name returns null, so the inflater
        // creates those views as usual.
        factoryLayoutInflater.setFactory(new LayoutInflater
                .Factory()
        {

            public View onCreateView(String name, Context context, AttributeSet attrs)
            {
                // getAttributeCount returns -1 unless the parser stands on a start tag. If the
                // scan ended without finding MenuView, the factory leaves every view to default
                // inflation.
                if (xmlResourceParserNeverDie.getAttributeCount() != -1 &&
                        (

                                name.equals("com.android.internal.view.menu.IconMenuItemView") ||
                                        name.equals("com.android.internal.view.menu.IconMenuView") ||
                                        name.equals("com.android.internal.view.menu.ExpandedMenuView")

                        ))
                {
                    try
                    {
                        return LayoutInflater.from(context)
                                .createView(name, null, xmlResourceParserNeverDie);
                    }
                    catch (ClassNotFoundException e1)
                    {
                        // Unable to customize menu
                        BackupLog.log(Level.SEVERE, "Unable to customize menu", e1);
                    }
                }
                return null;
            }
        });
    }

    //
    // ------------------------------------------------ static queries
    //

    public static boolean isApplicationInForeground()
    {
        return isApplicationInForeGround;
    }

    public static long getLastGoneBgTime()
    {
        return lastTimeGoneBackground;
    }

    /**
     * Routes a ProvMessage to the matching do*Dialog method by dialogType. For SIGN_IN, flag and
     * flag2 become the save-login and fill-credentials arguments. A null message, or any other
     * type, does nothing.
     */
    private void doProvMessage(ProvMessage provMessage)
    {
        if (provMessage == null)
        {
            return;
        }

        switch (provMessage.dialogType)
        {
            case CONFIRM:
                doConfirmDialog(provMessage.message, provMessage.onCancelListener, provMessage.onClickListener);
                break;

            case SIGN_IN:
                doSignInDialog(provMessage.onClickListener, provMessage.onCancelListener, provMessage.flag, provMessage.flag2);
                break;

            case INFO:
                doInfoDialog(provMessage.message, provMessage.onClickListener);
                break;

            case CRITICAL:
                doCriticalErrorDialog(provMessage.message, provMessage.onCancelListener, provMessage.onClickListener);
                break;

            case CONFIRM_CRITICAL:
                doCriticalConfirmDialog(provMessage.message, provMessage.onCancelListener, provMessage.onClickListener);
                break;
        }
    }

    /**
     * Callbacks for an OTPTransaction. A please-wait dialog spans the request, success enables the
     * OTP dialog's Next button, and failure shows the transaction's message or a generic one.
     * onConnectionStart goes through mActivity while the other callbacks use the enclosing
     * activity; doOTP_Dialog passes the enclosing activity, so both are the same object.
     */
    public class OtpIConnection implements AbstractTransaction.IConnection<OTPTransaction>
    {
        AbstractActivity mActivity = null;

        public OtpIConnection(AbstractActivity activity)
        {
            mActivity = activity;
        }

        @Override
        public void onConnectionStart(OTPTransaction requestTransaction)
        {
            mActivity.showDialogNoThrow(C.DIALOG_PLEASE_WAIT);
        }

        @Override
        public void onConnectionEnd(OTPTransaction requestTransaction)
        {
            dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);

            // A finished but failed transaction is sent down the error path, with its status in
            // the exception text.
            if (requestTransaction.isFailed())
            {
                onConnectionError(requestTransaction, new Exception("Failed with status: " + requestTransaction.getStatus()));
                return;
            }

            // Next can be pressed only after a code was sent successfully. A missing dialog or
            // view is ignored.
            try
            {
                ((BackupDialog) C.otpDialog).getAdditionalView().findViewById(R.id.btn_next).setEnabled(true);
            }
            catch (Exception ignored)
            {
            }
        }

        @Override
        public void onConnectionError(OTPTransaction requestTransaction, Exception e)
        {
            dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
            // A null or empty transaction message falls back to the Procedure_failure string; the
            // dialog's button only dismisses it.
            showDialogNoThrow(new BackupDialog.Builder().setTitleTextViewData(null)
                    .setBodyTextViewData(requestTransaction.getMessage() == null || requestTransaction.getMessage().length() <= 0 ? getString(R.string.Procedure_failure) : requestTransaction.getMessage())
                    .setPositiveButtonData(R.string.OK)
                    .setCancelable(false)
                    .setClickListener(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }));
        }

        @Override
        public void onConnectionAborted(OTPTransaction requestTransaction)
        {
            dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
        }
    }

    /**
     * Check if phone is invalid and display error popup dialog if
     *
     * @param layout view with phone control
     * @return true if phone is invalid and an error popup must be displayed
     */
    private boolean checkToShowInvalidPhoneDialog(View layout)
    {

        // The trimmed phone must be exactly ten digits. "1234567890" passes, while "123-456-7890"
        // or nine digits show the error dialog. Returns true when that dialog was shown.
        EditText editText = ((EditText) layout.findViewById(R.id.et_phone));
        // a 10 digits string is expected
        if (editText.getText().toString().trim().matches("\\d{10}"))
        {
            return false;
        }
        else
        {
            showDialogNoThrow
                    (
                            new BackupDialog.Builder()
                                    .setTitleTextViewData
                                            (
                                                    null
                                            )
                                    .setBodyTextViewData
                                            (
                                                    R.string.DIALOG_OTP_WRONG_PHONE
                                            )
                                    .setPositiveButtonData
                                            (
                                                    R.string.Continue
                                            )
                                    .setCancelable(false)
                                    .setClickListener
                                            (
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                            )
                    );
            return true;
        }
    }

    protected static DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener()
    {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Returns true, consuming the key, for every key except back and delete. Those two
            // reach the dialog's default handling, so back cancels a cancelable dialog and does
            // nothing on a non-cancelable one.
            return !(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL);
        }
    };

    /**
     * Builds the OTP entry screen in the existing OTP dialog, or in a new one, and shows it as
     * DIALOG_OTP. Send requests a code and Next hands the entry to onClickListener.
     */
    public void doOTP_Dialog(final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // One-element arrays let the anonymous listeners below update the phone and the password.
        final String[] phone = {""};
        final String[] pass = {""};
        boolean isNext_enabled;


        BackupDialog tmpOTP_Dialog;
        // Reusing the existing dialog lets the Next button's state and the typed password carry
        // over into the freshly inflated layout.
        if (C.otpDialog == null)
        {
            tmpOTP_Dialog = new BackupDialog(this);
        }
        else
        {
            tmpOTP_Dialog = (BackupDialog) C.otpDialog;
        }

        if (tmpOTP_Dialog != null)
        {
            isNext_enabled = false;
            // If either lookup fails, the password is emptied, and Next keeps whatever was read
            // before the failure.
            try
            {
                isNext_enabled = tmpOTP_Dialog.getAdditionalView().findViewById(R.id.btn_next).isEnabled();
                pass[0] = ((EditText) tmpOTP_Dialog.getAdditionalView().findViewById(R.id.et_password)).getText().toString().trim();
            }
            catch (Exception e)
            {
                pass[0] = "";
            }
        }
        else
        {
            isNext_enabled = false;
        }

        final View layout = View.inflate(this, R.layout.otp, null);

        ((CheckBox) layout.findViewById(R.id.chb_stay_connected)).setChecked(GProp.appProperties.isOTPToStayConnected);
        try
        {
            // The phone comes from GProp.otpMobile, and from the saved username when that is
            // empty.
            phone[0] = GProp.otpMobile == null ? "" : GProp.otpMobile;

            if (TextUtils.isEmpty(phone[0]))
            {
                phone[0] = GProp.appProperties.getUsername();
            }

            if (!TextUtils.isEmpty(phone[0]))
            {
                ((EditText) layout.findViewById(R.id.et_phone)).setText(phone[0] != null ? phone[0] : "");
            }
            else
            {
                ((EditText) layout.findViewById(R.id.et_phone)).setText("");
            }

            // The carried-over password is restored only when a phone is known. With no phone,
            // Next stays disabled.
            if (!TextUtils.isEmpty(phone[0]))
            {
                ((EditText) layout.findViewById(R.id.et_password)).setText(pass[0] != null && pass[0].length() > 0 ? pass[0] : "");
            }
            else
            {
                // no phone => "next" stays disabled
                isNext_enabled = false;
            }
        }
        catch (Exception ignored)
        {
        }


        // Send validates the phone first, then starts an OTPTransaction whose callbacks show
        // progress and enable Next on success.
        layout.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!checkToShowInvalidPhoneDialog(layout))
                {
                    phone[0] = ((EditText) layout.findViewById(R.id.et_phone)).getText().toString().trim();
                    AbstractTransaction transaction = new OTPTransaction(phone[0], new OtpIConnection(AbstractActivity.this));
                    transaction.connect(true);
                }
            }
        });
        // Next reads the password and stops when there is no listener or the phone is invalid. It
        // reports a positive click on C.otpDialog only when the password is non-empty.
        layout.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pass[0] = ((EditText) layout.findViewById(R.id.et_password)).getText().toString().trim();

                if (onClickListener == null || checkToShowInvalidPhoneDialog(layout))
                {
                    return;
                }

                if (pass[0] != null && pass[0].length() > 0)
                {
                    onClickListener.onClick(C.otpDialog, Dialog.BUTTON_POSITIVE);
                }
            }
        });

        // Applies the carried-over state; a fresh dialog starts with Next disabled.
        layout.findViewById(R.id.btn_next).setEnabled(isNext_enabled);

        // Cancelling clears the password and disables Next, then kills the app.
        tmpOTP_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                try
                {
                    ((EditText) layout.findViewById(R.id.et_password)).setText("");
                    layout.findViewById(R.id.btn_next).setEnabled(false);
                }
                catch (Exception ignored)
                {
                }
                killMe();
            }
        });

        tmpOTP_Dialog.setTitle(R.string.DIALOG_TITLE_OTP);
        tmpOTP_Dialog.setMessage(R.string.DIALOG_MESSAGE_OTP);
        tmpOTP_Dialog.setAdditionalView(layout);
        // Stored before showDialogNoThrow, because onCreateDialog returns C.otpDialog for
        // DIALOG_OTP.
        C.otpDialog = tmpOTP_Dialog;
        showDialogNoThrow(C.DIALOG_OTP);
    }

    /**
     * Shows the caution dialog of Agreement
     *
     * @param agreement
     * @param onYesLogic
     * @param onCancelListener
     */
    public void doAgreementDialog(
            String agreement,
            DialogInterface.OnClickListener onYesLogic,
            DialogInterface.OnCancelListener onCancelListener)
    {
        // A null agreement shows an empty list.
        if (agreement == null)
        {
            agreement = "";
        }

        final DialogInterface.OnClickListener mOnClickListener = onYesLogic;
        // The dialog reuses the base layout with its footer hidden, and puts the simple_textual
        // view in the container.
        final Dialog dialog = new Dialog(this, R.style.DialogDefaultBackGround);

        dialog.setContentView(R.layout.app_base_layout);
        dialog.findViewById(R.id.layout_footer).setVisibility(View.GONE);
        dialog.setOnCancelListener(onCancelListener);

        FrameLayout layout_frame_container = (FrameLayout) dialog.findViewById(R.id.layout_frame_container);
        View inflated = View.inflate(this, R.layout.simple_textual, null);
        layout_frame_container.addView(inflated);

        Button btnLeft, btnRight, btnMiddle;
        // In right-to-left languages the button ids are swapped, so Accept and Cancel trade sides
        // on screen.
        if (GProp.appProperties.isLanguageRTL(this))
        {
            btnLeft = ((Button) inflated.findViewById(R.id.simple_textual_button_right));
            btnRight = ((Button) inflated.findViewById(R.id.simple_textual_button_left));
        }
        else
        {
            btnRight = ((Button) inflated.findViewById(R.id.simple_textual_button_right));
            btnLeft = ((Button) inflated.findViewById(R.id.simple_textual_button_left));
        }
        btnMiddle = ((Button) inflated.findViewById(R.id.simple_textual_button_middle));

        final Button finalBtnLeft = btnLeft,
                finalBtnMiddle = btnMiddle,
                finalBtnRight = btnRight;
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Accept reports a positive click and dismisses. Cancel reports a negative click
                // and leaves the dialog open for the listener to handle. The middle button is
                // hidden below.
                if (finalBtnLeft == v)
                {
                    mOnClickListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
                else if (finalBtnMiddle == v)
                {
                    mOnClickListener.onClick(dialog, Dialog.BUTTON_NEUTRAL);
                    ((ProgressBar) C.splashDialog.findViewById(R.id.splashProgressBar)).setIndeterminate(true);
                    C.agreementDialog.dismiss();
                }
                else if (finalBtnRight == v)
                {
                    mOnClickListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                }
            }
        };

        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.Cancel);
        btnRight.setOnClickListener(onClickListener);

        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.Accept);
        btnLeft.setOnClickListener(onClickListener);

        btnMiddle.setVisibility(View.GONE);

        ListView listView = ((ListView) inflated.findViewById(R.id.simple_textual_listView));
        // Each line of the agreement becomes one list row: "A\nB" gives two rows.
        listView.setAdapter(new BDArrayAdapter(this, R.layout.simple_textual_record, agreement.split("\n")));

        ((TextView) dialog.findViewById(R.id.header_subtitle_textView)).setText(R.string.Terms_of_Use);
        // Non-cancelable and using the shared key listener, so back does nothing.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(AbstractActivity.dialogKeyListener);

        // Stored for onCreateDialog; removing the old DIALOG_AGREEMENT makes it return this new
        // instance.
        C.agreementDialog = dialog;
        removeDialogNoThrow(C.DIALOG_AGREEMENT);
        showDialogNoThrow(C.DIALOG_AGREEMENT);
    }

    public void doRegulationDialog(
            final RegulationObj regulationObj,
            final DialogInterface.OnClickListener onYesLogic,
            DialogInterface.OnCancelListener onCancelListener)
    {

        // Built like the agreement dialog, but with a regulation table, an e-mail field and a
        // confirmation checkbox.
        final Dialog dialog = new Dialog(this, R.style.DialogDefaultBackGround);

        dialog.setContentView(R.layout.app_base_layout);
        dialog.findViewById(R.id.layout_footer).setVisibility(View.GONE);
        dialog.setOnCancelListener(onCancelListener);

        FrameLayout layout_frame_container = (FrameLayout) dialog.findViewById(R.id.layout_frame_container);
        View inflated = View.inflate(this, R.layout.regulation_layout, null);
        layout_frame_container.addView(inflated);

        final Button btnLeft, btnRight;
        if (GProp.appProperties.isLanguageRTL(this))
        {
            btnLeft = ((Button) inflated.findViewById(R.id.simple_textual_button_right));
            btnRight = ((Button) inflated.findViewById(R.id.simple_textual_button_left));
        }
        else
        {
            btnRight = ((Button) inflated.findViewById(R.id.simple_textual_button_right));
            btnLeft = ((Button) inflated.findViewById(R.id.simple_textual_button_left));
        }
        Button btnMiddle = ((Button) inflated.findViewById(R.id.simple_textual_button_middle));

        final EditText et_terms_email = (EditText) inflated.findViewById(R.id.et_terms_email);
        CheckBox chb_terms_confirm = (CheckBox) inflated.findViewById(R.id.chb_terms_confirm);

        // Join is enabled only while the confirmation checkbox is checked, starting from the
        // checkbox's current state.
        btnLeft.setEnabled(chb_terms_confirm.isChecked());
        chb_terms_confirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                btnLeft.setEnabled(isChecked);
            }
        });

        final Button finalBtnLeft = btnLeft,
                finalBtnMiddle = btnMiddle,
                finalBtnRight = btnRight;
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (finalBtnLeft == v)
                {
                    // An e-mail that Utils.isValidEmail rejects shows a warning and keeps the
                    // dialog open. A valid one reports a positive click and dismisses.
                    if (!Utils.isValidEmail(et_terms_email.getText().toString()))
                    {
                        showDialogNoThrow
                                (
                                        new BackupDialog.Builder()
                                                .setDialogType(BackupDialog.DialogType.WARNING)
                                                .setTitleTextViewData
                                                        (
                                                                R.string.app_name
                                                        )
                                                .setBodyTextViewData
                                                        (
                                                                getString(R.string.invalid_email_dialog)
                                                        )
                                                .setPositiveButtonData
                                                        (
                                                                R.string.OK
                                                        )
                                                .setCancelable(false)
                                                .setClickListener
                                                        (
                                                                new DialogInterface.OnClickListener()
                                                                {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                        dialog.dismiss();
                                                                    }
                                                                }
                                                        )
                                );
                        return;
                    }

                    onYesLogic.onClick(dialog, Dialog.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
                else if (finalBtnMiddle == v)
                {
                    onYesLogic.onClick(dialog, Dialog.BUTTON_NEUTRAL);
                    ((ProgressBar) C.splashDialog.findViewById(R.id.splashProgressBar)).setIndeterminate(true);
                    C.regulationDialog.dismiss();
                }
                else if (finalBtnRight == v)
                {
                    // Cancel reports a negative click and leaves the dialog open.
                    onYesLogic.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                }
            }
        };

        btnRight.setVisibility(View.VISIBLE);
        btnRight.setText(R.string.Cancel);
        btnRight.setOnClickListener(onClickListener);

        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.ToJoinTheService);
        btnLeft.setOnClickListener(onClickListener);

        btnMiddle.setVisibility(View.GONE);


        RecyclerView recyclerViewTerms = (RecyclerView) inflated.findViewById(R.id.recyclerViewTerms);
        // Six-column grid in which cells default to half width; rows with a single cell are set to
        // full width below.
        GridLayoutManagerEx layoutManager = new GridLayoutManagerEx(AbstractActivity.this, 6);
        layoutManager.setDefaultSpanBehaviour(GridLayoutManagerEx.SpanSizeType.SPAN_HALF);
        List<Item> items = new ArrayList<>();

        // Each pair is added col2 first, then col1 in bold; the header follows the same order.
        items.add(new RegularItem(regulationObj.getHeader().getCol2(), true));
        items.add(new RegularItem(regulationObj.getHeader().getCol1(), true));
        // setSpanSizeByIndex gets items.size() before the add, which is the index the new item
        // will take. Example: the header fills items 0 and 1 and a full row fills 2 and 3. A
        // following row with an empty col2 becomes item 4, full width and bold. A row with only
        // col2 gives a full-width item in normal weight.
        for (RegulationObj.Row row : regulationObj.getRows())
        {
            if (TextUtils.isEmpty(row.getCol2()))
            {
                layoutManager.setSpanSizeByIndex(items.size(), GridLayoutManagerEx.SpanSizeType.SPAN_FULL);
                items.add(new RegularItem(row.getCol1(), true));
            }
            else
            {
                if (TextUtils.isEmpty(row.getCol1()))
                {
                    layoutManager.setSpanSizeByIndex(items.size(), GridLayoutManagerEx.SpanSizeType.SPAN_FULL);
                    items.add(new RegularItem(row.getCol2(), false));
                }
                else
                {
                    items.add(new RegularItem(row.getCol2(), false));
                    items.add(new RegularItem(row.getCol1(), true));
                }
            }
        }

        // The Adapter gives each position its own view type, so each item builds its own holder.
        recyclerViewTerms.setAdapter(new Adapter(items));
        recyclerViewTerms.setItemAnimator(new DefaultItemAnimator());
        recyclerViewTerms.setLayoutManager(layoutManager);

        TextView textview_clickagreementlink = (TextView) inflated.findViewById(R.id.textview_clickagreementlink);
        // The link text is always underlined, but it is clickable only when the regulation has a
        // link. A failed ACTION_VIEW start, such as no app to open it, is ignored.
        textview_clickagreementlink.setPaintFlags(textview_clickagreementlink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (!TextUtils.isEmpty(regulationObj.getAgreementLink()))
        {
            textview_clickagreementlink.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(regulationObj.getAgreementLink()));
                        startActivity(browserIntent);
                    }
                    catch (Exception ignored)
                    {
                    }
                }
            });
        }
        ((TextView) dialog.findViewById(R.id.header_subtitle_textView)).setText(R.string.Terms_of_Use);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(AbstractActivity.dialogKeyListener);
        // Stored before the remove and show, so onCreateDialog returns this instance for
        // DIALOG_REGULATION.
        C.regulationDialog = dialog;
        removeDialogNoThrow(C.DIALOG_REGULATION);
        showDialogNoThrow(C.DIALOG_REGULATION);
    }

    /**
     * Uses the position as the view type, so onCreateViewHolder can find the item for that
     * position and let it create its own holder. Holders are therefore never shared between
     * positions.
     */
    private static class Adapter extends RecyclerView.Adapter<Item.ViewHolder>
    {

        private List<Item> items;

        public Adapter(List<Item> items)
        {
            this.items = items;
        }


        @Override
        public Item.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return items.get(viewType).createViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(Item.ViewHolder holder, int position)
        {
            holder.updateItem(items.get(position));
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            return position;
        }

    }

    /**
     * This overload does not force the saved credentials into the fields.
     */
    public void doSignInDialog(DialogInterface.OnClickListener onYesLogic, DialogInterface.OnCancelListener onCancelListener, boolean isSaveLoginSelected)
    {
        doSignInDialog(onYesLogic, onCancelListener, isSaveLoginSelected, false);
    }

    public void doSignInDialog(DialogInterface.OnClickListener onYesLogic, DialogInterface.OnCancelListener onCancelListener, boolean isSaveLoginSelected, boolean isFillCredentials)
    {

        final View layout = View.inflate(this, R.layout.sign_in, null);
        ((CheckBox) layout.findViewById(R.id.chb_save_credantials)).setChecked(isSaveLoginSelected);
        ((CheckBox) layout.findViewById(R.id.chb_save_credantials)).setContentDescription(getString(R.string.Save_login_data));

        // Every call replaces any earlier sign-in dialog with a new, non-cancelable one.
        C.signInDialog = new BackupDialog(this, BackupDialog.DialogType.NDEF, onYesLogic, onCancelListener);
        C.signInDialog.setCancelable(false);

        C.signInDialog.setTitle(R.string.Login);
        C.signInDialog.setAdditionalView(layout);

        // The fields are filled from the saved credentials when they were saved or when the caller
        // asks.
        if (GProp.appProperties.isCredentialsSaved || isFillCredentials)
        {
            ((EditText) layout.findViewById(R.id.et_user_name)).setText(GProp.appProperties.getUsername());
            ((EditText) layout.findViewById(R.id.et_password)).setText(GProp.appProperties.getPassword());
        }

        // With login input disabled, the username is forced to the saved one and locked, and focus
        // moves to the password.
        if (!GProp.isLoginInputEnabled)
        {
            ((EditText) layout.findViewById(R.id.et_user_name)).setText(GProp.appProperties.getUsername());
            layout.findViewById(R.id.et_user_name).setEnabled(false);
            layout.findViewById(R.id.et_password).requestFocus();
        }

        C.signInDialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.Sign_In);
        C.signInDialog.setButtonText(DialogInterface.BUTTON_NEGATIVE, R.string.Exit);

        // removeDialog makes onCreateDialog run again. Its DIALOG_SIGN_IN case returns this new
        // dialog because C.signInDialog is already set.
        removeDialogNoThrow(C.DIALOG_SIGN_IN);
        showDialogNoThrow(C.DIALOG_SIGN_IN);

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////

    // Dialog wrapper to handle try catch
    //
    public void showDialogNoThrow(BackupDialog.Builder builder)
    {
        // A null builder throws a RuntimeException, the only throwing path among these wrappers. A
        // builder whose id is below 1 is built and shown at once, outside the managed-dialog flow.
        // Otherwise it is staged in lastBuilder and shown by id, and onCreateDialog merges it or,
        // for an unknown id, builds the whole dialog from it.
        if (builder != null)
        {
            BackupLog.log(Level.INFO, "showing dialog from builder [" + builder.getDialogType() + "]");
            if (builder.getDialogID() < 1)
            {
                // not proper dialog => show and return immediately
                builder.build(this).show();
                return;
            }
            lastBuilder = builder;
            showDialogNoThrow(builder.getDialogID());
        }
        else
        {
            throw new RuntimeException("BackupDialogBuilder must not be null");
        }
    }

    /**
     * showDialog calls onCreateDialog only the first time an id is shown since its last
     * removeDialog; later calls reshow the same dialog after onPrepareDialog. Exceptions are
     * swallowed.
     */
    public void showDialogNoThrow(int id)
    {
        try
        {
            super.showDialog(id);
        }
        catch (Exception ignored)
        {
        }
    }


    /**
     * Drops the saved dialog for this id, so the next show rebuilds it from the staged fields.
     */
    public void removeDialogNoThrow(int id)
    {
        try
        {
            super.removeDialog(id);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException for an id never shown through showDialog. That
     * exception is swallowed, so callers may pass any id.
     */
    public void dismissDialogNoThrow(int id)
    {
        try
        {
            super.dismissDialog(id);
        }
        catch (Exception ignored)
        {
        }
    }

    //////////////////////////////
    // onAuthenticationServiceBound

    protected void onAuthenticationServiceBound(ConnectionService.AuthenticatorBinder binder)
    {
    }

    /**
     * Closes whichever splash is showing; dismissing one that was never shown is ignored.
     */
    public void onAuthenticated()
    {
        dismissDialogNoThrow(C.DIALOG_SPLASH);
        dismissDialogNoThrow(C.DIALOG_SPLASH2);
    }

    /**
     * Starts ConnectionService, copying this activity's launch extras when any exist.
     */
    public void onSessionExpired()
    {
        Intent intent = new Intent(this, ConnectionService.class);
        if (getIntent() != null
                && getIntent().getExtras() != null)
        {

            intent.putExtras(getIntent().getExtras());
        }
        startService(intent);
    }

    /**
     * In case of overriding this method on the child class - make sure to setup the Header of the activity
     */

    public void setContentView()
    {
        // Default screen setup once authenticated: if the layout has a header back view, pressing
        // it finishes this activity.
        View backView = findViewById(R.id.header_back);
        if (backView != null)
        {
            backView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    AbstractActivity.this.finish();
                }
            });
        }
    }

    /**
     * Checks whether the app is NOT in foreground
     *
     * @return true if the app is in background
     */
    public boolean isApplicationInBackground()
    {
        // Delegates to DispManager with this app's own package name.
        return isApplicationInBackground(this, this.getPackageName());
    }

    /**
     * Checks whether the app with given package_name is NOT in foreground
     *
     * @param package_name
     * @return true if the app is in background
     */

    public boolean isApplicationInBackground(Context context, String package_name)
    {
        return DispManager.isApplicationInBackground(context, package_name);
    }

    /**
     * Shows the layout of the given header style and hides the others
     */
    public void setHeaderStyle(Header_Style style)
    {
        // Needs the base layout to be in place, because it looks up every style's layout. Only the
        // chosen style stays visible, and headerTextView points at its text view.
        for (Header_Style headerStyle : Header_Style.values())
        {
            if (headerStyle == style)
            {
                findViewById(headerStyle.layoutResourceID).setVisibility(View.VISIBLE);
                headerTextView = (TextView) findViewById(headerStyle.textViewResourceID);
            }
            else
            {
                findViewById(headerStyle.layoutResourceID).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each style pairs its header layout id with the id of its title text view.
     */
    public enum Header_Style
    {
        STYLE1(R.id.header_style1, R.id.header_textView),
        STYLE2(R.id.header_style2, R.id.header2_textView);

        public final int layoutResourceID;
        public final int textViewResourceID;

        private Header_Style(int layoutResourceID, int textViewResourceID)
        {
            this.layoutResourceID = layoutResourceID;
            this.textViewResourceID = textViewResourceID;
        }
    }

    /**
     * Each item creates its own ViewHolder, which the Adapter relies on; T is the item type that
     * the holder binds.
     */
    abstract class Item<T extends Item>
    {

        public abstract ViewHolder<T> createViewHolder(ViewGroup parent);

        abstract class ViewHolder<T> extends RecyclerView.ViewHolder
        {
            /**
             * initView runs from this constructor, before any field initializers of the subclass.
             * A subclass field with an initializer is therefore assigned after initView has run,
             * while fields without one keep what initView stored.
             */
            public ViewHolder(View itemView)
            {
                super(itemView);
                initView(itemView);
            }

            abstract void initView(View view);

            abstract void updateItem(T item);
        }
    }

    /**
     * Text cell of the regulation table; strong selects bold.
     */
    public class RegularItem extends Item<RegularItem>
    {
        private final String text;
        private final boolean strong;

        public RegularItem(String text, boolean strong)
        {
            super();
            this.text = text;
            this.strong = strong;
        }

        @Override
        public ViewHolder<RegularItem> createViewHolder(ViewGroup parent)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.regulation_record_type1, parent, false);
            return new ViewHolder<RegularItem>(view)
            {
                TextView textView;
                int style = Typeface.NORMAL;
                Typeface typeface;


                @Override
                void initView(View view)
                {
                    // Keeps the layout's typeface and its style so that non-strong text can reuse
                    // them.
                    textView = (TextView) view.findViewById(R.id.text);
                    typeface = textView.getTypeface();
                    if (typeface != null)
                    {
                        style = typeface.getStyle();
                    }
                }

                @Override
                void updateItem(RegularItem item)
                {
                    // strong comes from the item that created the holder and the text from the
                    // bound item. With one view type per position, they are the same item.
                    textView.setTypeface(typeface, strong ? Typeface.BOLD : style);
                    textView.setText(item.text);
                }


            };
        }
    }

    /**
     * getTextAlignmentTag returns true while the tag is unset, that is, before setTextAlignmentTag
     * marks the view. It does not return the tag's value.
     */
    public static class TextTag
    {
        public static boolean getTextAlignmentTag(TextView view)
        {
            return view.getTag(R.id.IS_TEXT_ALIGNMENT_SUBMITTED_TAG_ID) == null;
        }

        public static void setTextAlignmentTag(TextView view)
        {
            view.setTag(R.id.IS_TEXT_ALIGNMENT_SUBMITTED_TAG_ID, true);
        }
    }

    /**
     * Starts SyncService for a Backup action. The extras carry the notification-bar choice, the
     * action type's enum name, the fast-backup flag, and the item bitmask for Backup from the
     * current sync profile.
     */
    protected void startBackup()
    {
        Intent intent = new Intent(this, SyncService.class);
        intent.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
        intent.putExtra("EXTRA_BACKUP_ACTION_TYPE", DBconstans.BackupActionType.Backup.name());
        intent.putExtra("isFastBackup", isFastBackup);
        intent.putExtra(C.ITEMS_BITWISE, GProp.currentSyncProfile.getRawSyncValidItems(DBconstans.BackupActionType.Backup));
        startService(intent);
    }

    /**
     * Subclasses return false to skip the permission check in onStart.
     */
    protected boolean shouldVerifyPermissions()
    {
        return true;
    }

    /**
     * Shows the blocking dialog directly, outside the managed-dialog flow, and returns false so
     * onStart stops.
     */
    private boolean verifyPermissions()
    {
        BackupDialog.Builder builder = getVerifyPermissionsDialog();
        if (builder != null)
        {
            builder.build(this).show();
            return false;
        }
        return true;
    }

    private BackupDialog.Builder getVerifyPermissionsDialog()
    {

        // Returns null when the platform skips the check or all permissions are granted. Otherwise
        // each denied group's name is added with a CRLF after it and formatted into the
        // blocked-permission message, under a single Exit button that kills the app.
        if (!GProp.platformConfig.isToVerifyPermissions())
        {
            return null;
        }

        BackupDialog.Builder dialog = new BackupDialog.Builder(C.DIALOG_PERMISSION_NOT_GRANTED).setNegativeButtonData(R.string.Exit).setClickListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                killMe();
            }
        });

        try
        {
            PermissionsChecker.verifyPermissions(this);
        }
        catch (PermissionsChecker.PermissionDeniedException e)
        {
            StringBuilder builder = new StringBuilder();
            for (PermissionsChecker.PermissionsGroup group : e.getDeniedPermissionsGroups())
            {
                builder.append(getString(group.getResID())).append("\r\n");
            }
            dialog.setBodyTextViewData(String.format(getString(R.string.DIALOG_MESSAGE_PERMISSION_BLOCKED), builder.toString()));
            return dialog;
        }

        return null;
    }

    /**
     * Subclasses return false to skip the restart and low-memory handling in onCreate.
     */
    protected boolean isBackupActivityIEntryPoint()
    {
        return true;
    }

    /**
     * Subclasses return false to skip binding ConnectionService in onStart.
     */
    protected boolean isToBindService()
    {
        return true;
    }

    /**
     * Subclasses return true when they have an options menu. InitializeAppBaseView also calls this
     * with a null menu.
     */
    protected boolean onCreateOptionsMenuWrapper(Menu menu)
    {
        return false;
    }

    /**
     * Runs before an HTTP connection once this activity is registered in onCreate, and returns
     * true to let the connection go ahead. It can block its calling thread for up to three
     * minutes, so it expects a background connection thread, not the UI thread.
     */
    @Override
    public boolean onAboutToConnect(HttpUrlConnectionWrapper wrapper)
    {
        // API 28 and lower, or Wi-Fi that is already off, need nothing.
        if (android.os.Build.VERSION.SDK_INT <= 28)
        {
            // nothing to do on API 28 and lower
            return true;
        }

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled())
        {
            return true; // nothing to do
        }

        // Reset first, so a timeout or an exception returns false.
        proceedWithConnection = false;
        try
        {
            // Once the agreement was confirmed earlier, Wi-Fi is turned off without asking, and
            // the thread sleeps 300 ms before connecting.
            if (GProp.appProperties.isWiFiUsageAgreementConfirmed)
            {
                wifiManager.setWifiEnabled(false);

                // give some time for settings to be applied
                SystemClock.sleep(300);

                // do connect
                return true;
            }

            // The dialog has to be shown on the UI thread; this thread then waits for its answer.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new BackupDialog.Builder()
                            .setDialogType(BackupDialog.DialogType.INFO)
                            .setTitleTextViewData(R.string.DIALOG_TITLE_WIFI_AGREEMENT)
                            .setBodyTextViewData(R.string.DIALOG_MESSAGE_WIFI_AGREEMENT)
                            .setPositiveButtonData(R.string.OK)
                            .setNegativeButtonData(R.string.Exit)
                            .setCancelable(false)
                            .setClickListener(new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // OK turns Wi-Fi off, saves the confirmation with
                                    // WriteProperties so later calls skip the dialog, and allows
                                    // the connection. Exit kills the app.
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        // turn off WiFi
                                        wifiManager.setWifiEnabled(false);
                                        // wait for Android OS to apply network settings
                                        SystemClock.sleep(300);

                                        // update flags
                                        GProp.appProperties.isWiFiUsageAgreementConfirmed = true;
                                        GProp.WriteProperties();

                                        proceedWithConnection = true;
                                    }
                                    else
                                    {
                                        killMe();
                                    }
                                    // do notify we have updated proceedWithConnection flag state
                                    try
                                    {
                                        // Wakes the waiting thread through the class monitor,
                                        // which all AbstractActivity instances share.
                                        synchronized (AbstractActivity.class)
                                        {
                                            AbstractActivity.class.notify();
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        BackupLog.log(Level.SEVERE, "onAboutToConnect unable to notify connection thread", e);
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .build(AbstractActivity.this).show();
                }
            });

            // wait for dialog to notify we've pressed something for a maximum of 3 minutes
            synchronized (AbstractActivity.class)
            {
                // 180 * 1000 ms is three minutes. If no button is pressed by then, the thread
                // wakes and returns the flag, which is still false.
                AbstractActivity.class.wait(180 * 1000);
            }
        }
        catch (Exception e)
        {
            BackupLog.log(Level.SEVERE, "onAboutToConnect failed to process prerequisite", e);
        }
        return proceedWithConnection;
    }
}
