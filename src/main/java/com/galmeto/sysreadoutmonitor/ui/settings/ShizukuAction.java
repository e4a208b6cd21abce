/*
 * Each action a Shizuku setup control can offer carries its own label text, read from label when
 * it is shown.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

public enum ShizukuAction {
    INSTALL("Get Shizuku"),
    UPDATE("Update Shizuku"),
    OPEN_APP("Open Shizuku"),
    ALLOW("Allow"),
    GRANT_ACCESS("Switch on"),
    RESTART_HELPER("Restart helper");

    public final String label;

    ShizukuAction(String label) {
        this.label = label;
    }
}
