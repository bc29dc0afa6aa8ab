/*
 * Renders the body of a plans card: a header, an optional offer banner, selectable plan rows with
 * prices, a buy button, a coupon entry row and status notes. The class keeps the fetched PlansResp
 * and a set of MutableState holders that the caller supplies, and calling it inside a ColumnScope
 * emits the composables. Taps write into those states, and the buy and apply buttons pass work to
 * vm.run, which calls startCheckout or applyCoupon with the same holders. Because the states are
 * read during composition, any change made by those calls shows up on the next recomposition.
 */
package com.valsarel.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.PaymentInfo
import com.valsarel.app.data.PlansResp
import com.valsarel.app.ui.theme.Liber
import java.util.Locale

/**
 * The class has no state of its own: the selection, busy flag, coupon text and messages all live
 * in the passed-in holders, so they survive recomposition and are shared with the checkout and
 * coupon calls.
 */
internal class PlansCardColumnContent(
    private val premium: Boolean,
    private val resp: PlansResp,
    private val vm: AppViewModel,
    private val ctx: Context,
    private val picked: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val buyInfo: MutableState<String?>,
    private val applied: MutableState<String?>,
    private val waiting: MutableState<PaymentInfo?>,
    private val code: MutableState<String>,
    private val couponMsg: MutableState<String?>,
    private val plans: MutableState<PlansResp?>,
) {
    /**
     * cardScope is not used for layout here; it is passed on to startCheckout.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The premium flag only changes the header wording here; later it also decides which
        // free-period message and note appear.
        Text(
            text = if (this.premium) "\uD83D\uDC8E Plans" else "\uD83D\uDC8E Choose your plan",
            style = MaterialTheme.typography.titleMedium,
        )
        // With no offer in the response the gradient banner is skipped entirely.
        val offer = this.resp.offer
        if (offer != null) {
            Text(
                text = "\uD83C\uDF89 " + offer.title + " – " + offer.discountPct + "% off until " + dayText(
                    offer.endsAt,
                ),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Liber.brandGradient)
                        .padding(10.dp),
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
        // A row is highlighted only when picked holds its id, so while picked is null no row looks
        // selected even though the buy button still falls back to a plan below.
        for (p in this.resp.plans) {
            val sel = this.picked.value == p.id
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (sel) Liber.wine else Liber.bg)
                        .clickable { this.picked.value = p.id }
                        .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1.0f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = p.name,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (p.best) {
                            Text(
                                text = " BEST VALUE",
                                color = Liber.rose,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // The per-month price is shown only for plans longer than one month.
                    if (p.months > 1) {
                        Text(
                            text = "₹" + p.perMonth + " / month",
                            color = Liber.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // When discountFrom is "coupon", " (coupon)" is added, e.g. "10% off
                    // (coupon)".
                    if (p.discountPct > 0) {
                        Text(
                            text = "${p.discountPct}% off" + (if (p.discountFrom == "coupon") " (coupon)" else ""),
                            color = Liber.ok,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The struck-through list price appears only alongside a discount; otherwise
                    // just the final price is shown.
                    if (p.discountPct > 0) {
                        Text(
                            text = "₹" + p.price,
                            color = Liber.muted,
                            style = MaterialTheme.typography.bodySmall.copy(
                                textDecoration = TextDecoration.LineThrough,
                            ),
                        )
                    }
                    Text(
                        text = "₹" + p.final,
                        color = Liber.text,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
        }
        // Selected plan, else the best-value one, else the first.
        val plan =
            this.resp
                .plans
                .find { it.id == this.picked.value }
                ?: this.resp
                    .plans
                    .find { it.best }
                ?: this.resp
                    .plans
                    .first()
        // The plan is chosen again on every recomposition, so the label follows the latest tap or
        // coupon result; with an empty plans list the first() fallback throws
        // NoSuchElementException before the button is built.
        PrimaryButton(
            "Buy " + plan.name + " – ₹" + plan.final,
            Modifier.fillMaxWidth(),
            loading = this.busy.value,
            onClick = {
                if (!this.resp.paymentsReady) {
                    // While payments are closed, a tap only sets an explanatory message and starts
                    // no purchase: premium users with a freeUntil date get the free-period text,
                    // everyone else gets the plan name and final price.
                    this.buyInfo.value =
                        if (this.premium && this.resp.freeUntil != null) {
                            "You already have every Premium feature FREE until " + dayText(this.resp.freeUntil) + ". Paying opens soon – we will tell you in the app when it starts. Nothing is charged now."
                        } else {
                            "Payments are not open yet. We will tell you in the app as soon as you can buy " + plan.name + " for ₹" + plan.final + ". Nothing is charged now."
                        }
                } else {
                    // busy goes true before the purchase starts, so the button shows loading and
                    // repeat taps see the busy state; the onOk passed to vm.run sets it back to
                    // false.
                    this.busy.value = true
                    // busy is also handed to startCheckout, so the checkout path can change the
                    // loading state as well as the onOk callback.
                    this.vm.run(onOk = { this.busy.value = false }) {
                        startCheckout(this.vm, plan, cardScope, this.applied, this.waiting, this.ctx, this.busy)
                    }
                }
            },
        )
        // This note covers the open-payments case that the buyInfo branch above does not: a
        // premium user with free days left may buy now.
        if (this.resp.paymentsReady && this.premium && this.resp.freeUntil != null) {
            Text(
                text =
                    "Your free Premium runs until " + dayText(
                        this.resp.freeUntil,
                    ) + ". You can buy now – the plan starts after your free days.",
                color = Liber.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1.0f)) {
                // The filter example "ab-12 cd" becomes "AB12CD"; Character.isLetterOrDigit also
                // accepts non-ASCII letters and digits, and text beyond 20 characters is cut off,
                // not rejected.
                Field(
                    this@PlansCardColumnContent.code.value,
                    { raw ->
                        // Upper-case, keep only letters and digits, at most 20 characters.
                        this@PlansCardColumnContent.code.value =
                            raw.uppercase(Locale.ROOT).filter { c -> Character.isLetterOrDigit(c) }.take(20)
                    },
                    "Coupon code",
                )
            }
            GhostButton(
                "Apply",
                color = Liber.rose,
                onClick = {
                    if (this@PlansCardColumnContent.code.value.length < 4) {
                        // Codes shorter than 4 characters never reach the view model; only the
                        // message changes.
                        this@PlansCardColumnContent.couponMsg.value = "Type the coupon code"
                    } else {
                        // The empty onOk means no busy flag is used for coupons. applyCoupon
                        // receives plans and applied, so a valid coupon can change both the plan
                        // list and the applied code that checkout uses.
                        this@PlansCardColumnContent.vm.run(onOk = {}) {
                            applyCoupon(
                                this@PlansCardColumnContent.vm,
                                this@PlansCardColumnContent.code,
                                this@PlansCardColumnContent.plans,
                                this@PlansCardColumnContent.couponMsg,
                                this@PlansCardColumnContent.applied,
                            )
                        }
                    }
                },
            )
        }
        // Message colour is chosen by prefix: text that starts with "✓" is shown as success,
        // anything else as an error.
        val str = this.couponMsg.value
        if (str != null) {
            Text(
                text = str,
                color = if (str.startsWith("✓")) Liber.ok else Liber.danger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Unlike the premium-only notes above, this line appears whenever freeUntil is set,
        // whatever the premium flag is.
        val u = this.resp.freeUntil
        if (u != null) {
            Text(
                text = "\uD83C\uDF81 Your free Premium runs until " + dayText(u) + ".",
                color = Liber.ok,
                fontWeight = FontWeight.Bold,
            )
        }
        // An empty paymentsNote falls back to a default sentence, so the closed-payments state
        // always shows some text.
        if (!this.resp.paymentsReady) {
            val note = this.resp.paymentsNote
            Text(
                text =
                    if (note.length == 0) "Payments are coming soon." else note,
                color = Liber.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
