package de.galtevel.wcla;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a BroadcastReceiver for scanning Wifi-APs. If a callback is set via setCallback, it will trigger callback.onScanCompleted.
 */
class ScanReceiver extends BroadcastReceiver {
    /**
     * Accepts networks whose capabilities mention WPA or WPA2, which are the only kinds
     * ConfigHelper configures.
     */
    private static final Pattern WPA_FILTER = Pattern.compile(".*(WPA|WPA2).*", Pattern.CASE_INSENSITIVE);
    private final String ssid;
    @Nullable
    private WifiManager wifiManager;
    @Nullable
    private WifiAvailableCallback callback;
    private final Handler handler;
    /**
     * Milliseconds between the end of one scan and the start of the next: 15000 ms = 15 s.
     */
    private static final int SCAN_INTERVAL = 15000;

    public ScanReceiver(String ssid) {
        this.ssid = ssid;
        // The Handler binds to the looper of the constructing thread, which must have one.
        handler = new Handler();
    }

    public void setCallback(@NonNull WifiAvailableCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
        // A rescan still pending would otherwise run after a stop, or beside a new start.
        handler.removeCallbacksAndMessages(null);
    }

    @RequiresPermission(allOf = {Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION})
    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null)
            return;

        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Objects.requireNonNull(wifiManager, "Couldn't get WIFI_SERVICE from the system!");
        }

        // Since M, a broadcast can report stale results (a throttled or failed scan). Those are
        // not reported, but the next scan is still scheduled, so the scanning loop goes on.
        if (scanSuccessful(intent)) {
            final List<ScanResult> wifis = wifiManager.getScanResults();
            callback.onScanCompleted(networkFound(wifis, ssid));
        }

        //start next scan
        handler.postDelayed(new Runnable() {
            @SuppressLint("MissingPermission")
            @Override
            public void run() {
                wifiManager.startScan();
            }
        }, SCAN_INTERVAL);
    }

    private static boolean scanSuccessful(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        }
        return true;
    }

    private static boolean networkFound(List<ScanResult> wifis, String ssid) {
        for (ScanResult wifi : wifis) {
            Matcher matcher = WPA_FILTER.matcher(wifi.capabilities);
            boolean encryptedNetwork = matcher.matches();
            // The SSID must match exactly and the network must be WPA-type. An open network with
            // the same name counts as not available.
            if (wifi.SSID.equals(ssid) && encryptedNetwork) {
                return true;
            }
        }
        return false;
    }
}
