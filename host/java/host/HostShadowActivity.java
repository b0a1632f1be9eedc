/*
 * The host's part under Robolectric: Activity.finishAffinity ends the activities below in the
 * task too, as Android does (Robolectric's own shadow finishes only the one activity), and
 * Activity.removeDialog dismisses the dialog it forgets (Robolectric's only forgets it).
 */
package host;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity {

    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected void finishAffinity() {
        super.finishAffinity();
        Host.affinityFinished(realActivity);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null)
            dialog.dismiss();
        super.removeDialog(id);
    }
}
