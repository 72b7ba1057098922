package snr.keikopos.feature.transaksi.penjualan

/**
 * Seeds the EDC, PPOB, location, tax and transaction number data into state,
 * preselecting the first EDC and the first PPOB item.
 */
internal fun applyInitialData(
    viewModel: PenjualanViewModel,
    edcList: List<String>,
    allPpobItems: List<Pair<String, String>>,
    tempTrxNo: String,
    initialLocation: String,
    companyLokasiNames: List<String>,
    defaultPpnRate: Double,
) {
    // Customer defaults to "000"/"UMUM"; on empty lists the EDC and PPOB fields become "".
    viewModel.state = viewModel.state.copy(
        customerKode = "000", customerNama = "UMUM",
        transactionNo = tempTrxNo, selectedLokasi = initialLocation, availableLokasi = companyLokasiNames,
        selectedEdc = edcList.firstOrNull() ?: "",
        availableEdcs = edcList,
        ppobKode = allPpobItems.firstOrNull()?.second ?: "",
        ppobNama = allPpobItems.firstOrNull()?.first ?: "",
        items = emptyList(),
        availablePpobItems = allPpobItems,
        ppn = defaultPpnRate,
        focusTarget = PenjualanState.FocusTarget.Kode
    )
}
