/*
 * Cordova plugin that lets JavaScript join one WPA/WPA2 Wi-Fi network and watch whether it is in
 * range or connected. The "init" call must come first: it builds a WifiHelper for an SSID and PSK,
 * and every call except the two "can_" checks is rejected with code 100 until that succeeds.
 * Connectivity and availability results are streamed back by reusing the caller's callback.
 * Starting the availability check first needs the coarse location permission and then location
 * services; either can open a system dialog. Android answers those dialogs through
 * onRequestPermissionResult or onActivityResult, and availabilityCallbackContext carries the
 * waiting caller until then.
 */
package de.galtevel.wcl.cordova;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.galtevel.wcla.ConnectException;
import de.galtevel.wcla.ManualInteraction;
import de.galtevel.wcla.WifiAvailableCallback;
import de.galtevel.wcla.WifiConnectResult;
import de.galtevel.wcla.WifiConnectivityCallback;
import de.galtevel.wcla.WifiHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends CordovaPlugin {
    private static final String ACTION_INIT = "init";
    private static final String ACTION_CONNECT = "connect";
    private static final String ACTION_START_CONNECTIVITY = "start_connectivity";
    private static final String ACTION_STOP_CONNECTIVITY = "stop_connectivity";
    private static final String ACTION_START_AVAILABILITY = "start_availability";
    private static final String ACTION_STOP_AVAILABILITY = "stop_availability";
    private static final String ACTION_CAN_CONNECTIVITY = "can_connectivity";
    private static final String ACTION_CAN_AVAILABILITY = "can_availability";

    /**
     * Error codes sent to JavaScript: 1xx for initialisation, 2xx for location permission or
     * services, 3xx for connecting.
     */
    private static final int ERR_NOT_INITIALIZED = 100;
    private static final int ERR_INIT_FAILED = 101;
    private static final int ERR_CONNECT_FAILED = 300;
    private static final int ERR_LOCATION_PERMISSION_REJECTED = 200;
    private static final int ERR_LOCATION_SERVICES_DECLINED = 201;
    private static final int ERR_LOCATION_SERVICES_FAILED = 202;

    /**
     * Request codes that tell this plugin's own permission and dialog answers apart in the two
     * result callbacks.
     */
    private static final int COARSE_LOCATION_REQUEST = 141321;
    private static final int LOCATION_PROVIDER_REQUEST = 47189;

    /**
     * Null until "init" succeeds; a failed re-init leaves it null again.
     */
    private WifiHelper currentHelper = null;
    /**
     * Holds the start_availability caller only while a permission or location-settings dialog is
     * open, so the later system callback can answer it; it is reset once answered.
     */
    private @Nullable CallbackContext availabilityCallbackContext;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext bridge) throws JSONException {
        // Returning false tells Cordova this action was not handled.
        boolean actionValid = true;
        switch (action) {
            case ACTION_INIT:
                // Needs exactly two arguments, the SSID and the PSK, e.g. ["Home", "secret123"];
                // any other count is treated like an unknown action.
                if (args.length() != 2) {
                    actionValid = false;
                    break;
                }
                String ssid = args.getString(0);
                String psk = args.getString(1);
                initHelper(bridge, ssid, psk);
                break;

            case ACTION_CONNECT:
                if (gateInitialized(bridge))
                    connectToNetwork(bridge);
                break;

            case ACTION_START_CONNECTIVITY:
                if (gateInitialized(bridge))
                    startConnectivityCheck(bridge);
                break;

            case ACTION_STOP_CONNECTIVITY:
                if (gateInitialized(bridge))
                    stopConnectivityCheck(bridge);
                break;

            case ACTION_START_AVAILABILITY:
                if (gateInitialized(bridge))
                    requestAvailabilityCheck(bridge);
                break;

            case ACTION_STOP_AVAILABILITY:
                if (gateInitialized(bridge))
                    stopAvailabilityCheck(bridge);
                break;

            // The capability queries work without init and always succeed.
            case ACTION_CAN_CONNECTIVITY:
                canCheckConnectivity(bridge);
                break;

            case ACTION_CAN_AVAILABILITY:
                canCheckAvailability(bridge);
                break;

            default:
                actionValid = false;
                break;
        }
        return actionValid;
    }

    /**
     * Sends error 100 to the caller and returns false when "init" has not yet produced a helper.
     */
    private boolean gateInitialized(CallbackContext bridge) {
        if (currentHelper == null) {
            bridge.error(makeError(ERR_NOT_INITIALIZED,
                    "The module is not initialized. Call initialize() first!"));
            return false;
        } else
            return true;
    }

    /**
     * Builds the error object {"message": ..., "code": ...} that JavaScript receives.
     */
    private static JSONObject makeError(int code, String message) {
        try {
            JSONObject object = new JSONObject();
            object.put("message", message);
            object.put("code", code);
            return object;
        } catch (JSONException error) {
            throw new RuntimeException("Couldn't create error-object!", error);
        }
    }

    private void canCheckAvailability(CallbackContext bridge) {
        bridge.success();
    }

    private void canCheckConnectivity(CallbackContext bridge) {
        bridge.success();
    }

    /**
     * Unregisters both receivers when the activity stops, so scanning and connectivity reports
     * end.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (currentHelper != null) {
            currentHelper.stopNetworkAvailableCheck();
            currentHelper.stopNetworkConnectedCheck();
        }
    }

    /**
     * Only the first grant result is checked, because only one permission is requested. If it is
     * granted, the availability request is run again; this time the permission check passes and
     * the request goes on to the location-settings step.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        switch (requestCode) {
            case COARSE_LOCATION_REQUEST:
                if (availabilityCallbackContext == null)
                    return;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    requestAvailabilityCheck(availabilityCallbackContext);
                else {
                    availabilityCallbackContext.error(makeError(ERR_LOCATION_PERMISSION_REJECTED,
                            "Permission COARSE_LOCATION was rejected by user!"));
                }
                availabilityCallbackContext = null;
                break;
        }
    }

    /**
     * A low-power location request used only to ask whether the device's location settings are
     * good enough.
     */
    private static LocationSettingsRequest makeLocationRequest() {
        return new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER))
                .build();
    }

    /**
     * Asks Play services whether location settings are satisfied, then handles the answer. If they
     * are, scanning starts at once. If they can be fixed, the system dialog is shown and its
     * result arrives in onActivityResult. If they cannot, error 202 is sent.
     */
    private void ensureLocationServicesAndStart(final CallbackContext bridge) {
        final LocationSettingsRequest locationRequest = makeLocationRequest();
        SettingsClient client = LocationServices.getSettingsClient(cordova.getActivity());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(locationRequest);
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    // Throws the task's ApiException when the settings check failed, which moves
                    // control into the catch block.
                    task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize
                    // location requests here.
                    startAvailabilityCheck(bridge);
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            try {
                                // Stored before the dialog starts so that onActivityResult can
                                // answer this caller.
                                availabilityCallbackContext = bridge;
                                // Without this, Cordova would not send the dialog's result to this
                                // plugin's onActivityResult.
                                cordova.setActivityResultCallback(Plugin.this);
                                // If the exception cannot be resolved or the dialog fails to
                                // start, the catch below drops the stored caller and reports 202.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                resolvable.startResolutionForResult(cordova.getActivity(), LOCATION_PROVIDER_REQUEST);
                            } catch (Exception error) {
                                availabilityCallbackContext = null;
                                bridge.error(makeError(ERR_LOCATION_SERVICES_FAILED,
                                        "Couldn't enable Location Services, please enable them manually!"));
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            bridge.error(makeError(ERR_LOCATION_SERVICES_FAILED,
                                    "Couldn't enable Location Services, please enable them manually!"));
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOCATION_PROVIDER_REQUEST:
                if (availabilityCallbackContext == null)
                    return;
                if (resultCode == Activity.RESULT_OK)
                    startAvailabilityCheck(availabilityCallbackContext);
                else
                    availabilityCallbackContext.error(makeError(ERR_LOCATION_SERVICES_DECLINED,
                            "User declined enabling Location Services."));
                availabilityCallbackContext = null;
                break;
        }
    }

    /**
     * Any previous helper's receivers are stopped first, so it cannot keep reporting on old
     * callbacks after being replaced. If the new arguments are rejected (null, or a PSK shorter
     * than 8 characters), currentHelper stays null and the helper's message is returned with code
     * 101.
     */
    private void initHelper(CallbackContext bridge, String ssid, String psk) {
        if (currentHelper != null) {
            currentHelper.stopNetworkConnectedCheck();
            currentHelper.stopNetworkAvailableCheck();
            currentHelper = null;
        }

        Context appContext = cordova.getActivity().getApplicationContext();
        try {
            currentHelper = new WifiHelper(appContext, ssid, psk);
            bridge.success();
        } catch (NullPointerException | IllegalArgumentException e) {
            bridge.error(makeError(ERR_INIT_FAILED, e.getMessage()));
        }
    }


    /**
     * Maps the outcome to a number for JavaScript: 0 means connected, 1 means the network was
     * added but the connection should be checked by hand, and -1 covers any other enum value.
     * Failures return code 300 with the exception's message.
     */
    private void connectToNetwork(final CallbackContext bridge) {
        currentHelper.connect(new WifiConnectResult() {
            @Override
            public void onConnectionSuccessful(ManualInteraction manualInteraction) {
                switch (manualInteraction) {
                    case None:
                        bridge.success(0);
                        return;
                    case CheckConnectionManually:
                        bridge.success(1);
                        return;
                }
                bridge.success(-1);
            }

            @Override
            public void onConnectionError(ConnectException e) {
                bridge.error(makeError(ERR_CONNECT_FAILED, e.getMessage()));
            }
        });
    }

    private void startConnectivityCheck(final CallbackContext bridge) {
        currentHelper.startNetworkConnectedCheck(new WifiConnectivityCallback() {
            @Override
            public void onConnectivityChange(boolean connected) {
                // Each broadcast sends true or false; keepCallback lets the same JavaScript
                // callback receive every later change.
                PluginResult progress = new PluginResult(PluginResult.Status.OK, connected);
                progress.setKeepCallback(true);
                bridge.sendPluginResult(progress);
            }
        });
    }

    /**
     * Answers only the stop call itself; the stream's callback gets no final message.
     */
    private void stopConnectivityCheck(CallbackContext bridge) {
        currentHelper.stopNetworkConnectedCheck();
        bridge.success();
    }

    /**
     * Goes on to the location-settings check only if coarse location is already granted. Otherwise
     * it stores the caller and requests the permission, and the answer comes back through
     * onRequestPermissionResult.
     */
    private void requestAvailabilityCheck(final CallbackContext bridge) {
        if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))
            ensureLocationServicesAndStart(bridge);
        else {
            availabilityCallbackContext = bridge;
            cordova.requestPermission(this, COARSE_LOCATION_REQUEST, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * The lint warning is suppressed because every path to this method checks the permission
     * first.
     */
    @SuppressLint("MissingPermission")
    private void startAvailabilityCheck(final CallbackContext bridge) {
        currentHelper.startNetworkAvailableCheck(new WifiAvailableCallback() {
            @Override
            public void onScanCompleted(boolean available) {
                // Sends one true/false per completed scan to the same kept callback.
                PluginResult progress = new PluginResult(PluginResult.Status.OK, available);
                progress.setKeepCallback(true);
                bridge.sendPluginResult(progress);
            }
        });
    }

    /**
     * Unregisters the scan receiver, cancels any pending rescan and acknowledges the stop call.
     */
    private void stopAvailabilityCheck(CallbackContext bridge) {
        currentHelper.stopNetworkAvailableCheck();
        bridge.success();
    }
}
