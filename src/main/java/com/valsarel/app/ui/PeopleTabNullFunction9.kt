package com.valsarel.app.ui

/** Content type function that gives every item the same (null) type. */
private object PeopleTabNullFunction9 : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so rows reuse each other's composition freely.
     */
    override fun invoke(p1: Any?): Any? = null
}
