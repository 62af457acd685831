// Stand-in for Google Play services (no machine here has it): only what the plugin calls.
package com.google.android.gms.location;

/**
 * How precisely location is wanted. The one priority here, low power, is served by the network
 * provider, which is what SettingsClient checks.
 */
public class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is ignored in this stub, unlike Play services, which keeps it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
