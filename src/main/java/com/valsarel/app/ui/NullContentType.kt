package com.valsarel.app.ui

/**
 * Content-type function that returns null for every item.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
