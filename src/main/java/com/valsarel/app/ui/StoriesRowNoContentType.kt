/*
 * A content-type function that returns null for every item.
 */
package com.valsarel.app.ui

object StoriesRowNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
