/*
 * Key function that returns null for every item, whatever its value.
 */
package com.valsarel.app.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
