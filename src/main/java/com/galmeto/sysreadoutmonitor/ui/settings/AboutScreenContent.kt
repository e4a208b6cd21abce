/*
 * Provides two composable bodies behind one Function3, which takes a receiver or modifier, the
 * composer and the changed flags. With classId 0 it lays out the About screen as info rows, link
 * rows, section headers and text. The constructor slots then hold the SettingsViewModel, the
 * Context, the callback behind the font-licence row, a CoroutineScope and a SnackbarHostState.
 * With any other classId it draws a text field for the Shell, and the same slots hold the shell
 * state, the Shell, a FocusRequester, a TextStyle and the field's TextFieldValue state. Each
 * callback passed down is cached in a replace group through composer.rememberedValue and rebuilt
 * only when its inputs change.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import com.galmeto.sysreadoutmonitor.monitor.DirectShell
import com.galmeto.sysreadoutmonitor.ui.Breeze
import com.galmeto.sysreadoutmonitor.ui.`ShellPageKt$ShellPage$2$2$1$2$field$1$2$1`
import com.galmeto.sysreadoutmonitor.ui.`TermTextKt$$ExternalSyntheticLambda0`
import com.galmeto.sysreadoutmonitor.ui.`TermTextKt$$ExternalSyntheticLambda4`
import kotlinx.coroutines.CoroutineScope
import kotlin.Unit

// Content of the About screen (classId 0) or the shell's input field (any other classId).
@Suppress("UNCHECKED_CAST")
class AboutScreenContent(
    private val vm: Any?,
    private val context: Any?,
    private val onOpen: Any?,
    private val scope: Any?,
    private val snackbar: Any?,
    private val classId: Int,
) : Function3<Any?, Any?, Any?, Unit> {
    override fun invoke(first: Any?, second: Any?, third: Any?) {
        when (classId) {
            0 -> {
                val composer = second as ComposerImpl
                val changed = (third as Number).toInt()
                // When the flags show nothing relevant changed and the composer is skipping, the
                // whole body is skipped and the earlier output stays.
                if ((changed and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val model = vm as SettingsViewModel
                    InfoRow("Version", model.version, composer, 6)

                    InfoRow("Licence", "GPL-3.0-only, free software", composer, 54)

                    // This cache pattern is used for every link below. The AboutScreenUrlLambda is
                    // rebuilt only when the composer sees a different context instance or nothing
                    // is stored yet, so recomposition hands LinkRow the same callback object. The
                    // link index must match the address shown in the row, because the two are
                    // written separately.
                    composer.startReplaceGroup(-985464871)
                    val context = this.context as Context
                    val launcherChanged = composer.changedInstance(context)
                    var openLauncher = composer.rememberedValue()
                    if (launcherChanged || openLauncher === Composer.Empty) {
                        openLauncher = AboutScreenUrlLambda(context, 0)
                        composer.updateRememberedValue(openLauncher)
                    }
                    // Every startReplaceGroup must be closed by end before the next sibling, or
                    // the composer's group structure goes out of step.
                    composer.end(false)
                    LinkRow(
                        "Forked from SysReadout Launcher",
                        "https://code.example/sysreadout/SysReadout-Launcher",
                        openLauncher as () -> Unit,
                        composer,
                        54,
                    )

                    composer.startReplaceGroup(-985461007)
                    // onOpen is compared by equals through composer.changed, unlike the identity
                    // checks used for the context. The row's click goes through
                    // DnsScreenKt$DnsScreen$1$$ExternalSyntheticLambda3, built with 1 and onOpen.
                    val onOpen = this.onOpen as Function1<*, *>
                    val onOpenChanged = composer.changed(onOpen)
                    var openFontLicence = composer.rememberedValue()
                    if (onOpenChanged || openFontLicence === Composer.Empty) {
                        openFontLicence = `DnsScreenKt$DnsScreen$1$$ExternalSyntheticLambda3`(1, onOpen)
                        composer.updateRememberedValue(openFontLicence)
                    }
                    composer.end(false)
                    CategoryRow(
                        "Font licence",
                        "Hack 3.003 (MIT + Bitstream Vera)",
                        openFontLicence as () -> Unit,
                        false,
                        null,
                        false,
                        composer,
                        54,
                        56,
                    )

                    InfoRow(
                        "Libraries",
                        "Shizuku API (MIT); AndroidX and Kotlin (Apache-2.0)",
                        composer,
                        54,
                    )

                    composer.startReplaceGroup(-985455753)
                    // Reuses the local context cast above, so every link keys on the same
                    // instance.
                    val manualChanged = composer.changedInstance(context)
                    var openManual = composer.rememberedValue()
                    if (manualChanged || openManual === Composer.Empty) {
                        openManual = AboutScreenUrlLambda(context, 1)
                        composer.updateRememberedValue(openManual)
                    }
                    composer.end(false)
                    LinkRow(
                        "Manual",
                        "https://code.example/sysreadout/SysReadout-Monitor/blob/main/docs/MANUAL.md",
                        openManual as () -> Unit,
                        composer,
                        54,
                    )

                    composer.startReplaceGroup(-985452555)
                    val sourceChanged = composer.changedInstance(context)
                    var openSource = composer.rememberedValue()
                    if (sourceChanged || openSource === Composer.Empty) {
                        openSource = AboutScreenUrlLambda(context, 2)
                        composer.updateRememberedValue(openSource)
                    }
                    composer.end(false)
                    LinkRow(
                        "Source code and issues",
                        "https://code.example/sysreadout/SysReadout-Monitor",
                        openSource as () -> Unit,
                        composer,
                        54,
                    )

                    // The heading includes the model's version string, so it changes along with
                    // the Version row.
                    SectionHeader("What is new in ${model.version}", composer, 0)

                    // 4 dp above and below is shared by the two long paragraphs; the one-line
                    // privacy headline uses a different padding call.
                    val verticalPadding = 4f
                    TextKt.Text__4IGK_g(
                        "Live home-screen widgets: digits, gauge and graph, with 24 hours of history. A status-bar value and a permanent readout notification, each optional. Settings are now native Android screens, opened with the gear icon. One consent covers all background features. They are all off until you switch them on.",
                        OffsetKt.padding_VpY3zN4(Modifier, SidePadding, verticalPadding),
                        0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
                        (composer.consume(TypographyKt.LocalTypography) as Typography).bodyMedium,
                        composer,
                        54,
                        0,
                        65532,
                    )

                    SectionHeader("Privacy", composer, 6)

                    TextKt.Text__4IGK_g(
                        "Nothing leaves the phone.",
                        OffsetKt.`padding_VpY3zN4$default`(Modifier, SidePadding, 0f, 2),
                        0L, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
                        (composer.consume(TypographyKt.LocalTypography) as Typography).bodyLarge,
                        composer,
                        54,
                        0,
                        65532,
                    )

                    // Typography and colour scheme are read from their composition locals first,
                    // so the paragraph can use the theme's onSurfaceVariant instead of the default
                    // text colour.
                    val bodyMedium = (composer.consume(TypographyKt.LocalTypography) as Typography).bodyMedium
                    val onSurfaceVariant =
                        (composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme).onSurfaceVariant
                    TextKt.Text__4IGK_g(
                        "No ads, no analytics, no tracking, no accounts. Everything is read on the phone and kept in memory while the app runs; only your settings are stored, and, while widgets are on, 24 hours of the widgets' values (on the phone only, never backed up). Nothing is sent anywhere. The only network use is the optional DNS monitor passing your apps' own lookups on to the DNS server your network names, and optional reverse-DNS lookups of connection addresses.",
                        OffsetKt.padding_VpY3zN4(Modifier, SidePadding, verticalPadding),
                        onSurfaceVariant, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
                        bodyMedium,
                        composer,
                        54,
                        0,
                        65528,
                    )

                    SectionHeader("Support", composer, 6)

                    composer.startReplaceGroup(-985424907)
                    val supportChanged = composer.changedInstance(context)
                    var openSupport = composer.rememberedValue()
                    if (supportChanged || openSupport === Composer.Empty) {
                        openSupport = AboutScreenUrlLambda(context, 3)
                        composer.updateRememberedValue(openSupport)
                    }
                    composer.end(false)
                    LinkRow(
                        "Support the developer on Ko-fi",
                        "https://support.example/sysreadout",
                        openSupport as () -> Unit,
                        composer,
                        54,
                    )

                    composer.startReplaceGroup(-985418427)
                    val scope = this.scope as CoroutineScope
                    // The non-short-circuit or makes every changedInstance call run, and each call
                    // also records its current value in the composer, so all three stay in step
                    // for the next comparison.
                    val copyChanged =
                        composer.changedInstance(model) or composer.changedInstance(context) or
                            composer.changedInstance(scope)
                    var copySettings = composer.rememberedValue()
                    if (copyChanged || copySettings === Composer.Empty) {
                        // classId 0 selects the text export; the context, scope and snackbar host
                        // fill its first, second and third slots.
                        copySettings = AboutScreenActionLambda(model, context, scope, snackbar as SnackbarHostState, 0)
                        composer.updateRememberedValue(copySettings)
                    }
                    composer.end(false)
                    CategoryRow(
                        "Copy settings as text",
                        "For a bug report. No personal data.",
                        copySettings as () -> Unit,
                        false,
                        null,
                        false,
                        composer,
                        196662,
                        24,
                    )
                }
            }
            else -> {
                // This is the shell text field, and the constructor slots are read again as the
                // types this branch needs.
                val modifier = first as Modifier
                val composer = second as ComposerImpl
                val changed = (third as Number).toInt()
                // When the incoming flags carry nothing for the modifier, they are completed from
                // whether the composer saw a changed modifier. The skip test below uses the
                // completed value.
                val dirty = if ((changed and 6) == 0) changed or (if (composer.changed(modifier)) 4 else 2) else changed
                if ((dirty and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val fieldState = snackbar as MutableState<TextFieldValue>
                    // Reading fieldState's value during composition means a change to that state
                    // recomposes this body.
                    val value = fieldState.value
                    val color = SolidColor(Breeze.foreground)
                    val options = KeyboardOptions(112)
                    composer.startReplaceGroup(310867390)
                    val shellState = vm as MutableState<*>
                    val shell = context as DirectShell
                    // The IME action handler is rebuilt when the shell state changes by equals or
                    // a different Shell is passed. It captures the shell, its state and the field
                    // state, and bitwise or keeps both checks running.
                    val actionChanged = composer.changed(shellState) or composer.changedInstance(shell)
                    var onAction = composer.rememberedValue()
                    if (actionChanged || onAction === Composer.Empty) {
                        onAction = `TermTextKt$$ExternalSyntheticLambda4`(shell, shellState, fieldState, 1)
                        composer.updateRememberedValue(onAction)
                    }
                    composer.end(false)
                    val actions = KeyboardActions(31, onAction as Function1<KeyboardActionScope, Unit>)
                    // Attaching the FocusRequester from onOpen lets code holding it move focus
                    // into this field.
                    val focusedModifier = FocusTraversalKt.focusRequester(modifier, onOpen as FocusRequester)
                    composer.startReplaceGroup(310871050)
                    // onPreviewKeyEvent runs its handler before the field sees the key, so a key
                    // the handler returns true for never reaches the text field. It is cached
                    // under the same keys as the IME handler.
                    val keyChanged = composer.changed(shellState) or composer.changedInstance(shell)
                    var onKey = composer.rememberedValue()
                    if (keyChanged || onKey === Composer.Empty) {
                        onKey = `ShellPageKt$ShellPage$2$2$1$2$field$1$2$1`(shell, shellState, fieldState)
                        composer.updateRememberedValue(onKey)
                    }
                    composer.end(false)
                    val keyModifier =
                        Key_androidKt.onPreviewKeyEvent(focusedModifier, onKey as Function1<KeyEvent, Boolean>)
                    composer.startReplaceGroup(310849056)
                    // Remembered with no keys, so the first instance, holding the first
                    // fieldState, stays for this place in the composition.
                    var onValueChange = composer.rememberedValue()
                    if (onValueChange === Composer.Empty) {
                        onValueChange = `TermTextKt$$ExternalSyntheticLambda0`(fieldState, 1)
                        composer.updateRememberedValue(onValueChange)
                    }
                    composer.end(false)
                    // The field gets the cached value-change and action handlers, the key-handling
                    // modifier, the TextStyle from scope and a SolidColor of Breeze.foreground.
                    BasicTextFieldKt.BasicTextField(
                        value,
                        onValueChange as Function1<TextFieldValue, Unit>,
                        keyModifier,
                        false,
                        scope as TextStyle,
                        options,
                        actions,
                        true,
                        0,
                        0,
                        null,
                        null,
                        color,
                        null,
                        composer,
                        102236208,
                    )
                }
            }
        }
    }
}
