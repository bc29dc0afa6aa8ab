package com.valsarel.app.ui

/**
 * Always returns null, so no item gets a custom key.
 */
object DefaultItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
