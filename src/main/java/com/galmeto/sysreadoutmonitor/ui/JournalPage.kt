/*
 * The launcher's Events and DNS pages: the journal's events, newest first, one line each with its
 * time, source and text, in the page's text style. With "Hide sensitive events" on, a sensitive
 * event shows as a placeholder line until it is tapped, and a tap reveals that one event.
 */
package com.galmeto.sysreadoutmonitor.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.galmeto.sysreadoutmonitor.monitor.JournalEvent
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT)

/** One line per event of [events]; sensitive ones stay hidden until tapped while [hideRisky]. */
@Composable
fun JournalLines(events: List<JournalEvent>, hideRisky: Boolean, style: TextStyle) {
    val revealed = remember { mutableStateSetOf<JournalEvent>() }
    for (event in events) {
        val head = TIME.format(Instant.ofEpochMilli(event.at).atZone(ZoneId.systemDefault())) + " " + event.title
        if (event.sensitive && hideRisky && event !in revealed) {
            Text("$head  (hidden, tap to show)", Modifier.clickable { revealed += event }, style = style)
        } else {
            Text("$head  ${event.text}", style = style)
        }
    }
}
