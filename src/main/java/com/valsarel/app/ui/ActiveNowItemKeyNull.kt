package com.valsarel.app.ui

/**
 * Key mapper that gives every item null, whatever it holds.
 */
object ActiveNowItemKeyNull : Function1<Any?, Nothing?> {
override fun invoke(item: Any?): Nothing? {
    return null
}
}
