package com.valsarel.server

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class StoreTest {
    private fun failure(address: String, code: String, now: Long = System.currentTimeMillis()) =
        assertThrows(ApiError::class.java) { Store.checkCode(address, code, now) }.let { it.status to it.code }

    @Test
    fun codeIsSingleUseExpiresAndDiesAfterTooManyMisses() {
        val code = Store.issueCode("a@test.example")
        assertEquals(400 to "WRONG_CODE", failure("a@test.example", "x$code"))
        Store.checkCode("a@test.example", code)
        assertEquals(400 to "CODE_EXPIRED", failure("a@test.example", code))

        val t0 = System.currentTimeMillis()
        val late = Store.issueCode("b@test.example", t0)
        assertEquals(400 to "CODE_EXPIRED", failure("b@test.example", late, t0 + Store.CODE_TTL_MS + 1))

        val right = Store.issueCode("c@test.example")
        repeat(Store.CODE_TRIES - 1) { failure("c@test.example", "x") }
        assertEquals(429 to "TOO_MANY_TRIES", failure("c@test.example", "x"))
        assertEquals(400 to "CODE_EXPIRED", failure("c@test.example", right))
    }

    @Test
    fun tokensFindTheirAccountUntilSignOut() {
        val (first, isNew) = Store.signIn(phone = "+919800000001")
        val (second, again) = Store.signIn(phone = "+919800000001")
        assertEquals(true to false, isNew to again)
        val user = Store.userFor(first)!!
        assertSame(user, Store.userFor(second))
        Store.signOut(first)
        assertNull(Store.userFor(first))
        assertSame(user, Store.userFor(second))
        assertNull(Store.userFor("made-up"))
    }
}
