// Stand-in for the app's REST backend, which can't be had here: an in-memory server that the app's
// tests start in its own JVM. Area issues add their routes beside the ones below.
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.router.EndpointNotFound

/** args: port (0 = any free one), then an optional host to bind (127.0.0.1 by default). */
fun main(args: Array<String>) {
    val app = server().start(args.getOrElse(1) { "127.0.0.1" }, args[0].toInt())
    // The tests wait for this line and read the port from it.
    println("listening on ${app.port()}")
}

fun server(): Javalin = Javalin.create { it.showJavalinBanner = false }.apply {
    Auth.routes(this)
    Profiles.routes(this)
    Friends.routes(this)
    Chats.routes(this)
    Couples.routes(this)
    Verification.routes(this)
    Releases.routes(this)
    Posts.routes(this)
    Notes.routes(this)
    Suggestions.routes(this)
    Stories.routes(this)
    Reels.routes(this)
    Lives.routes(this)
    Calls.routes(this)
    Reports.routes(this)
    ProfileSettings.routes(this)
    People.routes(this)
    Groups.routes(this)
    Events.routes(this)
    Meets.routes(this)
    Media.routes(this)
    Hub.routes(this)
    Notifications.routes(this)
    Settings.routes(this)
    Premium.routes(this)
    Moderation.routes(this)
    CoupleChecks.routes(this)
    get("/api/badges") { it.reply(Store.badges(it.user())) }
    exception(ApiError::class.java) { e, ctx -> ctx.reply(errorBody(e.message!!, e.code), e.status) }
    exception(EndpointNotFound::class.java) { _, ctx -> ctx.reply(errorBody("Not found", null), 404) }
}
