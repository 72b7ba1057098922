/*
 * Lays out the customer master screen in Compose: a top bar, a personal-data form, a sales
 * section, a searchable customer list and a transaction bar. CustomerScreen reads all state from
 * CustomerViewModel. It uses the measured width to choose between form and list side by side, or
 * the form alone with the list in a dialog. Form fields write copies of CustomerModel back into
 * the view model's shared MutableState. List rows call onCustomerSelected and search keystrokes
 * call onSearchQueryChanged, and the filtered list flows back into every list view. Focus
 * requesters created once at the top are threaded down so IME actions walk the fields in a fixed
 * order.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.CustomerModel
import snr.keikopos.theme.PrimaryBlue
import snr.keikopos.theme.SecondaryGold
import snr.keikopos.theme.White

/**
 * The screen takes two callbacks and no data; everything it shows comes from a CustomerViewModel
 * obtained from the current ViewModelStoreOwner. onBack is only reached through onBackAutoSave, so
 * a non-empty phone number triggers a save before navigation. onSave is passed untouched to the
 * transaction wrapper, whichever layout composes it. Three remembered MutableState<Boolean> flags
 * are created here and passed down by reference: the wide-screen flag, the scanner flag and the
 * list-dialog flag. Children flip them, and this function recomposes to switch layout or show an
 * overlay.
 */
