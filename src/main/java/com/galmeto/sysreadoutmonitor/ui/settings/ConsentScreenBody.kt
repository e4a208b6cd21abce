/*
 * Lays out the consent explanation inside the caller's column: a heading, bullets on what
 * background reading does, a card about the system prompt, an optional capability card, a closing
 * note and an optional notification hint. The interval, feature and notification flag all come
 * from ConsentScreen.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.galmeto.sysreadoutmonitor.data.Feature

@Composable
fun ColumnScope.ConsentScreenBody(
    interval: Int,
    feature: Feature?,
    asksNotifications: Boolean,
) {
    // The heading semantics lets screen readers jump to this title as a heading.
    Text(
        "Run SR Monitor in the background?",
        Modifier
            .padding(horizontal = SidePadding, vertical = 16.dp)
            .semantics { heading() },
        style = MaterialTheme.typography.headlineSmall,
    )
    Body("If you switch this on, SR Monitor:")
    // The interval is inserted as is, so an interval of 5 reads "every 5 s while the screen is
    // on".
    listOf(
            "runs a foreground service with a silent notification;",
            "reads your chosen values every $interval s while the screen is on, " +
                "and once a minute while it is off;",
            "keeps 24 hours of history on this phone only and sends nothing;",
            "uses some battery.",
    ).forEach { Bullet(it) }
    ComposableSingletons.ConsentScreenKt.lambda_3.unsafe<@Composable ColumnScope.() -> Unit>()(this)
    // A null feature gives null needs, and the capability card below is then skipped.
    val needs = feature?.let(::needsText)
    SettingsCard(Modifier.padding(top = 12.dp)) {
        Text(
                "Android will show: Run in background",
                style = MaterialTheme.typography.titleSmall,
        )
        Text(
                "You can switch the background reading off again in settings - nothing stays running behind your back.",
                style = MaterialTheme.typography.bodySmall,
        )
    }
    if (needs != null) {
        SettingsCard {
            Text(needs, style = MaterialTheme.typography.bodySmall)
        }
    }
    Body("You can switch it off at any time in settings or from the notification.", 16.dp)
    // The caller sets this only on API level TIRAMISU and above.
    if (asksNotifications) {
        HelperText(
                text = "Android asks next if SR Monitor may show notifications."
        )
    }
}
