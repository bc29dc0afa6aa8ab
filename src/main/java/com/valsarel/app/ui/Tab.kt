/*
 * Lists the bottom navigation tabs, each pairing a label with an icon. CHATS uses liberChatIcon,
 * and the others use Material filled icons.
 */
package com.valsarel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.ui.graphics.vector.ImageVector

/** Bottom navigation tabs. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Two entries per line; declaration order sets each tab's ordinal.
     */
    HOME("Home", Icons.Filled.Home), PEOPLE("Friends", Icons.Filled.People),
    REELS("Reels", Icons.Filled.Slideshow), CHATS("Chats", liberChatIcon),
    ALERTS("Notifications", Icons.Filled.Notifications), MENU("Menu", Icons.Filled.Menu),
}
