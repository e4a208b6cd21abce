/*
 * Immutable pair of a step and its status, with value equality over both fields.
 */
package com.galmeto.sysreadoutmonitor.ui.settings;

/** One step, with how far it has got. */
public final class StepState {
    public final ShizukuStep step;
    public final StepStatus status;

    public StepState(ShizukuStep step, StepStatus status) {
        this.step = step;
        this.status = status;
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StepState)) {
            return false;
        }
        StepState stepState = (StepState) other;
        return this.step == stepState.step && this.status == stepState.status;
    }

    @Override // java.lang.Object
    public int hashCode() {
        // Enum hashCode is identity-based in Java, so this hash can differ between runs and must
        // not be stored, though equal states still hash alike within one process.
        return this.status.hashCode() + (this.step.hashCode() * 31);
    }

    @Override // java.lang.Object
    public String toString() {
        return "StepState(step=" + this.step + ", status=" + this.status + ")";
    }
}
