package com.valsarel.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Maps an item index to the content type of the item there.
 */
class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType.invoke(items.get(i));
}
