// Stand-in for Google Play services (no machine here has it): only what the plugin calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

/**
 * Checks the device's location settings with LocationManager.
 */
public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Satisfied when location is on and the network provider is enabled. Where the device has a
     * network provider the user can switch on, the failure is resolvable; else it is not.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // The request is ignored here, unlike Play services, which checks what its location
        // requests need.
        if (!locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            return new Task<>(null, new ApiException(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE,
                    "The device has no network location provider"));
        if (!locationManager.isLocationEnabled() || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return new Task<>(null, new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    "Location or its network provider is off"));
        return new Task<>(new LocationSettingsResponse(), null);
    }
}
