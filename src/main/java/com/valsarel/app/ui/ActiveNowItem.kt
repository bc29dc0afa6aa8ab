/*
 * Renders one active-now entry for the person at an index of items. It draws a fixed-width
 * clickable column with an online avatar, a name and a one-line caption. Tapping routes through
 * open to either a chat or a profile.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ActivePerson
import com.valsarel.app.data.Labels
import com.valsarel.app.ui.theme.Liber

class ActiveNowItem(
val items: List<ActivePerson>, val vm: AppViewModel, val open: (Route) -> Unit
) {
@Composable
fun Content(index: Int) {
    // The index must lie within items, or the lookup throws.
    val p = items[index]
    // Friends open a chat directly, everyone else opens their profile
    val onClick: () -> Unit = remember(p, vm, open) { {
if (p.friend) { vm.run { val conversation = vm.api.openChat(p.id); open(Route.Chat(conversation.id)) } } else open(Route.Profile(p.handle)) } }
    Column(Modifier.width(72.dp).clickable(onClick = onClick), Arrangement.Top, Alignment.CenterHorizontally) {
Avatar(p.handle, p.kind, 58, img(vm, p.avatarUrl), online = true)
val nm = shown(p.handle, p.names, p.verifiedCouple)
Text(nm, style = MaterialTheme.typography.bodySmall, color = Liber.text, maxLines = 1)
// Example: a label "Single woman" with a first person aged 31 gives "Woman 31"; a missing label or
// age is simply dropped.
val meta = if (p.kind == "COUPLE") "Couple" else listOfNotNull(Labels.categories[p.category]?.replace("Single ", "")?.replaceFirstChar { it.uppercase() }, p.people.firstOrNull()?.age?.toString()).joinToString(" ")
Text(meta + (if (p.friend) " · friend" else ""), style = MaterialTheme.typography.labelSmall, color = if (p.friend) Liber.rose else Liber.muted, maxLines = 1)
}
    }
}
