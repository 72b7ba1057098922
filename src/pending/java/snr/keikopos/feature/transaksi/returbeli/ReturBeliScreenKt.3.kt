package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

// Button rows and keyboard/text handlers used by the return-purchase input section.
@Composable
private fun BarangActionButtons(onShowScanner: () -> Unit, viewModel: ReturBeliViewModel) {
    Row(verticalAlignment = Alignment.Top) {
        IconButton(onClick = onShowScanner) { Icon(Icons.Default.PhotoCamera, null) }
        IconButton(onClick = { viewModel.openFindBarang() }) { Icon(Icons.Default.Search, null) }
    }
}

@Composable
private fun QtyActionButtons(onShowScanner: () -> Unit, viewModel: ReturBeliViewModel) {
    Row(verticalAlignment = Alignment.Top) {
        // This differs from BarangActionButtons only in the icon. Both rows use the same scanner
        // callback and the same search.
        IconButton(onClick = onShowScanner) { Icon(Icons.Default.QrCodeScanner, null) }
        IconButton(onClick = { viewModel.openFindBarang() }) { Icon(Icons.Default.Search, null) }
    }
}

private fun KeyboardActionScope.checkBarangFromKeyboard(viewModel: ReturBeliViewModel) {
    viewModel.checkBarang()
}

private fun KeyboardActionScope.moveToHargaFromKeyboard(viewModel: ReturBeliViewModel) {
    // Submitting from this field skips focus straight to Harga.
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun KeyboardActionScope.moveToHargaFromQtyKeyboard(viewModel: ReturBeliViewModel) {
    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun KeyboardActionScope.tambahBarangFromHargaKeyboard(viewModel: ReturBeliViewModel) {
    // Submitting from Harga adds the item.
    viewModel.addItem()
}

// Typed text is ignored here.
private fun onBarangChangeZero(value: String) {
}

private fun onQtyChangeTwo(viewModel: ReturBeliViewModel, value: String) {
    // Text that does not parse, such as "", "-" or "1,5", is sent as 0.0, so clearing the field
    // sets the quantity to zero.
    viewModel.onQtyChange(value.toDoubleOrNull() ?: 0.0)
}

private fun onHargaChangeTwo(viewModel: ReturBeliViewModel, value: String) {
    // Unparseable text is sent as 0.0, the same as for quantity.
    viewModel.onHargaChange(value.toDoubleOrNull() ?: 0.0)
}

private fun onQtyChangeThree(viewModel: ReturBeliViewModel, value: String) {
    viewModel.onQtyChange(value.toDoubleOrNull() ?: 0.0)
}

private fun onHargaChangeThree(viewModel: ReturBeliViewModel, value: String) {
    viewModel.onHargaChange(value.toDoubleOrNull() ?: 0.0)
}
