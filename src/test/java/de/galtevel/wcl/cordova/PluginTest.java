/*
 * Drives Plugin's actions end to end under Robolectric, with a real CordovaActivity hosting it and
 * Robolectric shadows of the Wi-Fi, connectivity and location services supplying the device state.
 * Each test calls run, which executes an action and drains the main looper. Bridge then holds
 * whatever the plugin sent back by then. Later callbacks, such as watch reports, keep landing in
 * the same Bridge. The helpers change the shadowed state and fire the broadcasts or activity
 * results the plugin listens for.
 */
package de.galtevel.wcl.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each action through Plugin as a Cordova app hosts it: a CordovaActivity hands its
 * CordovaInterface to the plugin and forwards permission and activity results to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private static final String SSID = "HomeNet";
    private static final String PSK = "secret-key";
    /**
     * A string result reaches PluginResult's message JSON-encoded, so success compares against the
     * quoted form.
     */
    private static final String OK = "\"OK\"";
    /**
     * Tests idle this long after changing scan results and expect at least one further
     * availability report within it.
     */
    private static final Duration PAST_SCAN_INTERVAL = Duration.ofSeconds(16);

    public static class HostActivity extends CordovaActivity {
        void host(Plugin plugin) {
            // Handing over the activity's own cordovaInterface routes the plugin's permission
            // requests and startActivityForResult calls back through this activity's callbacks,
            // which the permission and settings tests rely on.
            plugin.privateInitialize("WCL", cordovaInterface, null, preferences);
        }
    }

    /** Records each result as its message, or as "error CODE". */
    private static class Bridge extends CallbackContext {
        final List<String> results = new ArrayList<>();

        Bridge() {
            // The web view can be null because sendPluginResult is overridden and never reaches
            // it.
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            try {
                // getStatus returns an int, hence the ordinal; an error's message is a JSON object
                // whose "code" is kept.
                results.add(result.getStatus() == PluginResult.Status.OK.ordinal() ? result.getMessage()
                        : "error " + new JSONObject(result.getMessage()).getInt("code"));
            } catch (Exception e) {
                // A malformed error payload fails the test instead of being silently dropped.
                throw new AssertionError(e);
            }
        }
    }

    private HostActivity activity;
    private Plugin plugin;
    private WifiManager wifiManager;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // setup() runs the activity's lifecycle through to resumed, so the fields passed in host
        // exist first.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        plugin = new Plugin();
        activity.host(plugin);
        // Taken from the application context, as Android expects for WIFI_SERVICE.
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private Bridge run(String action, Object... args) throws Exception {
        Bridge bridge = new Bridge();
        // False would mean the action name is unknown. Idling afterwards runs anything posted to
        // the main looper, such as Task listeners, so results are in before returning.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), bridge));
        shadowOf(Looper.getMainLooper()).idle();
        return bridge;
    }

    private Bridge init() throws Exception {
        return run("init", SSID, PSK);
    }

    private void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void scanFinds(ScanResult... results) {
        shadowOf(wifiManager).setScanResults(Arrays.asList(results));
    }

    private static ScanResult network(String ssid, String capabilities) {
        // Only ssid and capabilities vary; the BSSID, 2412 MHz frequency and -50 dBm level are
        // fixed.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", capabilities, 2412, -50);
    }

    private void connectedTo(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sets an active connected Wi-Fi network with this SSID, then broadcasts
        // CONNECTIVITY_ACTION so the plugin re-reads it once the looper idles.
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantLocation(boolean locationOn) {
        // Enables the network provider too, because SettingsClient fails whenever it is off. With
        // locationOn false the check fails resolvably and the plugin opens the settings screen.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager).setLocationEnabled(locationOn);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void answerSettingsScreen(int resultCode) {
        // The settings screen must have been started through
        // ResolvableApiException.startResolutionForResult; receiveResult feeds resultCode back to
        // onActivityResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, resultCode, null);
    }

    @Test
    public void initValidatesAndGatesTheOtherActions() throws Exception {
        assertEquals(List.of("error 100"), run("connect").results);
        // A five-character key is refused with 101. The failed init leaves the plugin
        // uninitialised, so start_availability still gets 100.
        assertEquals(List.of("error 101"), run("init", SSID, "short").results);
        assertEquals(List.of("error 100"), run("start_availability").results);
        assertEquals(List.of(OK), init().results);
    }

    @Test
    public void connectConfiguresTheNetwork() throws Exception {
        init();
        // The added network carries the SSID and key in quotes and WPA-PSK as its only checked key
        // management.
        assertEquals(List.of("0"), run("connect").results);
        WifiConfiguration configured = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"" + SSID + "\"", configured.SSID);
        assertEquals("\"" + PSK + "\"", configured.preSharedKey);
        assertTrue(configured.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertFalse(configured.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
    }

    @Test
    public void connectFailsWhenWifiStaysOffOrTheNetworkCantBeAdded() throws Exception {
        init();
        wifiManager.setWifiEnabled(false);
        shadowOf(wifiManager).setWifiModifiable(false);
        // Wi-Fi is off and cannot be switched on, so connect fails with 300; a failing addNetwork
        // yields the same code.
        assertEquals(List.of("error 300"), run("connect").results);

        shadowOf(wifiManager).setWifiModifiable(true);
        shadowOf(wifiManager).setAddNetworkFailure();
        assertEquals(List.of("error 300"), run("connect").results);
    }

    @Test
    public void connectivityIsReportedUntilStopped() throws Exception {
        init();
        Bridge watch = run("start_connectivity");
        connectedTo(SSID);
        connectedTo("OtherNet");
        assertEquals(List.of(OK), run("stop_connectivity").results);
        connectedTo(SSID);
        // start_connectivity adds nothing itself: the matching SSID gives true, another gives
        // false, and after stop_connectivity nothing more arrives.
        assertEquals(List.of("true", "false"), watch.results);
    }

    @Test
    public void availabilityIsReportedForEachScanUntilStopped() throws Exception {
        init();
        grantLocation(true);
        scanFinds(network(SSID, "[WPA2-PSK-CCMP][ESS]"));
        // The scan already holding a WPA2 network named SSID yields true at start. The next scan
        // has SSID only open and a secured SSID2, which yields false.
        Bridge watch = run("start_availability");
        scanFinds(network(SSID, "[ESS]"), network(SSID + "2", "[WPA2-PSK-CCMP][ESS]"));
        idleFor(PAST_SCAN_INTERVAL);
        assertEquals(List.of(OK), run("stop_availability").results);
        idleFor(PAST_SCAN_INTERVAL);
        assertEquals(List.of("true", "false"), watch.results);
    }

    @Test
    public void availabilityGoesOnAfterAStaleScan() throws Exception {
        init();
        grantLocation(true);
        Bridge watch = run("start_availability");
        // A broadcast marked not updated yields no report and does not end the watch. The later
        // scan with a WPA-TKIP network named SSID still reports true.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        scanFinds(network(SSID, "[WPA-PSK-TKIP][ESS]"));
        idleFor(PAST_SCAN_INTERVAL);
        assertEquals(List.of("true"), watch.results);
    }

    @Test
    public void availabilityAsksForPermissionAndLocation() throws Exception {
        init();
        Bridge refused = run("start_availability");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying the permission request the plugin made ends that call with 200.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("error 200"), refused.results);

        grantLocation(false);
        Bridge declined = run("start_availability");
        // Permission is held now but location is off, so the settings screen opens; cancelling it
        // gives 201.
        answerSettingsScreen(Activity.RESULT_CANCELED);
        assertEquals(List.of("error 201"), declined.results);

        scanFinds(network(SSID, "[WPA2-PSK-CCMP][ESS]"));
        Bridge accepted = run("start_availability");
        // Location is switched on before answering OK. The extra idle lets the re-check's Task
        // listener run, and it reports true from the current scan.
        shadowOf(locationManager).setLocationEnabled(true);
        answerSettingsScreen(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("true"), accepted.results);

        shadowOf(locationManager).removeProvider(LocationManager.NETWORK_PROVIDER);
        // Without a network provider SettingsClient fails with a non-resolvable ApiException,
        // giving 202 and no settings screen.
        assertEquals(List.of("error 202"), run("start_availability").results);
    }

    @Test
    public void canActionsSucceedAndStopEndsBothWatches() throws Exception {
        // The can_ actions answer OK even before init, while an unknown action makes execute
        // return false.
        assertEquals(List.of(OK), run("can_connectivity").results);
        assertEquals(List.of(OK), run("can_availability").results);
        assertFalse(plugin.execute("unknown", new JSONArray(), new Bridge()));

        init();
        grantLocation(true);
        Bridge connectivity = run("start_connectivity");
        Bridge availability = run("start_availability");
        // onStop ends both watches, so the later connectivity change and scan report nothing.
        plugin.onStop();
        connectedTo(SSID);
        scanFinds(network(SSID, "[WPA2-PSK-CCMP][ESS]"));
        idleFor(PAST_SCAN_INTERVAL);
        assertEquals(List.of(), connectivity.results);
        assertEquals(List.of(), availability.results);
    }
}
