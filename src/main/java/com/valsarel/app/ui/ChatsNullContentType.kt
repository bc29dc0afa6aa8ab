/*
 * Returns null as the content type for any value given.
 */
package com.valsarel.app.ui

internal object ChatsNullContentType : (Any) -> Any? {
  override fun invoke(value: Any): Any? = null
}
