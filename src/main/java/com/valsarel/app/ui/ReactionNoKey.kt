/*
 * A content-type or key function that returns null for every item.
 */
package com.valsarel.app.ui

private object ReactionNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
