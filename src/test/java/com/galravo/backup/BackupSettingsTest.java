package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.PSettingsActivity;

import org.junit.Test;

/** Backup settings from the drawer: the types ticked are saved to the server and kept by the app. */
public class BackupSettingsTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void tickedTypesReachTheServer() {
        Home.signedIn(host, PHONE);
        Home.drawer(host);
        host.tap("Backup settings");
        assertNotNull(host.waitForActivity(PSettingsActivity.class, 10000));

        Home.toggle(host, "SMS");
        Home.toggle(host, "Video files");
        host.tap("p_settings_btn_more");
        host.tap("dialog_leftButton");

        long ticked = ContentType.Contact.bitWise | ContentType.SMS.bitWise | ContentType.Video_File.bitWise;
        // the server keeps the selection before its reply reaches the app
        assertTrue(host.waitFor(() -> host.server.settings(PHONE) == ticked
                && GProp.appProperties.selectedItemsBitMask_Backup == ticked, 10000));
        assertEquals(ticked, GProp.appProperties.selectedItemsBitMask_Backup);

        // opened again, the screen shows what was saved
        Home.drawer(host);
        host.tap("Backup settings");
        assertNotNull(host.waitForActivity(PSettingsActivity.class, 10000));
        assertTrue(host.waitFor(() -> Home.checkBox(host, "SMS").isChecked() && Home.checkBox(host, "Video files").isChecked(), 5000));
    }
}
