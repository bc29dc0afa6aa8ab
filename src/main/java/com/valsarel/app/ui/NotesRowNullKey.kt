/*
 * Always returns null, whatever item it is given.
 */
package com.valsarel.app.ui

object NotesRowNullKey : (Any) -> Any? { override fun invoke(it: Any): Any? = null }
