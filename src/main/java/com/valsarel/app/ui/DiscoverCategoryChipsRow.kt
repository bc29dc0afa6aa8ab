package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The discover list's category chips in one scrolling row. */
@Composable
internal fun DiscoverCategoryChipsRow(category: MutableState<String?>) = ChipRow { DiscoverCategoryChipsContent(category) }
