/*
 * The launcher's Shell page: the transcript of the commands run so far and, below it, the shell
 * field (AboutScreenContent with a classId other than 0), whose Enter key and keyboard action run
 * the typed command through DirectShell and append it and its output to the transcript.
 */
package com.galmeto.sysreadoutmonitor.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import com.galmeto.sysreadoutmonitor.monitor.DirectShell
import com.galmeto.sysreadoutmonitor.ui.settings.AboutScreenContent
import com.galmeto.sysreadoutmonitor.ui.settings.unsafe

/** The Shell page's state: the shell that runs the commands, the transcript and the field. */
class ShellPage {
    private val shell = DirectShell()
    private val transcript = mutableStateOf("")
    private val field = mutableStateOf(TextFieldValue())
    private val focus = FocusRequester()

    /** Runs [command] as if it had been typed into the field. */
    fun run(command: String) {
        field.value = TextFieldValue(command)
        runCommand(shell, transcript, field)
    }

    /** The transcript in the page's [style], then the field. */
    @Composable
    fun Content(style: TextStyle) {
        if (transcript.value.isNotEmpty()) Text(transcript.value, style = style)
        rememberComposableLambda(310867390, true, AboutScreenContent(transcript, shell, focus, style, field, 1))
            .unsafe<@Composable (Modifier) -> Unit>()(Modifier.fillMaxWidth())
    }
}
