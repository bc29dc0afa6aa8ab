/*
 * Renders one danger-accented chip per profileLimits entry; limits use the same Labels.desire
 * lookup as desires, against the view model's catalog.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.Composable
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Labels
import com.valsarel.app.data.MyProfileResp
import com.valsarel.app.ui.theme.Liber

internal class ProfileLimitChips(
    private val resp: MyProfileResp,
    private val model: AppViewModel,
) {
    @Composable
    operator fun invoke() {
        resp.profileLimits.forEach { Chip(Labels.desire(it, model.catalog), true, accent = Liber.danger) }
    }
}
