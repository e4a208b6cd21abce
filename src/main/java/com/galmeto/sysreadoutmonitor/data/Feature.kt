/*
 * The three features that run in the background service and need the user's consent first.
 */
package com.galmeto.sysreadoutmonitor.data

import java.util.Locale

enum class Feature {
    WIDGETS, STATUS_BAR, READOUT;

    /** The form used in intents and saved navigation state; AccessReader.feature reads it back. */
    val wire: String get() = name.lowercase(Locale.ROOT)
}
