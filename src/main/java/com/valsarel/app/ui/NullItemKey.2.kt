package com.valsarel.app.ui

/**
 * Returns null for every item, whatever its value.
 */
internal object NullItemKey : (Any?) -> Any? {
    override operator fun invoke(it: Any?) = null
}
