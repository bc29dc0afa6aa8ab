package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.data.Labels

/** The category chips of the discover list. */
@Composable
internal fun DiscoverCategoryChipsContent(category: MutableState<String?>) {
    // Category chips are not premium-gated, unlike the filter chips. Everyone stands for no
    // category. It shows as selected exactly when category is null.
    Chip("Everyone", category.value == null, { category.value = null })
    for ((key, name) in Labels.categories) {
        // Clicking an already selected category keeps it selected. Only Everyone clears the
        // choice.
        Chip(name, category.value == key, { category.value = key })
    }
}
