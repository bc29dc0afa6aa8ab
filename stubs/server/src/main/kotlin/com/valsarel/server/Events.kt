// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import io.javalin.http.Context
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A guest's place at an event: PENDING, APPROVED, WAITLIST, REJECTED, REMOVED or WITHDRAWN. */
class Participant(val profileId: String, var status: String, val note: String?) {
    val at = Store.now()
    var checkedIn = false
    var noShow = false
    /** The status before the host's last decision, for undo. */
    var prev: String? = null
}

/** A private invitation: PENDING, ACCEPTED, DECLINED or CANCELLED; a pending one expires after two days. */
class EventInvite(val id: String, val profileId: String) {
    var status = "PENDING"
    var at: Instant = Instant.now()
    val expiresAt: Instant get() = at.plus(Duration.ofHours(48))
    val current get() = if (status == "PENDING" && Instant.now() > expiresAt) "EXPIRED" else status
}

class Review(val id: String, val eventId: String, val hostId: String, val by: String, val rating: Int, val text: String?) {
    val at = Store.now()
    val reportedBy = ConcurrentHashMap.newKeySet<String>()
}

/** An event; [f] holds its editable fields (the app's EventEditFields). [status] is DRAFT, ACTIVE or CANCELLED. */
class Event(val id: String, val hostId: String, var f: JsonObject) {
    var status = "DRAFT"
    var registrationOpen = true
    var cancelReason: String? = null
    val createdAt = Store.now()
    /** (image id, url), the cover first by default. */
    val images = CopyOnWriteArrayList<Pair<String, String>>()
    var coverId: String? = null
    val participants = ConcurrentHashMap<String, Participant>()
    val invites = CopyOnWriteArrayList<EventInvite>()
    val saved = ConcurrentHashMap.newKeySet<String>()
    val reportedBy = ConcurrentHashMap.newKeySet<String>()
    var chatGroupId: String? = null

    fun str(k: String) = (f[k] as? JsonPrimitive)?.contentOrNull
    fun flag(k: String) = (f[k] as? JsonPrimitive)?.booleanOrNull == true
    fun int(k: String) = (f[k] as? JsonPrimitive)?.intOrNull
    val start: Instant get() = Instant.parse(str("startsAt"))
    /** An event with no end time lasts three hours. */
    val end: Instant get() = str("endsAt")?.let(Instant::parse) ?: start.plus(Duration.ofHours(3))
    val phase get() = Instant.now().let { now -> if (now < start) "UPCOMING" else if (now < end) "ONGOING" else "PAST" }
    fun inStatus(vararg s: String) = participants.values.filter { it.status in s }
    val confirmed get() = inStatus("APPROVED").size
    val full get() = int("capacity")?.let { confirmed >= it } == true
}

/** Events: explore and search, the event page, requests and the host's decisions, invitations, reviews and the organizer's dashboard. */
object Events {
    const val PAGE = 20
    val categories = listOf("PARTY" to "Party", "MEETUP" to "Meet & greet", "DINNER" to "Dinner", "TRAVEL" to "Trip", "WORKSHOP" to "Workshop", "OTHER" to "Other")
    /** The editable fields and the value each takes when a new event leaves it out. */
    private val defaults = Json.parseToJsonElement(
        """{"title":"","about":null,"category":"OTHER","country":"India","state":null,"city":"","area":null,"venueName":null,
        "venueType":null,"venue":null,"online":false,"onlineLink":null,"startsAt":"","endsAt":null,"registrationDeadline":null,
        "allowCouples":true,"allowSingleMen":false,"allowSingleWomen":false,"capacity":null,"maxCouples":null,"visibility":"PUBLIC",
        "autoConfirm":false,"priceNote":null,"dressCode":null,"rules":null,"specialInstructions":null,"showOrganizerContact":false,
        "organizerContact":null,"cancellationPolicy":null,"groupId":null,"verifiedOnly":false,"waitlist":true,"stayType":null,
        "included":[],"meetingPoint":null,"pickupCity":null,"itinerary":null}""",
    ).jsonObject
    val events = ConcurrentHashMap<String, Event>()
    val reviews = CopyOnWriteArrayList<Review>()

