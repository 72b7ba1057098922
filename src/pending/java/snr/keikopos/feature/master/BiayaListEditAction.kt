package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.models.BiayaModel

class BiayaListEditAction(
    private val item: BiayaModel,
    private val biayaItemDelegate: MutableState<BiayaModel>,
    private val isEditDelegate: MutableState<Boolean>,
    private val biayaHeadersDelegate: MutableState<List<AkunHeaderEntity>>,
    private val selectedHeaderDelegate: MutableState<AkunHeaderEntity?>,
    private val kodeSuffixDelegate: MutableState<String>,
    private val isWideScreenDelegate: State<Boolean>,
    private val showListDialogDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setBiayaItem(biayaItemDelegate, item)
        setIsEdit(isEditDelegate, true)
        // The first 6 characters of the kode hold the header id, the rest is the suffix
        val headerId = item.kode.take(6).toIntOrNull()
        val header = biayaHeaders(biayaHeadersDelegate).find { it.id == headerId }
        setSelectedHeader(selectedHeaderDelegate, header)
        // For kode "0000120007", the header id is 12 and the suffix is "0007"; kodes shorter than
        // six characters give an empty suffix.
        setKodeSuffix(kodeSuffixDelegate, item.kode.drop(6))
        // On narrow screens the dialog covers the form, so it is closed to show the edit.
        if (!isWideScreen(isWideScreenDelegate)) {
            setShowListDialog(showListDialogDelegate, false)
        }
    }
}
