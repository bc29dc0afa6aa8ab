/*
 * Key function that ignores its argument and returns null for any input.
 */
package com.valsarel.app.ui

private object MyPostsItemsDefaultKey : (Any?) -> Any? {

    override fun invoke(index: Any?) = null
}
