/*
 * Looks up the list key for the person at an index in items.
 */
package com.valsarel.app.ui

import com.valsarel.app.data.ActivePerson

class ActiveNowItemKey(
val key: (ActivePerson) -> Any, val items: List<ActivePerson>
) : Function1<Int, Any> {
override fun invoke(index: Int): Any {
    return key(items[index])
}
}
