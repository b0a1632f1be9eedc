package com.galravo.backup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A saved session signs in silently on the next start. */
@RunWith(RobolectricTestRunner.class)
public class SavedSessionTest {

    private Host host;

    @Before
    public void boot() throws Exception {
        host = Host.boot();
    }

    @After
    public void shutDown() {
        host.shutDown();
    }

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
