/*
 * Empty action that does nothing when invoked, for callbacks needing one.
 */
package com.valsarel.app.ui

internal object ChatScreenNoOpAction : () -> Unit {
    override fun invoke() {}
}
