/*
 * Wraps the server's REST endpoints as suspend functions over one shared OkHttp client whose
 * interceptor adds a bearer token from the session to each request. Nearly every endpoint builds a
 * path and an optional JSON or multipart body, sends it through call, and decodes the returned
 * text with the lenient json instance. call moves to the IO dispatcher unless
 * synchronousForPreview is set. Failures surface as ApiException: network errors carry code 0, and
 * non-2xx replies carry a message chosen by errorMessage. On a 401 while a token is set,
 * onUnauthorized fires first. Two byte downloads build their own requests on the same client.
 */
package com.valsarel.app.data

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Turns an error response body into a friendly message. Prefers the server's own,
 * human sentence; never surfaces raw infrastructure text.
 * Returns (message, errorCode?).
 */
fun errorMessage(json: Json, text: String, status: Int): Pair<String, String?> {
    // The fallback depends only on the status: 500 and above, exactly 429, or anything else. So a
    // 503 with an empty body yields the "on our side" sentence.
    val fallback = when {
        status >= 500 -> "Something went wrong on our side. Please try again in a moment."
        status == 429 -> "Too many tries. Please wait a little and try again."
        else -> "Something went wrong. Please try again."
    }
    // A body that is not JSON, or whose top level is not an object, makes parsing or jsonObject
    // throw. runCatching turns that into the fallback with no error code, e.g. an HTML page
    // returned on a 502.
    val obj: JsonObject = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        ?: return fallback to null

    // code is read only when it is a primitive. A JSON null gives null through contentOrNull, and
    // an object or array under code is ignored.
    val errorCode = (obj["code"] as? JsonPrimitive)?.contentOrNull
    // The first issue's message wins; otherwise "message" may be a string, an object, or an array.
    val fromIssues = (obj["issues"] as? JsonArray)?.firstOrNull()
        ?.let { (it as? JsonObject)?.get("message")?.let { m -> m.jsonPrimitive.contentOrNull } }
    // Example: {"message":{"message":"Handle taken"}} yields "Handle taken", and {"message":["Too
    // short","Bad"]} yields "Too short". A numeric message yields its digits as text. A non-empty
    // issues array takes priority over all of these.
    val raw = fromIssues ?: when (val m = obj["message"]) {
        is JsonPrimitive -> m.contentOrNull
        is JsonObject -> m["message"]?.let { (it as? JsonPrimitive)?.contentOrNull }
        is JsonArray -> (m.firstOrNull() as? JsonPrimitive)?.contentOrNull
        else -> null
    }

    // Two kinds of raw text are replaced by the status fallback: "Internal server error" in any
    // letter case, and anything starting with "Error " (capital E plus a space). For example,
    // "Error 42: timeout" on a 500 becomes the "on our side" sentence.
    val message = raw?.takeIf {
        !it.equals("Internal server error", ignoreCase = true) &&
            !it.startsWith("Error ")
    } ?: fallback
    // The error code is kept even when the message was replaced, so callers can still branch on
    // it.
    return message to errorCode
}

/**
 * HTTP client for the Liber REST API.
 */
class Api(private val session: Session) {

    /** Fired on a 401 while a session token is set. */
    var onUnauthorized: (() -> Unit)? = null

