/*
 * Defines four small buttons that all call the given onDismiss when tapped. Two are text buttons
 * with Target as their minimum height. The other two are icon buttons, sized to Target. Their
 * content comes from shared composable singletons of this screen, the components or the
 * widget config screen.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.galmeto.sysreadoutmonitor.ui.widgetconfig.WidgetConfigScreenSingletons

@Composable
internal fun BackgroundScreenConfirm(onDismiss: () -> Unit) {
    TextButton(onDismiss, Modifier.heightIn(min = Target), content = ComposableSingletons.BackgroundScreenLambda4)
}

@Composable
internal fun BackgroundScreenConfirmIcon(onDismiss: () -> Unit) {
    IconButton(onDismiss, Modifier.size(Target), content = ComponentsSingletons.ComponentsLambda2)
}

@Composable
internal fun BackgroundScreenConfirmWidgetText(onDismiss: () -> Unit) {
    // Has the same shape as BackgroundScreenConfirm, but its content comes from
    // WidgetConfigScreenSingletons.
    TextButton(
        onDismiss,
        Modifier.heightIn(min = Target),
        content = WidgetConfigScreenSingletons.WidgetConfigScreenLambda5,
    )
}

@Composable
internal fun BackgroundScreenConfirmWidgetIcon(onDismiss: () -> Unit) {
    IconButton(onDismiss, Modifier.size(Target), content = WidgetConfigScreenSingletons.WidgetConfigScreenLambda1)
}
