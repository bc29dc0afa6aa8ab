/*
 * Renders one chip per profileDesires entry, labelled by Labels.desire against the view model's
 * catalog; an empty list draws nothing.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Labels
import com.valsarel.app.data.MyProfileResp

internal class ProfileDesireChips(private val resp: MyProfileResp, private val model: AppViewModel) {
    @Composable

    operator fun invoke() {
        resp.profileDesires.forEach { Chip(Labels.desire(it, model.catalog), true) }
    }
}