    /** The host's own events, the ones that are published and public, and those [me] takes part in or is invited to. */
    private fun visible(e: Event, me: String) = e.hostId == me || e.status != "DRAFT" &&
        (e.str("visibility") == "PUBLIC" || e.participants[me] != null || e.invites.any { it.profileId == me && it.current in setOf("PENDING", "ACCEPTED") })

    private fun of(ctx: Context, me: String): Event = events[ctx.pathParam("id")]?.takeIf { visible(it, me) }
        ?: throw ApiError(404, "This event is no longer there.", "NOT_FOUND")

    private fun hosted(ctx: Context): Event {
        val me = Friends.myProfile(ctx.user()).id
        return of(ctx, me).also { if (it.hostId != me) throw ApiError(403, "Only the event's host can do this.", "NOT_HOST") }
    }

    /** Whether a profile may join: a couple where couples may, a single woman or man where they may. */
    private fun fits(e: Event, p: Profile) = when (Profiles.category(p)) {
        "COUPLE" -> e.flag("allowCouples")
        "SINGLE_FEMALE" -> e.flag("allowSingleWomen")
        "SINGLE_MALE" -> e.flag("allowSingleMen")
        else -> e.flag("allowSingleWomen") || e.flag("allowSingleMen")
    }

    private fun who(e: Event): String {
        val kinds = listOfNotNull("couples".takeIf { e.flag("allowCouples") }, "single women".takeIf { e.flag("allowSingleWomen") }, "single men".takeIf { e.flag("allowSingleMen") })
        return when (kinds.size) {
            3 -> "couples and singles"
            1 -> "${kinds[0]} only"
            else -> kinds.joinToString(" and ")
        }
    }

    private fun registrationClosed(e: Event) = !e.registrationOpen || e.str("registrationDeadline")?.let { Instant.now() > Instant.parse(it) } == true

    /** Whether [p] may ask for a place now; full events take requests on their waitlist. */
    private fun canAsk(e: Event, p: Profile) = e.hostId != p.id && e.status == "ACTIVE" && e.phase == "UPCOMING" && !registrationClosed(e) &&
        fits(e, p) && e.participants[p.id].let { it == null || it.status == "WITHDRAWN" }

    private fun canReview(e: Event, me: String) = e.status == "ACTIVE" && e.phase == "PAST" &&
        e.participants[me]?.let { it.status == "APPROVED" && !it.noShow } == true && reviews.none { it.eventId == e.id && it.by == me }

    /** The host checks guests in, or marks them absent, from a day before the start. */
    private fun canCheckIn(e: Event) = e.status == "ACTIVE" && Instant.now() > e.start.minus(Duration.ofDays(1))

    private fun myInvite(e: Event, me: String) = e.invites.lastOrNull { it.profileId == me && it.current == "PENDING" }

    fun chatMembers(eventId: String): List<String> = events[eventId]?.let { e -> listOf(e.hostId) + e.inStatus("APPROVED").map { it.profileId } }.orEmpty()

    fun hostStats(hostId: String) = buildJsonObject {
        val mine = reviews.filter { it.hostId == hostId }
        put("hosted", events.values.count { it.hostId == hostId && it.status == "ACTIVE" })
        put("rating", if (mine.isEmpty()) null else mine.map { it.rating }.average())
        put("reviews", mine.size)
    }

    private fun review(r: Review, me: String) = buildJsonObject {
        put("id", r.id); put("rating", r.rating); put("text", r.text); put("at", r.at)
        put("by", Profiles.mini(Profiles.byId[r.by]!!)); put("mine", r.by == me)
    }

