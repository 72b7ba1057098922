/*
 * Replaces the active purchase with a blank one: a fresh transaction number and random UUID, the
 * default supplier, zeroed totals and the session's user.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.util.UUID

import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

internal suspend fun PembelianViewModel.newTransactionState() {
    val type = TransactionType.PEMBELIAN
    val noTrx = IdGenerator.generateTrxNo(type)
    
    // Resetting edit mode plus the original and deleted detail lists keeps leftovers from a
    // previously edited transaction out of the new one.
    state = state.copy(
        activeTransaction = BeliHeadModel(
            uuid = UUID.randomUUID().toString(),
            noTrx = noTrx,
            kdSupplier = "000",
            namaSupplier = "UMUM",
            subTotal = 0.0,
            diskon = 0.0,
            ppn = 0.0,
            grandTotal = 0.0,
            bayar = 0.0,
            isActive = true,
            kdUserInput = sessionManager.userId
        ),
        activeDetails = emptyList(),
        isEditMode = false,
        originalDetails = emptyList(),
        deletedDetails = emptyList()
    )
}
