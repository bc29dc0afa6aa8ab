/*
 * Makes the given image the event's cover through vm.api, using event id and image id, and
 * forwards the returned detail to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventImageItem

private suspend fun setEventCover(
    onChange: (EventDetail) -> Unit,
    vm: AppViewModel,
    e: EventDetail,
    p: EventImageItem,
) {
    onChange(vm.api.setEventCover(e.id, p.id))
}
