// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Profiles {
    /** The desires a profile can pick from: key, English label, Gujarati label. */
    val desires = listOf(
        Triple("FRIENDSHIP", "Friendship", "મિત્રતા"),
        Triple("DATING", "Dating", "ડેટિંગ"),
        Triple("CHAT", "Chat only", "ફક્ત વાતચીત"),
        Triple("SOCIAL_EVENTS", "Social events", "સામાજિક કાર્યક્રમો"),
        Triple("PARTIES", "Parties", "પાર્ટીઓ"),
        Triple("TRAVEL", "Travel together", "સાથે પ્રવાસ"),
        Triple("SOFT_SWAP", "Soft swap", "સોફ્ટ સ્વેપ"),
        Triple("FULL_SWAP", "Full swap", "ફુલ સ્વેપ"),
    )

    fun routes(app: Javalin) = app.apply {
        get("/api/profiles/desire-catalog") { ctx ->
            ctx.reply(buildJsonArray {
                for ((key, en, gu) in desires) add(buildJsonObject { put("key", key); put("labelEn", en); put("labelGu", gu) })
            })
        }
    }
}
