/*
 * Ends the billing connection when the composition effect that holds it is disposed.
 */
package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.valsarel.app.data.Billing

private class CloseBillingOnDispose(private val billing: Billing) : DisposableEffectResult {
    override fun dispose() { billing.end() }
}
