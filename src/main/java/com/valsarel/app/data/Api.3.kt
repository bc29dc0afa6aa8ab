package com.valsarel.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {
    /**
     * ignoreUnknownKeys lets replies carry fields the response classes don't declare without
     * failing to decode. With explicitNulls off, a missing field decodes to null for a nullable
     * property that has no default.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    // ---- auth ----
    suspend fun verifyOtp(phone: String, code: String): LoginResult {
        val b = buildJsonObject { put("phone", phone); put("code", code) }
        // decodeFromString throws a SerializationException when the reply text doesn't fit
        // LoginResult.
        return json.decodeFromString(call("POST", "auth/otp/verify", body(b)))
    }
    suspend fun googleLogin(idToken: String): LoginResult {
        val b = buildJsonObject { put("idToken", idToken) }
        return json.decodeFromString(call("POST", "auth/google", body(b)))
    }
    suspend fun me(): Me = json.decodeFromString(call("GET", "auth/me"))
    suspend fun passwordLogin(login: String, password: String): LoginResult {
        val b = buildJsonObject { put("login", login); put("password", password) }
        return json.decodeFromString(call("POST", "auth/password-login", body(b)))
    }
    // `current` is only sent when it is given.
    suspend fun setPassword(password: String, current: String?): PasswordResp {
        val b = buildJsonObject {
            put("password", password)
            if (current != null) put("current", current)
        }
        return json.decodeFromString(call("POST", "auth/password", body(b)))
    }
    suspend fun linkEmailRequest(email: String) {
        val b = buildJsonObject { put("email", email) }
        // The reply text is not decoded here, so only a failing call is seen by the caller.
        call("POST", "auth/email/link/request", body(b))
    }
    suspend fun linkEmailVerify(email: String, code: String) {
        val b = buildJsonObject { put("email", email); put("code", code) }
        call("POST", "auth/email/link/verify", body(b))
    }
    /**
     * No body argument is passed; the server works out the account from the current session.
     */
    suspend fun passwordForgot(): PasswordCodeSent =
        json.decodeFromString(call("POST", "auth/password/forgot"))
    suspend fun passwordReset(code: String, password: String): PasswordResp {
        val b = buildJsonObject { put("code", code); put("password", password) }
        return json.decodeFromString(call("POST", "auth/password/reset", body(b)))
    }
    suspend fun removePassword(current: String?): PasswordResp {
        // A null current still sends an empty JSON object, {}, as the body.
        val b = buildJsonObject { if (current != null) put("current", current) }
        return json.decodeFromString(call("POST", "auth/password/remove", body(b)))
    }
    suspend fun setBasics(firstName: String, gender: String, birthDate: String) {
        val b = buildJsonObject {
            put("firstName", firstName); put("gender", gender); put("birthDate", birthDate)
        }
        call("POST", "auth/basics", body(b))
    }
    suspend fun setName(name: String) {
        val b = buildJsonObject { put("name", name) }
        call("POST", "auth/name", body(b))
    }
    // Failures of the logout request are ignored.
    suspend fun logout() { runCatching { call("POST", "auth/logout") } }

    suspend fun startVerification(): VerificationStart =
        json.decodeFromString(call("POST", "verification/start"))
    suspend fun verificationStatus(): VerificationInfo =
        json.decodeFromString(call("GET", "verification/status"))
}
