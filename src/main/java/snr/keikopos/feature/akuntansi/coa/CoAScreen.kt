/*
 * Shows and edits a chart of accounts with Jetpack Compose: a top bar with add buttons, a search
 * field, an indented list of categories, groups, headers and accounts, and dialogs for header and
 * account forms. The screen creates a CoAViewModel, reads its state each time it composes, and
 * hands every user action back to it through method references or lambdas. Each dialog appears
 * only while its state field is non-null: headerForm, akunForm or deleteHeaderId. Form fields keep
 * no local state; each keystroke copies the form with the new value and passes it to the view
 * model, so the input shows only what the view model stores.
 */
package snr.keikopos.feature.akuntansi.coa

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.feature.transaksi.ToastHost
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.AkunModel
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NewLabel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/*---------------------------- @Composable functions -----------------------------*/

/*----- Icons -----*/
private val addAccountHeaderIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.NewLabel,
        "Tambah Header",
    )
}

private val addAccountIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Add,
        "Tambah Akun",
    )
}

private val searchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Search, null,
        modifier = Modifier.size(18.dp)
    )
}

/**
 * The edit and delete icons are 12dp so they fit in compact header rows, and each gets its own
 * theme tint.
 */
private val editIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Edit,
        null,
        modifier = Modifier.size(12.dp),
        tint = MaterialTheme.colorScheme.tertiary
    )
}

private val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Delete,
        null,
        modifier = Modifier.size(12.dp),
        tint = MaterialTheme.colorScheme.error,
    )
}

/**
 * Button contents are top-level lambdas, so one instance is shared by every button that uses it,
 * such as the header and account delete buttons.
 */
private val deleteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Filled.Delete, null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text("Hapus")
}

private val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text("Batal (Escape)")
}

/*----- Screen -----*/

/**
 * Chart of accounts: categories, groups, headers (edit, delete) and their accounts (click to edit),
 * with search and buttons to add a header or an account.
 */
@Composable
fun CoAScreen(onBack: () -> Unit) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Keyed on the repository switcher, so a new switcher from the composition local creates a new
    // view model and drops the previous state.
    val viewModel = remember(repositorySwitcher) { CoAViewModel(repositorySwitcher) }
    val state = viewModel.state
    // Always enabled, so the back key leaves the screen through the same onBack as the top bar.
    BackHandler(enabled = true) { onBack() }

    Scaffold(
        topBar = {
            CommonTopAppBar(title = "Chart of Account", subtitle = "${state.akunList.size} akun", onBack = onBack) {
                IconButton(onClick = viewModel::onAddHeader, content = addAccountHeaderIcon)
                IconButton(onClick = { viewModel.onAddAkun() }, content = addAccountIcon)
            }
        },
        snackbarHost = { ToastHost(state.toastMessage, state.toastLevel, viewModel::consumeToast) },
        containerColor = Color.Transparent
    ) { pv ->
        Column(Modifier.padding(pv).padding(CommonUiDimens.spacingSm).fillMaxSize()) {
            // The field shows state.searchTerm, so typed text appears only after onSearchChanged
            // stores it.
            CommonCompactOutlinedInput(
                value = state.searchTerm, onValueChange = viewModel::onSearchChanged, placeholder = "Cari kode / nama akun",
                modifier = Modifier.fillMaxWidth(), leadingIcon = searchIcon
            )
            // Built once per composition from the current items; each lazy row then renders its
            // index through this object.
            val content = CoAItemContent(state.items, viewModel)
            LazyColumn(Modifier.fillMaxSize().padding(top = CommonUiDimens.spacingXs)) {
                // Rows are identified only by position, since no key is passed to items.
                items(state.items.size) { index -> with(content) { invoke(index) } }
            }
        }
    }

    // A header or account dialog opens whenever its form is set, and closeDialogs from either
    // dismiss path is expected to clear it.
    state.headerForm?.let { form -> HeaderDialog(form, state.headers, viewModel) }
    state.akunForm?.let { form -> AkunDialog(form, state.headers, viewModel) }
    // Deleting a header goes through a confirmation: the id is parked in state, and only
    // confirmDeleteHeader acts on it. If no header matches the id, the prompt shows the id with an
    // empty name.
    state.deleteHeaderId?.let { id ->
        AlertDialog(
            onDismissRequest = viewModel::closeDialogs,
            title = { Text("Hapus Header") },
            text = { Text("Hapus header $id ${state.headers.firstOrNull { it.id == id }?.nama.orEmpty()}?") },
            confirmButton = {
                Button(
                    onClick = viewModel::confirmDeleteHeader,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = deleteButtonContent
                )
            },
            dismissButton = { OutlinedButton(onClick = viewModel::closeDialogs, content = cancelButtonContent) }
        )
    }
}

