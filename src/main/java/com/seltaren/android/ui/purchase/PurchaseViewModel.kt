/*
 * Merges two streams into one screen state: the billing manager's connection and product state,
 * and the auth session. Construction opens billing and queries products, and clearing the view
 * model closes billing. A completed purchase, a logged-in session or a restore each reload the
 * subscription status from the auth repository. Messages and errors stay in state until the screen
 * clears them.
 */
package com.seltaren.android.ui.purchase

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.android.billingclient.api.ProductDetails
import com.seltaren.android.AppContainer
import com.seltaren.android.R
import com.seltaren.android.data.billing.BillingManager
import com.seltaren.android.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the purchase screen: Play Billing connection plus subscription status reads.
 */
class PurchaseViewModel(
    private val billing: BillingManager,
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Several coroutines write here, so each write goes through update, which applies the change
     * atomically and keeps other fields.
     */
    private val _state = MutableStateFlow(PurchaseUiState())
    val state: StateFlow<PurchaseUiState> = _state.asStateFlow()

    init {
        billing.connect()
        viewModelScope.launch {
            // This collector and the query launched below both set products, so whichever update
            // runs last wins.
            billing.state.collect { s ->
                _state.update {
                    it.copy(
                        connecting = s.connecting,
                        connected = s.connected,
                        products = s.products,
                        error = s.error,
                    )
                }
                // A purchase completed: refresh the subscription status.
                if (s.lastPurchase != null) refreshStatus()
            }
        }
        viewModelScope.launch {
            authRepository.session.collect { session ->
                _state.update { it.copy(signedIn = session.isLoggedIn) }
                if (session.isLoggedIn) refreshStatus()
            }
        }
        viewModelScope.launch {
            _state.update { it.copy(products = billing.queryProducts()) }
        }
    }

    fun refreshStatus() {
        viewModelScope.launch {
            // getOrNull turns a failed read into null, so a failure clears any status shown
            // before.
            val status = authRepository.subscription().getOrNull()
            _state.update { it.copy(subscription = status) }
        }
    }

    /** Restores purchases, reports whether any were found, and refreshes the subscription status. */
    fun restore() {
        viewModelScope.launch {
            val purchases = billing.restore()
            // An empty list gives purchase_none, and one or more purchases give purchase_restored.
            val message = if (purchases.isEmpty()) R.string.purchase_none
            else R.string.purchase_restored
            _state.update { it.copy(message = message) }
            refreshStatus()
        }
    }

    fun purchase(activity: Activity, details: ProductDetails) {
        billing.purchase(activity, details)
    }

    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }

    fun clearError() {
        // Billing is cleared first because every billing emission copies its error into state,
        // which would bring the old error back.
        billing.clearError()
        _state.update { it.copy(error = null) }
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the billing connection opened in init.
        billing.close()
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { PurchaseViewModel(container.billingManager, container.authRepository) }
        }
    }
}
