/*
 * Shows a searchable, paged list of barang records with their price, an optional hpp figure and
 * the stock for one location, and hands the chosen record to the caller. Text typed in the field
 * becomes the committed search term after a 300 ms pause, or at once on Enter or the IME search
 * action. Any change to the term or the page reruns loadPagedData. loadPagedData reads every
 * record and every stock row, filters and slices them in memory, and writes the results back into
 * the composable's state objects. Arrow keys move a highlighted row and Enter picks it. Escape,
 * Back, the header's close action or a leftward swipe call onClose.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.formatCurrency
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * The caller decides what happens after a pick: onItemClick receives the record as it appears in
 * the current page, and the panel stays open unless the caller closes it.
 */
@Composable
fun CariBarang(
    showHPP: Boolean = false,
    currentLokasi: String? = "",
    onClose: () -> Unit = {},
    onItemClick: (v_BarangModel) -> Unit
){
    // The repository comes from a composition local, so the same panel reads from whichever barang
    // repository the switcher currently provides.
    val repositorySwitcher = LocalRepositorySwitcher.current
    val repository = repositorySwitcher.barangRepository
    val focusRequester = remember { FocusRequester() }
    // searchTextField holds the raw text and cursor being edited, while searchTerm holds the
    // committed term that actually drives loading; the two differ while the debounce is pending.
    var searchTextField by remember { mutableStateOf(TextFieldValue("")) }
    // The states loadPagedData writes are kept as objects too.
    val searchTermState = remember { mutableStateOf("") }
    var searchTerm by searchTermState
    val itemsState = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var items by itemsState
    val stockMapState = remember { mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap()) }
    val stockMap by stockMapState
    val isLoadingState = remember { mutableStateOf(false) }
    val isLoading by isLoadingState
    // Pages are 1-based: page 1 maps to offset 0 in loadPagedData.
    val currentPageState = remember { mutableIntStateOf(1) }
    var currentPage by currentPageState
    val pageSize = 20
    val totalCountState = remember { mutableIntStateOf(0) }
    val totalPagesState = remember { mutableIntStateOf(1) }
    val totalPages by totalPagesState
    // -1 means no row is highlighted; any other value is an index into the current page's items,
    // not into the whole result.
    val selectedIndexState = remember { mutableIntStateOf(-1) }
    var selectedIndex by selectedIndexState

    val listState = rememberLazyListState()

    // Auto-focus when a hardware keyboard is available
    LaunchedEffect(Unit) {
        // The field is only focused automatically when a hardware keyboard is present, presumably
        // so a touch device does not pop up its soft keyboard on open.
        if (AppState.isHardwareKeyboardAvailable()) {
            focusRequester.requestFocus()
        }
    }

    // Live Search Debounce
    LaunchedEffect(searchTextField.text) {
        // Each keystroke changes the key and cancels the previous wait, so only a 300 ms pause
        // commits the text. For example, typing "ab" quickly loads once for "ab" and never for
        // "a"; resetting to page 1 keeps a new term from opening on a stale page number.
        delay(300)
        if (searchTextField.text != searchTerm) {
            searchTerm = searchTextField.text
            currentPage = 1
            selectedIndex = -1
        }
    }

    // The lambda captures the state holder objects rather than their current values, so
    // loadPagedData always reads and writes live state; it is rebuilt only when the repository
    // instance changes.
    val loadData: suspend () -> Unit = remember(repository) {
        suspend {
            loadPagedData(
                pageSize, repository, isLoadingState, currentPageState, stockMapState, searchTermState,
                totalCountState, totalPagesState, itemsState, selectedIndexState
            )
        }
    }

    // Reloads whenever the page or the committed term changes, including the page change that
    // loadPagedData itself makes when it clamps an out-of-range page.
    LaunchedEffect(currentPage, searchTerm) {
        loadData()
    }

    // Keeps the highlighted row visible when the arrow keys move it past the viewport; -1 and an
    // empty list are skipped so no scroll targets a missing index.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0 && items.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Drag distance is summed per gesture and checked only at the end. A net leftward
                // drag of more than 100 px, for example -60 then -50 for a total of -110, closes
                // the panel; a rightward or shorter drag does nothing.
                var totalDrag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onDragEnd = {
                        if (totalDrag < -100f) {
                            onClose()
                        }
                    },
                    onHorizontalDrag = { _, dragAmount ->
                        totalDrag += dragAmount
                    }
                )
            }
            .padding(CommonUiDimens.spacingSm)
    ) {
        LocalHeaderSection("Cari Barang", "Pencarian Barang dan Stok", onClose)

        // All keyboard handling lives on this field, so the list is navigated without focus ever
        // leaving the search box.
        OutlinedTextField(
            value = searchTextField,
            onValueChange = {
                searchTextField = it

                if(it.text.isEmpty()) {
                    // Clearing the text resets the search immediately instead of waiting out the
                    // debounce, so the full list returns at once.
                    searchTerm = ""
                    currentPage = 1
                    selectedIndex = -1
                }
            },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (searchTextField.text.isNotEmpty()) {
                    IconButton(onClick = {
                        searchTextField = TextFieldValue("")
                        searchTerm = ""
                        currentPage = 1
                        selectedIndex = -1
                    }) {
                        Icon(Icons.Default.Close, "Clear")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { focusState ->
                    if(focusState.isFocused){
                        // Selecting the whole text on focus means the next keystroke replaces the
                        // previous query instead of appending to it.
                        searchTextField = searchTextField.copy(
                            selection = TextRange(0, searchTextField.text.length)
                        )
                    }
                }
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {
                        when (keyEvent.key) {
                            // Moving down from -1 lands on row 0, and the index stops at the last
                            // row. On a 20-row page, pressing down at 19 stays at 19; returning
                            // true consumes the key so the field does not move its cursor.
                            Key.DirectionDown -> {
                                if (items.isNotEmpty()) {
                                    selectedIndex =
                                        (selectedIndex + 1).coerceAtMost(items.size - 1)
                                    true
                                } else false
                            }

                            // Moving up stops at row 0, and from -1 it also lands on 0 because -2
                            // is coerced up to 0.
                            Key.DirectionUp -> {
                                if (items.isNotEmpty()) {
                                    selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                                    true
                                } else false
                            }

                            // Enter works in three steps: pick the highlighted row if there is
                            // one; otherwise, if the shown results already match the typed text,
                            // highlight the first row; otherwise commit the typed text as the
                            // term, skipping the debounce.
                            Key.Enter, Key.NumPadEnter -> {
                                if (selectedIndex in items.indices) {
                                    onItemClick(items[selectedIndex])
                                } else if (items.isNotEmpty() && searchTextField.text == searchTerm) {
                                    selectedIndex = 0
                                } else {
                                    searchTerm = searchTextField.text
                                    currentPage = 1
                                }
                                true
                            }

                            // Back is matched along with Escape so a hardware back key closes the
                            // panel from inside the field.
                            Key.Escape, Key.Back -> {
                                onClose()
                                true
                            }

                            else -> false
                        }
                    } else false
                },
            maxLines = 1,
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            label = { Text("Cari") },
            placeholder = { Text("Kode atau nama barang...") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    if (searchTextField.text != searchTerm) {
                        // The IME search action follows the same steps as Enter but checks them in
                        // reverse order: commit new text first, then highlight row 0, and pick a
                        // row only on a later press.
                        searchTerm = searchTextField.text
                        currentPage = 1
                    } else if (items.isNotEmpty() && selectedIndex == -1) {
                        selectedIndex = 0
                    } else if (selectedIndex in items.indices) {
                        onItemClick(items[selectedIndex])
                    }
                }
            ),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
            )
        )

        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

        Box {
            // While loading, the spinner replaces the list and the pager entirely, so the Prev and
            // Next buttons cannot be pressed during a load.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Giving the list weight 1 lets it take the remaining height, which keeps the
                    // pager row pinned below it.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 8.dp)
                    ) {
                        itemsIndexed(items) { index, barang ->
                            val isSelected = index == selectedIndex

                            // The highlight from keyboard navigation is shown only through the
                            // card's container color; clicking a card picks it directly without
                            // changing selectedIndex.
                            Card(
                                colors = CardDefaults.cardColors(
                                    containerColor =
                                        if (isSelected) MaterialTheme.colorScheme.primaryContainer
                                        else MaterialTheme.colorScheme.surface
                                ),
                                modifier = Modifier.padding(vertical = 4.dp)
                                    .fillMaxWidth()
                                    .clickable { onItemClick(barang) }
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(2f)) {
                                        Text(
                                            text = "[${barang.kode}] ${barang.nama}",
                                            style = MaterialTheme.typography.bodyLarge,
                                            color =
                                                if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                                else MaterialTheme.colorScheme.onSurface
                                        )

                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // A null harga is shown as Rp 0 instead of being left
                                            // blank.
                                            Text(
                                                text = "${currencyFormatter((barang.harga ?: 0.0).toDouble())}",
                                                style = MaterialTheme.typography.titleSmall,
                                                color =
                                                    if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                                    else MaterialTheme.colorScheme.onSurface
                                            )

                                            // When showHPP is set, hpp is appended in brackets
                                            // after the price, for example "Rp 12.500  (Rp
                                            // 10.000)", with a null hpp shown as Rp 0.
                                            if(showHPP){
                                                Text(
                                                    "  (",
                                                    style = MaterialTheme.typography.bodyLarge,
                                                    color =
                                                        if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                                        else MaterialTheme.colorScheme.onSurface
                                                )

                                                Text(
                                                    "${currencyFormatter((barang.hpp ?: 0.0).toDouble())}",
                                                    style = MaterialTheme.typography.bodyLarge,
                                                    color =
                                                        if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                                        else MaterialTheme.colorScheme.onSurface
                                                )

                                                Text(
                                                    ")",
                                                    style = MaterialTheme.typography.bodyLarge,
                                                    color =
                                                        if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                                        else MaterialTheme.colorScheme.onSurface
                                                )
                                            }
                                        }
                                    }

                                    // Stock Summary on the right
                                    val stockList = stockMap[barang.kode] ?: emptyList()
                                    // The minimum width keeps the stock column readable when the
                                    // name column takes most of the row.
                                    Column(
                                        modifier = Modifier.widthIn(min = 100.dp).weight(1f),
                                        horizontalAlignment = Alignment.End
                                    ) {
                                            // True when the name contains a bracketed number such
                                            // as "(12)" or "(1.5)"; only then is a fractional
                                            // quantity given its own color.
                                            val hasCompactAnnotation = barang.nama.orEmpty()
                                                .contains(Regex("""\((\d+(?:\.\d+)?)\)"""))

                                            // Only stock rows whose location equals currentLokasi
                                            // are shown, so a record with no stock row for that
                                            // location shows no quantity at all.
                                            stockList.filter { it.kode_lokasi == currentLokasi }.forEach { stock ->
                                                Text(
                                                    text = "${stock.qty}",
                                                    style = MaterialTheme.typography.bodySmall,
                                                    fontWeight = FontWeight.Bold,
                                                    color = when {
                                                        // Color rules are checked in order: a quantity of
                                                        // zero or less is red even if it is fractional; 2.5
                                                        // on a name with a bracketed number gets the second
                                                        // color; 3.0 does not, because 3.0 % 1 is 0.0.
                                                        stock.qty <= 0 -> Color.Red
                                                        hasCompactAnnotation && stock.qty % 1 != 0.0 -> Color(0xFFFFA500)
                                                        else -> if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer
                                                        else MaterialTheme.colorScheme.primary
                                                    }
                                                )
                                            }
                                    }

                                }
                            }
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingXs),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The button is disabled on page 1, and the click also checks the bound,
                        // so the page can never go below 1.
                        CommonCompactOutlinedButton(
                            text = "Prev",
                            onClick = { if (currentPage > 1) currentPage-- },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage > 1
                        )
                        Text(
                            "Page $currentPage of $totalPages",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.outline
                        )
                        CommonCompactOutlinedButton(
                            text = "Next",
                            onClick = { if (currentPage < totalPages) currentPage++ },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage < totalPages
                        )
                    }
                }
            }
        }
    }
}

