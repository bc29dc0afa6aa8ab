package com.valsarel.app.ui

// Default content type of a row item: none.
object LiveNowDefaultKey : (Any?) -> Any? {
    /**
     * Same null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
