package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galravo.backup.DispLogic.ChangeCoSActivity;
import com.galravo.backup.DispLogic.HelpActivity;
import com.galravo.backup.DispLogic.HomeActivity;

import org.junit.Test;

/**
 * The home menu opens by its button each time: About shows the version and the account's state,
 * Help its topics, Upgrade plan the plans; Exit, confirmed, ends the app.
 */
public class HomeMenuTest extends HostedTest {

    @Test
    public void menuItemsOneAfterAnother() throws Exception {
        String version = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName;
        Home.signedIn(host, "0541234567");
        Home.menu(host);
        host.tap("About");
        assertEquals("About \"Phone Backup\"", SignIn.text(host, "dialog_title_text"));
        assertEquals("Version " + version + "\nNo backup has been made yet\nRemaining space: 5GB", SignIn.text(host, "dialog_body_text"));
        host.tap("dialog_leftButton");

        openAndBack("Help", HelpActivity.class, "Plans");
        openAndBack("Upgrade plan", ChangeCoSActivity.class, "Media 50 GB");

        Home.menu(host);
        host.tap("Exit");
        assertEquals(host.app.getString(R.string.to_quit), SignIn.text(host, "dialog_body_text"));
        assertNull(host.find("ll_menu_more"));   // the dialog keeps touches from the screen below
        host.tap("dialog_leftButton");
        assertTrue(host.waitFor(() -> host.top() == null, 10000));
    }

    /** Picks the item from the menu its button opens: its screen shows the text; back leads to the main screen. */
    private void openAndBack(String item, Class<? extends Activity> screen, String text) {
        Home.menu(host);
        host.tap(item);
        assertNotNull(host.waitForActivity(screen, 10000));
        assertTrue(host.waitFor(() -> host.findText(text) != null, 10000));
        host.back();
        assertNotNull(host.waitForActivity(HomeActivity.class, 10000));
    }
}
