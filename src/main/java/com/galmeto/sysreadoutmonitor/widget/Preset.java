/*
 * Value class holding a name and three int colours; two presets are equal only when the name and
 * all three colours match, so presets with the same name but a different accent are distinct.
 */
package com.galmeto.sysreadoutmonitor.widget;


/** A background and the two colours read onto it. */
public final class Preset {
    public final String name;

    public final int background;

    public final int text;

    public final int accent;

    /**
     * name must not be null, because equals and hashCode call methods on it and would throw.
     */
    public Preset(String name, int background, int text, int accent) {
        this.name = name;
        this.background = background;
        this.text = text;
        this.accent = accent;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Preset)) {
            return false;
        }
        Preset preset = (Preset) other;
        return this.name.equals(preset.name) && this.background == preset.background && this.text == preset.text && this.accent == preset.accent;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Mixes the name hash with each colour int in field order, using the same fields as
        // equals, so equal presets always hash alike.
        return Integer.hashCode(this.accent) + (Integer.hashCode(this.text) + (Integer.hashCode(this.background) + this.name.hashCode() * 31) * 31) * 31;
    }

    @Override // java.lang.Object
    public String toString() {
        return "Preset(name=" + this.name + ", background=" + this.background + ", text=" + this.text + ", accent=" + this.accent + ")";
    }
}
