/*
 * Wraps single reads and writes of Compose state holders for the report screen. Each function
 * takes its holder as a parameter, so this file keeps no state of its own; the holders come from
 * callers. A read returns the holder's current value, and a write replaces that value, after which
 * Compose recomposes whatever read the holder during composition. The only function here that
 * calls another is onSubScreenSelected, which passes its string to writeSubScreen.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.feature.laporan.FilterConfig

// Small read and write functions for the Compose state used by the Laporan screen.

private fun readIsWide(isWide: State<Boolean>) = isWide.value

/**
 * Same body as readIsWide. The parameter is a read-only State, so this function can only read the
 * flag and cannot change it.
 */
private fun readIsWide2(isWide: State<Boolean>) = isWide.value

private fun readIsWide3(isWide: State<Boolean>) = isWide.value

private fun readSubScreen(currentSubScreen: MutableState<String>) = currentSubScreen.value

/**
 * Public, so code outside this file can switch the sub-screen. The new string replaces the old
 * one, and nothing here checks which strings are valid.
 */
fun writeSubScreen(currentSubScreen: MutableState<String>, value: String) {
    currentSubScreen.value = value
}

private fun readIsWide4(isWide: State<Boolean>) = isWide.value

private fun readShowDialog(showDialog: MutableState<Boolean>) = showDialog.value

/**
 * Replaces the dialog flag outright; it does not toggle the current value.
 */
private fun writeShowDialog(showDialog: MutableState<Boolean>, value: Boolean) {
    showDialog.value = value
}

private fun readShowViewer(showViewer: MutableState<Boolean>) = showViewer.value

/**
 * Public counterpart to readShowViewer; callers outside this file can show or hide the viewer by
 * passing true or false.
 */
fun writeShowViewer(showViewer: MutableState<Boolean>, value: Boolean) {
    showViewer.value = value
}

private fun readReportUrl(reportUrl: MutableState<String>) = reportUrl.value

/**
 * Stores the URL string exactly as given, with no trimming or validation.
 */
fun writeReportUrl(reportUrl: MutableState<String>, value: String) {
    reportUrl.value = value
}

fun readSelectedReport(selectedReport: MutableState<String>) = selectedReport.value

private fun writeSelectedReport(selectedReport: MutableState<String>, value: String) {
    selectedReport.value = value
}

private fun readFilterConfig(filterConfig: MutableState<FilterConfig>) = filterConfig.value

/**
 * Swaps in a whole FilterConfig object rather than editing fields of the current one, so readers
 * of the holder see a single change.
 */
private fun writeFilterConfig(filterConfig: MutableState<FilterConfig>, config: FilterConfig) {
    filterConfig.value = config
}

/**
 * Returns the raw string; no date parsing or range check happens here, and the same holds for
 * readSampai.
 */
fun readDari(dari: MutableState<String>) = dari.value

private fun writeDari(dari: MutableState<String>, value: String) {
    dari.value = value
}

fun readSampai(sampai: MutableState<String>) = sampai.value

private fun writeSampai(sampai: MutableState<String>, value: String) {
    sampai.value = value
}

fun readSelectedJenis(selectedJenis: MutableState<String>) = selectedJenis.value

private fun writeSelectedJenis(selectedJenis: MutableState<String>, value: String) {
    selectedJenis.value = value
}

private fun readSelectedLokasi(selectedLokasi: MutableState<String>) = selectedLokasi.value

private fun writeSelectedLokasi(selectedLokasi: MutableState<String>, value: String) {
    selectedLokasi.value = value
}

fun readSelectedSupplier(selectedSupplier: MutableState<String>) = selectedSupplier.value

private fun writeSelectedSupplier(selectedSupplier: MutableState<String>, value: String) {
    selectedSupplier.value = value
}

/**
 * The name lives in a holder separate from selectedSupplier, so writing one leaves the other
 * unchanged. Callers must write both when both should change, and the same applies to the customer
 * and barang pairs.
 */
private fun readSelectedSupplierNama(selectedSupplierNama: MutableState<String>) = selectedSupplierNama.value

private fun writeSelectedSupplierNama(selectedSupplierNama: MutableState<String>, value: String) {
    selectedSupplierNama.value = value
}

fun readSelectedCustomer(selectedCustomer: MutableState<String>) = selectedCustomer.value

private fun writeSelectedCustomer(selectedCustomer: MutableState<String>, value: String) {
    selectedCustomer.value = value
}

private fun readSelectedCustomerNama(selectedCustomerNama: MutableState<String>) = selectedCustomerNama.value

private fun writeSelectedCustomerNama(selectedCustomerNama: MutableState<String>, value: String) {
    selectedCustomerNama.value = value
}

fun readSelectedBarang(selectedBarang: MutableState<String>) = selectedBarang.value

private fun writeSelectedBarang(selectedBarang: MutableState<String>, value: String) {
    selectedBarang.value = value
}

private fun readSelectedBarangNama(selectedBarangNama: MutableState<String>) = selectedBarangNama.value

private fun writeSelectedBarangNama(selectedBarangNama: MutableState<String>, value: String) {
    selectedBarangNama.value = value
}

fun readSelectedSort(selectedSort: MutableState<String>) = selectedSort.value

private fun writeSelectedSort(selectedSort: MutableState<String>, value: String) {
    selectedSort.value = value
}

fun readSelectedUserId(selectedUserId: MutableState<String>) = selectedUserId.value

private fun writeSelectedUserId(selectedUserId: MutableState<String>, value: String) {
    selectedUserId.value = value
}

/**
 * Reads the path held in pendingFilePath; it is never checked or cleared here.
 */
private fun readPendingFilePath(pendingFilePath: MutableState<String>) = pendingFilePath.value

private fun writePendingFilePath(pendingFilePath: MutableState<String>, value: String) {
    pendingFilePath.value = value
}

/**
 * Once currentSubScreen is bound, this fits a one-String callback and sends every selection
 * through writeSubScreen.
 */
private fun onSubScreenSelected(currentSubScreen: MutableState<String>, it: String) {
    writeSubScreen(currentSubScreen, it)
}
