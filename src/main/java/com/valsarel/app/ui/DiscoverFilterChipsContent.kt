package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.ui.theme.Liber

/** The premium filters of the discover list: age ranges, 18+ verified and verified couples. */
@Composable
internal fun DiscoverFilterChipsContent(
    open: (Route) -> Unit,
    verifiedOnly: MutableState<Boolean>,
    verifiedCouples: MutableState<Boolean>,
    premium: MutableState<Boolean>,
    age: MutableState<String?>,
) {
    // Runs the action for premium users, otherwise opens the premium screen. premium is read at
    // click time, so a premium change takes effect at once.
    val gatedDiscover = { action: () -> Unit -> if (premium.value) action() else open(Route.Premium) }
    for (option in listOf("18-25", "25-35", "35-45", "45-99")) {
        // "-99" must be replaced before "-". With that order, "45-99" becomes "⭐ Age 45+" and
        // "18-25" becomes "⭐ Age 18–25" with an en dash. In the other order, "-99" would no
        // longer match.
        val label = "⭐ Age ${option.replace("-99", "+").replace("-", "–")}"
        // Clicking the selected age clears it, and clicking any other age sets it, so at most one
        // age is active.
        Chip(label, age.value == option, { gatedDiscover { age.value = if (age.value == option) null else option } }, Liber.wine)
    }
    Chip("⭐ 18+ verified", verifiedOnly.value, { gatedDiscover { verifiedOnly.value = !verifiedOnly.value } }, Liber.wine)
    Chip("⭐ Verified couples", verifiedCouples.value, { gatedDiscover { verifiedCouples.value = !verifiedCouples.value } }, Liber.wine)
}
