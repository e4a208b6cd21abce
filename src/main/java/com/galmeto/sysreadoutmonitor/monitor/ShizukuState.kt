/*
 * Where the Shizuku session stands, in the order of setup progress; the settings and the widget
 * configuration read the ordinals.
 */
package com.galmeto.sysreadoutmonitor.monitor

enum class ShizukuState { OFF, NOT_INSTALLED, NOT_RUNNING, TOO_OLD, NOT_ALLOWED, CONNECTING, FAILING, READY }
