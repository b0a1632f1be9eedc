package com.ibm.mce.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ibm.mce.sdk.MceServerUrl;
import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.beacons.IBeaconsPreferences;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores location settings and search state through the Preferences getters and setters. Durations
 * are kept in milliseconds, while the public DEFAULT_ and MIN_ constants are in seconds and are
 * multiplied by 1000 where used.
 */
public class LocationPreferences extends Preferences
{
    static final String GEOFENCE_STATES = "geofence_states";

	@SuppressWarnings("javadoc")
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2016, ${YEAR}.\n" +
        "US Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	private static final String ENABLE_LOCATIONS = "ENABLE_LOCATIONS";
	private static final String SYNC_INTERVAL = "SYNC_INTERVAL";
	private static final String LOCATION_RESPONSIVENESS = "LOCATION_RESPONSIVENESS";
	private static final String REF_AREA_RADIUS = "REF_AREA_RADIUS";
	private static final String CURRENT_REF_AREA = "CURRENT_REF_AREA";
	private static final String CURRENT_LOCATIONS_STATE = "CURRENT_LOCATIONS_STATE";
	private static final String LOCATIONS_SEARCH_RADIUS = "LOCATIONS_SEARCH_RADIUS";
	private static final String MAX_LOCATIONS_PER_SEARCH = "MAX_LOCATIONS_PER_SEARCH";
	private static final String MIN_LOCATIONS_PER_SEARCH = "MIN_LOCATIONS_PER_SEARCH";
	private static final String PROVIDER_PREFERENCES = "providerPreferences";
	private static final String DEFAULT_DWELL_TIME = "defaultDwellTime";

	/**
	 * The default location responsiveness setting in seconds.
	 */
	public static final int DEFAULT_LOCATION_RESPONSIVENESS = 300;
	/**
	 * The minimum location responsiveness setting in seconds.
	 */
	public static final int MIN_LOCATION_RESPONSIVENESS = 1;

	/**
	 * The default sync interval in seconds for latest geofence search.
	 */
	public static final int DEFAULT_SYNC_INTERVAL = 900;
	/**
	 * The minimum sync interval in seconds for latest geofence search.
	 */
	public static final int MIN_SYNC_INTERVAL = 300;

	/**
	 * The default enable locations setting.
	 */
	public static final boolean DEFAULT_ENABLE_LOCATIONS = false;
	/**
	 * The default reference area radius setting in meters.
	 */
	public static final int DEFAULT_REF_AREA_RADIUS = 100000;
	/**
	 * The minimum reference area radius setting in meters.
	 */
	public static final int MIN_SYNC_RADIUS = 100;
	/**
	 * The default location search radius setting in meters.
	 */
	public static final int DEFAULT_LOCATIONS_SEARCH_RADIUS = 2000;
	/**
	 * The minimum location search radius setting in meters.
	 */
	public static final int MIN_LOCATIONS_SEARCH_RADIUS = 1;
	/**
	 * The default maximum number of locations to retrieve per search.
	 */
	public static final int DEFAULT_MAX_LOCATIONS_PER_SEARCH = 10;
	/**
	 * The minimum value for the maximum number of locations to retrieve per search.
	 */
	public static final int MIN_MAX_LOCATIONS_PER_SEARCH = 1;
	/**
	 * The default minimum number of locations to retrieve per search.
	 */
	public static final int DEFAULT_MIN_LOCATIONS_PER_SEARCH = 1;
	/**
	 * The minimum minimum number of locations to retrieve per search.
	 */
	public static final int MIN_MIN_LOCATIONS_PER_SEARCH = 1;
	/**
	 * The default list of location providers to sort in order of preference.
	 */
	public static final JSONArray DEFAULT_PROVIDER_PREFERENCES = new JSONArray();

	/**
	 * The default dwell time in seconds.
	 */
	public static final int DEFAULT_DEFAULT_DWELL_TIME = 60;

	static {
		// The insertion order is the preference order, so the GPS provider ranks ahead of the
		// network provider.
		DEFAULT_PROVIDER_PREFERENCES.put(LocationManager.GPS_PROVIDER);
		DEFAULT_PROVIDER_PREFERENCES.put(LocationManager.NETWORK_PROVIDER);
	}

