package com.valsarel.app.ui

// Default content type for list items: always null
internal object EventsScreenItemNullType : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
