/*
 * Reloads master data, then sets the edited barang's kodeJenis to the new jenis kode, and only
 * then closes the add-jenis form.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel

internal suspend fun applyNewJenis(
    loadMasters: suspend () -> Unit,
    newJenis: JenisModel,
    closeAddJenis: () -> Unit,
    barang: MutableState<BarangModel>
) {
    loadMasters()
    barang.value = barang.value.copy(kodeJenis = newJenis.kode)
    closeAddJenis()
}
