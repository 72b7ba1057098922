/*
 * Copies the company name, address, phone and tax number into the session; a null entity leaves
 * the session untouched, and null optional fields become empty strings.
 */
package snr.keikopos.feature

import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.PerusahaanEntity

/**
 * Sync store info to SessionManager
 */
fun syncStoreInfo(
    dataPerusahaan: PerusahaanEntity?,
    sessionManager: SessionManager
) {
    dataPerusahaan?.let { perusahaan ->
        sessionManager.storeName = perusahaan.naPer
        sessionManager.storeAddress = perusahaan.alamat ?: ""
        sessionManager.storePhone = perusahaan.tlp ?: ""
        sessionManager.storeNpwp = perusahaan.npwp ?: ""
    }
}
