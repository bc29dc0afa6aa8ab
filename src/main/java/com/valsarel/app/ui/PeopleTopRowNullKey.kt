/*
 * Key function that ignores its item and always returns null.
 */
package com.valsarel.app.ui

object PeopleTopRowNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
