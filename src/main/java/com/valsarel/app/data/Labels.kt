/*
 * Holds key-to-label maps whose LinkedHashMap type keeps entries in the order written, so
 * iterating any of them yields that order. Desire labels instead come from a catalog the caller
 * passes in.
 */
package com.valsarel.app.data

/** Static vocab labels. */
object Labels {
    /**
     * Uppercase keys map to display text; get returns null for any key not listed here.
     */
    val categories: LinkedHashMap<String, String> = linkedMapOf(
        "COUPLE" to "Couple", "SINGLE_FEMALE" to "Single woman",
        "SINGLE_MALE" to "Single man", "SINGLE_OTHER" to "Single (other)"
    )

    val experience: LinkedHashMap<String, String> = linkedMapOf(
        "NEW" to "New", "CURIOUS" to "Curious", "EXPERIENCED" to "Experienced"
    )

    val visibility: LinkedHashMap<String, String> = linkedMapOf(
        "ALL_VERIFIED" to "All verified members",
        "MATCHES" to "Only my matches",
        "FRIENDS" to "Only friends"
    )

    val genders: LinkedHashMap<String, String> = linkedMapOf(
        "MALE" to "Man", "FEMALE" to "Woman", "NON_BINARY" to "Non-binary"
    )

    /**
     * OTHER is placed last, so iteration lists it after every specific reason.
     */
    val reportReasons: LinkedHashMap<String, String> = linkedMapOf(
        "BLACKMAIL" to "Blackmail / threats",
        "MINOR" to "Looks under 18",
        "NON_CONSENSUAL" to "Shared without consent",
        "PAID_SERVICES" to "Asking for money / paid meets",
        "NUDITY" to "Nudity",
        "HARASSMENT" to "Harassment",
        "FAKE_PROFILE" to "Fake profile",
        "SPAM" to "Spam",
        "OTHER" to "Other"
    )

    /** Readable label for a desire key from the catalog; falls back to the lowercased key with spaces and a capitalized first letter. */
    fun desire(key: String, catalog: List<DesireItem>): String {
        // The first catalog entry with a matching key wins. If the lookup gives null, the fallback
        // applies, for example NEW_THING becomes new thing and then New thing.
        return catalog.firstOrNull { it.key == key }?.labelEn
            ?: key.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}
