/*
 * A no-argument callback that marks photo i as the one being edited.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

private class PhotoReviewEdit(
    private val i: Int,
    private val editing: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = i
    }
}
