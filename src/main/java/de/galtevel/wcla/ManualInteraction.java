/*
 * Tells a successful connect apart from one that still needs a manual check.
 */
package de.galtevel.wcla;

public enum ManualInteraction {
    None,
    CheckConnectionManually
}
