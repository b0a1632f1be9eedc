package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.DispLogic.SignInActivity;

import host.Host;

import org.junit.Test;

/** Sign out from the drawer ends the app and drops the saved session: the next start asks to sign in. */
public class SignOutTest extends HostedTest {

    @Test
    public void nextStartAsksToSignIn() {
        Home.signedIn(host, "0541234567");
        Home.drawer(host);
        host.tap("Sign out");
        assertEquals(host.app.getString(R.string.MyAccount_DialogLogoutMsg), SignIn.text(host, "dialog_body_text"));
        host.tap("dialog_leftButton");
        assertTrue(host.waitFor(() -> host.top() == null, 10000));

        signInAskedOnNextStart(host);
    }

    /** The next start shows the sign-in form and stays there. */
    static void signInAskedOnNextStart(Host host) {
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof SignInActivity && host.find("et_phone") != null, 20000));
        host.run(5000);
        assertTrue(host.top() instanceof SignInActivity);
        assertFalse(SignIn.isHome(host));
    }
}
