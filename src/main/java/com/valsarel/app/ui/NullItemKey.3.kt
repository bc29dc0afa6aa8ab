package com.valsarel.app.ui

/** Block returning null for every item. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item; the argument is never read.
     */
    override fun invoke(item: Any?): Any? = null
}
