// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api;

import com.ibm.mce.sdk.location.LocationPreferences;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONArray;

/**
 * Stand-in for the MCE SDK's configuration, built by the app and kept by MceApplication.init.
 * Times are in seconds, distances in metres.
 */
public class MceSdkConfiguration {

    public enum MessagingService {
        fcm,
        gcm
    }

    private final String appKey;
    private final String senderId;
    private String baseUrl;
    private MessagingService messagingService;
    private boolean groupNotificationsByAttribution;
    private int logBufferSize;
    private boolean logFile;
    private int logIterationDurationInHours;
    private Logger.LogLevel logLevel;
    private int metricTimeInterval = 300;
    private boolean sessionsEnabled;
    private int sessionTimeout;
    private boolean useFileImageCache;
    private boolean useInMemoryImageCache;
    private int fileImageCacheCapacityInMB;
    private int inMemoryImageCacheCapacityInMB;
    private final LocationConfiguration locationConfiguration = new LocationConfiguration();

    public MceSdkConfiguration(String appKey, String senderId) {
        this.appKey = appKey;
        this.senderId = senderId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setMessagingService(MessagingService messagingService) {
        this.messagingService = messagingService;
    }

    public MessagingService getMessagingService() {
        return messagingService;
    }

    public void setGroupNotificationsByAttribution(boolean groupNotificationsByAttribution) {
        this.groupNotificationsByAttribution = groupNotificationsByAttribution;
    }

    public void setLogBufferSize(int logBufferSize) {
        this.logBufferSize = logBufferSize;
    }

    public void setLogFile(boolean logFile) {
        this.logFile = logFile;
    }

    public void setLogIterationDurationInHours(int logIterationDurationInHours) {
        this.logIterationDurationInHours = logIterationDurationInHours;
    }

    public void setLogLevel(Logger.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public Logger.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setMetricTimeInterval(int metricTimeInterval) {
        this.metricTimeInterval = metricTimeInterval;
    }

    public int getMetricTimeInterval() {
        return metricTimeInterval;
    }

    public void setSessionsEnabled(boolean sessionsEnabled) {
        this.sessionsEnabled = sessionsEnabled;
    }

    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setUseFileImageCache(boolean useFileImageCache) {
        this.useFileImageCache = useFileImageCache;
    }

    public void setUseInMemoryImageCache(boolean useInMemoryImageCache) {
        this.useInMemoryImageCache = useInMemoryImageCache;
    }

    public void setFileImageCacheCapacityInMB(int fileImageCacheCapacityInMB) {
        this.fileImageCacheCapacityInMB = fileImageCacheCapacityInMB;
    }

    public void setInMemoryImageCacheCapacityInMB(int inMemoryImageCacheCapacityInMB) {
        this.inMemoryImageCacheCapacityInMB = inMemoryImageCacheCapacityInMB;
    }

    public LocationConfiguration getLocationConfiguration() {
        return locationConfiguration;
    }

    public static class LocationConfiguration {
        private final SyncConfiguration syncConfiguration = new SyncConfiguration();
        private final IBeaconConfiguration iBeaconConfiguration = new IBeaconConfiguration();

        public SyncConfiguration getSyncConfiguration() {
            return syncConfiguration;
        }

        public IBeaconConfiguration getiBeaconConfiguration() {
            return iBeaconConfiguration;
        }
    }

    /**
     * Starts from the defaults of LocationPreferences; a null provider list keeps the stored one.
     */
    public static class SyncConfiguration {
        private JSONArray providerPreferences;
        private int locationResponsiveness = LocationPreferences.DEFAULT_LOCATION_RESPONSIVENESS;
        private int syncInterval = LocationPreferences.DEFAULT_SYNC_INTERVAL;
        private int syncRadius = LocationPreferences.DEFAULT_REF_AREA_RADIUS;
        private int minLocationsForSearch = LocationPreferences.DEFAULT_MIN_LOCATIONS_PER_SEARCH;
        private int maxLocationsForSearch = LocationPreferences.DEFAULT_MAX_LOCATIONS_PER_SEARCH;

        public void setProviderPreferences(JSONArray providerPreferences) {
            this.providerPreferences = providerPreferences;
        }

        public JSONArray getProviderPreferences() {
            return providerPreferences;
        }

        public void setLocationResponsiveness(int locationResponsiveness) {
            this.locationResponsiveness = locationResponsiveness;
        }

        public int getLocationResponsiveness() {
            return locationResponsiveness;
        }

        public void setSyncInterval(int syncInterval) {
            this.syncInterval = syncInterval;
        }

        public int getSyncInterval() {
            return syncInterval;
        }

        public void setSyncRadius(int syncRadius) {
            this.syncRadius = syncRadius;
        }

        public int getSyncRadius() {
            return syncRadius;
        }

        public void setMinLocationsForSearch(int minLocationsForSearch) {
            this.minLocationsForSearch = minLocationsForSearch;
        }

        public int getMinLocationsForSearch() {
            return minLocationsForSearch;
        }

        public void setMaxLocationsForSearch(int maxLocationsForSearch) {
            this.maxLocationsForSearch = maxLocationsForSearch;
        }

        public int getMaxLocationsForSearch() {
            return maxLocationsForSearch;
        }
    }

    /**
     * Scan durations and intervals in seconds; no UUID means no iBeacon scanning.
     */
    public static class IBeaconConfiguration {
        private String uuid;
        private int beaconForegroundScanDuration = 5;
        private int beaconForegroundScanInterval = 30;
        private int beaconBackgroundScanDuration = 30;
        private int beaconBackgroundScanInterval = 300;

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getUuid() {
            return uuid;
        }

        public void setBeaconForegroundScanDuration(int beaconForegroundScanDuration) {
            this.beaconForegroundScanDuration = beaconForegroundScanDuration;
        }

        public int getBeaconForegroundScanDuration() {
            return beaconForegroundScanDuration;
        }

        public void setBeaconForegroundScanInterval(int beaconForegroundScanInterval) {
            this.beaconForegroundScanInterval = beaconForegroundScanInterval;
        }

        public int getBeaconForegroundScanInterval() {
            return beaconForegroundScanInterval;
        }

        public void setBeaconBackgroundScanDuration(int beaconBackgroundScanDuration) {
            this.beaconBackgroundScanDuration = beaconBackgroundScanDuration;
        }

        public int getBeaconBackgroundScanDuration() {
            return beaconBackgroundScanDuration;
        }

        public void setBeaconBackgroundScanInterval(int beaconBackgroundScanInterval) {
            this.beaconBackgroundScanInterval = beaconBackgroundScanInterval;
        }

        public int getBeaconBackgroundScanInterval() {
            return beaconBackgroundScanInterval;
        }
    }
}
