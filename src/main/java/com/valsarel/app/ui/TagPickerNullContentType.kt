/*
 * Returns null for every item, so all items share one content type.
 */
package com.valsarel.app.ui

internal object TagPickerNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
