/*
 * Stores the array as given, not a copy, so later writes to it are seen here.
 */
package com.galmeto.sysreadoutmonitor.widget;

/** A history line to draw. */
public final class Series {
    public final float[] values;

    public final int maxGap;

    public Series(float[] values, int maxGap) {
        this.values = values;
        this.maxGap = maxGap;
    }
}
