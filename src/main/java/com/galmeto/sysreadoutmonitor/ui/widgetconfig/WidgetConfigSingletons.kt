/*
 * The fixed composable slots of the widget configuration screen, under the names its pieces use:
 * the chosen-preset check, the hex field's label and hint, the close icon and the Cancel label.
 * This file must not be named WidgetConfigScreen.kt, or the compiler's own singleton class of that
 * file would clash with the object below.
 */
package com.galmeto.sysreadoutmonitor.ui.widgetconfig

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("ClassName", "ObjectPropertyName")
internal object `ComposableSingletons$WidgetConfigScreenKt` {
    /** Leading icon of the selected preset chip. */
    val lambda_2: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(FilterChipDefaults.IconSize))
    }

    /** Label of the custom colour's hex field. */
    val lambda_7: @Composable () -> Unit = { Text("Hex colour") }

    /** Supporting text of the hex field. */
    val lambda_8: @Composable () -> Unit = { Text("RRGGBB, without #") }
}

internal object WidgetConfigScreenSingletons {
    /** The close icon of the top bar. */
    val WidgetConfigScreenLambda1: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Close")
    }

    /** The Cancel label of the custom colour dialog. */
    val WidgetConfigScreenLambda5: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
