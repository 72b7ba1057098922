package snr.keikopos.feature.transaksi.pembelian

/** What the purchase screen asks of [PembelianViewModel.onEvent]. */
sealed interface PembelianEvent {
    /** A code read by the scanner: looked up like a typed one. */
    data class OnBarcodeScanned(val barcode: String) : PembelianEvent

    /** The cost calculator's result, taken as the entry row's HPP. */
    data class OnBeliDetExkBsjChange(val value: Double) : PembelianEvent

    /** The PPN calculator's result, taken as the entry row's HPP. */
    data class OnBeliHeadPpnNomChange(val value: Double) : PembelianEvent

    /** Sets the purchase date to now and reloads locations, suppliers and banks. */
    data object OnReloadTime : PembelianEvent

    /** Starts a new purchase, dropping the form. */
    data object OnResetAll : PembelianEvent

    data object OnSimpanClick : PembelianEvent
}
