package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.DispLogic.ChangeCoSActivity;
import com.galravo.backup.DispLogic.PSettingsActivity;

import org.junit.Test;

/** A free plan without media is taken at once, and the backup settings stop offering media. */
public class PlanWithoutMediaTest extends HostedTest {

    private static final String PHONE = "0541234567";

    /** The main screen's Backup entry, which opens the backup settings. */
    private void backupSettings() {
        host.tap(Home.text(host, "home_item_title", "Backup"));
        assertNotNull(host.waitForActivity(PSettingsActivity.class, 10000));
    }

    @Test
    public void backupSettingsFollowThePlan() {
        Home.signedIn(host, PHONE);
        host.tap("Home");
        backupSettings();
        assertNotNull(Home.text(host, "set_text_view", "Image files"));
        host.back();

        Home.menu(host);
        host.tap("Upgrade plan");
        assertNotNull(host.waitForActivity(ChangeCoSActivity.class, 10000));
        assertTrue(host.waitFor(() -> host.findText("Basic") != null, 10000));
        host.tap("Basic");
        host.tap("cos_agree_Button");
        assertTrue(host.waitFor(() -> host.texts().contains(host.app.getString(R.string.DIALOG_MESSAGE_SIGNED_TO_COS)), 10000));
        assertEquals("1", host.server.plan(PHONE));
        host.tap("dialog_leftButton");

        backupSettings();
        assertNotNull(Home.text(host, "set_text_view", "SMS"));
        assertNull(Home.text(host, "set_text_view", "Image files"));
        assertNull(Home.text(host, "set_text_view", "Video files"));
    }
}
