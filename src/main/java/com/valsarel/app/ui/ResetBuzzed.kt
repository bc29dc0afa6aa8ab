/*
 * Clears a shared buzzed flag each time it is called, ignoring the offset passed in.
 */
package com.valsarel.app.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class ResetBuzzed(private val buzzed: Ref.BooleanRef) : (Offset) -> Unit {
    override fun invoke(
        it: Offset,
    ) = run {
        buzzed.element = false
    }
}
