/*
 * Builds a lazy-list item that draws the profile's details card and then a section gap. Each line
 * appears only when its data is present. The returned lambda holds the profile, the navigation
 * callback and the caller's tab state, so the card can open the interests screen or change the
 * caller's selected tab.
 */
package com.valsarel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valsarel.app.data.Labels
import com.valsarel.app.data.Person
import com.valsarel.app.data.PublicProfile
import com.valsarel.app.ui.theme.Liber

// "Details" card of the profile page; the ghost button switches to the second tab.
internal fun profileDetailsItem(
    isSelf: Boolean,
    profile: PublicProfile,
    open: (Route) -> Unit,
    tab: MutableState<Int>,
): @Composable LazyItemScope.() -> Unit = {
                val who = whoLine(profile.kind, profile.category, profile.members.map { Person(it.name, it.gender, it.age) })
        Column(Modifier.fillMaxWidth().background(Liber.surface).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Details", color = Liber.text, style = MaterialTheme.typography.titleLarge)
            // Only the owner with no interests chosen (null or empty) sees this prompt, and it
            // navigates through the caller's open callback.
            if (isSelf && profile.desires.isNullOrEmpty()) PrimaryButton("💞 Choose your interests", modifier=Modifier.fillMaxWidth(), onClick = { open(Route.Desires) })
            // whoLine can return null, and then the identity line is left out.
            if (who != null) DetailLine("👤", who)
            if (profile.city != null) DetailLine("📍", "Lives in ${profile.city}")
            // Each category key is shown by its label from Labels.categories, or as the raw key
            // when it has no label.
            if (profile.lookingFor.isNotEmpty()) DetailLine("💞", "Looking for ${profile.lookingFor.joinToString(", ") { Labels.categories[it] ?: it }}")
            // The experience line is always shown, and a value with no label is displayed as
            // stored.
            DetailLine("⭐", Labels.experience[profile.experience] ?: profile.experience)
            if (profile.verified) DetailLine("✅", "18+ verified")
            if (profile.verifiedCouple) DetailLine("💞", "Verified couple – both partners seen together on a video check")
                        GhostButton("See more about ${profile.handle.uppercase()}", modifier=Modifier.fillMaxWidth(), onClick = { tab.value = 1 })
        }
        SectionGap()
}
