/*
 * Connects to one WPA/WPA2 network and watches whether it is reachable or connected, using a fixed
 * SSID and PSK. connect switches Wi-Fi on if needed, replaces any saved configuration with the
 * same SSID, adds the new one, and reports through WifiConnectResult. The start methods attach a
 * callback to one of two receivers that are created once per helper and register them on the
 * context. The stop methods unregister them and clear the callback, and they may be called even if
 * nothing was started.
 */
package de.galtevel.wcla;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import java.util.Objects;

public class WifiHelper {
    /**
     * Minimum length of a WPA passphrase.
     */
    private static final int MIN_PSK_LENGTH = 8;
    private final Context context;
    private final String ssid;
    private final String psk;
    private final WifiManager wifiManager;
    /**
     * Each receiver is created once and filters on this helper's SSID, then reused on every start
     * and stop.
     */
    private final ScanReceiver scanReceiver;
    private final ConnectivityReceiver connectivityReceiver;

    /**
     * @param context Context used to reach the system services.
     * @param ssid    SSID of the Wifi we would like to connect to.
     * @param psk     PSK of the Wifi. The current supported authentication types are WPA or WPA2.
     * @throws NullPointerException     If ssid OR psk is null.
     * @throws IllegalArgumentException If the given psk is less than 8 characters long.
     */
    public WifiHelper(Context context, @NonNull String ssid, @NonNull String psk) {
        // Checked here as well, because the annotations alone do not stop null at runtime.
        if (psk == null || ssid == null)
            throw new NullPointerException("Null-values are not allowed for SSID or PSK!");
        if (psk.length() < MIN_PSK_LENGTH)
            throw new IllegalArgumentException("The PSK must be at least " + MIN_PSK_LENGTH + " characters long!");
        this.context = context;
        this.ssid = ssid;
        this.psk = psk;
        this.scanReceiver = new ScanReceiver(ssid);
        this.connectivityReceiver = new ConnectivityReceiver(ssid);

        // Taken from the application context so the manager does not hold the caller's context.
        wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Objects.requireNonNull(wifiManager, "Couldn't get WIFI_SERVICE from the system!");
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE})
    public void connect(WifiConnectResult result) {
        //Turn on WiFi, if off
        if (!wifiManager.isWifiEnabled()) {
            // If Wi-Fi cannot be switched on, connect stops here with WifiDisabledException.
            boolean success = wifiManager.setWifiEnabled(true);
            if (!success) {
                result.onConnectionError(new WifiDisabledException());
                return;
            }
        }

        //Remove network, if already known/configured
        WifiConfiguration newConfiguration = ConfigHelper.createWifiConfiguration(ssid, psk);
        // -1 means no saved network uses this quoted SSID, so nothing needs removing.
        int foundNetwork = ConfigHelper.findNetworkId(wifiManager, newConfiguration);
        if (foundNetwork != -1) {
            // A saved network that cannot be removed blocks the new configuration, so connect ends
            // with ConfigOverrideException.
            boolean success = wifiManager.removeNetwork(foundNetwork);
            if (!success) {
                result.onConnectionError(new ConfigOverrideException());
                return;
            }
        }

        //Add network and connect
        int netID = wifiManager.addNetwork(newConfiguration);
        // addNetwork returns -1 when the configuration was not saved.
        if (netID == -1) {
            result.onConnectionError(new ConfigOverrideException());
        } else {
            // true asks the system to connect to this network and disable the others. A false
            // result still counts as success, because the network is saved, but the caller is
            // asked to check the connection by hand.
            boolean success = wifiManager.enableNetwork(netID, true);
            if (success)
                result.onConnectionSuccessful(ManualInteraction.None);
            else
                result.onConnectionSuccessful(ManualInteraction.CheckConnectionManually);
        }
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE})
    public void startNetworkConnectedCheck(WifiConnectivityCallback callback) {
        // The callback is set before registering, because the receiver ignores broadcasts while
        // its callback is null.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver.setCallback(callback);
        context.registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver was never registered;
     * catching it lets initHelper and onStop call this at any time.
     */
    public void stopNetworkConnectedCheck() {
        try {
            context.unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ignored) {
            //Happens when trying to unregister without registering first
        }
        connectivityReceiver.clearCallback();
    }

    @RequiresPermission(allOf = {Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void startNetworkAvailableCheck(WifiAvailableCallback callback) {
        // The callback is set before registering for the same reason as above; after that,
        // startScan triggers the first scan, and the receiver schedules each later one.
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        scanReceiver.setCallback(callback);
        context.registerReceiver(scanReceiver, intentFilter);

        wifiManager.startScan();
    }

    public void stopNetworkAvailableCheck() {
        try {
            context.unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException ignored) {
            //Happens when trying to unregister without registering first
        }
        // This also cancels a rescan that is still pending, so none runs after the stop.
        scanReceiver.clearCallback();
    }
}
