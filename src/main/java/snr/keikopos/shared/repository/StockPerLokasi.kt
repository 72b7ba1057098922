package snr.keikopos.shared.repository

/** Stock [stok] of one item at location [lokasi]. */
data class StockPerLokasi(
    val lokasi: String,
    val stok: Double
) {
    /**
     * Other names for the same two fields.
     */
    val kode_lokasi: String get() = lokasi
    val qty: Double get() = stok
}
