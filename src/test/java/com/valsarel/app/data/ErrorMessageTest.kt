/*
 * Checks how errorMessage turns a response body and HTTP status into a pair of the sentence to
 * show and the server's code, or null. The server's own sentence wins, while infrastructure text
 * gives way to a fixed fallback chosen by status.
 */
package com.valsarel.app.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class ErrorMessageTest {
    /**
     * Status defaults to 400, a client error whose text is shown as sent.
     */
    private fun msg(text: String, status: Int = 400) = errorMessage(Json, text, status)

    @Test
    fun theServersOwnSentenceWinsInEachOfItsShapes() {
        assertEquals("Name taken" to "TAKEN", msg("""{"message":"Name taken","code":"TAKEN"}"""))
        // An issue's message wins over the general top-level "Invalid".
        assertEquals("Too short" to null, msg("""{"issues":[{"message":"Too short"}],"message":"Invalid"}"""))
        assertEquals("Nested" to null, msg("""{"message":{"message":"Nested"}}"""))
        // Of a list of messages, only the first is taken.
        assertEquals("First" to null, msg("""{"message":["First","Second"]}"""))
    }

    @Test
    fun infrastructureTextGivesWayToTheFallbackByStatus() {
        val ours = "Something went wrong on our side. Please try again in a moment."
        // Even with a server sentence, a 503 shows the fallback but keeps the code "E500".
        assertEquals(ours to "E500", msg("""{"message":"Internal server error","code":"E500"}""", 503))
        assertEquals("Too many tries. Please wait a little and try again." to null, msg("""{"message":"Error 429: slow down"}""", 429))
        // A body that is not JSON, with 404, gets the general fallback.
        assertEquals("Something went wrong. Please try again." to null, msg("<html>Not Found</html>", 404))
        assertEquals(ours to null, msg("", 502))
    }
}
