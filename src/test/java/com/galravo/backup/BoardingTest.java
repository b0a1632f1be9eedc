package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.Boarding.BoardingActivity;
import com.galravo.backup.DispLogic.HomeActivity;
import com.galravo.backup.DispLogic.HomePage.HomeCloudActivityWrapper;
import com.galravo.backup.DispLogic.PSettingsActivity;

import org.junit.Test;

/** Boarding: the types picked after the first sign-in are offered in the backup settings, which save them. */
public class BoardingTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void pickedTypesAreSavedAsTheBackupSettings() {
        SignIn.byPhone(host, PHONE);
        // the phone turns while boarding shows: its pages are made again
        assertNotNull(host.waitForActivity(BoardingActivity.class, 10000));
        host.rotate();
        Home.boarding(host, "Images", true);
        Home.boarding(host, "Video", false);
        Home.boarding(host, "Audio", false);
        Home.boarding(host, "My calendar", true);

        assertNotNull(host.waitForActivity(PSettingsActivity.class, 10000));
        assertTrue(Home.checkBox(host, "Contacts").isChecked());
        assertTrue(Home.checkBox(host, "Calendar").isChecked());
        assertTrue(Home.checkBox(host, "Image files").isChecked());
        assertFalse(Home.checkBox(host, "SMS").isChecked());
        assertFalse(Home.checkBox(host, "Video files").isChecked());
        host.tap("p_settings_btn_more");
        host.tap("dialog_leftButton");

        long picked = ContentType.Contact.bitWise | ContentType.Meeting.bitWise | ContentType.Image_File.bitWise;
        assertTrue(host.waitFor(() -> host.server.settings(PHONE) == picked
                && GProp.appProperties.selectedItemsBitMask_Backup == picked, 10000));
        assertEquals(picked, GProp.appProperties.selectedItemsBitMask_Backup);
        assertTrue(host.waitFor(() -> host.top() instanceof HomeCloudActivityWrapper, 10000));

        // boarding is done once for the number: the main screen does not bring it back
        host.tap("Home");
        assertNotNull(host.waitForActivity(HomeActivity.class, 10000));
        host.run(1000);
        assertFalse(host.activities().stream().anyMatch(a -> a instanceof BoardingActivity));
    }
}
