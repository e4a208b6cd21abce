/*
 * Holds five composable bodies in one function object, and the classId fixed at construction picks
 * which one invoke runs. The three constructors put their arguments into the same four untyped
 * fields in different orders, so what a field holds depends on the branch. For example, options is
 * the choice list in branch 0, a String in branch 2 and MonitorPrefs in branch 3 and the chooser.
 * Each branch first checks its change flags and skips if nothing changed. Otherwise it emits its
 * content and caches click and semantics lambdas with rememberedValue inside replace groups, so a
 * lambda is rebuilt only when the inputs it captures change.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.LocalColorScheme
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.galmeto.sysreadoutmonitor.data.MonitorPrefs
import com.galmeto.sysreadoutmonitor.log.Access
import com.galmeto.sysreadoutmonitor.page.`Env$$ExternalSyntheticLambda0`
import com.galmeto.sysreadoutmonitor.ui.Grants
import com.galmeto.sysreadoutmonitor.ui.`MonitorScreenKt$$ExternalSyntheticLambda1`
import com.galmeto.sysreadoutmonitor.ui.`ShellPageKt$$ExternalSyntheticLambda0`
import com.galmeto.sysreadoutmonitor.widget.ChannelState
import com.galmeto.sysreadoutmonitor.widget.Metric
import com.galmeto.sysreadoutmonitor.widget.StatusIcon
import com.galmeto.sysreadoutmonitor.widget.`WidgetRenderer$$ExternalSyntheticLambda1`

/**
 * Several composable bodies share this class; [classId] picks the one that runs:
 * 0 segmented row buttons, 1 permissions section, 2 status icon preview card,
 * 3 status-bar switch card, anything else the status value chooser.
 */
class `ComponentsKt$SegmentedRow$6` : (Any?, Any?, Any?) -> Any? {
    /**
     * Set once by a constructor and never reassigned, so a given instance always renders the same
     * body.
     */
    @JvmField val classId: Int
    /**
     * Untyped on purpose: branch 0 reads it as a List, branch 1 as the AccessRow list, branch 2 as
     * the preview String, and branch 3 and the chooser as MonitorPrefs.
     */
    @JvmField val options: Any?
    @JvmField val onSelect: Any?
    @JvmField val selected: Any?
    @JvmField val label: Any?

    constructor(prefs: MonitorPrefs, function: Function1<*, *>, o: Any?, function1: Function<*>, i: Int) {
        // Typed entry for the bodies that read options as MonitorPrefs and onSelect as a function.
        // The caller's i must name a branch whose casts match these arguments, or invoke fails
        // with a ClassCastException.
        classId = i
        options = prefs
        onSelect = function
        selected = o
        label = function1
    }

    /**
     * Note the order: o1 goes to selected and o2 to onSelect, the reverse of the parameter order
     * used for prefs and function above.
     */
    constructor(o: Any?, o1: Any?, o2: Any?, o3: Any?, i: Int) {
        classId = i
        options = o
        selected = o1
        onSelect = o2
        label = o3
    }

