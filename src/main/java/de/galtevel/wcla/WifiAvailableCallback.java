/*
 * Receives one result per completed scan: whether the target WPA network was seen.
 */
package de.galtevel.wcla;

public interface WifiAvailableCallback {
    void onScanCompleted(boolean available);
}