    fun card(e: Event, me: String) = buildJsonObject {
        for ((k, v) in e.f) if (k != "organizerContact") put(k, v)
        put("id", e.id)
        put("categoryLabel", categories.toMap()[e.str("category")] ?: "Other")
        put("who", who(e))
        put("confirmed", e.confirmed)
        put("slotsLeft", e.int("capacity")?.let { maxOf(0, it - e.confirmed) })
        put("status", e.status)
        put("phase", e.phase)
        put("coverUrl", e.images.firstOrNull { it.first == e.coverId }?.second)
        put("host", Profiles.mini(Profiles.byId[e.hostId]!!))
        put("mine", e.hostId == me)
        put("myStatus", e.participants[me]?.status ?: myInvite(e, me)?.let { "INVITED" })
        put("saved", me in e.saved)
        put("registrationOpen", e.registrationOpen)
        put("full", e.full)
        if (e.hostId == me) put("pendingRequests", e.inStatus("PENDING").size)
        put("waitlistCount", e.inStatus("WAITLIST").size)
    }

    fun detail(e: Event, viewer: User): JsonObject = buildJsonObject {
        val p = Friends.myProfile(viewer)
        val me = p.id
        val mine = e.hostId == me
        val part = e.participants[me]
        for ((k, v) in card(e, me)) put(k, v)
        if (mine || e.flag("showOrganizerContact")) put("organizerContact", e.f["organizerContact"] ?: JsonNull)
        put("approvedCouples", e.inStatus("APPROVED").count { Profiles.byId[it.profileId]?.kind == "COUPLE" })
        put("registrationNote", when {
            e.status == "CANCELLED" -> "Cancelled by the host" + (e.cancelReason?.let { ": $it" } ?: ".")
            registrationClosed(e) -> "Registration is closed."
            else -> null
        })
        put("groupName", e.str("groupId")?.let { Groups.groups[it]?.name })
        put("images", buildJsonArray {
            for ((id, url) in e.images) add(buildJsonObject { put("id", id); put("url", url); put("cover", id == e.coverId); put("processing", Media.bytes(url) == null) })
        })
        val ask = canAsk(e, p)
        put("canRequest", ask && !e.full)
        put("canWaitlist", ask && e.full && e.flag("waitlist"))
        put("fitsMe", fits(e, p))
        put("reported", me in e.reportedBy)
        part?.takeIf { it.status != "WITHDRAWN" }?.let {
            put("myRequest", buildJsonObject {
                put("status", it.status); put("at", it.at); put("note", it.note); put("checkedIn", it.checkedIn)
                if (it.status == "WAITLIST") put("waitlistPlace", e.inStatus("WAITLIST").sortedBy { w -> w.at }.indexOf(it) + 1)
            })
        }
        myInvite(e, me)?.let { put("invitation", buildJsonObject { put("status", "PENDING"); put("expiresAt", it.expiresAt.toString()) }) }
        if (mine) {
            put("participants", buildJsonArray {
                for (x in e.participants.values.filter { it.status != "WITHDRAWN" }.sortedBy { it.at }) add(buildJsonObject {
                    put("profile", Profiles.mini(Profiles.byId[x.profileId]!!)); put("status", x.status); put("note", x.note); put("at", x.at)
                    put("checkedIn", x.checkedIn); put("noShow", x.noShow)
                    put("noShows", events.values.count { it.participants[x.profileId]?.noShow == true })
                })
            })
            put("invitations", buildJsonArray {
                for (i in e.invites) add(buildJsonObject {
                    put("id", i.id); put("profile", Profiles.mini(Profiles.byId[i.profileId]!!)); put("status", i.current)
                    put("at", i.at.toString()); put("expiresAt", i.expiresAt.toString())
                })
            })
            put("edit", e.f)
        }
        put("hostStats", hostStats(e.hostId))
        put("reviews", buildJsonArray { reviews.filter { it.eventId == e.id }.reversed().forEach { add(review(it, me)) } })
        put("canReview", canReview(e, me))
        reviews.firstOrNull { it.eventId == e.id && it.by == me }?.let { put("myReview", buildJsonObject { put("rating", it.rating); put("text", it.text) }) }
        put("chatGroupId", e.chatGroupId)
        put("canChat", e.status != "DRAFT" && (mine || part?.status == "APPROVED"))
        put("canCheckIn", mine && canCheckIn(e))
    }

