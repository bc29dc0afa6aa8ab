package com.valsarel.app.ui

/**
 * Content type mapper that gives every item null, whatever it holds.
 */
object ActiveNowNullContentType : Function1<Any?, Nothing?> {
override fun invoke(item: Any?): Nothing? {
    return null
}
}
