// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.time.LocalDate
import java.time.Period
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Sign-in with a code sent to a phone (SMS or WhatsApp) or an email, Google or a password; the session's account, sign-out. */
object Auth {
    private val phoneRe = Regex("^\\+[1-9][0-9]{7,14}$")
    private val emailRe = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun routes(app: Javalin) = app.apply {
        // Google sign-in runs through the account sheet's stand-in (stubs/google-id), whose tokens auth/google checks.
        get("/api/auth/methods") {
            it.reply(buildJsonObject { put("whatsapp", true); put("sms", true); put("email", true); put("google", true) })
        }
        // SMS and WhatsApp codes go to the same phone, so both are checked by auth/otp/verify.
        for (channel in listOf("otp", "whatsapp")) post("/api/auth/$channel/request") { it.reply(sent(phone(it.jsonBody()))) }
        post("/api/auth/email/request") { it.reply(sent(email(it.jsonBody()))) }
        post("/api/auth/otp/verify") { ctx ->
            val b = ctx.jsonBody()
            val phone = phone(b)
            Store.checkCode(phone, b.text("code", "the code"))
            ctx.reply(login(Store.signIn(phone = phone)))
        }
        post("/api/auth/email/verify") { ctx ->
            val b = ctx.jsonBody()
            val email = email(b)
            Store.checkCode(email, b.text("code", "the code"))
            ctx.reply(login(Store.signIn(email = email)))
        }
        post("/api/auth/google") { ctx -> ctx.reply(login(Store.signIn(email = googleEmail(ctx.jsonBody().text("idToken", "a Google sign-in"))))) }
        post("/api/auth/password-login") { ctx ->
            val b = ctx.jsonBody()
            val user = Store.find(b.text("login", "your email or mobile number").lowercase())?.takeIf { matches(it, secret(b, "password")) }
                ?: throw ApiError(400, "That email or password is not right.", "BAD_LOGIN")
            ctx.reply(login(Store.tokenFor(user) to false))
        }
        // A new password; a current one, when given, must be right (after a code login none is asked).
        post("/api/auth/password") { ctx -> ctx.reply(setPassword(ctx.user(), ctx.jsonBody(), check = true)) }
        post("/api/auth/password/remove") { ctx ->
            val user = ctx.user()
            current(user, ctx.jsonBody())
            user.password = null
            ctx.reply(passwordState(user))
        }
        // The reset code goes to the account's email, like a login code.
        post("/api/auth/password/forgot") { ctx ->
            val email = ctx.user().email ?: throw ApiError(400, "Please add an email to your account first.", "NO_EMAIL")
            ctx.reply(buildJsonObject { put("sent", true); put("to", email); put("expiresInMin", Store.CODE_TTL_MS / 60_000); put("devOtp", Store.issueCode(email)) })
        }
        post("/api/auth/password/reset") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            Store.checkCode(user.email ?: throw ApiError(400, "Please add an email to your account first.", "NO_EMAIL"), b.text("code", "the code"))
            ctx.reply(setPassword(user, b, check = false))
        }
        // An email for the account, proven by a code sent to it.
        post("/api/auth/email/link/request") { ctx -> ctx.user(); ctx.reply(sent(email(ctx.jsonBody()))) }
        post("/api/auth/email/link/verify") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val email = email(b)
            Store.checkCode(email, b.text("code", "the code"))
            Store.link(user, email)
            ctx.reply(me(user))
        }
        // What the inbox of a phone or email holds: the stand-in's stand-in for reading an SMS or a mail. A live login
        // code, else the code of a partner's invitation to a couple profile (which joins it and logs nobody in).
        get("/api/dev/outbox") { ctx ->
            val to = ctx.queryParam("to").orEmpty().trim().lowercase()
            ctx.reply(buildJsonObject { put("code", Store.codeFor(to) ?: Couples.codeFor(to)) })
        }
        get("/api/auth/me") { it.reply(me(it.user())) }
        post("/api/auth/basics") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val name = firstName(b.text("firstName", "your first name"))
            val gender = b.text("gender", "your gender").takeIf { it in genders } ?: throw ApiError(400, "Please pick your gender.", "BAD_GENDER")
            val birth = runCatching { LocalDate.parse(b.text("birthDate", "your date of birth")) }.getOrNull()
                ?.takeIf { !it.isAfter(LocalDate.now()) } ?: throw ApiError(400, "Please enter a real date of birth.", "BAD_BIRTH_DATE")
            if (Period.between(birth, LocalDate.now()).years < 18) throw ApiError(400, "You must be 18 or older to use this app.", "UNDER_18")
            user.name = name; user.gender = gender; user.birthDate = birth.toString()
            ctx.reply(me(user))
        }
        post("/api/auth/name") { ctx ->
            val user = ctx.user()
            user.name = firstName(ctx.jsonBody().text("name", "your first name"))
            ctx.reply(buildJsonObject { put("ok", true); put("name", user.name) })
        }
        post("/api/auth/logout") { ctx ->
            ctx.user()
            Store.signOut(bearer(ctx.header("Authorization"))!!)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
    }

    /** The app's Me of [user]. */
    fun me(user: User) = buildJsonObject {
        put("id", user.id)
        put("phone", user.phone)
        put("email", user.email)
        put("role", user.role)
        put("name", user.name)
        put("gender", user.gender)
        put("birthDate", user.birthDate)
        val profile = user.profile
        put("profileId", profile?.id)
        put("profileKind", profile?.kind)
        put("profileStatus", profile?.status)
        putJsonArray("memberIds") { profile?.memberIds?.forEach { add(JsonPrimitive(it)) } }
        put("needsName", user.name == null)
        put("hasPassword", user.password != null)
        put("ageStatus", Verification.ageStatus(user))
        put("showOnline", user.showOnline)
        put("pixelLevel", user.pixelLevel)
        put("faceDarkness", user.faceDarkness)
        put("faceMinPixelLevel", Settings.MIN_PIXEL_LEVEL)
        put("faceMinDarkness", Settings.MIN_DARKNESS)
    }

    private val random = SecureRandom()
    private val b64 = Base64.getEncoder()

    /** A password's salted PBKDF2 hash, as "salt:hash" in Base64. */
    private fun hash(password: String, salt: ByteArray = ByteArray(16).also(random::nextBytes)): String {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
        return b64.encodeToString(salt) + ":" + b64.encodeToString(key)
    }

    private fun matches(user: User, password: String) =
        user.password?.let { hash(password, Base64.getDecoder().decode(it.substringBefore(':'))) == it } == true

    /** The untrimmed string field [name]: a password keeps its spaces. */
    private fun secret(b: JsonObject, name: String) = (b[name] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()

    private fun current(user: User, b: JsonObject) {
        if (b.containsKey("current") && !matches(user, secret(b, "current"))) throw ApiError(400, "Your current password is not right.", "WRONG_PASSWORD")
    }

    private fun setPassword(user: User, b: JsonObject, check: Boolean): JsonObject {
        if (check) current(user, b)
        val password = secret(b, "password").takeIf { p -> p.length >= 8 && p.any(Char::isLetter) && p.any(Char::isDigit) }
            ?: throw ApiError(400, "Use at least 8 characters, with letters and numbers.", "WEAK_PASSWORD")
        user.password = hash(password)
        return passwordState(user)
    }

    private fun passwordState(user: User) = buildJsonObject { put("ok", true); put("hasPassword", user.password != null) }

    /** Signs the stand-in's Google ID tokens (stubs/google-id holds the same key): only its tokens pass. */
    private val googleKey = SecretKeySpec("stand-in Google ID token key (local only)".toByteArray(), "HmacSHA256")

    /** The verified email of a Google ID token (a JWT: header.claims.signature); 401 for any other token. */
    private fun googleEmail(token: String): String {
        val parts = token.split('.')
        val mac = Mac.getInstance("HmacSHA256").apply { init(googleKey) }
        val claims = runCatching {
            require(parts.size == 3 && MessageDigest.isEqual(mac.doFinal("${parts[0]}.${parts[1]}".toByteArray()), Base64.getUrlDecoder().decode(parts[2])))
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        }.getOrNull()
        fun claim(k: String) = (claims?.get(k) as? JsonPrimitive)?.content
        if (claims == null || claim("iss") != "https://accounts.google.com" || (claim("exp")?.toLongOrNull() ?: 0) < System.currentTimeMillis() / 1000 || claim("email_verified") != "true")
            throw ApiError(401, "Google sign-in did not work. Please try again.", "BAD_GOOGLE_TOKEN")
        return claim("email")!!.lowercase()
    }

    private val genders = setOf("MALE", "FEMALE", "NON_BINARY")
    private val nameRe = Regex("^\\p{L}[\\p{L}\\p{M} .'-]{0,29}$")

    fun firstName(s: String) = s.takeIf(nameRe::matches) ?: throw ApiError(400, "Please enter a first name of letters only, 30 at most.", "BAD_NAME")

    fun phone(b: JsonObject) = b.text("phone", "your phone number").filter { it != ' ' && it != '-' }
        .takeIf(phoneRe::matches) ?: throw ApiError(400, "Please enter a valid phone number with its country code.", "BAD_PHONE")

    fun email(b: JsonObject) = b.text("email", "your email").lowercase()
        .takeIf(emailRe::matches) ?: throw ApiError(400, "Please enter a valid email address.", "BAD_EMAIL")

    // Nothing sends SMS, WhatsApp or mail here: the code goes back in devOtp, which the app's test builds show.
    private fun sent(address: String) = buildJsonObject { put("sent", true); put("devOtp", Store.issueCode(address)) }

    private fun login(r: Pair<String, Boolean>) = buildJsonObject { put("token", r.first); put("isNew", r.second) }
}