@Composable
fun CustomerScreen(
    onBack: () -> Unit,
    onSave: () -> Unit
) {
    // The factory lambda runs only when the ViewModelStoreOwner has no CustomerViewModel yet. The
    // same instance therefore survives recomposition and configuration changes.
    val customerViewModel = viewModel { CustomerViewModel() }
    // The StateFlow is collected as Compose state, so a new list from the view model recomposes
    // both list views.
    val customers by customerViewModel.filteredCustomer.collectAsState()
    // These delegates read Compose State held by the view model, so edits made through
    // customerItem recompose this screen.
    val itemData by customerViewModel.customerItem
    // searchQuery reaches the search box as a plain String, not as state. Typing does not change
    // it locally. The box calls onSearchQueryChanged, and the new text only appears once the view
    // model updates this state and the screen recomposes. If the view model ignored a change, the
    // field would keep showing the old text.
    val searchQuery by customerViewModel.searchQuery
    // The same dataErrorEntry value feeds the sales section and the transaction wrapper in both
    // layouts, so they share one error snapshot per composition. A change in the view model
    // recomposes both at once.
    val dataErrorEntry by customerViewModel.dataErrorEntry

    // The flag starts false and is set from the measured width inside BoxWithConstraints. It is
    // shared with the form so the actions row can hide the list button on wide screens.
    val isWideScreen = remember { mutableStateOf(false) }

    // remember without keys keeps the value read in the first composition. A later reassignment of
    // localFileBackup in the view model is not seen here.
    val localFileBackup = remember { customerViewModel.localFileBackup }

    // The barcode button in CustomerScreenActions sets this flag to true, and the end of this
    // function reads it to compose BarcodeScannerContent. It is held with plain remember rather
    // than in the view model or rememberSaveable, so it is not written to saved instance state.
    // The view model, by contrast, outlives a configuration change.
    val showScanner = remember { mutableStateOf(false) }
    // The globe button sets this flag in the narrow layout, and the dialog clears it only through
    // setShowListDialogFlag. Nothing here resets it when the layout switches. A dialog that is
    // open when the window widens therefore stays open on top of the wide layout, which also shows
    // the inline list.
    val showListDialog = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // The requesters are remembered so each field keeps the same instance across recompositions.
    // Otherwise the chain of Next actions would point at requesters no longer attached to any
    // field.
    val focusNamaLengkap = remember { FocusRequester() }
    // The requesters are handed to CustomerScreenPersonalData, which both layout branches call.
    // Only the branch currently in composition attaches them to fields, so one set of requesters
    // serves both layouts without conflict.
    val focusAlamat = remember { FocusRequester() }
    val focusRegion = remember { FocusRequester() }
    val focusTelepon = remember { FocusRequester() }
    val focusEmail = remember { FocusRequester() }
    // focusSaldoAwal is attached to the status field further down, not to a separate balance
    // field. The email field's Next therefore lands on status, and Next from status requests focus
    // on the status field itself.
    val focusSaldoAwal = remember { FocusRequester() }

    // A null target does nothing, so a field with no next requester can pass null safely.
    val focusSwitcher = { nextRequester: FocusRequester? ->
        nextRequester?.requestFocus()
    }

    val dropdownStatus = listOf(
        "STANDARD",
        "GROSIR",
        "SPECIAL"
    )


    // The current customer is saved only when its phone number field is non-empty, so leaving a
    // blank form saves nothing. The save call comes before onBack(), so it is issued before this
    // screen is left. Both top bar buttons and the transaction wrapper's back action go through
    // this lambda.
    val onBackAutoSave = {
        if (getCustomerItem(itemData).imeiNomorHP.isNotEmpty())
            customerViewModel.onSaveItemClicked()

        onBack()
    }

    /* =======================
        UI
       ======================= */
    BoxWithConstraints {

        // This runs on every composition of BoxWithConstraints, so a rotation or window resize
        // switches layouts. At 600dp or more of available width the two-column layout is used. At
        // 599dp the single-column layout is used.
        setCustomerIsWideScreen(isWideScreen, maxWidth >= 600.dp)

        // The Box lets the wide-layout transaction bar use align(BottomCenter) over the main
        // column. Children composed later draw on top. In the narrow layout the Box holds only the
        // column, and the wrapper sits in the normal vertical flow instead.
        Box (
            content = {

                Column(
                    modifier = Modifier,
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {

                    /* ===== TOP BAR ===== */
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(PrimaryBlue, RectangleShape)
                            .statusBarsPadding(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            IconButton(
                                onClick = { onBackAutoSave() },
                                modifier = Modifier.size(32.dp),
                                content = {
                                    Icon(
                                        modifier = Modifier.size(18.dp),
                                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = "Back",
                                        tint = SecondaryGold
                                    )
                                }
                            )

                            Text(
                                modifier = Modifier.padding(horizontal = 8.dp),
                                text = "DATA PELANGGAN",
                                style = MaterialTheme.typography.headlineMedium,
                                color = SecondaryGold
                            )

                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                                content = {
                                    IconButton(
                                        onClick = {
                                            onBackAutoSave()
                                        },
                                        modifier = Modifier.size(32.dp),
                                        content = {
                                            Icon(
                                                modifier = Modifier.size(18.dp),
                                                imageVector = vectorResource(id = R.drawable.home_dashboard),
                                                contentDescription = "Back",
                                                tint = White
                                            )
                                        }
                                    )
                                }
                            )
                        }
                    )

                    // imePadding lifts this area above the soft keyboard, so the focused field and
                    // the bottom controls stay visible while typing.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .imePadding()
                            .background(Primary),
                        content = {

                            /* ===== CONTENT AREA ===== */
                            if (isCustomerWideScreen(isWideScreen)) {

                                // This bottom padding of 108dp keeps the form and list clear of
                                // the 80dp transaction bar overlaid at the bottom of the Box. If
                                // the bar grows, this padding must grow with it. The two child
                                // columns both use weight 1f, so each gets half the width minus
                                // the 1dp divider.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .padding(16.dp, bottom = 108.dp),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                    content = {

                                        Column(
                                            modifier = Modifier.weight(1f),
                                            horizontalAlignment = Alignment.Start,
                                            verticalArrangement = Arrangement.Top,
                                            content = {
                                                HorizontalDivider(
                                                    modifier = Modifier.padding(bottom = 8.dp),
                                                    thickness = 2.dp,
                                                    color = SecondaryGold
                                                )
                                                Text(
                                                    text = "DATA PRIBADI",
                                                    style = MaterialTheme.typography.titleSmall,
                                                    color = SecondaryGold
                                                )
                                                CustomerScreenPersonalData(
                                                    customerItem = customerViewModel.customerItem,
                                                    focusNamaLengkap = focusNamaLengkap,
                                                    focusAlamat = focusAlamat,
                                                    focusRegion = focusRegion,
                                                    focusTelepon = focusTelepon,
                                                    focusEmail = focusEmail,
                                                    focusSaldoAwal = focusSaldoAwal,
                                                    focusSwitcher = focusSwitcher,
                                                    showScanner = showScanner,
                                                    isWideScreen = isWideScreen,
                                                    showListDialog = showListDialog
                                                )
                                                Spacer(modifier = Modifier.height(16.dp))
                                                HorizontalDivider(
                                                    modifier = Modifier.padding(bottom = 8.dp),
                                                    thickness = 2.dp,
                                                    color = SecondaryGold
                                                )
                                                Text(
                                                    text = "DATA PENJUALAN",
                                                    style = MaterialTheme.typography.titleSmall,
                                                    color = SecondaryGold
                                                )
                                                CustomerScreenSalesData(dataErrorEntry)
                                            }
                                        )

                                        Spacer(
                                            modifier = Modifier
                                                .width(1.dp)
                                                .fillMaxHeight()
                                                .background(InputTextKeiko)
                                        )

                                        /* ===== RIGHT LIST (FILLED AREA) ===== */
                                        Column(
                                            modifier = Modifier.weight(1f)
                                                .padding(16.dp, bottom = 78.dp),
                                            content = {
                                                LabelStrokeKeiko(
                                                    "PENCARIAN",
                                                    MaterialTheme.typography.headlineSmall,
                                                    SecondaryGold,
                                                    PrimaryBlue
                                                )
                                                CustomerScreenSearchBox(
                                                    searchQuery = searchQuery,
                                                    customerViewModel = customerViewModel,
                                                )
                                                LabelStrokeKeiko(
                                                    "DATA BUKU",
                                                    MaterialTheme.typography.headlineSmall,
                                                    SecondaryGold,
                                                    PrimaryBlue
                                                )
                                                CustomerFullList(
                                                    customers = customers,
                                                    customerItem = itemData,
                                                    customerViewModel = customerViewModel
                                                )
                                                LabelStrokeKeiko(
                                                    getCustomerIDTransactionField(itemData) ?: "BUAT TRANSAKSI",
                                                    MaterialTheme.typography.headlineSmall,
                                                    SecondaryGold,
                                                    PrimaryBlue
                                                )
                                            }
                                        )
                                    }
                                )
                            } else {
                                // In the narrow layout, weight(1f) gives the form all the height
                                // left after the top bar. The transaction wrapper below it then
                                // keeps its own height and stays at the bottom.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .padding(16.dp, bottom = 78.dp),
                                    horizontalAlignment = Alignment.Start,
                                    verticalArrangement = Arrangement.Top,
                                    content = {
                                        Text(
                                            text = "DATA PRIBADI",
                                            style = MaterialTheme.typography.titleSmall,
                                            color = SecondaryGold
                                        )
                                        CustomerScreenPersonalData(
                                            customerItem = customerViewModel.customerItem,
                                            focusNamaLengkap = focusNamaLengkap,
                                            focusAlamat = focusAlamat,
                                            focusRegion = focusRegion,
                                            focusTelepon = focusTelepon,
                                            focusEmail = focusEmail,
                                            focusSaldoAwal = focusSaldoAwal,
                                            focusSwitcher = focusSwitcher,
                                            showScanner = showScanner,
                                            isWideScreen = isWideScreen,
                                            showListDialog = showListDialog
                                        )
                                        Spacer(modifier = Modifier.height(16.dp))
                                        Text(
                                            text = "DATA PENJUALAN",
                                            style = MaterialTheme.typography.titleSmall,
                                            color = SecondaryGold
                                        )
                                        CustomerScreenSalesData(dataErrorEntry)
                                    }
                                )
                            }

                            /* ===== BOTTOM NAV ===== */
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth(),
                                content = {
                                    if (!isCustomerWideScreen(isWideScreen))
                                        CustomerScreenTransactionWrapper(
                                            customerItem = itemData,
                                            localFileBackup = localFileBackup,
                                            customerViewModel = customerViewModel,
                                            dataErrorEntry = dataErrorEntry,
                                            onBack = { onBackAutoSave() },
                                            onSave = onSave
                                        )
                                }
                            )

                        }
                    )

                }

                if (isCustomerWideScreen(isWideScreen)) {
                    // In the wide layout the transaction bar is drawn over the Box's bottom edge,
                    // 80dp tall. It comes after the main Column, so it draws on top. The narrow
                    // layout places the same wrapper in the normal flow instead. Both branches
                    // test the same flag, so only one copy is ever composed.
                    Column(
                        modifier = Modifier.fillMaxWidth().height(80.dp).align(Alignment.BottomCenter),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Bottom,
                        content = {
                            CustomerScreenTransactionWrapper(
                                customerItem = itemData,
                                localFileBackup = localFileBackup,
                                customerViewModel = customerViewModel,
                                dataErrorEntry = dataErrorEntry,
                                onBack = { onBackAutoSave() },
                                onSave = onSave
                            )
                        }
                    )
                }

            }
        )

    }

    /* =======================
       Barcode Scanner Overlay
       ======================= */
    if (showScanner.value) {
        // The scanner is composed after the main layout, so it draws above it. It is opened by the
        // barcode button in CustomerScreenActions, and showScanner is handed over so the scanner
        // can clear it.
        BarcodeScannerContent(
            customerViewModel = customerViewModel,
            showScanner = showScanner
        )
    }

    /*============================
        DIALOG FULL LIST
       ============================ */
    if (showListDialog.value) {
        // Dismissing outside the dialog, the close icon and the "Tutup" button all clear the same
        // flag. The dialog is opened from the globe button, which exists only in the narrow
        // layout.
        AlertDialog(
            onDismissRequest = { setShowListDialogFlag(showListDialog, false) },
            containerColor = InputTextKeiko,
            title = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title and the close icon sit at opposite ends of this row through
                    // SpaceBetween. Gold text on the InputTextKeiko container matches the list
                    // rows' selected colour.
                    Text(text = "DATA BUKU (PELANGGAN)",
                        color = SecondaryGold,
                        style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = { setShowListDialogFlag(showListDialog, false) }) {
                        // contentDescription is null, so accessibility services announce no label
                        // for this icon, though the surrounding IconButton still takes the click.
                        // The 18dp size and gold tint match the back icon in the top bar.
                        Icon(Icons.Default.Close, modifier = Modifier.size(18.dp), contentDescription = null, tint = SecondaryGold)
                    }
                }
            },
            text = {
                Column(modifier = Modifier.height(338.dp).width(640.dp)) {
                    // This is the same list as the inline one in the wide layout and has the same
                    // click-to-select behaviour. Selecting a row does not close the dialog; only
                    // dismiss, the close icon or "Tutup" clear the flag.
                    CustomerFullList(
                        customers = customers,
                        customerItem = itemData,
                        customerViewModel = customerViewModel
                    )
                }
            },
            confirmButton = {
                Button(onClick = { setShowListDialogFlag(showListDialog, false) },
                    elevation = ButtonDefaults.buttonElevation(
                        defaultElevation = 4.dp,
                        pressedElevation = 2.dp
                    ),
                    colors = ButtonDefaults.buttonColors(containerColor = SecondaryGold)
                ) {
                    // The button label uses InputTextKeiko on a SecondaryGold container, the
                    // reverse of the title text on the dialog body. This makes the close action
                    // stand out from the list above it.
                    Text(text = "Tutup",
                        color = InputTextKeiko,
                        style = MaterialTheme.typography.titleMedium)
                }
            }
        )
    }
}

