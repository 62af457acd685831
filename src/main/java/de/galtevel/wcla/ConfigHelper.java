/*
 * Builds the WPA/WPA2-PSK WifiConfiguration used to join a network, and finds the id of an already
 * saved network with the same SSID so it can be replaced.
 */
package de.galtevel.wcla;

import android.Manifest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.annotation.RequiresPermission;

import java.util.List;

class ConfigHelper {
    /**
     * Only static helpers, so no instances are made.
     */
    private ConfigHelper() {

    }

    public static WifiConfiguration createWifiConfiguration(String ssid, String psk) {
        WifiConfiguration configuration = new WifiConfiguration();

        // WifiConfiguration expects text SSIDs and passphrases wrapped in double quotes, e.g. Home
        // becomes "Home" with the quotes included.
        configuration.SSID = "\"" + ssid + "\"";
        configuration.preSharedKey = "\"" + psk + "\"";

        configuration.status = WifiConfiguration.Status.ENABLED;
        // Each bit set is cleared before its values are set, so only the listed key management,
        // protocols and ciphers are allowed.
        configuration.allowedKeyManagement.clear();
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        configuration.allowedProtocols.clear();
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        configuration.allowedGroupCiphers.clear();
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        return configuration;
    }

    @RequiresPermission(Manifest.permission.ACCESS_WIFI_STATE)
    public static int findNetworkId(WifiManager manager, WifiConfiguration config) {
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration configuration : configs) {
                if (configuration.SSID.equals(config.SSID))
                    return configuration.networkId;
            }
        }
        return -1;
    }
}
