package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.ui.theme.Liber

/** The desire chips of the discover list, one per catalog entry. */
@Composable
internal fun DiscoverDesireChipsContent(desire: MutableState<String?>, vm: AppViewModel) {
    // Any desire is the cleared state and shows as selected exactly when desire is null. Desire
    // chips have no premium gate.
    Chip("Any desire", desire.value == null, { desire.value = null }, Liber.wine)
    // With an empty catalog, only the Any desire chip is shown. Selection compares d.key, so two
    // entries with the same key would both show as active.
    for (d in vm.catalog) {
        // Selecting the active desire again keeps it selected. Only Any desire clears it.
        Chip(d.labelEn, desire.value == d.key, { desire.value = d.key }, Liber.rose)
    }
}
