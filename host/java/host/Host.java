/*
 * The host's part under Robolectric, which stands in for Android's system server: it starts the
 * activities and services the app asks for and keeps their lifecycles, hands activity results
 * back, answers the system screens the app opens (default-SMS role, all-files access, runtime
 * permissions, battery optimisation) the way its user would, ends the app when it calls
 * System.exit (not the JVM), lets the main looper run with the clock following real
 * time, fires alarms as they fall due, and shows the window on top: its texts, and a PNG of it.
 * What a person does on the phone (type, tap, back) goes through it, and what reaches the phone
 * from outside (a broadcast, a text, the server's wake-up SMS and push, a restart). The start
 * command and the tests call it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Parcel;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.server.BackupServer;

public final class Host {

    /** The port the app's config assets name for its server. */
    public static final int SERVER_PORT = 8480;

    private static Host current;

    public final Application app;
    public final BackupServer server;
    /** Intents the app sent to other apps (browser, share chooser, viewer...), in order. */
    public final List<Intent> outside = new ArrayList<>();
    /** The user's answer when the app asks to become the default SMS app. */
    public boolean acceptSmsRole = true;
    /** The user's answer when the app asks for runtime permissions (Activity.requestPermissions). */
    public boolean grantPermissions = true;

    private final ShadowApplication shadowApp;
    private final List<Record> stack = new ArrayList<>();
    private final Map<ComponentName, Service> services = new LinkedHashMap<>();
    private final List<String> typed = new ArrayList<>();
    private int startId;
    private int screens;

    private static final class Record {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Activity caller;
        final Intent requestIntent;
        boolean started;
        boolean resumed;

        Record(ActivityController<? extends Activity> controller, Activity caller, Intent requestIntent) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.requestIntent = requestIntent;
        }
    }

    private Host(BackupServer server) {
        this.app = RuntimeEnvironment.getApplication();
        this.server = server;
        this.shadowApp = shadowOf(app);
    }

    /** The phone as it comes up: device stores, the app's permissions given, its server running. */
    public static Host boot() throws IOException {
        return boot(null);
    }

    /** The same, with the server's state kept in that folder (null: in memory). */
    public static Host boot(File serverState) throws IOException {
        Device.setUp();
        Device.grantAll(RuntimeEnvironment.getApplication());
        current = new Host(BackupServer.start(SERVER_PORT, serverState));
        // the phone reaches its server over a mobile network, not a loopback
        current.server.setRoundTrip(100);
        System.setSecurityManager(new ExitWatcher());
        return current;
    }

    /** Stops the server, so that the next boot in this process can listen again. */
    public void shutDown() {
        System.setSecurityManager(null);
        server.stop();
    }

    /** Called by HostShadowActivity: the root of the task is its lowest activity still running. */
    static boolean isTaskRoot(Activity activity) {
        for (Record r : current == null ? new ArrayList<Record>() : current.stack) {
            if (r.activity == activity)
                return true;
            if (!r.activity.isFinishing())
                return false;
        }
        return true;
    }

    /** Called by HostShadowActivity: finishAffinity ends every activity of the task below too. */
    static void affinityFinished(Activity activity) {
        if (current == null)
            return;
        for (Record r : current.stack) {
            if (r.activity == activity)
                break;
            r.activity.finish();
        }
    }

    // ---------------------------------------------------------------- starting things

    /** What the launcher does when the app's icon is tapped. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
        step();
        return top();
    }

    /** Lets the app run: the main looper with the clock following real time, and what it starts. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!step())
                pause(20);
        }
    }

    /** Runs until the window on top stays the same for a while (at most 30 s). */
    public void settle() {
        long end = System.currentTimeMillis() + 30000;
        String last = null;
        long sameSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            if (step())
                continue;
            pause(50);
            String now = describe();
            if (!now.equals(last)) {
                last = now;
                sameSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - sameSince > 3500) {
                return;
            }
        }
    }

    /** Runs until the condition holds; false if it does not within the time given. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean())
                return true;
            if (!step())
                pause(20);
        }
        return condition.getAsBoolean();
    }

    /** Runs until an activity of the class is on top; the activity, or null. */
    public <T extends Activity> T waitForActivity(Class<T> type, long millis) {
        return waitFor(() -> type.isInstance(top()), millis) ? type.cast(top()) : null;
    }

    private void pause(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One round of the system's work, the alarms due by now fired first; true if anything happened. */
    private boolean step() {
        boolean changed = fireDue() > 0;
        shadowOf(Looper.getMainLooper()).idle();
        drawChangedWindows();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
            changed = true;
        }
        while ((intent = shadowApp.getNextStoppedService()) != null)
            changed |= stopService(serviceComponent(intent));
        for (Map.Entry<ComponentName, Service> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue()).isStoppedBySelf())
                changed |= stopService(e.getKey());
        }
        // Robolectric hands the started activities back last first, each with its request
        List<Intent> started = new ArrayList<>();
        List<Intent> requests = new ArrayList<>();
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            started.add(0, intent);
            requests.add(0, request(intent));
            if (shadowApp.peekNextStartedActivity() != null)
                continue;
            Activity caller = top();
            for (int i = 0; i < started.size(); i++)
                startActivity(started.get(i), requests.get(i), caller);
            started.clear();
            requests.clear();
            changed = true;
        }
        for (Record r : new ArrayList<>(stack)) {
            if (r.activity.isFinishing()) {
                finish(r);
                changed = true;
            }
        }
        return changed;
    }

    /** The intent whose result the starter waits for, or null (every start is logged; -1 is a plain startActivity). */
    private Intent request(Intent intent) {
        ShadowActivity.IntentForResult forResult = shadowApp.peekNextStartedActivityForResult();
        if (forResult == null || (forResult.intent != intent && !forResult.intent.filterEquals(intent)))
            return null;
        shadowApp.getNextStartedActivityForResult();
        return forResult.requestCode >= 0 ? forResult.intent : null;
    }

    private void startActivity(Intent intent, Intent requestIntent, Activity caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null)
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            answerOutside(intent, caller, requestIntent);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                Record r = stack.get(i);
                if (r.activity.getClass().getName().equals(component.getClassName())) {
                    for (int j = stack.size() - 1; j > i; j--)
                        stack.get(j).activity.finish();
                    step();
                    if (!stack.contains(r))
                        break;   // it finished meanwhile: a new one comes up
                    r.controller.newIntent(intent);
                    resume(r);
                    return;
                }
            }
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + component, e);
        }
        Record below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        intent = delivered(intent).setComponent(component);
        Record record = new Record(Robolectric.buildActivity(type, intent), caller, requestIntent);
        stack.add(record);
        record.controller.create();
        if (!record.activity.isFinishing()) {
            record.controller.start().postCreate(null);
            record.started = true;
            resume(record);
            record.controller.visible();
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Record r : new ArrayList<>(stack)) {
                if (r != record)
                    r.activity.finish();
            }
        }
        if (below != null && below.started && !isTranslucent(record.activity))
            stop(below);
    }

    /** A stopped activity's window is hidden, as Android's activity thread does, until it starts again. */
    private static void stop(Record record) {
        record.controller.stop();
        record.started = false;
        record.activity.getWindow().getDecorView().setVisibility(View.INVISIBLE);
    }

    private static boolean isTranslucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    private void resume(Record record) {
        if (!record.started) {
            record.controller.restart();
            record.started = true;
            record.activity.getWindow().getDecorView().setVisibility(View.VISIBLE);
        }
        if (!record.resumed) {
            record.controller.resume().topActivityResumed(true);
            record.resumed = true;
        }
    }

    private void finish(Record record) {
        boolean wasTop = record == stack.get(stack.size() - 1);
        if (record.resumed)
            record.controller.pause();
        record.resumed = false;
        stack.remove(record);
        if (record.requestIntent != null && record.caller != null && !record.caller.isDestroyed()) {
            ShadowActivity shadow = shadowOf(record.activity);
            shadowOf(record.caller).receiveResult(record.requestIntent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty() && !stack.get(stack.size() - 1).activity.isFinishing())
            resume(stack.get(stack.size() - 1));
        if (record.started)
            stop(record);
        record.controller.destroy();
        closeWindows(record.activity);
    }

    /** The system screens the app opens, answered as its user would; other apps' intents are kept. */
    private void answerOutside(Intent intent, Activity caller, Intent requestIntent) {
        int result = Activity.RESULT_CANCELED;
        String action = String.valueOf(intent.getAction());
        String data = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if (action.equals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)) {
            if (acceptSmsRole) {
                Device.setDefaultSmsApp(intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
                result = Activity.RESULT_OK;
            }
        } else if (action.equals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)) {
            if (app.getPackageName().equals(data))
                Device.setAllFilesAccess(app, true);
        } else if (action.equals(REQUEST_PERMISSIONS)) {
            answerPermissionRequest(intent, caller, requestIntent);
            return;
        } else {
            outside.add(intent);
        }
        if (requestIntent != null && caller != null)
            shadowOf(caller).receiveResult(requestIntent, result, null);
    }

    private ComponentName serviceComponent(Intent intent) {
        if (intent.getComponent() != null)
            return intent.getComponent();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /** startService: one instance per service, shared with Robolectric's real bound services. */
    private void startService(Intent intent) {
        ComponentName component = serviceComponent(intent);
        if (component == null || !component.getPackageName().equals(app.getPackageName()) || HostShadowContextImpl.bound(intent))
            return;   // Robolectric logs a bindService among the started services too
        Service service = services.get(component);
        if (service == null) {
            service = boundService(component);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
                            .create().get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no service " + component, e);
                }
                shareWithBoundServices(component, service);
            }
            // a started service outlives its bindings, until it is stopped
            connections(component).add(STARTED);
            services.put(component, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    private boolean stopService(ComponentName component) {
        Service service = component == null ? null : services.remove(component);
        if (service == null)
            return false;
        Set<ServiceConnection> connections = connections(component);
        connections.remove(STARTED);
        if (connections.isEmpty()) {
            boundRecords().remove(component);
            service.onDestroy();
        }
        return true;
    }

    /** Stands for the start in a started service's bindings, so that unbinding does not end it. */
    private static final ServiceConnection STARTED = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @SuppressWarnings("unchecked")
    private Set<ServiceConnection> connections(ComponentName component) {
        return (Set<ServiceConnection>) get(boundRecords().get(component), "connections");
    }

    /** A running service of the app, started or bound; null if none. */
    public Service service(Class<? extends Service> type) {
        ComponentName component = new ComponentName(app, type);
        Service service = services.get(component);
        return service != null ? service : boundService(component);
    }

    private Service boundService(ComponentName component) {
        Object record = boundRecords().get(component);
        return record == null ? null : (Service) get(record, "service");
    }

    @SuppressWarnings("unchecked")
    private Map<ComponentName, Object> boundRecords() {
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        return (Map<ComponentName, Object>) get(get(instrumentation, "realBoundServices"), "records");
    }

    private void shareWithBoundServices(ComponentName component, Service service) {
        try {
            Class<?> type = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
            Constructor<?> constructor = type.getDeclaredConstructor(ComponentName.class);
            constructor.setAccessible(true);
            Object record = constructor.newInstance(component);
            Field field = type.getDeclaredField("service");
            field.setAccessible(true);
            field.set(record, service);
            boundRecords().put(component, record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // in a superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    // ---------------------------------------------------------------- what is on the screen

    /** The activities of the task, bottom first. */
    public List<Activity> activities() {
        List<Activity> activities = new ArrayList<>();
        for (Record r : stack)
            activities.add(r.activity);
        return activities;
    }

    /** The activity on top of the task, or null. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** The windows shown, bottom first: an activity's own window below the windows it put over it, whichever came first. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View v : (List<View>) get(WindowManagerGlobal.getInstance(), "mViews")) {
            if (v.isAttachedToWindow() && v.getVisibility() == View.VISIBLE && v.getWindowVisibility() == View.VISIBLE)
                shown.add(v);
        }
        for (int i = 0; i < shown.size(); i++) {
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) shown.get(i).getLayoutParams();
            if (window.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION)
                continue;
            for (int j = 0; j < i; j++) {
                if (((WindowManager.LayoutParams) shown.get(j).getLayoutParams()).token == window.token) {
                    shown.add(j, shown.remove(i));
                    break;
                }
            }
        }
        return shown;
    }

    /** The window on top, or null. */
    public View topWindow() {
        List<View> shown = windows();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The texts shown in the window on top, one a line, with the id names of the views. */
    public String texts() {
        StringBuilder out = new StringBuilder();
        View window = topWindow();
        if (window != null)
            collectTexts(window, out);
        return out.toString();
    }

    private void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = idName(view);
            String kind = view instanceof EditText ? "edit " : view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : view.isClickable() ? "button " : "";
            CharSequence shown = text.getText().length() == 0 && text.getHint() != null ? text.getHint() : text.getText();
            if ((shown != null && shown.length() > 0) || view instanceof EditText || view instanceof CompoundButton)
                out.append(kind).append(id == null ? "" : id + ": ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectTexts(group.getChildAt(i), out);
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f)
            return null;
        try {
            return app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String describe() {
        Activity top = top();
        return (top == null ? "" : top.getClass().getName()) + windows().size() + texts();
    }

    /** Writes a PNG of the window on top into the folder; the file. */
    public File snapshot(File folder) throws IOException {
        View window = topWindow();
        Activity top = top();
        folder.mkdirs();
        File file = new File(folder, String.format("%02d-%s.png", ++screens, top == null ? "none" : top.getClass().getSimpleName()));
        if (window == null || window.getWidth() == 0 || window.getHeight() == 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ---------------------------------------------------------------- what a person does

    /** The view with that id name a finger can reach, in the window on top first; null if none. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return id == 0 ? null : find(view -> view.getId() == id);
    }

    /** The view whose text is this a finger can reach, in the window on top first; null if none. */
    public View findText(String text) {
        return find(view -> view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()));
    }

    /**
     * The view that matches in the windows a finger reaches: from the top down to the first that
     * keeps touches from those below (a dialog, an activity), in the visible part of its window.
     */
    public View find(Predicate<View> match) {
        List<View> shown = windows();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View view = find(shown.get(i), match);
            if (view != null || keepsTouches(shown.get(i)))
                return view;
        }
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        if (!view.isShown())
            return null;
        if (match.test(view) && view.getGlobalVisibleRect(new Rect()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** A focusable window that does not let touches outside it through takes them all, as Android's input dispatch does. */
    private static boolean keepsTouches(View window) {
        int flags = ((WindowManager.LayoutParams) window.getLayoutParams()).flags;
        return (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) == 0;
    }

    /** Types the text into the view with that id name. */
    public void type(String idName, String text) {
        waitFor(() -> find(idName) != null, 10000);
        View view = find(idName);
        if (!(view instanceof TextView))
            throw new IllegalArgumentException("no text field " + idName + " on the screen");
        view.requestFocus();
        if (top() != null)
            shadowOf(top()).setCurrentFocus(view);
        ((TextView) view).setText(text);
        typed.add(text);
        settleBriefly();
    }

    /** The one-time code the server last sent to a number typed so far. */
    public String lastCode() {
        for (int i = typed.size() - 1; i >= 0; i--) {
            String code = server.lastCode(typed.get(i));
            if (code != null)
                return code;
        }
        return null;
    }

    /** Taps the view with that id name (or, if no view has it, that text), or else the menu item with that id. */
    public void tap(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // a person waits for what they tap to show
        waitFor(() -> find(name) != null || findText(name) != null || inMenu(id), 10000);
        View view = find(name);
        if (view == null)
            view = findText(name);
        if (view != null) {
            tap(view);
        } else {
            if (id == 0 || top() == null)
                throw new IllegalArgumentException("nothing to tap named " + name + " on the screen");
            shadowOf(top()).clickMenuItem(id); // false only says the activity let the item go on to others
        }
        settleBriefly();
    }

    private boolean inMenu(int id) {
        return id != 0 && top() != null && shadowOf(top()).getOptionsMenu() != null
                && shadowOf(top()).getOptionsMenu().findItem(id) != null;
    }

    /** Taps the view: a row of a list is tapped through its list, as a finger would. */
    public void tap(View view) {
        try {
            press(view);
        } catch (ProcessExit e) {
            processEnded();
        }
    }

    private void press(View view) {
        // the touch goes to the view under the finger that takes clicks; a list row that takes
        // none is tapped through its list
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The phone turns: Android makes the activity on top again, giving it the state it saved. */
    public void rotate() {
        Record old = stack.get(stack.size() - 1);
        old.controller.recreate();
        Record record = new Record(old.controller, old.caller, old.requestIntent);
        record.started = old.started;
        record.resumed = old.resumed;
        stack.set(stack.size() - 1, record);
        settle();
    }

    /** Presses the back key, which the window on top gets. */
    public void back() {
        View window = topWindow();
        if (window == null)
            return;
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settleBriefly();
    }

    private void settleBriefly() {
        for (int i = 0; i < 5 && step(); i++) {
            // let what the action started come up
        }
    }

    // ---------------------------------------------------------------- what Android's system does besides

    /**
     * What the phone's alarm manager does once an alarm is due by the app's clock: it fires it (its
     * PendingIntent is sent). Each step does it; returns how many were due.
     */
    public int fireDueAlarms() {
        int fired = fireDue();
        step();
        return fired;
    }

    private int fireDue() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (alarm.getTriggerAtMs() <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
                fired++;
            }
        }
        return fired;
    }

    // ---------------------------------------------------------------- what reaches the phone from outside

    /**
     * The system's ordered broadcast to each receiver the manifest declares for the intent, matched
     * on its whole filter (action and data); Robolectric matches manifest receivers by action alone.
     */
    public void broadcast(Intent intent, String permission) {
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            app.sendOrderedBroadcast(new Intent(intent).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name)),
                    permission);
    }

    /** A text from that number, from the network: SMS_DELIVER to the default SMS app, or the phone's own messaging app files it. */
    public void receiveText(String from, String text) {
        String smsApp = Telephony.Sms.getDefaultSmsPackage(app);
        if (!app.getPackageName().equals(smsApp)) {
            Device.sms(app.getContentResolver(), from, text);
            return;
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(smsApp);
        broadcast(sms.putExtra("pdus", new Object[]{smsPdu(from, text, -1)}).putExtra("format", "3gpp"), Manifest.permission.RECEIVE_SMS);
    }

    /** The backup server's wake-up SMS (a data SMS to its port), sealed by the server for the number that signed in last. */
    public void wakeUp(String command) throws GeneralSecurityException {
        Intent sms = new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, Uri.parse("sms://localhost:" + BackupServer.WAKE_UP_PORT));
        sms.putExtra("pdus", new Object[]{smsPdu(BackupServer.SMS_NUMBER, server.wakeUpText(command), BackupServer.WAKE_UP_PORT)});
        broadcast(sms.putExtra("format", "3gpp"), Manifest.permission.RECEIVE_SMS);
    }

    /**
     * A text as the network delivers it: a GSM SMS-DELIVER PDU (3GPP TS 23.040), 7-bit; to an
     * application port (a data SMS: port addressing in its user data header) when port >= 0.
     */
    private static byte[] smsPdu(String from, String text, int port) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                   // no service centre address
        pdu.write(0x04 | (port >= 0 ? 0x40 : 0));          // SMS-DELIVER, no more messages, header present
        pdu.write(from.length());                          // originating address: digits, unknown type
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0', high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00);                                   // protocol identifier
        pdu.write(0x00);                                   // GSM 7-bit default alphabet
        pdu.write(new byte[]{0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp 2025-01-15 12:34:56
        byte[] header = port < 0 ? null : new byte[]{0x05, 0x04, (byte) (port >> 8), (byte) port, 0, 0};
        try {
            byte[] user = GsmAlphabet.stringToGsm7BitPackedWithHeader(text, header);
            pdu.write(user, 0, user.length);
        } catch (EncodeException e) {
            throw new IllegalArgumentException("GSM 7-bit does not carry " + text, e);
        }
        return pdu.toByteArray();
    }

    /**
     * What FCM does with the backup server's data message: the service the manifest declares for
     * it gets it as a RemoteMessage; the commands go under "p1", the key the app reads.
     */
    public void push(String commands) throws ClassNotFoundException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        Class<?> type = Class.forName(app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
        Bundle message = new Bundle();
        message.putString("from", "backup-server");
        message.putString("google.message_id", "0:" + System.nanoTime());
        message.putString("p1", commands);
        service.onMessageReceived(new RemoteMessage(message));
    }

    /** The phone restarts: the app's process ends (its activities, services and alarms go), then BOOT_COMPLETED is delivered. */
    public void reboot() {
        processEnded();
        step();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null)
                alarmManager.cancel(alarm.operation);
            else
                alarmManager.cancel(alarm.onAlarmListener);
        }
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), null);
    }

    // ---------------------------------------------------------------- the display

    private Bitmap frame;

    /** What the display does each frame: the windows that changed are drawn, which moves their scrolling animations on (a drawer opening). */
    private void drawChangedWindows() {
        for (View window : windows()) {
            if (!window.isDirty() || window.getWidth() == 0 || window.getHeight() == 0)
                continue;
            if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight())
                frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(frame));
        }
    }

    /** The intent as Android hands it to the activity: through a parcel, so that its extras are copies, not the app's objects. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    // ---------------------------------------------------------------- the app's process

    /** The app's main thread called System.exit: its process ends, not this JVM. */
    private static final class ProcessExit extends SecurityException {
        ProcessExit(int status) {
            super("the app's process exited with " + status);
        }
    }

    /** Lets everything through but the app's own System.exit, which becomes a ProcessExit. */
    private static final class ExitWatcher extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkPermission(java.security.Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            if (Looper.getMainLooper().isCurrentThread())
                throw new ProcessExit(status);
        }
    }

    /**
     * The app ended its process: its activities and services go, as on the phone. What it asked
     * the system to start before it ended is started in the next step, as in a new process (the
     * app's statics, which a new process would load afresh, stay as they were).
     */
    private void processEnded() {
        for (Record r : stack)
            r.activity.finish();
        for (ComponentName component : new ArrayList<>(services.keySet()))
            stopService(component);
    }

    // ---------------------------------------------------------------- runtime permissions

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The system's permission screen, answered as grantPermissions says; the activity gets what each permission now is. */
    private void answerPermissionRequest(Intent intent, Activity caller, Intent requestIntent) {
        String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (grantPermissions)
            shadowApp.grantPermissions(names);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++)
            results[i] = app.checkSelfPermission(names[i]);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        if (requestIntent != null && caller != null)
            shadowOf(caller).receiveResult(requestIntent, Activity.RESULT_OK, answer);
    }

    /** A destroyed activity's windows go from the screen with it, its dialogs too, as Android's window manager does. */
    private static void closeWindows(Activity activity) {
        IBinder token = activity.getWindow().getAttributes().token;
        if (token != null)
            WindowManagerGlobal.getInstance().closeAll(token, null, null);
    }
}
