/*
 * Shows the report filter sheet, with only the filters that FilterConfig turns on. The dialog
 * keeps no filter values of its own: each value comes in as a parameter and each change goes back
 * out through its callback, so the caller owns the state. The supplier, customer and item fields
 * are read-only and open a search sheet, and the chosen model goes out through the matching
 * on…Build callback. The jenis and lokasi lists follow database flows, and the user list is read
 * once when that filter appears. Every button calls onClose or onGenerate with a format tag.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.laporan.ReportFilterDialogIcons
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonInputDate
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

// Loads the active users into the user filter options.
suspend fun loadUserOptions(db: KeikoDatabase, userOptions: MutableState<List<UserEntity>>) {
    // The helper lists only active users, while the dialog's own User filter loads every user with
    // selectAll.
    val users = db.userDao().getActiveUsers()
    userOptions.value = users
}

@Composable
fun ReportFilterDialog(
    selectedReport: String,
    config: FilterConfig,
    sessionManager: SessionManager,
    dari: String,
    sampai: String,
    jenisBayar: String,
    lokasi: String,
    supplier: String,
    customers: String,
    barang: String,
    sort: String,
    user: String,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    onJenisBayarChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSupplierClick: () -> Unit,
    onCustomerClick: () -> Unit,
    onBarangClick: () -> Unit,
    onSortChange: (String) -> Unit,
    onUserChange: (String) -> Unit,
    onGenerate: (String) -> Unit,
    onClose: () -> Unit,
    onSupplierBuild: (SupplierModel) -> Unit,
    onCustomerBuild: (CustomerModel) -> Unit,
    onBarangBuild: (v_BarangModel) -> Unit
) {
    // Remembered so that recompositions reuse the same database reference.
    val db = remember { DatabaseHelper.database }
    // Each flag opens one search sheet on top of the filter sheet; both dismissing and picking a
    // result clear it.
    var showSupplierSearch by remember { mutableStateOf(false) }
    var showCustomerSearch by remember { mutableStateOf(false) }
    var showBarangSearch by remember { mutableStateOf(false) }

    // The filter sheet and all three search sheets share this one state, and skipPartiallyExpanded
    // makes them open fully.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Until a flow first emits, its dropdown offers only the blank option.
    val jenisOptions by db.jenisDao().selectAll().collectAsState(emptyList())
    val lokasiOptions by db.lokasiDao().selectAll().collectAsState(emptyList())

    if (showSupplierSearch) {
        CommonResponsiveSheet(
            show = showSupplierSearch,
            onDismiss = { showSupplierSearch = false },
            sheetState = sheetState,
            maxHeightFraction = 0.9f
        ) {
            CariSupplier(
                onDismiss = { showSupplierSearch = false },
                onSelected = { supplier ->
                    onSupplierBuild(supplier)
                    showSupplierSearch = false
                }
            )
        }
    }

    if (showCustomerSearch) {
        CommonResponsiveSheet(
            show = showCustomerSearch,
            onDismiss = { showCustomerSearch = false },
            sheetState = sheetState,
            maxHeightFraction = 0.9f
        ) {
            CariCustomer(
                onDismiss = { showCustomerSearch = false },
                onSelected = { customer ->
                    onCustomerBuild(customer)
                    showCustomerSearch = false
                }
            )
        }
    }

    if (showBarangSearch) {
        CommonResponsiveSheet(
            show = showBarangSearch,
            onDismiss = { showBarangSearch = false },
            sheetState = sheetState,
            maxHeightFraction = 0.9f
        ) {
            // The item search uses onClose and onItemClick, but follows the same pattern as the
            // other two sheets.
            CariBarang(
                onClose = { showBarangSearch = false },
                onItemClick = { barang ->
                    onBarangBuild(barang)
                    showBarangSearch = false
                }
            )
        }
    }

    // The filter sheet is always shown while the dialog is in composition; closing it goes to
    // onClose.
    CommonResponsiveSheet(
        show = true,
        onDismiss = onClose,
        sheetState = sheetState,
        maxHeightFraction = 0.4f
    ) {
        CommonSurfaceCard {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Filter Laporan: $selectedReport", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                
                // The filters scroll in the room the button row leaves, so the buttons always show.
                Column(modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    if (config.showPeriode) {
                        // Each label goes through mapLabelToDateFilter; "Custom" also shows the
                        // two date inputs below.
                        val options = listOf("Hari Ini", "Kemarin", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom")
                        // Recomputed on every recomposition, from the system time zone.
                        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
                        
                        // Starts at "Hari Ini" on every opening; opening a report sets dari/sampai to today.
                        var selectedPeriod by remember { mutableStateOf("Hari Ini") }
                        
                        // Choosing a period sends the first ten characters of each bound of the
                        // resolved range, the same cut the date inputs apply to dari and sampai.
                        CommonExposedDropdown(
                            label = "Periode",
                            options = options,
                            selectedValue = selectedPeriod,
                            modifier = Modifier.width(180.dp),
                            onValueChange = { selected ->
                                selectedPeriod = selected
                                val filter = mapLabelToDateFilter(selected)
                                val range = resolveDateRange(filter, today)
                                onDariChange(range.from.take(10))
                                onSampaiChange(range.to.take(10))
                            }
                        )
                        // For the other periods, dari and sampai can change only through the
                        // dropdown.
                        if (selectedPeriod == "Custom") {
                            Spacer(Modifier.height(8.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
                                CommonInputDate(dari.take(10), onDariChange, "Dari", Modifier.weight(1f))
                                CommonInputDate(sampai.take(10), onSampaiChange, "Sampai", Modifier.weight(1f))
                            }
                        }
                    }
                    if (config.showJenis) {
                        // The options are a blank entry plus each entry's nama, or its kode when
                        // nama is null. A choice maps back to its kode: with kode "K1" and nama
                        // "N1", picking "N1" sends "K1". A blank or unmatched value passes through
                        // as it is, and if two entries share a nama the first one's kode wins.
                        CommonExposedDropdown(label = "Jenis", options = listOf("") + jenisOptions.map { it.nama ?: it.kode }, selectedValue = jenisOptions.firstOrNull { it.kode == jenisBayar }?.let { it.nama ?: it.kode } ?: jenisBayar, onValueChange = { v -> onJenisBayarChange(jenisOptions.firstOrNull { (it.nama ?: it.kode) == v }?.kode ?: v) }, modifier = Modifier.fillMaxWidth())
                    }
                    if (config.showLokasi) {
                        // Lokasi uses the same name-to-kode mapping as Jenis.
                        CommonExposedDropdown(label = "Lokasi", options = listOf("") + lokasiOptions.map { it.nama ?: it.kode }, selectedValue = lokasiOptions.firstOrNull { it.kode == lokasi }?.let { it.nama ?: it.kode } ?: lokasi, onValueChange = { v -> onLokasiChange(lokasiOptions.firstOrNull { (it.nama ?: it.kode) == v }?.kode ?: v) }, modifier = Modifier.fillMaxWidth())
                    }
                    if (config.showSupplier) {
                        // The clip keeps the overlay's click indication inside the field's rounded
                        // corners.
                        Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm))) {
                            // onValueChange does nothing, so the shown text comes only from the
                            // supplier parameter.
                            CommonCompactOutlinedInput(
                                value = supplier,
                                onValueChange = {},
                                label = "Supplier",
                                modifier = Modifier.fillMaxWidth(),
                                readOnly = true,
                                trailingIcon = ReportFilterDialogIcons.supplierSearchIcon
                            )
                            // Transparent overlay so tapping the read-only field opens the search sheet
                            Box(modifier = Modifier.matchParentSize().clickable { showSupplierSearch = true })
                        }
                    }
                    if (config.showCustomer) {
                        Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm))) {
                            CommonCompactOutlinedInput(
                                value = customers,
                                onValueChange = {},
                                label = "Customer",
                                modifier = Modifier.fillMaxWidth(),
                                readOnly = true,
                                trailingIcon = ReportFilterDialogIcons.customerSearchIcon
                            )
                            // Same overlay as the supplier field, opening the customer search.
                            Box(modifier = Modifier.matchParentSize().clickable { showCustomerSearch = true })
                        }
                    }
                    if (config.showBarang) {
                        Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm))) {
                            CommonCompactOutlinedInput(
                                value = barang,
                                onValueChange = {},
                                label = "Barang",
                                modifier = Modifier.fillMaxWidth(),
                                readOnly = true,
                                trailingIcon = ReportFilterDialogIcons.barangSearchIcon
                            )
                            // Same overlay, opening the item search.
                            Box(modifier = Modifier.matchParentSize().clickable { showBarangSearch = true })
                        }
                    }
                    if (config.showSort) {
                        // The sort labels go to onSortChange unchanged; the blank first entry
                        // means no sort was chosen.
                        CommonExposedDropdown(label = "Urutkan Berdasarkan", options = listOf("", "SubTotal", "Qty", "Laba", "NamaBrg", "KodeBrg"), selectedValue = sort, onValueChange = onSortChange, modifier = Modifier.fillMaxWidth())
                    }
                    if (config.showUserId) {
                        // This state is scoped to the if block, so it is discarded and reloaded if
                        // showUserId turns off and on again.
                        var userOptions by remember { mutableStateOf(listOf<UserEntity>()) }

                        // Runs once each time this block enters composition, and it loads inactive
                        // users too.
                        LaunchedEffect(Unit) {
                            userOptions = db.userDao().selectAll()
                        }

                        // Each option reads "id - name"; the dropdown recomputes them only when
                        // the loaded list changes.
                        val userDisplayOptions = remember(userOptions) {
                            listOf("") + userOptions.map { "${it.userId} - ${it.userName}" }
                        }
                        // A user id that is not in the list, or a list that is not loaded yet,
                        // shows as blank.
                        val currentDisplayValue = remember(user, userOptions) {
                            if (user.isEmpty()) ""
                            else {
                                val u = userOptions.find { it.userId == user }
                                if (u != null) "${u.userId} - ${u.userName}" else ""
                            }
                        }

                        CommonExposedDropdown(
                            label = "User",
                            options = userDisplayOptions,
                            selectedValue = currentDisplayValue,
                            onValueChange = { selectedValue ->
                                val userId = if (selectedValue.isNotEmpty()) {
                                    // Takes the text before the first " - ": "A1 - Kasir" sends
                                    // "A1", and the blank entry sends "".
                                    selectedValue.split(" - ").firstOrNull() ?: selectedValue
                                } else ""
                                onUserChange(userId)
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                // Batal stays at the left edge, and the weighted spacer pushes the format buttons
                // to the right.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    CommonCompactButton(text = "Batal", onClick = onClose, containerColor = errorSoft)
                    Spacer(Modifier.weight(1f))
                    
                    // The PDF button appears only when CommonUiDimens.isAndroid is false.
                    if (!CommonUiDimens.isAndroid) {
                        CommonCompactButton("PDF", { onGenerate("PDF") }, containerColor = orangeMaterial)
                        Spacer(Modifier.width(8.dp))
                    }
                    // Each format button sends its own tag: "EXCEL" for Excel and "CSV" for CSV.
                    CommonCompactButton("Excel", { onGenerate("EXCEL") }, containerColor = successSoft)
                    Spacer(Modifier.width(8.dp))
                    CommonCompactButton("CSV", { onGenerate("CSV") }, containerColor = successSoft)
                    Spacer(Modifier.width(8.dp))
                    // The server's web report (HTML) of the same filters, shown in the viewer.
                    CommonCompactButton("Web", { onGenerate("HTML") })
                    Spacer(Modifier.width(8.dp))
                    // Showing on screen goes through the same onGenerate callback as the files, told
                    // apart only by the "TAMPILKAN" tag.
                    CommonCompactButton("Tampilkan", { onGenerate("TAMPILKAN") })
                }
            }
        }
    }
}
