/*
 * Picks the analytics tracker. When GProp enables Google Analytics, it loads Tracker by reflection
 * and caches it; when the flag is off or loading fails, it returns MockTracker. It also owns the
 * event mapping table, which is filled through putEventMapValue and composeMapValueForEvent and
 * read by resolveMappedEvent to rename custom events.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

import android.content.Context;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.logging.Level;

/**
 * Factory that creates the Google Analytics tracker, or a mock tracker when it is disabled or unavailable
 */
public class TrackerFactory {
    private static final String mTagDelimiter = "__";
    private static final HashMap<String, String> mProviderEventMapping = new HashMap<String, String>();
    private static ITracker instance = null;

    public static ITracker getInstance(final Context context) {
        // Application data is initialised on every call, before the flag is read.
        GProp.initApplicationData(context);
        if (GProp.isGoogleAnalyticsEnabled) {
            if (instance != null) {
                return instance;
            }else {
                try {
                    final Class<?> clazz = Class.forName("com.galravo.backup.Protocol.GoogleAnalytics.Tracker");
                    final Method creator = clazz.getMethod("getInstance", Context.class);
                    BackupLog.log(Level.INFO, "Loading Google Analytics tracker [" + clazz.toString() + "]");
                    // On any failure the exception is swallowed and instance stays null, so this
                    // call falls through to the mock and the next call tries again.
                    return instance = (ITracker) creator.invoke(null, context);
                } catch (Exception ignored) {
                }
            }
        }
        BackupLog.log(Level.INFO, "Loading Google Analysis Mock Tracker");
        return MockTracker.getInstance(context);
    }

    static Event resolveMappedEvent(Event event) {
        String action = event.getAction();
        String label = event.getLabel();
        // Dynamic labels are left out of the key, so such events only match a category__action
        // entry; e.g. Sync/Backup with a dynamic label looks up Sync__Backup.
        String key = event.getCategory() + mTagDelimiter + action;
        if (label != null && !event.isLabelDynamic()) {
            key += mTagDelimiter;
            key += label;
        }

        String mapValue = mProviderEventMapping.get(key);
        if (mapValue == null) {
            // An unmapped event passes through unchanged unless exclusive mode is on; then null
            // tells the caller to drop it.
            return GProp.isGoogleAnalyticsMappingModeExclusive ? null : event;
        }
        String[] keys = mapValue.split(mTagDelimiter);
        if (keys == null || keys.length < 2) {
            BackupLog.log(Level.WARNING, "Incorrect mapping values from " + key + " to " + mapValue);
            return GProp.isGoogleAnalyticsMappingModeExclusive ? null : event;
        }
        // A third part replaces the label when present, and the value always comes from the
        // incoming event.
        return new Event(keys[0], keys[1], keys.length >= 3 && keys[2] != null ? keys[2] : event.getLabel(), event.getValue());
    }

    static void putEventMapValue(final String key, final String value) {
        mProviderEventMapping.put(key, value);
    }

    /**
     * Builds a lookup key, e.g. Save settings, sms, on gives Save settings__sms__on; a null label
     * adds no delimiter.
     */
    static String composeMapValueForEvent(final String category, final String action, final String label) {
        StringBuilder key = new StringBuilder(category);
        key.append(mTagDelimiter);
        key.append(action);
        if (label != null) {
            key.append(mTagDelimiter);
            key.append(label);
        }
        return key.toString();
    }
}
