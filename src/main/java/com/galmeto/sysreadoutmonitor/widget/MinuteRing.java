/*
 * Stores a day of samples and reloads it from a fixed layout: an int header, an int 1440, a long
 * last, then 1440 floats, 5776 bytes in all.
 */
package com.galmeto.sysreadoutmonitor.widget;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * One slot per minute for the whole day.
 *
 * Values are NaN where there is no sample.
 */
public final class MinuteRing {
    public final float[] values = new float[1440];

    /**
     * -1 until a file loads; after that, the long read from the file.
     */
    public long last = -1;

    /**
     * 0 after a cleared, rejected or failed read, and 1 once a whole file has loaded.
     */
    public int count;

    public MinuteRing() {
        Arrays.fill(values, Float.NaN);
    }

    /**
     * A file that cannot be read, or has the wrong header, leaves an empty ring, not an error.
     */
    public final void read(BufferedInputStream input) {
        Arrays.fill(values, Float.NaN);
        last = -1;
        count = 0;
        try {
            DataInputStream frame = new DataInputStream(input);

            if (frame.readInt() != 1397902664 || frame.readInt() != 1440) {
                return;
            }

            long last = frame.readLong();

            // Floats go to a scratch array first and are copied only once all 1440 have arrived,
            // so a short stream never leaves a half-filled ring.
            float[] values = new float[1440];

            for (int i = 0; i < 1440; i++) {
                values[i] = frame.readFloat();
            }

            System.arraycopy(values, 0, this.values, 0, 1440);

            this.last = last;
            count = 1;
        } catch (IOException e) {
            Arrays.fill(values, Float.NaN);
            last = -1;
        }
    }
}
