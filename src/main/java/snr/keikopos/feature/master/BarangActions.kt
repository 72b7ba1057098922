package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.global.formatInputNumber
import snr.keikopos.hardware.LabelItem
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

// The work behind the product screens (BarangScreen, BarangMultiPriceScreen), kept apart from
// the composables.

private const val KODE_PREFIX = "B"

/**
 * Next automatic code: [prefix] and the highest number after it plus one, [width] digits at least
 * ("B0009", "B0012", "BX" give "B0013"); a suffix that is no number counts as 0, other codes do not count.
 */
internal fun nextCode(prefix: String, existing: List<String>, width: Int): String {
    // Any code starting with the prefix counts, and a non-number suffix counts as 0 ("BR01" counts
    // as 0). Width is a minimum only: after B9999 comes B10000.
    val max = existing.filter { it.startsWith(prefix) }.maxOfOrNull { it.substring(prefix.length).toIntOrNull() ?: 0 } ?: 0
    return prefix + (max + 1).toString().padStart(width, '0')
}

/** Next automatic item code, [KODE_PREFIX] and four digits. */
internal fun nextBarangCode(existing: List<String>): String = nextCode(KODE_PREFIX, existing, 4)

/** The next automatic code among every item, deleted ones too, so a code is never given twice. */
internal suspend fun getNextBarangCode(barangRepo: BarangRepository): String =
    nextBarangCode(barangRepo.getVBarangList().map { it.kode })

/** The message for an item that cannot be saved as it is, or null. */
internal fun barangInputError(barang: BarangModel): String? = when {
    // The code is checked first, so its message wins when both fields are blank.
    barang.kode.isBlank() -> "Kode tidak boleh kosong"
    barang.nama.isNullOrBlank() -> "Nama tidak boleh kosong"
    else -> null
}

/**
 * Saves [barang] with its unit prices and [stocks]; a new item ([isEdit] false) must have a code
 * that no live item has. Returns null when saved, else the message to show.
 */
internal suspend fun saveBarangData(
    barangRepo: BarangRepository,
    barang: BarangModel,
    stocks: List<StockPerLokasi>,
    isEdit: Boolean
): String? {
    barangInputError(barang)?.let { return it }
    // The duplicate check applies only to new items; an edited item keeps its code.
    if (!isEdit && barangRepo.getBarangByKode(barang.kode) != null) return "Kode sudah digunakan"
    barangRepo.saveBarang(barang, stocks)
    return null
}

/**
 * The message when the plan [muType] allows no more items (its item limit is reached), else null;
 * then a new item is not saved and the upgrade notice shows instead.
 */
internal suspend fun barangLimitMessage(barangRepo: BarangRepository, muType: String?): String? {
    val max = TenantLimitService.getLimitsForType(muType).maxItems
    // Saving is blocked once the count reaches the limit. With a limit of 100, the 100th item is
    // still allowed and the 101st is not.
    if (max == TenantLimitService.UNLIMITED || barangRepo.getBarangCount() < max) return null
    return "Batas paket tercapai untuk paket Anda: paket ${muType.orEmpty()} memuat paling banyak $max barang."
}

/**
 * An IO scope not tied to any screen, so an upload keeps running after the screen closes.
 */
private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Sends the product changes to the server in the background, outside any screen's lifetime;
 * nothing leaves the machine in STAND_ALONE. A failure waits for the next sync.
 */
internal fun uploadBarangChanges(barangRepo: BarangRepository) {
    uploadScope.launch {
        try {
            barangRepo.uploadUnsynced()
        } catch (e: Exception) {
            // A failure is only printed; the changes stay unsynced.
            println("Upload barang gagal: ${e.message}")
        }
    }
}

/** [item] with unit price [harga]; the price of the whole unit follows (harga × qty). */
internal fun multiPriceWithHarga(item: BarangMultiPriceModel, harga: Double): BarangMultiPriceModel =
    item.copy(harga = harga, hargaGab = harga * (item.qty ?: 1.0))

/** [item] with whole-unit price [hargaGab]; the unit price follows (hargaGab ÷ qty, 0 without qty). */
internal fun multiPriceWithHargaGab(item: BarangMultiPriceModel, hargaGab: Double): BarangMultiPriceModel {
    // A missing qty counts as 1, and a zero qty gives unit price 0 rather than dividing by zero.
    // For example, 12000 over qty 12 gives 1000.
    val qty = item.qty ?: 1.0
    return item.copy(harga = if (qty != 0.0) hargaGab / qty else 0.0, hargaGab = hargaGab)
}

/** [item] with quantity [qty]; the unit price stays and the whole-unit price follows. */
internal fun multiPriceWithQty(item: BarangMultiPriceModel, qty: Double): BarangMultiPriceModel =
    item.copy(qty = qty, hargaGab = (item.harga ?: 0.0) * qty)

/** Labels of [items] as the label printer makes them from (kode, nama, harga). */
internal fun labelItemsOf(items: List<v_BarangModel>, showPrice: Boolean): List<LabelItem> = items.map {
    // A missing or zero price is left off the label even when showPrice is set.
    val harga = it.harga ?: 0.0
    LabelItem(
        nama = it.nama.orEmpty(),
        kode = it.kode,
        harga = if (showPrice && harga > 0) "Rp${formatInputNumber(harga)}" else "",
        showPrice = showPrice && harga > 0
    )
}
