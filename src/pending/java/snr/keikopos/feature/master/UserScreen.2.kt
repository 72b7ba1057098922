/*
 * Shows a user master screen that loads users from the database, filters them by username with a
 * debounced search, and adds or edits a user through a dialog form. All state lives in remembered
 * Compose variables. listUsers is the loaded source, filteredUsers holds the search result, and
 * listHakAkses feeds the form's access dropdown. The top bar switches between a search bar and a
 * normal bar on isExpanded. The normal bar's action opens the form in add mode while access rights
 * load in the background. Saving runs on IO, writes through usersDao, reloads the list and only
 * then closes the dialog, with isProcessing blocking a second submission.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.window.core.layout.WindowWidthSizeClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel

/**
 * clearFocus is called before the add form opens. onMenuClick is handed to the normal top bar, and
 * modifier is applied to whichever top bar is currently shown.
 */
@Composable
fun UserScreen(
    padding: PaddingValues,
    clearFocus: () -> Unit,
    onMenuClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched from this scope, the access-rights load and the save, are cancelled if
    // UserScreen leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    // While true, the search bar is shown and the search effect below filters. While false, that
    // effect does nothing and the normal bar is shown.
    var isExpanded by remember { mutableStateOf(false) } // Untuk bisa dibuka dan ditutup bertingkat
    // rememberUpdatedState keeps the latest width class across recompositions. Only the COMPACT
    // width counts as narrow.
    val isWideScreen by rememberUpdatedState(
        currentWindowAdaptiveInfo().windowSizeClass.windowWidthSizeClass != WindowWidthSizeClass.COMPACT
    ) // Untuk mendeteksi layar lebar
    // Null means no toast. The save handler sets a success or error level once the write finishes
    // or fails.
    var toastLevel by remember { mutableStateOf<ToastLevel?>(null) } // Untuk menampilkan Toast

    // Every search reads this list, never filteredUsers. So narrowing a query and then widening it
    // again finds the dropped users again.
    var listUsers by remember { mutableStateOf<List<UsersModel>>(emptyList()) } // 1. Untuk menampung semua hasil dari database
    var filteredUsers by remember { mutableStateOf<List<UsersModel>>(emptyList()) } // Untuk menampung data hasil filter pencarian
    // Starts empty and is filled only when the top bar's add action runs, so the dialog can render
    // before its options arrive.
    var listHakAkses by remember { mutableStateOf<List<HakAksesModel>>(emptyList()) } // Untuk menampung semua hak akses dari database

    // Muat daftar pengguna dari database saat layar pertama kali dibuka
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the screen enters composition. The DAO read runs
        // on IO and the assignment returns to the effect's own context.
        listUsers = withContext(Dispatchers.IO) { db.usersDao().getAll() }
        // Before any search, the visible list is the whole loaded list.
        filteredUsers = listUsers
    }

    // Each change restarts the debounced search effect together with isExpanded.
    var searchText by remember { mutableStateOf("") } // Untuk menyimpan string hasil pencarian
    // Untuk menyimpan item untuk view detail user
    var userItem by remember { mutableStateOf(UsersModel()) }
    // Read inside the save coroutine to choose update or insert and to decide whether an empty
    // password keeps the stored hash. It is reset to false on add, on dismiss and after a
    // successful save.
    var isEdit by remember { mutableStateOf(false) } // Untuk mengubah mode form antara tambah dan ubah
    var showListDialog by remember { mutableStateOf(false) } // Untuk menampilkan form 'UserDialogForm'

    // The save callback returns early while this is true, so a second tap during a save starts no
    // second coroutine. The finally block clears it.
    var isProcessing by remember { mutableStateOf(false) } // 2. Cegah klik ganda (spam), sebelum prosesnya selesai

    // Fitur : Pencarian Real-Time atau searchQuery dengan LaunchedEffect Debounce (Search-as-you-type)
    LaunchedEffect(isExpanded, searchText) {
        // Keyed on both values, so a keystroke, or opening or closing the search, restarts the
        // effect and cancels any pending delay. For example, typing a, d, m quickly leaves only
        // the run for "adm" to finish its wait.
        if (isExpanded) {
            if (searchText.isEmpty()) {
                // An empty query shows the whole list without delay. The list is only refreshed
                // while the search bar is open.
                filteredUsers = listUsers
            } else {
                // Waits 300 ms before filtering. A new keystroke changes searchText, which cancels
                // this effect while it waits, so only the last pause in typing runs the filter.
                delay(300)
                // Pemfilteran string dijalankan di Dispatchers.Default, thread pool untuk beban kerja intensif CPU.
                val result = withContext(Dispatchers.Default) {
                    // For example, the query "AD" keeps the usernames admin and Bad but drops
                    // kasir, because contains ignores letter case here.
                    listUsers.filter {
                        // A user with a null username never matches any non-empty query.
                        it.username?.contains(searchText, ignoreCase = true) == true
                    }
                }
                filteredUsers = result
            }
        }
    }

    // Untuk mengintegrasikan TopBarSearch
    if (isExpanded) {
        // Each keystroke writes searchText, which restarts the debounced effect above.
        TopBarSearch(
            modifier = modifier,
            value = searchText,
            onValueChange = { searchText = it },
            placeholder = "Cari Pengguna...",
            onClose = {
                searchText = "" // Otomatis pemicu LaunchedEffect untuk reset listUsers
                filteredUsers = emptyList() // Kosongkan listUsers
                isExpanded = false // Kembali ke TopBar biasa
            }
        )
    } else {
        // The action opens an empty form in add mode. isEdit is set to false and userItem to a
        // fresh UsersModel before the dialog flag is set.
        TopBar(
            modifier = modifier,
            title = "Pengguna",
            onMenuClick = onMenuClick,
            onActionClick = {
                clearFocus()
                isEdit = false
                userItem = UsersModel()
                showListDialog = true

                // Panggil fungsi untuk muat data segar, tapi jangan tunggu sampai selesai (hindari freeze)
                coroutineScope.launch(Dispatchers.IO) {
                    // Access rights are loaded on IO without waiting, so the dialog opens first
                    // and may show an empty dropdown until this assignment lands.
                    listHakAkses = db.hakAksesDao().getAll()
                }
            }, // FAB untuk form dialog 'UserDialogForm'
            onSearchClick = { isExpanded = true }
        )
    }

    // 2. Dialog Form (Create & Edit)
    if (showListDialog) {
        // The dialog stays open when saving fails. Only the success path below sets showListDialog
        // to false.
        UserDialogForm(
            isEdit = isEdit,
            initialUser = userItem,
            listHakAkses = listHakAkses,
            onDismiss = {
                filteredUsers = listUsers
                showListDialog = false
                userItem = UsersModel()
                isEdit = false
            }
        ) { user, password, hakAkses ->
            if (isProcessing) return@UserDialogForm
            // 3. Cegah klik ganda (spam), segera setelah diklik langsung ke true
            isProcessing = true

            // The coroutine starts on the main scope, so the state updates after withContext and
            // in finally run back on the UI side.
            coroutineScope.launch {
                // The try covers the whole IO block. A failure in hashing, writing or reloading
                // skips the dialog close and the success toast, and goes straight to catch.
                try { // 1. Memisahkan beban kerja sesi Dialog (Prioritas UI/Main)
                    // 3. Beban kerja File/Network (I/O)
                    withContext(Dispatchers.IO) {
                        // Username admin selalu mendapat hak akses "00", selain itu pakai pilihan dropdown.
                        val resolvedHakAkses = if (user.username?.equals(
                                other = "admin",
                                ignoreCase = true
                            ) == true
                        ) {
                            "00" // Hak akses selalu 00 untuk username super admin
                        } else {
                            // A username equal to "admin", in any letter case, always gets "00".
                            // Every other user keeps the dropdown value, whatever the form sends.
                            hakAkses // Gunakan yang dipilih dari dropdown
                        }

                        // Atur data untuk disimpan atau diperbarui
                        val dataUsers = if (isEdit) { // Untuk update
                            // copy keeps every other field of the user from the form as it was
                            // entered, and replaces only password and idHakAkses.
                            user.copy(
                                password = if (password.isNotEmpty()) {
                                    // On edit, an empty password field keeps the stored hash.
                                    // Hashing an empty string here would replace the old password.
                                    hashPassword(password)
                                } else user.password, // Jaga password lama jika tidak diisi
                                idHakAkses = resolvedHakAkses
                            )
                        } else { // Untuk create
                            // Hash password
                            val rawString = password

                            // On create, the password is always hashed, including an empty one.
                            user.copy(
                                password = hashPassword(rawString),
                                idHakAkses = resolvedHakAkses
                            )
                        }

                        // Eksekusi berdasarkan status
                        if (isEdit) { // Pengeditan
                            // The edit path calls update and the add path calls insert, both
                            // chosen by isEdit as it stands when this block runs.
                            db.usersDao().update(dataUsers)
                        } else { // Penambahan
                            // insert receives the copy with the hashed password and the resolved
                            // access right, not the raw form password.
                            db.usersDao().insert(dataUsers)
                        }

                        // The list is reloaded from the database after writing, so it matches what
                        // was stored. filteredUsers is reset to the full list, which drops any
                        // active search filter.
                        listUsers = db.usersDao().getAll()
                        filteredUsers = listUsers
                    }

                    // These fields are reset only after the save succeeds. On failure the form
                    // keeps its mode so the user can retry.
                    isEdit = false
                    // Removing the dialog here leaves userItem as it was. The next add action
                    // replaces it with a blank UsersModel before reopening.
                    showListDialog = false

                    // Reached only when the write and the reload both completed without throwing.
                    toastLevel = ToastLevel.Success("Pengguna berhasil disimpan!")

                } catch (e: Exception) {
                    // Any exception from hashing or the database ends up here. The message is
                    // shown as is and may be null.
                    toastLevel = ToastLevel.Error("Gagal menyimpan: ${e.message}")
                } finally {
                    // 4. Pastikan tombol di-set false kembali (reset) baik proses berhasil maupun gagal
                    isProcessing = false
                }
            }
        }
    }
}