/**
 * The barcode button is always shown. The list dialog button exists only in the narrow layout,
 * where no inline list is drawn.
 */
@Composable
private fun CustomerScreenActions(
    showScanner: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    showListDialog: MutableState<Boolean>) {
    // The barcode button comes first, so it keeps the same position whether or not the globe
    // button follows it. Both icons carry 6dp start padding inside their buttons, which spaces
    // them from the row's start and from each other.
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        content = {
            IconButton(
                onClick = { showScanner.value = true },
                content = {
                    Icon(
                        imageVector = vectorResource(id = R.drawable.barcode_scanner),
                        modifier = Modifier.padding(start = 6.dp),
                        contentDescription = "Barcode scanner",
                        tint = SecondaryGold
                    )
                }
            )
            // The full list is already visible on wide screens, so the dialog button is only shown otherwise
            if (!isWideScreen.value) {
                // isWideScreen.value is read during composition. The globe button therefore
                // appears or disappears as soon as setCustomerIsWideScreen changes the flag after
                // a resize or rotation, with no extra wiring.
                IconButton(
                    onClick = { showListDialog.value = true },
                    content = {
                        Icon(
                            imageVector = vectorResource(id = R.drawable.globe),
                            modifier = Modifier.padding(start = 6.dp),
                            contentDescription = "Pilih Customer",
                            tint = SecondaryGold
                        )
                    }
                )
            }
        }
    )
}