@Composable
private fun HeaderDialog(form: HeaderForm, headers: List<AkunHeaderEntity>, viewModel: CoAViewModel) {
    // Suggests a group from a header that shares the first two digits of the typed code. For
    // example, typing 1102 matches a header with id 110100 and shows its grup as the placeholder.
    // With fewer than two digits there is no hint.
    val grupHint = headers.firstOrNull { form.id.length >= 2 && it.id.toString().take(2) == form.id.take(2) }?.grup
    AlertDialog(
        onDismissRequest = viewModel::closeDialogs,
        title = { Text(if (form.isNew) "Tambah Header" else "Edit Header") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Only digits are kept, capped at six, so "11a0234" becomes "110234". The code can
                // be typed only for a new header.
                CommonCompactOutlinedInput(
                    value = form.id, onValueChange = { viewModel.onHeaderFormChanged(form.copy(id = it.filter(Char::isDigit).take(6))) },
                    label = "Kode Header (6 digit)", modifier = Modifier.fillMaxWidth(), enabled = form.isNew
                )
                CommonCompactOutlinedInput(
                    value = form.nama, onValueChange = { viewModel.onHeaderFormChanged(form.copy(nama = it)) },
                    label = "Nama Header", modifier = Modifier.fillMaxWidth()
                )
                CommonCompactOutlinedInput(
                    value = form.grup, onValueChange = { viewModel.onHeaderFormChanged(form.copy(grup = it)) },
                    label = "Grup", placeholder = grupHint, modifier = Modifier.fillMaxWidth()
                )
                // saldoNormal is stored as "K" or "D". Any value other than "K" is shown as Debet,
                // and choosing Kredit stores "K" while anything else stores "D".
                CommonExposedDropdown(
                    selectedValue = if (form.saldoNormal == "K") "Kredit" else "Debet", label = "Saldo Normal",
                    options = listOf("Debet", "Kredit"),
                    onValueChange = { viewModel.onHeaderFormChanged(form.copy(saldoNormal = if (it == "Kredit") "K" else "D")) }
                )
            }
        },
        confirmButton = { Button(onClick = viewModel::saveHeader) { Text("Simpan") } },
        dismissButton = { OutlinedButton(onClick = viewModel::closeDialogs, content = cancelButtonContent) }
    )
}

@Composable
private fun AkunDialog(form: AkunForm, headers: List<AkunHeaderEntity>, viewModel: CoAViewModel) {
    // Null when the form has no headerId yet or no loaded header has that id.
    val header = headers.firstOrNull { it.id == form.headerId }
    AlertDialog(
        onDismissRequest = viewModel::closeDialogs,
        title = { Text(if (form.isNew) "Tambah Akun" else "Edit Akun") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                if (form.isNew) {
                    // Options read "id nama". The selection is turned back into an id by taking
                    // the text before the first space, so "110100 Kas Kecil" gives 110100. Text
                    // that is not a number gives null.
                    CommonExposedDropdown(
                        selectedValue = header?.let { "${it.id} ${it.nama}" } ?: "", label = "Header",
                        options = headers.map { "${it.id} ${it.nama}" },
                        onValueChange = { v -> viewModel.onAkunFormChanged(form.copy(headerId = v.substringBefore(' ').toIntOrNull())) }
                    )
                } else {
                    // For an existing account the header cannot be changed and is shown as plain
                    // text. If the header is not in the list, the raw headerId is shown instead.
                    Text("${header?.id ?: form.headerId} ${header?.nama.orEmpty()}", fontWeight = FontWeight.SemiBold)
                }
                // Only digits are kept, capped at three. The label previews the chosen header id
                // followed by three placeholders for the suffix.
                CommonCompactOutlinedInput(
                    value = form.suffix, onValueChange = { viewModel.onAkunFormChanged(form.copy(suffix = it.filter(Char::isDigit).take(3))) },
                    label = "Kode Akun ${form.headerId ?: ""}___", modifier = Modifier.fillMaxWidth(), enabled = form.isNew
                )
                CommonCompactOutlinedInput(
                    value = form.nama, onValueChange = { viewModel.onAkunFormChanged(form.copy(nama = it)) },
                    label = "Nama Akun", modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
                // Only existing accounts can be deleted. Unlike headers, deleteAkun is called
                // directly from this dialog, with no separate confirmation.
                if (!form.isNew) {
                    Button(
                        onClick = viewModel::deleteAkun,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        content = deleteButtonContent
                    )
                }
                Button(onClick = viewModel::saveAkun) { Text("Simpan") }
            }
        },
        dismissButton = { OutlinedButton(onClick = viewModel::closeDialogs, content = cancelButtonContent) }
    )
}

/*----- Rows -----*/

@Composable
fun CategoryHeaderRow(category: String) {
    // The category is shown in upper case to set it apart from group and header rows.
    Text(
        category.uppercase(), Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingSm, bottom = CommonUiDimens.spacingXXs),
        style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary
    )
}

@Composable
fun GroupHeaderRow(group: String) {
    // Indentation grows with depth: groups at spacingXs, headers at spacingMd, accounts at twice
    // spacingLg.
    Text(group, Modifier.fillMaxWidth().padding(start = CommonUiDimens.spacingXs, top = CommonUiDimens.spacingXXs), fontWeight = FontWeight.SemiBold)
}

/** A header with its normal side, and buttons to edit and delete it. */
@Composable
fun HeaderRow(header: AkunHeaderEntity, onEdit: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
        Text("${header.id}  ${header.nama}", Modifier.weight(1f), fontWeight = FontWeight.Medium)
        // Uses the same mapping as the header dialog: "K" shows Kredit, and every other value
        // shows Debet.
        Text(if (header.saldoNormal == "K") "Kredit" else "Debet", style = MaterialTheme.typography.bodySmall)
        IconButton(onClick = onEdit, content = editIcon)
        IconButton(onClick = onDelete, content = deleteIcon)
    }
}

/** An account; a click opens it for editing. */
@Composable
fun AkunRow(akun: AkunModel, onClick: () -> Unit) {
    // clickable comes before padding, so the whole row width, indent included, responds to a
    // click.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = CommonUiDimens.spacingLg * 2, top = 4.dp, bottom = 4.dp)) {
        Text("${akun.kode}  ${akun.nama}", style = MaterialTheme.typography.bodyMedium)
    }
    // Only account rows draw a divider below them; category, group and header rows do not.
    HorizontalDivider()
}
