/*
 * Shows the friend count as a medium title in a lazy list item, taking the noun's plural from the
 * size of resp.friends.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.valsarel.app.data.FriendsResp

internal class FriendCountLabel(private val resp: FriendsResp) {
    /**
     * Only a size of exactly 1 drops the s, so 1 gives "1 friend" and 0 gives "0 friends".
     */
    @Composable
    fun LazyItemScope.content() =
        Text(resp.friends.size.toString() + " friend" + (if (resp.friends.size == 1) "" else "s"),
            style = MaterialTheme.typography.titleMedium)
}
