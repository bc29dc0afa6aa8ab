// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.time.LocalDate
import java.time.Period
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Sign-in with a code sent to a phone (SMS or WhatsApp) or an email, the session's account, sign-out. */
object Auth {
    private val phoneRe = Regex("^\\+[1-9][0-9]{7,14}$")
    private val emailRe = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun routes(app: Javalin) = app.apply {
        // No Google sign-in can run here.
        get("/api/auth/methods") {
            it.reply(buildJsonObject { put("whatsapp", true); put("sms", true); put("email", true); put("google", false) })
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
        put("hasPassword", false)
    }

    private val genders = setOf("MALE", "FEMALE", "NON_BINARY")
    private val nameRe = Regex("^\\p{L}[\\p{L}\\p{M} .'-]{0,29}$")

    private fun firstName(s: String) = s.takeIf(nameRe::matches) ?: throw ApiError(400, "Please enter a first name of letters only, 30 at most.", "BAD_NAME")

    private fun phone(b: JsonObject) = b.text("phone", "your phone number").filter { it != ' ' && it != '-' }
        .takeIf(phoneRe::matches) ?: throw ApiError(400, "Please enter a valid phone number with its country code.", "BAD_PHONE")

    private fun email(b: JsonObject) = b.text("email", "your email").lowercase()
        .takeIf(emailRe::matches) ?: throw ApiError(400, "Please enter a valid email address.", "BAD_EMAIL")

    // Nothing sends SMS, WhatsApp or mail here: the code goes back in devOtp, which the app's test builds show.
    private fun sent(address: String) = buildJsonObject { put("sent", true); put("devOtp", Store.issueCode(address)) }

    private fun login(r: Pair<String, Boolean>) = buildJsonObject { put("token", r.first); put("isNew", r.second) }
}
