/*
 * The host's part under Robolectric: Activity.finishAffinity ends the activities below in the
 * task too, as Android does (Robolectric's own shadow finishes only the one activity); and
 * Activity.removeDialog dismisses the dialog before it forgets it, isTaskRoot answers whether the
 * activity is the lowest one running in the task, and an activity started gets the intent as it
 * was when startActivity was called (Android parcels it then), as Android does.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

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

    @Implementation
    @Override
    protected boolean isTaskRoot() {
        return Host.isTaskRoot(realActivity);
    }

    @Implementation
    protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Reflector.reflector(ActivityReflector.class, realActivity).startActivityForResult(Host.delivered(intent), requestCode, options);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void startActivityForResult(Intent intent, int requestCode, Bundle options);
    }
}
