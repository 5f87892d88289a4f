/*
 * Builds PurchaseViewModel through its own factory on a hand-made ViewModelStore, lets the main
 * looper run, and checks the state reached when billing cannot connect, then that a restore
 * reports purchase_none. Main is swapped for a test dispatcher around each test.
 */
package com.seltaren.android.ui.purchase

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.R
import com.seltaren.android.SeltarenApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Play Billing finds no Play Store here, which is this machine's unpaid answer. */
@RunWith(AndroidJUnit4::class)
class PurchaseViewModelTest {
    /**
     * UnconfinedTestDispatcher starts viewModelScope coroutines at once on the calling thread, so
     * state set before their first suspension is visible straight away.
     */
    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    /**
     * Restores the real Main dispatcher so later test classes do not inherit the test one.
     */
    @After fun tearDown() = Dispatchers.resetMain()

    @Test
    fun billingUnavailable_noProducts_andRestoreFindsNone() {
        val container = ApplicationProvider.getApplicationContext<SeltarenApp>().container
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, PurchaseViewModel.factory(container))[PurchaseViewModel::class.java]
        // Runs the work queued on the main looper, where the billing connection's answer arrives,
        // before state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val state = viewModel.state.value
        assertFalse(state.connecting)
        assertFalse(state.connected)
        assertNotNull(state.error)
        assertTrue(state.products.isEmpty())

        // The result is read right after the call, which relies on the unconfined dispatcher.
        viewModel.restore()
        assertEquals(R.string.purchase_none, viewModel.state.value.message)
        // Clearing the store calls onCleared, which cancels the view model's scope.
        store.clear()
    }
}
