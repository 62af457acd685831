// Stand-in for Google Play services (no machine here has it): only what the plugin calls.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * A failure that the user can mend: here, location switched off, mended in the system's location
 * settings screen.
 */
public class ResolvableApiException extends ApiException {
    public ResolvableApiException(int statusCode, String message) {
        super(statusCode, message);
    }

    /**
     * Opens the location settings screen; its answer comes back through the activity's
     * onActivityResult with requestCode.
     */
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
