package com.galravo.backup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** A saved session signs in silently on the next start. */
public class SavedSessionTest extends HostedTest {

    @Test
    public void nextStartSignsInWithoutAskingAgain() {
        SignIn.byPhone(host, "0541234567");
        for (Activity activity : host.activities())
            activity.finish();
        assertTrue(host.waitFor(() -> host.top() == null, 10000));

        host.launch();
        // nothing is typed: the stored session is what signs in
        assertTrue(host.waitFor(() -> SignIn.isHome(host), 30000));
    }
}
