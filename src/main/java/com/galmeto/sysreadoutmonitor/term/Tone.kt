/*
 * How a reading stands: fine, worth a look, or critical. Widgets colour values green, orange or
 * red by it.
 */
package com.galmeto.sysreadoutmonitor.term

enum class Tone { OK, WARN, CRIT }
