/*
 * On a tap, sets actionFor to the message unless it is deleted, and only when it is from me or
 * owner is true.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.data.GroupMessage

class MessageActionClick(
    private val message: GroupMessage,
    private val owner: MutableState<Boolean>,
    private val actionFor: MutableState<GroupMessage?>,
) : () -> Unit {
    override fun invoke() {
        if (message.deleted) return
        if (message.fromMe || owner.value) {
            actionFor.value = message
        }
    }
}
