package com.valsarel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PlansResp

/**
 * Effect body as a named class; each invoke forwards the captured state and the effect scope to
 * premiumEffect.
 */
private class PremiumEffectLambda(
    private val owner: LifecycleOwner,
    private val toast: MutableState<String?>,
    private val vm: AppViewModel,
    private val fresh: MutableState<String?>,
    private val onStatus: () -> Unit,
    private val state: MutableState<PlansResp?>,
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = premiumEffect(owner, toast, vm, fresh, onStatus, state, scope)
}