	static final LocationsUrl URL = new LocationsUrl();

	static class LocationsUrl extends MceServerUrl {
		static final String LOCATIONS_PART = "locations";

		final String getLocationsUrl(String serverHost, Context context) {
			RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(context);
			String uuid = IBeaconsPreferences.getBeaconsUUID(context);
			// With no stored beacon UUID the last argument is empty; otherwise it carries the
			// query as "?uuid=" followed by the value.
			uuid = (uuid != null)?("?uuid=" + uuid):"";
			return buildURL(serverHost, "dla", "1.0", "apps", MceSdk.getRegistrationClient().getAppKey(context),
					"users", details.getUserId(), "channels", details.getChannelId(), LOCATIONS_PART, uuid);
		}

		final String getLocationsUrl(Context context) {
			return getLocationsUrl(getBaseUrl(), context);
		}
	}

	/**
	 * Sets the searching flag for location searches.
	 * @param context Application context
	 * @param searching True if enabling searches
	 */
	public static void setEnableLocations(Context context, boolean searching) {
		setBoolean(context, ENABLE_LOCATIONS, searching);
	}

	/**
	 * Gets the searching flag for location searches.
	 * @param context Application context
	 * @return True if location searches are enabled
	 */
	public static boolean isEnableLocations(Context context) {
		return getBoolean(context, ENABLE_LOCATIONS, DEFAULT_ENABLE_LOCATIONS);
	}

	/**
	 * Sets the location responsiveness in milliseconds. This defines the maximum
	 * delay inside a batch Location Updates from receiving the initial update request
	 * and receiving a response. Use with caution.
	 * <b>Significant battery life will be consumed if the locationResponsiveness is set low.</b>
	 * @param context Application context
	 * @param locationResponsiveness The maximum delay in milliseconds
	 */
	public static void setLocationResponsiveness(Context context, long locationResponsiveness) {
		setLong(context, LOCATION_RESPONSIVENESS, locationResponsiveness);
	}

	/**
	 * @param context Application context
	 * @return The location responsiveness in milliseconds
	 */
	static long getLocationResponsiveness(Context context) {
		// With nothing stored this returns 300 s * 1000 = 300000 ms.
		return getLong(context, LOCATION_RESPONSIVENESS, DEFAULT_LOCATION_RESPONSIVENESS * 1000L);
	}

	/**
	 * Sets the sync interval in milliseconds. This defines the interval between searches for
	 * latest locations data.
	 * @param context Application context
	 * @param syncInterval The interval in milliseconds between location searches
	 */
	public static void setSyncInterval(Context context, long syncInterval) {
		// Values below the minimum are raised to it. For example, 60000 ms is stored as 300 * 1000
		// = 300000 ms.
		setLong(context, SYNC_INTERVAL, Math.max(MIN_SYNC_INTERVAL * 1000L,syncInterval));
	}

	/**
	 * @param context Application context
	 * @return The interval in milliseconds between location searches
	 */
	static long getSyncInterval(Context context) {
		// With nothing stored this returns 900 s * 1000 = 900000 ms.
		return getLong(context, SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL * 1000L);
	}

	/**
	 * Sets the reference area radius in meters. This defines the distance of a reference
	 * area from the current location.
	 * @param context Application context
	 * @see #setCurrentRefArea(Context, ReferenceArea)
	 * @param synchRadius The radius in meters of the current reference area
	 */
	public static void setRefAreaRadius(Context context, int synchRadius) {
		// Stored as given, with no lower bound applied.
		setInt(context, REF_AREA_RADIUS, synchRadius);
	}

	/**
	 * @param context Application context
	 * @return The radius in meters of the current reference area
	 */
	static int getRefAreaRadius(Context context) {
		return getInt(context, REF_AREA_RADIUS, DEFAULT_REF_AREA_RADIUS);
	}

	/**
	 * Sets the current reference area.
	 * @param context Application context
	 * @param lastRefArea A reference area object
	 */
	public static void setCurrentRefArea(Context context, ReferenceArea lastRefArea) {
		// A null area clears the stored value.
		if (lastRefArea == null) {
			setString(context, CURRENT_REF_AREA, null);
		}
		else {
			// If serialization throws, nothing is written and the previous area stays stored.
			try {
				setString(context, CURRENT_REF_AREA, LocationUtil.refAreaToJSON(lastRefArea).toString());
			} catch (JSONException e) {}
		}
	}

