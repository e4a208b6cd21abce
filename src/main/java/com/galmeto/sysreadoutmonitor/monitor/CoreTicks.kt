package com.galmeto.sysreadoutmonitor.monitor

/** Cumulative jiffies of one core from /proc/stat: all of them, and those not idle or waiting. */
data class CoreTicks(val total: Long, val busy: Long)
