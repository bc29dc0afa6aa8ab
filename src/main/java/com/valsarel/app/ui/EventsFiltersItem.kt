/*
 * Builds the filter panel as one lazy list item: a city text field, then chip rows for category,
 * who can join and past events. The city field writes its MutableState directly. The chip rows are
 * handed the category, perms, who and past states, so whoever owns those holders shares them with
 * this panel.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.valsarel.app.data.EventPermissions
import com.valsarel.app.ui.theme.Liber

internal class EventsFiltersItem(
    private val city: MutableState<String>,
    private val category: MutableState<String?>,
    private val perms: MutableState<EventPermissions?>,
    private val who: MutableState<String?>,
    private val past: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) = with(itemScope) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(Liber.surface).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Reading city.value during composition subscribes the panel to that state, so the
            // field redraws after every edit.
            val selectedCity = city.value
            // City input is capped at 80 characters
            val update = remember {
                { evt: String -> this@EventsFiltersItem.city.value = evt.take(80) }
            }
            Field(
                value = selectedCity, onValueChange = update, label = "City"
            )
            Text("Category", style = MaterialTheme.typography.labelLarge)
            // Chip composables are built anew on each recomposition and invoked at once; the
            // category chips also receive perms.
            ChipRow { EventsCategoryChips(category, perms)() }
            Text("Who can join", style = MaterialTheme.typography.labelLarge)
            ChipRow { EventsWhoChips(who)() }
            // This row of past-event chips has no label of its own above it.
            ChipRow { EventsPastChips(past)() }
        }
    }
}
