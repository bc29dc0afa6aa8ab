/*
 * Suspends while vm.api removes the image, chosen by event id and image id, then passes the
 * returned event detail to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventImageItem

private suspend fun removeEventPhoto(
    onChange: (EventDetail) -> Unit,
    vm: AppViewModel,
    e: EventDetail,
    p: EventImageItem,
) {
    onChange(vm.api.removeEventPhoto(e.id, p.id))
}
