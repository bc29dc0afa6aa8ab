// Part of the stand-in for the app's backend (see Main.kt).
package com.valsarel.server

import io.javalin.Javalin
import java.time.LocalDate
import java.time.Period
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A single's or a couple's public profile; [memberIds] are the accounts behind it. */
class Profile(val id: String, var kind: String, var handle: String) {
    val memberIds = mutableListOf<String>()
    /** ACTIVE, DRAFT (a couple whose partner has not joined yet), PAUSED or CLOSED (nobody is left in it). */
    var status = "ACTIVE"
    var bio: String? = null
    var city: String? = null
    var lookingFor: List<String> = emptyList()
    var experience = "CURIOUS"
    var desiresVisibility = "ALL_VERIFIED"
    var allowSingleMaleRequests = false
    var avatarUrl: String? = null
    var coverUrl: String? = null
    /** A draft couple's partner, as the creator described them, until the partner's account joins. */
    var partnerName: String? = null
    var partnerGender: String? = null
    var partnerBirthDate: String? = null
    /** Who sees the profile's friends: EVERYONE, FRIENDS or ONLY_ME. */
    var friendsVisibility = "EVERYONE"
    /** The account that paused the profile, while it is PAUSED. */
    var pausedByUserId: String? = null
    /** Both partners were seen together on a couple video check. */
    var verifiedCouple = false

