/*
 * Sets the produced state's value once, either to the whole licence text read as one string on the
 * IO dispatcher or to a fixed notice.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the bundled font licence off the main thread; a notice stands in if the asset can't be read.
suspend fun ProduceStateScope<String?>.loadFontLicence(context: Context) {
    value =
        withContext(Dispatchers.IO) {
            // Any exception from opening or reading gives the fallback, and use closes the reader
            // in both cases.
            runCatching {
                context.assets
                    .open(
                        "licenses/Hack-LICENSE.md",
                    ).bufferedReader()
                    .use { it.readText() }
            }.getOrDefault(
                "Licence text missing.",
            )
        }
}
