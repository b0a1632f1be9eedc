package com.galravo.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.DispLogic.SignInActivity;

import org.junit.Test;

/** A wrong one-time code: the server's message, and the user stays on the code step. */
public class WrongCodeTest extends HostedTest {

    @Test
    public void wrongCodeShowsTheServersMessageAndKeepsTheCodeStep() {
        SignIn.launch(host);
        SignIn.enterLogin(host, "0541234567");
        String code = host.server.lastCode("0541234567");
        host.type("et_password", code.equals("000000") ? "111111" : "000000");
        host.tap("btn_next");

        assertTrue(host.waitFor(() -> host.find("dialog_body_text") != null, 20000));
        assertTrue(SignIn.text(host, "dialog_body_text").contains("code is wrong"));
        assertTrue(host.top() instanceof SignInActivity);
        assertTrue(host.top().findViewById(Home.id(host, "et_password")).isShown());   // under the dialog
        assertFalse(SignIn.isHome(host));
        assertFalse(host.server.registered("0541234567"));
    }
}
