// Stand-in for Google Play services (no machine here has it): only what the plugin calls.
package com.google.android.gms.location;

/**
 * The answer of a satisfied settings check.
 */
public class LocationSettingsResponse {
}
