// Stand-in for Google Play services (no machine here has it): only what the plugin calls.
package com.google.android.gms.location;

/**
 * The location requests whose settings SettingsClient checks; all of them need the network
 * provider.
 */
public class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static class Builder {
        /**
         * The request is dropped here, unlike Play services.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
