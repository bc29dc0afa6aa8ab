package com.valsarel.app.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PlanPrice
import com.valsarel.app.data.PlansResp

/**
 * Click handler holding its captured state; invoking forwards all of it, in the same order, to
 * plansCardAction.
 */
private class PlansCardActionLambda(
    private val plans: PlansResp?,
    private val authed: Boolean,
    private val sel: PlanPrice?,
    private val vm: AppViewModel,
    private val applied: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val buyScope: ColumnScope,
    private val buyErr: MutableState<String?>,
    private val buyDone: MutableState<Boolean>,
    private val ctx: Context,
) : Function0<Unit> {
    override fun invoke() = plansCardAction(plans, authed, sel, vm, applied, busy, buyScope, buyErr, buyDone, ctx)
}
