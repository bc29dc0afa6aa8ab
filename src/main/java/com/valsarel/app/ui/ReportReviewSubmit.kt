/*
 * Submits a review report with the selected reason and the trimmed details text.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel

internal suspend fun reportReviewSubmit(
    vm: AppViewModel,
    reviewId: String,
    reason: MutableState<String?>,
    details: MutableState<String>,
) {
    // reason.value must be non-null here, or the !! throws.
    vm.api.reportReview(
        reviewId,
        reason.value!!,
        details.value.trim(),
    )
}
