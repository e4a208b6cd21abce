/*
 * Sets the produced state to the total size in bytes of the files ending in .bin in the widget
 * history directory, so a produceState caller can display that number.
 */
package com.galmeto.sysreadoutmonitor.ui.settings

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import com.galmeto.sysreadoutmonitor.widget.Widgets
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sums the sizes of the widget history files on the IO dispatcher.
internal suspend fun ProduceStateScope<Long>.backgroundScreenHistoryBytes(context: Context) {
    value = withContext(Dispatchers.IO) {
        val dir = Widgets.historyDir(context)
        // listFiles returns null when the directory is missing or cannot be read; in that case the
        // total stays 0.
        val files = dir.listFiles()
        var total = 0L
        if (files != null) {
            val binFiles = ArrayList<File>()
            for (file in files) {
                // The suffix check is case-sensitive, so a file ending in ".BIN" is not counted.
                if (file.name.endsWith(".bin", false)) {
                    binFiles.add(file)
                }
            }
            for (file in binFiles) {
                total += file.length()
            }
        }
        total
    }
}
