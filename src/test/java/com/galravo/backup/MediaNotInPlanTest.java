package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galravo.backup.DispLogic.ChangeCoSActivity;
import com.galravo.backup.DispLogic.HomeActivity;
import com.galravo.backup.DispLogic.MediaBackup2Activity;

import org.junit.Test;

/** A plan without media: the home grid's media backup offers the upgrade instead of the media screens. */
public class MediaNotInPlanTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void basicPlanOffersTheUpgrade() {
        Media.signIn(host, PHONE);
        Media.homeGrid(host);
        // the person moves to the Basic plan, which has no media, from the home menu's plan change
        shadowOf(host.top()).clickMenuItem(R.id.menu_main_change_cos);
        assertTrue(host.waitFor(() -> host.top() instanceof ChangeCoSActivity && host.findText("Basic") != null, 20000));
        host.tap("Basic");
        host.tap("cos_agree_Button");
        assertTrue(host.waitFor(() -> host.findText(Media.text(host, R.string.DIALOG_TITLE_SIGNED_TO_COS)) != null, 20000));
        host.tap("dialog_leftButton");
        assertNotNull(host.waitForActivity(HomeActivity.class, 20000));
        assertEquals("1", host.server.plan(PHONE));

        host.tap(Media.text(host, R.string.Backup_Media));
        assertTrue(host.waitFor(() -> host.findText(Media.text(host, R.string.DIALOG_TITLE_MEDIA_UNSUPPORTED_BY_CURRENT_COS)) != null, 20000));
        host.tap("dialog_leftButton");
        assertNotNull(host.waitForActivity(ChangeCoSActivity.class, 20000));
        assertFalse(host.activities().stream().anyMatch(a -> a instanceof MediaBackup2Activity));
    }
}
