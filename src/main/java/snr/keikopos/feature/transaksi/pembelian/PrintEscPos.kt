package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.feature.master.labelItemsOf
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelItem
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BarangBarcodeItemModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Prints one barcode label per item on the barcode printer of the settings; [arguments] may hold
 * the "labelSize" ([LabelSize]). [barangMap] gives the current data of an item by kode, [items]
 * the order. [jobName] only names the job. Throws when no barcode printer is set.
 */
internal fun RepositorySwitcher.printEscPos(
    showHarga: Boolean,
    arguments: Map<String, Any>,
    jobName: String,
    items: List<BarangBarcodeItemModel>,
    barangMap: Map<String, BarangModel>,
    printer: BarcodeLabelPrinter = BarcodeLabelPrinter()
) {
    // Checked before the labels are built, so an unset printer fails with this message and nothing
    // is sent.
    check(printer.isPrinterConfigured()) { "Printer barcode belum diatur" }
    // A missing "labelSize" entry, or one that is not a LabelSize, falls back to the printer's
    // default size instead of failing.
    val labelSize = arguments["labelSize"] as? LabelSize ?: printer.getDefaultLabelSize()
    printer.printLabels(labelItems(showHarga, items, barangMap), showPrice = showHarga, labelSize = labelSize)
}

/** The labels of [items]: name (kode when none), kode, and the selling price when [showHarga] and above 0. */
internal fun labelItems(showHarga: Boolean, items: List<BarangBarcodeItemModel>, barangMap: Map<String, BarangModel>): List<LabelItem> =
    labelItemsOf(items.map { item -> (barangMap[item.barang.kode] ?: item.barang).let { v_BarangModel(it.kode, it.nama ?: it.kode, harga = it.harga) } }, showHarga)
