package com.valsarel.app.ui

import com.valsarel.app.data.StoryGroup

/** A person entry with optional story, online state, note and friend flag. */
internal class TopPerson(
    val id: String, val handle: String, val kind: String,
    val names: String?, val verified: Boolean, val avatarUrl: String?,
    val story: StoryGroup?, val online: Boolean,
    val note: String?, val friend: Boolean,
)
