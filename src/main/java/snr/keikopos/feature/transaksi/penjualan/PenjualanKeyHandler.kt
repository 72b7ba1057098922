/*
 * Maps hardware key events on the sales screen to view-model actions and focus moves, acting as a
 * (KeyEvent) -> Boolean handler where true consumes the event and false lets it propagate.
 * Decisions read the state object fixed at construction, chiefly showHistory, activeFocus,
 * cartItems and the pricing flags. While history is shown, most shortcut keys still return true
 * but do nothing, and only F1, Escape and Enter on the change modal act. Enter drives entry
 * through the fields (Qty to Harga or Disc, DiscAkhir to Cash, Cash to Simpan), and on the Simpan,
 * Cetak and Pending buttons it saves.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding

/**
 * navigator may be null, in which case F6 and F7 with an empty cart do nothing but are still
 * consumed; onBack runs only for Escape outside history.
 */
class PenjualanKeyHandler(
    private val state: PenjualanState,
    private val viewModel: PenjualanViewModel,
    private val noHpFocusRequester: FocusRequester,
    private val customerFocusRequester: FocusRequester,
    private val navigator: Navigator?,
    private val discAkhirFocusRequester: FocusRequester,
    private val cashFocusRequester: FocusRequester,
    private val simpanFocusRequester: FocusRequester,
    private val cetakFocusRequester: FocusRequester,
    private val pendingFocusRequester: FocusRequester,
    private val hargaFocusRequester: FocusRequester,
    private val discFocusRequester: FocusRequester,
    private val onBack: () -> Unit
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Plus, NumPad plus or equals edits the top item; the key is consumed on any event type
        val isPlusKey =
            (event.key == Key.NumPadAdd || event.key == Key.Plus || event.key == Key.Equals)
        if (isPlusKey) {
            // Key-up and repeat events of the plus keys are consumed without acting, so a single
            // press opens the editor once and the character never reaches a text field.
            if (event.type == KeyEventType.KeyDown) if (!state.showHistory) viewModel.openEditTopItem()
            return true
        }

        // Every other key acts only on KeyDown; other event types return false and pass on
        // unconsumed.
        if (event.type != KeyEventType.KeyDown) return false

        return when (event.key) {
            Key.P -> {
                // Plain P returns false so the letter still reaches whichever text field has
                // focus; only Ctrl+P jumps to the phone field.
                if (event.isCtrlPressed && !state.showHistory) {
                    noHpFocusRequester.requestFocus()
                    true
                } else false
            }

            Key.F1 -> {
                // Clearing happens while showHistory is still true, so leaving history reopens an
                // empty sale, while entering history keeps the current cart.
                if (state.showHistory) {
                    viewModel.clearInputFields()
                    viewModel.resetTransaction()
                }
                viewModel.toggleHistory()
                true
            }

            Key.F2 -> {
                if (!state.showHistory) viewModel.confirmCancel(false)
                true
            }

            Key.F3 -> {
                if (!state.showHistory) viewModel.openEditTopItem()
                true
            }

            Key.F4 -> {
                if (!state.showHistory) {
                    // Pressing F4 twice first moves focus to the customer field, then opens the
                    // customer search from there.
                    if (state.activeFocus == PenjualanState.FocusTarget.Customer) {
                        viewModel.openFindCustomer()
                    } else {
                        customerFocusRequester.requestFocus()
                    }
                }
                true
            }

            Key.F5 -> {
                if (!state.showHistory) viewModel.openFindBarang()
                true
            }

            Key.F6 -> {
                if (!state.showHistory) {
                    // With items in the cart, navigation is handed to the view model as a request;
                    // with an empty cart the cash-out screen is pushed directly.
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_keluar")
                    } else {
                        navigator?.push(KasKeluarFullScreenBinding())
                    }
                }
                true
            }

            Key.F7 -> {
                if (!state.showHistory) {
                    // Same split as F6, for the cash-in screen.
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_masuk")
                    } else {
                        navigator?.push(KasMasukFullScreenBinding())
                    }
                }
                true
            }

            Key.F9 -> {
                if (!state.showHistory) viewModel.openPendingList()
                true
            }

            Key.F10 -> {
                if (!state.showHistory) viewModel.savePendingTransaction()
                true
            }

            Key.F11 -> {
                if (!state.showHistory) discAkhirFocusRequester.requestFocus()
                true
            }

            Key.F12 -> {
                if (!state.showHistory) cashFocusRequester.requestFocus()
                true
            }

            // Left and Right move among Simpan, Cetak and Pending without wrapping; Left on
            // Simpan, Right on Pending and any other focus return false so text fields keep cursor
            // movement.
            Key.DirectionLeft -> {
                if (!state.showHistory) {
                    when (state.activeFocus) {
                        PenjualanState.FocusTarget.Cetak -> {
                            simpanFocusRequester.requestFocus(); true
                        }

                        PenjualanState.FocusTarget.Pending -> {
                            cetakFocusRequester.requestFocus(); true
                        }

                        else -> false
                    }
                } else false
            }

            Key.DirectionRight -> {
                if (!state.showHistory) {
                    when (state.activeFocus) {
                        PenjualanState.FocusTarget.Simpan -> {
                            cetakFocusRequester.requestFocus(); true
                        }

                        PenjualanState.FocusTarget.Cetak -> {
                            pendingFocusRequester.requestFocus(); true
                        }

                        else -> false
                    }
                } else false
            }

            Key.Enter, Key.NumPadEnter -> {
                // The change modal is checked before history, so Enter closes it in either mode.
                if (state.showChangeModal) {
                    viewModel.closeChangeModal()
                    return true
                }

                if (!state.showHistory) {
                    when (state.activeFocus) {
                        // Pending saves as unfinished; Simpan and Cetak both save as finished and
                        // differ only in autoPrint.
                        PenjualanState.FocusTarget.Pending -> {
                            viewModel.savePendingTransaction(isUnfinished = true); true
                        }

                        PenjualanState.FocusTarget.Simpan -> {
                            viewModel.savePendingTransaction(
                                isUnfinished = false,
                                autoPrint = false
                            ); true
                        }

                        PenjualanState.FocusTarget.Cetak -> {
                            viewModel.savePendingTransaction(
                                isUnfinished = false,
                                autoPrint = true
                            ); true
                        }

                        PenjualanState.FocusTarget.Kode -> {
                            // An empty code with a non-empty cart jumps to payment; an empty code
                            // with an empty cart still goes to addFromKodeInput.
                            if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                                cashFocusRequester.requestFocus()
                            } else {
                                viewModel.addFromKodeInput()
                            }
                            true
                        }

                        PenjualanState.FocusTarget.Qty -> {
                            when {
                                // manualPrice wins over autoDisc: with both set, Enter moves to
                                // Harga, and autoDisc then adds the item from Harga.
                                state.manualPrice -> {
                                    hargaFocusRequester.requestFocus(); true
                                }

                                state.autoDisc -> {
                                    viewModel.addItemToCart(); true
                                }

                                else -> {
                                    discFocusRequester.requestFocus(); true
                                }
                            }
                        }

                        PenjualanState.FocusTarget.Harga -> {
                            if (state.autoDisc) {
                                viewModel.addItemToCart()
                            } else {
                                discFocusRequester.requestFocus()
                            }
                            true
                        }

                        PenjualanState.FocusTarget.Disc -> {
                            viewModel.addItemToCart(); true
                        }

                        PenjualanState.FocusTarget.DiscAkhir -> {
                            cashFocusRequester.requestFocus();
                            true
                        }

                        PenjualanState.FocusTarget.Cash -> {
                            simpanFocusRequester.requestFocus(); true
                        }

                        PenjualanState.FocusTarget.Card -> {
                            // Focus moves on only when change is not negative, e.g. kembali of
                            // -5000 keeps focus on Card; the key is consumed either way.
                            if (state.kembali >= 0.0) simpanFocusRequester.requestFocus(); true
                        }

                        PenjualanState.FocusTarget.Customer -> {
                            viewModel.addCustomerFromKodeInput()
                            true
                        }

                        else -> false
                    }
                } else false
            }

            Key.Escape -> {
                // Escape closes history if open, otherwise leaves the screen; it is always
                // consumed.
                if (state.showHistory) {
                    viewModel.toggleHistory()
                } else {
                    onBack()
                }
                true
            }

            else -> false
        }
    }
}
