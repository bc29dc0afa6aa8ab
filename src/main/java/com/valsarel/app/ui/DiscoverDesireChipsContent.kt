package com.valsarel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.valsarel.app.AppViewModel
import com.valsarel.app.ui.theme.Liber

internal class DiscoverDesireChipsContent(
    private val desire: MutableState<String?>,
    private val vm: AppViewModel,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if (((p2 and 0x3) != 0x2 || !p1.skipping)) {
            if (isTraceInProgress()) traceEventStart(
                0x1B3D3647,
                p2,
                -0x1,
                "com.valsarel.app.ui.DiscoverList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (People.kt:237)",
            )
            p1.startReplaceGroup(-0x9CDDDC8)
            val desireChanged = p1.changed(desire)
            var onAnyClick = p1.rememberedValue()
            if (desireChanged || onAnyClick == Composer.Empty) {
                // Any desire is the cleared state and shows as selected exactly when desire is
                // null. Desire chips have no premium gate.
                onAnyClick = {
                    desire.value = null
                }
                p1.updateRememberedValue(onAnyClick)
            }
            p1.endReplaceGroup()
            Chip("Any desire", desire.value == null, onAnyClick as () -> Unit, Liber.wine, p1, 0xc06, 0x0)
            // With an empty catalog, only the Any desire chip is shown. Selection compares d.key,
            // so two entries with the same key would both show as active.
            for (d in vm.catalog) {
                p1.startReplaceGroup(0x78382EF8)
                val itemChanged = p1.changed(desire) or p1.changed(d)
                var onDesireClick = p1.rememberedValue()
                if (itemChanged || onDesireClick == Composer.Empty) {
                    // Selecting the active desire again keeps it selected. Only Any desire clears
                    // it.
                    onDesireClick = {
                        desire.value = d.key
                    }
                    p1.updateRememberedValue(onDesireClick)
                }
                p1.endReplaceGroup()
                Chip(d.labelEn, desire.value == d.key, onDesireClick as () -> Unit, Liber.rose, p1, 0xc00, 0x0)
            }
            if (isTraceInProgress()) traceEventEnd()
        } else p1.skipToGroupEnd()
    }
}