    /**
     * Always builds the permissions body, which reads options as the row list, selected as Grants,
     * label as the view model and onSelect as the navigation callback.
     */
    constructor(list: List<*>, grants: Grants, model: SettingsViewModel, function: Function1<*, *>) {
        classId = 1
        options = list
        selected = grants
        label = model
        onSelect = function
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        // All four fields are cast per branch, so a wrong classId for the stored values shows up
        // here as a ClassCastException.
        when (classId) {
            0 -> {
                val scope = receiver as SingleChoiceSegmentedButtonRowScope
                val composer = composerArg as Composer
                var flags = (changedArg as Number).toInt()
                // If the caller has not said whether the scope changed, ask the composer and
                // record the answer in the flags, so the skip test below has real data.
                if ((flags and 6) == 0) {
                    flags = flags or (if (composer.changed(scope)) 4 else 2)
                }
                // Skip only when the flags report the receiver unchanged and the composer allows
                // skipping; otherwise every button is emitted again.
                if ((flags and 0x13) == 18 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val list = options as List<*>
                    list.forEachIndexed { index, option ->
                        val isSelected = option == (selected as Int?)
                        // One replace group per option keeps each button's remembered onClick in
                        // its own slot.
                        composer.startReplaceGroup(-791323592)
                        val select = onSelect as Function1<*, *>
                        // The click lambda is rebuilt only when the callback or this option
                        // changes, so an unchanged button keeps the same onClick instance across
                        // recompositions.
                        val invalid = composer.changed(select) or composer.changedInstance(option)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            // Captures select and the option itself, not the index, so the click
                            // refers to the option's value.
                            onClick = `ShellPageKt$$ExternalSyntheticLambda0`(select, 6, option)
                            composer.updateRememberedValue(onClick)
                        }
                        composer.endReplaceGroup()
                        // Shape depends on position and count. With three options, index 0 gets
                        // the start shape, index 2 the end shape, and index 1 the middle shape.
                        val shape = itemShape(index, list.size, composer)
                        // The button's label content wraps label with this option in a composable
                        // lambda remembered under a fixed key.
                        scope.SegmentedButton(
                            isSelected,
                            onClick as () -> Unit,
                            shape,
                            Modifier.heightIn(min = Target),
                            false,
                            null,
                            null,
                            null,
                            rememberComposableLambda(
                                107960612,
                                `ComponentsKt$SegmentedRow$6$1$2`(label as Function1<*, *>, 0, option),
                                composer
                            ),
                            composer,
                            (flags and 0xe) or 0x6000
                        )
                    }
                }
            }
            1 -> {
                receiver as ColumnScope
                val composer = composerArg as Composer
                val flags = (changedArg as Number).toInt()
                // The body runs unless the flags say nothing changed and skipping is allowed. In
                // that case control falls through to skipToGroupEnd below.
                if ((flags and 0x11) != 16 || !composer.skipping) {
                    SectionHeader("Permissions", composer, 6)
                    val rows = options as List<*>
                    // The helper text ends with a summary built from the same rows listed below
                    // it, so the sentence and the list come from one source.
                    HelperText(
                        "Nothing is asked for until you tap it here or on the page that needs it. " +
                            Trace.summary(rows) + ".",
                        null,
                        composer,
                        0
                    )
                    // Wraps the whole loop so the per-row groups inside keep a stable position
                    // relative to the rows after them.
                    composer.startReplaceGroup(835006653)
                    val grants = selected as Grants
                    for (item in rows) {
                        val row = item as AccessRow
                        composer.startReplaceGroup(-1925989045)
                        // Each row's click is rebuilt when either the Grants instance or that row
                        // changes.
                        val invalid = composer.changedInstance(grants) or composer.changed(row)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            onClick = `ShellPageKt$$ExternalSyntheticLambda0`(grants, 4, row)
                            composer.updateRememberedValue(onClick)
                        }
                        composer.endReplaceGroup()
                        Trace.AccessRowView(row, onClick as () -> Unit, composer, 0)
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(835013386)
                    // The settings opener captures only grants, so it depends on nothing else.
                    val grantsChanged = composer.changedInstance(grants)
                    var openSettings = composer.rememberedValue()
                    if (grantsChanged || openSettings === Composer.Empty) {
                        openSettings = `DnsScreenKt$DnsScreen$1$$ExternalSyntheticLambda1`(grants, 1)
                        composer.updateRememberedValue(openSettings)
                    }
                    composer.endReplaceGroup()
                    CategoryRow(
                        "Take a permission back",
                        "Opens Android's settings for SR Monitor",
                        openSettings as () -> Unit,
                        false,
                        null,
                        false,
                        composer,
                        196662,
                        24
                    )
                    val modifier = Modifier.padding(top = 16.dp)
                    // Receives the view model and the same row list as the section above, placed
                    // 16 dp below it.
                    Trace.ShizukuSection(label as SettingsViewModel, options as List<*>, modifier, composer, 384, 0)
                    composer.startReplaceGroup(835020146)
                    val navigate = onSelect as Function1<*, *>
                    // The navigation lambda is rebuilt only when the navigate callback changes.
                    val navigateChanged = composer.changed(navigate)
                    var openShizuku = composer.rememberedValue()
                    if (navigateChanged || openShizuku === Composer.Empty) {
                        openShizuku = `DnsScreenKt$DnsScreen$1$$ExternalSyntheticLambda3`(2, navigate)
                        composer.updateRememberedValue(openShizuku)
                    }
                    composer.endReplaceGroup()
                    CategoryRow(
                        "Shizuku setup on its own screen",
                        null,
                        openShizuku as () -> Unit,
                        false,
                        null,
                        false,
                        composer,
                        54,
                        56
                    )
                    // Early return, so skipToGroupEnd is reached only on the skip path.
                    return Unit
                }
                composer.skipToGroupEnd()
                return Unit
            }
            2 -> {
                receiver as ColumnScope
                val composer = composerArg as Composer
                val flags = (changedArg as Number).toInt()
                // Same skip rule as the other ColumnScope bodies.
                if ((flags and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val modifier = Modifier.padding(SidePadding)
                    composer.startReplaceGroup(-747608767)
                    val text = options as String
                    // Both the preview text and the optional secondary text feed the card
                    // description, so a change in either rebuilds it.
                    val textChanged = composer.changed(text)
                    val secondary = selected as String?
                    val invalid = textChanged or composer.changed(secondary)
                    var describe = composer.rememberedValue()
                    if (invalid || describe === Composer.Empty) {
                        describe = `MonitorScreenKt$$ExternalSyntheticLambda1`(text, 6, secondary)
                        composer.updateRememberedValue(describe)
                    }
                    composer.endReplaceGroup()
                    // Merging descendants makes the whole card one accessibility node, described
                    // by the remembered lambda.
                    val cardModifier = modifier.semantics(true, describe as SemanticsPropertyReceiver.() -> Unit)

                    // Column node
                    val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    // The key hash, the composition locals and the materialized modifier are read
                    // before the node opens, then written into it below.
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = materializeModifier(composer, cardModifier)
                    val factory = ComposeUiNode.Constructor
                    // A new node is created only while inserting. On later passes the existing
                    // node is reused and only its properties are updated.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only on first insertion or when it differs from the
                    // cached copy, which avoids a node update on every pass.
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)

                    val titleSmall = composer.consume(LocalTypography).titleSmall
                    val primary = composer.consume(LocalColorScheme).primary
                    composer.startReplaceGroup(1144137637)
                    var heading = composer.rememberedValue()
                    // The heading lambda has no inputs, so it is created once and then always
                    // reused.
                    if (heading === Composer.Empty) {
                        heading = `WidgetRenderer$$ExternalSyntheticLambda1`(4)
                        composer.updateRememberedValue(heading)
                    }
                    composer.endReplaceGroup()
                    Text(
                        "Preview",
                        Modifier.semantics(false, heading as SemanticsPropertyReceiver.() -> Unit),
                        primary, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, titleSmall,
                        composer, 6, 0, 65528
                    )
                    val gap = 8.dp
                    Spacer(composer, Modifier.height(gap))
                    // The dark and light mock bars take the same text and secondary values and
                    // differ in colors and the boolean flag, so both bars preview the same value.
                    MockBar("Dark bar", BAR_DARK, BAR_DARK_ICON, text, secondary, false, composer, 197046)
                    Spacer(composer, Modifier.height(gap))
                    MockBar("Light bar", BAR_LIGHT, BAR_LIGHT_ICON, text, secondary, true, composer, 197046)
                    val bodyMedium = composer.consume(LocalTypography).bodyMedium
                    val onSurfaceVariant = composer.consume(LocalColorScheme).onSurfaceVariant
                    Text(
                        "The icon as Android draws it: at actual size and 3 times larger.",
                        Modifier.padding(top = gap),
                        onSurfaceVariant, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, bodyMedium,
                        composer, 54, 0, 65528
                    )
                    composer.startReplaceGroup(1144157702)
                    // The note about pairs shows only when secondary text is present.
                    if (secondary != null) {
                        val style = composer.consume(LocalTypography).bodyMedium
                        Text(
                            "First pair: a normal level. Second pair: the critical level, inverted.",
                            Modifier,
                            composer.consume(LocalColorScheme).onSurfaceVariant,
                            0L, null, 0L, null, null, 0L, 0, false, 0, 0, style,
                            composer, 6, 0, 65530
                        )
                    }
                    composer.endReplaceGroup()
                    composer.startReplaceGroup(1144163726)
                    // Shown only when the inverted-critical preference is on and label holds no
                    // number. For example, statusInvertCritical true with label null shows the
                    // note, and any non-null label hides it.
                    if ((onSelect as MonitorPrefs).statusInvertCritical && (label as Double?) == null) {
                        val style = composer.consume(LocalTypography).bodyMedium
                        Text(
                            "This value has no critical level, so the inverted style never shows.",
                            Modifier,
                            composer.consume(LocalColorScheme).onSurfaceVariant,
                            0L, null, 0L, null, null, 0L, 0, false, 0, 0, style,
                            composer, 6, 0, 65530
                        )
                    }
                    composer.endReplaceGroup()
                    // Closes the node opened by startReusableNode; the two calls must stay paired.
                    composer.endNode()
                }
            }
            3 -> {
                receiver as ColumnScope
                val composer = composerArg as Composer
                val flags = (changedArg as Number).toInt()
                if ((flags and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val prefs = options as MonitorPrefs
                    // The switch reads as on only when both statusOn and backgroundAccepted are
                    // true. So statusOn true with backgroundAccepted false still shows off.
                    // onSelect receives the new checked value.
                    SwitchRow(
                        "Status-bar value",
                        "Show one live number in the status bar.",
                        prefs.statusOn && prefs.backgroundAccepted,
                        onSelect as (Boolean) -> Unit,
                        false,
                        composer,
                        54,
                        16
                    )
                    // Shown below the switch whatever its state, with label as the line's action.
                    ChannelLine(selected as ChannelState, label as () -> Unit, composer, 0)
                }
            }
            else -> {
                receiver as ColumnScope
                val composer = composerArg as Composer
                val flags = (changedArg as Number).toInt()
                if ((flags and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Marks the column as one selection group for accessibility services.
                    val modifier = Modifier.selectableGroup()

                    // Column node
                    val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val compoundKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = materializeModifier(composer, modifier)
                    val factory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compoundKeyHash) {
                        composer.updateRememberedValue(compoundKeyHash)
                        composer.apply(compoundKeyHash, setKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)

                    // Split metrics into those the status icon can show and the rest
                    val eligible = ArrayList<Metric>()
                    // Each enum entry goes into exactly one list, and enum order is kept in both.
                    val ineligible = ArrayList<Metric>()
                    for (metric in Metric.entries) {
                        if (StatusIcon.ELIGIBLE.contains(metric)) {
                            eligible.add(metric)
                            continue
                        }
                        ineligible.add(metric)
                    }
                    composer.startReplaceGroup(-1079277585)
                    for (metric in eligible) {
                        // A metric is current when the stored statusMetric equals its id, so at
                        // most one row is marked when ids are distinct.
                        val isCurrent = (options as MonitorPrefs).statusMetric == metric.id
                        // The access callback runs once per eligible metric on every pass that is
                        // not skipped.
                        val access = (onSelect as (Metric) -> Access).invoke(metric)
                        composer.startReplaceGroup(-1298070186)
                        val choose = label as Function1<*, *>
                        // The choose lambda is rebuilt when the callback or the metric changes.
                        val invalid = composer.changed(choose) or composer.changed(metric)
                        var onChoose = composer.rememberedValue()
                        if (invalid || onChoose === Composer.Empty) {
                            onChoose = `ShellPageKt$$ExternalSyntheticLambda0`(choose, 9, metric)
                            composer.updateRememberedValue(onChoose)
                        }
                        composer.endReplaceGroup()
                        // Every eligible row gets the same shared selected lambda unchanged,
                        // alongside its own choose lambda.
                        ValueChoice(metric, isCurrent, access, selected as () -> Unit, onChoose as () -> Unit, composer, 0)
                    }
                    composer.endReplaceGroup()
                    val titleSmall = composer.consume(LocalTypography).titleSmall
                    val primary = composer.consume(LocalColorScheme).primary
                    val side = SidePadding
                    // Uses SidePadding at the start and end and adds 16 dp above to separate this
                    // heading from the eligible rows.
                    val headerModifier = Modifier.padding(start = side, top = 16.dp, end = side)
                    composer.startReplaceGroup(-1079261449)
                    var heading = composer.rememberedValue()
                    if (heading === Composer.Empty) {
                        // Remembered once because it captures nothing.
                        heading = `WidgetRenderer$$ExternalSyntheticLambda1`(5)
                        composer.updateRememberedValue(heading)
                    }
                    composer.endReplaceGroup()
                    Text(
                        "Not available here",
                        headerModifier.semantics(false, heading as SemanticsPropertyReceiver.() -> Unit),
                        primary, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, titleSmall,
                        composer, 6, 0, 65528
                    )
                    val bodyMedium = composer.consume(LocalTypography).bodyMedium
                    val onSurfaceVariant = composer.consume(LocalColorScheme).onSurfaceVariant
                    Text(
                        "Does not fit in the status bar icon. Use it in the readout or a widget.",
                        Modifier.padding(side, 4.dp),
                        onSurfaceVariant, 0L, null, 0L, null, null, 0L, 0, false, 0, 0, bodyMedium,
                        composer, 54, 0, 65528
                    )
                    composer.startReplaceGroup(-1079250779)
                    // Rows here are never current, get null access, and get two remembered lambdas
                    // that capture nothing. Each lambda sits in its own group so every row keeps
                    // separate slots.
                    for (metric in ineligible) {
                        composer.startReplaceGroup(-1298043861)
                        var noAction = composer.rememberedValue()
                        if (noAction === Composer.Empty) {
                            noAction = `Env$$ExternalSyntheticLambda0`(0)
                            composer.updateRememberedValue(noAction)
                        }
                        composer.endReplaceGroup()
                        composer.startReplaceGroup(-1298043381)
                        var noChoice = composer.rememberedValue()
                        if (noChoice === Composer.Empty) {
                            noChoice = `Env$$ExternalSyntheticLambda0`(0)
                            composer.updateRememberedValue(noChoice)
                        }
                        composer.endReplaceGroup()
                        ValueChoice(metric, false, null, noAction as () -> Unit, noChoice as () -> Unit, composer, 28080)
                    }
                    composer.endReplaceGroup()
                    // Closes the column node opened above, after both lists have been emitted into
                    // it.
                    composer.endNode()
                }
            }
        }
        // Every branch ends here with Unit, except the permissions body, which returns earlier.
        return Unit
    }
}
