/*
 * Turns a per-item key lambda into one that takes an index into items.
 */
package com.valsarel.app.ui

private fun ProfileItemsKey(key: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? = { ix -> key(items[ix]) }
