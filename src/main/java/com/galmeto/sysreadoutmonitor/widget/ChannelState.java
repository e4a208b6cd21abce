/*
 * Four channel states; Companion holds a single WidgetDraw, created when the enum initialises.
 */
package com.galmeto.sysreadoutmonitor.widget;

public enum ChannelState {
    OK,
    APP_BLOCKED,
    HIDDEN,
    MISSING;

    public static final WidgetDraw Companion = WidgetDraw.INSTANCE;

}
