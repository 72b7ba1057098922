package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.ToastLevel

/**
 * Clears the saving flags, reports that the transaction was stored as pending
 * and resets the transaction form.
 */
internal fun finishPendingSave(viewModel: PenjualanViewModel) {
    // Flags are cleared before the reset, so a failing reset still leaves the form usable.
    viewModel.state = viewModel.state.copy(
        isLoading = false,
        isProcessingPayment = false
    )

    viewModel.notify("Transaksi berhasil disimpan sebagai pending", ToastLevel.Success)
    viewModel.resetTransaction()
}
