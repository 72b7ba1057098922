package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.models.BiayaModel

/**
 * Opens an item for editing without deriving a header or suffix from its kode.
 */
class BiayaListEditNoHeaderAction(
    private val item: BiayaModel,
    private val biayaItemDelegate: MutableState<BiayaModel>,
    private val isEditDelegate: MutableState<Boolean>,
    private val isWideScreenDelegate: State<Boolean>,
    private val showListDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setBiayaItem(biayaItemDelegate, item)
        setIsEdit(isEditDelegate, true)
        if (!isWideScreen(isWideScreenDelegate)) setShowListDialog(showListDialogDelegate, false)
    }
}
