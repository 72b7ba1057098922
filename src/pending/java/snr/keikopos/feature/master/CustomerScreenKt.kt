/*
 * Renders a customer master-data form in Compose where the user fills in code, name, address,
 * region, phone, email, price type, opening balance, NPWP and a non-point flag, then saves,
 * updates or deletes the record. Every field reads from one Customer value held in state, and each
 * input's onValueChange swaps in a copy of it. saveCustomer and deleteCustomer read that value,
 * call appCustomerViewModelStore, report through the snackbar host and reset the form. Focus
 * requesters chain the fields so the keyboard Next action walks from code down to NPWP, and Done
 * on NPWP saves. The showList flag and rememberIsWideScreen decide whether the form stands alone
 * or sits beside CustomerListSection in a 45/55 split.
 */
package snr.keikopos.feature.master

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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.R
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedInput
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.ThousandSeparatorTransformation

/**
 * Private screen composable. When showList is false, BATAL calls onBack instead of clearing the
 * form, and the heading stays fixed on the "new customer" text. When showList is true on a wide
 * screen, the list section is drawn to the right of the form.
 */
@Composable
private fun CustomerScreen(
    showList: Boolean,
    onBack: () -> Unit
) {
    // Edit mode drives the heading, the UPDATE/SIMPAN label and icon, and whether HAPUS is shown.
    // Save, delete and the list-mode BATAL all reset it to false.
    var isEdit by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    // Set to true by the F2 key and by the search icon on the code field.
    var showListDialog by remember { mutableStateOf(false) }
    var filteredCustomer by remember { mutableStateOf<List<Customer>>(emptyList()) }
    // Holds every form value. Inputs replace it with copy() rather than mutating it, so each edit
    // is a new state value and triggers recomposition.
    var customerItem by remember { mutableStateOf(Customer()) }

    val context = LocalContext.current

    // One requester per field that takes part in the Next chain. Tipe Harga has none, so focus
    // skips over it when moving from Email.
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }
    val focusAlamat = remember { FocusRequester() }
    val focusRegion = remember { FocusRequester() }
    val focusTelepon = remember { FocusRequester() }
    val focusEmail = remember { FocusRequester() }
    val focusSaldoAwal = remember { FocusRequester() }
    val focusNPWP = remember { FocusRequester() }

    // Guards saveCustomer against re-entry while a save is running. It also shows the loading
    // state on SIMPAN/UPDATE and HAPUS and disables BATAL.
    var isProcessing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Read as a State through delegation, so a change in screen width recomposes the layout
    // branches below.
    val isWideScreen by rememberIsWideScreen()

    // These strings are resolved here because stringResource is composable and cannot be called
    // inside the suspend functions that show them.
    val msgSaved =  stringResource(R.string.msgprdDataSaved)
    val msgEdited = stringResource(R.string.msgprdDataEdited)
    val confirmDeleteCust = stringResource(R.string.config_DeleteProduct)
    val infoDeleted = stringResource(R.string.info_DataDeleted)
    val msgBtnDeleteFilm = stringResource(R.string.msg_BtnDelete)
    // Passed to CustomSnakBar for every snackbar. Nothing in this function reassigns it.
    var toastLevel by remember { mutableStateOf("warning")  }

    // Validates the form, then inserts or updates depending on the id, shows the result, reloads
    // the list, and clears the form back to a new entry with focus on Kode. Failures surface as a
    // snackbar instead of propagating.
    suspend fun saveCustomer() {
        val item = customerItem
        // Validation runs before the isProcessing check. showSnackbar suspends until the message
        // is dismissed or times out, so the early return only happens after the message has been
        // shown.
        if (item.kode.isEmpty() || item.nama.isEmpty()) {
            val msg = "Nama Customer dan Kode tidak boleh kosong"
            snackbarHostState.showSnackbar(msg)
            return
        }
        // A second tap or Done while a save is still in flight returns at once, so the store is
        // called only once per save.
        if (isProcessing) return
        isProcessing = true
        try {
            // The id decides the path: id 15 calls updateCustomer and shows msgEdited, while a
            // fresh Customer with id 0 calls insertCustomer and shows msgSaved.
            if (item.id != 0L) {
                appCustomerViewModelStore.updateCustomer(context, item)
                snackbarHostState.showSnackbar(msgEdited)
            } else {
                appCustomerViewModelStore.insertCustomer(context, item)
                snackbarHostState.showSnackbar(msgSaved)
            }
            // The list reload and form reset wait until the confirmation snackbar has finished,
            // because showSnackbar above suspends.
            delay(200)
            //fungsi refresh list
            getAllCustomer()
            //fungsi untuk reset form
            customerItem = Customer()

            // 1. Pindahkan fokus ke kolom pertama (jika butuh langsung input kode)
            focusKode.requestFocus()

            // 2. Turunkan state edit
            isEdit = false

        } catch (e: Exception) {
            // If the exception has no message, the Kotlin string template prints "null", so the
            // user sees "Info: null".
            snackbarHostState.showSnackbar("Info: ${e.message}")
        } finally {
            // Cleared in finally so that a failed save still re-enables the buttons.
            isProcessing = false
        }
    }

    // Uses the snackbar as a confirmation prompt. The record is deleted only if the user taps the
    // action label before the short timeout; a timeout or swipe yields Dismissed and nothing
    // changes.
    suspend fun deleteCustomer() {
        val result = snackbarHostState.showSnackbar(
            message = confirmDeleteCust,
            actionLabel = msgBtnDeleteFilm,
            duration = SnackbarDuration.Short
        )

        when (result) {
            SnackbarResult.ActionPerformed -> {
                val item = customerItem
                // Deletes whatever customerItem holds at the moment of confirmation, which is the
                // record loaded for editing.
                appCustomerViewModelStore.deleteCustomer(context, item)
                snackbarHostState.showSnackbar(infoDeleted)

                // Runs after the "deleted" snackbar has closed; the form is then reset and the
                // list reloaded.
                delay(200)
                customerItem = Customer()
                customerItem.kode = "0010"
                getAllCustomer()
                isEdit = false
            }
            SnackbarResult.Dismissed -> {
                // Dialog ditutup tanpa aksi
            }
        }
    }

    // Both values go to the scanner helpers below; only the browser path receives idScanner.
    val idScanner = "user@scanner.example"
    val codeScanner = "KodeScannerSesuai"

    //--------kondisi untuk menentukan scanner
    if (showScanner) {
        // The Boolean from KeyDown() picks the path: true uses UseAndroidDevicesScanner, false
        // uses UseWebBrowserScanner.
        val keyDown = KeyDown()
        when (showScanner) {
            true -> {
                if (keyDown) {
                    UseAndroidDevicesScanner(context, codeScanner)
                } else {
                    UseWebBrowserScanner(context, idScanner, codeScanner)
                }
            }
            else -> { }
        }
        // Launched from the composition body, so each composition that still sees showScanner as
        // true launches another one-second reset.
        scope.launch {
            delay(1000)
            showScanner = false
        }
    }

    //load data customer
    getAllCustomer()

    // UI
    Box(
        modifier = if (isWideScreen && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize()
    ) {
        // With the list shown, the row fills the screen so both sections can stretch to full
        // height. Otherwise it only pads.
        Row(modifier = if (showList) Modifier.fillMaxSize().padding(16.dp)
        else Modifier.padding(16.dp)) {

            val scrollState = rememberScrollState()

            // LEFT SECTION: FORM
            Column(
                modifier = Modifier.weight(if (isWideScreen && showList) 0.45f else 1f)
                    .then(if (showList) Modifier.fillMaxHeight() else Modifier.wrapContentHeight())
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Standalone mode always shows the "new customer" heading. List mode switches it
                // on isEdit.
                if (!showList) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Tambah Customer Baru",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))

                } else {
                    Text(
                        text = if (isEdit) "Edit Customer" else "Tambah Customer Baru",
                        modifier = Modifier.padding(bottom = 16.dp),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }

                // Baris 1: Kode
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // --- FIELD KODE ---
                    CommonCompactOutlinedInput(
                        value = customerItem.kode,
                        onValueChange = { customerItem = customerItem.copy(kode = it) },
                        label = "Kode",
                        modifier = Modifier.weight(1f).focusRequester(focusKode)
                            .onKeyEvent { event ->
                                // Buka daftar customer dari keyboard
                                if (event.type == KeyEventType.KeyDown && event.key == Key.F2) {
                                    showListDialog = true
                                    true // Event dikonsumsi
                                } else {
                                    false
                                }
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = {
                            scope.launch {
                                // 1. Siapkan Kode jika masih kosong
                                if (customerItem.kode.isEmpty()) getAutoCode()

                                // 2. Cek Database
                                val isExists = checkExisting()

                                if (!isExists) {
                                    // KODE BELUM ADA: Lanjut ke isi Nama
                                    focusNama.requestFocus()
                                }
                            }
                        }),
                        trailingIcon = {
                            Row {
                                // Setting showScanner triggers the scanner block near the top of
                                // this function on the next composition.
                                IconButton(onClick = { showScanner = true }) {
                                    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                                }
                                // The search button appears only on narrow screens, since wide
                                // screens already show the list beside the form when showList is
                                // set.
                                if (!isWideScreen) {
                                    IconButton(onClick = { showListDialog = true }) {
                                        Icon(Icons.Default.Search, contentDescription = null)
                                    }
                                }
                            }
                        }
                    )
                    // Generates a code on demand and jumps straight to Nama, without the existence
                    // check that the Next key performs.
                    CommonCompactButton(text = "AUTO",
                        onClick = {
                            scope.launch {
                                getAutoCode()
                                focusNama.requestFocus()
                            }
                        },
                        modifier = Modifier.padding(top = 8.dp),
                        icon = Icons.Default.Tag)
                }
                Spacer(modifier = Modifier.height(8.dp))

                // Baris 2: Nama Pelanggan
                CommonCompactOutlinedInput(value = customerItem.nama,
                    onValueChange = { customerItem = customerItem.copy(nama = it) },
                    label = "Nama Customer",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusAlamat.requestFocus() }))
                Spacer(modifier = Modifier.height(8.dp))

                // Baris 3: Alamat
                CommonCompactOutlinedInput(value = customerItem.alamat ?: "",
                    onValueChange = { customerItem = customerItem.copy(alamat = it) },
                    label = "Alamat",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusAlamat),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusRegion.requestFocus() }))
                Spacer(modifier = Modifier.height(8.dp))

                // Baris 4: Region dan Telepon
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    CommonCompactOutlinedInput(value = customerItem.region ?: "",
                        onValueChange = { customerItem = customerItem.copy(region = it) },
                        label = "Region",
                        modifier = Modifier.weight(1f).focusRequester(focusRegion),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusTelepon.requestFocus() }))
                    CommonCompactOutlinedInput(value = customerItem.telepon ?: "",
                        onValueChange = { customerItem = customerItem.copy(telepon = it) },
                        label = "Telepon",
                        modifier = Modifier.weight(1f).focusRequester(focusTelepon),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = {focusEmail.requestFocus() }), textAlign = TextAlign.End)
                }
                Spacer(modifier = Modifier.height(8.dp))

                // Baris 5: Email dan tipe harga
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    CommonCompactOutlinedInput(value = customerItem.email ?: "",
                        onValueChange = { customerItem = customerItem.copy(email = it) },
                        label = "Email",
                        modifier = Modifier.weight(1f).focusRequester(focusEmail),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusSaldoAwal.requestFocus() }))
                    // Tipe Harga has no focus requester, so Next from either Email or here goes to
                    // Saldo Awal. The clear icon appears only when a value exists and sets it to
                    // an empty string, not null.
                    CommonCompactOutlinedInput(value = customerItem.tipeHarga ?: "",
                        onValueChange = { customerItem = customerItem.copy(tipeHarga = it) },
                        label = "Tipe Harga",
                        modifier = Modifier.weight(1f),
                        placeholder = "STANDARD",
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusSaldoAwal.requestFocus() }),
                        trailingIcon = {
                            if (!customerItem.tipeHarga.isNullOrEmpty()) {
                                IconButton(onClick = { customerItem = customerItem.copy(tipeHarga = "") }) {
                                    Icon(Icons.Default.Clear, contentDescription = null)
                                }
                            }
                        })
                }
                Spacer(modifier = Modifier.height(8.dp))

                // Baris 6: Saldo Awal
                val limit = customerItem.saldoAwal
                CommonCompactOutlinedInput(value = if (limit == null || limit == 0.0) "" else limit.toLong().toString(),
                    onValueChange = { customerItem = customerItem.copy(saldoAwal = it.toDoubleOrNull()) },
                    label = "Saldo Awal",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusSaldoAwal),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNPWP.requestFocus() }),
                    visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End)
                Spacer(modifier = Modifier.height(8.dp))

                // Baris 7: NPWP
                CommonCompactOutlinedInput(value = customerItem.npwp ?: "",
                    onValueChange = { customerItem = customerItem.copy(npwp = it) },
                    label = "NPWP",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNPWP),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveCustomer() } }))
                Spacer(modifier = Modifier.height(8.dp))

                //switch non poin
                CommonCompactSwitch(checked = customerItem.nonPoint == 1,
                    onCheckedChange = { isChecked ->
                        customerItem = customerItem.copy(nonPoint = if (isChecked) 1 else 0) }, text = "Non Point")
                Spacer(modifier = Modifier.height(24.dp))

                // 3. Baris Tombol Utama (Simpan & Batal)
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top)
                {
                    CommonCompactButton(text = if (isEdit) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveCustomer() } },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        isLoading = isProcessing)
                    // In list mode BATAL clears the form and leaves edit mode; standalone it calls
                    // onBack. Focus is requested on Kode in both cases.
                    CommonCompactButton(text = "BATAL",
                        onClick = {
                            if (showList) {
                                customerItem = Customer()
                                isEdit = false
                            } else onBack()
                            focusKode.requestFocus()
                        },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        enabled = !isProcessing,
                        containerColor = MaterialTheme.colorScheme.error)
                }

                // 4. Tombol HAPUS
                if (isEdit) {
                    Spacer(modifier = Modifier.height(8.dp))
                    CommonCompactButton(text = "HAPUS",
                        onClick = { scope.launch { deleteCustomer() } },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        isLoading = isProcessing,
                        containerColor = MaterialTheme.colorScheme.error)
                }

            }

            // RIGHT SECTION: CUSTOMER LIST
            if (isWideScreen && showList) {
                Spacer(modifier = Modifier.width(32.dp))

                CustomerListSection(
                    modifier = Modifier.weight(0.55f).fillMaxHeight()
                )
            }
        }

        // Aligned to the bottom of the Box so it overlays the form. Every snackbar from save and
        // delete, including the delete confirmation, is drawn through CustomSnakBar with the
        // current toastLevel.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data ->
            CustomSnakBar(snackbarData = data, toastLevel = toastLevel)
        }

    }
}