    val members: List<User> get() = memberIds.mapNotNull(Store.users::get)
}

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

    val byId = ConcurrentHashMap<String, Profile>()
    private val handleRe = Regex("^[a-z0-9_.]{3,24}$")

    fun byHandle(handle: String): Profile? = byId.values.firstOrNull { it.handle == handle.lowercase() && it.status != "CLOSED" }

    fun ageOf(iso: String?): Int? = iso?.let { runCatching { Period.between(LocalDate.parse(it), LocalDate.now()).years }.getOrNull() }

    /** The people of [p]: its members, then a draft couple's partner as described. */
    private fun people(p: Profile): List<Triple<String?, String?, Int?>> =
        p.members.map { Triple(it.name, it.gender, ageOf(it.birthDate)) } +
            listOfNotNull(p.partnerName?.let { Triple(it, p.partnerGender, ageOf(p.partnerBirthDate)) })

    /** "Asha & Ravi": the first names of the people behind [p]. */
    fun names(p: Profile): String? = people(p).mapNotNull { it.first }.joinToString(" & ").ifEmpty { null }

    /** SINGLE_FEMALE, SINGLE_MALE, SINGLE_OTHER or COUPLE. */
    fun category(p: Profile): String = if (p.kind == "COUPLE") "COUPLE" else when (p.members.firstOrNull()?.gender) {
        "FEMALE" -> "SINGLE_FEMALE"
        "MALE" -> "SINGLE_MALE"
        else -> "SINGLE_OTHER"
    }

    /** The app's MiniProfile of [p]. */
    fun mini(p: Profile) = buildJsonObject {
        put("id", p.id)
        put("handle", p.handle)
        put("kind", p.kind)
        put("city", p.city)
        put("status", p.status)
        put("avatarUrl", p.avatarUrl)
        put("names", names(p))
        put("verifiedCouple", p.verifiedCouple)
        put("premium", Premium.premium(p))
        put("people", buildJsonArray {
            for ((name, gender, age) in people(p)) add(buildJsonObject { put("name", name); put("gender", gender); put("age", age) })
        })
    }

    /** The app's MyProfile of [p], as [viewer] sees it. */
    fun mine(p: Profile, viewer: User) = buildJsonObject {
        put("id", p.id)
        put("kind", p.kind)
        put("handle", p.handle)
        put("bio", p.bio)
        put("city", p.city)
        putJsonArray("lookingFor") { p.lookingFor.forEach { add(JsonPrimitive(it)) } }
        put("experience", p.experience)
        put("desiresVisibility", p.desiresVisibility)
        put("allowSingleMaleRequests", p.allowSingleMaleRequests)
        put("status", p.status)
        put("avatarUrl", p.avatarUrl)
        put("coverUrl", p.coverUrl)
        put("names", names(p))
        put("friendsVisibility", p.friendsVisibility)
        put("pausedByUserId", p.pausedByUserId)
        put("verifiedCouple", p.verifiedCouple)
        put("members", buildJsonArray {
            for (u in p.members) add(buildJsonObject {
                put("userId", u.id); put("role", u.role); put("gender", u.gender)
                put("you", u.id == viewer.id); put("displayName", u.name); put("age", ageOf(u.birthDate))
            })
        })
    }

    fun checkHandle(handle: String, except: Profile? = null): String {
        val h = handle.trim().lowercase()
        if (!handleRe.matches(h)) throw ApiError(400, "A handle has 3 to 24 letters, digits, dots or underscores.", "BAD_HANDLE")
        if (byHandle(h).let { it != null && it != except }) throw ApiError(409, "That handle is taken. Please pick another.", "HANDLE_TAKEN")
        return h
    }

    /** A free handle made of [names] (as the app's Validate.readyHandle does, digits kept), with a number when it is taken. */
    fun suggest(vararg names: String?): String {
        val base = names.filterNotNull().map { n -> n.trim().lowercase().split(Regex("\\s+")).first().filter { it in 'a'..'z' || it in '0'..'9' }.take(11) }
            .filter { it.isNotEmpty() }.take(2).joinToString("_").take(24).padEnd(3, 'x')
        return generateSequence(1) { it + 1 }.map { if (it == 1) base else "${base.take(20)}$it" }.first { byHandle(it) == null }
    }

    /** Applies the editable fields that [b] holds (the app's profileBody keys). */
    fun edit(p: Profile, b: JsonObject) {
        fun str(k: String) = (b[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
        if (b.containsKey("bio")) p.bio = str("bio")?.trim()?.ifEmpty { null }
        if (b.containsKey("city")) p.city = str("city")?.trim()?.ifEmpty { null }
        (b["lookingFor"] as? JsonArray)?.let { a -> p.lookingFor = a.mapNotNull { (it as? JsonPrimitive)?.content } }
        str("experience")?.let { p.experience = it }
        str("desiresVisibility")?.let { p.desiresVisibility = it }
        (b["allowSingleMaleRequests"] as? JsonPrimitive)?.booleanOrNull?.let { p.allowSingleMaleRequests = it }
    }

    /** Makes [user]'s own profile from the body of profiles/single or profiles/couple. */
    private fun create(user: User, couple: Boolean, b: JsonObject): Profile {
        if (user.profile != null) throw ApiError(409, "You already have a profile.", "HAS_PROFILE")
        val given = (b["handle"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val auto = (b["autoHandle"] as? JsonPrimitive)?.booleanOrNull == true
        val p = Profile(Store.newId(), if (couple) "COUPLE" else "SINGLE", "")
        if (couple) {
            p.status = "DRAFT"
            p.partnerName = (b["partnerName"] as? JsonPrimitive)?.content?.trim()?.ifEmpty { null }
            p.partnerGender = (b["partnerGender"] as? JsonPrimitive)?.content
            p.partnerBirthDate = (b["partnerBirthDate"] as? JsonPrimitive)?.content
        }
        synchronized(this) {
            p.handle = if (given == null || (auto && byHandle(given) != null)) suggest(user.name, p.partnerName) else checkHandle(given)
            edit(p, b)
            p.memberIds += user.id
            byId[p.id] = p
            user.profileId = p.id
        }
        return p
    }

    /**
     * Takes [user] out of their profile. A profile that nobody is left in is CLOSED, not dropped (others'
     * chats, groups and events still name it), and its friendships and requests end.
     */
    fun leave(user: User) = synchronized(this) {
        user.profile?.let { p ->
            p.memberIds -= user.id
            if (p.memberIds.isEmpty()) {
                p.status = "CLOSED"
                Friends.requests.values.removeIf { it.from == p.id || it.to == p.id }
            }
        }
        user.profileId = null
    }

    fun routes(app: Javalin) = app.apply {
        get("/api/profiles/desire-catalog") { ctx ->
            ctx.reply(buildJsonArray {
                for ((key, en, gu) in desires) add(buildJsonObject { put("key", key); put("labelEn", en); put("labelGu", gu) })
            })
        }
        // A new account has no name yet: the name part of its email then, else its phone's last four digits
        // (not the whole number, which a handle would show to everyone).
        get("/api/profiles/handle-suggestion") { ctx ->
            val user = ctx.user()
            ctx.reply(buildJsonObject { put("handle", suggest(user.name ?: user.email?.substringBefore('@') ?: user.phone?.takeLast(4))); put("taken", false) })
        }
        get("/api/profiles/handle-free") { ctx ->
            ctx.user()
            val h = ctx.queryParam("handle").orEmpty().trim().lowercase()
            ctx.reply(buildJsonObject { put("handle", h); put("valid", handleRe.matches(h)); put("free", handleRe.matches(h) && byHandle(h) == null) })
        }
        for (kind in listOf("single", "couple")) post("/api/profiles/$kind") { ctx ->
            ctx.reply(mine(create(ctx.user(), kind == "couple", ctx.jsonBody()), ctx.user()))
        }
        get("/api/profiles/me") { ctx -> ctx.reply(ProfileSettings.resp(ctx.user())) }
        post("/api/profiles/me/leave") { ctx ->
            val user = ctx.user()
            Friends.myProfile(user)
            if ((ctx.jsonBody()["confirm"] as? JsonPrimitive)?.booleanOrNull != true) throw ApiError(400, "Please confirm that you want to leave.", "NO_CONFIRM")
            leave(user)
            ctx.reply(buildJsonObject { put("ok", true) })
        }
        // A profile as another account sees it; each look counts as a view (Premium's "who viewed me").
    }
}
