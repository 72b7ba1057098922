/*
 * Builds a user maintenance screen with a form for ID, username, password and access level, and a
 * searchable user table. The table sits beside the form on wide screens or inside a dialog on
 * narrow ones. UserScreen owns all state in remembered holders and passes them, with callbacks, to
 * UserScreenContent. UserScreenContent draws the form and hands the same holders to
 * UserListSection, so edits in either place show up in the other. Edit mode comes from
 * userItem.isSpooling through callCekSpooling, or is set directly when a table row is clicked. It
 * changes the title and buttons, locks the ID field and reveals delete.
 */
package snr.keikopos.feature.master

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.ToastLevel

/**
 * Holds every piece of screen state and the local functions that change it. UserScreenContent and
 * UserListSection only read and write the holders passed to them, so all shared state lives at
 * this level.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("LocalContextGetResourceValueCall")
@Composable
fun UserScreen(onBack: () -> Unit) {
    // The three requesters are attached to the ID, username and password fields in
    // UserScreenContent. Requesting focus before they are attached throws, which is why the first
    // request happens inside LaunchedEffect.
    val focusUserID = remember { FocusRequester() }
    // Passed to the content, where keyboard actions and buttons launch the suspend callbacks
    // (checkExisting, saveUser, deleteUser) in it. Those coroutines end when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val focusUserName = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }

    // Shared with the SnackbarHost at the bottom of the content box. Any message shown through it
    // takes its background colour from toastLevel.
    val snackbarHostState = remember { SnackbarHostState() }
    // Starts at Info, which gives a blue snackbar under the when in UserScreenContent.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }

    // Starts with isSpooling = true, so the first callCekSpooling() in LaunchedEffect sets isEdit
    // to false and the form opens in "Tambah User Baru" mode.
    val userItem = remember { mutableStateOf(User(isSpooling = true)) }
    // Written in two places: callCekSpooling derives it from isSpooling, and a row click in
    // UserListSection sets it to true directly.
    val isEdit = remember { mutableStateOf(false) }

    // Edit mode is derived from the current item: isEdit is always the inverse of
    // userItem.isSpooling. It also moves focus back to the User ID field each time it runs.
    fun callCekSpooling() {
        focusUserID.requestFocus()
        isEdit.value = !userItem.value.isSpooling
    }

    // The inputID comes from the ID field. A null input becomes the text "null" through toString()
    // rather than an empty ID.
    fun checkExisting(inputID: String?) {
        userItem.value = User(
            userId = inputID.toString(),
            userName="user $inputID",
            password ="0000",
            hakAkses ="Kasir",
            isSpooling = true)
        if (userItem.value.isSpooling){
            if (!userItem.value.isSpooling) {
                userItem.value = User(
                    userId = inputID.toString(),
                    userName="user $inputID",
                    password ="0000",
                    hakAkses ="Kasir")
                focusUserName.requestFocus()
            }
            else userItem.value = User(
                userId = inputID.toString(),
                userName="user ",
                password ="",
                hakAkses ="",
                isSpooling = true)
        }
        // Runs last so isEdit reflects whichever User was stored above. Its focus request on the
        // ID field is superseded by the focusUserName request made after checkExisting() in the
        // onNext handler.
        callCekSpooling()
    }

    // Order matters here. The blank item is stored first, so callCekSpooling() derives isEdit
    // from it and the form returns to "Tambah User Baru" mode.
    fun reset(){
        // Calling reset from BATAL also moves focus back to the User ID field, through the request
        // inside callCekSpooling.
        userItem.value = User(isSpooling = true)
        callCekSpooling()
    }

    // 600dp is the split point. At 600dp and above the input form and the user table sit side by
    // side. Below it only the form is shown, and the list is reached through showListDialog.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    // For example, a width of 411dp gives false and a single-column form, while 600dp or 840dp
    // gives true and the side-by-side layout.
    val isWideScreen = screenWidthDp >= 600.dp
    // Set to true by arrow-down on the ID field or by the trailing label on narrow screens. It is
    // set back to false by a row click or by dismissing the dialog. On wide screens no dialog
    // reads it.
    val showListDialog = remember { mutableStateOf(false) }
    // These are the only choices offered by the dropdown menu, but the field itself accepts typed
    // text too.
    val listHakAkses = remember { mutableStateOf(listOf("Staff", "Manager", "Admin")) }
    // Passed on as a read-only State. Its value drives the loading state of the save and delete
    // buttons and disables BATAL while true.
    val isProcessing = remember { mutableStateOf(false) }
    // Shared by the search field in UserListSection and the filter below. Because it lives here, a
    // query typed in the narrow-screen dialog is still there when the dialog is reopened.
    val searchText = remember { mutableStateOf("") }
    // The list starts with two users, 1001 and 1002, both with access Kasir and password 0000.
    // Every table view is derived from this holder.
    val userList = remember { mutableStateOf(listOf( User(
        userId ="1001",
        userName="user 1001",
        password ="0000",
        hakAkses ="Kasir"
        ), User(
        userId ="1002",
        userName="user 1002",
        password ="0000",
        hakAkses ="Kasir"
    ))) }
    // Recomputed only when the search text or the list changes. Matching uses userId alone,
    // case-insensitive, as a substring. For example, "100" keeps both 1001 and 1002, while "user"
    // matches nothing because names are not searched.
    val filteredUsers = remember(searchText.value, userList.value) {
        // An empty search returns the full list itself, not a filtered copy.
        if (searchText.value.isEmpty()) {
            userList.value// Hasil asli
        } else {
            // filter builds a new list, so the table receives a different instance whenever the
            // query is non-empty.
            userList.value.filter { user ->
                user.userId.contains(searchText.value, ignoreCase = true)
            }
        }
    }

    fun refresh(){
        //todo AMBIL DAFTAR USER DARI SQLite
    }
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect (Unit) {
        // Runs after the first composition, when focusUserID is already attached. Focus lands on
        // the ID field and the form starts in add mode.
        callCekSpooling()
        refresh()

    }
    fun saveUser(inputID: String) {

    }

    fun deleteUser(inputID: String) {

    }

    // The lambdas read userItem.value when they are invoked, so they always act on the ID
    // currently in the form, not on the value captured at composition.
    UserScreenContent(
        snackbarHostState = snackbarHostState,
        isWideScreen = isWideScreen,
        focusUserID = focusUserID,
        scope = scope,
        checkExisting = { checkExisting(userItem.value.userId) },
        focusUserName = focusUserName,
        focusPassword = focusPassword,
        saveUser = { saveUser(userItem.value.userId) },
        deleteUser = { deleteUser(userItem.value.userId) },
        reset = ::reset,
        isEdit = isEdit,
        userItem = userItem,
        showListDialog = showListDialog,
        listHakAkses = listHakAkses,
        isProcessing = isProcessing,
        searchText = searchText,
        filteredUsers = filteredUsers,
        toastLevel = toastLevel
    )

}

// --- EKSTRAK COMPOSABLE KOMPONEN ---

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UserScreenContent(
    snackbarHostState: SnackbarHostState,
    isWideScreen: Boolean,
    focusUserID: FocusRequester,
    scope: CoroutineScope,
    checkExisting: suspend () -> Unit,
    focusUserName: FocusRequester,
    focusPassword: FocusRequester,
    saveUser: suspend () -> Unit,
    deleteUser: suspend () -> Unit,
    reset: () -> Unit,
    isEdit: MutableState<Boolean>,
    userItem: MutableState<User>,
    showListDialog: MutableState<Boolean>,
    listHakAkses: MutableState<List<String>>,
    isProcessing: State<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: List<User>,
    toastLevel: MutableState<ToastLevel>
) {
    // The outer Box lets the snackbar and the narrow-screen dialog sit over the Row that holds the
    // form and the list.
    Box(modifier = Modifier.fillMaxSize()) {
        // The 16dp padding applies around the whole row. Children share its width through weights:
        // the form takes 0.45 and the list 0.55 on wide screens.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // --- AREA INPUT (Bagian Kiri) ---
            val scrollState = rememberScrollState()

            // On narrow screens the form takes the whole row, because the list section is not
            // composed at all.
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen) 0.45f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The ID field below is disabled in edit mode, so the ID of a loaded user cannot
                // be changed from the form. Only BATAL or a fresh reset unlocks it.
                Text(
                    text = if (isEdit.value) "Edit User" else "Tambah User Baru",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.primary
                )

                // Kita langsung pakai dari src userItem.value.userId

                // 1. User ID Field
                CommonCompactOutlinedInput(
                    value = userItem.value.userId,
                    onValueChange = { userItem.value = userItem.value.copy(userId = it) },
                    label = "User id",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusUserID)
                        .onKeyEvent{ event ->
                            if (event.type == KeyEventType.KeyDown) {
                                // Arrow-down on the ID field opens the list and returns true to
                                // consume the key. Other keys, and all key-up events, return false
                                // so the text field still handles them.
                                when (event.key) {
                                    Key.DirectionDown -> {
                                        showListDialog.value = true
                                        true
                                    }
                                    else -> false
                                }
                            } else false
                        },
                    enabled = !isEdit.value,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = {
                        scope.launch {
                            // checkExisting() runs first so the form is refilled before focus
                            // moves on to Username.
                            checkExisting()
                            focusUserName.requestFocus()
                        }
                    }),
                    // Tombol daftar hanya muncul di layar sempit
                    trailingIcon = if (!isWideScreen) {
                        {
                            // Tapping this label opens the user list dialog, just as arrow-down
                            // does. Wide screens pass null instead, because the list is already
                            // beside the form.
                            Box(
                                modifier = Modifier
                                    .clickable {
                                        showListDialog.value = true
                                    }
                                    .padding(4.dp)
                            ) {
                                Text(
                                    text = "Hak Akses ▼",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                    } else null
                )

                // The username field below moves focus to password on Next. Only the ID field's
                // Next runs checkExisting.
                Spacer(modifier = Modifier.height(8.dp))

                // 2. Username
                CommonCompactOutlinedInput(
                    value = userItem.value.userName,
                    onValueChange = { userItem.value = userItem.value.copy(userName = it) },
                    label = "Username",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusUserName),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusPassword.requestFocus() })
                )

                // The password field below masks its text. Its Done key launches saveUser, the
                // same call the save button makes.
                Spacer(modifier = Modifier.height(8.dp))
                // 3. Password
                CommonCompactOutlinedInput(
                    value = userItem.value.password,
                    onValueChange = { userItem.value = userItem.value.copy(password = it) },
                    label = "Password",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusPassword),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveUser() } }),
                    visualTransformation = PasswordVisualTransformation()
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Dropdown Level Akses
                Text(text = "Level Akses", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                // Remembered inside the form, so the dropdown's open state is separate from
                // showListDialog.
                val isExpanded = remember { mutableStateOf(false) }

                // onExpandedChange flips the local flag, so tapping the anchored field opens a
                // closed menu and closes an open one.
                ExposedDropdownMenuBox(
                    expanded = isExpanded.value,
                    onExpandedChange = { isExpanded.value = !isExpanded.value },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                ) {
                    // menuAnchor() ties the menu's position and toggling to this field. The field
                    // stays editable, so hakAkses can also hold free text outside listHakAkses.
                    CommonCompactOutlinedInput(
                        value = userItem.value.hakAkses,
                        onValueChange = { userItem.value = userItem.value.copy(hakAkses = it) },
                        label = "",
                        trailingIcon = {
                            Icon(Icons.Default.ArrowDropDown, "Dropdown")
                        },
                        enabled = true,
                        modifier = Modifier.menuAnchor()
                    )
                    // ExposedDropdownMenu comes from the ExposedDropdownMenuBox scope. That is why
                    // it needs no import and can only be called inside that box.
                    ExposedDropdownMenu(
                        expanded = isExpanded.value,
                        onDismissRequest = { isExpanded.value = false }
                    ) {
                        // Picking an option replaces hakAkses and closes the menu in the same
                        // click.
                        listHakAkses.value.forEach { option ->
                            DropdownMenuItem(
                                text = { Text(option) },
                                onClick = {
                                    userItem.value = userItem.value.copy(hakAkses = option)
                                    isExpanded.value = false
                                }
                            )
                        }
                    }
                }

                // SIMPAN and BATAL split the row equally, with weight 1f each and an 8dp gap
                // between them.
                Spacer(modifier = Modifier.height(24.dp))

                // Tombol Aksi (SIMPAN, BATAL)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // In edit mode the label becomes UPDATE with an edit icon, but the same
                    // saveUser callback runs. The form decides nothing about insert or update
                    // here.
                    CommonCompactButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = {
                            scope.launch { saveUser() }
                        },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        isLoading = isProcessing.value
                    )
                    // Cancel is disabled while isProcessing is true, so the form cannot be reset
                    // in the middle of an operation.
                    CommonCompactButton(
                        text = "BATAL",
                        onClick = { reset() },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        enabled = !isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error
                    )
                }
                // Delete appears only in edit mode, meaning an existing user is loaded, either
                // through a table click or through isSpooling being false.
                if (isEdit.value) {
                    Spacer(modifier = Modifier.height(8.dp))
                    // Full width under the action row. It shares the isProcessing loading state
                    // with the save button.
                    CommonCompactButton(
                        text = "HAPUS",
                        onClick = { scope.launch { deleteUser() } },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        isLoading = isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error
                    )
                }
            }

            // --- AREA LIST ---
            if (isWideScreen) {
                Spacer(modifier = Modifier.width(32.dp))
                // Placed after a 32dp spacer. With weight 0.55 beside the form's 0.45, for example
                // 1000dp of free width after the spacer gives the list 550dp and the form 450dp.
                UserListSection(
                    isWideScreen = isWideScreen,
                    searchText = searchText,
                    filteredUsers = filteredUsers,
                    userItem = userItem,
                    isEdit = isEdit,
                    showListDialog = showListDialog,
                    modifier = Modifier
                        .weight(0.55f)
                        .fillMaxHeight()
                )
            }
        }
        // Only narrow screens compose the dialog, so on wide screens the list is never shown
        // twice.
        if (!isWideScreen && showListDialog.value) {
            // A tap outside or the back action calls onDismissRequest, which clears the flag and
            // removes the dialog.
            Dialog(onDismissRequest = { showListDialog.value = false }) {
                // It gets the same holders as the wide layout, so a row click here updates the
                // form behind the dialog as well.
                UserListSection(
                    isWideScreen = isWideScreen,
                    searchText = searchText,
                    filteredUsers = filteredUsers,
                    userItem = userItem,
                    isEdit = isEdit,
                    showListDialog = showListDialog,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // Placed in the outer Box so the snackbar overlays both the form and the list at the
        // bottom centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
        ) { data ->
            Snackbar(
                snackbarData = data,
                containerColor = when (toastLevel.value) {
                    // The colour is read from toastLevel when the snackbar is drawn, so toastLevel
                    // should be set before the message is shown.
                    ToastLevel.Info -> androidx.compose.ui.graphics.Color.Blue
                    // Each ToastLevel value picks one fixed background colour, while the text
                    // colour is always white.
                    ToastLevel.Success -> androidx.compose.ui.graphics.Color.Green
                    ToastLevel.Warning -> androidx.compose.ui.graphics.Color(0xFFFFA500)
                    ToastLevel.Danger -> androidx.compose.ui.graphics.Color.Red
                },
                contentColor = androidx.compose.ui.graphics.Color.White
            )
        }
    }
}

// --- EKSTRAK COMPOSABLE TABEL USER (Dengan Fitur Search) ---

@Composable
private fun UserListSection(
    isWideScreen: Boolean,
    searchText: MutableState<String>,
    filteredUsers: List<User>,
    userItem: MutableState<User>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
)
{
    val tableScrollState = rememberScrollState()

    // The background and the border use the same 8dp rounded shape, so the corners of fill and
    // outline match.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            .padding(0.dp)
    ) {
        // This title is hardcoded and does not depend on the list contents.
        Text(
            text = "Daftar Barang",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(12.dp),
            fontWeight = FontWeight.Bold
        )
        // Typing here writes searchText, which lives in UserScreen. The remember there recomputes
        // filteredUsers, and the new list flows back into this section.
        CommonCompactOutlinedInput(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            label="",
            modifier = Modifier
                .padding(start = 8.dp, end = 8.dp, bottom = 8.dp)
                .fillMaxWidth()
        )
        // Header Tabel (Dibuat Lebih Pendek)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(vertical = 8.dp, horizontal = 8.dp), // Padding Vertikal dikurangi
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weights are relative: 0.2 : 0.3 : 0.10 works out to 2 : 3 : 1, so ID gets one
            // third of the width, User half and Hak Akses one sixth. The rows below use the same
            // weights so the columns stay aligned.
            Text("ID", color = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.weight(0.2f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Box(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
            Text("User", color = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.weight(0.3f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Box(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
            Text("Hak Akses", color = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.weight(0.10f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

        }

        // Isi Tabel
        LazyColumn (
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Rows are highlighted by comparing userId with the form's userId. For example, typing
            // 1002 into the ID field highlights that row before it is ever clicked.
            items(filteredUsers) { item ->
                // Baris yang sedang dipilih diberi warna berbeda
                val rowBackgroundColor = if (item.userId == userItem.value.userId) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    MaterialTheme.colorScheme.surface
                }

                // A click loads the row into the form as-is and switches to edit mode. On narrow
                // screens it also closes the list dialog.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(rowBackgroundColor)
                        .clickable() {
                            // 1. Salin data dari filteredUsers (tempat baris berada)
                            userItem.value = item
                            // 2. Tambahkan baris ini untuk mengubah mode
                            isEdit.value = true
                            // On wide screens the list stays visible beside the form, so only the
                            // dialog case needs closing.
                            if (!isWideScreen) {
                                showListDialog.value = false
                            }
                        }
                        .padding(vertical = 8.dp, horizontal = 8.dp), // Padding baris dikurangi
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The cells use the same 0.2, 0.3 and 0.10 weights as the header, so each
                    // value lines up under its title.
                    Text(item.userId, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(0.2f), textAlign = TextAlign.Center)
                    Box(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
                    Text(item.userName, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(0.3f), textAlign = TextAlign.Center)
                    Box(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.outlineVariant))
                    Text(item.hakAkses, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(0.10f), textAlign = TextAlign.Center)
                }
            }
            // Added as an extra list item so the message scrolls with the table when no userId
            // matches the search.
            if (filteredUsers.isEmpty()) {
                // This item appears only when the filter leaves nothing, for example the query
                // "user", which no userId contains.
                item {
                    Text(
                        text = "User tidak ditemukan",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
