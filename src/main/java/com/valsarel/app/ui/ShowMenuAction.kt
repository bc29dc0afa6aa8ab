/*
 * When invoked, opens a menu by setting its shared Boolean state to true.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

internal class ShowMenuAction(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuState.value = true }
}
