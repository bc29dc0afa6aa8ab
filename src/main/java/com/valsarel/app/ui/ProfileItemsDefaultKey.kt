/*
 * A key lambda that returns null for every item.
 */
package com.valsarel.app.ui

private val ProfileItemsDefaultKey: (Any?) -> Any? = { null }
