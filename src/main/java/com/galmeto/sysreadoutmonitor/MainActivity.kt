/*
 * The launcher activity: the readout pages in the user's order without the hidden ones, and the
 * gear that opens the settings. It opens on the page a widget tap names (the PAGE extra), else on
 * the last page when "Open on the last page" is on, else on the first page. Each page lists its
 * readings in the Hack font at the chosen text size, refreshed every refresh interval. The Events
 * and DNS pages show the journal, the Shell page runs commands, and a tap on another page's command
 * line runs that command on the Shell page.
 */
package com.galmeto.sysreadoutmonitor

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galmeto.sysreadoutmonitor.monitor.Journal
import com.galmeto.sysreadoutmonitor.monitor.JournalPoller
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.ui.Breeze
import com.galmeto.sysreadoutmonitor.ui.Hack
import com.galmeto.sysreadoutmonitor.ui.JournalLines
import com.galmeto.sysreadoutmonitor.ui.ShellPage
import com.galmeto.sysreadoutmonitor.ui.settings.AccessReader
import com.galmeto.sysreadoutmonitor.ui.settings.JournalSource
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsNavAction
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsTheme
import com.galmeto.sysreadoutmonitor.ui.settingsIcon
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.MetricReader
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /** The page a widget tap asked for; consumed once the pages are known. */
    private val asked = mutableStateOf<String?>(null)

    /** The Shell page's transcript and field; they last as long as the activity. */
    private val shell = ShellPage()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        asked.value = intent.getStringExtra(PAGE)
        val app = SrmApp.of(this)
        val reader = MetricReader(this)
        setContent {
            SettingsTheme {
                val prefs by app.prefs.collectAsState()
                val p = prefs ?: return@SettingsTheme
                val pages = remember(p.order, p.hidden) { Page.arrange(p.order, p.hidden).ifEmpty { listOf(Page.SYS) } }
                val current = remember { mutableStateOf<Page?>(null) }
                val want = asked.value
                LaunchedEffect(want, pages) {
                    val start = pages.firstOrNull { it.tab == want }
                        ?: current.value?.takeIf { it in pages }
                        ?: pages.firstOrNull { p.rememberPage && it.tab == p.lastPage }
                        ?: pages.first()
                    current.value = start
                    asked.value = null
                }
                val page = current.value ?: return@SettingsTheme
                Surface(Modifier.fillMaxSize(), color = Breeze.background, contentColor = Breeze.foreground) {
                    Column(Modifier.safeDrawingPadding()) {
                        Row {
                            PrimaryScrollableTabRow(
                                pages.indexOf(page).coerceAtLeast(0), Modifier.weight(1f),
                                containerColor = Breeze.background, contentColor = Breeze.foreground,
                            ) {
                                pages.forEach { tab ->
                                    Tab(tab == page, {
                                        current.value = tab
                                        app.updatePrefs { it.copy(lastPage = tab.tab) }
                                    }, text = { Text(tab.label) })
                                }
                            }
                            IconButton({ startActivity(AccessReader.intent(this@MainActivity)) }) { settingsIcon() }
                        }
                        val metrics = remember(page) { Metric.entries.filter { it.page == page }.toSet() }
                        val values by produceState(emptyMap<Metric, Double?>(), metrics, p.intervalSec) {
                            while (true) {
                                value = reader.read(metrics)
                                delay(p.intervalSec * 1000L)
                            }
                        }
                        val events by Journal.events.collectAsState()
                        // The Shizuku sources are read while the Events page shows, once each refresh interval.
                        if (page == Page.LOG) LaunchedEffect(Unit) {
                            val poller = JournalPoller(app, app.acquireShizuku())
                            try {
                                while (true) {
                                    poller.poll()
                                    delay((app.prefs.value ?: p).intervalSec * 1000L)
                                }
                            } finally {
                                app.releaseShizuku()
                            }
                        }
                        val style = TextStyle(color = Breeze.foreground, fontFamily = Hack, fontSize = p.textSp.sp)
                        // While the Shell page is shown, a tap on another page's command line runs that command there.
                        val toShell = remember(page) {
                            SettingsNavAction({ command: String -> current.value = Page.SHELL; shell.run(command) }, "", page, 1)
                        }
                        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
                            if (page == Page.SYS && p.banner) Text(BANNER.joinToString("\n"), style = style)
                            val line = if (page == Page.SHELL || Page.SHELL !in pages) Modifier else Modifier.clickable(onClick = toShell)
                            Text("[user@phone ~]$ ${page.command}", line, style = style)
                            when (page) {
                                Page.SHELL -> shell.Content(style)
                                Page.LOG -> JournalLines(events, p.hideRisky, style)
                                Page.DNS -> JournalLines(events.filter { it.source == JournalSource.DNS }, p.hideRisky, style)
                                else -> Text(metrics.joinToString("\n") { "${it.label.padEnd(9)} ${it.format(values[it])}" }, style = style)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(PAGE)?.let { asked.value = it }
    }

    companion object {
        const val PAGE = "com.galmeto.sysreadoutmonitor.PAGE"
        private val BANNER = listOf("SYSTEM READOUT MONITOR", "live readings, refreshed on the interval you chose", "")
    }
}