/* =======================
   Kiri: Formulir Customer (TIDAK FILL HEIGHT)
   ======================= */

@Composable
private fun CustomerScreenPersonalData (
    customerItem: MutableState<CustomerModel>,
    focusNamaLengkap: FocusRequester,
    focusAlamat: FocusRequester,
    focusRegion: FocusRequester,
    focusTelepon: FocusRequester,
    focusEmail: FocusRequester,
    focusSaldoAwal: FocusRequester,
    focusSwitcher: (FocusRequester?) -> Unit,
    showScanner: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    showListDialog: MutableState<Boolean>
) {
    /* =======================
        UI
       ======================= */

    CustomerScreenActions(
        showScanner = showScanner,
        isWideScreen = isWideScreen,
        showListDialog = showListDialog
    )

    // The registration date field ignores typing because its change handler is empty, so it only
    // displays the formatted date from the item. It has no focus requester of its own. Its IME
    // action moves focus to the name field.
    CustomerScreenFormInput(
        label = "Tanggal Daftar (dd-mm-yyyy)",
        description = "",
        isError = false,
        modifier = Modifier.fillMaxWidth(),
        leadingIcon = {
            Icon(
                imageVector = vectorResource(id = R.drawable.calendar),
                contentDescription = "Calendar",
                modifier = Modifier.size(18.dp),
                tint = SecondaryGold
            )
        },
        trailingIcon = {
            Icon(
                imageVector = vectorResource(id = R.drawable.calendar),
                contentDescription = "Calendar",
                modifier = Modifier.size(18.dp),
                tint = SecondaryGold
            )
        },
        text = getCustomerTextTanggalDaftarWithFormat(customerItem.value),
        action = ImeAction.Next,
        keyboardActions = { focusNamaLengkap },
        focusRequester = null
    ) {
    }
    // 8dp spacers separate the single fields. The block ends with a 16dp spacer after the status
    // menu, so the larger gap marks the end of the personal section.
    Spacer(Modifier.Companion.height(8.dp))

    // The IME Next chain runs date, name, address, region, phone, email, then focusSaldoAwal. Each
    // field's keyboardActions lambda returns the requester of the next field in that order.
    CustomerScreenFormInput(
        label = "Pelanggan",
        description = "Nama lengkap",
        isError = isCustomerTextNamaLengkapError(customerItem.value),
        modifier = Modifier.Companion.fillMaxWidth(),
        text = getCustomerNamaLengkap(customerItem.value),
        action = ImeAction.Next,
        keyboardActions = { focusAlamat },
        focusRequester = focusNamaLengkap
    ) {
        // The name is converted with toProperCase on every keystroke. The field's text is read
        // back from the item, so the user sees the converted form while typing.
        customerItem.value = customerItem.value.copy(namaLengkap = it.toProperCase())
    }
    Spacer(Modifier.Companion.height(8.dp))

    // The label is empty, so CustomerScreenFormInput draws no label row. The name field's
    // Pelanggan label heads this whole block, and the address and the fields after it are
    // identified only by their placeholders.
    CustomerScreenFormInput(
        label = "",
        description = "Alamat lengkap",
        isError = false,
        modifier = Modifier.Companion.fillMaxWidth(),
        text = getCustomerAlamatLengkap(customerItem.value),
        singleLine = false,
        action = ImeAction.Next,
        keyboardActions = { focusRegion },
        focusRequester = focusAlamat
    ) {
        // The address is stored in proper case on every change, the same as the name. It is
        // multi-line, so it uses the 72dp height.
        customerItem.value = customerItem.value.copy(alamatLengkap = it.toProperCase())
    }

    Spacer(Modifier.Companion.height(8.dp))

    // Like the address, this field passes singleLine false, so CustomerScreenFormInput gives it
    // the 72dp height. Its keyboardActions returns focusTelepon, so the IME action moves on to the
    // phone field.
    CustomerScreenFormInput(
        label = "",
        description = "Kota/Kab/Kecamatan",
        isError = false,
        modifier = Modifier.Companion.fillMaxWidth(),
        text = getCustomerAlamatWilayah(customerItem.value),
        singleLine = false,
        action = ImeAction.Next,
        keyboardActions = { focusTelepon },
        focusRequester = focusRegion
    ) {
        // The region is stored in proper case on every change and is multi-line like the address.
        customerItem.value = customerItem.value.copy(alamatWilayah = it.toProperCase())
    }
    Spacer(Modifier.Companion.height(8.dp))

    // CustomerScreenFormInput builds KeyboardOptions with only an IME action, so this field opens
    // the default text keyboard and accepts any characters. Whatever is typed becomes imeiNomorHP,
    // and onBackAutoSave reads that value to decide whether to save.
    CustomerScreenFormInput(
        label = "",
        description = "Nomor Handphone",
        isError = false,
        modifier = Modifier.Companion.fillMaxWidth(),
        text = getCustomerNomorHP(customerItem.value),
        action = ImeAction.Next,
        keyboardActions = { focusEmail },
        focusRequester = focusTelepon
    ) {
        // The phone number is stored exactly as typed, with no case change. Its non-emptiness is
        // what allows the save on back.
        customerItem.value = customerItem.value.copy(imeiNomorHP = it)
    }

    Spacer(Modifier.Companion.height(8.dp))

    // Next from here requests focusSaldoAwal, which belongs to the status field, so status follows
    // email in the focus chain. As with the phone field, no keyboard type is set, so the default
    // text keyboard is shown.
    CustomerScreenFormInput(
        label = "",
        description = "akun@email.com",
        isError = false,
        modifier = Modifier.Companion.fillMaxWidth(),
        text = getCustomerEmail(customerItem.value),
        action = ImeAction.Next,
        keyboardActions = { focusSaldoAwal },
        focusRequester = focusEmail
    ) {
        // The email is stored exactly as typed, so its letter case is kept.
        customerItem.value = customerItem.value.copy(email = it)
    }

    // The status field and its menu follow inside one Box. The Box gives DropdownMenu an anchor,
    // and it stays the same height as the field because the menu is a popup.
    Spacer(Modifier.Companion.height(8.dp))

    /* ===== STATUS + MENU ===== */
    Box {
        // The menu's open state is local to this Box and starts closed. Only the trailing arrow
        // opens it.
        val menuExpanded = remember { mutableStateOf(false) }

        // The status can be typed freely or picked from the menu. A null status is shown as an
        // empty field. Its IME action jumps to focusSaldoAwal, the same target as the email field.
        CustomerScreenFormInput(
            label = "",
            description = "Status",
            isError = false,
            modifier = Modifier.Companion.fillMaxWidth(),
            trailingIcon = {
                IconButton(onClick = { menuExpanded.value = true }) {
                    // Only this icon button opens the menu. Tapping or typing in the text area
                    // itself leaves menuExpanded false, so typing and picking from the menu stay
                    // separate ways to set the status.
                    Icon(
                        imageVector = Icons.Default.ArrowDropDown,
                        contentDescription = "Status",
                        tint = SecondaryGold
                    )
                }
            },
            text = customerItem.value.status ?: "",
            action = ImeAction.Next,
            keyboardActions = { focusSaldoAwal },
            focusRequester = focusSaldoAwal
        ) {
            // Free typing replaces the whole status string. Values other than the three menu
            // entries are therefore stored as they are.
            customerItem.value = customerItem.value.copy(status = it)
        }

        // The menu is anchored to the enclosing Box, so it opens under the status field.
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = { menuExpanded.value = false }
        ) {
            // DropdownMenu's content lambda has a ColumnScope receiver. That is why
            // CustomerScreenMenu, declared as a ColumnScope extension, can be called here. Passing
            // menuExpanded lets each entry close the menu as part of its own click.
            CustomerScreenMenu(
                customerItem = customerItem,
                menuExpanded = menuExpanded
            )
        }
    }

    // This 16dp spacer ends the personal section. Both callers add another 16dp spacer before the
    // DATA PENJUALAN heading, so the gap below the status field is 16 + 16 = 32dp. The wide layout
    // adds its 2dp divider and 8dp divider padding on top of that.
    Spacer(Modifier.Companion.height(16.dp))
}

