/*
 * What a notification shows on the lock screen: nothing, what the phone's setting says, or all.
 */
package com.galmeto.sysreadoutmonitor.data

enum class ReadoutLock { HIDE, SYSTEM, SHOW }
