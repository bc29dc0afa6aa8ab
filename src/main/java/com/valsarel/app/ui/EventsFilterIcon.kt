package com.valsarel.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.ui.theme.Liber

// Filter icon, tinted rose while the filter panel is open.
@Composable
internal fun filterIcon(showFilters: MutableState<Boolean>): @Composable () -> Unit = { Icon(Icons.Filled.Tune, "Filters", tint = if (showFilters.value) Liber.rose else Liber.muted) }
