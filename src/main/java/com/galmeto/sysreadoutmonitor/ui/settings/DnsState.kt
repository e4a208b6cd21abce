/*
 * The DNS monitor as the settings show it: text stands alone, summary follows "DNS monitor".
 */
package com.galmeto.sysreadoutmonitor.ui.settings

enum class DnsState(val text: String, val summary: String) {
    OFF("Off", "off"),
    RUNNING("Running", "running"),
    NOT_RUNNING("Switched on, not running", "on, not running"),
}
