/*
 * Each status carries the one-word label shown for a step.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

/** Where a step stands. */
public enum StepStatus {
    DONE("Done"),
    NEXT("Next"),
    LOCKED("Locked");

    public final String word;

    StepStatus(String word) {
        this.word = word;
    }
}
