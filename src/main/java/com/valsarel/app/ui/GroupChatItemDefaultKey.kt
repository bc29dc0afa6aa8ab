package com.valsarel.app.ui

class GroupChatItemDefaultKey(): (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
