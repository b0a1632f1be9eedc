/*
 * The start command: Robolectric hosts the app as Android would. It boots the phone (device
 * stores, permissions, the server stand-in), launches the app's launcher activity, lets it run
 * and shows the screen, then does what a person does, step by step, showing the screen after
 * each. Run through Maven (see README):
 *   mvn -q test -Dtest=Start -Dsteps="type:et_phone=0541234567;tap:btn_sendOtp;type:et_code=CODE;tap:btn_login"
 * Steps, separated by ';': type:<view id>=<text> (the word CODE types the one-time code the
 * server last sent to a number typed before), tap:<view id, text, or menu item id>, back.
 * Each screen's PNG is written to target/screens.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = Host.boot();
        File screens = new File(System.getProperty("screens", "target/screens"));
        host.launch();
        host.settle();
        show(host, screens, "start");
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            if (step.equals("back")) {
                host.back();
            } else if (step.startsWith("tap:")) {
                host.tap(step.substring(4));
            } else if (step.startsWith("type:") && step.indexOf('=') > 5) {
                String text = step.substring(step.indexOf('=') + 1);
                host.type(step.substring(5, step.indexOf('=')), text.equals("CODE") ? host.lastCode() : text);
            } else {
                throw new IllegalArgumentException("unknown step " + step);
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
