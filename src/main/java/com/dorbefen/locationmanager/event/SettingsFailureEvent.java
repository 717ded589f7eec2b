/*
 * An immutable header and message, carried together as one event object.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String header;
    public final String message;

    public SettingsFailureEvent(String header, String message) {
        this.header = header;
        this.message = message;
    }
}
