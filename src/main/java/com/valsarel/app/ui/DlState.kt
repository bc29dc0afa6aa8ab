/*
 * Immutable snapshot of status, done and total counts, and reason.
 */
package com.valsarel.app.ui

class DlState(val status: Int, val done: Long, val total: Long, val reason: Int)
