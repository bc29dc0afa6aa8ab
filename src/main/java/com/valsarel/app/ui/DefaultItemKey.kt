package com.valsarel.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Key function that returns null for any item.
 */
object DefaultItemKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
