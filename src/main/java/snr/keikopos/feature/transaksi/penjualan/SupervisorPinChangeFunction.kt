package snr.keikopos.feature.transaksi.penjualan

/**
 * Passes each PIN string unchanged to the view model's onSupervisorPinChange handler.
 */
internal class SupervisorPinChangeFunction(private val viewModel: PenjualanViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onSupervisorPinChange(value)
}
