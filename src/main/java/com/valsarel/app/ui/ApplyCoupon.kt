/*
 * Submits the coupon code and stores the returned plans, confirmation message and accepted code in
 * the caller's state.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.ApiException
import com.valsarel.app.data.PlansResp

internal suspend fun applyCoupon(
    viewModel: AppViewModel,
    code: MutableState<String>,
    plans: MutableState<PlansResp?>,
    couponMsg: MutableState<String?>,
    applied: MutableState<String?>,
) {
    try {
        val resp = viewModel.api.premiumCoupon(code.value)
        plans.value = resp
        couponMsg.value = resp.coupon?.let { "\u2713 ${it.code}: ${it.discountPct}% off" }
        applied.value = resp.coupon?.code
    } catch (e: ApiException) {
        // On failure only the message changes, and the error is rethrown so the caller still sees
        // it.
        couponMsg.value = e.message
        throw e
    }
}
