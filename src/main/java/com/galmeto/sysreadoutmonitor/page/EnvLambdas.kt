/*
 * The no-op action of the lowered status value chooser (an R8 lambda class under its original name).
 */
package com.galmeto.sysreadoutmonitor.page

/** Does nothing: the action of a row that cannot be chosen (kind 0). */
class `Env$$ExternalSyntheticLambda0`(@Suppress("unused") private val kind: Int) : () -> Unit {
    override fun invoke() {}
}
