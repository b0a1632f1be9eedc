package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The home menu's About shows the version and the account's state; Exit, confirmed, ends the app. */
public class HomeMenuTest extends HostedTest {

    @Test
    public void aboutThenExit() throws Exception {
        String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
        Home.signedIn(host, "0541234567");
        Home.menu(host);
        host.tap("About");
        assertEquals("About \"Phone Backup\"", SignIn.text(host, "dialog_title_text"));
        assertEquals("Version " + version + "\nNo backup has been made yet\nRemaining space: 5GB", SignIn.text(host, "dialog_body_text"));
        host.tap("dialog_leftButton");

        host.tap("menu_main_exit");
        assertEquals(host.app.getString(R.string.to_quit), SignIn.text(host, "dialog_body_text"));
        host.tap("dialog_leftButton");
        assertTrue(host.waitFor(() -> host.top() == null, 10000));
    }
}
