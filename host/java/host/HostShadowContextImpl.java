/*
 * The host's part under Robolectric: Robolectric logs a bindService among the started services
 * too; this shadow notes the intents the app binds with, so that Host starts only the services
 * the app started, as Android does.
 */
package host;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostShadowContextImpl extends ShadowContextImpl {

    private static final Set<Intent> BOUND = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        BOUND.add(intent);
        return super.bindService(intent, connection, flags);
    }

    /** True, once, if the app bound a service with this very intent. */
    static boolean bound(Intent intent) {
        return BOUND.remove(intent);
    }
}
