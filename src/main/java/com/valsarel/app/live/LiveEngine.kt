package com.valsarel.app.live

import kotlinx.coroutines.delay

/** До `times` попыток с паузой 800 мс между ними; затем бросается последняя ошибка. */
suspend fun <T> retry(times: Int, block: suspend () -> T): T {
    var last: Throwable? = null
    // If `times` is 0 or less, `block` never runs and IllegalStateException is thrown.
    repeat(times) {
        // The pause also follows the final failed attempt.
        try { return block() } catch (t: Throwable) { last = t; delay(800) }
    }
    throw last ?: IllegalStateException("failed")
}
