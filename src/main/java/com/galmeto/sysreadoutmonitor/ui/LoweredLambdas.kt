/*
 * Small R8 lambda classes of package ui that the lowered settings bodies name: click actions,
 * semantics blocks, the shell field's handlers, and two BackgroundScreen pieces. Each keeps its R8
 * name and constructor; `kind` is the R8 lambda kind and picks the action where a class has several.
 */
package com.galmeto.sysreadoutmonitor.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.input.TextFieldValue
import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.monitor.DirectShell
import com.galmeto.sysreadoutmonitor.ui.settings.AccessRow
import com.galmeto.sysreadoutmonitor.ui.settings.SettingsViewModel
import com.galmeto.sysreadoutmonitor.ui.settings.SwitchRow
import kotlin.concurrent.thread

/** A click: kind 4 grants [second]'s access item through the Grants in [first]; others call [first] with [second]. */
@Suppress("UNCHECKED_CAST")
class `ShellPageKt$$ExternalSyntheticLambda0`(private val first: Any?, private val kind: Int, private val second: Any?) :
    () -> Unit {
    override fun invoke() {
        if (kind == 4) (first as Grants).grant((second as AccessRow).item) else (first as (Any?) -> Unit)(second)
    }
}

/** Describes the status icon preview card: its icon text and, when present, the critical one. */
class `MonitorScreenKt$$ExternalSyntheticLambda1`(
    private val text: String,
    @Suppress("unused") private val kind: Int,
    private val critical: String?,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = "Status icon preview: $text" + (critical?.let { ", critical: $it" } ?: "")
    }
}

/** Opens a dialog: sets its state to true (kind 4 delete history, 5 withdraw consent). */
class TermTextLambda1(private val dialog: MutableState<Boolean>, @Suppress("unused") private val kind: Int) : () -> Unit {
    override fun invoke() {
        dialog.value = true
    }
}

/**
 * The wake-lock row of the Background screen (kind 1). Switching on asks first through
 * [dialog]; switching off applies at once.
 */
@Composable
fun WakeLockRow(prefs: MonitorPrefs, dialog: MutableState<Boolean>, vm: SettingsViewModel, kind: Int) {
    SwitchRow(
        "Keep the processor awake",
        "Steadier updates while the screen is off. Uses more battery.",
        prefs.widgetWakeLock,
        { on -> if (on) dialog.value = true else vm.update { it.copy(widgetWakeLock = false) } },
    )
}

/** The shell field's value change: stores the new value. */
class `TermTextKt$$ExternalSyntheticLambda0`(
    private val field: MutableState<TextFieldValue>,
    @Suppress("unused") private val kind: Int,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        field.value = value
    }
}

/** Runs the shell field's command: clears the field and appends the command and its output to [output]. */
@Suppress("UNCHECKED_CAST")
internal fun runCommand(shell: DirectShell, output: MutableState<*>, field: MutableState<TextFieldValue>) {
    val command = field.value.text.trim()
    if (command.isEmpty()) return
    field.value = TextFieldValue()
    val transcript = output as MutableState<String>
    thread(name = "shell-field") {
        val result = runCatching { shell.exec(command, 5_000) }.getOrElse { it.message ?: "failed" }
        // Output without a final newline still ends its line before the next command.
        transcript.value = transcript.value + "$ " + command + "\n" + result +
            if (result.isEmpty() || result.endsWith("\n")) "" else "\n"
    }
}

/** The shell field's IME action (Send). */
class `TermTextKt$$ExternalSyntheticLambda4`(
    private val shell: DirectShell,
    private val output: MutableState<*>,
    private val field: MutableState<TextFieldValue>,
    @Suppress("unused") private val kind: Int,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) = runCommand(shell, output, field)
}

/** The shell field's hardware Enter: runs the command and keeps the key from the field. */
class `ShellPageKt$ShellPage$2$2$1$2$field$1$2$1`(
    private val shell: DirectShell,
    private val output: MutableState<*>,
    private val field: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key != Key.Enter) return false
        if (event.type == KeyEventType.KeyDown) runCommand(shell, output, field)
        return true
    }
}
