package de.galtevel.wcla;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import java.util.Objects;

/**
 * Reports, on every connectivity broadcast, whether the active network is connected and the
 * current wifi is the target SSID.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Strips one leading and one trailing quote. For example, "\"MyNet\"" becomes "MyNet", which
     * can then be compared with the bare ssid.
     */
    public static final String RegexStripQuotes = "^\"|\"$";
    @Nullable
    private WifiConnectivityCallback callback;
    private final String ssid;
    @Nullable
    private ConnectivityManager connectivityManager;
    @Nullable
    private WifiManager wifiManager;

    public ConnectivityReceiver(String ssid) {
        this.ssid = ssid;
    }

    public void setCallback(@Nullable WifiConnectivityCallback connectivityCallback) {
        callback = connectivityCallback;
    }

    public void clearCallback() {
        callback = null;
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE})
    @Override
    public void onReceive(Context context, Intent intent) {
        // With no callback there is nothing to report, so system services are not even fetched.
        if (callback == null)
            return;

        Context appContext = context.getApplicationContext();
        // System services are fetched lazily and cached for later broadcasts.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE); //unlikely to fail
            Objects.requireNonNull(connectivityManager, "Couldn't get CONNECTIVITY_SERVICE from the system!");
        }
        if (wifiManager == null) {
            wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE); //unlikely to fail
            Objects.requireNonNull(wifiManager, "Couldn't get WIFI_SERVICE from the system!");
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        callback.onConnectivityChange(networkConnected(networkInfo, wifiInfo, ssid));
    }

    /**
     * Checks if the active network is connected and the current Wifi is targetSSID.
     *
     * @param network    the network to check
     * @param wifiInfo   the current ssid to check
     * @param targetSSID the SSID that should be connected.
     * @return true, if network is connected and wifiInfo names targetSSID, otherwise false.
     */
    private static boolean networkConnected(@Nullable NetworkInfo network, @Nullable WifiInfo wifiInfo, String targetSSID) {
        if (network == null || wifiInfo == null)
            return false; //no permission, or no info about the network available (e.g. wifi disabled)
        if (!network.isConnected())
            return false; //no connection (anymore)
        // getSSID reports a quoted name when the SSID decodes as UTF-8. Without the strip, the
        // comparison with the unquoted target would never match.
        String ssid = wifiInfo.getSSID().replaceAll(ConnectivityReceiver.RegexStripQuotes, "");
        return ssid.equals(targetSSID);
    }
}
