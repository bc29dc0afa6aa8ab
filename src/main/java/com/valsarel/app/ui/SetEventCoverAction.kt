/*
 * Sets the event cover as a non-suspending extension on EventDetail, calling vm.api inside vm.run
 * and handing the result to onChange.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel
import com.valsarel.app.data.EventDetail
import com.valsarel.app.data.EventImageItem

internal fun EventDetail.setEventCover(vm: AppViewModel, p: EventImageItem, onChange: (EventDetail) -> Unit) {
    vm.run {
        onChange(vm.api.setEventCover(id, p.id))
    }
}
