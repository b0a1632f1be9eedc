package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galravo.backup.DispLogic.HelpActivity;
import com.galravo.backup.DispLogic.HomeActivity;
import com.galravo.backup.DispLogic.SimpleTextualActivity;
import com.galravo.backup.DispLogic.TermsOfUseActivity;

import org.junit.Test;

/** Help shows the server's topics and a topic's text; the terms of use open from the drawer and, as the agreement link, from the home menu. */
public class HelpAndTermsTest extends HostedTest {

    @Test
    public void helpTopicsAndTerms() {
        Home.signedIn(host, "0541234567");
        Home.drawer(host);
        host.tap("Terms of Use");
        assertNotNull(host.waitForActivity(TermsOfUseActivity.class, 10000));
        assertTrue(host.waitFor(() -> host.texts().contains("Terms of use of the backup service"), 10000));
        host.back();

        Home.menu(host);
        host.tap("Help");
        assertNotNull(host.waitForActivity(HelpActivity.class, 10000));
        assertTrue(host.waitFor(() -> host.findText("Plans") != null, 10000));
        host.tap("Plans");
        assertNotNull(host.waitForActivity(SimpleTextualActivity.class, 10000));
        assertTrue(host.texts().contains("Media 50 GB: Contacts, calendar and messages, photos, videos and music, 50 GB of storage"));

        host.back();
        host.back();
        assertNotNull(host.waitForActivity(HomeActivity.class, 5000));
        Home.menu(host);
        host.tap("Terms of Use");
        assertTrue(host.waitFor(() -> !host.outside.isEmpty(), 10000));
        Intent browser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("/mobile/terms.aspx", browser.getData().getPath());
    }
}
