// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A web payment for a plan; the payment service that would take it is not part of the stand-in, so it stays CREATED. */
class Payment(val id: String, val userId: String, val planId: String, val months: Int, val amount: Int) {
    val status = "CREATED"
}

/**
 * Premium, per profile (both partners of a couple have it): status, plans and coupons, the web
 * checkout, who viewed the profile, and the daily boost. Premium comes only from a paid plan or a
 * Google Play subscription, and neither the payment page nor Play can be had here: both answer
 * unpaid, so every profile stays free.
 */
object Premium {
    private class Plan(val id: String, val name: String, val months: Int, val price: Int, val best: Boolean = false)

    private val plans = listOf(Plan("month", "1 month", 1, 499), Plan("quarter", "3 months", 3, 1299), Plan("year", "12 months", 12, 3999, best = true))
    /** Coupon codes and their discount in %. */
    private val coupons = mapOf("WELCOME20" to 20)
    private val features = listOf(
        "See who viewed your profile", "Boost: be shown first in suggestions once a day",
        "Filter people by age, 18+ verified and verified couples", "A ⭐ next to your name",
    )

    /** Until when each profile has Premium. */
    val until = ConcurrentHashMap<String, Instant>()
    /** Each profile's last boost. */
    private val boosts = ConcurrentHashMap<String, Instant>()
    /** Whether [p]'s boost lasts now: it is shown first in others' suggestions. */
    fun boosted(p: Profile) = boosts[p.id]?.plus(BOOST)?.isAfter(Instant.now()) == true

    /** Who looked at each profile: profile id → viewing account id → when last. */
    private val views = ConcurrentHashMap<String, ConcurrentHashMap<String, Instant>>()
    private val payments = ConcurrentHashMap<String, Payment>()

    private val BOOST = Duration.ofMinutes(30)
    private val DAY = Duration.ofDays(1)

    fun premium(p: Profile?) = p != null && until[p.id]?.isAfter(Instant.now()) == true

    /** [viewer] looked at the profile [p] (not their own). */
    fun viewed(viewer: User, p: Profile) {
        if (viewer.profileId != null && viewer.profileId != p.id) views.computeIfAbsent(p.id) { ConcurrentHashMap() }[viewer.id] = Instant.now()
    }

    /** The accounts that viewed [p] in the last 30 days and show their activity, blocked ones aside, newest first. */
    private fun viewers(p: Profile) = views[p.id].orEmpty().entries
        .filter { it.value.isAfter(Instant.now().minus(Duration.ofDays(30))) }
        .mapNotNull { (id, at) -> Store.users[id]?.takeIf { it.showOnline && it.profile != null && !People.blocked(p.id, it.profileId!!) }?.let { it to at } }
        .sortedByDescending { it.second }

    /** The plans, with [pct] % off through the coupon [code]. */
    private fun plansJson(code: String? = null, pct: Int = 0) = buildJsonObject {
        put("currency", "INR")
        putJsonArray("plans") {
            for (p in plans) add(buildJsonObject {
                val final = p.price * (100 - pct) / 100
                put("id", p.id); put("name", p.name); put("months", p.months); put("price", p.price); put("final", final)
                put("discountPct", pct); put("best", p.best); put("perMonth", final / p.months)
                if (pct > 0) put("discountFrom", "coupon")
            })
        }
        if (code != null) put("coupon", buildJsonObject { put("code", code); put("discountPct", pct) })
        put("paymentsReady", true)
    }

    private fun coupon(code: String?): Int = if (code == null) 0 else coupons[code.uppercase()] ?: throw ApiError(400, "This coupon code is not valid.", "BAD_COUPON")

    private fun payment(p: Payment, host: String) = buildJsonObject {
        put("paymentId", p.id); put("planId", p.planId); put("months", p.months); put("amount", p.amount)
        put("status", p.status); put("url", "http://$host/pay/${p.id}")
    }

    fun routes(app: Javalin) = app.apply {
        get("/api/premium") { ctx ->
            val p = ctx.user().profile
            val now = Instant.now()
            val boost = p?.let { boosts[it.id] }
            ctx.reply(buildJsonObject {
                put("premium", premium(p))
                if (premium(p)) put("until", until[p!!.id].toString())
                put("productId", "premium_monthly"); put("price", "₹${plans.first().price} / month")
                boost?.plus(BOOST)?.takeIf { it.isAfter(now) }?.let { put("boostUntil", it.toString()) }
                    ?: boost?.plus(DAY)?.takeIf { it.isAfter(now) }?.let { put("nextBoostAt", it.toString()) }
                put("viewersCount", p?.let { viewers(it).size } ?: 0)
                putJsonArray("features") { features.forEach { add(JsonPrimitive(it)) } }
            })
        }
        get("/api/premium/plans") { ctx -> ctx.user(); ctx.reply(plansJson()) }
        post("/api/premium/coupon") { ctx ->
            ctx.user()
            val code = ctx.jsonBody().text("code", "the coupon code").uppercase()
            ctx.reply(plansJson(code, coupon(code)))
        }
        get("/api/premium/viewers") { ctx ->
            val p = Friends.myProfile(ctx.user())
            val seen = viewers(p)
            ctx.reply(buildJsonObject {
                put("locked", !premium(p)); put("count", seen.size)
                putJsonArray("items") {
                    if (premium(p)) for ((u, at) in seen) add(buildJsonObject { put("viewedAt", at.toString()); put("profile", Profiles.mini(u.profile!!)) })
                }
            })
        }
        post("/api/premium/boost") { ctx ->
            val p = Friends.myProfile(ctx.user())
            if (!premium(p)) throw ApiError(403, "Boost is a Premium feature.", "NOT_PREMIUM")
            val now = Instant.now()
            synchronized(boosts) {
                boosts[p.id]?.plus(DAY)?.takeIf { it.isAfter(now) }?.let { throw ApiError(409, "You can boost once a day.", "BOOSTED_TODAY") }
                boosts[p.id] = now
            }
            ctx.reply(buildJsonObject { put("boostUntil", now.plus(BOOST).toString()) })
        }
        post("/api/payments/checkout") { ctx ->
            val user = ctx.user()
            val b = ctx.jsonBody()
            val plan = plans.firstOrNull { it.id == b.text("planId", "a plan") } ?: throw ApiError(404, "This plan is no longer offered.", "NOT_FOUND")
            val pct = coupon((b["coupon"] as? JsonPrimitive)?.content)
            val pay = Payment(Store.newId(), user.id, plan.id, plan.months, plan.price * (100 - pct) / 100).also { payments[it.id] = it }
            ctx.reply(payment(pay, ctx.host()!!))
        }
        get("/api/payments/{id}") { ctx ->
            val user = ctx.user()
            val pay = payments[ctx.pathParam("id")]?.takeIf { it.userId == user.id } ?: throw ApiError(404, "This payment is not there.", "NOT_FOUND")
            ctx.reply(payment(pay, ctx.host()!!))
        }
        // The payment page's stand-in: the payment service is not part of this server, so nothing can be paid.
        get("/pay/{id}") { ctx ->
            ctx.html("<html><body><h1>Payment</h1><p>The payment service is not part of this local server: nothing can be paid here.</p></body></html>")
        }
        // Google Play's verdict on a purchase token: Play has no store here, so no token is ever confirmed.
        post("/api/premium/play/verify") { ctx ->
            ctx.user()
            throw ApiError(400, "Google Play could not confirm this purchase.", "NOT_VERIFIED")
        }
    }
}
