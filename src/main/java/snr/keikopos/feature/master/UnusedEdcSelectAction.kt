/*
 * Click action for one EDC entry in a list. Invoking it writes the entry into the form's states,
 * fills the account-suffix field, and closes the list dialog on narrow screens. An account number
 * without the prefix goes into edcSuffix whole, e.g. "987" stays "987".
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.EDCModel

internal class UnusedEdcSelectAction(
    private val item: EDCModel,
    private val edcItem: MutableState<EDCModel>,
    private val isEdit: MutableState<Boolean>,
    private val edcSuffix: MutableState<String>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Loads the picked item into the form in edit mode, e.g. "111102345" shows "345".
     */
    override fun invoke() {
        edcItem.value = item
        isEdit.value = true
        // Only the part after the fixed "111102" account prefix is edited
        edcSuffix.value = if (item.noAccount.startsWith("111102")) item.noAccount.drop(6) else item.noAccount
        // On narrow screens the list dialog covers the form, so it closes once an item is picked.
        if (!isWideScreen.value) {
            showListDialog.value = false
        }
    }
}
