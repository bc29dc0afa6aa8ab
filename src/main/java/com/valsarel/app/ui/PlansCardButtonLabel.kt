/*
 * Button label that shows a progress text while a payment check runs, driven by the checking
 * state.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PlansCardButtonLabel(checking: MutableState<Boolean>) {
    Text(if (checking.value) "Checking…" else "I have paid – check")
}
