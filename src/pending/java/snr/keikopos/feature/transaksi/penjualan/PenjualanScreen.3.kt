/*
 * Builds the sales screen's keyboard-shortcut handler as a KeyEvent-to-Boolean lambda. Function
 * keys open the product or PPOB screen, move focus between fields and buttons, process the
 * transaction or toggle HPP input mode. Ctrl combinations move focus or lock and unlock the cart.
 * Everything the handler uses (state, ViewModel, navigator, focus requesters, onBack) is captured
 * when the lambda is built. Branches that read state therefore see only the value from that
 * moment, so the lambda must be rebuilt to see newer state. Keys it does not handle return false
 * and pass through.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanHistoryList

/**
 * Acts only on KeyDown, so a held key or its KeyUp never fires an action twice. Returning true
 * consumes the key before the focused field sees it; false lets it through to the field.
 */
private fun previewKeyHandler(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    noHpFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    navigator: Navigator,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    onBack: () -> Unit,
): (KeyEvent) -> Boolean = { event ->
    if (event.type != KeyEventType.KeyDown) false
    else when {
        // Function-key branches do not check modifiers, so Ctrl+F3 or Shift+F3 open the product
        // list just as F3 does. Branches are tried from top to bottom and the first match wins.
        event.key == Key.F3 -> {
            // Pushes only when the product list is not already on top, so repeated F3 presses do
            // not stack copies.
            if (navigator.lastItem !is DaftarProdukScreen) navigator.push(DaftarProdukScreen()); true
        }
        event.key == Key.F12 -> {
            // Clears the filter on every F12, even when the PPOB screen is already showing.
            viewModel.clearPpobServiceFilter()
            if (navigator.lastItem !is PpobHouseHome) navigator.push(PpobHouseHome()); true
        }
        // F2 and Ctrl+D both target the same noHp field, but only F2 has the captureFocus
        // fallback. If both attempts throw, the key is still consumed and focus stays where it
        // was.
        event.key == Key.F2 -> {
            // If requestFocus throws, for example when the field is not currently composed,
            // captureFocus is tried instead.
            try { noHpFocusRequester.requestFocus() } catch (e: Exception) { try { noHpFocusRequester.captureFocus() } catch (e2: Exception) {} }
            true
        }
        // F4 targets the field behind discAkhirFocusRequester, with the same
        // requestFocus-then-captureFocus fallback as F2.
        event.key == Key.F4 -> {
            try { discAkhirFocusRequester.requestFocus() } catch (e: Exception) { try { discAkhirFocusRequester.captureFocus() } catch (e2: Exception) {} }
            true
        }
        // The catch always falls back to captureFocus on the pending button, even when the print
        // button was the target that failed.
        event.key == Key.F5 -> {
            // With items in the cart, F5 goes to the print button; with an empty cart, it goes to
            // the pending button.
            try { if (state.items.isNotEmpty()) cetakFocusRequester.requestFocus() else pendingFocusRequester.requestFocus() } catch (e: Exception) { try { pendingFocusRequester.captureFocus() } catch (e2: Exception) {} }
            true
        }
        event.key == Key.F8 -> {
            // F8 on an empty cart does nothing but is still consumed, so the key never reaches a
            // text field.
            if (state.items.isNotEmpty()) viewModel.processTransaction(onBack)
            true
        }
        // When the captured hppInputActive is true, the noHp field gets captureFocus rather than
        // requestFocus. Captured focus stays in that field until it is freed.
        event.key == Key.F9 -> {
            viewModel.toggleHppInputMode()
            try {
                // This reads the state captured when the handler was built, not any state produced
                // by the toggle call above.
                if (state.hppInputActive) noHpFocusRequester.captureFocus()
                else hargaFocusRequester.requestFocus()
            } catch (e: Exception) {}
            // A failed focus move is ignored; the mode toggle above has already run and the key is
            // still consumed.
            true
        }
        // Ctrl+P / Ctrl+H: fokus ke tombol cetak / pending
        event.key == Key.P && event.isCtrlPressed -> {
            // The Ctrl shortcuts only call requestFocus, with no captureFocus fallback, and any
            // failure is silently consumed. Ctrl+P always targets the print button whatever the
            // cart holds, unlike F5, which picks by cart contents.
            try { cetakFocusRequester.requestFocus() } catch (e: Exception) {}
            true
        }
        event.key == Key.H && event.isCtrlPressed -> {
            try { pendingFocusRequester.requestFocus() } catch (e: Exception) {}
            true
        }
        // Fokus pelanggan
        event.key == Key.D && event.isCtrlPressed -> {
            try { noHpFocusRequester.requestFocus() } catch (e: Exception) {}
            true
        }
        // Ctrl+S is the only shortcut that reaches customerFocusRequester.
        event.key == Key.S && event.isCtrlPressed -> {
            try { customerFocusRequester.requestFocus() } catch (e: Exception) {}
            true
        }
        event.key == Key.X && event.isCtrlPressed -> {
            // Flips the lock based on the captured state.
            if (state.cartKodeLock) viewModel.unlockCart() else viewModel.lockCart()
            true
        }
        else -> false
    }
}
