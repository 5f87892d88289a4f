/*
 * Shows the billing connection state, the product rows with buy buttons, restore, a message, an
 * error and the backend subscription status, all from PurchaseViewModel's state. Buying needs the
 * hosting Activity, which is found by unwrapping the composition context. Messages are string
 * resource ids while errors are plain strings, and each has its own OK button that clears it. The
 * price helper picks each product's display price, and SubscriptionInfo renders the status rows.
 */
package com.seltaren.android.ui.purchase

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.android.billingclient.api.ProductDetails
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.domain.model.SubscriptionStatus
import com.seltaren.android.ui.Routes
import com.seltaren.android.ui.theme.ExColors

// Play Billing products, restore and the backend's subscription status.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchaseScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: PurchaseViewModel = viewModel(factory = PurchaseViewModel.factory(container)),
) {
    // The state is collected with the lifecycle, so a purchase result that arrives while the
    // screen is hidden shows on return.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The billing flow needs the Activity itself, which the context may wrap.
    val context = LocalContext.current
    // The sequence follows baseContext through wrappers, and first stops at the first Activity
    // even though an Activity is itself a ContextWrapper. If the chain holds no Activity, first
    // throws. The walk runs on every recomposition.
    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().first()

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.purchase_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("‹", color = ExColors.Main, fontSize = 28.sp) }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // connecting is checked before connected; when neither holds, the unavailable text
            // shows.
            Text(
                stringResource(
                    when {
                        state.connecting -> R.string.purchase_connecting
                        state.connected -> R.string.purchase_connected
                        else -> R.string.purchase_unavailable
                    },
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            if (state.connecting) CircularProgressIndicator(Modifier.height(18.dp), color = ExColors.Main)

            // Products are laid out in a plain Column inside the scroll, one row each, in the
            // order the state gives.
            state.products.forEach { product ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(product.name, color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.SemiBold)
                        Text(price(product), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                    }
                    // Each buy button passes the Activity found above along with that row's
                    // ProductDetails.
                    Button(
                        onClick = { viewModel.purchase(activity, product) },
                        colors = ButtonDefaults.buttonColors(containerColor = ExColors.Main, contentColor = Color.White),
                    ) { Text(stringResource(R.string.purchase_buy)) }
                }
            }

            // RestoreAction(viewModel) is evaluated during composition, and its result is the
            // click handler.
            TextButton(onClick = RestoreAction(viewModel)) {
                Text(stringResource(R.string.purchase_restore), color = ExColors.Main)
            }
            // The message is a resource id, shown in the main color until clearMessage.
            state.message?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(it), Modifier.weight(1f), color = ExColors.Main)
                    TextButton(onClick = viewModel::clearMessage) { Text(stringResource(R.string.purchase_ok)) }
                }
            }
            // The error is already text, so it is shown as is until clearError.
            state.error?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = viewModel::clearError) { Text(stringResource(R.string.purchase_ok)) }
                }
            }

            // Signing out keeps the last status, so it shows whenever there is one.
            state.subscription?.let { SubscriptionInfo(it) }
            // A signed-in user can refresh the backend status; otherwise a hint and a sign-in
            // route are shown.
            if (state.signedIn) {
                TextButton(onClick = viewModel::refreshStatus) {
                    Text(stringResource(R.string.purchase_refresh), color = ExColors.Main)
                }
            } else {
                Text(stringResource(R.string.purchase_sign_in_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = { onNavigate(Routes.LOGIN) }) {
                    Text(stringResource(R.string.login_title), color = ExColors.Main)
                }
            }
        }
    }
}

// A subscription's recurring price is its last pricing phase (earlier ones are trials or intro
// offers); a one-time product has a single price.
private fun price(product: ProductDetails): String =
    product.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
        ?: product.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()

/** The backend's subscription status, shared with the Settings screen. */
@Composable
internal fun SubscriptionInfo(status: SubscriptionStatus) {
    // A status that is not subscribed shows one line and returns before any product, date or grace
    // rows.
    val color = MaterialTheme.colorScheme.onBackground
    if (!status.isSubscribed) {
        Text(stringResource(R.string.subscription_none), color = color)
        return
    }
    // A missing product id is formatted as an empty string rather than skipping the line.
    Text(stringResource(R.string.subscription_active, status.activeProductId.orEmpty()), color = color)
    status.expiresDate?.let {
        // Only willRenew == true gives the renews text; false or null gives the expires text for
        // the same date.
        val text = if (status.willRenew == true) R.string.subscription_renews else R.string.subscription_expires
        Text(stringResource(text, it), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
    // The grace line does not depend on expiresDate, so it shows even without a date row.
    if (status.isInGracePeriod) Text(stringResource(R.string.subscription_grace), color = ExColors.Warning, fontSize = 14.sp)
}
