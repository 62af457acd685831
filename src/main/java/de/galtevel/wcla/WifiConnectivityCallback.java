package de.galtevel.wcla;

/**
 * connected is true while the target SSID is the connected active network.
 */
public interface WifiConnectivityCallback {
    void onConnectivityChange(boolean connected);
}
