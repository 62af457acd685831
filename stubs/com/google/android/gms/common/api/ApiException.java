// Stand-in for Google Play services (no machine here has it): only what the plugin calls.
package com.google.android.gms.common.api;

/**
 * A failed call to Google Play services, with its status code.
 */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
