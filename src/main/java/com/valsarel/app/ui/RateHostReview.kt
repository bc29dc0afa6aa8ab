package com.valsarel.app.ui

import androidx.compose.runtime.MutableState

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail

/** Sends the host rating with the trimmed review text and hands the updated event to [onChange]. */
internal suspend fun rateHostReview(
    vm: AppViewModel,
    e: EventDetail,
    stars: MutableState<Int>,
    text: MutableState<String>,
    onChange: (EventDetail) -> Unit,
) {
    // onChange runs only after reviewEvent returns, so a failed call leaves the caller's event
    // unchanged.
    val ed = vm.api.reviewEvent(e.id, stars.value, text.value.trim())
    onChange(ed)
}
