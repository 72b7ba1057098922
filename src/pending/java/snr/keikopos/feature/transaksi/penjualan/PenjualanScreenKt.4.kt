package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.Composable
import snr.keikopos.feature.master.CustomerScreen

// Content of the customer sheet.
@Composable
private fun CustomerSheetContent(viewModel: PenjualanViewModel) {
    // The sheet's close callback is the view model's closeAddCustomer, so closing the customer
    // screen dismisses this sheet.
    CustomerScreen(viewModel::closeAddCustomer, false)
}