/**
 * This is a thin wrapper that both layouts call, so the sales section is changed in one place. It
 * takes the error model as a plain value, so it recomposes whenever CustomerScreen reads a new
 * dataErrorEntry.
 */
@Composable
private fun CustomerScreenSalesData(dataErrorEntry: DataErrorModel) {
    // The error model is passed through unchanged. Any validation display for the sales fields is
    // decided inside CustomerScreenStatusLimitDate.
    CustomerScreenStatusLimitDate(dataErrorEntry = dataErrorEntry)
}

/* =======================
   Search
   ======================= */

@Composable
private fun CustomerScreenSearchBox(
        searchQuery: String,
        customerViewModel: CustomerViewModel,
    ) {
    /* ===== SEARCH FIELD ===== */
    CustomerScreenFormInput(
        label = "",
        description = "Cari nama pelanggan",
        isError = false,
        modifier = Modifier.Companion.fillMaxWidth(),
        leadingIcon = {
            Icon(
                imageVector = vectorResource(id = R.drawable.app_magnifier),
                contentDescription = "Search",
                modifier = Modifier.size(16.dp),
                tint = SecondaryGold
            )
        },
        text = searchQuery,
        action = ImeAction.Done,
        keyboardActions = { setCustomerFocusRequester(null) },
        focusRequester = null
    ) {
        // Each keystroke goes straight to the view model. The list on screen is whatever
        // filteredCustomer emits, collected in CustomerScreen.
        customerViewModel.onSearchQueryChanged(it)
    }

    /* ===== SPACING ===== */
    Spacer(Modifier.Companion.height(8.dp))
}

