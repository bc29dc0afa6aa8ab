// The stand-in backend as the app's tests start it: Main.kt's server, plus what only a test may do.
package com.valsarel.server.tests

import com.valsarel.server.Friends
import com.valsarel.server.Premium
import com.valsarel.server.Reports
import com.valsarel.server.Store
import com.valsarel.server.reply
import com.valsarel.server.server
import com.valsarel.server.user
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** args as Main.kt's main takes them. */
fun main(args: Array<String>) {
    val app = server().apply {
        // The account's profile gets Premium for 30 days, as a paid plan would give it (nothing can be paid here).
        post("/api/test/premium") { ctx ->
            Premium.until[Friends.myProfile(ctx.user()).id] = Instant.now().plus(Duration.ofDays(30))
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // What the app's devices handed over, which the server keeps: crash reports and push tokens.
        get("/api/test/device") { ctx ->
            ctx.reply(buildJsonObject {
                put("crashReports", JsonArray(Reports.crashes))
                put("pushTokens", JsonArray(Store.users.values.mapNotNull { it.pushToken }.map(::JsonPrimitive)))
            })
        }
    }.start(args.getOrElse(1) { "127.0.0.1" }, args[0].toInt())
    println("listening on ${app.port()}")
}
