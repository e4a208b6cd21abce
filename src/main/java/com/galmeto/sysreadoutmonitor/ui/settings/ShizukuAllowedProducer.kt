/*
 * Moves the Shizuku check onto the IO dispatcher from a produceState producer and stores the
 * resulting Boolean as the state's value.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the Shizuku check off the main thread and publishes its result. */
internal suspend fun ProduceStateScope<Boolean?>.produceShizukuAllowed() {
    value = withContext(Dispatchers.IO) { shizukuAllowedCheck() }
}
