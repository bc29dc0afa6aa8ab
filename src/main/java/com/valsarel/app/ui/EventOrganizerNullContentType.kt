package com.valsarel.app.ui

/**
 * Maps every item to a null content type, whatever the item.
 */
internal object EventOrganizerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