	/**
	 * Gets the current reference area.
	 * @param context Application context
	 * @return The current reference area object
	 */
	static ReferenceArea getCurrentRefArea(Context context) {
		// Returns null both when nothing is stored and when the stored text does not parse.
		String refAreaStr = getString(context, CURRENT_REF_AREA, null);
		if(refAreaStr==null) return null;
		try {
			return LocationUtil.refAreaFromJSON(new JSONObject(refAreaStr));
		} catch (JSONException e) {}
		return null;
	}

	/**
	 * Sets the current location searching state.
	 * @param context Application context
	 * @param activeState The current location searching state
	 */
	public static void setCurrentLocationsState(Context context, LocationsState activeState) {
		// A null state is written as a fresh empty state, with no location, radius -1 and empty id
		// sets.
		if(activeState==null) activeState = new LocationsState(context);
		try {
			setString(context, CURRENT_LOCATIONS_STATE, activeState.toJson().toString());
		} catch (JSONException e) {}
	}

	/**
	 * Gets the current location searching state.
	 * @param context Application context
	 * @return The current location searching state
	 */
	public static LocationsState getCurrentLocationsState(Context context) {
		// The result is never null. Parsing fills the fresh state in order, so a JSON error
		// partway leaves the fields read before it filled and the rest at their defaults.
		LocationsState ret = new LocationsState(context);
		String activeStateStr = getString(context, CURRENT_LOCATIONS_STATE, null);
		if(activeStateStr!=null) {
			try {
				ret.fromJSON(new JSONObject(activeStateStr));
			} catch (JSONException e) {}
		}
		return ret;
	}

	/**
	 * Sets the radius in meters from a reported location to search for nearby locations.
	 * @param context Application context
	 * @param radius The location search radius in meters
	 */
	public static void setLocationsSearchRadius(Context context, int radius) {
		setInt(context, LOCATIONS_SEARCH_RADIUS, radius);
	}

	/**
	 * @param context Application context
	 * @return The radius in meters from a reported location to search for nearby locations
	 */
	static int getLocationsSearchRadius(Context context) {
		return getInt(context, LOCATIONS_SEARCH_RADIUS, DEFAULT_LOCATIONS_SEARCH_RADIUS);
	}

	/**
	 * Sets the max number of locations to return from a search.
	 * @param context Application context
	 * @param max The max number of locations to return
	 */
	public static void setMaxLocationsPerSearch(Context context, int max) {
		setInt(context, MAX_LOCATIONS_PER_SEARCH, max);
	}

	/**
	 * @param context Application context
	 * @return The max number of locations to return from a search
	 */
	static int getMaxLocationsPerSearch(Context context) {
		return getInt(context, MAX_LOCATIONS_PER_SEARCH, DEFAULT_MAX_LOCATIONS_PER_SEARCH);
	}

	/**
	 * Sets the min number of locations to return from a search.
	 * @param context Application context
	 * @param min The min number of locations to return
	 */
	public static void setMinLocationsPerSearch(Context context, int min) {
		setInt(context, MIN_LOCATIONS_PER_SEARCH, min);
	}

	/**
	 * @param context Application context
	 * @return The min number of locations to return from a search
	 */
	static int getMinLocationsPerSearch(Context context) {
		return getInt(context, MIN_LOCATIONS_PER_SEARCH, DEFAULT_MIN_LOCATIONS_PER_SEARCH);
	}

	/**
	 * Sets the list of location providers in order of preferred accuracy.
	 * @param context Application context
	 * @param pref The list of location providers in order of preferred accuracy
	 */
	public static void setProviderPreferences(Context context, JSONArray pref) {
		// pref must not be null.
		setString(context, PROVIDER_PREFERENCES, pref.toString());
	}

	public static JSONArray getProviderPreferences(Context context) {
		try {
			// Returns the default order when nothing is stored, and an empty array when the
			// stored text does not parse.
			return new JSONArray(getString(context, PROVIDER_PREFERENCES, DEFAULT_PROVIDER_PREFERENCES.toString()));
		} catch (JSONException e) {}
		return new JSONArray();
	}

