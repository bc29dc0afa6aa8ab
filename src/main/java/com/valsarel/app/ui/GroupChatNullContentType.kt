package com.valsarel.app.ui

class GroupChatNullContentType(): (Any?) -> Any? {
    /**
     * A null content type puts every message in the same type.
     */
    override fun invoke(item: Any?): Any? = null
}
