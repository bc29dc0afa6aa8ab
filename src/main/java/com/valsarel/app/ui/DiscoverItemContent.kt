/*
 * Draws one lazy-list row with an editable city field and a button that hands every shared filter
 * state, plus the items state, to load. The field writes city.value directly, so load sees the
 * latest typed city when the button is pressed.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.DiscoverItem

import kotlinx.coroutines.CoroutineScope

internal class DiscoverItemContent(
    private val scope: CoroutineScope,
    private val age: MutableState<String?>,
    private val vm: AppViewModel,
    private val category: MutableState<String?>,
    private val desire: MutableState<String?>,
    private val city: MutableState<String>,
    private val verifiedOnly: MutableState<Boolean>,
    private val verifiedCouples: MutableState<Boolean>,
    private val items: MutableState<List<DiscoverItem>>,
) {
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the field whatever width the button leaves.
                Column(Modifier.weight(1f)) {
                    Field(city.value, { city.value = it }, "City")
                }
                // The MutableState objects themselves are passed, not their current values.
                TextButton(onClick = { load(scope, vm, age, category, desire, city, verifiedOnly, verifiedCouples, items) }) {
                    peopleButtonText()
                }
            }
  }
}
