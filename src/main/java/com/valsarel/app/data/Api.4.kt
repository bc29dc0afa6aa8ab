package com.valsarel.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class Api(baseUrl: String, private val json: Json) {

    // MARK: Verification (identity)
    suspend fun sendAgePhotos(selfie: ByteArray, id: ByteArray): VerificationStart {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("selfie", "selfie.jpg", selfie.toRequestBody("image/*".toMediaType()))
            .addFormDataPart("id", "id.jpg", id.toRequestBody("image/*".toMediaType()))
            .build()
        return json.decodeFromString(VerificationStart.serializer(), call("POST", "verification/manual", body))
    }
    suspend fun mockCompleteVerification(id: String) {
        // Always reports the verification as approved.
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
        // Null arguments are left out of the body entirely. Two keys differ from their parameter
        // names: visibility goes out as "desiresVisibility" and allowSingleMale as
        // "allowSingleMaleRequests".
        handle?.let { put("handle", it) }; bio?.let { put("bio", it) }; city?.let { put("city", it) }
        lookingFor?.let { put("lookingFor", list(it)) }
        experience?.let { put("experience", it) }; visibility?.let { put("desiresVisibility", it) }
        allowSingleMale?.let { put("allowSingleMaleRequests", it) }
    }

    suspend fun createProfile(couple: Boolean, body: JsonObject) {
        // Both endpoints take the same body; only the path depends on couple.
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
        call("POST", "profiles/couple/invitation/accept", body(buildJsonObject { put("consent", true) }))
    }

    suspend fun declineInvitation() {
        call("POST", "profiles/couple/invitation/decline")
    }

    suspend fun joinCouple(code: String) {
        call("POST", "profiles/couple/join", body(buildJsonObject { put("code", code); put("consent", true) }))
    }

    suspend fun setDesires(desires: List<String>, limits: List<String>): MyProfileResp =
        json.decodeFromString(MyProfileResp.serializer(),
            call("PUT", "profiles/me/desires", body(buildJsonObject {
                // Both keys are always sent, so an empty list goes out as [] rather than being
                // omitted.
                put("desires", list(desires)); put("limits", list(limits))
            })))

    suspend fun decideChange(id: String, approve: Boolean) {
        call("POST", "profiles/me/changes/$id/${if (approve) "approve" else "reject"}")
    }

    suspend fun pause() { call("POST", "profiles/me/pause") }
    suspend fun resume() { call("POST", "profiles/me/resume") }
    suspend fun leave() { call("POST", "profiles/me/leave", body(buildJsonObject { put("confirm", true) })) }

    suspend fun makeCouple(partner: Map<String, String> = emptyMap()) {
        // Partner entries are added after "confirm", so a partner key named "confirm" replaces the
        // true value.
        val body = buildJsonObject { put("confirm", true); partner.forEach { (k, v) -> put(k, v) } }
        call("POST", "profiles/me/make-couple", body(body))
    }

    suspend fun setPartnerDetails(partner: Map<String, String>) {
        val body = buildJsonObject { partner.forEach { (k, v) -> put(k, v) } }
        call("POST", "profiles/me/partner-details", body(body))
    }

    suspend fun deleteAccount() {
        // Here the confirmation is the literal string "DELETE", not the boolean true used by the
        // other confirm bodies.
        call("POST", "profiles/me/delete-account", body(buildJsonObject { put("confirm", "DELETE") }))
    }

    /**
     * The handle goes through enc before it is placed in the URL path.
     */
    suspend fun profile(handle: String): PublicProfile =
        json.decodeFromString(PublicProfile.serializer(), call("GET", "profiles/${enc(handle)}"))
}
