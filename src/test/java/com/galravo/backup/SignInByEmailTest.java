package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.NetSettings;

import org.junit.Test;

/** Sign-in by e-mail and password, which switches the app to the SMILE_012 profile. */
public class SignInByEmailTest extends HostedTest {

    @Test
    public void emailAndPasswordSignInUnderTheSmile012Profile() {
        SignIn.launch(host);
        SignIn.enterLogin(host, SignIn.EMAIL);
        assertEquals(NetSettings.ProfileName.SMILE_012, NetSettings.profile);
        host.type("et_password", "secret1");
        host.tap("btn_next");
        assertTrue(host.waitFor(() -> host.find("simple_textual_button_left") != null, 20000));
        host.tap("simple_textual_button_left");

        assertTrue(host.waitFor(() -> SignIn.isHome(host), 30000));
        assertTrue(host.server.registered(SignIn.EMAIL));
        assertEquals(SignIn.EMAIL, GProp.appProperties.getUsername());
        assertEquals("secret1", GProp.appProperties.getPassword());
    }
}
