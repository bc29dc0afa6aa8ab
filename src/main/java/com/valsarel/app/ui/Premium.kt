/*
 * Builds the premium screen and its plans card. PremiumScreen loads the status and the profile
 * viewers from the backend. It then uses the status's product id to look up a Play product, and
 * the Play buy and restore buttons appear only once that product is known. A single reloadTick
 * counter is the refresh signal: a Play purchase, a paid plan or a boost bumps it, and the status
 * and viewers are fetched again. PlansCard runs a separate payment flow in the browser: it creates
 * a payment, opens its page, then confirms it through resume checks, timed polling and a manual
 * button, all going through one check function.
 */
package com.valsarel.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.android.billingclient.api.ProductDetails
import com.valsarel.app.AppViewModel
import com.valsarel.app.data.Billing
import com.valsarel.app.data.PaymentInfo
import com.valsarel.app.data.PlansResp
import com.valsarel.app.data.PremiumStatus
import com.valsarel.app.data.ViewersResp
import com.valsarel.app.ui.theme.Liber
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Accent colour for the premium title text.
 */
private val Gold = Color(0xFFB8860B)

// Premium status and Play purchase, plans, Boost and who viewed your profile.
@Composable
fun PremiumScreen(vm: AppViewModel, open: (Route) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Null means the status has not arrived yet, or the last fetch failed; either way the screen
    // shows the loading text.
    var status by remember { mutableStateOf<PremiumStatus?>(null) }
    var viewers by remember { mutableStateOf<ViewersResp?>(null) }
    // Kept as a MutableState read through .value. A non-null value is the condition for every
    // Play-related control below.
    val products = remember { mutableStateOf<ProductDetails?>(null) }
    var storeChecked by remember { mutableStateOf(false) }
    // Refresh counter. Every increment restarts the LaunchedEffect keyed on it, so status and
    // viewers are fetched again.
    var reloadTick by remember { mutableStateOf(0) }

    // Created once per screen through remember. When the callback's first value reports premium,
    // the screen shows a thank-you toast and bumps reloadTick. Any non-null message in the second
    // value is shown as a toast too, so a purchase can produce two toasts.
    val billing = remember {
        Billing(context, vm.api) { u, m ->
            if (u?.premium == true) {
                vm.setToast("⭐ Premium is on. Thank you!")
                reloadTick++
            }
            m?.let(vm::setToast)
        }
    }
    // Ties the billing object's lifetime to this screen: end() is called when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { billing.end() } }

    LaunchedEffect(reloadTick) {
        // Each call is wrapped separately, so a failing viewers call still keeps a fresh status. A
        // failed call stores null rather than keeping the previous value.
        status = runCatching { vm.api.premiumStatus() }.getOrNull()
        viewers = runCatching { vm.api.premiumViewers() }.getOrNull()
    }

    // Look up the Play product for the product id the backend reports.
    LaunchedEffect(status?.productId) {
        // Without a product id the effect stops here and products stays null, which hides the Play
        // buttons. Keying on the id means a reload that returns the same id does not query Play
        // again.
        val skuId = status?.productId
            ?: return@LaunchedEffect
        products.value = runCatching { billing.product(skuId) }.getOrNull()
        storeChecked = true
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("⭐ Premium", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {

            val s = status
            if (s == null) {
                Empty("Loading…")
            } else {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFFFFF8E1)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        if (s.premium) "⭐ You are Premium" else "⭐ Vyorify Premium",
                        color = Gold, fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    if (s.premium) {
                        val freeOn = s.freeOffer
                        // Falls back to a dash when the backend sends no end date. A date that
                        // can't be parsed is shown raw by dayText.
                        val until = s.until?.let { dayText(it) } ?: "–"
                        Text(
                            when {
                                freeOn -> "🎁 Free Premium until $until. You can still buy a plan below – it starts after your free days."
                                products.value != null -> "Active until $until. Renews automatically; cancel any time in Google Play → Subscriptions."
                                else -> "Active until $until."
                            },
                            color = Liber.muted,
                        )
                    }
                    s.features.forEach { f -> Text("✓  $f", color = Liber.text) }

                    if (!s.premium) {
                        // Takes the first offer and the last pricing phase of that offer. For
                        // example, phases "₹0" then "₹199" give "₹199 / month". With no Play
                        // product the backend's price string is used as is.
                        val priceLabel = products.value?.subscriptionOfferDetails
                            ?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
                            ?.formattedPrice?.let { "$it / month" } ?: s.price
                        // Only offered when Play knows the product.
                        if (products.value != null) {
                            // The activity cast can fail if the context is not an Activity; then
                            // the tap does nothing.
                            PrimaryButton("Go Premium – $priceLabel", Modifier.fillMaxWidth(), onClick = {
                                val activity = context as? Activity
                                val p = products.value
                                if (activity != null && p != null) billing.buy(activity, p)
                            })
                            Text(
                                "Paid through Google Play. Your card / UPI details never reach Vyorify. Both partners of a couple get Premium.",
                                style = MaterialTheme.typography.bodySmall, color = Liber.muted,
                            )
                        }
                    }
                    // Shown to premium and non-premium users alike whenever Play knows the
                    // product. The toast appears right away, before restore reports anything.
                    if (products.value != null) {
                        GhostButton("Restore purchase", Modifier.fillMaxWidth(), color = Liber.muted) {
                            billing.restore()
                            vm.setToast("Checking your purchases…")
                        }
                    }
                }

                // Plans come from the backend; payment goes through a Razorpay page.
                PlansCard(vm, s.premium) { reloadTick++ }

                if (s.premium) {
                    Card {
                        CardTitle(Icons.Filled.RocketLaunch, Color(0xFFEA580C), "Boost")
                        val boostUntil = s.boostUntil
                        val next = s.nextBoostAt
                        // An active boost takes precedence over a waiting time. The button only
                        // appears when the backend sends neither value.
                        when {
                            boostUntil != null ->
                                Text("You are boosted until ${timeText(boostUntil)} – shown first in suggestions.", color = Liber.ok)
                            next != null ->
                                Text("Next boost from ${timeText(next)}.", color = Liber.muted)
                            else -> {
                                Text("Be shown first in suggestions for 30 minutes. Once a day.", color = Liber.muted)
                                PrimaryButton("Boost now", Modifier.fillMaxWidth(), onClick = {
                                    vm.run(onOk = { reloadTick++; vm.setToast("Boosted for 30 minutes") }) {
                                        boostPremium(vm)
                                    }
                                })
                            }
                        }
                    }
                }

                Card {
                    CardTitle(Icons.Filled.Visibility, Color(0xFF0891B2), "Who viewed your profile")
                    val v = viewers
                    when {
                        // A null value covers both the call still running and a failed fetch.
                        v == null -> Text("…", color = Liber.muted)
                        // When locked, only the count is shown. For example, 0 gives "Nobody yet",
                        // 1 gives "1 person" and 3 gives "3 people".
                        v.locked -> {
                            val count = v.count
                            Text(
                                if (count == 0) "Nobody yet in the last 30 days."
                                else "$count ${if (count == 1) "person" else "people"} viewed your profile in the last 30 days. Go Premium to see who.",
                                color = Liber.muted,
                            )
                        }
                        // This case is reached only when the list is unlocked.
                        v.items.isEmpty() ->
                            Text("Nobody yet in the last 30 days.", color = Liber.muted)
                        else -> v.items.forEach { view ->
                            Row(
                                Modifier.fillMaxWidth().clickable { open(Route.Profile(view.profile.handle)) }
                                    .padding(vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Avatar(
                                    view.profile.handle, view.profile.kind, 40,
                                    img(vm, view.profile.avatarUrl, 256),
                                )
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    // A star is appended when the viewer is premium.
                                    Text(
                                        shown(view.profile.handle, view.profile.names, view.profile.verifiedCouple)
                                            + if (view.profile.premium) " ⭐" else "",
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Text(
                                        ago(view.viewedAt), style = MaterialTheme.typography.bodySmall,
                                        color = Liber.muted,
                                    )
                                }
                            }
                        }
                    }
                    // Shown under every state of the viewers card, including loading.
                    Text(
                        "Members who hide their activity status are not shown here.",
                        style = MaterialTheme.typography.bodySmall, color = Liber.muted, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

// "5 Mar 2025" in the device's zone; the raw value if it can't be parsed.
internal fun dayText(iso: String): String = runCatching {
    // Instant.parse needs a full instant such as "2025-03-05T10:00:00Z"; a bare date throws and
    // the raw string is returned. The local date comes from the device's time zone, so the day can
    // differ from the UTC day.
    val d = Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate()
    // Turns the enum name into title case: MARCH becomes "MAR", then "mar", then "Mar".
    val month = d.month.name.take(3).lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
    "${d.dayOfMonth} $month ${d.year}"
}.getOrDefault(iso)

// "9:05" in the device's zone; the raw value if it can't be parsed.
private fun timeText(iso: String): String = runCatching {
    val t = Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalTime()
    // 24-hour clock with the hour unpadded and the minute padded. For example, 21:30 stays "21:30"
    // and 9:05 stays "9:05".
    String.format("%d:%02d", t.hour, t.minute)
}.getOrDefault(iso)

@Composable
fun PlansCard(vm: AppViewModel, premium: Boolean, onPaid: () -> Unit = {}) {
    val context = LocalContext.current
    // Null until the plans call succeeds. A failed call also stays null, and then the card renders
    // nothing.
    val plansState = remember { mutableStateOf<PlansResp?>(null) }
    var plans by plansState
    // The picked plan, the payment being created, the coupon typed, its message and the code applied.
    val picked = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val couponMsg = remember { mutableStateOf<String?>(null) }
    val applied = remember { mutableStateOf<String?>(null) }
    val buyInfoState = remember { mutableStateOf<String?>(null) }
    var buyInfo by buyInfoState
    // The pending payment. When non-null, the finish-payment dialog is shown, polling runs, and
    // resume checks are active.
    val waitingState = remember { mutableStateOf<PaymentInfo?>(null) }
    var waiting by waitingState
    // Guards against overlapping status calls from polling, resume and the manual button.
    val checkingState = remember { mutableStateOf(false) }
    var checking by checkingState

    LaunchedEffect(Unit) {
        plans = runCatching { vm.api.premiumPlans() }.getOrNull()
    }

    // Asks the backend whether the pending payment went through.
    fun check(quiet: Boolean) {
        // Returns early when nothing is pending or a check is already running. The variables are
        // remembered state, so this lambda reads current values even when called from the observer
        // or the polling loop.
        val w = waiting ?: return
        if (checking) return
        checking = true
        vm.run(onOk = { checking = false }) {
            try {
                val p = vm.api.paymentStatus(w.paymentId)
                when (p.status) {
                    "PAID" -> {
                        // Clearing waiting closes the dialog and changes the polling key, which
                        // ends the loop. onPaid lets the parent reload the status.
                        waiting = null
                        val until = p.premiumUntil?.let { " until ${dayText(it)}" } ?: ""
                        buyInfo = "⭐ Payment received – thank you! Premium is on$until."
                        onPaid()
                    }
                    "FAILED", "EXPIRED" -> {
                        waiting = null
                        buyInfo = "This payment was not completed and no money was taken. Tap Buy to try again."
                    }
                    else -> {
                        waiting = p
                        if (!quiet) vm.setToast("Not paid yet. Finish the payment on the Razorpay page.")
                    }
                }
            } finally {
                checking = false
            }
        }
    }

    // Re-check when the user comes back from the payment page.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so the observer is re-registered if the lifecycle owner changes. The
    // observer is removed on dispose.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && waiting != null) check(true)
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // While a payment is pending, poll its status every 6 s, at most 20 times.
    LaunchedEffect(waiting?.paymentId) {
        // Polling lasts at most 20 × 6 s = 120 s. After that, only resume checks and the button
        // confirm the payment. When waiting becomes null the key changes and the restarted loop
        // exits after its first delay.
        repeat(20) {
            delay(6000)
            if (waiting == null) return@LaunchedEffect
            check(true)
        }
    }

    // The effects above are declared before this early return, so they stay registered even while
    // there are no plans to show.
    val resp = plans ?: return
    if (resp.plans.isEmpty()) return

    Card { PlansCardColumnContent(premium, resp, vm, context, picked, busy, buyInfoState, applied, waitingState, code, couponMsg, plansState)(this) }

    val w = waiting
    if (w != null) {
        // An empty dismiss handler keeps the dialog open on back or an outside tap. It only closes
        // once check clears waiting.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { check(false) }, enabled = !checking) { PlansCardButtonLabel(checkingState) }
            },
            dismissButton = {
                TextButton(onClick = {
                    w.url?.let { url ->
                        runCatching {
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                }) { Text("Open payment page") }
            },
            title = { Text("Finish your payment") },
            text = {
                Text("Pay ₹${w.amount.toInt()} on the Razorpay page that opened (UPI, card or net banking). Then come back here – Premium turns on by itself.")
            },
        )
    }

    // Outcome message from a confirmed, failed or expired payment. It stays up until the user taps
    // OK or dismisses it.
    buyInfo?.let { msg ->
        AlertDialog(
            onDismissRequest = { buyInfo = null },
            confirmButton = { TextButton(onClick = { buyInfo = null }) { Text("OK") } },
            title = { Text("Premium") },
            text = { Text(msg) },
        )
    }
}
