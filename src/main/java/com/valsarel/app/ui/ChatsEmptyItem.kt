/*
 * Renders a centered "No chats yet" list item. Its hint text and its single button depend on
 * whether the user has friends and on two pending-request counts.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.valsarel.app.data.FriendEntry
import com.valsarel.app.ui.theme.Liber

internal class ChatsEmptyItem(
  private val open: (Route) -> Unit,
  private val friends: List<FriendEntry>,
  private val waitingPartner: Int,
  private val toConfirm: Int,
) {
  @Composable
  fun LazyItemScope.Content() {
    Column(
      Modifier.fillMaxWidth().padding(28.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text("No chats yet", color = Liber.text, style = MaterialTheme.typography.titleMedium)
      Text(
        when {
          friends.isNotEmpty() -> "Tap a friend above, or start a new message."
          waitingPartner > 0 -> "You accepted $waitingPartner request(s). Your couple profile also needs your partner's OK: ask your partner to open Vyorify → Friends and tap Confirm. Then you can chat."
          toConfirm > 0 -> "You have $toConfirm friend request(s). Confirm them to start chatting."
          else -> "Chat is for friends. Add friends first."
        },
        color = Liber.muted,
        textAlign = TextAlign.Center,
      )
      // Uses the same friends.isEmpty test as the first hint branch. With no friends it leads to
      // the Friends screen; otherwise it opens a new message.
      PrimaryButton(if (friends.isEmpty()) "Find friends" else "New message", onClick = {
        open(if (friends.isEmpty()) Route.Friends else Route.NewMessage)
      })
    }
  }
}
