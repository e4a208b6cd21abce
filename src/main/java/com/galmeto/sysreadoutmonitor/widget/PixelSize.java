/*
 * Value holder for a box's pixel width and height and the scale behind them; two sizes are equal
 * only when all three match.
 */
package com.galmeto.sysreadoutmonitor.widget;


/** What a content box spans in the render's own pixels. */
public final class PixelSize {
    public final int width;

    public final int height;

    public final float scale;

    /**
     * Scale comes first here, unlike the field order, so calls must pass (scale, width, height).
     */
    public PixelSize(float scale, int width, int height) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PixelSize)) {
            return false;
        }
        PixelSize pixelSize = (PixelSize) other;
        // Float.compare counts NaN equal to NaN and 0.0f unequal to -0.0f, and Float.hashCode
        // agrees, so equal sizes hash alike.
        return this.width == pixelSize.width && this.height == pixelSize.height && Float.compare(this.scale, pixelSize.scale) == 0;
    }

    @Override // java.lang.Object
    public int hashCode() {
        return Float.hashCode(this.scale) + (Integer.hashCode(this.height) + Integer.hashCode(this.width) * 31) * 31;
    }

    @Override // java.lang.Object
    public String toString() {
        return "PixelSize(width=" + this.width + ", height=" + this.height + ", scale=" + this.scale + ")";
    }
}
