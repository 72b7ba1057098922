/*
 * Shows a screen for managing app users: a form to add or edit a user and a searchable user list,
 * beside the form on wide screens or in a sheet on narrow ones. UserScreen owns all state and the
 * load, save, delete and lookup actions, and passes the state holders and suspend lambdas down to
 * UserScreenContent, UserListSection and the sheet. Those child composables write straight into
 * the shared MutableState objects. The repositories are reached only through the functions in
 * UserScreen. Every write to the user list re-runs the filter effect, which keeps filteredUsers,
 * the list actually shown, in step with it. Save and delete run their checks in a set order, then
 * reset the form and reload the data.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.SnackbarHost
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.delay
import snr.keikopos.global.CommonCompactButton
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonDivider
import snr.keikopos.global.CommonUiDimens
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarData
import snr.keikopos.global.CustomToastSnackbar

@Composable
fun UserScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a State and passed down unread, so each child reads the current width class itself
    // through readWideScreen or .value.
    val isWideScreen = AppState.isWideScreenState()
    // One host serves every message on the screen; the host in UserScreenContent draws them with
    // the level stored in toastLevel, so each code path writes the level before it shows its text.
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    BackHandler { onBack() }

    // Both repositories come from the switcher on each composition, so the lambdas below always
    // use whichever repository the switcher holds at that moment.
    val userRepo = repositorySwitcher.userRepository
    val hakAksesRepo = repositorySwitcher.hakAksesRepository

    // Holds the full list of active users from the last load; deleteUser counts it and
    // checkExisting searches it.
    val listUsers = remember { mutableStateOf<List<UsersModel>>(emptyList()) }
    val listHakAkses = remember { mutableStateOf<List<HakAksesModel>>(emptyList()) }

    // What the list UI actually shows; only the filter effect below writes it, so it is empty
    // until the first load and filter pass have run.
    val filteredUsers = remember { mutableStateOf<List<UsersModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }

    // Working copy of the form; the same four-empty-string model is written back whenever the form
    // is reset after save, delete or cancel.
    val userItem = remember { mutableStateOf(UsersModel("", "", "", "")) }
    // True once an existing user is loaded; it keeps the row's id on save, locks the user id field
    // and shows the delete button.
    val isEdit = remember { mutableStateOf(false) }

    val showListDialog = remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the list sheet open straight to full height, with no half-open
    // step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Drives the loading and disabled states of the action buttons while a save or delete is
    // running.
    val isProcessing = remember { mutableStateOf(false) }

    val focusUserID = remember { FocusRequester() }
    val focusUserName = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }

    // Loads users first, then access levels; if the user call throws, the access-level call is
    // skipped and the error is only printed, so both lists keep their old values.
    val loadData = suspend {
        try {
            writeListUsers(listUsers, userRepo.getActiveUsers())
            writeListHakAkses(listHakAkses, hakAksesRepo.getAllHakAkses())
        } catch (e: Exception) { println("Error loading Users: ${e.message}") }
    }

    // Filter Logic
    LaunchedEffect(readSearchText(searchText), readListUsers(listUsers)) {
        // A blank query shows everyone sorted by user id. Otherwise the query must appear in the
        // user id or username, ignoring case, and the matches are sorted by username. For example,
        // "ad" matches user id "ADM01" and username "Adi".
        val filtered = if (readSearchText(searchText).isBlank()) {
            readListUsers(listUsers).sortedBy { it.userId }
        } else readListUsers(listUsers).filter { it.userId.contains(readSearchText(searchText), true) || it.userName.contains(readSearchText(searchText), true) }
            .sortedBy { it.userName }

        writeFilteredUsers(filteredUsers, filtered)
    }

    // Runs its checks in order: a valid session, a user id, a username, then a level. The first
    // one that fails shows a warning and stops. The warning's showSnackbar suspends this lambda
    // until the message is dismissed.
    val saveUser: suspend () -> Unit = {
        try {
            val currentUserId = sessionManager.userId
            if (currentUserId.isNullOrEmpty()) {
                writeToastLevel(toastLevel, ToastLevel.Warning)
                snackbarHostState.showSnackbar("Sesi tidak valid")
            } else if (readUserItem(userItem).userId.isBlank()) {
                writeToastLevel(toastLevel, ToastLevel.Warning)
                snackbarHostState.showSnackbar("User id tidak boleh kosong")
            } else if (readUserItem(userItem).userName.isBlank()) {
                writeToastLevel(toastLevel, ToastLevel.Warning)
                snackbarHostState.showSnackbar("Username tidak boleh kosong")
            } else if (readUserItem(userItem).level.isNullOrBlank()) {
                writeToastLevel(toastLevel, ToastLevel.Warning)
                snackbarHostState.showSnackbar("Pilih Level Akses")
            } else {
                writeProcessing(isProcessing, true)
                // In edit mode the loaded row's id is kept, so the repository updates that row; a
                // new user gets a fresh random UUID string.
                val newId = if (readIsEdit(isEdit)) readUserItem(userItem).id else UUID.randomUUID().toString()
                val finalItem = readUserItem(userItem).copy(id = newId)
                userRepo.saveUser(finalItem)
                // The upload is started in the screen's scope and not awaited, so the form resets
                // without waiting for the sync.
                scope.launchMasterUpload(userRepo::uploadUnsynced)

                writeToastLevel(toastLevel, ToastLevel.Success)
                // Copies the edit flag before the reset two lines down; the launched snackbar
                // reads this copy, so editing "abc" still reports an update even though isEdit is
                // false by then.
                val savedAsEdit = mutableStateOf(readIsEdit(isEdit))
                // Launched on its own because showSnackbar suspends until the message is
                // dismissed; awaiting it here would delay the reset and reload.
                scope.launch { saveUserSuccessSnackbar(snackbarHostState, savedAsEdit) }
                writeIsEdit(isEdit, false)
                writeUserItem(userItem, UsersModel("", "", "", ""))
                // Reloading writes listUsers, which re-runs the filter effect, so the saved user
                // shows up in the list.
                loadData()

                // Hanya fokus ke ID jika ada keyboard fisik
                if (AppState.isHardwareKeyboardAvailable()) {
                    focusUserID.requestFocus()
                }
                scope.launch { afterSaveUserRequest() }
            }
        } catch (e: Exception) {
            // A failing save shows the error inline, so the finally block, and with it the
            // processing flag, waits until this snackbar is dismissed.
            writeToastLevel(toastLevel, ToastLevel.Danger)
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            // Also runs after the validation branches, where it only writes false over a flag that
            // was never set.
            writeProcessing(isProcessing, false)
        }
    }

    // Does nothing unless an existing user is loaded; the button that calls it is shown only in
    // edit mode.
    val deleteUser = suspend {
        if (readIsEdit(isEdit)) {
            // Refuses to delete the last loaded active user. With one user in listUsers the
            // warning branch runs, and with two the selected row is deleted.
            if (readListUsers(listUsers).size > 1) {
                try {
                    writeProcessing(isProcessing, true)
                    userRepo.deleteUser(readUserItem(userItem).id)
                    scope.launchMasterUpload(userRepo::uploadUnsynced)

                    writeToastLevel(toastLevel, ToastLevel.Success)
                    // Launched separately, unlike the save errors, so the processing flag clears
                    // right away without waiting for the snackbar.
                    scope.launch { deleteSuccessSnackbar(snackbarHostState) }

                    writeIsEdit(isEdit, false)
                    writeUserItem(userItem, UsersModel("", "", "", ""))
                    loadData()

                    if (AppState.isHardwareKeyboardAvailable()) { focusUserID.requestFocus() }
                    scope.launch { afterDeleteUserRequest() }

                } catch (e: Exception) {
                    writeToastLevel(toastLevel, ToastLevel.Danger)
                    // Also launched separately, so after a failed delete the buttons come back
                    // while the error is still on screen.
                    scope.launch { deleteErrorSnackbar(snackbarHostState, e) }
                } finally { writeProcessing(isProcessing, false) }

            } else {
                writeToastLevel(toastLevel, ToastLevel.Warning)
                scope.launch { deleteWarningSnackbar(snackbarHostState) }
            }
        }
    }

    // Runs only in add mode with a non-blank id. It looks for an exact, case-sensitive user id
    // match in the loaded list and, on a hit, loads that user and switches to edit mode.
    val checkExisting = suspend {
        if (!readIsEdit(isEdit) && readUserItem(userItem).userId.isNotBlank()) {
            val found = readListUsers(listUsers).find { it.userId == readUserItem(userItem).userId }
            if (found != null) {
                writeUserItem(userItem, found)
                writeIsEdit(isEdit, true)
            }
        }
    }

    // Keyed on Unit, so the first load and the initial focus happen once when the screen enters
    // composition.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) { focusUserID.requestFocus() }
    }

    // --- DIALOG USER SELECTION ---
    if (readShowListDialog(showListDialog)) {
        // show is fixed to true because the enclosing if already decides whether the sheet exists;
        // dismissing it clears the flag, which removes it.
        CommonResponsiveSheet(
            show = true,
            onDismiss = { writeShowListDialog(showListDialog, false) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            maxHeightFraction = 0.9f
        ) {
            // The sheet gets the same state holders as the form, so choosing a user there fills
            // the form and closes the sheet.
            UserScreenSheetContent(
                showListDialog = showListDialog,
                isWideScreen = isWideScreen,
                searchText = searchText,
                filteredUsers = filteredUsers,
                userItem = userItem,
                isEdit = isEdit
            )
        }
    }

    // --- MAIN LAYOUT ---
    Column(modifier = Modifier
        .fillMaxSize()
        .onKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown && (event.key == Key.Escape || event.key == Key.Back)) {
                onBack()
                true
            } else {
                false
            }
        }
    ) {
        CommonTopAppBar("Data User", "kelola data pengguna aplikasi/kasir", onBack = onBack)
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            // All state is passed down by reference; the content writes userItem, isEdit,
            // searchText and showListDialog directly, and calls the lambdas above for save, delete
            // and lookup.
            UserScreenContent(
                snackbarHostState = snackbarHostState,
                isWideScreen = isWideScreen,
                focusUserID = focusUserID,
                scope = scope,
                checkExisting = checkExisting,
                focusUserName = focusUserName,
                focusPassword = focusPassword,
                saveUser = saveUser,
                deleteUser = deleteUser,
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
    }
}

/**
 * Picks the badge background for a user's level by exact string match against the constants below;
 * a null or unknown level falls back to surfaceVariant.
 */
