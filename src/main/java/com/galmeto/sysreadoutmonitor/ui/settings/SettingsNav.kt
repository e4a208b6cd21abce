/*
 * Keeps the settings back stack and the selected feature as Compose state. Its Saver turns both
 * into strings so rememberSaveable can store them, and AccessReader parses them back on restore.
 * NoticeHost shows the view model's current notice as a snackbar. If the user taps the action, it
 * can open the app's notification settings. It then clears the notice so the next one can appear.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import com.galmeto.sysreadoutmonitor.data.Feature
import com.galmeto.sysreadoutmonitor.ui.Grants

class SettingsNav(stack: List<Route>, feature: Feature?) {

    // Saves the stack as route paths, together with the feature.
    companion object {
        /**
         * The saved list is positional: index 0 holds the route paths and index 1 holds the
         * feature's wire string, or null. restore reads them in that order with unchecked casts.
         */
        val Saver =
            listSaver(
                save = { nav ->
                    listOf(
                        nav.stack.map { route -> route.path },
                        nav.feature?.wire,
                    )
                },
                restore = {
                    SettingsNav(
                        stack = (it[0] as List<String>).map(AccessReader::parse),
                        feature = AccessReader.feature(it[1] as String?)
                    )
                },
            )
    }

    /** The frames, root first. Pushing the current top again adds no
     * frame. */
    var stack by mutableStateOf(stack.ifEmpty { listOf(Route.ROOT) }, neverEqualPolicy())

    /** The feature the navigation was opened for, if any. */
    var feature: Feature? by mutableStateOf(feature, neverEqualPolicy())

    fun push(route: Route) {
        // Duplicates are checked only against the top. Pushing B onto [A, B] changes nothing,
        // while pushing B onto [B, A] gives [B, A, B].
        if (route != stack.last()) stack = stack + route
    }
}

/** Shows the current notice as a snackbar; its action can open the app's
 * notification settings. The notice is cleared once the snackbar is done. */
@Composable
fun NoticeHost(host: SnackbarHostState, grants: Grants, vm: SettingsViewModel) {
    val notice by vm.notice.collectAsState()
    // A new notice changes the key and cancels this coroutine while showSnackbar is suspended. The
    // cancelled run then never reaches the clearing step.
    LaunchedEffect(notice) {
        val shown = notice ?: return@LaunchedEffect
        // Suspends until the snackbar is dismissed, times out or has its action tapped.
        val result = host.showSnackbar(
            message = shown.text,
            actionLabel = if (shown.action != null) "Settings" else null,
            duration = SnackbarDuration.Long,
        )
        // Any notice with a non-null action gets the label, but only NOTIFICATION_SETTINGS does
        // anything when tapped.
        if (result == SnackbarResult.ActionPerformed && shown.action == NoticeAction.NOTIFICATION_SETTINGS) {
            grants.appNotificationSettings()
        }
        // Clearing restarts the effect with null, which returns at once.
        vm._notice.value = null
    }
}
