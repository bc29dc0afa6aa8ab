/*
 * Function object that ignores its argument and always returns null.
 */
package com.valsarel.app.ui

internal object PeopleTabItemsDefault1 : (Any?) -> Any? {
    override fun invoke(c: Any?) = null
}