private fun UsersModel.getLevelColor(scheme: ColorScheme): Color {
    return when (this.level) {
        Del_UserLevel.adminEng -> scheme.tertiaryContainer // Warna berbeda untuk Admin
        Del_UserLevel.cashierEng -> scheme.secondaryContainer
        Del_UserLevel.waiterEng -> scheme.primaryContainer
        else -> scheme.surfaceVariant
    }
}

@Composable
private fun UserListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    userItem: MutableState<UsersModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        // --- Header dan Pencarian ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This check uses CommonUiDimens rather than the isWideScreen state passed in, which
            // is only used for the search field width below.
            if (CommonUiDimens.isWideScreen())
                Text(
                    text = "Daftar User",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            // Each keystroke writes searchText, which re-runs the filter effect in UserScreen.
            CommonCompactOutlinedInput(
                value = searchText.value, onValueChange = { searchText.value = it },
                label = "Cari", placeholder = "User id atau nama...",
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Cari User") },
                modifier = Modifier.width(if (isWideScreen.value) 200.dp else 150.dp)
            )
        }
        Spacer(Modifier.height(16.dp))

        // --- Judul Kolom ---
        val headerTextStyle = MaterialTheme.typography.bodySmall
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 1, 1.5 and 1 plus a fixed 48 dp action column match the row layout below, so
            // headers and cells line up.
            Text("User id", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = headerTextStyle)
            Text("Username", modifier = Modifier.weight(1.5f), fontWeight = FontWeight.Bold, style = headerTextStyle) // Berikan bobot lebih
            Text("Level", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = headerTextStyle)
            Text("Aksi", modifier = Modifier.width(48.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = headerTextStyle)
        }
        HorizontalDivider()

        // --- DAFTAR ITEM ---
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // User ids serve as LazyColumn item keys, and Compose requires keys to be unique, so
            // the shown list must not hold two users with the same id.
            itemsIndexed(filteredUsers.value, key = { index, user -> user.userId }) { index, user ->
                val rowBackgroundColor = if (index % 2 == 1) CommonUiDimens.ZebraStripeColor else MaterialTheme.colorScheme.surface
                val textStyle = MaterialTheme.typography.bodySmall

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(rowBackgroundColor)
                        .padding(vertical = 4.dp), // Padding vertikal per item
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 1. ID User
                    Box(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                        Text(user.userId, style = textStyle)
                    }
                    // 2. Username
                    Box(modifier = Modifier.weight(1.5f).padding(horizontal = 4.dp)) {
                        Text(user.userName, style = textStyle)
                    }
                    // 3. Level (dengan warna)
                    Box(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(user.getLevelColor(MaterialTheme.colorScheme))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                        ) {
                            // The text colour comes from contentColorFor on the same badge colour,
                            // so it pairs with the container chosen by getLevelColor.
                            Text(
                                user.level.orEmpty(),
                                style = MaterialTheme.typography.labelSmall,
                                color = contentColorFor(user.getLevelColor(MaterialTheme.colorScheme))
                            )
                        }
                    }
                    // 4. Aksi (Ubah)
                    Box(modifier = Modifier.width(48.dp).padding(horizontal = 4.dp), contentAlignment = Alignment.Center) {
                        // Loads this user into the form in edit mode and closes the sheet; on a
                        // wide screen the flag is already false.
                        IconButton(
                            onClick = { userItem.value = user; isEdit.value = true; showListDialog.value = false },
                            modifier = Modifier.size(32.dp)
                        ) {
                            Icon(Icons.Default.Edit, "Ubah User", modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                CommonDivider()
            }
        }
    }
}

