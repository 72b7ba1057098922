package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.models.CustomerModel

// Customer list: title with search field, column header row, divider and the scrollable list.
@Composable
private fun CustomerListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Daftar Customer",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // This only writes searchText. The list draws filteredCustomer, which this function
            // does not recompute.
            CommonCompactOutlinedInput(
                value = searchText.value,
                onValueChange =  { newValue ->
                    searchText.value = newValue
                },
                label = "Cari",
                modifier = Modifier.width(
                    if (isWideScreen.value) 200.dp else 150.dp
                ),
                placeholder = "Kode atau nama...",
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = null)
                }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        //Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Columns split the width by weight, 1 : 2 : 0.7 : 1.2 : 0.8 : 0.7, which is 6.4 in
            // total. Nama gets 2/6.4, about 31% of what remains after the 48dp Aksi column and six
            // 8dp gaps.
            Text("Kode",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            Text("Nama",
                modifier = Modifier.weight(2f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            Text("Tipe",
                modifier = Modifier.weight(0.7f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            Text("Telepon",
                modifier = Modifier.weight(1.2f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodySmall)
            // Saldo and Point are end-aligned so numbers line up by their last digit.
            Text("Saldo",
                modifier = Modifier.weight(0.8f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall)
            Text("Point",
                modifier = Modifier.weight(.7f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall)
            // A fixed width, not a weight, so the action column never shrinks on narrow screens.
            Text("Aksi",
                modifier = Modifier.width(48.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall)
        }

        HorizontalDivider()
        // fillMaxSize takes the height left in the Column below the header and divider.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by customerId so each row keeps its state when the filter changes.
            // Keys must be unique: two customers with the same id make LazyColumn throw. An empty
            // list shows only the header.
            items(filteredCustomer.value, key = {it.id}) { customer ->
                CustomerListItem(
                    customer = customer,
                    onEditClick = {
                        customerItem.value = it
                        isEdit.value = true
                        showListDialog.value = true
                    },
                    isWideScreen = isWideScreen.value
                )
            }
        }
    }
}
