/*
 * Singleton with no members; INSTANCE is the one shared object.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig;

public final class WidgetConfigText {
    public static final WidgetConfigText INSTANCE = new WidgetConfigText();
}
