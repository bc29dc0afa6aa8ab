package com.valsarel.app.ui

/** Content-type block returning null for every item. */
private object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type; the argument is unread.
     */
    override fun invoke(item: Any?): Any? = null
}
