/*
 * Adapts an optional ShizukuBridge into a stream of state arrays for a flow builder.
 */
package com.galmeto.sysreadoutmonitor.data

import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Emits the bridge's state updates, skipping the state's current value.
 */
internal suspend fun FlowCollector<Any>.collectBridgeState(bridge: ShizukuBridge?) {
    // With no bridge, emits a single empty array and then completes instead of waiting.
    emitAll(bridge?.state?.drop(1) ?: flowOf(intArrayOf()))
}
