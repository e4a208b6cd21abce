/*
 * The app's own small lambda classes and composables that the lowered settings bodies and the
 * Background screen name by their R8 names. `kind` is the R8 lambda kind.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.ui.Grants

/** A Grants shortcut: 1 Android's settings for the app, 2 the battery optimisation list. */
class `DnsScreenKt$DnsScreen$1$$ExternalSyntheticLambda1`(private val grants: Grants, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 2) grants.openBatteryOptimization() else grants.openSystemSettings()
    }
}

/** The same class under the name the battery card uses. */
typealias DnsScreenLambda1 = `DnsScreenKt$DnsScreen$1$$ExternalSyntheticLambda1`

/** Opens a settings screen through [onOpen]: 1 the font licence, 2 the Shizuku setup. */
@Suppress("UNCHECKED_CAST")
class `DnsScreenKt$DnsScreen$1$$ExternalSyntheticLambda3`(private val kind: Int, private val onOpen: Function1<*, *>) :
    () -> Unit {
    override fun invoke() {
        (onOpen as (Route) -> Unit)(if (kind == 1) Route.FONT_LICENCE else Route.ACCESS_SHIZUKU)
    }
}

/** Sets the background (widget) interval in seconds (kind 1). */
class WidgetIntervalSetter(private val vm: SettingsViewModel, @Suppress("unused") private val kind: Int) : (Int) -> Unit {
    override fun invoke(seconds: Int) = vm.update { it.copy(widgetIntervalSec = seconds) }
}

/** Sets the text size to [textSp] (kind 0; "Reset to 12"). */
class SettingsViewModelLambda3(private val textSp: Float, @Suppress("unused") private val kind: Int) :
    (MonitorPrefs) -> MonitorPrefs {
    override fun invoke(prefs: MonitorPrefs) = prefs.copy(textSp = textSp)
}

/** Label of one segmented button: [label] applied to [option] (kind 0). */
@Suppress("UNCHECKED_CAST")
class `ComponentsKt$SegmentedRow$6$1$2`(
    private val label: Function1<*, *>,
    @Suppress("unused") private val kind: Int,
    private val option: Any?,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val text = (label as (Any?) -> Any?)(option).toString()
        lowered(composer, 1) { Text(text) }
    }
}

/** What a grant button does, with its label. */
enum class GrantAction(val label: String) {
    ALLOW("Allow"),
    OPEN_SETTINGS("Open settings"),
    SET_UP("Set up"),
}

/** The checks of the "If the icon does not show" card, in the order to do them. */
object IconHelpText {
    /** Index 0 is answered by the app's notification state, 1 by the channel, 5 by battery use. */
    val CHECKS = listOf(
        "Notifications of SR Monitor are allowed.",
        "The status value channel is not hidden.",
        "The status-bar value is switched on above.",
        "Your phone shows notification icons in the status bar.",
        "Do not disturb does not hide the icon.",
        "Battery use is unrestricted, so Android keeps the service running.",
    )
}

/** Body of "If your phone stops the app" (kind 1): the advice and the dontkillmyapp.com link. */
@Composable
fun StopsAppAdvice(context: Context, @Suppress("UNUSED_PARAMETER") kind: Int) {
    Text(
        "Some phones stop background apps despite the settings. dontkillmyapp.com explains what to change on yours.",
        Modifier.padding(horizontal = SidePadding),
        style = MaterialTheme.typography.bodyMedium,
    )
    val open = remember(context) { AboutScreenUrlLambda(context, 4) }
    TextButton(open, Modifier.padding(horizontal = 8.dp).heightIn(min = Target),
        content = ComposableSingletons.BackgroundScreenKt.lambda_1.unsafe())
}

/** The history card of the Background screen (kind 1): [historyCardContent] on the measured size. */
@Composable
fun ColumnScope.HistoryCard(historyBytes: MutableState<Long>, @Suppress("UNUSED_PARAMETER") kind: Int, context: Context) {
    historyCardContent(historyBytes.unsafe(), context)(this)
}

/** Runs body [classId] of SettingsScaffoldLambda on [content] (2: the consent row). */
@Composable
fun ColumnScope.SettingsScaffoldContent(classId: Int, content: Any) {
    rememberComposableLambda(1738452381, true, SettingsScaffoldLambda(classId, content))
        .unsafe<@Composable ColumnScope.() -> Unit>()(this)
}
