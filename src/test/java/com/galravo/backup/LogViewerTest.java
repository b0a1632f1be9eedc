package com.galravo.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.DispLogic.AppDSettingsActivity;
import com.galravo.backup.DispLogic.LogAct;

import org.junit.Test;

import java.util.logging.Level;

/** The hidden log viewer opens on the key sequence #*0 and shows what the app logged, and its menu opens its settings list. */
public class LogViewerTest extends HostedTest {

    private void press(int... keys) {
        for (int key : keys) {
            View window = host.topWindow();
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        host.run(500);
    }

    @Test
    public void keySequenceOpensTheLog() {
        SignIn.launch(host);
        BackupLog.log(Level.SEVERE, "Unable to reach the server");
        press(KeyEvent.KEYCODE_POUND, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0);
        assertNotNull(host.waitForActivity(LogAct.class, 5000));
        assertTrue(host.texts().contains("Log Initialized"));
        assertTrue(host.texts().contains("Unable to reach the server"));

        press(KeyEvent.KEYCODE_MENU);
        host.tap("Settings");
        assertNotNull(host.waitForActivity(AppDSettingsActivity.class, 5000));
        assertTrue(host.texts().contains("Check Boolean"));
    }
}
