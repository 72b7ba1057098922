/*
 * Runs a barang callback on the main dispatcher and suspends the caller until it returns.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import snr.keikopos.models.v_BarangModel

suspend fun invokeCallbackOnMain(callback: (v_BarangModel) -> Unit, vBarang: v_BarangModel) {
    withContext(Dispatchers.Main) {
        callback(vBarang)
    }
}
