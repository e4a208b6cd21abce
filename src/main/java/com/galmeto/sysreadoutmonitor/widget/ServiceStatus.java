/*
 * OFF and NOT_RUNNING are separate constants, so a widget can tell them apart.
 */
package com.galmeto.sysreadoutmonitor.widget;

/** Where the metric service stands, seen from a widget. */
public enum ServiceStatus {
    OFF,
    RUNNING,
    NOT_RUNNING,
}
