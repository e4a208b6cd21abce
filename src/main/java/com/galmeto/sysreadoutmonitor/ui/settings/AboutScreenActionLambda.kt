/*
 * Implements two click actions that share one constructor, and the first, second and third slots
 * change meaning with classId. With classId 0 it reads the view model's current preferences and
 * placed widgets. It writes them out section by section with ResultKt's confText helpers, puts the
 * text on the clipboard through the Context in first, and shows a snackbar using the scope in
 * second and the SnackbarHostState in third. With any other classId, first is an optional Feature,
 * second a Grants used to ask for the notification permission, and third a callback that always
 * runs last.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import android.os.SystemClock
import androidx.compose.material3.SnackbarHostState
import com.galmeto.sysreadoutmonitor.data.Consent
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.page.Setting
import com.galmeto.sysreadoutmonitor.page.Page
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.widget.Background
import com.galmeto.sysreadoutmonitor.widget.`WidgetRenderer$$ExternalSyntheticLambda1`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.TreeMap
import kotlin.Unit

// Either copies the settings as text (classId 0) or accepts a feature's consent (any other classId).
@Suppress("UNCHECKED_CAST")
class AboutScreenActionLambda(
    private val model: SettingsViewModel,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                // Without loaded preferences nothing is copied and no snackbar appears; missing
                // widget data counts as no widgets.
                val prefs = model.prefs.value ?: return
                val widgets = model.widgets.value ?: emptyMap()
                val version = model.version
                val builder = StringBuilder()
                builder.append("# srm.conf \u00b7 SR Monitor ")
                builder.append(version)
                builder.append('\n')
                ResultKt.`confText$section`(builder, "display")
                ResultKt.`confText$set`(builder, "refresh", "${prefs.intervalSec}s")
                // Locale.US fixes the decimal point, so the replace can strip a whole-number
                // suffix: 14.0 formats as "14.0sp" and becomes "14sp", while 13.5 stays "13.5sp".
                // Under a locale with a decimal comma the text would read "14,0sp" and the replace
                // would miss it.
                ResultKt.`confText$set`(
                    builder,
                    "text_size",
                    String.format(Locale.US, "%.1fsp", prefs.textSp).replace(".0sp", "sp"),
                )
                ResultKt.`confText$toggle`(prefs, builder, Setting.BANNER)
                ResultKt.`confText$toggle`(prefs, builder, Setting.REMEMBER_PAGE)
                val order = prefs.order
                // The pages line lists every page in arranged order with nothing hidden, so a
                // hidden page appears here and again in the hidden line.
                ResultKt.`confText$set`(
                    builder,
                    "pages",
                    Page.arrange(order, emptySet())
                        .joinToString(", ", transform = `WidgetRenderer$$ExternalSyntheticLambda1`(10)),
                )
                // Pages left out of the visible arrangement are the hidden ones.
                val hidden =
                    Page.arrange(order, emptySet())
                        .filter { page -> !Page.arrange(order, prefs.hidden).contains(page) }
                val hiddenText = hidden.joinToString(", ", transform = `WidgetRenderer$$ExternalSyntheticLambda1`(11))
                // An empty list is written as none rather than left blank.
                ResultKt.`confText$set`(builder, "hidden", if (hiddenText.isEmpty()) "none" else hiddenText)
                ResultKt.`confText$section`(builder, "dns")
                ResultKt.`confText$set`(builder, "dns_monitor", ResultKt.`confText$flag`(prefs.dnsVpn))
                ResultKt.`confText$toggle`(prefs, builder, Setting.REVERSE_DNS)
                ResultKt.`confText$section`(builder, "journal")
                // Journal toggles are written in this fixed order, one line each.
                for (setting in listOf(
                    Setting.SYSTEM,
                    Setting.APPS,
                    Setting.SERVICES,
                    Setting.SCREEN,
                    Setting.PROCS,
                    Setting.CONNS,
                    Setting.DNS,
                    Setting.NOTIFICATIONS,
                    Setting.NOTIF_TITLES,
                    Setting.LOGCAT,
                    Setting.LOGCAT_WARNINGS,
                )) {
                    ResultKt.`confText$toggle`(prefs, builder, setting)
                }
                ResultKt.`confText$section`(builder, "background")
                val consentVersion = prefs.consentVersion
                val backgroundAccepted = prefs.backgroundAccepted
                // Three outcomes: accepted with version 2 gives "accepted (version 2)", accepted
                // with version 0 gives "accepted (old version 0)", and not accepted gives "not
                // given" whatever the version.
                val consent =
                    if (backgroundAccepted && consentVersion >= Consent.VERSION) {
                        "accepted (version " + consentVersion + ")"
                    } else if (!backgroundAccepted) {
                        "not given"
                    } else {
                        "accepted (old version " + consentVersion + ")"
                    }
                ResultKt.`confText$set`(builder, "consent", consent)
                ResultKt.`confText$set`(builder, "widgets", ResultKt.`confText$flag`(prefs.widgetsEnabled))
                ResultKt.`confText$set`(builder, "interval", "${prefs.widgetIntervalSec}s")
                ResultKt.`confText$set`(builder, "wake_lock", ResultKt.`confText$flag`(prefs.widgetWakeLock))
                ResultKt.`confText$section`(builder, "notifications")
                ResultKt.`confText$set`(builder, "status_value", ResultKt.`confText$flag`(prefs.statusOn))
                ResultKt.`confText$set`(builder, "status_metric", prefs.statusMetric)
                ResultKt.`confText$set`(
                    builder,
                    "status_invert_critical",
                    ResultKt.`confText$flag`(prefs.statusInvertCritical),
                )
                ResultKt.`confText$set`(builder, "status_lock_screen", prefs.statusLock.name.lowercase())
                ResultKt.`confText$set`(builder, "readout", ResultKt.`confText$flag`(prefs.readoutOn))
                val readoutValues = prefs.notifyMetrics.joinToString(", ")
                ResultKt.`confText$set`(builder, "readout_values", if (readoutValues.isEmpty()) "none" else readoutValues)
                // The words are chosen by ordinal, so reordering the enum's constants changes what
                // is written; an ordinal past 2 throws NoWhenBranchMatchedException.
                val readoutLock =
                    when (prefs.readoutLock.ordinal) {
                        0 -> "hide"
                        1 -> "phone_setting"
                        2 -> "show"
                        else -> throw NoWhenBranchMatchedException()
                    }
                ResultKt.`confText$set`(builder, "readout_lock_screen", readoutLock)
                // With no widgets a single placeholder section is written and the loop below
                // writes nothing; otherwise this is skipped.
                if (widgets.isEmpty()) {
                    ResultKt.`confText$section`(builder, "widgets")
                    ResultKt.`confText$set`(builder, "placed", "none")
                }
                // Copying into a TreeMap sorts the widgets by id in the keys' natural order, so
                // the text comes out the same whatever order the source map iterates in.
                for ((id, widget) in TreeMap(widgets)) {
                    ResultKt.`confText$section`(builder, "widget $id")
                    ResultKt.`confText$set`(builder, "kind", widget.kind.id)
                    ResultKt.`confText$set`(builder, "values", widget.metrics.joinToString(", "))
                    // Colours go through ResultKt.hex; transparency is written with a percent sign
                    // and the window in minutes.
                    ResultKt.`confText$set`(builder, "background", ResultKt.hex(widget.background))
                    ResultKt.`confText$set`(builder, "transparency", "${widget.transparency}%")
                    ResultKt.`confText$set`(builder, "text", ResultKt.hex(widget.text))
                    ResultKt.`confText$set`(builder, "accent", ResultKt.hex(widget.accent))
                    ResultKt.`confText$set`(builder, "colour_by_state", ResultKt.`confText$flag`(widget.byState))
                    ResultKt.`confText$set`(builder, "window", "${widget.windowMin} min")
                    ResultKt.`confText$set`(builder, "labels", ResultKt.`confText$flag`(widget.labels))
                }
                val text = builder.toString()
                // A null ClipboardManager skips the copy, but the snackbar below is still
                // launched.
                val clipboard =
                    (first as Context).getSystemService(android.content.ClipboardManager::class.java)
                clipboard?.setPrimaryClip(
                    android.content.ClipData.newPlainText("SR Monitor settings", text),
                )
                (second as CoroutineScope).launch {
                    (third as SnackbarHostState).showSnackbar("Settings copied")
                }
            }
            else -> {
                // Consent is recorded through model.accept even for a null feature. The permission
                // request follows only for a non-null feature that the model says needs it.
                val feature = first as Feature?
                model.accept(feature)
                if (feature != null && model.needsNotificationPermission(feature)) {
                    model.waitingForNotifications = feature
                    // The feature is stored first, and the ask time comes from elapsedRealtime, a
                    // clock counting from boot that wall-clock changes don't move, before the
                    // system request starts.
                    Background.notificationAskAt = SystemClock.elapsedRealtime()
                    (second as Grants).askNotificationPermission()
                }
                (third as () -> Unit).invoke()
            }
        }
    }
}