	/**
	 * Sets the default time spent in a region before recording a dwell event.
	 * @param context Application context
	 * @param defaultDwellTime The dwell time in seconds
	 */
	public static void setDefaultDwellTime(Context context, int defaultDwellTime) {
		setInt(context, DEFAULT_DWELL_TIME, defaultDwellTime);
	}

	/**
	 * Gets the default time spent in a region before recording a dwell event. Defaults
	 * to {@link #DEFAULT_DEFAULT_DWELL_TIME}.
	 * @param context Application context
	 * @return The dwell time in seconds
	 */
	public static int getDefaultDwellTime(Context context) {
		return getInt(context, DEFAULT_DWELL_TIME, DEFAULT_DEFAULT_DWELL_TIME);
	}

	/**
	 * Class always holding the current state of location searching.
	 */
	public static class LocationsState
	{
		private Location lastSearchLocation;
		private int lastSearchRadius;
		private boolean isTaskActive;
		private Set<String> activeGeofenceIds;
		private Set<String> geofencesToAdd;
		private Set<String> geofencesToRemove;
		private Set<String> currentGeofencesInTask;
		private Set<String> trackedIBeaconIds;
		private GeofenceStateManager geofenceStateManager;

		/**
		 * Creates a new LocationsState object
		 * @param context The application context
		 */
		public LocationsState(Context context) {
			lastSearchLocation = null;
			// A radius of -1 marks that no search has been recorded.
			lastSearchRadius = -1;
			isTaskActive = false;
			activeGeofenceIds = new HashSet<String>();
			geofencesToAdd = new HashSet<String>();
			geofencesToRemove = new HashSet<String>();
			currentGeofencesInTask = new HashSet<String>();
			trackedIBeaconIds = new HashSet<String>();
			geofenceStateManager = GeofenceStateManager.getInstance(context);
		}

		/**
		 * Registers ids of locations updated in a search. Only the locations
		 * that have an active geofence associated to them will be registered.
		 * @param updated The list of updated retrieved location objects
		 */
		public void setUpdatedLocations(List<LocationApi> updated) {
			// Only already active ids are queued for add, so an updated active geofence is
			// registered again. Ids that are not active are ignored here.
			for(LocationApi location:updated) {
				String geofenceId = location.getId();
				if(location instanceof CustomLocation) {
					// The same "custom_" prefix is used in updateSearch, so a custom location
					// never shares an id with a geofence that has the same raw id. Both places
					// must keep the same prefix.
					geofenceId = "custom_" + geofenceId;
				}

				if(activeGeofenceIds.contains(geofenceId)) {
					geofencesToAdd.add(geofenceId);
				}
			}
		}

		/**
		 * Updates location search results, synchronizing active and updated
		 * geofences.
		 * @param searchLocation The search location
		 * @param searchRadius The search radius
		 * @param results The list of retrieved locations
		 */
		public void updateSearch(Location searchLocation, int searchRadius, List<LocationApi> results) {
			//reset tracked ibeacons
			trackedIBeaconIds.clear();

			// activeGeofenceIds is not changed here. Ids move between sets only in geofencesAdded
			// and geofencesRemoved.
			lastSearchLocation = searchLocation;
			lastSearchRadius = searchRadius;

			// An id found again leaves geofencesToRemove, and an id not found leaves geofencesToAdd;
			// other pending entries are kept. For example, with active {a, b} and results {b, c}, c
			// is queued for add and a is queued for remove.
			Set<String> activeGeofenceUpdated = new HashSet<String>();
			for(LocationApi location: results) {
				// Any result that is neither an MceGeofence nor a CustomLocation is treated as an
				// iBeacon and tracked by its raw id.
				if(!(location instanceof MceGeofence || location instanceof CustomLocation)) {
					trackedIBeaconIds.add(location.getId());
					continue;
				}

				String geofenceId = location.getId();
				if(location instanceof CustomLocation) {
					geofenceId = "custom_" + geofenceId;
				}

				activeGeofenceUpdated.add(geofenceId);
				geofencesToRemove.remove(geofenceId);

				if(!activeGeofenceIds.contains(geofenceId)) {
					geofencesToAdd.add(geofenceId);
				}
			}

			geofencesToAdd.retainAll(activeGeofenceUpdated);

			for(String id:activeGeofenceIds) {
				if(!activeGeofenceUpdated.contains(id)) {
					geofencesToRemove.add(id);
				}
			}
		}

