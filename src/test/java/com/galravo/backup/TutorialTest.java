package com.galravo.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galravo.backup.DispLogic.SignInActivity;
import com.galravo.backup.DispLogic.Tutorial.TutorialActivity;

import org.junit.Test;

/** The tutorial turns its pages by itself on the first start only, then gives way to the sign-in form. */
public class TutorialTest extends HostedTest {

    private boolean signInFormOnTop() {
        return host.top() instanceof SignInActivity && host.find("et_phone") != null;
    }

    @Test
    public void firstStartOnly() {
        String[] titles = host.app.getResources().getStringArray(R.array.tutorial_titles);
        host.launch();
        assertNotNull(host.waitForActivity(TutorialActivity.class, 20000));
        assertTrue(host.waitFor(() -> host.texts().contains(titles[0]), 5000));

        assertTrue(host.waitFor(() -> host.texts().contains(titles[titles.length - 1]), 20000));
        assertTrue(host.waitFor(this::signInFormOnTop, 10000));

        for (Activity activity : host.activities())
            activity.finish();
        assertTrue(host.waitFor(() -> host.top() == null, 10000));
        host.launch();
        assertTrue(host.waitFor(this::signInFormOnTop, 20000));
        host.run(2000);
        assertTrue(signInFormOnTop());
    }
}
