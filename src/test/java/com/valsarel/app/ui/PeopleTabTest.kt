/*
 * Checks the Friends tab, the friends list and search by showing one account's screen while other
 * accounts act through the API. Composable content sits in the mutable screen state, so a test
 * calls setContent once through show and then swaps accounts or screens by assigning screen.
 * Routes the screens ask for are collected in routes, and the last entry is compared. Each result
 * is checked both on screen, with rule.shows in waitFor, and on the server, through the other
 * account's friends(), suggestions() or discover().
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.valsarel.app.createMainThreadComposeRule
import com.valsarel.app.AppViewModel
import com.valsarel.app.Backend
import com.valsarel.app.FreshChoreographerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Friends tab (requests, suggestions, discover), the friends list and search; the other accounts act through the API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class PeopleTabTest {
    @get:Rule(order = -1) val fresh = FreshChoreographerRule()
    @get:Rule val rule = createMainThreadComposeRule()

    private val routes = mutableListOf<Route>()
    /**
     * Because screen is Compose state, assigning it recomposes the existing content. Later steps
     * never need a second setContent.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})

    private fun show(content: @Composable () -> Unit) {
        screen = content
        rule.setContent { screen() }
    }

    /**
     * Throws if the account has no profile yet.
     */
    private val AppViewModel.profileId get() = me!!.profileId!!

    /** Scrolls the tab to its item [key], once the tab has loaded it. */
    private fun scrollTo(key: String) = rule.waitFor { runCatching { rule.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(key) }.isSuccess }

    /** Me, and someone I share a friend with (so they come first among my suggestions). */
    private fun meAndSuggested(me: String, them: String): Pair<AppViewModel, AppViewModel> {
        val a = Backend.member(me)
        val b = Backend.member(them)
        // Both befriend a third member, which gives them exactly one friend in common. The tab
        // shows this as "1 mutual".
        Backend.member("Common").also { Backend.befriend(a, it); Backend.befriend(b, it) }
        return a to b
    }

    @Test
    fun aRequestFromASuggestionIsAcceptedAndBothAreFriends() {
        val (me, them) = meAndSuggested("Quilla", "Rainer")
        show { PeopleTab(me) { routes += it } }
        rule.waitFor { rule.shows("1 mutual", substring = true) }
        // Index 0 is the first "Add friend", the suggestion with the mutual friend. It is scrolled
        // into view before the tap.
        rule.onAllNodesWithText("Add friend")[0].performScrollTo().performClick()
        // The request is awaited on the receiver's side before the screen switches, so their tab
        // loads with it already present.
        rule.waitFor { runBlocking { them.api.friends() }.incoming.any { it.fromProfileId == me.profileId } }

        // Only the account changes: the same composition now shows the receiver's tab.
        screen = { PeopleTab(them) { routes += it } }
        rule.waitFor { rule.shows("Accept") }
        // A tap on the request opens its sender's profile.
        rule.onNodeWithText("Wants to be friends").performClick()
        // A sender's profile is routed by handle, not by profile id.
        assertEquals(Route.Profile(runBlocking { me.api.myProfile() }.profile!!.handle), routes.last())
        rule.onNodeWithText("Accept").performClick()
        rule.waitFor { runBlocking { them.api.friends() }.friends.any { it.profile.id == me.profileId } }
        screen = { FriendsScreen(me, {}) {} }
        // Each side counts 2 friends: the common member and the newly accepted one.
        rule.waitFor { rule.shows("2 friends") && rule.shows("Rainer") }
        screen = { FriendsScreen(them, {}) {} }
        rule.waitFor { rule.shows("2 friends") && rule.shows("Quilla") }
    }

    @Test
    fun aRequestToACoupleWaitsUntilBothPartnersAccept() {
        // Both partners share the profile that the request is sent to, so first.profileId is the
        // couple's profile.
        val (first, second) = Backend.couple("Zelda", "Amund")
        val asker = Backend.member("Brigid")
        runBlocking { asker.api.sendRequest(first.profileId, null) }
        show { PeopleTab(first) {} }
        rule.tap("Accept")
        rule.waitFor { rule.shows("Waiting for your partner") }
        // One partner's acceptance leaves the asker with no friends yet.
        assertTrue(runBlocking { asker.api.friends() }.friends.isEmpty())
        screen = { PeopleTab(second) {} }
        rule.tap("Accept")
        // After the second partner accepts, the asker's friend is the couple's profile.
        rule.waitFor { runBlocking { asker.api.friends() }.friends.any { it.profile.id == first.profileId } }
    }

    @Test
    fun declineOneRequestAndCancelMine() {
        val me = Backend.member("Tamsin")
        val asker = Backend.member("Ulric")
        val asked = Backend.member("Vesna")
        runBlocking { asker.api.sendRequest(me.profileId, null); me.api.sendRequest(asked.profileId, null) }
        show { PeopleTab(me) {} }
        // Both rows must be loaded before either tap: the incoming request shows Decline, and my
        // own outgoing request shows Cancel request.
        rule.waitFor { rule.shows("Decline") && rule.shows("Cancel request") }
        rule.onNodeWithText("Decline").performClick()
        rule.waitFor { !rule.shows("Decline") }
        rule.onNodeWithText("Cancel request").performClick()
        rule.waitFor { !rule.shows("Cancel request") }
        // Both sides are checked on the server: the decline empties the asker's outgoing list, and
        // the cancel empties the asked member's incoming list.
        assertTrue(runBlocking { asker.api.friends() }.outgoing.isEmpty())
        assertTrue(runBlocking { asked.api.friends() }.incoming.isEmpty())
    }

    @Test
    fun approveTheRequestMyPartnerStarted() {
        val (first, second) = Backend.couple("Wenda", "Xaver")
        val other = Backend.member("Yorick")
        runBlocking { first.api.sendRequest(other.profileId, null) }
        // A request started by one partner of a couple is held back. The recipient sees nothing
        // until the other partner approves.
        assertTrue(runBlocking { other.api.friends() }.incoming.isEmpty())
        // Its sender's sent requests say that it waits for the partner.
        show { PeopleTab(first) {} }
        rule.waitFor { rule.shows("Waiting for your partner") }
        screen = { FriendsScreen(first, {}) {} }
        // The count in the label is the number of sent requests, here the single held one.
        rule.tap("View sent requests (1)")
        rule.waitFor { rule.shows("Waiting for your partner") }
        // The Friends screen shows it as my partner's, not among my sent requests.
        screen = { FriendsScreen(second, {}) {} }
        rule.waitFor { rule.shows("Your partner started this request", substring = true) }
        // The second partner has no sent-requests link at all, because the held request is listed
        // as the partner's.
        assertFalse(rule.shows("View sent requests", substring = true))
        screen = { PeopleTab(second) {} }
        rule.waitFor { rule.shows("Your partner started this request", substring = true) }
        rule.onNodeWithText("Approve").performClick()
        // After approval the recipient gets the request, with the couple's profile as its sender.
        rule.waitFor { runBlocking { other.api.friends() }.incoming.any { it.fromProfileId == first.profileId } }
    }

    @Test
    fun removeFriendsFromTheFriendsList() {
        val me = Backend.member("Ilse")
        val (jonas, karla) = Backend.member("Jonas") to Backend.member("Karla")
        Backend.befriend(me, jonas)
        Backend.befriend(me, karla)
        show { FriendsScreen(me, {}) {} }
        rule.waitFor { rule.shows("Karla") }
        fun remove(name: String) {
            // Several rows carry buttons, so the match takes the node with the Button role that
            // lies under the row holding this name.
            rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnyAncestor(hasText(name))).performClick()
            rule.tap("Remove friend")
            // The first tap opens the removal action and the second confirms it.
            rule.tap("Remove")
        }
        remove("Jonas")
        rule.waitFor { !rule.shows("Jonas") }
        // Karla has removed me meanwhile: the app says so.
        runBlocking { karla.api.unfriend(me.profileId) }
        remove("Karla")
        // The second removal fails because Karla already ended the friendship. Its message reaches
        // the view model as toast.
        rule.waitFor { me.toast != null }
        assertEquals("You are not friends.", me.toast)
    }

    @Test
    fun dismissASuggestion() {
        val (me, them) = meAndSuggested("Zinnia", "Anselm")
        show { PeopleTab(me) {} }
        rule.waitFor { rule.shows("1 mutual", substring = true) }
        // On the suggestions, Remove dismisses rather than unfriends. Index 0 is the suggestion
        // with the mutual friend.
        rule.onAllNodesWithText("Remove")[0].performScrollTo().performClick()
        rule.waitFor { !rule.shows("1 mutual", substring = true) }
        // The limit of 500 makes sure a dismissed suggestion is not merely past the end of a
        // shorter page.
        assertTrue(runBlocking { me.api.suggestions(500) }.none { it.id == them.profileId })
    }

    @Test
    fun discoverByCityAndCategory() {
        // A unique city name means only the members made in this test can match the search.
        val city = "Ostrava${System.nanoTime()}"
        // We all want parties, so the discover rows show a match (suggestions show none).
        val me = Backend.member("Birgit").also { runBlocking { it.api.setDesires(listOf("PARTIES"), emptyList()) } }
        // The genders chosen here are what make the rows read "Single man" and "Single woman".
        for ((name, gender) in listOf("Casimir" to "MALE", "Dagny" to "FEMALE")) Backend.member(name, gender).also {
            runBlocking { it.api.updateProfile(it.api.profileBody(city = city)); it.api.setDesires(listOf("PARTIES"), emptyList()) }
        }
        show { PeopleTab(me) {} }
        scrollTo("city")
        // onNode needs exactly one match, so once scrolled to the city item the city field must be
        // the only text field in the tree.
        rule.onNode(hasSetTextAction()).performTextInput(city)
        rule.onNodeWithText("Search").performClick()
        // All three share the single desire PARTIES, which gives each row a 100% match.
        rule.waitFor { rule.shows("Single man · $city · 100% match", substring = true) && rule.shows("Single woman · $city · 100% match", substring = true) }
        scrollTo("categories")
        // The chip, not a person's row that says the same.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Text, listOf(AnnotatedString("Single man")))).performClick()
        rule.waitFor { !rule.shows("Single woman · $city · 100% match", substring = true) }
        // The chip keeps only single men: Dagny's row goes, and Casimir's stays.
        assertTrue(rule.shows("Single man · $city · 100% match", substring = true))
    }

    @Test
    fun aPremiumFilterStaysLockedForAFreeAccount() {
        val me = Backend.member("Elfrida")
        show { PeopleTab(me) { routes += it } }
        scrollTo("filters")
        // For a free account the premium filter chip routes to Route.Premium instead of filtering.
        rule.onNodeWithText("⭐ 18+ verified").performClick()
        assertEquals(Route.Premium, routes.last())
        // Nor does the server filter for a free account.
        assertTrue(runBlocking { runCatching { me.api.discover(null, null, null, verifiedOnly = true) } }.isFailure)
    }

    @Test
    fun messageAFriendFromTheFriendsList() {
        val me = Backend.member("Gustav")
        val hedda = Backend.member("Hedda")
        Backend.befriend(me, hedda)
        show { FriendsScreen(me, { routes += it }) {} }
        rule.waitFor { rule.shows("Hedda") }
        rule.onNodeWithText("Message").performClick()
        rule.waitFor { routes.lastOrNull() is Route.Chat }
        // openChat gives the conversation with Hedda, whose id must equal the one the Message tap
        // routed to.
        assertEquals(runBlocking { me.api.openChat(hedda.me!!.profileId!!) }.id, (routes.last() as Route.Chat).conversationId)
    }

    @Test
    fun searchFindsAProfileAndSaysWhenNobodyMatches() {
        // Under an empty search, people I may know; ✔ for the 18+ verified.
        val (me, known) = meAndSuggested("Ingmar", "Kjellrun")
        // Completing the mock verification marks Kjellrun as 18+ verified, which the search shows
        // as " ✔" after the handle.
        runBlocking { known.api.mockCompleteVerification(known.api.startVerification().verificationId!!) }
        val handle = runBlocking { Backend.member("Jorunn").api.myProfile() }.profile!!.handle
        show { SearchScreen(me, { routes += it }) {} }
        // With the field still empty, the suggested member shows as their handle followed by " ✔".
        rule.waitFor { rule.shows(runBlocking { known.api.myProfile() }.profile!!.handle + " ✔") }
        rule.onNode(hasSetTextAction()).performTextInput("Jorunn")
        rule.waitFor { rule.shows(handle) }
        // A found row opens that member's profile by its handle.
        rule.onNodeWithText(handle).performClick()
        assertEquals(Route.Profile(handle), routes.last())
        // Clearing first makes sure the new query replaces "Jorunn" instead of being added to it.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("qqxqz")
        // The empty message quotes the query back inside double quotes.
        rule.waitFor { rule.shows("Nobody found for \"qqxqz\".") }
    }
}
