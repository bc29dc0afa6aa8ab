package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import java.util.Locale

class PeopleTopRowItem(
    private val items: List<TopPerson>,
    private val openRoute: (Route) -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p: TopPerson = items[i]
        // Ring state is 0 with no story, 1 with unseen parts, 2 when all are seen. The label keeps
        // the text before " & ", so "ANNA & BEN" becomes "Anna", with " & …" added for couples.
        TopItem(
            p.note,
            false,
            null,
            if (p.story == null) 0 else if (!p.story.allSeen) 1 else 2,
            PeopleTopRowContent(p, vm),
            null,
            p.online,
            shown(p.handle, p.names, p.verified).substringBefore(" & ").lowercase(Locale.ROOT)
                .replaceFirstChar { it.uppercase(Locale.ROOT) }
                .let { if (p.kind == "COUPLE") "$it & …" else it },
            p.story != null && !p.story.allSeen,

            onClick = {
                if (p.story != null) {

                    // A story takes precedence over chat and profile.
                    openRoute(Route.Stories(p.id))
                } else if (p.friend) {

                    vm.run {
                        openRoute(Route.Chat(vm.api.openChat(p.id).id))
                    }
                } else {
                    openRoute(Route.Profile(p.handle))
                }
            }
        )
    }
}