    /**
     * Used for every decode and for errorMessage in this class. ignoreUnknownKeys lets replies
     * carry fields the models lack. coerceInputValues turns a null or unknown enum value for a
     * non-null property that has a default into that default. explicitNulls only affects
     * serializable classes, not objects built by hand with buildJsonObject.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false   // omit null-valued keys so the server sees "absent"
        coerceInputValues = true
    }

    /**
     * One client serves every request, including the raw photo and voice downloads, so all of them
     * share the auth interceptor and the timeouts: 15 seconds to connect and 60 seconds for reads.
     */
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .apply { session.token?.let { header("Authorization", "Bearer $it") } }
                .build()
            // The token is read as each request is sent, not when the client is built, so signing
            // in or out takes effect on the next call. With no token, the request goes out without
            // an Authorization header.
            chain.proceed(req)
        }
        .build()

    /**
     * Media type for every JSON body built here, including the empty object that callNow adds.
     */
    private val jsonType = "application/json".toMediaType()

    /** Build an absolute API URL from a path relative to the API base (e.g. "list/minimal"). */
    fun url(path: String): String = session.apiBase + path.trimStart('/')

    /** Build an absolute URL for a server media path (served outside the `api/` prefix). */
    fun mediaUrl(serverPath: String): String =
        session.apiBase.removeSuffix("api/") + serverPath.trimStart('/')

    /** When set, requests run inline on the calling thread instead of on [Dispatchers.IO]. */
    var synchronousForPreview: Boolean = false

    /**
     * Core request. Throws [ApiException] carrying the server's message on a non-2xx,
     * and fires [onUnauthorized] on a 401 while signed in.
     */
    private suspend fun call(method: String, path: String, body: RequestBody? = null): String {
        // Preview mode skips withContext, so the blocking execute runs on whatever thread called.
        // Otherwise the call is moved to Dispatchers.IO.
        if (synchronousForPreview) return callNow(method, path, body)
        return withContext(Dispatchers.IO) { callNow(method, path, body) }
    }

    /**
     * Blocking worker behind call. It builds the request, executes it, and returns the body text
     * of a 2xx reply, or throws ApiException.
     */
    private fun callNow(method: String, path: String, body: RequestBody?): String {
        // OkHttp rejects a POST, PUT or PATCH without a body and a GET with one. So a missing body
        // stays null for GET and DELETE and becomes an empty JSON object "{}" for every other
        // method; pause(), for example, sends POST with {}.
        val req = Request.Builder()
            .url(url(path))
            .method(method, body ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(jsonType))
            .build()
        // Only IOException, which OkHttp also uses for DNS failures and timeouts, is mapped to a
        // status-0 ApiException. The cause is not attached to it.
        val resp = try {
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException("No internet connection. Check your connection and try again.", 0)
        }
        // use closes the response on both the return path and the throw path. The body is read
        // fully as text first, and an absent body counts as the empty string.
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // The callback fires only while a token is set, so a 401 from a failed login made
                // while signed out does not trigger it. It runs before the exception is thrown, on
                // the thread making the call.
                if (r.code == 401 && session.token != null) onUnauthorized?.invoke()
                // A 401 still throws after the callback. errorMessage picks the text, and code
                // carries the server's machine-readable code, if any.
                val (msg, code) = errorMessage(json, text, r.code)
                throw ApiException(msg, r.code, code)
            }
            return text
        }
    }

    /**
     * Serializes a hand-built object to compact JSON with the JSON media type.
     */
    private fun body(obj: JsonObject): RequestBody = obj.toString().toRequestBody(jsonType)
    /**
     * A member and an extension that both take a JsonObject would share one JVM signature, so the
     * extension gets its own JVM name. It lets chained buildJsonObject { ... }.body() calls read
     * left to right.
     */
    @JvmName("bodyOf") private fun JsonObject.body(): RequestBody = body(this)

    /**
     * Turns strings into a JSON array of string primitives in the same order; an empty list yields
     * [].
     */
    private fun list(xs: List<String>): JsonArray = buildJsonArray {
        for (s in xs) add(JsonPrimitive(s))
    }

    /**
     * Form-style percent encoding: a space becomes "+" and "&" becomes "%26", so "a b&c" becomes
     * "a+b%26c". Used for query values and for the handle path segment in profile.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ── Handles ───────────────────────────────────────────────────────────────

    suspend fun handleSuggestion(): HandleSuggestion =
        json.decodeFromString(HandleSuggestion.serializer(), call("GET", "profiles/handle-suggestion"))

    /**
     * Returns only the free flag of the decoded reply. The handle is encoded, so characters like &
     * or spaces cannot split the query.
     */
    suspend fun handleFree(handle: String): Boolean =
        json.decodeFromString(HandleFree.serializer(), call("GET", "profiles/handle-free?handle=${enc(handle)}")).free

    // ── Auth ──────────────────────────────────────────────────────────────────

    /** Which login channels this server offers. */
    suspend fun loginMethods(): LoginMethods =
        json.decodeFromString(LoginMethods.serializer(), call("GET", "auth/methods"))

    /** Ask the server to send a login OTP to [phone]. */
    suspend fun requestOtp(phone: String): OtpRequestResult =
        json.decodeFromString(
            OtpRequestResult.serializer(),
            call("POST", "auth/otp/request", body(buildJsonObject { put("phone", phone) })),
        )

    /** Ask the server to send a WhatsApp login OTP to [phone]. */
    suspend fun whatsappOtp(phone: String): OtpRequestResult =
        json.decodeFromString(
            OtpRequestResult.serializer(),
            call("POST", "auth/whatsapp/request", body(buildJsonObject { put("phone", phone) })),
        )

    /** Ask the server to send an email login OTP to [email]. */
    suspend fun emailOtp(email: String): OtpRequestResult =
        json.decodeFromString(
            OtpRequestResult.serializer(),
            call("POST", "auth/email/request", body(buildJsonObject { put("email", email) })),
        )

    /** Verify an email login OTP. */
    suspend fun verifyEmailOtp(email: String, code: String): LoginResult =
        json.decodeFromString(
            LoginResult.serializer(),
            call("POST", "auth/email/verify", body(buildJsonObject { put("email", email); put("code", code) })),
        )

    // ---- auth ----
    suspend fun verifyOtp(phone: String, code: String): LoginResult {
        val b = buildJsonObject { put("phone", phone); put("code", code) }
        // The target type is inferred from the declared return type through the reified
        // decodeFromString overload, so changing the return type changes what is parsed.
        return json.decodeFromString(call("POST", "auth/otp/verify", body(b)))
    }
    suspend fun googleLogin(idToken: String): LoginResult {
        val b = buildJsonObject { put("idToken", idToken) }
        return json.decodeFromString(call("POST", "auth/google", body(b)))
    }
    /**
     * Returns the signed-in account as Me. A 401 here fires onUnauthorized only if a token is set,
     * like any other call.
     */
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
    /**
     * Returns nothing: a 2xx reply body is ignored, and only failures surface, as ApiException.
     */
    suspend fun linkEmailRequest(email: String) {
        val b = buildJsonObject { put("email", email) }
        call("POST", "auth/email/link/request", body(b))
    }
    suspend fun linkEmailVerify(email: String, code: String) {
        val b = buildJsonObject { put("email", email); put("code", code) }
        call("POST", "auth/email/link/verify", body(b))
    }
    /**
     * Sends a POST with an empty JSON object, because callNow supplies one when no body is given.
     */
    suspend fun passwordForgot(): PasswordCodeSent =
        json.decodeFromString(call("POST", "auth/password/forgot"))
    suspend fun passwordReset(code: String, password: String): PasswordResp {
        val b = buildJsonObject { put("code", code); put("password", password) }
        return json.decodeFromString(call("POST", "auth/password/reset", body(b)))
    }
    suspend fun removePassword(current: String?): PasswordResp {
        // With a null current, the body is just {}.
        val b = buildJsonObject { if (current != null) put("current", current) }
        return json.decodeFromString(call("POST", "auth/password/remove", body(b)))
    }
    suspend fun setBasics(firstName: String, gender: String, birthDate: String) {
        // The three values are sent exactly as given, with no format check here, so birthDate
        // reaches the server as passed.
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

    // MARK: Verification (identity)
    suspend fun sendAgePhotos(selfie: ByteArray, id: ByteArray): VerificationStart {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("selfie", "selfie.jpg", selfie.toRequestBody("image/*".toMediaType()))
            .addFormDataPart("id", "id.jpg", id.toRequestBody("image/*".toMediaType()))
            .build()
        return json.decodeFromString(VerificationStart.serializer(), call("POST", "verification/manual", body))
    }
    suspend fun mockCompleteVerification(id: String) {
        // Sends approved as true for the given verification id, and ignores the reply body.
        call("POST", "verification/mock-complete", body(buildJsonObject { put("verificationId", id); put("approved", true) }))
    }

    // MARK: Desire catalog
    suspend fun desireCatalog(): List<DesireItem> =
        json.decodeFromString(ListSerializer(DesireItem.serializer()), call("GET", "profiles/desire-catalog"))

    // MARK: Profiles
    suspend fun myProfile(): MyProfileResp =
        json.decodeFromString(MyProfileResp.serializer(), call("GET", "profiles/me"))

    /// Builds an editable-field body — only the fields you pass are included.
    fun profileBody(
        handle: String? = null, bio: String? = null, city: String? = null,
        lookingFor: List<String>? = null, experience: String? = null,
        visibility: String? = null, allowSingleMale: Boolean? = null,
    ) = buildJsonObject {
        // Each argument left null is omitted, so profileBody(bio = "x") yields {"bio":"x"} only.
        // visibility and allowSingleMale are written under the longer keys desiresVisibility and
        // allowSingleMaleRequests.
        handle?.let { put("handle", it) }; bio?.let { put("bio", it) }; city?.let { put("city", it) }
        // An empty list is not null, so it is sent as [] rather than left out.
        lookingFor?.let { put("lookingFor", list(it)) }
        experience?.let { put("experience", it) }; visibility?.let { put("desiresVisibility", it) }
        allowSingleMale?.let { put("allowSingleMaleRequests", it) }
    }

    suspend fun createProfile(couple: Boolean, body: JsonObject) {
        // Inside, body(body) calls the private serializer with the parameter, since a JsonObject
        // cannot be invoked. couple picks profiles/couple; otherwise profiles/single is used.
        call("POST", if (couple) "profiles/couple" else "profiles/single", body(body))
    }

    /// One endpoint for all text/settings fields.
    suspend fun updateProfile(body: JsonObject): UpdateResult =
        json.decodeFromString(UpdateResult.serializer(), call("PATCH", "profiles/me", body(body)))

    suspend fun invitePartner(phoneOrEmail: String): InviteResult {
        val body = buildJsonObject { put(if (phoneOrEmail.contains("@")) "email" else "phone", phoneOrEmail) }
        return json.decodeFromString(InviteResult.serializer(), call("POST", "profiles/couple/invite", body(body)))
    }

    suspend fun coupleInvitation(): InvitationResp =
        json.decodeFromString(InvitationResp.serializer(), call("GET", "profiles/couple/invitation"))

    suspend fun acceptInvitation() {
        // Consent is always sent as true. declineInvitation, by contrast, gets the empty default
        // body.
        call("POST", "profiles/couple/invitation/accept", body(buildJsonObject { put("consent", true) }))
    }

    suspend fun declineInvitation() {
        call("POST", "profiles/couple/invitation/decline")
    }

    suspend fun joinCouple(code: String) {
        // Code and consent true travel together in one body.
        call("POST", "profiles/couple/join", body(buildJsonObject { put("code", code); put("consent", true) }))
    }

    suspend fun setDesires(desires: List<String>, limits: List<String>): MyProfileResp =
        json.decodeFromString(MyProfileResp.serializer(),
            call("PUT", "profiles/me/desires", body(buildJsonObject {
                // Both arrays are always present, even when empty, and the reply is decoded as the
                // caller's full profile.
                put("desires", list(desires)); put("limits", list(limits))
            })))

    suspend fun decideChange(id: String, approve: Boolean) {
        // approve picks the last path segment: true gives .../approve and false gives .../reject.
        call("POST", "profiles/me/changes/$id/${if (approve) "approve" else "reject"}")
    }

    suspend fun pause() { call("POST", "profiles/me/pause") }
    suspend fun resume() { call("POST", "profiles/me/resume") }
    /**
     * leave sends confirm true, while pause and resume send {}.
     */
    suspend fun leave() { call("POST", "profiles/me/leave", body(buildJsonObject { put("confirm", true) })) }

    suspend fun makeCouple(partner: Map<String, String> = emptyMap()) {
        // confirm is written first, then each partner entry in map order. A partner key named
        // confirm would replace it, since a later put overwrites an earlier one.
        val body = buildJsonObject { put("confirm", true); partner.forEach { (k, v) -> put(k, v) } }
        call("POST", "profiles/me/make-couple", body(body))
    }

    suspend fun setPartnerDetails(partner: Map<String, String>) {
        // Values go in as strings exactly as the map holds them; an empty map sends {}.
        val body = buildJsonObject { partner.forEach { (k, v) -> put(k, v) } }
        call("POST", "profiles/me/partner-details", body(body))
    }

    suspend fun deleteAccount() {
        // The confirm value is the literal string DELETE, not a boolean.
        call("POST", "profiles/me/delete-account", body(buildJsonObject { put("confirm", "DELETE") }))
    }

    suspend fun profile(handle: String): PublicProfile =
        json.decodeFromString(PublicProfile.serializer(), call("GET", "profiles/${enc(handle)}"))

    suspend fun discover(category: String?, desire: String?, city: String?, ageMin: Int? = null, ageMax: Int? = null, verifiedOnly: Boolean = false, verifiedCouplesOnly: Boolean = false): DiscoverResp {
        // Only supplied filters appear, in a fixed order. Example: category "c", city "Old Town",
        // ageMin 30 and verifiedOnly give
        // discover?category=c&city=Old+Town&ageMin=30&verifiedOnly=true.
        val q = buildList {
            category?.let { add("category=$it") }; desire?.let { add("desire=$it") }
            // A blank city is treated like a missing one.
            if (city != null) {
                if (city.isNotBlank()) add("city=${enc(city)}")
            }
            ageMin?.let { add("ageMin=$it") }; ageMax?.let { add("ageMax=$it") }; if (verifiedOnly) add("verifiedOnly=true"); if (verifiedCouplesOnly) add("verifiedCouplesOnly=true")
        }
        // With no filters, the path is the bare word discover, with no question mark.
        val path = "discover" + (if (q.isEmpty()) "" else "?" + q.joinToString("&"))
        return json.decodeFromString(DiscoverResp.serializer(), call("GET", path))
    }

    suspend fun phoneLogin(firebaseIdToken: String): LoginResult =
        json.decodeFromString(LoginResult.serializer(), call("POST", "auth/phone", buildJsonObject { put("idToken", firebaseIdToken) }.body()))

    // ----- Premium -----
    suspend fun premiumStatus(): PremiumStatus = json.decodeFromString(PremiumStatus.serializer(), call("GET", "premium"))

    suspend fun checkout(planId: String, coupon: String?): PaymentInfo =
        json.decodeFromString(PaymentInfo.serializer(), call("POST", "payments/checkout", buildJsonObject { put("planId", planId); coupon?.let { put("coupon", it) } }.body()))

    suspend fun paymentStatus(id: String): PaymentInfo =
        json.decodeFromString(PaymentInfo.serializer(), call("GET", "payments/$id"))

    suspend fun premiumPlans(): PlansResp = json.decodeFromString(PlansResp.serializer(), call("GET", "premium/plans"))

    suspend fun premiumCoupon(code: String): PlansResp =
        json.decodeFromString(PlansResp.serializer(), call("POST", "premium/coupon", buildJsonObject { put("code", code) }.body()))

    suspend fun premiumViewers(): ViewersResp = json.decodeFromString(ViewersResp.serializer(), call("GET", "premium/viewers"))

    /**
     * A POST with no body argument, so callNow sends {}.
     */
    suspend fun premiumBoost(): BoostResp = json.decodeFromString(BoostResp.serializer(), call("POST", "premium/boost"))

    // Verifies a Google Play purchase on the server.
    suspend fun verifyPremium(productId: String, purchaseToken: String): PremiumVerify =
        json.decodeFromString(PremiumVerify.serializer(), call("POST", "premium/play/verify", buildJsonObject { put("productId", productId); put("purchaseToken", purchaseToken) }.body()))

    // ----- Friend requests -----
    suspend fun friends(): FriendsResp = json.decodeFromString(FriendsResp.serializer(), call("GET", "friends"))

    suspend fun sendRequest(toProfileId: String, message: String?) {
        // A null or blank message is left out of the body; anything else is sent unchanged,
        // without trimming.
        call("POST", "friends/requests", buildJsonObject {
            put("toProfileId", toProfileId)
            message?.takeIf { it.isNotBlank() }?.let { put("message", it) }
        }.body())
    }

    suspend fun requestAction(id: String, action: String) {
        // action becomes the last path segment exactly as given.
        call("POST", "friends/requests/$id/$action")
    }

    // Block & unfriend
    suspend fun unfriend(profileId: String) { call("DELETE", "friends/$profileId") }
    suspend fun block(profileId: String) {
        // Blocks by putting the profile id in a POST body, whereas unfriend puts the id in a
        // DELETE path.
        val b = buildJsonObject { put("profileId", profileId) }
        call("POST", "blocks", body(b))
    }

    suspend fun report(reason: String, profileId: String? = null, postId: String? = null,
                       details: String? = null, messageId: String? = null) {
        // A messageId reroutes the whole report to reportMessage, and profileId and postId are
        // then ignored. So report("spam", profileId = "p", messageId = "m") reports only message
        // m.
        if (messageId != null) return reportMessage(messageId, reason, details)
        // Without a messageId, each target that is given is included, so a report can name a
        // profile, a post, both, or neither.
        val b = buildJsonObject {
            put("reason", reason)
            profileId?.let { put("targetProfileId", it) }
            postId?.let { put("targetPostId", it) }
            details?.takeIf { it.isNotBlank() }?.let { put("details", it) }
        }
        call("POST", "reports", body(b))
    }

    suspend fun feed(cursor: String?): FeedResp {
        // No cursor requests the first page. A cursor is encoded into the query.
        val q = if (cursor != null) "?cursor=${enc(cursor)}" else ""
        return json.decodeFromString(FeedResp.serializer(), call("GET", "feed$q"))
    }
    suspend fun myPosts(): List<PostItem> =
        json.decodeFromString(ListSerializer(PostItem.serializer()), call("GET", "posts/mine"))
    suspend fun comments(postId: String): List<CommentItem> =
        json.decodeFromString(ListSerializer(CommentItem.serializer()), call("GET", "posts/$postId/comments"))
    suspend fun comment(postId: String, text: String) {
        call("POST", "posts/$postId/comments", body(buildJsonObject { put("text", text) }))
    }
    suspend fun deletePost(postId: String) { call("DELETE", "posts/$postId") }
    suspend fun blurFacesLater(postId: String) { call("POST", "posts/$postId/blur-faces") }

    // createPost takes one or more photos; each is sent as a "photos" part.
    suspend fun createPost(
        caption: String,
        photos: List<ByteArray>,
        tags: List<String> = emptyList(),
        extras: PostExtras = PostExtras()
    ): CreatePostResult {
        // Part order: whatever extras.addTo writes, then caption, then tags, then the photos.
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        extras.addTo(b)
        // A blank caption and an empty tag list are left out rather than sent empty. Tags are
        // joined with commas and no spaces, so ["a","b"] becomes "a,b".
        if (caption.isNotBlank()) b.addFormDataPart("caption", caption)
        if (tags.isNotEmpty()) b.addFormDataPart("tags", tags.joinToString(","))
        // Each photo is a separate part under the same field name photos, with file names
        // photo0.jpg, photo1.jpg and so on.
        photos.forEachIndexed { i, jpeg ->
            b.addFormDataPart(
                "photos",
                "photo$i.jpg",
                jpeg.toRequestBody("image/*".toMediaType())
            )
        }
        // MultipartBody.Builder.build throws IllegalStateException when no part was added. So a
        // blank caption with no tags, no photos and extras that add nothing fails here, before any
        // request is sent.
        val txt = call("POST", "posts", b.build())
        return json.decodeFromString(CreatePostResult.serializer(), txt)
    }

    // ---- Active now ----
    suspend fun activeNow(): List<ActivePerson> =
        json.decodeFromString(ListSerializer(ActivePerson.serializer()), call("GET", "active-now"))

    // ---- Notes ----
    suspend fun notes(): List<NoteItem> =
        json.decodeFromString(ListSerializer(NoteItem.serializer()), call("GET", "notes"))
    suspend fun setNote(text: String) {
        call("POST", "notes", body(buildJsonObject { put("text", text) }))
    }
    suspend fun deleteNote() { call("DELETE", "notes/me") }

    // Video post (multipart).
    suspend fun createVideoPost(
        caption: String,
        video: RequestBody,
        tags: List<String> = emptyList(),
        extras: PostExtras = PostExtras()
    ): CreatePostResult {
        // Same part order as createPost, but the video part is always present. Its media type is
        // whatever the caller set on the RequestBody.
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        extras.addTo(b)
        if (caption.isNotBlank()) b.addFormDataPart("caption", caption)
        if (tags.isNotEmpty()) b.addFormDataPart("tags", tags.joinToString(","))
        // The file name is fixed at video.mp4 whatever the body contains.
        b.addFormDataPart("video", "video.mp4", video)
        val txt = call("POST", "posts/video", b.build())
        return json.decodeFromString(CreatePostResult.serializer(), txt)
    }

    // ---- Live streaming ----

    suspend fun liveList(): List<LiveItem> =
        json.decodeFromString(ListSerializer(LiveItem.serializer()), call("GET", "live"))

    suspend fun startLive(title: String): LiveStartResult {
        // A blank title is left out, so the body is {}.
        val b = buildJsonObject { if (title.isNotBlank()) put("title", title) }
        return json.decodeFromString(LiveStartResult.serializer(), call("POST", "live", body(b)))
    }

    // ---------- Liber Live ----------

    suspend fun live(id: String): LiveItem =
        json.decodeFromString(LiveItem.serializer(), call("GET", "live/$id"))

    suspend fun liveJoin(id: String): LiveCount =
        json.decodeFromString(LiveCount.serializer(), call("POST", "live/$id/join"))

    suspend fun liveLeave(id: String) { call("POST", "live/$id/leave") }

    suspend fun liveBeat(id: String): LiveCount =
        json.decodeFromString(LiveCount.serializer(), call("POST", "live/$id/beat"))

    suspend fun liveEnd(id: String) { call("POST", "live/$id/end") }

    suspend fun liveComment(id: String, text: String): LiveCommentItem {
        val b = buildJsonObject { put("text", text) }
        // Returns the comment decoded from the reply.
        return json.decodeFromString(LiveCommentItem.serializer(), call("POST", "live/$id/comments", body(b)))
    }

    suspend fun liveReact(id: String) { call("POST", "live/$id/react") }

    // ---------- Identité ----------

    /** Enregistre le nom de l'utilisateur courant. */
    suspend fun setMyName(name: String): NameResult {
        val b = buildJsonObject { put("name", name) }
        // Uses PATCH on profiles/me/my-name, separate from setName, which POSTs to auth/name.
        return json.decodeFromString(NameResult.serializer(), call("PATCH", "profiles/me/my-name", body(b)))
    }

    // ---------- Vérification d'identité en couple ----------

    suspend fun coupleCheck(): CoupleCheckState =
        json.decodeFromString(CoupleCheckState.serializer(), call("GET", "profiles/me/couple-verification"))

    suspend fun requestCoupleCheck(preferredTime: String) {
        // A blank preferred time is left out, so the body is {}.
        val b = buildJsonObject { if (preferredTime.isNotBlank()) put("preferredTime", preferredTime) }
        call("POST", "profiles/me/couple-verification", body(b))
    }

    suspend fun cancelCoupleCheck() { call("DELETE", "profiles/me/couple-verification") }

    suspend fun joinCoupleCheck(): CoupleCheckJoin =
        json.decodeFromString(CoupleCheckJoin.serializer(), call("POST", "profiles/me/couple-verification/join"))

    suspend fun adminCoupleChecks(): List<CoupleCheckItem> =
        json.decodeFromString(ListSerializer(CoupleCheckItem.serializer()), call("GET", "admin/couple-verifications"))

    suspend fun adminStartCheck(id: String): CoupleCheckWatch =
        json.decodeFromString(CoupleCheckWatch.serializer(), call("POST", "admin/couple-verifications/$id/start"))

    suspend fun adminDecideCheck(id: String, approve: Boolean, note: String) {
        // approve is always sent; a blank note is left out.
        val b = buildJsonObject { put("approve", approve); if (note.isNotBlank()) put("note", note) }
        call("POST", "admin/couple-verifications/$id/decide", body(b))
    }

    suspend fun suggestions(limit: Int = 20): List<Suggestion> =
        json.decodeFromString(ListSerializer(Suggestion.serializer()), call("GET", "suggestions?limit=$limit", null))

    suspend fun dismissSuggestion(profileId: String) {
        // An explicit null body on a POST is replaced by {} in callNow, just as when it is
        // omitted.
        call("POST", "suggestions/$profileId/dismiss", null)
    }

    // Reels
    suspend fun reels(cursor: String?, profileId: String?) = json.decodeFromString(
        FeedResp.serializer(),
        call("GET", "reels?" + listOfNotNull(cursor?.let { "cursor=${enc(it)}" }, profileId?.let { "profileId=$it" }).joinToString("&"), null)
    )
    /**
     * Built inline with apply, so the part order matches createVideoPost. The video is named
     * reel.mp4 and posted to reels.
     */
    suspend fun createReel(caption: String, video: RequestBody, tags: List<String> = emptyList(), extras: PostExtras = PostExtras()) = json.decodeFromString(
        CreatePostResult.serializer(),
        call("POST", "reels", MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            extras.addTo(this)
            if (caption.isNotBlank()) addFormDataPart("caption", caption)
            if (tags.isNotEmpty()) addFormDataPart("tags", tags.joinToString(","))
            addFormDataPart("video", "reel.mp4", video)
        }.build())
    )

    // Multipart-форма с фото и дополнительными полями
    private fun photoPart(field: String, bytes: ByteArray, extra: Map<String, String> = emptyMap()): okhttp3.RequestBody {
        val b = MultipartBody.Builder().setType(MultipartBody.FORM)
        extra.forEach { (k, v) -> b.addFormDataPart(k, v) }
        b.addFormDataPart(field, "photo.jpg", bytes.toRequestBody("image/*".toMediaType()))
        return b.build()
    }
    /**
     * level is put as-is, so a null level sends "pixelLevel": null explicitly; the explicitNulls
     * setting does not apply to a hand-built object.
     */
    suspend fun pixelLevel(level: String?) = json.decodeFromString(
        Me.serializer(),
        call("POST", "auth/settings", buildJsonObject { put("pixelLevel", level) }.body())
    )
    // Скрытие областей на медиа поста; каждая рамка — [x, y, w, h]
    suspend fun hideAreas(postId: String, mediaId: String, boxes: List<List<Float>>) = json.decodeFromString(
        PostItem.serializer(),
        call("POST", "posts/$postId/hide-areas", buildJsonObject {
            put("mediaId", mediaId)
            put("boxes", buildJsonArray { boxes.forEach { b -> add(buildJsonObject {
                // Each box needs at least four floats. b[0] to b[3] become x, y, w and h, and any
                // further values are ignored. A shorter list throws IndexOutOfBoundsException
                // before anything is sent.
                put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3])
            }) } })
        }.body())
    )

    suspend fun publish(postId: String) = json.decodeFromString(
        CreatePostResult.serializer(), call("POST", "posts/$postId/publish", null)
    )
    suspend fun faceDarkness(percent: Int) = json.decodeFromString(
        Me.serializer(), call("POST", "auth/settings", buildJsonObject { put("faceDarkness", percent) }.body())
    )

    // Приватность: показывать ли меня в «кто онлайн»
    suspend fun settings(showOnline: Boolean) = json.decodeFromString(
        Me.serializer(), call("POST", "auth/settings", buildJsonObject { put("showOnline", showOnline) }.body())
    )

    suspend fun removeProfilePhoto(which: String) = json.decodeFromString(
        UploadResult.serializer(), call("DELETE", "profiles/me/photo/$which", null)
    )

    suspend fun uploadProfilePhoto(which: String, bytes: ByteArray) = json.decodeFromString(
        UploadResult.serializer(), call("POST", "profiles/me/photo/$which", photoPart("photo", bytes))
    )

    suspend fun search(q: String): List<SearchItem> =
        json.decodeFromString(call("GET", "search?q=" + enc(q)))

    // --- Users & profiles ---
    suspend fun profileFriends(profileId: String): List<MiniProfile> =
        json.decodeFromString(call("GET", "profiles/$profileId/friends"))

    suspend fun profilePosts(profileId: String, cursor: String? = null): FeedResp {
        // Same cursor handling as feed, but for one profile's posts.
        val q = if (cursor == null) "" else "?cursor=" + enc(cursor)
        return json.decodeFromString(call("GET", "profiles/$profileId/posts$q"))
    }

    suspend fun profilePhotos(profileId: String): List<PhotoItem> =
        json.decodeFromString(call("GET", "profiles/$profileId/photos"))

    /**
     * Status, set and clear all decode ContactsStatus. The hashes are sent as given, so any
     * hashing happens before this call.
     */
    suspend fun contactsStatus() = json.decodeFromString<ContactsStatus>(call("GET", "privacy/contacts"))
    suspend fun setContacts(hashes: List<String>) = json.decodeFromString<ContactsStatus>(
        call("POST", "privacy/contacts", buildJsonObject { put("hashes", list(hashes)) }.body()))
    suspend fun clearContacts() = json.decodeFromString<ContactsStatus>(call("DELETE", "privacy/contacts"))

    // --- Reactions ---
    suspend fun react(postId: String, reaction: String) =
        json.decodeFromString<LikeResult>(
            call("POST", "posts/$postId/like", buildJsonObject { put("reaction", reaction) }.body()))

    suspend fun unreact(postId: String) =
        json.decodeFromString<LikeResult>(call("DELETE", "posts/$postId/like"))

    suspend fun reactions(postId: String): List<ReactionEntry> =
        json.decodeFromString(call("GET", "posts/$postId/reactions"))

    suspend fun post(postId: String) = json.decodeFromString<PostItem>(call("GET", "posts/$postId"))

    suspend fun badges() = json.decodeFromString<Badges>(call("GET", "badges"))

    // notifications
    suspend fun notifications(before: String?) =
        json.decodeFromString<NotificationsResp>(call("GET", "notifications${if (before == null) "" else "?before=${enc(before)}"}"))
    suspend fun markNotificationsRead() { call("POST", "notifications/read") }
    suspend fun registerPush(token: String) {
        call("POST", "push/token", body(buildJsonObject { put("token", token) }))
    }

    // chat
    suspend fun conversations() = json.decodeFromString<List<Conversation>>(call("GET", "chat/conversations"))
    suspend fun clearChat(id: String) { call("POST", "chat/conversations/$id/clear") }
    suspend fun conversation(id: String) = json.decodeFromString<Conversation>(call("GET", "chat/conversations/$id"))
    suspend fun openChat(profileId: String) = json.decodeFromString<Conversation>(call("POST", "chat/with/$profileId"))
    /**
     * before is encoded into the query only when given.
     */
    suspend fun messages(id: String, before: String? = null) = json.decodeFromString<MessagesResp>(call("GET", "chat/conversations/$id/messages${if (before == null) "" else "?before=${enc(before)}"}"))
    /**
     * replyToId is added only when non-null. text is sent unchanged, even if blank.
     */
    suspend fun sendMessage(id: String, text: String, replyToId: String? = null): ChatMessage = json.decodeFromString(call("POST", "chat/conversations/$id/messages",
        body(buildJsonObject { put("text", text); if (replyToId != null) put("replyToId", replyToId) })))
    suspend fun sendChatPhoto(id: String, bytes: ByteArray, viewOnce: Boolean, replyToId: String? = null, blurFaces: Boolean = false): ChatMessage
    {
        // Both flags travel as text form fields on every send, so viewOnce true gives the value
        // "true".
        val extra = mutableMapOf("viewOnce" to viewOnce.toString(), "blurFaces" to blurFaces.toString())
        if (replyToId != null) extra["replyToId"] = replyToId
        val body = photoPart("photo", bytes, extra)
        return json.decodeFromString(call("POST", "chat/conversations/$id/photo", body))
    }
    suspend fun reactToMessage(messageId: String, emoji: String): ReactResp = json.decodeFromString(
        call("POST", "chat/messages/$messageId/react", body(buildJsonObject { put("emoji", emoji) })))
    suspend fun likeStory(id: String, liked: Boolean) { call("POST", "stories/$id/like", body(buildJsonObject { put("liked", liked) })) }
    suspend fun replyStory(id: String, text: String) { call("POST", "stories/$id/reply", body(buildJsonObject { put("text", text) })) }
    suspend fun sharePost(id: String, postId: String): ChatMessage = json.decodeFromString(
        call("POST", "chat/conversations/$id/share-post", body(buildJsonObject { put("postId", postId) })))
    suspend fun sendVoice(id: String, bytes: ByteArray, durationMs: Long, replyToId: String? = null): ChatMessage
    {
        // durationMs goes first as a decimal string, then the optional reply id, then the audio as
        // voice.m4a with type audio/mp4.
        val mp = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("durationMs", durationMs.toString())
        if (replyToId != null) mp.addFormDataPart("replyToId", replyToId)
        mp.addFormDataPart("voice", "voice.m4a", bytes.toRequestBody("audio/mp4".toMediaType()))
        return json.decodeFromString(call("POST", "chat/conversations/$id/voice", mp.build()))
    }

    /** Build a query string from key/value pairs (nulls and blanks skipped). */
    private fun q(vararg kv: Pair<String, String?>): String {
        // Null or blank values drop their pair, and kept values are encoded. For example, q("a" to
        // null, "b" to "x y") returns "?b=x+y", and input where every pair is dropped returns an
        // empty string.
        val parts = kv.mapNotNull { (k, v) ->
            if (v.isNullOrBlank()) null
            else "$k=${enc(v)}"
        }
        return if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
    }

    // ── Chat: voice, disappearing ───────────────────────────────────────

    /**
     * Raw bytes of a voice note, fetched with a direct OkHttp call on the
     * shared client instead of going through the JSON decoder.
     */
    suspend fun chatVoice(messageId: String): ByteArray = withContext(Dispatchers.IO) {
        // Unlike call, this always switches to Dispatchers.IO whatever synchronousForPreview says.
        // A 401 here throws without firing onUnauthorized.
        val response = try {
            val req = Request.Builder().url(url("chat/messages/$messageId/voice")).build()
            http.newCall(req).execute()
        } catch (e: IOException) {
            throw ApiException("No internet connection. Check your connection and try again.", 0)
        }
        response.use { resp ->
            if (!resp.isSuccessful) {
                // The body is read as text only on failure; on success, all of it is loaded into
                // memory as bytes.
                val (msg, detail) = errorMessage(json, resp.body?.string().orEmpty(), resp.code)
                throw ApiException(msg, resp.code, detail)
            }
            resp.body!!.bytes()
        }
    }

    suspend fun setDisappear(id: String, hours: Int) =
        json.decodeFromString<Conversation>(
            call("POST", "chat/conversations/$id/disappear", body(buildJsonObject { put("hours", hours) }))
        )

    // ── Groups ──────────────────────────────────────────────────────────

    suspend fun groups(audience: String? = null, city: String? = null, mine: Boolean = false) =
        json.decodeFromString<List<GroupCard>>(
            call("GET", "groups" + q("audience" to audience, "city" to city, "mine" to if (mine) "1" else null))
        )

    suspend fun group(id: String) = json.decodeFromString<GroupDetail>(call("GET", "groups/$id"))

    suspend fun createGroup(name: String, about: String, city: String, audience: String, approval: Boolean) =
        json.decodeFromString<GroupDetail>(
            call("POST", "groups", body(buildJsonObject {
                put("name", name)
                put("about", about)
                put("city", city)
                put("audience", audience)
                put("approval", approval)
            }))
        )

    suspend fun joinGroup(id: String) = json.decodeFromString<GroupDetail>(call("POST", "groups/$id/join"))

    suspend fun leaveGroup(id: String) {
        call("POST", "groups/$id/leave")
    }

    suspend fun closeGroup(id: String) {
        // closeGroup issues a DELETE on the group itself, while leaveGroup only posts to its leave
        // route.
        call("DELETE", "groups/$id")
    }

    suspend fun decideGroupMember(id: String, profileId: String, approve: Boolean) =
        json.decodeFromString<GroupDetail>(
            call("POST", "groups/$id/members/$profileId", body(buildJsonObject { put("approve", approve) }))
        )

    suspend fun inviteToGroup(id: String, profileId: String) {
        call("POST", "groups/$id/invite", body(buildJsonObject { put("profileId", profileId) }))
    }

    suspend fun groupInvites() = json.decodeFromString<List<GroupInvite>>(call("GET", "group-invites"))

    suspend fun answerGroupInvite(id: String, accept: Boolean) {
        call("POST", "groups/$id/invite/answer", body(buildJsonObject { put("accept", accept) }))
    }

    suspend fun eventPermissions() = json.decodeFromString<EventPermissions>(call("GET", "events/permissions"))

    // ── Events ────────────────────────────────────────────────────────────────
    suspend fun eventExplore(): EventExplore = json.decodeFromString(call("GET", "events/explore"))
    suspend fun eventList(section: String = "all", q: String? = null, city: String? = null, category: String? = null, date: String? = null, who: String? = null, past: Boolean = false, page: Int = 1): EventListPage =
        json.decodeFromString(call("GET", "events" + this.q(
            "section" to section, "q" to q, "city" to city, "category" to category, "date" to date, "who" to who, "when" to (if (past) "past" else "upcoming"), "page" to page.toString())))
    suspend fun eventOrganizer(): OrganizerDashboard = json.decodeFromString(call("GET", "events/organizer"))
    suspend fun eventDetail(id: String): EventDetail = json.decodeFromString(call("GET", "events/$id"))
    /**
     * createEvent and updateEvent pass the caller's object through unchanged, using POST for a new
     * event and PUT for an existing one.
     */
    suspend fun createEvent(body: JsonObject): EventDetail = json.decodeFromString(call("POST", "events", body(body)))
    suspend fun updateEvent(id: String, body: JsonObject): EventDetail = json.decodeFromString(call("PUT", "events/$id", body(body)))
    suspend fun publishEvent(id: String): EventDetail = json.decodeFromString(call("POST", "events/$id/publish"))
    suspend fun eventRegistration(id: String, open: Boolean): EventDetail =
        json.decodeFromString(call("POST", "events/$id/registration", body(buildJsonObject { put("open", open) })))
    /**
     * A blank reason is left out, so the body is {}.
     */
    suspend fun cancelEvent(id: String, reason: String) { call("POST", "events/$id/cancel", body(buildJsonObject { if (reason.isNotBlank()) put("reason", reason) })) }
    suspend fun deleteEvent(id: String) { call("DELETE", "events/$id") }
    /**
     * The photo goes under the field photo, and the reply is decoded as the event.
     */
    suspend fun addEventPhoto(id: String, bytes: ByteArray): EventDetail =
        json.decodeFromString(call("POST", "events/$id/photos", photoPart("photo", bytes)))
    suspend fun setEventCover(id: String, imageId: String): EventDetail =
        json.decodeFromString(call("POST", "events/$id/photos/$imageId/cover"))
    suspend fun removeEventPhoto(id: String, imageId: String): EventDetail =
        json.decodeFromString(call("DELETE", "events/$id/photos/$imageId"))

    // POST /events/:id/request - asks for a place at the event, with consent and an optional note.
    suspend fun requestEvent(id: String, note: String): EventDetail =
        json.decodeFromString(
            EventDetail.serializer(),
            call("POST", "events/$id/request",
                body(buildJsonObject {
                    put("consent", true)
                    if (note.isNotBlank()) put("note", note)
                })))

    // POST /events/:id/withdraw - drop out / cancel my request.
    suspend fun withdrawEvent(id: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/withdraw"))

    // POST /events/:id/participants/:profileId {action} - host decides.
    suspend fun decideParticipant(id: String, profileId: String, action: String): EventDetail =
        json.decodeFromString(
            EventDetail.serializer(),
            call("POST", "events/$id/participants/$profileId",
                body(buildJsonObject { put("action", action) })))

    // POST /events/:id/invitations {profileIds[]} - host invites profiles.
    suspend fun inviteToEvent(id: String, profileIds: List<String>): InviteResponse =
        json.decodeFromString(
            InviteResponse.serializer(),
            call("POST", "events/$id/invitations",
                body(buildJsonObject { put("profileIds", list(profileIds)) })))

    // POST /events/:id/invitations/:invId/cancel - host cancels an invite.
    suspend fun cancelEventInvite(id: String, invId: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/invitations/$invId/cancel"))

    // POST /events/:id/invitations/:invId/resend - re-notify an invite.
    suspend fun resendEventInvite(id: String, invId: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/invitations/$invId/resend"))

    // POST /events/:id/invitation/decline - invitee declines (no body).
    suspend fun declineEventInvite(id: String) {
        call("POST", "events/$id/invitation/decline")
    }

    // POST /events/:id/review {rating, text?} - my rating+review for an event.
    suspend fun reviewEvent(id: String, rating: Int, text: String): EventDetail =
        json.decodeFromString(EventDetail.serializer(),
            call("POST", "events/$id/review", body(buildJsonObject {
                // rating is sent as a JSON number with no range check here, and blank text is
                // dropped.
                put("rating", rating)
                if (text.isNotBlank()) put("text", text)
            })))

    // POST /events/:id/chat -> {groupId} of the event's chat.
    suspend fun openEventChat(id: String): String =
        json.decodeFromString(GroupIdResp.serializer(),
            call("POST", "events/$id/chat")).groupId

    // POST /reviews/:id/report - flag a review, with a reason and optional details.
    suspend fun reportReview(id: String, reason: String, details: String) {
        call("POST", "reviews/$id/report", body(buildJsonObject {
            put("reason", reason)
            if (details.isNotBlank()) put("details", details)
        }))
    }

    // GET /hosts/:profileId/reviews - a host's ratings + reviews.
    suspend fun hostReviews(profileId: String): HostReviews =
        json.decodeFromString(HostReviews.serializer(),
            call("GET", "hosts/$profileId/reviews"))

    // GET /meet-invites - my meet invites.
    suspend fun meetInvites(): MeetInvites =
        json.decodeFromString(MeetInvites.serializer(), call("GET", "meet-invites"))

    // POST /meet-invites - send a meeting request to another profile.
    // `at` is an ISO-8601 instant; city and note are sent only when not blank.
    suspend fun sendMeetInvite(toProfileId: String, atIso: String, place: String,
                               city: String, note: String): MeetInvites =
        json.decodeFromString(MeetInvites.serializer(),
            call("POST", "meet-invites", body(buildJsonObject {
                put("toProfileId", toProfileId)
                put("at", atIso)
                put("place", place)
                if (city.isNotBlank()) put("city", city)
                if (note.isNotBlank()) put("note", note)
            })))

    suspend fun answerMeet(id: String, accept: Boolean): MeetInvites =
        json.decodeFromString(call("POST", "meet-invites/$id/answer", body(buildJsonObject { put("accept", accept) })))

    suspend fun cancelMeet(id: String): MeetInvites =
        json.decodeFromString(call("POST", "meet-invites/$id/cancel"))

    suspend fun saveEvent(id: String, saved: Boolean) {
        // One route serves both states, with saved sent as a boolean.
        call("POST", "events/$id/save", body(buildJsonObject { put("saved", saved) }))
    }

    suspend fun reportEvent(id: String, reason: String, details: String) {
        // Same body rules as reportReview: details are sent only when not blank.
        call(
            "POST", "events/$id/report",
            body(buildJsonObject {
                put("reason", reason)
                if (details.isNotBlank()) put("details", details)
            })
        )
    }

    // ── Group chat ─────────────────────────────────────────────────────────────

    suspend fun groupChats(): List<GroupChatRow> =
        json.decodeFromString(call("GET", "group-chats"))

    suspend fun groupMessages(id: String, before: String? = null): GroupMessagesResp {
        // A null before gives an empty suffix through orEmpty; otherwise before is encoded.
        val q = before?.let { "?before=" + enc(it) }.orEmpty()
        return json.decodeFromString(call("GET", "groups/$id/messages$q"))
    }

    suspend fun sendGroupMessage(id: String, text: String): GroupMessage =
        json.decodeFromString(
            call("POST", "groups/$id/messages", body(buildJsonObject { put("text", text) }))
        )

    suspend fun deleteGroupMessage(id: String, messageId: String) {
        call("DELETE", "groups/$id/messages/$messageId")
    }

    // ── Chat delivery/read state ─────────────────────────────────────────────

    suspend fun markChatRead(id: String) { call("POST", "chat/conversations/$id/read") }
    /**
     * Takes no conversation id; it is a single POST, sent with {}.
     */
    suspend fun markChatDelivered() { call("POST", "chat/delivered") }

    // ── Delete a chat message ────────────────────────────────────────────────

    suspend fun deleteMessage(id: String) { call("DELETE", "chat/messages/$id") }

    // ── Chat photo ───────────────────────────────────────────────────────────

    fun chatPhotoUrl(messageId: String): String = url("chat/messages/$messageId/photo")

    // Downloads the raw photo bytes of a chat message on the IO dispatcher.
    suspend fun chatPhoto(messageId: String): ByteArray = withContext(Dispatchers.IO) {
        // Same download pattern as chatVoice, fetching from chatPhotoUrl. It always runs on IO,
        // and a 401 throws without the onUnauthorized callback.
        val resp = try {
            http.newCall(Request.Builder().url(chatPhotoUrl(messageId)).build()).execute()
        } catch (e: IOException) {
            throw ApiException("No internet connection. Check your connection and try again.", 0)
        }
        resp.use { r ->
            if (!r.isSuccessful) {
                val (msg, code) = errorMessage(json, r.body?.string().orEmpty(), r.code)
                throw ApiException(msg, r.code, code)
            }
            r.body!!.bytes()
        }
    }

    // ── Reports ──────────────────────────────────────────────────────────────

    suspend fun reportMessage(messageId: String, reason: String, details: String?) {
        // Message reports share the reports route with report but target the message through
        // targetMessageId. Null or blank details are dropped.
        call(
            "POST", "reports",
            body(buildJsonObject {
                put("reason", reason)
                put("targetMessageId", messageId)
                if (!details.isNullOrBlank()) put("details", details)
            }),
        )
    }

    // ── Calls ────────────────────────────────────────────────────────────────

    suspend fun startCall(conversationId: String, kind: String): CallStart =
        json.decodeFromString(
            call("POST", "calls", body(buildJsonObject {
                // kind is passed as given. The reply decodes as CallStart, the same type that
                // answerCall returns.
                put("conversationId", conversationId)
                put("kind", kind)
            }))
        )

    suspend fun answerCall(callId: String): CallStart =
        json.decodeFromString(call("POST", "calls/$callId/answer"))

    suspend fun declineCall(callId: String) { call("POST", "calls/$callId/decline") }

    // ---- Calls ----
    suspend fun endCall(callId: String) { runCatching { call("POST", "calls/$callId/end") } }
    /**
     * endCall swallows its failures through runCatching, while activeCall lets them surface as
     * ApiException.
     */
    suspend fun activeCall(): ActiveCallResp = json.decodeFromString(
        ActiveCallResp.serializer(), call("GET", "calls/active"))

    // ---- Stories ----
    suspend fun stories(): List<StoryGroup> = json.decodeFromString(
        ListSerializer(StoryGroup.serializer()), call("GET", "stories"))
    suspend fun createStory(bytes: ByteArray, caption: String, tags: List<String> = emptyList()): UploadResult =
        json.decodeFromString(UploadResult.serializer(),
            call("POST", "stories", photoPart("photo", bytes, buildMap {
                // Caption and tags become extra form fields before the photo, each one only when
                // non-empty.
                if (caption.isNotBlank()) this["caption"] = caption
                if (tags.isNotEmpty()) this["tags"] = tags.joinToString(",")
            })))
    /** Remove yourself from a post someone else tagged you in. */
    suspend fun untagMe(postId: String) { call("POST", "posts/$postId/untag-me") }
    /** Hide areas on a profile photo. */
    suspend fun hideProfilePhotoAreas(which: String, boxes: List<List<Float>>): UploadResult {
        // Same box layout as hideAreas: each inner list needs four values, read as x, y, w and h.
        val arr = buildJsonArray { for (b in boxes) add(buildJsonObject { put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3]) }) }
        return json.decodeFromString(UploadResult.serializer(),
            call("POST", "profiles/me/photo/$which/hide-areas", body(buildJsonObject { put("boxes", arr) })))
    }

    /** Hide areas on a story. */
    suspend fun hideStoryAreas(storyId: String, boxes: List<List<Float>>) {
        // Same box encoding as the profile photo version; the reply body is ignored.
        val arr = buildJsonArray { for (b in boxes) add(buildJsonObject { put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3]) }) }
        call("POST", "stories/$storyId/hide-areas", body(buildJsonObject { put("boxes", arr) }))
    }
    suspend fun viewStory(id: String) { call("POST", "stories/$id/view") }
    suspend fun storyViewers(id: String): List<StoryViewer> = json.decodeFromString(
        ListSerializer(StoryViewer.serializer()), call("GET", "stories/$id/viewers"))
    suspend fun deleteStory(id: String) { call("DELETE", "stories/$id") }

    // ---- Admin review ----
    suspend fun reviewMedia(): List<ReviewMedia> = json.decodeFromString(
        ListSerializer(ReviewMedia.serializer()), call("GET", "admin/review/media"))
    suspend fun reviewPosts(): List<ReviewPost> = json.decodeFromString(
        ListSerializer(ReviewPost.serializer()), call("GET", "admin/review/posts"))
    /**
     * Builds a URL under the API base; nothing is fetched here.
     */
    fun originalUrl(mediaId: String): String = url("admin/media/$mediaId/original")
    suspend fun markFaces(mediaId: String, boxes: List<FloatArray>) {
        // FloatArray boxes are encoded the same way as the List<Float> boxes elsewhere, and each
        // one needs four values.
        val arr = buildJsonArray { for (b in boxes) add(buildJsonObject { put("x", b[0]); put("y", b[1]); put("w", b[2]); put("h", b[3]) }) }
        call("POST", "admin/media/$mediaId/mark-faces", body(buildJsonObject { put("boxes", arr) }))
    }
    suspend fun rejectMedia(mediaId: String, reason: String) {
        call("POST", "admin/media/$mediaId/reject", body(buildJsonObject { put("reason", reason) }))
    }
    suspend fun decidePost(postId: String, approve: Boolean, reason: String? = null) {
        // reason is omitted when null but sent when it is an empty string.
        call("POST", "admin/posts/$postId/decide",
            body(buildJsonObject { put("approve", approve); if (reason != null) put("reason", reason) }))
    }

    // ---- Live ----
    /** Base ws(s) websocket URL for live features. */
    fun liveUrl(): String = url("ws").replaceFirst("http", "ws")
    /** Serializes a JSON element to its compact string form. */
    fun raw(e: JsonElement): String = e.toString()
}
