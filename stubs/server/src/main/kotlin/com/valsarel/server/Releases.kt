// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The app's newest release, which its Updater offers (the app's AppVersion). A release pipeline
 * publishes it through the dev route, with the APK that the app then downloads.
 */
object Releases {
    @Volatile private var latest: JsonObject? = null

    fun routes(app: Javalin) = app.apply {
        // With none published, version 0, which no installed build is below: the app is up to date.
        get("/api/app/version") { it.reply(latest ?: buildJsonObject { put("versionCode", 0); put("minVersionCode", 0) }) }
        post("/api/dev/release") { ctx ->
            fun number(k: String) = ctx.formParam(k)?.toIntOrNull() ?: throw ApiError(400, "Please give $k as a number.", "MISSING_FIELD")
            val apk = ctx.uploadedFile("apk") ?: throw ApiError(400, "Please attach the APK.", "MISSING_FIELD")
            latest = buildJsonObject {
                put("versionCode", number("versionCode"))
                put("versionName", ctx.formParam("versionName") ?: throw ApiError(400, "Please give versionName.", "MISSING_FIELD"))
                put("minVersionCode", number("minVersionCode"))
                putJsonArray("notes") { ctx.formParams("notes").forEach { add(JsonPrimitive(it)) } }
                put("sizeBytes", apk.size())
                put("url", Media.save(apk))
            }
            ctx.reply(latest!!)
        }
        delete("/api/dev/release") { ctx -> latest = null; ctx.reply(buildJsonObject { put("ok", true) }) }
    }
}
