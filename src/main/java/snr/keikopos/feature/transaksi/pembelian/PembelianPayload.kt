/*
 * Bundles one BeliHeadModel with its BeliDetailModel lines into a single kotlinx-serializable
 * object.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlinx.serialization.Serializable
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/**
 * Both update lists default to null, so callers may omit them when building the payload.
 */
@Serializable
private data class PembelianPayload(
    val head: BeliHeadModel,
    val details: List<BeliDetailModel>,
    val barangUpdates: List<BarangModel>? = null,
    val barangMultiPriceUpdates: List<BarangMultiPriceModel>? = null
)
