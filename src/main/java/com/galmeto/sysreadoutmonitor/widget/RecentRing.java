/*
 * times and values share indexes; callers must keep start and size within the 512 slots.
 */
package com.galmeto.sysreadoutmonitor.widget;

/** A ring of recent samples: their times and values. */
public final class RecentRing {
    public final long[] times = new long[512];

    public final float[] values = new float[512];

    public int size;

    public int start;
}
