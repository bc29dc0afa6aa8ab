/*
 * Asks the server for a premium boost; any failure propagates to the caller.
 */
package com.valsarel.app.ui

import com.valsarel.app.AppViewModel

internal suspend fun boostPremium(viewModel: AppViewModel) {
    viewModel.api.premiumBoost()
}
