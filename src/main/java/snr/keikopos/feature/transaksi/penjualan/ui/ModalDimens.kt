package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.runtime.Composable
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens

/** Whether the window is wide now; read in a composable, so it recomposes when that changes. */
@Composable
fun isWideScreen(): Boolean = AppState.isWideScreenState().value

/** Width share of the sales modals: half the window when wide, all of it when narrow. */
val dialogWidth: Float get() = CommonUiDimens.getScreenContentWidthFraction()

/** Width share of the small sales modals (quantity, price). */
val smalldialogWidth: Float get() = CommonUiDimens.getSmallDialogFraction()
