package com.valsarel.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api {
    /**
     * Unknown response fields are ignored. With explicitNulls off, null properties are left out
     * when encoding and missing fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    suspend fun discover(category: String?, desire: String?, city: String?, ageMin: Int? = null, ageMax: Int? = null, verifiedOnly: Boolean = false, verifiedCouplesOnly: Boolean = false): DiscoverResp {
        val q = buildList {
            category?.let { add("category=$it") }; desire?.let { add("desire=$it") }
            if (city != null) {
                // Blank cities are dropped instead of sent empty, and only the city value is
                // URL-encoded here.
                if (city.isNotBlank()) add("city=${enc(city)}")
            }
            // The verified flags are sent only when true; false is the same as leaving them out.
            ageMin?.let { add("ageMin=$it") }; ageMax?.let { add("ageMax=$it") }; if (verifiedOnly) add("verifiedOnly=true"); if (verifiedCouplesOnly) add("verifiedCouplesOnly=true")
        }
        // With no filters the path is plain "discover" with no trailing "?".
        val path = "discover" + (if (q.isEmpty()) "" else "?" + q.joinToString("&"))
        return json.decodeFromString(DiscoverResp.serializer(), call("GET", path))
    }

    suspend fun phoneLogin(firebaseIdToken: String): LoginResult =
        json.decodeFromString(LoginResult.serializer(), call("POST", "auth/phone", buildJsonObject { put("idToken", firebaseIdToken) }.body()))

    // ----- Premium -----
    suspend fun premiumStatus(): PremiumStatus = json.decodeFromString(PremiumStatus.serializer(), call("GET", "premium"))

    /**
     * The coupon key is present only when a coupon is given.
     */
    suspend fun checkout(planId: String, coupon: String?): PaymentInfo =
        json.decodeFromString(PaymentInfo.serializer(), call("POST", "payments/checkout", buildJsonObject { put("planId", planId); coupon?.let { put("coupon", it) } }.body()))

    suspend fun paymentStatus(id: String): PaymentInfo =
        json.decodeFromString(PaymentInfo.serializer(), call("GET", "payments/$id"))

    suspend fun premiumPlans(): PlansResp = json.decodeFromString(PlansResp.serializer(), call("GET", "premium/plans"))

    suspend fun premiumCoupon(code: String): PlansResp =
        json.decodeFromString(PlansResp.serializer(), call("POST", "premium/coupon", buildJsonObject { put("code", code) }.body()))

    suspend fun premiumViewers(): ViewersResp = json.decodeFromString(ViewersResp.serializer(), call("GET", "premium/viewers"))

    suspend fun premiumBoost(): BoostResp = json.decodeFromString(BoostResp.serializer(), call("POST", "premium/boost"))

    // Verifies a Google Play purchase on the server.
    suspend fun verifyPremium(productId: String, purchaseToken: String): PremiumVerify =
        json.decodeFromString(PremiumVerify.serializer(), call("POST", "premium/play/verify", buildJsonObject { put("productId", productId); put("purchaseToken", purchaseToken) }.body()))

    // ----- Friend requests -----
    suspend fun friends(): FriendsResp = json.decodeFromString(FriendsResp.serializer(), call("GET", "friends"))

    suspend fun sendRequest(toProfileId: String, message: String?) {
        call("POST", "friends/requests", buildJsonObject {
            put("toProfileId", toProfileId)
            // A null or blank message leaves the key out entirely, so no empty string is sent.
            message?.takeIf { it.isNotBlank() }?.let { put("message", it) }
        }.body())
    }

    suspend fun requestAction(id: String, action: String) {
        call("POST", "friends/requests/$id/$action")
    }

}
