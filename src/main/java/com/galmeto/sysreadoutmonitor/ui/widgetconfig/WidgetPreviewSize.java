/*
 * Singleton with no members; INSTANCE is the one shared object.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig;

public final class WidgetPreviewSize {
    public static final WidgetPreviewSize INSTANCE = new WidgetPreviewSize();
}
