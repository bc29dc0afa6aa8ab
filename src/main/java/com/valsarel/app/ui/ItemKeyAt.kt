package com.valsarel.app.ui

import kotlin.jvm.internal.Lambda

// Maps an item index to the key of the item at that index.
class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An index outside items fails in items.get before key runs.
     */
    override fun invoke(i: Int): Any? = key.invoke(items.get(i));
}
