/*
 * Offers three fixed friends-visibility choices as chips and stores the upper-case key of the
 * tapped one in the shared state.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FriendsVisibilityChips(friendsVis: MutableState<String>) {
    listOf("EVERYONE" to "Everyone", "FRIENDS" to "Friends", "ONLY_ME" to "Only me").forEach { (key, label) ->
        Chip(label, friendsVis.value == key, { friendsVis.value = key })
    }
}
