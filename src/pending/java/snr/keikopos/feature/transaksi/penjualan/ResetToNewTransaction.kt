/*
 * Builds one state copy and assigns it once, so fields not named in the copy carry over from the
 * previous transaction, such as the selected location, the selected EDC and the tax rate.
 */
package snr.keikopos.feature.transaksi.penjualan

/**
 * Starts a new transaction under [preservedTrxNo]: clears the form and the cart
 * and restores the input options from the session settings.
 */
internal fun resetToNewTransaction(viewModel: PenjualanViewModel, preservedTrxNo: String) {
    // The customer falls back to code 000 and name UMUM, the quantity text to 1 and the payment
    // and correction texts to 0. The five toggles are read from sessionManager on each call, so
    // setting changes made during a sale take effect here.
    viewModel.state = viewModel.state.copy(
        kode = "", qtyText = "1", nama = "",
        isVipCheckboxChecked = false,
        items = emptyList(),
        customerKode = "000",
        customerNama = "UMUM", harga = 0.0, selectedCustomer = null,
        transactionNo = preservedTrxNo,
        history = emptyList(),
        bayar = "", skipPrint = false,
        bayar1Text = "0", bayar2Text = "0", bayar3Text = "0", bayar4Text = "0",
        showPpobDialog = false, showPrintDialog = false,
        koreksiText = "0", currentTransactionId = null,
        isAutoQty = viewModel.sessionManager.autoQty,
        isAutoDisc = viewModel.sessionManager.autoDisc,
        isManualPrice = viewModel.sessionManager.manualPrice,
        isPpobExpanded = viewModel.sessionManager.isPpobExpanded,
        isCustomerInfoExpanded = viewModel.sessionManager.isCustomerInfoExpanded,
        focusTarget = PenjualanState.FocusTarget.Kode
    )
}
