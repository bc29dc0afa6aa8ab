/*
 * When invoked, closes a menu by setting its shared Boolean state to false.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

internal class HideMenuAction(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menuState.value = false }
}
