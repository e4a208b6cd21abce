package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import com.galmeto.sysreadoutmonitor.monitor.ShizukuState

/**
 * State for the Shizuku sheet. [isSui] says the running service is Sui;
 * [onAction] handles the sheet's action.
 */
class ShizukuSheetState(
    val state: ShizukuState?,
    val isSui: Boolean,
    val accessMissing: Boolean,
    val onAction: (Any?) -> Any?,
)
