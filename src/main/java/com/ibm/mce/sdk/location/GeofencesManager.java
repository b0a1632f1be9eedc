/*
 * Keeps the device's registered geofences in step with the add and remove lists stored in
 * LocationPreferences, using the Google Play services geofencing API. ensureGeofenceOperations
 * connects the GoogleApiClient and marks a task active in the stored state. onConnected then
 * starts a thread running performGeofenceUpdate, which adds pending geofences first and turns to
 * removals only when nothing is left to add. Each request's result comes back through
 * onAddGeofencesResult or onRemoveGeofencesByRequestIdsResult, which update the state and call
 * performGeofenceUpdate again, so the cycle repeats until both lists are empty and the client is
 * disconnected. State changes lock on GEOFENCE_OPERATIONS_SYNC and are written back to preferences
 * after each step.
 */
package com.ibm.mce.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.ibm.mce.sdk.location.cognitive.CustomLocation;
import com.ibm.mce.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** @exclude */
public class GeofencesManager implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Examplesoft\n5725E28, 5725S01, 5725I03\n© Copyright Examplesoft 2016, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Examplesoft.\n\n";

  private static final String TAG = "@Location.$Geofence.@Manager";

  /**
   * Shared monitor for every read-modify-write of the stored LocationsState; it is public, so code
   * outside this class can lock on it too.
   */
  public static final Object GEOFENCE_OPERATIONS_SYNC = new Object();

  /**
   * Volatile so that the unlocked first check in getInstance sees a fully built manager, once one
   * has been published under LOCK.
   */
  private static volatile GeofencesManager instance = null;

  private static final Object LOCK = new Object();

  private static GeofencesManager instance() {
    return instance;
  }

  private GoogleApiClient googleApiClient;

  private Context context;

  /**
   * Double-checked lazy singleton: the fast path returns an existing instance without locking;
   * otherwise the null check is repeated under LOCK so concurrent first callers create only one
   * manager. Once the instance exists, the context passed by later callers is ignored.
   */
  public static GeofencesManager getInstance(Context context) {
    GeofencesManager geofencesManager = instance();
    if (geofencesManager != null) {
      return geofencesManager;
    }

    synchronized (LOCK) {
      if (instance() == null) {
        instance = new GeofencesManager(context);
      }
      return instance();
    }
  }

  protected GeofencesManager(Context context) {
    this.context = context;

    // The manager registers itself as both connection listeners, so onConnected,
    // onConnectionSuspended and onConnectionFailed drive the update cycle.
    googleApiClient = new GoogleApiClient.Builder(context)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();
  }

  // ****************************************************************
  // google api client reflection methods
  // ****************************************************************

  protected void connectGoogleApiClient() {
    try {
      // Invokes connect on the client's runtime class by reflection; a failure is only logged, and
      // no connection callback follows it.
      googleApiClient.getClass().getDeclaredMethod("connect").invoke(googleApiClient);
    } catch (Exception e) {
      Logger.e(TAG, "Failed to connect", e);
    }
  }

  protected void disconnectGoogleApiClient() {
    try {
      googleApiClient.getClass().getDeclaredMethod("disconnect").invoke(googleApiClient);
    } catch (Exception e) {
      Logger.e(TAG, "Failed to connect", e);
    }
  }

  // ****************************************************************
  // google api client reflection methods end
  // ****************************************************************

  /**
   * 1) build list of geofences to add 2) connect client 3) add new geofences and send intent 4)
   * wait for add result 5) disconnect client
   */
  public void ensureGeofenceOperations() {
    synchronized (GEOFENCE_OPERATIONS_SYNC) {
      LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
      // Returns while an earlier cycle is still marked active, so repeated calls don't request a
      // second connection.
      if (locationsState.isTaskActive()) {
        return;
      }
      // Connects only when there is work to do. The active flag is saved right after the
      // connection is requested and is cleared by setInactiveState when the cycle ends, fails or
      // is suspended.
      if (!locationsState.getGeofencesToAdd().isEmpty() || !locationsState.getGeofencesToRemove()
          .isEmpty()) {
        connectGoogleApiClient();

        locationsState.setIsTaskActive(true);
        LocationPreferences.setCurrentLocationsState(context, locationsState);
      }
    }
  }

  /*
   * Called by Location Services if the connection to the location client drops because of an error.
   */
  @Override
  public void onConnectionSuspended(int i) {
    synchronized (GEOFENCE_OPERATIONS_SYNC) {
      // Clearing the active flag lets the next ensureGeofenceOperations call start a fresh cycle.
      setInactiveState();
      Logger.v(TAG,"onConnectionSuspended: event received.");
    }
  }

  /**
   * Reads, changes and writes back the stored state; every caller holds GEOFENCE_OPERATIONS_SYNC
   * around it so the write can't interleave with other state updates.
   */
  private void setInactiveState() {
    LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
    locationsState.setIsTaskActive(false);
    LocationPreferences.setCurrentLocationsState(context, locationsState);
  }

  /*
   * Called by Location Services if the attempt to Location Services fails.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    synchronized (GEOFENCE_OPERATIONS_SYNC) {
      setInactiveState();
      Logger.v(TAG,"onConnectionFailed: Location client connection failed: " + connectionResult.getErrorCode());
    }
  }

  /**
   * 1) is there new geofence?
   * 2) if yes add new geofences
   *    if no remove deprecated geofences
   *    if no deprecated geofences - finish
   */
  private boolean performGeofenceUpdate() {
    Logger.v(TAG, "performGeofenceUpdate");
    // Java monitors are reentrant, so the result handlers can call this method while already
    // holding GEOFENCE_OPERATIONS_SYNC without deadlocking. The method returns false after
    // disconnecting when both lists are empty, and true once a request has been started.
    synchronized (GEOFENCE_OPERATIONS_SYNC) {
      Logger.v(TAG, "performGeofenceUpdate in sync");

      LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
      if (locationsState.getGeofencesToAdd().isEmpty()) {
        Logger.v(TAG, "performGeofenceUpdate - thread: no geofences found");
        if (locationsState.getGeofencesToRemove().isEmpty()) {
          /* end operations */
          Logger.d(TAG, "performGeofenceUpdate - thread: no deprecated geofences found - disconnecting");
          disconnectClient();
          return false;
        } else {
          Logger.v(TAG,
              "performGeofenceUpdate - thread: found deprecated geofences - removing all deprecated geofences");
          // Marks the remove task in the state before the request goes out; the result handler
          // later closes it with geofencesRemoved or taskCompleted.
          locationsState.removeTaskStarted();
          // removeGeofences returns false when the location lookup gave no ids or the call threw.
          // The fallback then removes by the raw id strings, which are copied out of the state
          // into a separate list.
          if (!removeGeofences(LocationManager
              .getLocations(context, locationsState.getGeofencesToRemove()))) {
            List<String> geofencesToRemove = new LinkedList<String>();
            geofencesToRemove.addAll(locationsState.getGeofencesToRemove());
            if (!geofencesToRemove.isEmpty()) {
              removeGeofencesByIds(geofencesToRemove);
            } else {
              // With no ids nothing is sent and no callback will arrive, so the task is closed
              // here.
              locationsState.taskCompleted();
            }
          }
          LocationPreferences.setCurrentLocationsState(context, locationsState);
          return true;
        }
      }
      /* we have new geofences */
      locationsState.addTaskStarted();
      addNewGeofences(LocationManager
          .getLocations(context, locationsState.getGeofencesToAdd()));
      LocationPreferences.setCurrentLocationsState(context, locationsState);
      return true;
    }
  }

  /*
   * Called when the client is connected.
   */
  @Override
  public void onConnected(Bundle dataBundle) {
    Logger.d(TAG, "onConnected: event received");
    // Runs the update on a new thread rather than inside the connection callback.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Logger.v(TAG, "performGeofenceUpdate in thread");
        performGeofenceUpdate();
      }
    }).start();
  }

  public void onRemoveGeofencesByPendingIntentResult(
      int statusCode) {
    // Any non-zero status code counts as failure and ends the cycle; zero continues it with the
    // next update step.
    if (statusCode != 0) {
      Logger.e(TAG, "Removing all geofences failed");
      disconnectClient();
    } else {
      Logger.v(TAG, "onRemoveGeofencesByPendingIntentResult: event received. removing all geofences succeeded");
      performGeofenceUpdate();
    }
  }

  public void onRemoveGeofencesByRequestIdsResult(
      int statusCode) {
    synchronized (GEOFENCE_OPERATIONS_SYNC) {
      LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
      // On failure the in-flight task is closed with taskCompleted and saved, and the client is
      // disconnected. On success geofencesRemoved updates the lists and performGeofenceUpdate
      // picks up whatever is left.
      if (statusCode != 0) {
        Logger.e(TAG, "Removing deprecated geofences failed: " + statusCode + " -> "
            + locationsState.getCurrentGeofencesInTask());
        locationsState.taskCompleted();
        LocationPreferences.setCurrentLocationsState(context, locationsState);
        disconnectClient();
      } else {
        Logger.d(TAG,
            "onRemoveGeofencesByRequestIdsResult: removing deprecated geofences succeeded: " + locationsState
                .getCurrentGeofencesInTask
                    ());
        locationsState.geofencesRemoved();
        LocationPreferences.setCurrentLocationsState(context, locationsState);
        performGeofenceUpdate();
      }
    }
  }

  /**
   * The request ids come from AddGeofencesCallback in the order the geofences were built,
   * including the "custom_" prefix on CustomLocation entries; geofencesAdded receives them in that
   * form.
   */
  public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
    synchronized (GEOFENCE_OPERATIONS_SYNC) {
      LocationPreferences.LocationsState locationsState = LocationPreferences.getCurrentLocationsState(context);
      if (statusCode != 0) {
        Logger.e(TAG, "Adding geofences failed: " + statusCode + " -> " + Arrays.asList(geofenceRequestIds));
        locationsState.taskCompleted();
        LocationPreferences.setCurrentLocationsState(context, locationsState);
        disconnectClient();
      } else {
        Logger.d(TAG, "onAddGeofencesResult: adding geofences succeeded: " + Arrays.asList(geofenceRequestIds));
        locationsState.geofencesAdded(geofenceRequestIds);
        LocationPreferences.setCurrentLocationsState(context, locationsState);
        performGeofenceUpdate();
      }
    }
  }

  public void onDisconnected() {
    Logger.v(TAG,"onDisconnected: event received.");
  }

  /**
   * Disconnecting and clearing the active flag happen together under the lock, so no other locked
   * section sees a disconnected client that is still marked active.
   */
  private void disconnectClient() {
    synchronized (GEOFENCE_OPERATIONS_SYNC) {
      disconnectGoogleApiClient();
      setInactiveState();
    }
  }

  /**
   * Builds request ids the same way addNewGeofences does, with "custom_" in front for
   * CustomLocation, so removal names match the registered ids.
   */
  private boolean removeGeofences(List<LocationApi> removeGeofences) {
    try {
      Logger.v(TAG, "removeGeofences: removing geofence trigger for: " + removeGeofences);

      List<String> ids = new ArrayList<String>(removeGeofences.size());

      for (LocationApi location : removeGeofences) {
        String id = location.getId();
        if (location instanceof CustomLocation) {
          id = "custom_" + id;
        }
        ids.add(id);
      }
      // An empty location list gives an empty ids list, and returning false sends the caller to
      // the by-ids fallback.
      if (ids.isEmpty() || ids.size() != removeGeofences.size()) {
        Logger.d(TAG,
            "Some or all gefences for delete were not found - deleting by ids");
        return false;
      }

      // Returning true means the request was issued; its result arrives later through
      // RemoveDeprecatedGeofencesCallback.
      setResultCallback(LocationServices.GeofencingApi.removeGeofences(googleApiClient, ids),
          new RemoveDeprecatedGeofencesCallback(this));
      return true;
    } catch (Exception e) {
      Logger.e(TAG, "Error during remove geofences", e);
      return false;
    }
  }

  /**
   * Fallback removal that passes the stored id strings through unchanged; an exception is only
   * logged and no callback follows.
   */
  private void removeGeofencesByIds(List<String> removeGeofencesIds) {

    try {
      Logger.v(TAG, "removeGeofences: removing geofence trigger for ids: " + removeGeofencesIds);
      setResultCallback(LocationServices.GeofencingApi.removeGeofences(googleApiClient, removeGeofencesIds),
          new RemoveDeprecatedGeofencesCallback(this));
    } catch (Exception e) {
      Logger.e(TAG, "Error during remove geofences by ids", e);
    }
  }

  // ****************************************************************
  // reflection methods
  // ****************************************************************

  private void setResultCallback(final PendingResult<Status> pendingResult,
      final ResultCallback<Status> callback) {
    try {
      // getMethod finds public methods, inherited ones included, on the pending result's runtime
      // class. If the call fails it is only logged, and the matching result handler never runs.
      pendingResult.getClass().getMethod("setResultCallback", ResultCallback.class)
          .invoke(pendingResult, callback);
    } catch (Exception e) {
      Logger.e(TAG, "Failed to set callback", e);
    }
  }

  // ****************************************************************
  // reflection methods ends
  // ****************************************************************

  private void addNewGeofences(List<LocationApi> addGeofences) {
    try {
      // Get a PendingIntent that Location Services issues when a geofence
      // transition occurs
      // Send a request to add the current geofences
      List<Geofence> addI = new ArrayList<Geofence>(addGeofences.size());
      for (LocationApi location : addGeofences) {
        Logger.v(TAG, "[qamark] addNewGeofences: added geofence trigger for: " + location);
        // Each geofence is a circle around the location's latitude, longitude and radius, firing
        // on enter, exit and dwell. The dwell time is turned into milliseconds for the loitering
        // delay, so 30 seconds becomes 30000.
        String id = location.getId();
        if (location instanceof CustomLocation) {
          id = "custom_" + id;
        }
        // dwell x sec * 1000 = millisecond
        Geofence geo = new Geofence.Builder()
            .setCircularRegion(location.getLatitude(), location.getLongitude(), location.getRadius())
            .setRequestId(id)
            .setTransitionTypes(
                Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                    | Geofence.GEOFENCE_TRANSITION_DWELL)
            .setLoiteringDelay(location.getDwellTime() * 1000)
            .setExpirationDuration(1471228928).build();
        addI.add(geo);
      }

      // Every built geofence goes out in one request together with the transition PendingIntent;
      // AddGeofencesCallback keeps the list so it can report its ids.
      setResultCallback(LocationServices.GeofencingApi.addGeofences(googleApiClient, addI,
              getTransitionPendingIntent()),
          new AddGeofencesCallback(this, addI));
    } catch (Throwable t) {
      Logger.e(TAG, "unexpected error while building geofences triggers", t);
      // Any Throwable while building or sending ends the cycle: the client is disconnected and the
      // active flag cleared.
      disconnectClient();
    }
  }

  /**
   * Each call uses request code 0 and the same explicit intent, so it resolves to the same
   * PendingIntent, which FLAG_UPDATE_CURRENT updates in place. Transitions are delivered to
   * GeofenceIntentService.
   */
  private PendingIntent getTransitionPendingIntent() {
    // Create an explicit Intent
    Intent intent = new Intent(context, GeofenceIntentService.class);
    /*
     * Return the PendingIntent
     */
    return PendingIntent.getService(context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private boolean isServicesConnected() {
    // True only when Google Play services reports SUCCESS; any other result code gives false.
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    // If Google Play services is available
    return ConnectionResult.SUCCESS == resultCode;
  }

  /**
   * Returns a string containing location details
   */
  private String createDebugString(Location location) {
    return "lat = " + location.getLatitude() + " lng = " + location
        .getLongitude() + " provider = " + location.getProvider() + " accuracy = " + location
        .getAccuracy();
  }

  /**
   * Turns the add result into the string-id form that onAddGeofencesResult expects, keeping the
   * order of the geofence list.
   */
  private static class AddGeofencesCallback implements ResultCallback<Status> {

    private GeofencesManager controller;

    private List<Geofence> geofences;

    private AddGeofencesCallback(GeofencesManager controller, List<Geofence> geofence) {
      this.controller = controller;
      this.geofences = geofence;
    }

    @Override
    public void onResult(Status status) {
      int length = geofences.size();
      String[] geofenceRequestIds = new String[length];
      for (int i = 0; i < length; i++) {
        geofenceRequestIds[i] = geofences.get(i).getRequestId();
      }
      controller.onAddGeofencesResult(status.getStatusCode(), geofenceRequestIds);
    }
  }

  /**
   * Removal by location and removal by raw ids both report through
   * onRemoveGeofencesByRequestIdsResult.
   */
  private static class RemoveDeprecatedGeofencesCallback implements ResultCallback<Status> {

    private GeofencesManager controller;

    private RemoveDeprecatedGeofencesCallback(GeofencesManager controller) {
      this.controller = controller;
    }

    @Override
    public void onResult(Status status) {
      controller.onRemoveGeofencesByRequestIdsResult(status.getStatusCode());
    }
  }
}
