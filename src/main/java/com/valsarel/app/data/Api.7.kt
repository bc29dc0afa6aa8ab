package com.valsarel.app.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Api {
    /**
     * Server replies may carry extra fields (ignored) and nulls where a default exists (the
     * default is used), and lenient parsing accepts loosely formatted JSON, so new server fields
     * never break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    suspend fun startLive(title: String): LiveStartResult {
        // A blank title omits the key entirely rather than sending an empty string.
        val b = buildJsonObject { if (title.isNotBlank()) put("title", title) }
        return json.decodeFromString(LiveStartResult.serializer(), call("POST", "live", body(b)))
    }

    // ---------- Liber Live ----------

    suspend fun live(id: String): LiveItem =
        json.decodeFromString(LiveItem.serializer(), call("GET", "live/$id"))

    suspend fun liveJoin(id: String): LiveCount =
        json.decodeFromString(LiveCount.serializer(), call("POST", "live/$id/join"))

    /**
     * Any response body is ignored; only the call itself matters.
     */
    suspend fun liveLeave(id: String) { call("POST", "live/$id/leave") }

    suspend fun liveBeat(id: String): LiveCount =
        json.decodeFromString(LiveCount.serializer(), call("POST", "live/$id/beat"))

    suspend fun liveEnd(id: String) { call("POST", "live/$id/end") }

    suspend fun liveComment(id: String, text: String): LiveCommentItem {
        val b = buildJsonObject { put("text", text) }
        return json.decodeFromString(LiveCommentItem.serializer(), call("POST", "live/$id/comments", body(b)))
    }

    suspend fun liveReact(id: String) { call("POST", "live/$id/react") }

    // ---------- Identité ----------

    /** Enregistre le nom de l'utilisateur courant. */
    suspend fun setMyName(name: String): NameResult {
        val b = buildJsonObject { put("name", name) }
        return json.decodeFromString(NameResult.serializer(), call("PATCH", "profiles/me/my-name", body(b)))
    }

    // ---------- Vérification d'identité en couple ----------

    suspend fun coupleCheck(): CoupleCheckState =
        json.decodeFromString(CoupleCheckState.serializer(), call("GET", "profiles/me/couple-verification"))

    suspend fun requestCoupleCheck(preferredTime: String) {
        // A blank time sends an empty object, with no preferredTime key.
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
        // The approve flag is always sent, but a blank note is left out.
        val b = buildJsonObject { put("approve", approve); if (note.isNotBlank()) put("note", note) }
        call("POST", "admin/couple-verifications/$id/decide", body(b))
    }

}
