/*
 * Value pair of width and height, compared by both fields.
 */
package com.galmeto.sysreadoutmonitor.widget;

/** The dimensions a record was rendered for, in dp. UNKNOWN is zero by zero. */
public final class SizeDp {
    /**
     * Equality is by value, so any new SizeDp(0, 0) equals UNKNOWN; test with equals, since ==
     * only matches this one instance.
     */
    public static final SizeDp UNKNOWN = new SizeDp(0, 0);

    public final int width;

    public final int height;

    public SizeDp(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SizeDp)) {
            return false;
        }
        SizeDp sizeDp = (SizeDp) other;
        return this.width == sizeDp.width && this.height == sizeDp.height;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Uses the same fields as equals, so equal sizes hash alike: (3, 4) hashes to 3*31+4 = 97.
        return Integer.hashCode(this.height) + (Integer.hashCode(this.width) * 31);
    }

    @Override // java.lang.Object
    public String toString() {
        return "SizeDp(width=" + this.width + ", height=" + this.height + ")";
    }
}