/**
 * This is called inline in the wide layout and inside the dialog. Both calls receive the same
 * customers list and current item from CustomerScreen, so a selection made in either place is
 * reflected wherever the list is shown.
 */
@Composable
private fun CustomerFullList(
        customers: List<CustomerModel>,
        customerItem: CustomerModel,
        customerViewModel: CustomerViewModel,
    ) {
    // Each call site gets its own remembered LazyListState, so the inline list and the dialog list
    // scroll independently. The dialog leaves composition when it closes, so its list starts at
    // the top each time it opens.
    val listState: LazyListState = rememberLazyListState()

    // wrapContentHeight has no effect on the list's size, because the LazyColumn sets its own
    // fixed height.
    CustomerScreenLazyColumn(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .wrapContentHeight(),
        listState = listState,
        customers = customers,
        customerItem = customerItem,
        customerViewModel = customerViewModel
    )
}

/**
 * This takes an already remembered LazyListState instead of creating one, so the caller decides
 * how long the scroll position lives. The caller's modifier is applied to the outer Box that draws
 * the scrollbar, not to the LazyColumn, whose own size is fixed below.
 */
@Composable
private fun CustomerScreenLazyColumn(
        modifier: Modifier,
        listState: LazyListState,
        customers: List<CustomerModel>,
        customerItem: CustomerModel,
        customerViewModel: CustomerViewModel,
    ) {
    // The scrollbar reads the same listState as the LazyColumn inside, so its thumb tracks that
    // list's scroll position.
    Box(
        modifier = modifier
            .scrollbar(
                state = listState,
                direction = Orientation.Vertical
            )
    ) {
        // The list height is CUSTOMER_MAX_LIST_HEIGHT_DP times 32dp, minus 12dp. For example, a
        // constant of 10 gives 10 × 32 − 12 = 308dp. The 12dp end padding leaves a strip for the
        // scrollbar drawn by the enclosing Box.
        LazyColumn(
            state = listState,
            modifier = Modifier.Companion
                .fillMaxWidth()
                .height((CUSTOMER_MAX_LIST_HEIGHT_DP.dp * 32) - 12.dp)
                .padding(0.dp, end = 12.dp)
                .background(InputTextKeiko),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // No key is passed to items, so rows are identified by their position in the filtered
            // list. After a search changes the list, row state is matched by index. An empty list
            // still draws the fixed-height InputTextKeiko background with no rows.
            items(customers) { customer ->

                val isSelected = isCustomerSelected(customer, customerItem)
                // The selected row swaps to the top bar colours: PrimaryBlue background with
                // SecondaryGold text.
                val rowBg = if (isSelected) PrimaryBlue else InputTextKeiko
                // Unselected rows use White text on InputTextKeiko. isSelected is computed for
                // every row on each composition, so every customer that isCustomerSelected matches
                // against the current item is highlighted.
                val textColor = if (isSelected) SecondaryGold else White

                // The three columns are weighted 0.3 : 1 : 1. The ID therefore gets about 13% of
                // the row width, and the name and phone about 43% each. The ID falls back to
                // nomorID when nomorIDFormat is null. A null name or phone is shown as empty text.
                Row(
                    modifier = Modifier.Companion
                        .fillMaxWidth()
                        .background(rowBg)
                        .clickable {
                            // Selection is handled entirely by the view model. The highlight
                            // follows from isCustomerSelected comparing each row with the current
                            // item.
                            customerViewModel.onCustomerSelected(customer)
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.Companion.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    content = {
                        Row(
                            modifier = Modifier.Companion.fillMaxWidth(),
                            verticalAlignment = Alignment.Companion.CenterVertically,
                            content = {
                                Box(
                                    modifier = Modifier.Companion.weight(0.3f)
                                        .padding(start = 8.dp),
                                    contentAlignment = Alignment.Companion.CenterStart,
                                    content = {
                                        Text(
                                            text = customer.nomorIDFormat ?: customer.nomorID,
                                            style = MaterialTheme.typography.titleSmall,
                                            color = textColor
                                        )
                                    }
                                )
                                Box(
                                    modifier = Modifier.Companion.weight(1f),
                                    contentAlignment = Alignment.Companion.CenterStart,
                                    content = {
                                        Text(
                                            text = (customer.namaLengkap ?: "").uppercase(),
                                            style = MaterialTheme.typography.titleSmall,
                                            color = textColor
                                        )
                                    }
                                )
                                Box(
                                    modifier = Modifier.Companion.weight(1f),
                                    contentAlignment = Alignment.Companion.CenterStart,
                                    content = {
                                        Text(
                                            text = customer.imeiNomorHP ?: "",
                                            style = MaterialTheme.typography.titleSmall,
                                            color = textColor
                                        )
                                    }
                                )
                            }
                        )

                    }
                )

            }
        }
    }

}

/* =======================
   Text Field Helper
   ======================= */

@Composable
private fun CustomerScreenFormInput(
        label: String?,
        description: String,
        isError: Boolean,
        modifier: Modifier,
        leadingIcon: @Composable (() -> Unit)? = {},
        trailingIcon: @Composable (() -> Unit)? = {},
        text: String,
        singleLine: Boolean = true,
        action: ImeAction,
        keyboardActions: () -> FocusRequester,
        focusRequester: FocusRequester? = null,
        onValueChange: (String) -> Unit
    ) {
    // The label row is drawn only when the label is non-null and non-empty, so passing "" hides
    // it. Single-line fields are 32dp tall and multi-line fields are 72dp tall.
    Column (modifier = modifier, content = {

        if (!label.isNullOrEmpty()) {
            // Inside the check, label is smart-cast to a non-null String. The caller's modifier is
            // applied to the Column and again to the OutlinedTextField, so a fillMaxWidth passed
            // in sizes both. All four IME callbacks call keyboardActions, so the returned
            // requester is focused whichever action the field sets. The lambda runs only when the
            // action fires, not during composition.
            Text(
                text = label,
                style = MaterialTheme.typography.titleSmall,
                color = SecondaryGold
            )
        }
        OutlinedTextField(
            value = text,
            onValueChange = onValueChange,
            leadingIcon = leadingIcon, trailingIcon = trailingIcon,
            singleLine = singleLine, modifier = modifier
                .height(if (singleLine) 32.dp else LocalDensity.current.run { 72.dp })
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
            isError = isError,
            keyboardOptions = KeyboardOptions(imeAction = action),
            keyboardActions = KeyboardActions(onNext = {
                keyboardActions().requestFocus()
            }, onGo = {
                keyboardActions().requestFocus()
            }, onSearch = {
                keyboardActions().requestFocus()
            }, onDone = {
                keyboardActions().requestFocus()
            }),
            placeholder = {
                Row(
                    modifier = Modifier.fillMaxWidth().height(16.dp),
                    verticalAlignment = Alignment.CenterVertically, content = {
                        Text(
                            text = description,
                            style = MaterialTheme.typography.bodyMedium,
                            color = HintTextKeiko
                        )
                    })
            },
            textStyle = MaterialTheme.typography.bodyLarge,
            shape = RoundedCornerShape(4.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = SecondaryGold,
                unfocusedTextColor = InputTextKeiko,
                focusedContainerColor = PrimaryBlue,
                unfocusedContainerColor = PrimaryBlue,
                focusedBorderColor = SecondaryGold,
                unfocusedBorderColor = White
            ))
    })
}
/* =======================
   Menu Dropdown Construct
   ======================= */

@Composable
private fun ColumnScope.CustomerScreenMenu(
        customerItem: MutableState<CustomerModel>,
        menuExpanded: MutableState<Boolean>,
    ) {
    // Each menu entry sets the status and closes the menu in one click. The three strings match
    // the dropdownStatus list in CustomerScreen.
    DropdownMenuItem(onClick = {
        customerItem.value = customerItem.value.copy(status = "STANDARD")
        menuExpanded.value = false
    }, text = {
        Text(
            text = "STANDARD",
            style = MaterialTheme.typography.bodyMedium,
            color = White
        )
    })
    // This entry sets the status to GROSIR and closes the menu.
    DropdownMenuItem(onClick = {
        customerItem.value = customerItem.value.copy(status = "GROSIR")
        menuExpanded.value = false
    }, text = {
        Text(
            text = "GROSIR",
            style = MaterialTheme.typography.bodyMedium,
            color = White
        )
    })
    // This entry sets the status to SPECIAL and closes the menu.
    DropdownMenuItem(onClick = {
        customerItem.value = customerItem.value.copy(status = "SPECIAL")
        menuExpanded.value = false
    }, text = {
        Text(
            text = "SPECIAL",
            style = MaterialTheme.typography.bodyMedium,
            color = White
        )
    })
}