@Composable
private fun ColumnScope.UserScreenSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    userItem: MutableState<UsersModel>,
    isEdit: MutableState<Boolean>
) {
    // Title row with a close button, followed by the same list used beside the form on wide
    // screens.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Daftar User",
                style = MaterialTheme.typography.titleLarge
            )
            // Closing clears the flag that UserScreen uses to decide whether the sheet is
            // composed.
            IconButton(
                onClick = {
                    setShowListDialogValue(showListDialog, false)
                },
                content = {
                    Icon(Icons.Default.Close, "Close")
                }
            )
        }
        Spacer(Modifier.height(16.dp))

        UserListSection(
            isWideScreen = isWideScreen,
            searchText = searchText,
            filteredUsers = filteredUsers,
            userItem = userItem,
            isEdit = isEdit,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * Shown as the user id field's trailing icon on narrow screens; tapping it opens the user list
 * sheet.
 */
@Composable
private fun AddUserButton(
    showListDialog: MutableState<Boolean>
) {
    IconButton(
        onClick = {
            setShowListDialogValue(showListDialog, true)
        },
        content = {
            Icon(Icons.Default.PersonAdd, contentDescription = "Add User")
        }
    )
}

/**
 * Starts the existing-user lookup in a coroutine and moves focus to username at once, so focus
 * changes before the lookup has finished.
 */
private fun KeyboardActionScope.OnDoneKeyboardAction(
    scope: CoroutineScope,
    focusUserName: androidx.compose.ui.focus.FocusRequester,
    checkExisting: suspend () -> Unit
) {
    scope.launch {
        checkExisting()
    }
    focusUserName.requestFocus()
}

/**
 * Replaces only the username in the form model, keeping every other field.
 */
private fun UpdateUserName(
    userItem: MutableState<UsersModel>,
    it: String
) {
    setUserItemValue(
        userItem,
        userItemValue(userItem).copy(userName = it)
    )
}

// Private helpers of the UserScreen file: text field callbacks, the focus and save
// actions, the level dropdown, the form reset and the toast snackbar host.
// Members used here but declared elsewhere in the file:
//   private fun readExpanded(isExpanded: MutableState<Boolean>): Boolean
//   private fun writeExpanded(isExpanded: MutableState<Boolean>, value: Boolean)
//   private fun toastLevelOf(toastLevel: MutableState<ToastLevel>): ToastLevel
//   private fun hakAksesListOf(listHakAkses: MutableState<List<HakAksesModel>>): List<HakAksesModel>
//   private fun userItemOf(userItem: MutableState<UsersModel>): UsersModel
//   fun setUserItem(userItem: MutableState<UsersModel>, model: UsersModel)
//   fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean)
private fun onNoHpChanged(userItem: MutableState<UsersModel>, text: String) {
    // Replaces only the phone number; the field shows an empty string when noHP is null.
    setUserItem(userItem, userItemOf(userItem).copy(noHP = text))
}

/**
 * Moves focus from the phone field to the password field on the keyboard's Next action.
 */
private fun requestPasswordFocus(focusPassword: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusPassword.requestFocus()
}

/**
 * Done on the password field starts the same save as the save button.
 */
private fun onSaveAction(scope: CoroutineScope, saveUser: suspend () -> Unit, keyboardScope: KeyboardActionScope) {
    scope.launch { saveUser() }
}

private fun onPasswordChanged(userItem: MutableState<UsersModel>, text: String) {
    setUserItem(userItem, userItemOf(userItem).copy(password = text))
}

// The requested state is ignored; the menu simply flips.
private fun toggleExpanded(isExpanded: MutableState<Boolean>, value: Boolean) {
    writeExpanded(isExpanded, !readExpanded(isExpanded))
}

/**
 * The same reset as after a save: leave edit mode, clear the form, and refocus the user id only
 * when a hardware keyboard is present.
 */
private fun resetUserForm(focusUserID: FocusRequester, isEdit: MutableState<Boolean>, userItem: MutableState<UsersModel>) {
    setIsEdit(isEdit, false)
    setUserItem(userItem, UsersModel("", "", "", ""))

    if (AppState.isHardwareKeyboardAvailable()) {
        focusUserID.requestFocus()
    }
}

@Composable
private fun ExposedDropdownMenuBoxScope.HakAksesDropdown(
    userItem: MutableState<UsersModel>,
    isExpanded: MutableState<Boolean>,
    listHakAkses: MutableState<List<HakAksesModel>>,
) {
    // Read-only anchor, so the level can be set only by choosing a menu item; the empty
    // onValueChange ignores typing.
    OutlinedTextField(
        value = userItemOf(userItem).level.orEmpty(),
        onValueChange = {},
        readOnly = true,
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
        shape = RoundedCornerShape(12.dp),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = readExpanded(isExpanded)) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
        ),
    )
    ExposedDropdownMenu(
        expanded = readExpanded(isExpanded),
        onDismissRequest = remember { { writeExpanded(isExpanded, false) } },
        content = {
            hakAksesListOf(listHakAkses).forEach { item ->
                val rememberedValue = remember(item) {
                    {
                        // Only the level string is copied from the access-level record into the
                        // user.
                        setUserItem(userItem, userItemOf(userItem).copy(level = item.level))
                        writeExpanded(isExpanded, false)
                    }
                }
                DropdownMenuItem(
                    text = { Text(item.level) },
                    onClick = rememberedValue,
                )
            }
        },
    )
}

