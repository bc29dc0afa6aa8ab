/*
 * A function object that returns null for any item passed in.
 */
package com.valsarel.app.ui

object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
