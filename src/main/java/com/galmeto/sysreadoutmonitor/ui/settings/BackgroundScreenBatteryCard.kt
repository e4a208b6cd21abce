/*
 * Fills a settings card with two rows: one for battery use, and one showing whether battery use is
 * unrestricted. The click action of the second row is remembered per grants object.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galmeto.sysreadoutmonitor.ui.Grants
import java.util.Locale

@Composable
internal fun BackgroundScreenBatteryCard(
    unrestricted: Boolean,
    grants: Grants,
    container: ColumnScope,
) {
    val text = "Battery use: about 0.7 % of one CPU core with 3 widgets at 2 s, and about 0.3 % at 5 s. Almost none with the screen off. Measured on an emulator. Your phone can differ."
    // Example: removing the prefix leaves "about 0.7 % …", and capitalizing the first character
    // gives "About 0.7 % …". Locale.ROOT keeps the capitalization the same whatever the device
    // language is. The length check prevents value[0] from throwing if the text is exactly the
    // prefix.
    var value = text.removePrefix("Battery use: ")
    val length = value.length
    if (length > 0) {
        val first = value[0]
        val upperCase = first.toString().uppercase(Locale.ROOT)
        value = upperCase + value.substring(1)
    }
    InfoRow("Battery use", value)
    var summary = "Unrestricted"
    // Any value other than unrestricted shows the warning that Android may stop the service.
    if (!unrestricted) {
        summary = "Restricted. Android may stop the service."
    }
    // The DnsScreenLambda1 action is rebuilt only when a different grants instance arrives.
    val lambda = remember(grants) { DnsScreenLambda1(grants, 2) }
    CategoryRow("Unrestricted battery use", summary, lambda)
}
