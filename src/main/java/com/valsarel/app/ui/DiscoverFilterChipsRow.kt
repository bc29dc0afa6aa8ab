package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The discover list's premium filter chips in one scrolling row. */
@Composable
internal fun DiscoverFilterChipsRow(
    open: (Route) -> Unit,
    verifiedOnly: MutableState<Boolean>,
    verifiedCouples: MutableState<Boolean>,
    premium: MutableState<Boolean>,
    age: MutableState<String?>,
) = ChipRow { DiscoverFilterChipsContent(open, verifiedOnly, verifiedCouples, premium, age) }
