/*
 * Receives the single outcome of a connect call: success, or its failure.
 */
package de.galtevel.wcla;

public interface WifiConnectResult {
    void onConnectionSuccessful(ManualInteraction manualInteraction);
    void onConnectionError(ConnectException e);
}