    fun cardsOfGroup(groupId: String, viewer: User) = buildJsonArray {
        val me = Friends.myProfile(viewer).id
        events.values.filter { it.str("groupId") == groupId && it.status == "ACTIVE" && visible(it, me) }.sortedBy { it.start }.forEach { add(card(it, me)) }
    }

    /** [old] with the editable fields that [b] holds; checks what makes an event. */
    private fun edited(old: JsonObject, b: JsonObject): JsonObject {
        val f = JsonObject(old + b.filterKeys { it in defaults })
        fun s(k: String) = (f[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        fun at(k: String, what: String) = s(k).ifEmpty { null }?.let { runCatching { Instant.parse(it) }.getOrNull() ?: throw ApiError(400, "Please pick $what.", "BAD_TIME") }
        if (s("title").isEmpty()) throw ApiError(400, "Please enter the event's title.", "MISSING_FIELD")
        val start = at("startsAt", "when the event starts") ?: throw ApiError(400, "Please pick when the event starts.", "MISSING_FIELD")
        if (at("endsAt", "when the event ends")?.let { it <= start } == true) throw ApiError(400, "The event must end after it starts.", "BAD_TIME")
        if (at("registrationDeadline", "the registration deadline")?.let { it > start } == true) throw ApiError(400, "Registration must close before the event starts.", "BAD_TIME")
        if ((f["online"] as? JsonPrimitive)?.booleanOrNull != true && s("city").isEmpty()) throw ApiError(400, "Please enter the city.", "MISSING_FIELD")
        if (listOf("allowCouples", "allowSingleMen", "allowSingleWomen").none { (f[it] as? JsonPrimitive)?.booleanOrNull == true })
            throw ApiError(400, "Please pick who can join.", "NO_AUDIENCE")
        if (s("category") !in categories.toMap()) throw ApiError(400, "Please pick a category.", "BAD_CATEGORY")
        if ((f["capacity"] as? JsonPrimitive)?.intOrNull?.let { it < 1 } == true) throw ApiError(400, "The capacity must be at least 1.", "BAD_CAPACITY")
        return f
    }

    /** Takes the photo [imageId] off [e] (the next one becomes the cover if it was); false when it is not there. */
    private fun drop(e: Event, imageId: String) = e.images.removeIf { it.first == imageId }
        .also { if (e.images.none { it.first == e.coverId }) e.coverId = e.images.firstOrNull()?.first }

    private fun participantOf(e: Event, ctx: Context) = e.participants[ctx.pathParam("profileId")]
        ?: throw ApiError(404, "This guest is no longer on the list.", "NOT_FOUND")

    private fun roomFor(e: Event, p: Participant) {
        if (e.full) throw ApiError(409, "The event is full.", "FULL")
        val couples = e.int("maxCouples")
        if (couples != null && Profiles.byId[p.profileId]?.kind == "COUPLE" &&
            e.inStatus("APPROVED").count { Profiles.byId[it.profileId]?.kind == "COUPLE" } >= couples) throw ApiError(409, "There is no more room for couples.", "FULL")
    }

    /** The host's decision [action] on guest [p]. */
    private fun decide(e: Event, p: Participant, action: String) {
        val before = p.status
        fun to(vararg from: String, status: String) {
            if (p.status !in from) throw ApiError(409, "This can't be done for this guest now.", "BAD_STATE")
            p.status = status
            p.prev = before
        }
        when (action) {
            "APPROVE" -> { roomFor(e, p); to("PENDING", "WAITLIST", "REJECTED", status = "APPROVED") }
            "REJECT" -> to("PENDING", "WAITLIST", status = "REJECTED")
            "REMOVE" -> to("APPROVED", status = "REMOVED").also { p.checkedIn = false; p.noShow = false }
            "CHECKIN", "NOSHOW" -> {
                if (p.status != "APPROVED" || !canCheckIn(e)) throw ApiError(409, "Guests are checked in from a day before the event.", "BAD_STATE")
                p.checkedIn = action == "CHECKIN"
                p.noShow = action == "NOSHOW"
            }
            "UNDO" -> when {
                p.checkedIn || p.noShow -> { p.checkedIn = false; p.noShow = false }
                p.prev != null -> { if (p.prev == "APPROVED") roomFor(e, p); p.status = p.prev!!; p.prev = null }
                else -> throw ApiError(409, "There is nothing to undo.", "BAD_STATE")
            }
            else -> throw ApiError(400, "Unknown action.", "BAD_ACTION")
        }
    }

    private fun list(section: String, me: Profile, ctx: Context): List<Event> {
        val q = ctx.queryParam("q")?.trim()?.lowercase()
        val city = ctx.queryParam("city")?.trim()?.lowercase()
        val category = ctx.queryParam("category")
        val date = ctx.queryParam("date")
        val who = when (ctx.queryParam("who")) { "COUPLES" -> "allowCouples"; "SINGLE_WOMEN" -> "allowSingleWomen"; "SINGLE_MEN" -> "allowSingleMen"; else -> null }
        val past = ctx.queryParam("when") == "past"
        return events.values.filter { e ->
            visible(e, me.id) && when (section) {
                "joined" -> e.participants[me.id]?.status in setOf("PENDING", "APPROVED", "WAITLIST")
                "saved" -> me.id in e.saved
                "invited" -> myInvite(e, me.id) != null
                else -> e.status == "ACTIVE"
            } && (q.isNullOrEmpty() || listOf("title", "about", "city", "venueName").any { e.str(it)?.lowercase()?.contains(q) == true }) &&
                (city.isNullOrEmpty() || e.str("city")?.lowercase()?.contains(city) == true) &&
                (category == null || e.str("category") == category) && (date == null || e.start.toString().startsWith(date)) &&
                (who == null || e.flag(who)) && (e.phase == "PAST") == past
        }.sortedBy { it.start }.let { if (past) it.reversed() else it }
    }

    fun routes(app: Javalin) = app.apply {
        get("/api/events/permissions") { ctx ->
            val p = Friends.myProfile(ctx.user())
            ctx.reply(buildJsonObject {
                put("canCreate", p.status == "ACTIVE")
                put("whyNot", if (p.status == "ACTIVE") null else "Your profile must be active to host events.")
                put("categories", buildJsonArray { for ((id, label) in categories) add(buildJsonObject { put("id", id); put("label", label) }) })
            })
        }
        get("/api/events/explore") { ctx ->
            val p = Friends.myProfile(ctx.user())
            val open = events.values.filter { it.status == "ACTIVE" && it.phase != "PAST" && visible(it, p.id) }
            fun JsonObjectBuilder.section(name: String, es: List<Event>) = put(name, buildJsonArray { es.take(10).forEach { add(card(it, p.id)) } })
            ctx.reply(buildJsonObject {
                // Nobody features events here: that is the staff's choice.
                section("featured", emptyList())
                section("invited", open.filter { myInvite(it, p.id) != null })
                section("nearby", open.filter { p.city != null && it.str("city").equals(p.city, ignoreCase = true) })
                section("popular", open.filter { it.confirmed > 0 }.sortedByDescending { it.confirmed })
                section("recent", open.sortedByDescending { it.createdAt })
                section("upcoming", open.sortedBy { it.start })
            })
        }
        get("/api/events") { ctx ->
            val p = Friends.myProfile(ctx.user())
            val all = list(ctx.queryParam("section") ?: "all", p, ctx)
            val page = ctx.queryParam("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            ctx.reply(buildJsonObject {
                put("items", buildJsonArray { all.drop((page - 1) * PAGE).take(PAGE).forEach { add(card(it, p.id)) } })
                put("page", page); put("total", all.size); put("hasMore", all.size > page * PAGE)
            })
        }
        get("/api/events/organizer") { ctx ->
            val p = Friends.myProfile(ctx.user())
            val mine = events.values.filter { it.hostId == p.id }.sortedByDescending { it.createdAt }
            val active = mine.filter { it.status == "ACTIVE" }
            ctx.reply(buildJsonObject {
                put("stats", buildJsonObject {
                    put("total", mine.size)
                    put("upcoming", active.count { it.phase == "UPCOMING" })
                    put("pendingRequests", active.sumOf { it.inStatus("PENDING").size })
                    put("approvedParticipants", active.sumOf { it.confirmed })
                    put("completed", active.count { it.phase == "PAST" })
                    put("cancelled", mine.count { it.status == "CANCELLED" })
                    put("drafts", mine.count { it.status == "DRAFT" })
                    put("inReview", 0)
                })
                put("events", buildJsonArray { mine.forEach { add(card(it, p.id)) } })
                put("canCreate", p.status == "ACTIVE")
            })
        }
        get("/api/events/{id}") { ctx -> ctx.user().let { ctx.reply(detail(of(ctx, Friends.myProfile(it).id), it)) } }
        // A new event is a draft until its host publishes it.
        post("/api/events") { ctx ->
            val user = ctx.user()
            val p = Friends.myProfile(user)
            if (p.status != "ACTIVE") throw ApiError(403, "Your profile must be active to host events.", "NOT_ACTIVE")
            val e = Event(Store.newId(), p.id, edited(defaults, ctx.jsonBody()))
            events[e.id] = e
            ctx.reply(detail(e, user))
        }
        put("/api/events/{id}") { ctx ->
            val e = hosted(ctx)
            if (e.status == "CANCELLED") throw ApiError(409, "A cancelled event can't be changed.", "CANCELLED")
            e.f = edited(e.f, ctx.jsonBody())
            ctx.reply(detail(e, ctx.user()))
        }
        post("/api/events/{id}/publish") { ctx ->
            val e = hosted(ctx)
            if (e.status != "DRAFT") throw ApiError(409, "This event is already published.", "NOT_DRAFT")
            e.status = "ACTIVE"
            ctx.reply(detail(e, ctx.user()))
        }
        post("/api/events/{id}/registration") { ctx ->
            val e = hosted(ctx)
            e.registrationOpen = (ctx.jsonBody()["open"] as? JsonPrimitive)?.boolean ?: throw ApiError(400, "Please open or close registration.", "MISSING_FIELD")
            ctx.reply(detail(e, ctx.user()))
        }
        post("/api/events/{id}/cancel") { ctx ->
            val e = hosted(ctx)
            if (e.status == "CANCELLED") throw ApiError(409, "This event is already cancelled.", "CANCELLED")
            e.status = "CANCELLED"
            e.registrationOpen = false
            e.cancelReason = (ctx.jsonBody()["reason"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }?.take(500)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // Once people have asked to join, an event is cancelled instead, so that they see it.
        delete("/api/events/{id}") { ctx ->
            val e = hosted(ctx)
            if (e.status == "ACTIVE" && e.participants.values.any { it.status != "WITHDRAWN" })
                throw ApiError(409, "People have asked to join this event: cancel it instead.", "HAS_GUESTS")
            events.remove(e.id)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // Faces are hidden as in chat and story photos, after the reply: the photo is served (no longer processing)
        // once that is done, and dropped if it is no image.
        post("/api/events/{id}/photos") { ctx ->
            val e = hosted(ctx)
            val file = ctx.uploadedFile("photo") ?: throw ApiError(400, "Please pick a photo.", "MISSING_FIELD")
            val (bytes, type) = file.contentAndClose { it.readBytes() } to (file.contentType() ?: "image/jpeg")
            val id = Store.newId()
            val mediaId = Store.newId()
            e.images += id to "/api/media/$mediaId"
            if (e.coverId == null) e.coverId = id
            thread(isDaemon = true) {
                runCatching { Media.hideFaces(bytes) }
                    .onSuccess { (shown, faces) -> Media.put(mediaId, shown, if (faces > 0) "image/jpeg" else type) }
                    .onFailure { drop(e, id) }
            }
            ctx.reply(detail(e, ctx.user()))
        }
        post("/api/events/{id}/photos/{imageId}/cover") { ctx ->
            val e = hosted(ctx)
            e.coverId = e.images.firstOrNull { it.first == ctx.pathParam("imageId") }?.first ?: throw ApiError(404, "This photo is no longer there.", "NOT_FOUND")
            ctx.reply(detail(e, ctx.user()))
        }
        delete("/api/events/{id}/photos/{imageId}") { ctx ->
            val e = hosted(ctx)
            if (!drop(e, ctx.pathParam("imageId"))) throw ApiError(404, "This photo is no longer there.", "NOT_FOUND")
            ctx.reply(detail(e, ctx.user()))
        }
        // Asking for a place means consenting to the event's terms. An invitee is let in at once;
        // with autoConfirm so is everyone; a full event puts the request on its waitlist.
        post("/api/events/{id}/request") { ctx ->
            val user = ctx.user()
            val p = Friends.myProfile(user)
            val e = of(ctx, p.id)
            val b = ctx.jsonBody()
            if ((b["consent"] as? JsonPrimitive)?.booleanOrNull != true) throw ApiError(400, "Please accept the event's terms first.", "NO_CONSENT")
            synchronized(e) {
                if (!canAsk(e, p)) throw ApiError(409, "You can't ask to join this event now.", "CANT_REQUEST")
                val part = Participant(p.id, "PENDING", (b["note"] as? JsonPrimitive)?.content?.trim()?.take(500))
                val invite = myInvite(e, p.id)
                if (e.full) part.status = if (e.flag("waitlist")) "WAITLIST" else throw ApiError(409, "The event is full.", "FULL")
                else if (invite != null || e.flag("autoConfirm")) part.status = "APPROVED"
                invite?.status = "ACCEPTED"
                e.participants[p.id] = part
            }
            ctx.reply(detail(e, user))
        }
        post("/api/events/{id}/withdraw") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user).id
            val e = of(ctx, me)
            val part = e.participants[me]?.takeIf { it.status in setOf("PENDING", "APPROVED", "WAITLIST") } ?: throw ApiError(409, "You have no request to withdraw.", "NO_REQUEST")
            part.status = "WITHDRAWN"
            ctx.reply(detail(e, user))
        }
        post("/api/events/{id}/participants/{profileId}") { ctx ->
            val e = hosted(ctx)
            synchronized(e) { decide(e, participantOf(e, ctx), ctx.jsonBody().text("action", "a decision")) }
            ctx.reply(detail(e, ctx.user()))
        }
        post("/api/events/{id}/invitations") { ctx ->
            val user = ctx.user()
            val e = hosted(ctx)
            if (e.status == "CANCELLED" || e.phase == "PAST") throw ApiError(409, "This event takes no more guests.", "CLOSED")
            val ids = (ctx.jsonBody()["profileIds"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: throw ApiError(400, "Please pick who to invite.", "MISSING_FIELD")
            val results = buildJsonArray {
                for (id in ids) {
                    val p = Profiles.byId[id]
                    val why = when {
                        p == null -> "This profile no longer exists."
                        id == e.hostId -> "You host this event."
                        e.participants[id]?.status in setOf("PENDING", "APPROVED", "WAITLIST") -> "Already on the guest list."
                        myInvite(e, id) != null -> "Already invited."
                        !fits(e, p) -> "This event is for ${who(e)}."
                        else -> null
                    }
                    if (why == null) e.invites += EventInvite(Store.newId(), id)
                    add(buildJsonObject { put("profileId", id); put("ok", why == null); put("why", why) })
                }
            }
            ctx.reply(JsonObject(mapOf("results" to results, "event" to detail(e, user))))
        }
        for (action in listOf("cancel", "resend")) post("/api/events/{id}/invitations/{invId}/$action") { ctx ->
            val e = hosted(ctx)
            val i = e.invites.firstOrNull { it.id == ctx.pathParam("invId") } ?: throw ApiError(404, "This invitation is no longer there.", "NOT_FOUND")
            if (action == "cancel") {
                if (i.current != "PENDING") throw ApiError(409, "Only an open invitation can be cancelled.", "BAD_STATE")
                i.status = "CANCELLED"
            } else {
                if (i.status == "ACCEPTED") throw ApiError(409, "They have already accepted.", "BAD_STATE")
                i.status = "PENDING"
                i.at = Instant.now()
            }
            ctx.reply(detail(e, ctx.user()))
        }
        post("/api/events/{id}/invitation/decline") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val i = myInvite(of(ctx, me), me) ?: throw ApiError(409, "This invitation is no longer open.", "NO_INVITE")
            i.status = "DECLINED"
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // Guests who came rate the host once the event is over.
        post("/api/events/{id}/review") { ctx ->
            val user = ctx.user()
            val me = Friends.myProfile(user).id
            val e = of(ctx, me)
            val b = ctx.jsonBody()
            val rating = (b["rating"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 1..5 } ?: throw ApiError(400, "Please give one to five stars.", "BAD_RATING")
            if (!canReview(e, me)) throw ApiError(403, "You can rate the host once, after an event you went to.", "CANT_REVIEW")
            reviews += Review(Store.newId(), e.id, e.hostId, me, rating, (b["text"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }?.take(1000))
            ctx.reply(detail(e, user))
        }
        post("/api/reviews/{id}/report") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val r = reviews.firstOrNull { it.id == ctx.pathParam("id") } ?: throw ApiError(404, "This review is no longer there.", "NOT_FOUND")
            ctx.jsonBody().text("reason", "a reason")
            if (r.by == me) throw ApiError(400, "You can't report your own review.", "OWN")
            if (!r.reportedBy.add(me)) throw ApiError(409, "You already reported this review.", "ALREADY_REPORTED")
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        get("/api/hosts/{profileId}/reviews") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val host = ctx.pathParam("profileId")
            ctx.reply(buildJsonObject {
                put("stats", hostStats(host))
                put("items", buildJsonArray { reviews.filter { it.hostId == host }.reversed().forEach { add(review(it, me)) } })
            })
        }
        post("/api/events/{id}/save") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val e = of(ctx, me)
            if ((ctx.jsonBody()["saved"] as? JsonPrimitive)?.booleanOrNull == true) e.saved += me else e.saved -= me
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        post("/api/events/{id}/report") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val e = of(ctx, me)
            ctx.jsonBody().text("reason", "a reason")
            if (!e.reportedBy.add(me)) throw ApiError(409, "You already reported this event.", "ALREADY_REPORTED")
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // The event's chat: a group of the host and the approved guests, made on first use.
        post("/api/events/{id}/chat") { ctx ->
            val me = Friends.myProfile(ctx.user()).id
            val e = of(ctx, me)
            if (e.status == "DRAFT" || me !in chatMembers(e.id)) throw ApiError(403, "The chat is for the host and approved guests.", "NOT_GUEST")
            val id = synchronized(e) {
                e.chatGroupId ?: Group(Store.newId(), e.str("title")!!, null, e.str("city"), "MIXED", true, e.hostId, e.id)
                    .also { Groups.groups[it.id] = it; e.chatGroupId = it.id }.id
            }
            ctx.reply(buildJsonObject { put("groupId", id) })
        }
    }
}
