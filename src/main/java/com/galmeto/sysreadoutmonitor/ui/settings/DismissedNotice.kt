/*
 * Maps one of three fixed dismissal reasons to a message, stores it as a Notice on the view model,
 * then clears the stored reason so the notice shows once.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

// Tells the user on the settings screen why a notification option switched
// itself off: it was swiped away, or notifications are blocked.
internal fun dismissedNotice(dismissed: String, model: SettingsViewModel) {
    val text = when (dismissed) {
        "readout" -> "You swiped the permanent readout away, so it is off."
        "status" -> "You swiped the status-bar value away, so it is off."
        "blocked" -> "Notifications are blocked, so the status-bar value and the readout are off."
        else -> null
    }
    // Unknown reasons leave the current notice untouched.
    if (text != null) {
        model._notice.value = Notice(text, null)
        model.update { it.copy(dismissedNotice = null) }
    }
}
