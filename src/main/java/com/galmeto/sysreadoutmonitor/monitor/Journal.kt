/*
 * The event journal: the last events of the switched-on sources, newest first, held in memory only
 * (nothing is written to disk), and the server names the DNS monitor saw, by address, so that
 * connections can be named.
 */
package com.galmeto.sysreadoutmonitor.monitor

import android.content.Context
import com.galmeto.sysreadoutmonitor.SrmApp
import com.galmeto.sysreadoutmonitor.ui.settings.JournalSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** One journal entry; [source] null is logcat. */
data class JournalEvent(val at: Long, val source: JournalSource?, val text: String, val sensitive: Boolean) {
    /** The source's name as the settings show it. */
    val title: String get() = source?.title ?: "Logcat"
}

/** The app process's one journal. */
object Journal {
    private const val CAP = 500
    private const val NAMES_CAP = 1000

    private val _events = MutableStateFlow<List<JournalEvent>>(emptyList())

    /** The last [CAP] events, newest first. */
    val events: StateFlow<List<JournalEvent>> = _events

    /** Server name by address, from DNS answers; the eldest go first past [NAMES_CAP]. */
    private val names = object : LinkedHashMap<String, String>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > NAMES_CAP
    }

    /** Adds an event now, when the settings are read and [source]'s switch (logcat's for null) is on. */
    fun record(context: Context, source: JournalSource?, text: String, sensitive: Boolean) {
        val p = SrmApp.of(context).prefs.value ?: return
        if (!(source?.setting?.get(p) ?: p.evLogcat)) return
        val event = JournalEvent(System.currentTimeMillis(), source, text, sensitive)
        _events.update { (listOf(event) + it).take(CAP) }
    }

    /** Remembers that a lookup of [name] answered [address]. */
    fun remember(address: String, name: String) { synchronized(names) { names[address] = name } }

    /** The name a DNS lookup gave [address], or null. */
    fun nameOf(address: String): String? = synchronized(names) { names[address] }
}
