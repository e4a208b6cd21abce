/*
 * SrmWidget subclass with no members of its own; all behaviour is inherited.
 */
package com.galmeto.sysreadoutmonitor.widget;

public final class GaugeWidget extends SrmWidget {
}