@Composable
private fun ToastSnackbar(
    toastLevel: MutableState<ToastLevel>,
    snackbarData: SnackbarData,
) {
    // Reads toastLevel when the snackbar composes, which is why each path writes the level before
    // calling showSnackbar.
    CustomToastSnackbar(snackbarData, toastLevelOf(toastLevel))
}

/**
 * Called from the save button inside scope.launch; it only runs saveUser in that coroutine.
 */
internal suspend fun CoroutineScope.saveUserOnSimpanClick(saveUser: suspend () -> Unit) {
    saveUser()
}

internal suspend fun CoroutineScope.unusedSaveUserAction(saveUser: suspend () -> Unit) {
    saveUser()
}

/**
 * Called from the delete button inside scope.launch; it only runs deleteUser.
 */
internal suspend fun CoroutineScope.deleteUserAction(deleteUser: suspend () -> Unit) {
    deleteUser()
}

// State readers and writers the pieces of this file call; each reads or writes one state value.
private fun readListUsers(listUsers: MutableState<List<UsersModel>>): List<UsersModel> = listUsers.value
private fun writeListUsers(listUsers: MutableState<List<UsersModel>>, list: List<UsersModel>) { listUsers.value = list }
private fun writeListHakAkses(listHakAkses: MutableState<List<HakAksesModel>>, list: List<HakAksesModel>) { listHakAkses.value = list }
private fun hakAksesListOf(listHakAkses: MutableState<List<HakAksesModel>>): List<HakAksesModel> = listHakAkses.value
private fun writeFilteredUsers(filteredUsers: MutableState<List<UsersModel>>, list: List<UsersModel>) { filteredUsers.value = list }
private fun readSearchText(searchText: MutableState<String>): String = searchText.value
private fun writeToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }
private fun toastLevelOf(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value
private fun readUserItem(userItem: MutableState<UsersModel>): UsersModel = userItem.value
private fun userItemOf(userItem: MutableState<UsersModel>): UsersModel = userItem.value
private fun userItemValue(userItem: MutableState<UsersModel>): UsersModel = userItem.value
private fun writeUserItem(userItem: MutableState<UsersModel>, model: UsersModel) { userItem.value = model }
private fun setUserItem(userItem: MutableState<UsersModel>, model: UsersModel) { userItem.value = model }
private fun setUserItemValue(userItem: MutableState<UsersModel>, model: UsersModel) { userItem.value = model }
private fun readIsEdit(isEdit: MutableState<Boolean>): Boolean = isEdit.value
private fun writeIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
private fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
private fun writeProcessing(isProcessing: MutableState<Boolean>, value: Boolean) { isProcessing.value = value }
private fun readShowListDialog(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value
private fun writeShowListDialog(showListDialog: MutableState<Boolean>, value: Boolean) { showListDialog.value = value }
private fun setShowListDialogValue(showListDialog: MutableState<Boolean>, value: Boolean) { showListDialog.value = value }
private fun readWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value
private fun readExpanded(isExpanded: MutableState<Boolean>): Boolean = isExpanded.value
private fun writeExpanded(isExpanded: MutableState<Boolean>, value: Boolean) { isExpanded.value = value }

/** Level names that get their own badge colour in the user list. */
private object Del_UserLevel {
    /**
     * getLevelColor compares against these with plain equality, so a level must match exactly,
     * including case, to get a colour.
     */
    const val adminEng = "Admin"
    const val cashierEng = "Cashier"
    const val waiterEng = "Waiter"
}

private suspend fun saveUserSuccessSnackbar(snackbarHostState: SnackbarHostState, isEdit: MutableState<Boolean>) {
    // Reads the flag copy made in saveUser, so the text matches the mode at save time, not the
    // reset mode.
    snackbarHostState.showSnackbar(if (readIsEdit(isEdit)) "User diperbarui" else "User baru ditambahkan")
}

private suspend fun deleteSuccessSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("User dihapus")
}

private suspend fun deleteErrorSnackbar(snackbarHostState: SnackbarHostState, e: Exception) {
    snackbarHostState.showSnackbar("Error Delete: ${e.message}")
}

private suspend fun deleteWarningSnackbar(snackbarHostState: SnackbarHostState) {
    // Shown when deleteUser finds only one loaded active user.
    snackbarHostState.showSnackbar("Hanya ada 1 User. Tidak bisa dihapus.")
}

private suspend fun afterSaveUserRequest() {
    delay(3000)
}

private suspend fun afterDeleteUserRequest() {
    delay(3000)
}

/**
 * Form (user id, username, no HP, password, level) and, on a wide screen, the user list beside it
 * (45/55); the snackbars show at the bottom. The id's Next loads an existing user with that id;
 * arrow-down or F5 there opens the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun UserScreenContent(
    snackbarHostState: SnackbarHostState,
    isWideScreen: State<Boolean>,
    focusUserID: FocusRequester,
    scope: CoroutineScope,
    checkExisting: suspend () -> Unit,
    focusUserName: FocusRequester,
    focusPassword: FocusRequester,
    saveUser: suspend () -> Unit,
    deleteUser: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    userItem: MutableState<UsersModel>,
    showListDialog: MutableState<Boolean>,
    listHakAkses: MutableState<List<HakAksesModel>>,
    isProcessing: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    toastLevel: MutableState<ToastLevel>
) {
    // Declared here, not in UserScreen, because only the username and phone fields in this form
    // use it.
    val focusNoHP = remember { FocusRequester() }
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // --- AREA INPUT (Bagian Kiri) ---
            val scrollState = rememberScrollState()

            // On a wide screen the form takes 45% of the width and the list 55%; on a narrow
            // screen the form takes the whole row. It scrolls so the buttons stay reachable on
            // short screens.
            Column(
                modifier = Modifier
                    .weight(if (readWideScreen(isWideScreen)) 0.45f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title, the save button's text and icon, and the delete button all follow
                // isEdit.
                Text(
                    text = if (isEdit.value) "Edit User" else "Tambah User Baru",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp),
                    color = MaterialTheme.colorScheme.primary
                )

                // 1. User ID Field
                CommonCompactOutlinedInput(
                    value = userItem.value.userId,
                    onValueChange = { writeUserItem(userItem, userItem.value.copy(userId = it)) },
                    label = "User id",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusUserID)
                        .onKeyEvent{ event ->
                            if (event.type == KeyEventType.KeyDown) {
                                // Arrow-down opens the list and consumes the key; any other
                                // key-down goes to ShowListF5KeyHandler, whose result decides
                                // whether the event is consumed.
                                when (event.key) {
                                    Key.DirectionDown -> {
                                        showListDialog.value = true
                                        true
                                    }
                                    else -> ShowListF5KeyHandler(showListDialog)(event)
                                }
                            } else false
                        },
                    enabled = !isEdit.value,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { OnDoneKeyboardAction(scope, focusUserName, checkExisting) }),
                    // Tombol daftar hanya muncul di layar sempit
                    trailingIcon = if (!readWideScreen(isWideScreen)) {
                        { AddUserButton(showListDialog) }
                    } else null
                )

                Spacer(modifier = Modifier.height(8.dp))

                // 2. Username
                CommonCompactOutlinedInput(
                    value = userItem.value.userName,
                    onValueChange = { UpdateUserName(userItem, it) },
                    label = "Username",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusUserName),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNoHP.requestFocus() })
                )

                Spacer(modifier = Modifier.height(8.dp))
                // Phone keyboard type; its Next moves focus to the password field.
                CommonCompactOutlinedInput(
                    value = userItem.value.noHP.orEmpty(),
                    onValueChange = { onNoHpChanged(userItem, it) },
                    label = "No HP",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusNoHP),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { requestPasswordFocus(focusPassword, this) })
                )

                Spacer(modifier = Modifier.height(8.dp))
                // 3. Password
                CommonCompactOutlinedInput(
                    value = userItem.value.password,
                    onValueChange = { onPasswordChanged(userItem, it) },
                    label = "Password",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusPassword),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSaveAction(scope, saveUser, this) }),
                    visualTransformation = PasswordVisualTransformation()
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Dropdown Level Akses
                Text(text = "Level Akses", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                // Local to the form, so the menu closes whenever this composable leaves the
                // composition.
                val isExpanded = remember { mutableStateOf(false) }

                ExposedDropdownMenuBox(
                    expanded = readExpanded(isExpanded),
                    onExpandedChange = { toggleExpanded(isExpanded, it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp)
                ) {
                    HakAksesDropdown(userItem, isExpanded, listHakAkses)
                }

                Spacer(modifier = Modifier.height(24.dp))

                // Tombol Aksi (SIMPAN, BATAL)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Shows loading while processing but is not disabled, so each tap still
                    // launches another saveUser.
                    CommonCompactButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = {
                            scope.launch { saveUserOnSimpanClick(saveUser) }
                        },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        isLoading = isProcessing.value
                    )
                    // Disabled while processing, so the form cannot be cleared in the middle of a
                    // save or delete.
                    CommonCompactButton(
                        text = "BATAL",
                        onClick = { resetUserForm(focusUserID, isEdit, userItem) },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        enabled = !isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error
                    )
                }
                // Delete appears only in edit mode, meaning an existing user is loaded.
                if (isEdit.value) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CommonCompactButton(
                        text = "HAPUS",
                        onClick = { scope.launch { deleteUserAction(deleteUser) } },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        isLoading = isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error
                    )
                }
            }

            // --- AREA LIST ---
            if (readWideScreen(isWideScreen)) {
                // The list appears beside the form only on a wide screen; a narrow screen reaches
                // it through the sheet.
                Spacer(modifier = Modifier.width(32.dp))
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
        // Drawn inside the Box after the Row, so messages float over the form and list at the
        // bottom centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
        ) { data ->
            ToastSnackbar(toastLevel, data)
        }
    }
}
