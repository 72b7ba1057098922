package snr.keikopos.feature.laporan

/**
 * Konfigurasi filter dinamis sesuai tipe laporan.
 *
 * Field `show*` menentukan dropdown/selector mana yang tampil di dialog Filter Laporan.
 */
data class FilterConfig(
    val showPeriode: Boolean = false,
    val showJenis: Boolean = false,
    val showLokasi: Boolean = false,
    val showSupplier: Boolean = false,
    val showCustomer: Boolean = false,
    val showBarang: Boolean = false,
    val showSort: Boolean = false,
    val showUserId: Boolean = false
) {
    /** True kalau ada yang perlu ditampilkan selain periode. */
    val hasAnyAdditionalFilter: Boolean
        get() = showJenis || showLokasi || showSupplier || showCustomer || showBarang || showSort || showUserId
}
