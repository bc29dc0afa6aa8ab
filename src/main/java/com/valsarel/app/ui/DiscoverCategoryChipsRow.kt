package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

internal class DiscoverCategoryChipsRow(private val category: MutableState<String?>) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // The body runs unless the changed flags under mask 0x11 equal 0x10 and the composer may
        // skip.
        if (((p3 and 0x11) != 0x10 || !p2.skipping)) {
            if (isTraceInProgress()) traceEventStart(
                -0x38D208B5,
                p3,
                -0x1,
                "com.valsarel.app.ui.DiscoverList.<anonymous>.<anonymous>.<anonymous> (People.kt:230)",
            )
            // The category chips are wrapped under key -0x70FF7F18, which matches the content's
            // trace key.
            ChipRow(rememberComposableLambda(
                -0x70FF7F18,
                true,
                DiscoverCategoryChipsContent(category),
                p2,
                0x36,
            ), p2, 0x6)
            if (isTraceInProgress()) traceEventEnd()
        } else p2.skipToGroupEnd()
    }
}
