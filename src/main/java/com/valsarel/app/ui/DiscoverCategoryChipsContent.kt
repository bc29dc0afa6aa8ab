package com.valsarel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import com.valsarel.app.data.Labels

internal class DiscoverCategoryChipsContent(private val category: MutableState<String?>) :
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if (((p2 and 0x3) != 0x2 || !p1.skipping)) {
            if (isTraceInProgress()) traceEventStart(
                -0x70FF7F18,
                p2,
                -0x1,
                "com.valsarel.app.ui.DiscoverList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (People.kt:231)",
            )
            // Category chips are not premium-gated, unlike the filter chips.
            p1.startReplaceGroup(-0x9CDFA86)
            val categoryChanged = p1.changed(category)
            var onEveryoneClick = p1.rememberedValue()
            if (categoryChanged || onEveryoneClick == Composer.Empty) {
                // Everyone stands for no category. It shows as selected exactly when category is
                // null.
                onEveryoneClick = {
                    category.value = null
                }
                p1.updateRememberedValue(onEveryoneClick)
            }
            p1.endReplaceGroup()
            // The color is left to its default (bit 0x8 of the default mask).
            Chip("Everyone", category.value == null, onEveryoneClick as () -> Unit, Color(0UL), p1, 0x6, 0x8)
            for (entry in Labels.categories) {
                val key = entry.key
                val name = entry.value
                p1.startReplaceGroup(0x78381136)
                // The handler is keyed on key, so each category's handler is rebuilt only if the
                // state object or its key changes.
                val entryChanged = p1.changed(category) or p1.changed(key)
                var onCategoryClick = p1.rememberedValue()
                if (entryChanged || onCategoryClick == Composer.Empty) {
                    // Clicking an already selected category keeps it selected. Only Everyone
                    // clears the choice.
                    onCategoryClick = {
                        category.value = key
                    }
                    p1.updateRememberedValue(onCategoryClick)
                }
                p1.endReplaceGroup()
                // This chip uses the same default color mask 0x8 as the Everyone chip.
                Chip(name, category.value == key, onCategoryClick as () -> Unit, Color(0UL), p1, 0x0, 0x8)
            }
            if (isTraceInProgress()) traceEventEnd()
        } else p1.skipToGroupEnd()
    }
}
