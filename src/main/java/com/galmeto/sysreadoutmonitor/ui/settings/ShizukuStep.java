/*
 * Each step carries the title shown for it; because the order follows declaration, a new step must
 * be inserted where it falls.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

/** The four steps to set up Shizuku, in the order a person does them. */
public enum ShizukuStep {
    INSTALL("Install Shizuku"),
    START("Start Shizuku"),
    ALLOW("Allow SR Monitor"),
    ACCESS("Usage and notification access through Shizuku");

    public final String title;

    ShizukuStep(String title) {
        this.title = title;
    }
}
