/*
 * Checked base for connect failures; its message is passed on as the error text.
 */
package de.galtevel.wcla;

public class ConnectException extends Exception {
    public ConnectException(String errorMessage) {
        super(errorMessage);
    }
}
