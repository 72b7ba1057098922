package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.models.CustomerModel

// Kartu satu pelanggan di daftar pelanggan
@Composable
private fun DesktopCustomerCard(customer: CustomerModel, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), onClick = onClick, shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(customer.nama, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
            // Empty optional fields get no row.
            if (customer.telepon.isNotEmpty()) Text("ðŸ“ž ${customer.telepon}", fontSize = 11.sp, color = Color.Gray, maxLines = 1)
            if (customer.kode.isNotEmpty()) Text("ðŸ·ï¸ ${customer.kode}", fontSize = 11.sp, color = Color(0xFF1976D2), maxLines = 1)
            if (customer.alamat.isNotEmpty()) Text(customer.alamat, fontSize = 10.sp, color = Color.Gray, maxLines = 2, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// Isi barcode hasil scan ke pelanggan, jalankan pengecekan data lalu tutup scanner
@Suppress("DuplicatedCode")
private fun handleBarcodeScanned(
    scope: CoroutineScope,
    customerItem: MutableState<CustomerModel>,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>,
    code: String
) {
    customerItem.value = customerItem.value.copy(kode = code)
    scope.launch {
        checkExisting()
        // The pause lets the screen recompose after the scanner closes, before focus moves to the
        // name field.
        delay(100)
        try {
            // requestFocus throws if the requester is not attached to a composable; the failure is
            // ignored and focus simply stays where it is.
            focusNama.requestFocus()
        } catch (_: Exception) {
        }
    }
    // This runs at once and does not wait for checkExisting, so the scanner closes before the
    // check finishes.
    showScanner.value = false
}

// Perubahan teks pencarian pelanggan
private fun onSearchTextChange(searchText: MutableState<String>, text: String) {
    searchText.value = text
}

// Isi daftar pelanggan, dengan satu baris keterangan bila hasil pencarian kosong
private fun LazyListScope.customerListContent(
    filteredCustomer: MutableState<List<CustomerModel>>,
    isWideScreen: State<Boolean>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>
) {
    items(filteredCustomer.value) { customer ->
        DesktopCustomerCard(customer) {
            customerItem.value = customer
            isEdit.value = true
            // On a narrow screen the list sits in a dialog, so picking a customer closes it. On a
            // wide screen the list stays visible.
            if (!isWideScreen.value) showListDialog.value = false
        }
    }
    // This row is added only when the list is empty, so it never appears beside customer cards.
    if (filteredCustomer.value.isEmpty()) {
        item {
            Text("Data tidak ditemukan", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(12.dp))
        }
    }
}
