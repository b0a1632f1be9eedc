package com.galravo.backup;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.galravo.backup.DispLogic.HomePage.HomeCloudActivityWrapper;

import host.Host;

/** Test helper: a person signing in through the app's own screens, from its launcher. */
public final class SignIn {

    public static final String EMAIL = "dana@example.com";

    private SignIn() {
    }

    /** Launches the app and skips the first-run tutorial; the sign-in form is then shown. */
    public static void launch(Host host) {
        host.launch();
        assertTrue(host.waitFor(() -> host.find("tutorial_skip") != null || host.find("et_phone") != null, 20000));
        if (host.find("tutorial_skip") != null)
            host.tap("tutorial_skip");
        assertTrue(host.waitFor(() -> host.find("et_phone") != null, 20000));
    }

    /** Types the login (a number or an e-mail) and asks for the next step, the code or password field. */
    public static void enterLogin(Host host, String login) {
        host.type("et_phone", login);
        host.tap("btn_send");
        assertTrue(host.waitFor(() -> host.find("et_password") != null, 20000));
    }

    /** A new number signed in: its code typed and the terms accepted; the home screen is reached. */
    public static void byPhone(Host host, String phone) {
        launch(host);
        enterLogin(host, phone);
        host.type("et_password", host.server.lastCode(phone));
        host.tap("btn_next");
        assertTrue(host.waitFor(() -> host.find("et_terms_email") != null, 20000));
        host.type("et_terms_email", EMAIL);
        host.tap("chb_terms_confirm");
        host.tap("simple_textual_button_left");
        assertTrue(host.waitFor(() -> isHome(host), 30000));
    }

    /** Whether the home cloud screen is in the task (on a first sign-in, boarding comes over it). */
    public static boolean isHome(Host host) {
        return host.activities().stream().anyMatch(a -> a instanceof HomeCloudActivityWrapper);
    }

    /** The text of the view with that id name, or null if it is not shown. */
    public static String text(Host host, String idName) {
        return host.find(idName) == null ? null : ((TextView) host.find(idName)).getText().toString();
    }
}
