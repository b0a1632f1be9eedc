package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.DispLogic.ExtendedSettingsActivity;
import com.galravo.backup.DispLogic.MyAccountActivity;

import org.junit.Test;

/** My account, from the main screen's settings: the number, the space left on the plan, the last backup; signing out there ends the session. */
public class MyAccountTest extends HostedTest {

    @Test
    public void accountShownThenSignedOut() {
        Home.signedIn(host, "0541234567");
        host.tap("Home");
        host.tap("Settings");
        assertNotNull(host.waitForActivity(ExtendedSettingsActivity.class, 10000));
        host.tap("My account");
        assertNotNull(host.waitForActivity(MyAccountActivity.class, 10000));
        assertEquals("0541234567", SignIn.text(host, "MyAccount_txtViewMyAccountName"));
        assertEquals("Free space: 5GB", SignIn.text(host, "MyAccount_txtViewStorageInfo"));
        assertEquals("0 %", SignIn.text(host, "MyAccount_txtView_StoragePercent"));
        assertEquals("Last backup: No backup has been made yet", SignIn.text(host, "MyAccount_txtViewBackupHistory"));

        host.tap("MyAccount_btn_logout");
        host.tap("dialog_leftButton");
        assertTrue(host.waitFor(() -> host.top() == null, 10000));

        SignOutTest.signInAskedOnNextStart(host);
    }
}
