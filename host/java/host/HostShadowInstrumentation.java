/*
 * The host's part under Robolectric: a service an activity binds is bound, not started (Robolectric
 * logs a bind among the started services too); Host passes over the intents noted here.
 */
package host;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class HostShadowInstrumentation extends ShadowInstrumentation {

    @Override
    protected boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        Host.bound(intent);
        return super.bindService(intent, serviceConnection, flags);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection serviceConnection) {
        Host.bound(intent);
        return super.bindService(intent, flags, executor, serviceConnection);
    }
}
