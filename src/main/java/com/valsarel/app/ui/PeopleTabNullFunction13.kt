package com.valsarel.app.ui

/** Content type function that gives every item the same (null) type. */
private object PeopleTabNullFunction13 : (Any?) -> Any? {
    /**
     * Every item gets type null, so any slot can host any item.
     */
    override fun invoke(p1: Any?): Any? = null
}
