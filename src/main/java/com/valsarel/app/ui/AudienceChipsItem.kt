package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Lazy list item that shows the audience chip row.
internal class AudienceChipsItem(
    private val audience: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ChipRow(AudienceChipRowContent(audience))
    }
}
