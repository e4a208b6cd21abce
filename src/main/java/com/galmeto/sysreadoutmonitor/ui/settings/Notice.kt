package com.galmeto.sysreadoutmonitor.ui.settings

/** A notice line. [action] may be null when there is nothing to act on. */
data class Notice(val text: String, val action: NoticeAction?)
