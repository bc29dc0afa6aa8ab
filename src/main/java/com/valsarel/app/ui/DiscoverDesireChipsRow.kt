package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import com.valsarel.app.AppViewModel

internal class DiscoverDesireChipsRow(
    private val desire: MutableState<String?>,
    private val vm: AppViewModel,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // The body runs unless the changed flags under mask 0x11 equal 0x10 and the composer may
        // skip.
        if (((p3 and 0x11) != 0x10 || !p2.skipping)) {
            if (isTraceInProgress()) traceEventStart(
                0x536AACAA,
                p3,
                -0x1,
                "com.valsarel.app.ui.DiscoverList.<anonymous>.<anonymous>.<anonymous> (People.kt:236)",
            )
            // vm is passed to the content, which reads vm.catalog on each run. The wrapper key
            // 0x1B3D3647 matches the content's trace key.
            ChipRow(rememberComposableLambda(
                0x1B3D3647,
                true,
                DiscoverDesireChipsContent(desire, vm),
                p2,
                0x36,
            ), p2, 0x6)
            if (isTraceInProgress()) traceEventEnd()
        } else p2.skipToGroupEnd()
    }
}
