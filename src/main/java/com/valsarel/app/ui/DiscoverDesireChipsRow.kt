package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel

/** The discover list's desire chips in one scrolling row; the content reads vm.catalog on each run. */
@Composable
internal fun DiscoverDesireChipsRow(desire: MutableState<String?>, vm: AppViewModel) = ChipRow { DiscoverDesireChipsContent(desire, vm) }
