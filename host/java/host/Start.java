/*
 * The start command: Robolectric hosts the app as Android would. It boots the phone (device
 * stores, permissions, the server stand-in), launches the app's launcher activity, lets it run
 * and shows the screen, then does what a person does, step by step, showing the screen after
 * each. Run through Maven (see README):
 *   mvn -q test -Dtest=Start -Dsteps="type:et_phone=0541234567;tap:btn_sendOtp;type:et_code=CODE;tap:btn_login"
 * Steps, separated by ';': type:<view id>=<text> (the word CODE types the one-time code the
 * server last sent to a number typed before), tap:<view id, text, or menu item id>, back; what
 * the phone's own apps hold: contact:<given> <family>=<number>, event:<title>=<minutes from now>,
 * sms:<from>=<text>, photo:<file name>; and what reaches it from outside: text:<from>=<text>,
 * push:<commands>, wakeup:<command>, boot (see README).
 * Each screen's PNG is written to target/screens. -Dmodel sets the phone's model (cp200_orange:
 * the car phone), -Dstate keeps the server stand-in's state in that folder from run to run.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** How long the phone runs after a restart before the next step: the app's boot-time work is done meanwhile. */
    private static final long BOOT_TIME = 30000;

    @Test
    public void start() throws Exception {
        if (System.getProperty("model") != null)
            ShadowBuild.setModel(System.getProperty("model"));
        Host host = Host.boot(System.getProperty("state") == null ? null : new File(System.getProperty("state")));
        File screens = new File(System.getProperty("screens", "target/screens"));
        host.launch();
        host.settle();
        show(host, screens, "start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.substring(name.length() == step.length() ? name.length() : name.length() + 1);
            String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
            switch (name) {
                case "back": host.back(); break;
                case "tap": host.tap(arg); break;
                case "type": host.type(key, value.equals("CODE") ? host.lastCode() : value); break;
                case "contact": Device.contact(host.app.getContentResolver(), key.substring(0, key.indexOf(' ')), key.substring(key.indexOf(' ') + 1), value); break;
                case "event": Device.event(host.app.getContentResolver(), key, Integer.parseInt(value)); break;
                case "sms": Device.sms(host.app.getContentResolver(), key, value); break;
                case "photo": Device.photo(host.app.getContentResolver(), arg); break;
                case "text": host.receiveText(key, value); break;
                case "push": host.push(arg); break;
                case "wakeup": host.wakeUp(arg); break;
                case "boot": host.reboot(); host.run(BOOT_TIME); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            host.settle();
            show(host, screens, step);
        }
        host.shutDown();
    }

    private static void show(Host host, File screens, String step) throws Exception {
        File png = host.snapshot(screens);
        System.out.println("== after " + step + ": " + (host.top() == null ? "no activity" : host.top().getClass().getSimpleName())
                + (png == null ? "" : " (" + png.getPath() + ")"));
        System.out.print(host.texts());
    }
}
