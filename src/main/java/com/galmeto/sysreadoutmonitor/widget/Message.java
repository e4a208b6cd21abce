/*
 * Each text pairs a state with a tap hint, separated by a middle dot.
 */
package com.galmeto.sysreadoutmonitor.widget;

/** What a blank widget says. */
public enum Message {
    BACKGROUND_PERMISSION("widgets need background consent \u00b7 tap to allow"),
    OFF("widgets are off \u00b7 tap to switch on"),
    PAUSED("widgets paused \u00b7 tap to open SR Monitor");

    public final String text;

    Message(String text) {
        this.text = text;
    }
}
