/*
 * LaporanMenuContent keeps the report menu's picker selections, viewer URL and open filter in
 * remembered Compose state, so they survive recomposition. It builds callbacks that route a chosen
 * report name either to onNativeNavigate or to a filter dialog by setting openFilterMenu.
 * ReportViewerSheet hands the stored URL and a remembered close action to ReportViewer.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import snr.keikopos.data.SessionManager
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.ReportViewer

// Selection handlers for the supplier, customer and item pickers, the menu navigation
// callbacks, and the report viewer sheet of the laporan menu.
@Suppress("LongMethod")
@Composable
fun LaporanMenuContent(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit,
    onNativeNavigate: (String) -> Unit
) {
    // ── State internal ────────────────────────────────────────────────────────
    var openFilterMenu by remember { mutableStateOf<String?>(null) }

    // Each picker keeps a code and a display label; an empty code paired with its "(Semua …)"
    // label is the starting, unfiltered selection.
    val selectedSupplier = remember { mutableStateOf("") }
    val selectedSupplierNama = remember { mutableStateOf("(Semua Supplier)") }

    val selectedCustomer = remember { mutableStateOf("") }
    val selectedCustomerNama = remember { mutableStateOf("(Semua Customer)") }

    val selectedBarang = remember { mutableStateOf("") }
    val selectedBarangNama = remember { mutableStateOf("(Semua Barang)") }

    val reportUrl = remember { mutableStateOf("") }
    val showViewer = remember { mutableStateOf(false) }

    // When the supplier has no nama, its kode becomes the label, so a null name never reaches the
    // display state.
    val onSupplierPicked = { s: SupplierModel ->
        setSelectedSupplier(selectedSupplier, s.kode)
        setSelectedSupplierNama(selectedSupplierNama, s.nama ?: s.kode)
    }
    // Unlike the supplier and item handlers, the customer name is stored with no fallback to kode.
    val onCustomerPicked = { c: CustomerModel ->
        setSelectedCustomer(selectedCustomer, c.kode)
        setSelectedCustomerNama(selectedCustomerNama, c.nama)
    }

    val onBarangPicked = { b: v_BarangModel ->
        setSelectedBarang(selectedBarang, b.kode)
        setSelectedBarangNama(selectedBarangNama, b.nama ?: b.kode)
    }

    // Opens the filter dialog for the given report
    val openFilter: (String) -> Unit = { name -> openFilterMenu = name }

    // "Void Log" and "Diskon Override" skip the filter dialog and open native screens; any other
    // name opens the dialog for that report.
    val onFilterSelected: (String) -> Unit = { name ->
        when (name) {
            "Void Log" -> onNativeNavigate("Void Log")
            "Diskon Override" -> onNativeNavigate("Diskon Override")
            else -> openFilter(name)
        }
    }
    // Only these four accounting report names navigate; any other name is silently ignored.
    val onReportSelected: (String) -> Unit = { name ->
        when (name) {
            "Neraca" -> onNativeNavigate("Neraca")
            "Buku Besar" -> onNativeNavigate("Buku Besar")
            "Jurnal List" -> onNativeNavigate("Jurnal List")
            "Laba Rugi" -> onNativeNavigate("Laba Rugi")
            else -> {}
        }
    }
    // Forwards every name unchanged, with no filter step.
    val onNavigateByName: (String) -> Unit = { name ->
        onNativeNavigate(
            name
        )
    }
}

@Composable
private fun ColumnScope.ReportViewerSheet(
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    // remember keeps the same close lambda across recompositions of this sheet.
    ReportViewer(
        reportUrlOf(reportUrl),
        remember { { setViewerVisible(showViewer, false) } }
    )
}
