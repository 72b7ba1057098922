package snr.keikopos.feature.laporan

import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/** One product of the product list report with its prices in other units. */
data class LaporanProdukReport(
    val produk: v_BarangModel,
    val multiPrices: List<BarangMultiPriceModel>
)
