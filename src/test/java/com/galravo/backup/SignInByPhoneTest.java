package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.Boarding.BoardingActivity;

import org.junit.Test;

/** Sign-in by phone number and texted code, with the terms the server asks a new number to accept. */
public class SignInByPhoneTest extends HostedTest {

    @Test
    public void newNumberAcceptsTheTermsAndReachesHome() {
        SignIn.byPhone(host, "0541234567");

        assertTrue(host.server.registered("0541234567"));
        assertTrue(host.waitFor(() -> host.top() instanceof BoardingActivity, 10000));
        assertEquals("0541234567", GProp.appProperties.getUsername());
        assertTrue(GProp.appProperties.uKey.length() > 0);
    }
}
