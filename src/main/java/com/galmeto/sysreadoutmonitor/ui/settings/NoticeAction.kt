/*
 * The action a settings notice's snackbar button takes.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

enum class NoticeAction { NOTIFICATION_SETTINGS }
