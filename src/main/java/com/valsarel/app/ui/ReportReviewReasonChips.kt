/*
 * Renders one Chip per reasons entry, in the map's insertion order.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ReportReviewReasonChips(
    reasons: LinkedHashMap<String, String>,
    reason: MutableState<String?>,
) {
    for ((r, label) in reasons) {
        // Compares reason.value with this entry's key; the lambda stores that key in reason.
        Chip(
            label,
            reason.value == r,
            { reason.value = r },
        )
    }
}
