/*
 * Connect failure used when the saved network cannot be removed or the new one cannot be added.
 */
package de.galtevel.wcla;

public class ConfigOverrideException extends ConnectException {
    public ConfigOverrideException() {
        super("Couldn't change the current network configuration, because it wasn't created by the App. Remove it manually and try again");
    }
}
