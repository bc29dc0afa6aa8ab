package com.valsarel.app.ui

/**
 * Maps every item to a null key, whatever the item.
 */
internal object EventOrganizerDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
