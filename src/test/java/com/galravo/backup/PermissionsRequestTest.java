package com.galravo.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.galravo.backup.DispLogic.SignInActivity;
import com.galravo.backup.DispLogic.Tutorial.TutorialActivity;

import host.Device;
import host.Host;

import org.junit.Before;
import org.junit.Test;

/** The first start asks for all-files access, then the runtime permissions; refusing them ends the app. */
public class PermissionsRequestTest extends HostedTest {

    @Before
    @Override
    public void boot() throws Exception {
        host = Host.boot();
        // a phone that has given the app nothing yet
        shadowOf(host.app).denyPermissions(host.app.getPackageManager()
                .getPackageInfo(host.app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Device.setAllFilesAccess(host.app, false);
    }

    /** Launches, and agrees to open the all-files settings (where the user gives access); the permissions are asked next. */
    private void launchAndGiveAllFiles() {
        host.launch();
        assertTrue(host.waitFor(() -> Home.text(host, "dialog_body_text",
                host.app.getString(R.string.dialog_access_all_files_permission)) != null, 20000));
        host.tap("dialog_leftButton");
    }

    @Test
    public void permissionsGivenLeadOnToTheTutorial() {
        launchAndGiveAllFiles();

        assertNotNull(host.waitForActivity(TutorialActivity.class, 10000));
        assertTrue(host.activities().get(0) instanceof SignInActivity);
        assertTrue(host.app.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void permissionsRefusedEndTheApp() {
        host.grantPermissions = false;
        launchAndGiveAllFiles();
        assertTrue(host.waitFor(() -> host.find("dialog_body_text") != null
                && SignIn.text(host, "dialog_body_text").startsWith("These permissions are needed"), 10000));

        host.tap("dialog_leftButton");

        assertTrue(host.waitFor(() -> host.top() == null, 10000));
    }
}
