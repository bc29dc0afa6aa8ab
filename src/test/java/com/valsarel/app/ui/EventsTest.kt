/*
 * Exercises the event screens against the backend. Each test builds its state through API calls
 * before composing, then drives the UI and finally reads the server's view to check the outcome.
 * The `event` helper creates and usually publishes an event. `guestOn` puts a second member on a
 * host's event page after an optional setup action. Screens hand navigation and close requests
 * back through lambdas, and the tests capture these in local flags or state to know when a step
 * has finished.
 */
package com.valsarel.app.ui

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.FreshChoreographerRule
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-port")
class EventsTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    /** An event of [host] that single women and men may join, published unless [draft]. */
    private fun event(host: AppViewModel, title: String, city: String = "Pune", category: String = "OTHER", draft: Boolean = false,
                      start: Instant = Instant.now().plus(Duration.ofDays(2)), end: Instant? = null, visibility: String = "PUBLIC"): String = runBlocking {
        // The JSON body carries the creation fields. Both single-attendee flags are on, and
        // `endsAt` becomes JSON null when no end is given.
        val id = host.api.createEvent(buildJsonObject {
            put("title", title); put("city", city); put("category", category); put("startsAt", start.toString()); put("endsAt", end?.toString())
            put("allowSingleWomen", true); put("allowSingleMen", true); put("visibility", visibility)
        }).id
        // Drafts stay unpublished, which the delete-draft and dashboard tests rely on.
        if (!draft) host.api.publishEvent(id)
        // The id is returned by `runBlocking` as the helper's value.
        id
    }

    /**
     * Fails with a `!!` exception if the member has no session or profile yet.
     */
    private fun profileId(vm: AppViewModel) = vm.me!!.profileId!!

    /** Bela on the page of Asha's event [title], after doing [first] as Bela. */
    private fun guestOn(title: String, first: suspend (AppViewModel, String) -> Unit = { _, _ -> }): Pair<AppViewModel, String> {
        val id = event(Backend.member("Asha"), title)
        val bela = Backend.member("Bela")
        runBlocking { first(bela, id) }
        rule.setContent { EventScreen(bela, id, {}, {}) }
        return bela to id
    }

    @Test
    fun aHostCreatesAnEventAndPublishesIt() {
        val asha = Backend.member("Asha")
        val group = runBlocking { asha.api.createGroup("Garden club", "", "Pune", "MIXED", false).id }
        var page by mutableStateOf<String?>(null)
        // While `page` is null the creator is shown. Saving hands over the new id, and the page is
        // then shown instead.
        rule.setContent { page?.let { EventScreen(asha, it, {}, {}) } ?: CreateEventScreen(asha, {}, { page = it }) }
        rule.waitForText("Title")
        rule.onNodeWithText("Title").performTextInput("Garden party")
        // The date is formatted in the pattern given by the field's label, three days ahead, so
        // the event starts in the future.
        rule.onNodeWithText("Starts (YYYY-MM-DD HH:MM)").performTextInput(LocalDateTime.now().plusDays(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
        rule.onNodeWithText("City").performTextInput("Pune")
        rule.tap("Party")
        // My group's chip sits just above the button, in a row of its own that scrolls sideways.
        rule.onNodeWithText("Save as draft").performScrollTo()
        rule.tap("Garden club")
        rule.tap("Save as draft")
        // Publishing leads to the event page, where "Invite friends" appears.
        rule.tap("Publish")
        rule.waitForText("Invite friends")
        val e = runBlocking { asha.api.eventDetail(page!!) }
        // The Party chip becomes category PARTY, publishing gives status ACTIVE, and the chip link
        // shows as the group name.
        assertEquals(listOf("Garden party", "PARTY", "ACTIVE", "Garden club"), listOf(e.title, e.category, e.status, e.groupName))
        // The group must list exactly this one event.
        assertEquals(listOf(page), runBlocking { asha.api.group(group) }.events.map { it.id })
    }

    @Test
    fun aMemberFindsAnEventWithTheFilters() {
        val asha = Backend.member("Asha")
        // A city unique to this run keeps events from other tests out of the results.
        val city = "Goa ${System.nanoTime()}"
        // Two events share the city, so only the Dinner category filter can separate them.
        event(asha, "Sunset dinner", city, "DINNER")
        event(asha, "Beach walk", city, "MEETUP")
        val bela = Backend.member("Bela")
        rule.setContent { EventsScreen(bela, {}, {}) }
        rule.onNodeWithContentDescription("Filters").performClick()
        rule.onNodeWithText("City").performTextInput(city)
        rule.tap("Dinner")
        rule.tap("Search")
        rule.waitForText("Sunset dinner")
        rule.onNodeWithText("Beach walk").assertDoesNotExist()
    }

    @Test
    fun aRequestToJoinNeedsTheThreeConsents() {
        val (bela, id) = guestOn("Wine tasting")
        rule.tap("Request to join")
        rule.tap("I understand registration and joining is mandatory")
        rule.tap("I know this event has a possibility of BDSM acts")
        // With two of the three consents ticked, Confirm must still be disabled.
        rule.onNodeWithText("Confirm").assertIsNotEnabled()
        rule.tap("I accept eventual consequences for my health")
        rule.onNodeWithText("Message to organiser (optional)").performTextInput("We are new here")
        rule.onNodeWithText("Confirm").assertIsEnabled().performClick()
        rule.waitForText("Your request waits for the host.")
        val request = runBlocking { bela.api.eventDetail(id).myRequest }!!
        // A request is stored as PENDING and carries the optional note.
        assertEquals("PENDING" to "We are new here", request.status to request.note)
    }

    @Test
    fun theHostApprovesChecksInAndMarksANoShow() {
        val asha = Backend.member("Asha")
        val bela = Backend.member("Bela")
        val chandra = Backend.member("Chandra")
        // Guests are checked in from a day before the start.
        val id = event(asha, "Salsa night", start = Instant.now().plus(Duration.ofHours(2)))
        runBlocking { bela.api.requestEvent(id, ""); chandra.api.requestEvent(id, "") }
        rule.setContent { EventScreen(asha, id, {}, {}) }
        rule.waitForText("Approve")
        // Both requests show an Approve button, so the first one is clicked by index.
        rule.onAllNodesWithText("Approve")[0].performClick()
        // Waiting until one Approve is left ensures the list has refreshed before the single
        // remaining button is tapped.
        rule.waitFor { rule.onAllNodesWithText("Approve").fetchSemanticsNodes().size == 1 }
        rule.tap("Approve")
        // Both guests are approved once there are two Check in buttons.
        rule.waitFor { rule.onAllNodesWithText("Check in").fetchSemanticsNodes().size == 2 }
        // The assertions below expect this first row to belong to the first guest, who requested
        // first.
        rule.onAllNodesWithText("Check in")[0].performClick()
        rule.waitForText("Approved · checked in")
        rule.tap("No-show")
        // A substring match, because the label may carry more text after it.
        rule.waitForText("Approved · no-show", substring = true)
        val guests = runBlocking { asha.api.eventDetail(id).participants }.associateBy { it.profile.id }
        assertEquals(true, guests[profileId(bela)]!!.checkedIn)
        assertEquals(true, guests[profileId(chandra)]!!.noShow)
    }

    @Test
    fun aGuestWithdrawsTheRequest() {
        // The request is made before the page loads, so the page opens showing Withdraw.
        val (bela, id) = guestOn("Book swap") { guest, eventId -> guest.api.requestEvent(eventId, "") }
        rule.tap("Withdraw request")
        rule.waitForText("Request to join")
        // After withdrawing, the server reports no request at all, not a changed status.
        assertNull(runBlocking { bela.api.eventDetail(id).myRequest })
    }

    @Test
    fun anInviteeDeclinesAPrivateEventAndLeavesItsPage() {
        val asha = Backend.member("Asha")
        val bela = Backend.member("Bela")
        // A private event that the invitee only reaches by invitation.
        val id = event(asha, "Secret supper", visibility = "PRIVATE")
        runBlocking { asha.api.inviteToEvent(id, listOf(profileId(bela))) }
        var left = false
        // The last lambda is the screen's leave callback, and declining must call it.
        rule.setContent { EventScreen(bela, id, {}) { left = true } }
        rule.waitForText("You are invited. Accept to join, or decline.")
        rule.tap("Decline invitation")
        rule.waitFor { left }
    }

    @Test
    fun aMemberSavesAndUnsavesAnEvent() {
        val (bela, id) = guestOn("Jazz brunch")
        // A suspend check that runs against the server's saved list, not against the screen.
        val saved = suspend { bela.api.eventList("saved").items.any { it.id == id } }
        rule.waitFor { rule.onAllNodesWithText("Jazz brunch").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Save event").performClick()
        // The content description changes from "Save event" to "Saved", and the next click toggles
        // it back.
        rule.waitForServer(saved)
        rule.onNodeWithContentDescription("Saved").performClick()
        rule.waitForServer { !saved() }
        rule.onNodeWithContentDescription("Save event").assertExists()
    }

    @Test
    fun aMemberReportsAnEventOnce() {
        val (bela, id) = guestOn("Strange meetup")
        rule.tap("⚑")
        rule.onNodeWithText("Spam").performScrollTo().performClick()
        rule.tap("Send report")
        // Any toast confirms the first report was handled.
        rule.waitFor { bela.toast != null }
        assertTrue(runBlocking { bela.api.eventDetail(id).reported })
        // A second tap on the flag shows a refusal toast instead of opening the report form.
        rule.tap("⚑")
        assertEquals("You already reported this event", bela.toast)
        rule.onNodeWithText("Send report").assertDoesNotExist()
    }

    @Test
    fun aGuestRatesTheHostOnceTheEventIsOver() {
        val asha = Backend.member("Asha")
        val bela = Backend.member("Bela")
        // A short event a few seconds away: the guest is let in before it starts, and rates the host when it has ended.
        val id = event(asha, "Sunrise yoga", start = Instant.now().plusSeconds(6), end = Instant.now().plusSeconds(8))
        runBlocking { bela.api.requestEvent(id, ""); asha.api.decideParticipant(id, profileId(bela), "APPROVE") }
        // No review is possible until the event has ended.
        assertFalse(runBlocking { bela.api.eventDetail(id).canReview })
        // Polls the server until the end time has passed and reviewing opens.
        rule.waitForServer { bela.api.eventDetail(id).canReview }
        rule.setContent { EventScreen(bela, id, {}, {}) }
        rule.waitForText("How was the host?")
        rule.onNodeWithContentDescription("4 stars").performClick()
        rule.onNodeWithText("A few words (optional)").performTextInput("Calm and kind")
        rule.tap("Rate the host")
        // Four stars show as four filled star characters.
        rule.waitForText("You rated the host ★★★★")
        val review = runBlocking { asha.api.hostReviews(profileId(asha)) }.items.single()
        assertEquals(4 to "Calm and kind", review.rating to review.text)
    }

    @Test
    fun theHostEditsTheEvent() {
        val asha = Backend.member("Asha")
        val id = event(asha, "Quiz night")
        val before = runBlocking { asha.api.eventDetail(id) }
        var editing by mutableStateOf(false)
        var saved: String? = null
        // Edit is reported as a Route. Only Route.EditEvent switches to the creator, which is
        // opened with the event id so that it edits.
        rule.setContent { if (editing) CreateEventScreen(asha, {}, { saved = it }, id) else EventScreen(asha, id, { editing = it is Route.EditEvent }, {}) }
        rule.tap("Edit")
        rule.waitForText("Save changes")
        rule.onNode(hasText("Title")).performTextReplacement("Quiz night II")
        rule.onNodeWithText("Save changes").performScrollTo().performClick()
        rule.waitFor { saved == id }
        val after = runBlocking { asha.api.eventDetail(id) }
        // Changing only the title must leave the start time and city as they were loaded.
        assertEquals(listOf("Quiz night II", before.startsAt, before.city), listOf(after.title, after.startsAt, after.city))
    }

    @Test
    fun theHostAddsAPhotoWhoseFacesArePixelatedBeforeItShows() {
        val asha = Backend.member("Asha")
        val id = event(asha, "Picnic")
        rule.setContent {
            // The picked picnic photo reuses the astronaut bytes, so there is a face to hide.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides Picker(listOf(pickable("picnic.png", astronaut.readBytes())))) { EventScreen(asha, id, {}, {}) }
        }
        rule.tap("Add photo")
        rule.waitForText("Pixelating faces…")
        // The image appears at once with a processing flag, and the test polls until processing
        // ends.
        rule.waitForServer { !asha.api.eventDetail(id).images.single().processing }
        val url = runBlocking { asha.api.eventDetail(id) }.images.single().url
        // The served bytes must differ from the source file, so the stored image is not the
        // untouched upload.
        assertFalse(URL(asha.api.mediaUrl(url)).readBytes().contentEquals(astronaut.readBytes()))
    }

    @Test
    fun theHostCancelsTheEventWithAReason() {
        val asha = Backend.member("Asha")
        val id = event(asha, "Pool party")
        rule.setContent { EventScreen(asha, id, {}, {}) }
        rule.tap("Cancel event")
        rule.onNodeWithText("Why (your guests see it)").performTextInput("The pool is closed")
        rule.tap("Yes, cancel it")
        // Guests see the reason the host typed.
        rule.waitForText("Cancelled by the host: The pool is closed")
        assertEquals("CANCELLED", runBlocking { asha.api.eventDetail(id).status })
    }

    @Test
    fun theHostDeletesADraft() {
        val asha = Backend.member("Asha")
        val id = event(asha, "Half an idea", draft = true)
        var closed = false
        rule.setContent { EventScreen(asha, id, {}, { closed = true }) }
        rule.tap("Delete event")
        rule.tap("Yes, delete it")
        rule.waitFor { closed }
        // Reading a deleted draft must fail, which `runCatching` turns into a failure result.
        assertTrue(runBlocking { runCatching { asha.api.eventDetail(id) }.isFailure })
    }

    @Test
    fun theOrganizerDashboardCountsTheEvents() {
        val asha = Backend.member("Asha")
        event(asha, "Draft one", draft = true)
        event(asha, "Draft two", draft = true)
        event(asha, "Live one")
        rule.setContent { EventOrganizerScreen(asha, {}, {}) }
        rule.waitForText("Live one")
        // Each tile must hold both its label and its count: 3 events, 2 of them drafts, and 1
        // published event two days ahead counted as upcoming.
        for ((label, n) in listOf("Events" to "3", "Drafts" to "2", "Upcoming" to "1")) rule.onNode(hasText(label) and hasText(n)).assertExists()
    }
}
