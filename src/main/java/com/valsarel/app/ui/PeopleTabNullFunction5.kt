package com.valsarel.app.ui

/** Content type function that gives every item the same (null) type. */
private object PeopleTabNullFunction5 : (Any?) -> Any? {
    /**
     * One shared null type lets any row reuse any other row's composition.
     */
    override fun invoke(p1: Any?): Any? = null
}
