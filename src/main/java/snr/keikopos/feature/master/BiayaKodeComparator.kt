/*
 * Supplies the Comparator the cost screen uses to sort its displayed list by the kode string.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.BiayaModel

/**
 * Orders cost items by kode; compareValues places a null kode first.
 */
class BiayaKodeComparator : Comparator<BiayaModel> {
    override fun compare(a: BiayaModel, b: BiayaModel): Int =
        compareValues(a.kode, b.kode)
}