		/**
		 * Gets the last search location. If no search has been completed the value is null.
		 * @return The last search location
		 */
		public Location getLastSearchLocation() { return lastSearchLocation; }
		/**
		 * Gets the last search radius. Defaults to -1.
		 * @return The last search radius
		 */
		public int getLastSearchRadius() { return lastSearchRadius; }
		/**
		 * Returns true if a location search task is started, but not yet finished.
		 * @return {@code true} if a location search is currently in progress.
		 */
		public boolean isTaskActive() { return isTaskActive; }

		/**
		 * Gets a set of the currently active geofence ids. Use {@link GeofenceStateManager} to
		 * program any changes to the active geofence state.
		 * @return The set of active geofence ids
		 */
		public Set<String> getActiveGeofenceIds() { return activeGeofenceIds; }

		/**
		 * Gets a set of the geofence ids to add to active geofences. Note that the
		 * geofences have not yet been activated in the geofence service. Use {@link GeofenceStateManager}
		 * to program any changes to the active geofence state.
		 * @return The set of ids queued to be added to the currently active geofences
		 */
		public Set<String> getGeofencesToAdd() { return geofencesToAdd; }

		/**
		 * Gets a set of the geofence ids to remove to active. Note that the
		 * geofences have not yet been deactivated in the geofence service. Use {@link GeofenceStateManager}
		 * to program any changes to the active geofence state.
		 * @return The set of ids queued to be deactivated for the currently active geofences
		 */
		public Set<String> getGeofencesToRemove() { return geofencesToRemove; }

		/**
		 * Gets the set geofence ids that currently being updated in an active task, which is a geofence
		 * update service task or location search service task.
		 * @return The set of geofence ids currently being processed in an active task
		 */
		public Set<String> getCurrentGeofencesInTask() { return currentGeofencesInTask; }

		/**
		 * Gets the list of iBeacon ids from the last search.
		 * @return The set of iBeacon ids from the last location search intent
		 */
		public Set<String> getTrackedBeaconsIds() { return trackedIBeaconIds; }

		/**
		 * Sets whether a location search task is active. This is called by the API
		 * and should not be used. Use {@link LocationsState#taskCompleted() taskCompleted}
		 * to complete a task once it is finished.
		 * @param isTaskActive true if location search is active
		 */
		public void setIsTaskActive(boolean isTaskActive) {
			this.isTaskActive = isTaskActive;
		}

		/**
		 * Signals that a geofence removal task has been started. This is called
		 * by the API and should not be used. Use {@link LocationsState#taskCompleted() taskCompleted}
		 * to complete a task once it is finished.
		 */
		public void removeTaskStarted() {
			// This takes a copy, so ids queued after the task starts are not counted as part of
			// this task.
			currentGeofencesInTask = new HashSet<String>(geofencesToRemove);
		}

		/**
		 * Signals that a geofence addition task has been started. This is called
		 * by the API and should not be used. Use {@link LocationsState#taskCompleted() taskCompleted}
		 * to complete a task once it is finished.
		 */
		public void addTaskStarted() {
			// This takes a copy, so ids queued after the task starts are not counted as part of
			// this task.
			currentGeofencesInTask = new HashSet<String>(geofencesToAdd);
		}

		/**
		 * Signals that the geofence update task has been completed. Clears all of the
		 * current geofences that are in an active task.
		 */
		public void taskCompleted() {
			currentGeofencesInTask.clear();
		}

		/**
		 * Signals that geofences have been removed from active geofence service. They
		 * will be therefore deactivated in the {@link GeofenceStateManager}, removed from
		 * geofencesToRemove and activeGeofenceIds, and cleared from currentGeofencesInTask.
		 * Basically finishing their task.
		 */
		public void geofencesRemoved() {
			// Only the snapshot taken in removeTaskStarted is treated as removed. Ids queued later
			// stay in geofencesToRemove.
			for(String removedId:currentGeofencesInTask) {
				activeGeofenceIds.remove(removedId);
				geofencesToRemove.remove(removedId);
				geofenceStateManager.setGeofenceActive(removedId, false);
			}
			currentGeofencesInTask.clear();
		}

