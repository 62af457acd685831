/*
 * Connect failure reported when Wi-Fi is off and enabling it fails.
 */
package de.galtevel.wcla;

public class WifiDisabledException extends ConnectException {
    public WifiDisabledException() {
        super("The devices Wifi is off and couldn't be turned on automatically. Turn it on manually!");
    }
}
