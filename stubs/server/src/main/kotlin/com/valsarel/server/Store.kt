// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One account; areas add the fields they keep. A new account has no name, gender or birth date. */
class User(val id: String, val phone: String?, var email: String?) {
    var role = "MEMBER"
    var name: String? = null
    var gender: String? = null
    /** ISO yyyy-mm-dd. */
    var birthDate: String? = null
    /** The profile this account belongs to (a couple's two accounts share one). */
    var profileId: String? = null
    /** Salted hash of the account's password (see Auth), or null without one. */
    var password: String? = null
    /** Privacy settings (see Settings): online state shown, how faces are pixelated and darkened. */
    var showOnline = true
    var pixelLevel = Settings.MIN_PIXEL_LEVEL
    var faceDarkness = 40
    /** The push token of the account's device (Firebase's), which it hands over at each session start; nothing sends pushes here. */
    var pushToken: String? = null

    val profile: Profile? get() = profileId?.let(Profiles.byId::get)
}

/** Everything the server keeps, in memory: it lives as long as the process. */
object Store {
    const val CODE_TTL_MS = 10 * 60 * 1000L
    const val CODE_TRIES = 5

    private class Code(val value: String, val expiresAt: Long) { var wrongTries = 0 }

    private val random = SecureRandom()
    val users = ConcurrentHashMap<String, User>()
    private val byAddress = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, Code>()

    fun newId(): String = UUID.randomUUID().toString()

    /** Staff: the emails and phones that the LIBER_STAFF setting lists (comma-separated), given when the server starts. */
    private val staff = System.getenv("LIBER_STAFF").orEmpty().split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()

    private val stamp = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private var lastStamp = 0L

    /**
     * Now as an ISO instant of one fixed form, later than every earlier one, so that the app's
     * string comparisons of timestamps and the paging cursors hold.
     */
    @Synchronized fun now(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return stamp.format(Instant.ofEpochMilli(lastStamp))
    }

    /** [epochMs] in the form of [now]. */
    fun at(epochMs: Long): String = stamp.format(Instant.ofEpochMilli(epochMs))

    /** A fresh 6-digit login code for [address] (a phone or an email); it replaces any earlier one. */
    fun issueCode(address: String, now: Long = System.currentTimeMillis()): String =
        "%06d".format(random.nextInt(1_000_000)).also { codes[address] = Code(it, now + CODE_TTL_MS) }

    /** Uses up the code of [address] if [code] is it; a code dies when it expires or after [CODE_TRIES] misses. */
    fun checkCode(address: String, code: String, now: Long = System.currentTimeMillis()) {
        var error: ApiError? = null
        codes.compute(address) { _, c ->
            when {
                c == null || now > c.expiresAt -> null.also { error = ApiError(400, "This code is no longer valid. Please ask for a new one.", "CODE_EXPIRED") }
                c.value == code -> null
                ++c.wrongTries >= CODE_TRIES -> null.also { error = ApiError(429, "Too many wrong codes. Please ask for a new one.", "TOO_MANY_TRIES") }
                else -> c.also { error = ApiError(400, "That code is not right. Please check it and try again.", "WRONG_CODE") }
            }
        }
        error?.let { throw it }
    }

    /** A new token for the account of the phone or email, made on first use; returns (token, isNew). */
    fun signIn(phone: String? = null, email: String? = null): Pair<String, Boolean> {
        var isNew = false
        val user = byAddress.computeIfAbsent(phone ?: email!!) {
            isNew = true
            User(newId(), phone, email).also { users[it.id] = it; if ((phone ?: email) in staff) it.role = "ADMIN" }
        }
        return tokenFor(user) to isNew
    }

    /** A new session token for [user]. */
    fun tokenFor(user: User): String {
        val token = ByteArray(32).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        tokens[token] = user
        return token
    }

    /** The account that signs in with this phone or email, if there is one. */
    fun find(address: String): User? = byAddress[address]

    /** Makes [email] [user]'s address; 409 when another account has it. */
    fun link(user: User, email: String) {
        if (byAddress.putIfAbsent(email, user).let { it != null && it != user }) throw ApiError(409, "Another account already uses this email.", "EMAIL_TAKEN")
        user.email?.takeIf { it != email }?.let { byAddress.remove(it, user) }
        user.email = email
    }

    /** The live code sent to [address]: what its inbox holds (the stand-in sends nothing). */
    fun codeFor(address: String): String? = codes[address]?.value

    fun userFor(token: String?): User? = token?.let(tokens::get)

    fun signOut(token: String) { tokens.remove(token) }

    /** Forgets [user]: the account, its sessions and its addresses. */
    fun forget(user: User) {
        users.remove(user.id)
        tokens.values.removeIf { it == user }
        byAddress.values.removeIf { it == user }
    }

    /** The app's badge counts; each area adds what it counts for [user] here. */
    fun badges(user: User): JsonObject = buildJsonObject {
        put("notifications", Notifications.unread(user))
        put("messages", user.profileId?.let { me -> Chats.conversations.values.count { it.openTo(me) && Chats.unread(it, me) > 0 } } ?: 0)
        put("requests", user.profileId?.let { me -> Friends.requests.values.count { it.to == me && it.status == "PENDING" } } ?: 0)
    }
}
