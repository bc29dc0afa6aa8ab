package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

internal class DiscoverFilterChipsRow(
    private val open: (Route) -> Unit,
    private val verifiedOnly: MutableState<Boolean>,
    private val verifiedCouples: MutableState<Boolean>,
    private val premium: MutableState<Boolean>,
    private val age: MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // The body runs unless the changed flags under mask 0x11 equal 0x10 and the composer may
        // skip.
        if (((p3 and 0x11) != 0x10 || !p2.skipping)) {
            if (isTraceInProgress()) traceEventStart(
                0x44F27AE2,
                p3,
                -0x1,
                "com.valsarel.app.ui.DiscoverList.<anonymous>.<anonymous>.<anonymous> (People.kt:220)",
            )
            // The content is built from this row's state and passed to ChipRow under key
            // 0x1024C7BF. The content uses the same key for its trace event.
            ChipRow(rememberComposableLambda(
                0x1024C7BF,
                true,
                DiscoverFilterChipsContent(
                    open,
                    verifiedOnly,
                    verifiedCouples,
                    premium,
                    age,
                ),
                p2,
                0x36,
            ), p2, 0x6)
            if (isTraceInProgress()) traceEventEnd()
        } else p2.skipToGroupEnd()
    }
}
