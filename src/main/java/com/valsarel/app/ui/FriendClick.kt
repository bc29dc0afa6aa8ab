/*
 * Binds one profile to the callback, so invoking with no arguments calls onFriend(p).
 */
package com.valsarel.app.ui

import com.valsarel.app.data.MiniProfile

internal class FriendClick(private val onFriend: (MiniProfile) -> Unit, private val p: MiniProfile) : () -> Unit { override fun invoke() = onFriend(p) }
