package snr.keikopos.feature.master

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

@Composable
fun UserScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    BackHandler { onBack() }

    val userRepo = repositorySwitcher.userRepository
    val hakAksesRepo = repositorySwitcher.hakAksesRepository

    val listUsers = remember { mutableStateOf<List<UsersModel>>(emptyList()) }
    val listHakAkses = remember { mutableStateOf<List<HakAksesModel>>(emptyList()) }

    val filteredUsers = remember { mutableStateOf<List<UsersModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }

    val userItem = remember { mutableStateOf(UsersModel("", "", "", "")) }
    val isEdit = remember { mutableStateOf(false) }

    val showListDialog = remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val isProcessing = remember { mutableStateOf(false) }

    val focusUserID = remember { FocusRequester() }
    val focusUserName = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }

    // Failures are only printed, so the lists keep their previous contents; users are written
    // before access levels, so an error on the second call leaves fresh users beside stale levels.
    val loadData = suspend {
        try {
            writeListUsers(listUsers, userRepo.getActiveUsers())
            writeListHakAkses(listHakAkses, hakAksesRepo.getAllHakAkses())
        } catch (e: Exception) { println("Error loading Users: ${e.message}") }
    }

    // Filter Logic
    LaunchedEffect(readSearchText(searchText), readListUsers(listUsers)) {
        // A blank search shows every user ordered by id; otherwise the match is case-insensitive
        // on id or name and the result is ordered by name.
        val filtered = if (readSearchText(searchText).isBlank()) {
            readListUsers(listUsers).sortedBy { it.userId }
        } else readListUsers(listUsers).filter { it.userId.contains(readSearchText(searchText), true) || it.userName.contains(readSearchText(searchText), true) }
            .sortedBy { it.userName }

        writeFilteredUsers(filteredUsers, filtered)
    }

    val saveUser: suspend () -> Unit = {
        try {
            val currentUserId = sessionManager.userId
            // Saving requires a logged-in session id; the checks run in order and only the first
            // failing one is shown.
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
                // The processing flag is set only after validation passes; the finally block
                // clears it on every path, including the warning paths.
                writeProcessing(isProcessing, true)
                // A new UUID is minted only when adding; editing keeps the loaded id so the
                // repository overwrites the same record instead of creating a duplicate.
                val newId = if (readIsEdit(isEdit)) readUserItem(userItem).id else UUID.randomUUID().toString()
                val finalItem = readUserItem(userItem).copy(id = newId)
                userRepo.saveUser(finalItem)

                writeToastLevel(toastLevel, ToastLevel.Success)
                // The success snackbar is launched separately because showSnackbar suspends until
                // dismissed, which would otherwise delay the form reset and reload below.
                scope.launch { saveUserSuccessSnackbar(snackbarHostState, isEdit) }
                // The form is reset before reloading, so the next entry starts as a new user.
                writeIsEdit(isEdit, false)
                writeUserItem(userItem, UsersModel("", "", "", ""))
                loadData()

                // Hanya fokus ke ID jika ada keyboard fisik
                if (AppState.isHardwareKeyboardAvailable()) {
                    focusUserID.requestFocus()
                }
                scope.launch { afterSaveUserRequest() }
            }
        } catch (e: Exception) {
            writeToastLevel(toastLevel, ToastLevel.Danger)
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            writeProcessing(isProcessing, false)
        }
    }

    val deleteUser = suspend {
        // Does nothing unless a record is loaded for editing; a fresh, unsaved form has no id to
        // delete.
        if (readIsEdit(isEdit)) {
            // Deletion is refused while only one active user remains, so the list of active users
            // can never be emptied from this screen.
            if (readListUsers(listUsers).size > 1) {
                try {
                    writeProcessing(isProcessing, true)
                    userRepo.deleteUser(readUserItem(userItem).id)

                    writeToastLevel(toastLevel, ToastLevel.Success)
                    // Launched separately so the reset and reload are not held up while the
                    // snackbar is shown.
                    scope.launch { deleteSuccessSnackbar(snackbarHostState) }

                    writeIsEdit(isEdit, false)
                    writeUserItem(userItem, UsersModel("", "", "", ""))
                    loadData()

                    if (AppState.isHardwareKeyboardAvailable()) { focusUserID.requestFocus() }
                    scope.launch { afterDeleteUserRequest() }

                } catch (e: Exception) {
                    writeToastLevel(toastLevel, ToastLevel.Danger)
                    scope.launch { deleteErrorSnackbar(snackbarHostState, e) }
                } finally { writeProcessing(isProcessing, false) }

            } else {
                writeToastLevel(toastLevel, ToastLevel.Warning)
                scope.launch { deleteWarningSnackbar(snackbarHostState) }
            }
        }
    }

    val checkExisting = suspend {
        // Runs only for a new entry with a typed user id: an exact, case-sensitive match switches
        // the form into edit mode with the stored record, so saving updates it rather than adding
        // a second user with the same id.
        if (!readIsEdit(isEdit) && readUserItem(userItem).userId.isNotBlank()) {
            val found = readListUsers(listUsers).find { it.userId == readUserItem(userItem).userId }
            if (found != null) {
                writeUserItem(userItem, found)
                writeIsEdit(isEdit, true)
            }
        }
    }

    // Runs once when the screen enters composition: loads both lists, then focuses the id field
    // only when a physical keyboard is present.
    LaunchedEffect(Unit) {
        loadData()
        if (AppState.isHardwareKeyboardAvailable()) { focusUserID.requestFocus() }
    }

    // --- DIALOG USER SELECTION ---
    if (readShowListDialog(showListDialog)) {
        CommonResponsiveSheet(
            show = true,
            onDismiss = { writeShowListDialog(showListDialog, false) },
            sheetState = sheetState,
            isWideScreen = readWideScreen(isWideScreen),
            maxHeightFraction = 0.9f
        ) {
            UserListSheetContent(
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
