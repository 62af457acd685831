package de.galtevel.wcla;

/**
 * done is true while the target SSID is the connected active network.
 */
public interface WifiConnectivityCallback {
    void onConnectivityChange(boolean done);
}
