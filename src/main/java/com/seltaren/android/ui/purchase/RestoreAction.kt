package com.seltaren.android.ui.purchase

// The purchase screen's "restore" action: delegates to PurchaseViewModel.restore().
internal class RestoreAction(private val viewModel: PurchaseViewModel) : () -> Unit {
    /**
     * Being a () -> Unit, it can be passed as a plain callback.
     */
    override fun invoke() {
        viewModel.restore()
    }
}
