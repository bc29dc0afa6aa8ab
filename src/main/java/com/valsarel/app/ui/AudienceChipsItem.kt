package com.valsarel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Lazy list item that shows the audience chip row.
internal class AudienceChipsItem(
    private val audience: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        // Skips the body only when bit 4 of $changed is set, bit 0 is clear and the composer is
        // skipping; e.g. $changed 16 skips, 17 does not.
        if (`$changed` and 17 == 16 && `$composer`.skipping
        ) {
            `$composer`.skipToGroupEnd();
            return
        }
        // The trace start here and the end below share one condition, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(
                -298719181,
                `$dirty`,
                -1,
                "com.valsarel.app.ui.GroupsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Groups.kt:124)"
            );
        }
        ChipRow(
            rememberComposableLambda(
                -298489456, true,
                AudienceChipRowContent(audience), `$composer`, 54
            ) as Function2<Composer, Int, Unit>, `$composer`, 6
        );
        if (isTraceInProgress()) {
            traceEventEnd();
        }
    }
}
