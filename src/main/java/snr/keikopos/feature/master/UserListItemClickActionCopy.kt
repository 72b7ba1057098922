/*
 * Click action for one user row. Invoking it puts that user into the nullable form state and turns
 * edit mode on. The list dialog closes only when the screen is narrow, so on wide screens the list
 * stays beside the editor.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import snr.keikopos.models.UsersModel

class UserListItemClickActionCopy(
    private val item: UsersModel,
    private val userItem: MutableState<UsersModel?>,
    private val isEdit: MutableState<Boolean>,
    private val isWideScreen: State<Boolean>,
    private val showListDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Selects the clicked user and enters edit mode; on narrow screens the list dialog closes so
     * the editor is visible.
     */
    override fun invoke() {
        userItem.value = item; isEdit.value = true
        if (!isWideScreen.value) showListDialog.value = false
    }
}
