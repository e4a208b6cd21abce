/*
 * Two stages of confirming a widget setup: saving, or asking consent.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig;

public enum ConfirmStep {
    SAVE,
    ASK_CONSENT
}