		/**
		 * Signals that geofences have been added to the active geofence service. They
		 * will be therefore enabled in the {@link GeofenceStateManager}, moved from
		 * geofencesToAdd to activeGeofenceIds, and cleared from currentGeofencesInTask.
		 * Basically finishing their task.
		 */
		public void geofencesAdded(String[] addedIds) {
			// Only the ids passed in are moved to active. Queued ids not in addedIds stay in
			// geofencesToAdd. A null array still ends the task.
			if(addedIds!=null) {
				for(int i=0; i<addedIds.length; i++) {
					String addedId = addedIds[i];
					activeGeofenceIds.add(addedId);
					geofencesToAdd.remove(addedId);
					geofenceStateManager.setGeofenceActive(addedId, true);
				}
			}
			currentGeofencesInTask.clear();
		}

		/**
		 * Converts the state from this object to a thrown-away JSONObject. Called
		 * only by {@link LocationPreferences}.
		 */
		JSONObject toJson() throws JSONException {
			// Latitude and longitude are written as strings and only when a search location
			// exists. fromJSON relies on the presence of "latitude" to tell these cases apart.
			JSONObject jsonSearch = new JSONObject();
			if (lastSearchLocation != null) {
				jsonSearch.put("latitude", String.valueOf(lastSearchLocation.getLatitude()));
				jsonSearch.put("longitude", String.valueOf(lastSearchLocation.getLongitude()));
			}
			jsonSearch.put("radius", lastSearchRadius);
			jsonSearch.put("active", isTaskActive);
			// Sets are written in their iteration order, so the array order carries no meaning.
			jsonSearch.put("activeIds", new JSONArray(activeGeofenceIds));
			jsonSearch.put("toAddIds", new JSONArray(geofencesToAdd));
			jsonSearch.put("toRemoveIds", new JSONArray(geofencesToRemove));
			jsonSearch.put("currentTaskIds", new JSONArray(currentGeofencesInTask));
			jsonSearch.put("trackedIBeacons", new JSONArray(trackedIBeaconIds));
			return jsonSearch;
		}

		/**
		 * Converts a thrown-away JSONObject back to a LocationState. Never should be
		 * used. Only called by the {@link LocationPreferences} class.
		 */
		void fromJSON(JSONObject jsonSearch) throws JSONException {
			// Entries are added to the sets already present, so this must run on a freshly
			// constructed state. When "latitude" is present, "longitude" is required.
			if(jsonSearch.has("latitude")) {
				lastSearchLocation = new Location("");
				lastSearchLocation.setLatitude(Double.parseDouble(jsonSearch.getString("latitude")));
				lastSearchLocation.setLongitude(Double.parseDouble(jsonSearch.getString("longitude")));
			}
			// The keys "radius" and the five id arrays are required. A missing key throws
			// JSONException. The stored "active" flag is read back, and is false when absent.
			lastSearchRadius = jsonSearch.getInt("radius");
			isTaskActive = jsonSearch.optBoolean("active", false);
			JSONArray activeIds = jsonSearch.getJSONArray("activeIds");
			for(int i=0; i<activeIds.length(); i++) {
				activeGeofenceIds.add(activeIds.getString(i));
			}
			JSONArray toAddIds = jsonSearch.getJSONArray("toAddIds");
			for(int i=0; i<toAddIds.length(); i++) {
				geofencesToAdd.add(toAddIds.getString(i));
			}
			JSONArray toRemoveIds = jsonSearch.getJSONArray("toRemoveIds");
			for(int i=0; i<toRemoveIds.length(); i++) {
				geofencesToRemove.add(toRemoveIds.getString(i));
			}
			JSONArray currentIds = jsonSearch.getJSONArray("currentTaskIds");
			for(int i=0; i<currentIds.length(); i++) {
				currentGeofencesInTask.add(currentIds.getString(i));
			}
			JSONArray trackedBeacons = jsonSearch.getJSONArray("trackedIBeacons");
			for(int i=0; i<trackedBeacons.length(); i++) {
				trackedIBeaconIds.add(trackedBeacons.getString(i));
			}
		}
	}

