/*
 * The Shizuku setup: the steps card, the section that runs its actions on the session the settings
 * host holds, and the screen that hosts it. The step rows and their words come from ShizukuStep,
 * StepStatus and ShizukuAction.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.monitor.ShizukuBridge
import com.galmeto.sysreadoutmonitor.monitor.ShizukuState
import com.galmeto.sysreadoutmonitor.ui.Shizuku
import com.galmeto.sysreadoutmonitor.ui.specialAccessMissing

/** Where each setup step stands for [state]; the NEXT step carries the action that takes it. */
internal fun shizukuSteps(state: ShizukuState?, isSui: Boolean, accessMissing: Boolean): List<Pair<StepState, ShizukuAction?>> {
    // How many steps are done; null while the state is not known.
    val done = when (state) {
        // The state is not known (null) or is OFF, so done stays null and every step is LOCKED
        // with no action; the card shows "Checking…" for these same states.
        null, ShizukuState.OFF -> null
        ShizukuState.NOT_INSTALLED, ShizukuState.TOO_OLD -> 0
        ShizukuState.NOT_RUNNING -> 1
        ShizukuState.NOT_ALLOWED -> 2
        ShizukuState.CONNECTING, ShizukuState.FAILING -> 3
        // READY with access still missing stops at 3, so the step at ordinal 3 stays NEXT and gets
        // GRANT_ACCESS; with nothing missing, 4 marks every step below ordinal 4 DONE.
        ShizukuState.READY -> if (accessMissing) 3 else 4
    }
    // Example: NOT_ALLOWED gives done = 2, so ordinals 0 and 1 are DONE, ordinal 2 is NEXT and
    // later steps are LOCKED.
    return ShizukuStep.entries.map { step ->
        val status = when {
            // A null done must be tested first, because the ordinal comparisons below need a
            // number.
            done == null -> StepStatus.LOCKED
            step.ordinal < done -> StepStatus.DONE
            step.ordinal == done -> StepStatus.NEXT
            else -> StepStatus.LOCKED
        }
        val action = when {
            // Only the NEXT step carries an action, so at most one button is shown at a time.
            status != StepStatus.NEXT -> null
            step == ShizukuStep.INSTALL -> if (state == ShizukuState.TOO_OLD) ShizukuAction.UPDATE else ShizukuAction.INSTALL
            // Under Sui the START step is NEXT but gets no button.
            step == ShizukuStep.START -> if (isSui) null else ShizukuAction.OPEN_APP
            step == ShizukuStep.ALLOW -> ShizukuAction.ALLOW
            // Any NEXT step other than INSTALL, START and ALLOW can only come from done = 3, so
            // the state picks its action: FAILING restarts the helper, READY grants access, and
            // CONNECTING falls through to no action.
            state == ShizukuState.FAILING -> ShizukuAction.RESTART_HELPER
            state == ShizukuState.READY -> ShizukuAction.GRANT_ACCESS
            else -> null // connecting
        }
        StepState(step, status) to action
    }
}

/** The Shizuku setup steps with the button for the next one. */
@Composable
fun ShizukuCard(
    state: ShizukuState?,
    isSui: Boolean,
    accessMissing: Boolean,
    onAction: (ShizukuAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read here during composition, because the click lambda below cannot read a composition
    // local.
    val uri = LocalUriHandler.current
    OutlinedCard(modifier.fillMaxWidth().padding(horizontal = SidePadding, vertical = 8.dp)) {
        Column(Modifier.padding(SidePadding)) {
            if (state == null || state == ShizukuState.OFF) Text("Checking…", style = MaterialTheme.typography.bodyMedium)
            if (isSui) Text("Provided by Sui.", style = MaterialTheme.typography.bodyMedium)
            for ((step, action) in shizukuSteps(state, isSui, accessMissing)) {
                Row(Modifier.fillMaxWidth().heightIn(min = 40.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(step.step.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Text(
                        step.status.word,
                        color = if (step.status == StepStatus.DONE) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The action row appears directly under the row of the step it belongs to.
                if (action != null) StepRow(action, onAction)
                if (step.step == ShizukuStep.START && step.status == StepStatus.NEXT) {
                    // The guide button appears only while START is the next step; runCatching
                    // drops any failure to open the link, so the tap then does nothing.
                    TextButton(onClick = { runCatching { uri.openUri(SHIZUKU_GUIDE) } }) { Text("How to start it") }
                }
            }
            // CONNECTING makes the last step NEXT but gives it no action, so this text is the only
            // sign that work is under way.
            if (state == ShizukuState.CONNECTING) Text("Connecting…", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The Shizuku part of a settings screen; it runs the card's actions. The session it shows is the
 * one the settings host holds while the settings are up.
 */
@Composable
fun ShizukuSection(vm: SettingsViewModel, rows: List<*>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val grants = LocalGrants.current
    val state by vm.shizukuState.collectAsState()
    val bridge by vm.bridge.collectAsState()
    Column(modifier) {
        SectionHeader("Shizuku")
        // Only the AccessRow entries of rows count toward accessMissing, and any other entries are
        // ignored; while bridge is null, isSui is false.
        ShizukuCard(state, bridge?.isSui == true, specialAccessMissing(rows.filterIsInstance<AccessRow>()), { action ->
            when (action) {
                ShizukuAction.INSTALL, ShizukuAction.UPDATE -> grants.open(Intent(Intent.ACTION_VIEW, Uri.parse(SHIZUKU_DOWNLOAD)))
                // If the manager package has no launch intent, the let is skipped and nothing
                // opens.
                ShizukuAction.OPEN_APP -> context.packageManager.getLaunchIntentForPackage(ShizukuBridge.MANAGER)?.let(grants::open)
                ShizukuAction.ALLOW -> Shizuku.requestPermission()
                // Both bridge actions do nothing while no bridge is held.
                ShizukuAction.GRANT_ACCESS -> bridge?.let(vm::shizukuAction)
                ShizukuAction.RESTART_HELPER -> bridge?.refresh()
            }
        })
    }
}

/** The Shizuku settings screen. */
@Composable
fun ShizukuScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    val grants = LocalGrants.current
    val resumes by vm.resumes.collectAsState()
    // The rows are read again each time resumes changes, so grants made outside the app show once
    // the screen resumes.
    val rows = remember(resumes) { grants.rows() }
    SettingsScaffold("Shizuku", onBack) { shizukuScreenContent(vm, rows)(this) }
}

/**
 * The download page, opened for both INSTALL and UPDATE.
 */
private const val SHIZUKU_DOWNLOAD = "https://shizuku.rikka.app/download/"
/**
 * The setup guide, opened by "How to start it".
 */
private const val SHIZUKU_GUIDE = "https://shizuku.rikka.app/guide/setup/"