/** Price text of the search rows, e.g. "Rp 12.500". */
private fun currencyFormatter(value: Double): String = "Rp ${formatCurrency(value)}"

/**
 * Loads one page of results by reading every record and every stock row, then filtering,
 * deduplicating and slicing them in memory. Results go into the state objects it is given rather
 * than a return value, and isRefreshing stays true for the whole run.
 */
private suspend fun loadPagedData(
    pageSize: Int,
    barangRepo: BarangRepository,
    isRefreshing: MutableState<Boolean>,
    currentPage: MutableIntState,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    searchTerm: MutableState<String>,
    totalCount: MutableIntState,
    totalPages: MutableIntState,
    barangList: MutableState<List<v_BarangModel>>,
    selectedIndex: MutableIntState
) {
    isRefreshing.value = true
    try {
        // The offset is taken from the page before any clamping below. If page 5 is requested but
        // only 3 pages exist, this load shows an empty list, and the clamped page then triggers a
        // second load.
        val offset = (currentPage.value - 1) * pageSize
        val allV = barangRepo.getVBarangList()

        val stockListLocal =
            try {
                // If the stock table cannot be read, the list still loads, just with no quantities
                // shown.
                DatabaseHelper.database.stockDao().selectAllStock()
            } catch (e: Exception) {
                emptyList()
            }
        // Stock rows are keyed by kode, with a null kode grouped under an empty string; the list
        // rows look up stock by their own kode, and each entry keeps one location and quantity
        // pair per stock row.
        stockMap.value = stockListLocal
            .filter { it.isDeleted == 0 }
            .groupBy { it.kode ?: "" }
            .mapValues { entry ->
                entry.value.map { StockPerLokasi(it.lokasi ?: "", it.stok) }
            }

        // Records are deduplicated by kode. groupBy keeps first-seen order, so the first
        // non-deleted record per kode wins and the result keeps the repository's ordering.
        val filtered = allV
            .filter { it.isDeleted == 0 }
            .groupBy { it.kode }
            .map { (_, items) -> items.first() }
            .let { list ->
                if (searchTerm.value.isBlank()) {
                    list
                } else {
                    // The term is trimmed, and matching is a case-insensitive substring test on
                    // kode or nama. For example, "ab" matches kode "XAB1" or nama "Kabel"; a null
                    // nama only fails the nama test.
                    val cari = searchTerm.value.trim()
                    list.filter { v ->
                        val kode = v.kode
                        val nama = v.nama ?: ""
                        kode.contains(cari, ignoreCase = true) ||
                            nama.contains(cari, ignoreCase = true)
                    }
                }
            }
        totalCount.value = filtered.size
        // This is ceiling division with a floor of one page. For 41 matches and a page size of 20
        // it gives (40 / 20) + 1 = 3; for 0 matches it gives 1, so the pager shows "Page 1 of 1"
        // instead of page 0.
        totalPages.value = if (totalCount.value == 0) 1 else ((totalCount.value - 1) / pageSize) + 1
        // Writing the clamped page back changes the page state and causes the caller's
        // LaunchedEffect to reload.
        if (currentPage.value > totalPages.value) {
            currentPage.value = totalPages.value
        }

        // For page 3 of 41 matches the offset is 40, so drop then take leaves 1 item; an offset at
        // or past the end yields an empty page.
        barangList.value = if (offset >= filtered.size) emptyList()
        else filtered.drop(offset).take(pageSize)

        // Reset selection after refresh / search
        selectedIndex.value = if (searchTerm.value.isNotEmpty() && barangList.value.isNotEmpty()) 0 else -1
    } catch (e: Exception) {
        // On failure the error is only printed; items, stock and totals keep whatever earlier step
        // had already set, and no error reaches the UI.
        println("Error loading barang: ${e.message}")
    } finally {
        // Reset in finally so the spinner clears even after an exception; otherwise the list and
        // pager would stay hidden.
        isRefreshing.value = false
    }
}
