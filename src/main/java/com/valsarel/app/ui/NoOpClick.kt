/*
 * A shared click handler that does nothing when invoked.
 */
package com.valsarel.app.ui

object NoOpClick : () -> Unit {
    override fun invoke() {
    }
}
