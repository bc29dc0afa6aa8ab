/*
 * A function that takes any value and always returns null.
 */
package com.valsarel.app.ui

private val HostPanelNoKey = { _: Any? -> null }
