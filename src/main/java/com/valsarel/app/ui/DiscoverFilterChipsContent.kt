package com.valsarel.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.valsarel.app.ui.theme.Liber

internal class DiscoverFilterChipsContent(
    private val open: (Route) -> Unit,
    private val verifiedOnly: MutableState<Boolean>,
    private val verifiedCouples: MutableState<Boolean>,
    private val premium: MutableState<Boolean>,
    private val age: MutableState<String?>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The body runs unless the changed flags in the low two bits equal 0x2 and the composer
        // allows skipping. Otherwise the whole group is skipped.
        if (((p2 and 0x3) != 0x2 || !p1.skipping)) {
            if (isTraceInProgress()) traceEventStart(
                0x1024C7BF,
                p2,
                -0x1,
                "com.valsarel.app.ui.DiscoverList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (People.kt:221)",
            )
            // Runs the action for premium users, otherwise opens the premium screen.
            p1.startReplaceGroup(-0x9CE4BB1)
            // The gate is rebuilt only when open changes. premium is read at click time, so a
            // premium change takes effect without rebuilding the gate.
            val openChanged = p1.changed(open)
            var rememberedGate = p1.rememberedValue()
            if (openChanged || rememberedGate == Composer.Empty) {
                rememberedGate = { action: () -> Unit ->
                    if (premium.value) action() else open(Route.Premium)
                }
                p1.updateRememberedValue(rememberedGate)
            }
            val gatedDiscover: (() -> kotlin.Unit) -> kotlin.Unit =
                rememberedGate as (() -> kotlin.Unit) -> kotlin.Unit
            p1.endReplaceGroup()
            p1.startReplaceGroup(-0x9CE3AC8)
            val ageOptions = listOf(
                "18-25",
                "25-35",
                "35-45",
                "45-99",
            )
            for (option in ageOptions) {
                // "-99" must be replaced before "-". With that order, "45-99" becomes "⭐ Age 45+"
                // and "18-25" becomes "⭐ Age 18–25" with an en dash. In the other order, "-99"
                // would no longer match.
                val label = "⭐ Age ${option.replace("-99", "+").replace("-", "–")}"
                val active = age.value == option
                p1.startReplaceGroup(0x7837D0F2)
                // Each loop pass has its own replace group, so each option keeps its own
                // remembered handler. That handler is rebuilt when the gate, the age state or the
                // option changes.
                val optionChanged = p1.changed(gatedDiscover) or p1.changed(age) or p1.changed(option)
                var onAgeClick = p1.rememberedValue()
                if (optionChanged || onAgeClick == Composer.Empty) {
                    onAgeClick = {
                        gatedDiscover {
                            // Clicking the selected age clears it, and clicking any other age sets
                            // it, so at most one age is active.
                            age.value = if (age.value == option) null else option
                        }
                    }
                    p1.updateRememberedValue(onAgeClick)
                }
                p1.endReplaceGroup()
                Chip(
                    label,
                    active,
                    onAgeClick as () -> Unit,
                    Liber.wine,
                    p1,
                    0xc00,
                    0x0,
                )
            }
            p1.endReplaceGroup()
            p1.startReplaceGroup(-0x9CE1E70)
            val verifiedChanged = p1.changed(gatedDiscover) or p1.changed(verifiedOnly)
            var onVerifiedClick = p1.rememberedValue()
            if (verifiedChanged || onVerifiedClick == Composer.Empty) {
                onVerifiedClick = {
                    gatedDiscover {
                        verifiedOnly.value = !verifiedOnly.value
                    }
                }
                p1.updateRememberedValue(onVerifiedClick)
            }
            p1.endReplaceGroup()
            Chip(
                "⭐ 18+ verified",
                verifiedOnly.value,
                onVerifiedClick as () -> Unit,
                Liber.wine,
                p1,
                0xc06,
                0x0,
            )
            p1.startReplaceGroup(-0x9CE100A)
            val couplesChanged = p1.changed(gatedDiscover) or p1.changed(verifiedCouples)
            var onCouplesClick = p1.rememberedValue()
            if (couplesChanged || onCouplesClick == Composer.Empty) {
                onCouplesClick = {
                    gatedDiscover {
                        verifiedCouples.value = !verifiedCouples.value
                    }
                }
                p1.updateRememberedValue(onCouplesClick)
            }
            p1.endReplaceGroup()
            Chip(
                "⭐ Verified couples",
                verifiedCouples.value,
                onCouplesClick as () -> Unit,
                Liber.wine,
                p1,
                0xc06,
                0x0,
            )
            if (isTraceInProgress()) traceEventEnd()
        } else p1.skipToGroupEnd()
    }
}
