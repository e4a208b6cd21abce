/*
 * A small R8 lambda class of WidgetRenderer's package that the settings code names.
 */
package com.galmeto.sysreadoutmonitor.widget

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import com.galmeto.sysreadoutmonitor.page.Page

/**
 * Kinds 4 and 5 mark a text as a heading for accessibility (a semantics block); kinds 10 and 11
 * name a page in the settings text (its tab). Typed to return String so that it also fits
 * joinToString's transform.
 */
class `WidgetRenderer$$ExternalSyntheticLambda1`(private val kind: Int) : (Any?) -> String {
    override fun invoke(value: Any?): String {
        if (kind == 4 || kind == 5) {
            (value as SemanticsPropertyReceiver).heading()
            return ""
        }
        return (value as Page).tab
    }
}
