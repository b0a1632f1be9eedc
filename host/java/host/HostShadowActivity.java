/*
 * The host's part under Robolectric: Activity.finishAffinity ends the activities below in the
 * task too, as Android does (Robolectric's own shadow finishes only the one activity), and
 * Activity.removeDialog dismisses the managed dialog before forgetting it, as Android does
 * (Robolectric's own shadow only forgets it, which leaves it on the screen).
 */
package host;

import android.app.Activity;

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
    protected void removeDialog(int dialogId) {
        try {
            super.dismissDialog(dialogId);
        } catch (IllegalArgumentException e) {
            // never shown: nothing to dismiss
        }
        super.removeDialog(dialogId);
    }
}
