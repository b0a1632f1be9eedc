package com.galravo.backup;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test runs on a phone the host boots: the device stand-ins, the app's permissions, its server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    protected Host host;

    @Before
    public void boot() throws Exception {
        host = Host.boot();
    }

    @After
    public void shutDown() {
        host.shutDown();
    }
}
