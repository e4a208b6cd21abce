/*
 * Pairs an access item with whether it is granted and blocked forever.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

data class AccessRow(
    val item: AccessItem,
    val granted: Boolean,
    val permanent: Boolean,
)
