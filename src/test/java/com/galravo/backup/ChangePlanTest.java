package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.DispLogic.ChangeCoSActivity;
import com.galravo.backup.DispLogic.MyAccountActivity;

import org.junit.Test;

/** Change plan from the home menu: a plan with a charge asks for the agreement; my account then shows the new plan's space. */
public class ChangePlanTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void agreedPlanShowsInMyAccount() {
        Home.signedIn(host, PHONE);
        Home.menu(host);
        host.tap("Upgrade plan");
        assertNotNull(host.waitForActivity(ChangeCoSActivity.class, 10000));
        assertTrue(host.waitFor(() -> host.findText("Media 50 GB") != null, 10000));
        host.tap("Media 50 GB");
        host.tap("cos_agree_Button");

        assertTrue(host.waitFor(() -> host.texts().contains("Signing up to Media 50 GB adds 10.00 a month"), 10000));
        host.tap("simple_textual_button_left");
        assertTrue(host.waitFor(() -> host.texts().contains(host.app.getString(R.string.DIALOG_MESSAGE_SIGNED_TO_COS)), 10000));
        assertEquals("3", host.server.plan(PHONE));
        host.tap("dialog_leftButton");

        host.tap("Settings");
        host.tap("My account");
        assertNotNull(host.waitForActivity(MyAccountActivity.class, 10000));
        assertEquals("Free space: 50GB", SignIn.text(host, "MyAccount_txtViewStorageInfo"));
    }
}
