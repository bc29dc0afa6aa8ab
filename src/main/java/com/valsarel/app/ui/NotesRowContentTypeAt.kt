/*
 * Turns an item-based content-type function into an index-based one that returns
 * contentType(items[i]).
 */
package com.valsarel.app.ui

class NotesRowContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
