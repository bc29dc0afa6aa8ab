/*
 * Defines every navigation destination as one sealed interface: screens without input are data
 * objects, and screens that need input carry it as data class fields. Because the interface is
 * sealed, a `when` over Route can be exhaustive. Data class equality means two routes built with
 * equal arguments compare equal.
 */
package com.valsarel.app.ui

/** Tutte le schermate dell'app, come route tipizzate. */
sealed interface Route {
    data object Chats : Route
    data object NewMessage : Route
    data object CreateGroup : Route
    data class Chat(val conversationId: String) : Route
    data class GroupChat(val groupId: String) : Route
    data class GroupInfo(val groupId: String) : Route
    /** Reel del profilo [profileId]. [start] = reel su cui si atterra. */
    data class ProfileReels(val profileId: String, val start: Int = 0) : Route

    data object Groups : Route
    data object CreateEvent : Route
    data class EditEvent(val eventId: String) : Route
    data class EventPage(val eventId: String) : Route
    data object Settings : Route
    data object Events : Route
    data object EventOrganizer : Route
    data class Stories(val startProfileId: String) : Route
    data object Desires : Route
    data object MeetInvites : Route
    data object Search : Route
    data object Premium : Route
    data object Verify18 : Route
    data object VerifyCall : Route
    data object CoupleAndSafety : Route
    data object Friends : Route
    /**
     * Carries both the profile id and its handle, so the destination receives both values.
     */
    data class ProfileFriends(val profileId: String, val handle: String) : Route
    data class LiveWatch(val liveId: String) : Route
    data object GoLive : Route
    data object CreateReel : Route
    data object CreateStory : Route
    data object CreatePost : Route
    data object MyPosts : Route
    data class Profile(val handle: String) : Route
    data object EditProfile : Route
    /**
     * The start argument defaults to 0, and nothing here checks it against the size of urls.
     */
    data class PhotoViewer(val urls: List<String>, val start: Int = 0) : Route
    data class PostView(val postId: String) : Route
    /**
     * The storyId argument defaults to null, so this route can be built from the post and media
     * fields alone.
     */
    data class HideAreas(
        val postId: String,
        val mediaId: String,
        val url: String,
        val ratio: Float,
        val storyId: String? = null,
    ) : Route

    /**
     * Holds a raw URL rather than an id, unlike PostView and Comments below.
     */
    data class VideoPlayer(val url: String) : Route
    data class Comments(val postId: String) : Route
    data class ShareTo(val postId: String) : Route
    data class PublishPreview(val postId: String) : Route
    data class Reactions(val postId: String) : Route
    data object Moderation : Route
}