	/**
	 * A reference area holds reference locations needed for location processing.
	 */
	public static class ReferenceArea {
		private Location location;
		private Location realLocation;
		private int radius;
		private Date lastSynched;

		public ReferenceArea(Location location, Location realLocation, int radius, Date lastSynched) {
			this.location = location;
			this.realLocation = realLocation;
			this.radius = radius;
			this.lastSynched = lastSynched;
		}

		public Location getLocation() { return location; }
		public Location getRealLocation() { return realLocation; }
		public int getRadius() { return radius; }
		public Date getLastSynched() { return lastSynched; }
		public void setLastSynched(Date lastSychedDate) { this.lastSynched = lastSychedDate; }
	}

	/**
	 * The keys written here must match the ones geofenceStateFromJSON reads.
	 */
	static JSONObject geofenceStateToJSON(GeofenceState geofenceState) throws JSONException {
		 JSONObject geofenceStateJSON = new JSONObject();
		 geofenceStateJSON.put("id", geofenceState.getId());
		 geofenceStateJSON.put("lat", geofenceState.getLatitude());
		 geofenceStateJSON.put("lng", geofenceState.getLongitude());
		 geofenceStateJSON.put("radius", geofenceState.getRadius());
		 geofenceStateJSON.put("dwellTime", geofenceState.getDwellTime());
		 geofenceStateJSON.put("entered", geofenceState.isEntered());
		 geofenceStateJSON.put("dwelled", geofenceState.isDwelled());
		 geofenceStateJSON.put("active", geofenceState.isActive());
		 return geofenceStateJSON;
	}

	static GeofenceState geofenceStateFromJSON(JSONObject geofenceStateJSON) throws JSONException {
	    String id = geofenceStateJSON.getString("id");
	    // Coordinates are narrowed from double to float to match the GeofenceState constructor.
	    float lat = (float)geofenceStateJSON.getDouble("lat");
	    float lng = (float)geofenceStateJSON.getDouble("lng");
	    int radius = geofenceStateJSON.getInt("radius");
	    int dwellTime = geofenceStateJSON.getInt("dwellTime");
	    boolean entered = geofenceStateJSON.getBoolean("entered");
	    boolean dwelled = geofenceStateJSON.getBoolean("dwelled");
	    boolean active = geofenceStateJSON.getBoolean("active");
	    return new GeofenceState(id,lat,lng,radius,dwellTime,entered,dwelled,active);
    }

	static JSONArray geofenceStatesToJSONArray(List<GeofenceState> geofenceStates) throws JSONException {
	    JSONArray ja = new JSONArray();
	    
	    // A null list is written as an empty array.
	    if (geofenceStates != null) {
            for (GeofenceState geofenceState : geofenceStates) { 
                ja.put(geofenceStateToJSON(geofenceState));
            }
        }

	    return ja;
    }

	static List<GeofenceState> geofenceStatesFromJSONArray(JSONArray geofenceStatesJSON) throws JSONException {
	    List<GeofenceState> geofenceStates = new LinkedList<GeofenceState>();

	    for(int i=0; i<geofenceStatesJSON.length(); i++) {
	        geofenceStates.add(geofenceStateFromJSON(geofenceStatesJSON.getJSONObject(i)));
        }

        return geofenceStates;
    }

	/**
	 * Gets the list of all saved geofence states.
	 * @param context The application context.
	 * @return The list of all saved geofence states.
	 */
	public static List<GeofenceState> getGeofenceStates(Context context) {
	    try {
            // One entry that does not parse causes the whole saved list to be returned as empty.
            return geofenceStatesFromJSONArray(new JSONArray(getString(context, GEOFENCE_STATES, "[]")));
        } catch (JSONException e) {}
        return new LinkedList<GeofenceState>();
    }
	
	/**
	 * Sets the list of all saved geofence states.
     * @param context The application context.
     * @param geofenceStates The list of all saved geofence states.
	 */
	public static void setGeofenceStates(Context context, List<GeofenceState> geofenceStates) {
        try {
            // If serialization throws, nothing is written and the previous states stay stored.
            setString(context, GEOFENCE_STATES, geofenceStatesToJSONArray(geofenceStates).toString());
        } catch (JSONException e) {}
    }
}
