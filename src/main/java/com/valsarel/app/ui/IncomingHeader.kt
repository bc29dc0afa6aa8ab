/*
 * Renders the heading above incoming friend requests in a lazy list item, with the size of
 * resp.incoming after two spaces.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valsarel.app.data.FriendsResp

internal class IncomingHeader(private val resp: FriendsResp) {
    @Composable
    fun LazyItemScope.content() { Text("Friend requests  " + resp.incoming.size, style = MaterialTheme.typography.titleMedium) }
}
