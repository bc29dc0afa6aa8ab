/*
 * Starts a payment for the chosen plan with any applied coupon, records the pending payment, and
 * opens its page in a browser.
 */
package com.valsarel.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.PaymentInfo
import com.valsarel.app.data.PlanPrice

internal suspend fun startCheckout(
    viewModel: AppViewModel,
    plan: PlanPrice,
    cardScope: ColumnScope,
    applied: MutableState<String?>,
    waitingPayment: MutableState<PaymentInfo?>,
    context: Context,
    busy: MutableState<Boolean>,
) {
    try {
        val info = viewModel.api.checkout(plan.id, applied.value)
        // A response without a URL is treated as a server error with a message the user can read.
        val url = info.url ?: throw ApiException("Could not start the payment. Try again.", 500)
        waitingPayment.value = info
        // A missing browser only shows a toast, and the pending payment stays recorded.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { viewModel.toast = "No browser found to open the payment page" }
    } finally {
        // Clears busy whether checkout succeeded or threw.
        busy.value = false
    }
}
