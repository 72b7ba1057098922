/*
 * Shared Compose dialogs and sheets for the app. There is a three-button confirmation dialog whose
 * buttons pass focus along with arrow keys, and a bottom sheet that draws its own top gap,
 * background and handle. A wrapper hides that sheet with animation before it reports dismissal,
 * and a responsive host shows a floating dialog on wide screens and the wrapped sheet otherwise. A
 * date picker takes and returns ISO date strings. CommonResponsiveSheet calls
 * CommonManagedModalBottomSheet, which calls CommonModalBottomSheet, so show, dismissal and height
 * limits flow down that chain. Dates are converted at UTC midnight both ways so the chosen day
 * stays the same.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.RotateLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Instant
import snr.keikopos.theme.orangeMaterial

/**
 * Common confirmation dialog with Yes/No/Cancel buttons and loading state support.
 * Uses half of the available width on wide screens and the full width otherwise.
 */
@Composable
fun CommonDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    confirmText: String? = "Ya",
    dismissText: String? = "Tidak",
    cancelText: String? = "Batal",
    isLoading: Boolean = false,
) {
    // The requesters are remembered so they survive recomposition. Each one is attached to a
    // single button, and the key handlers below jump between them along a Yes, No, Cancel chain.
    val focusRequesterYes = remember { FocusRequester() }
    val focusRequesterNo = remember { FocusRequester() }
    val focusRequesterCancel = remember { FocusRequester() }

    // Use a percentage for wide screens to center the dialog, and 100% of dialog width for mobile.
    val screenWidth = if (CommonUiDimens.isWideScreen()) 0.5f else 1.0f

    // Keyed on Unit, this runs once when the dialog enters composition. With no hardware keyboard
    // reported, no button starts out focused.
    LaunchedEffect(Unit) {
        if (AppState.isHardwareKeyboardAvailable()) {
            focusRequesterYes.requestFocus() // Ensuring focus is set to Yes button initially
        }
    }

    // onDismissRequest is an empty lambda, so back press and outside taps close nothing even
    // though both DialogProperties flags are true; the dialog leaves only through onConfirm,
    // onDismiss or onCancel.
    Dialog(
        onDismissRequest = {}, // Prevent dismiss on click outside, forcing action via buttons
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false // Allows this custom composable to control width
        )
    ) {
        // The width fraction is applied before the padding, so on a wide screen the surface is
        // half the window less 24.dp on each side. Its height is capped at 250.dp.
        CommonDraggableSurface(
            modifier = Modifier
                .fillMaxWidth(screenWidth) // Apply the screen-aware width here
                .heightIn(max = 250.dp)
                .padding(24.dp), // Outer padding to separate from the absolute bottom on small screens, or edge on large screens
            shape = RoundedCornerShape(CommonUiDimens.cornerLg),
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )

                // This weighted spacer takes whatever height is left under the 250.dp cap after
                // the title, message, gap and buttons, which pushes the message and buttons toward
                // the bottom. If the content needs more than the cap, the spacer shrinks to zero.
                Spacer(modifier = Modifier.weight(1f))

                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyLarge
                )

                Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

                // The buttons are packed against the end with 8.dp between them. Their
                // left-to-right order of Yes, No, Cancel matches the arrow-key chain.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        8.dp,
                        Alignment.End
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // Arrow keys move the focus between the buttons
                    CommonCompactOutlinedButton(
                        text = confirmText,
                        onClick = onConfirm,
                        icon = if (isLoading) null else Icons.Outlined.CheckCircle,
                        modifier = Modifier
                            .focusRequester(focusRequesterYes)
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                                    // Returning true consumes the key so default focus traversal
                                    // does not move focus a second time. Returning false lets
                                    // Enter and every other key reach the button. Yes is the left
                                    // end of the chain, so only Right is handled here.
                                    focusRequesterNo.requestFocus()
                                    true
                                } else {
                                    false
                                }
                            }
                            .height(50.dp)
                    )
                    CommonCompactOutlinedButton(
                        text = dismissText,
                        onClick = onDismiss,
                        color = orangeMaterial,
                        icon = if (isLoading) null else Icons.AutoMirrored.Outlined.RotateLeft,
                        modifier = Modifier
                            .focusRequester(focusRequesterNo)
                            .onPreviewKeyEvent { event ->
                                when {
                                    // Only key-down moves focus; key-up events pass through
                                    // unconsumed. Right goes on to Cancel and Left goes back to
                                    // Yes.
                                    event.type != KeyEventType.KeyDown -> false
                                    event.key == Key.DirectionRight -> {
                                        focusRequesterCancel.requestFocus()
                                        true
                                    }
                                    event.key == Key.DirectionLeft -> {
                                        focusRequesterYes.requestFocus()
                                        true
                                    }
                                    else -> false
                                }
                            }
                            .height(50.dp)
                    )
                    CommonCompactOutlinedButton(
                        text = cancelText,
                        onClick = onCancel,
                        color = MaterialTheme.colorScheme.error,
                        icon = if (isLoading) null else Icons.Default.Close,
                        modifier = Modifier
                            .focusRequester(focusRequesterCancel)
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                                    // Cancel is the right end of the chain, so only Left is
                                    // handled and Right passes through.
                                    focusRequesterNo.requestFocus()
                                    true
                                } else {
                                    false
                                }
                            }
                            .height(50.dp)
                    )
                }
            }
        }
    }
}

/**
 * Wraps ModalBottomSheet with a transparent container and no drag handle, then draws its own: a
 * tappable top strip that calls onDismissRequest, and a rounded column in containerColor holding a
 * handle pill and the content. containerColor paints that inner column, not the Material sheet. By
 * default the sheet skips the partly expanded state and opens fully.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonModalBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        dragHandle = null
    ) {
        // BoxWithConstraints supplies the available height so the top gap is a share of it. For
        // example, 800.dp available gives a 64.dp gap, and weight(1f) hands the remaining 736.dp
        // to the content column.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val fullHeight = maxHeight
            Column(modifier = Modifier.fillMaxSize()) {
                // The scrim area above the sheet
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(fullHeight * 0.08f) // 8% gap
                        .clickable { onDismissRequest() }
                )

                // The actual sheet content
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(
                            color = containerColor,
                            shape = MaterialTheme.shapes.extraLarge
                        )
                        .navigationBarsPadding()
                ) {
                    // Handle bar drag pill
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 0.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The pill is 36 by 4.dp at 30 percent alpha of onSurfaceVariant. It
                        // carries no gesture modifier of its own.
                        Surface(
                            modifier = Modifier.size(width = 36.dp, height = 4.dp),
                            shape = CircleShape,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f)
                        ) {}
                    }

                    // The content runs in the inner Column's scope, below the pill and inside the
                    // navigation bar padding.
                    content()
                }
            }
        }
    }
}

/**
 * Composes CommonModalBottomSheet only while show is true and sends every dismissal request
 * through dismissSheet. dismissSheet animates the sheet away before onDismiss runs, so the caller
 * sets show to false only after the sheet has left the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonManagedModalBottomSheet(
    show: Boolean,
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()

    // hide() suspends until the hide animation ends, and onDismiss runs after it in the same
    // coroutine. If the remembered scope is cancelled first because this composable leaves
    // composition, onDismiss is never reached.
    fun dismissSheet() {
        scope.launch {
            sheetState.hide()
            onDismiss()
        }
    }

    if (show) {
        // The lambda is remembered against scope, sheetState and onDismiss, so the same instance
        // is passed down for as long as those three stay the same.
        val onDismissAction = remember(scope, sheetState, onDismiss) {
            {
                dismissSheet()
                Unit
            }
        }
        // Taps on the top strip and the Material sheet's own dismissal requests, such as
        // swipe-down and back, all arrive here as onDismissAction.
        CommonModalBottomSheet(
            onDismissRequest = onDismissAction,
            modifier = modifier,
            sheetState = sheetState,
            containerColor = containerColor,
            content = content,
        )
    }
}

/**
 * A single modal host that decides between
 * a Material3 [ModalBottomSheet] (narrow screens)
 * or a floating [Dialog] drawer (wide screens).
 *
 * @param show Whether the sheet is visible
 * @param onDismiss Called when the sheet or dialog is dismissed
 * @param sheetState The SheetState required for bottom sheet fallback on narrow screens
 * @param isWideScreen Shows the dialog instead of the bottom sheet if true
 * @param widthFraction Relative width of the desktop dialog window
 * @param maxHeightFraction Largest share of the window height the dialog or sheet may take
 * @param content The UI content for the sheet/drawer
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonResponsiveSheet(
    show: Boolean,
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    isWideScreen: Boolean = CommonUiDimens.isWideScreen(),
    widthFraction: Float = 1.0f,
    maxHeightFraction: Float = 1.0f,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When show is false nothing is composed, so a sheet closed this way has no exit animation
    // unless it went through dismissSheet first.
    // The height cap in dp, from the window height; 1.0 leaves the height uncapped.
    val maxHeight = with(LocalDensity.current) { (LocalWindowInfo.current.containerSize.height * maxHeightFraction).toDp() }
    if (show) {
        // isWideScreen defaults to CommonUiDimens.isWideScreen() at the call site; passing it
        // explicitly forces one form or the other.
        if (isWideScreen) {
            // On wide screens sheetState and modifier are ignored; width comes only from
            // widthFraction, less 16.dp of padding on each side.
            Dialog(
                onDismissRequest = onDismiss,
                properties = DialogProperties(usePlatformDefaultWidth = false)
            ) {
                // The padding comes after heightIn, so the content area is at most maxHeight less
                // 32.dp. For example, a 900 px window at density 2 with maxHeightFraction 0.5
                // gives 450 px, which is a 225.dp cap.
                CommonDraggableSurface(
                    shape = MaterialTheme.shapes.large,
                    containerColor = containerColor,
                    modifier = Modifier
                        .fillMaxWidth(widthFraction)
                        .heightIn(max = maxHeight)
                        .wrapContentHeight()
                        .padding(16.dp)
                ) {
                    // content needs a ColumnScope receiver, and this Column supplies it.
                    Column {
                        content()
                    }
                }
            }
        } else {
            // show is passed as true because the outer check has already gated it, so dismissal
            // uses the managed sheet's hide-then-onDismiss path. The height cap is appended to the
            // caller's modifier, which reaches ModalBottomSheet itself.
            CommonManagedModalBottomSheet(
                show = true,
                onDismiss = onDismiss,
                sheetState = sheetState,
                modifier = modifier.heightIn(max = maxHeight),
                containerColor = containerColor
            ) {
                // content is relayed inside a new lambda and runs in the sheet's inner column,
                // below the pill.
                content()
            }
        }
    }
}

/**
 * Takes and returns dates as ISO-8601 calendar-date strings, which is the format LocalDate.parse
 * reads and LocalDate.toString writes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonDatePickerDialog(
    initialDate: String?,
    onDateSelected: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A parsed date becomes its UTC midnight in epoch millis, the form the Material date picker
    // uses for a selection. A null date, or one that LocalDate.parse rejects, falls back to the
    // current instant.
    val initialMillis = try {
        initialDate?.let { dateStr ->
            LocalDate.parse(dateStr)
                .atStartOfDayIn(TimeZone.UTC)
                .toEpochMilliseconds()
        } ?: Clock.System.now().toEpochMilliseconds()
    } catch (e: Exception) {
        Clock.System.now().toEpochMilliseconds()
    }

    // The initial selection is used only when the state is first created. A later change to
    // initialDate does not reset the picker while it stays composed.
    val datePickerState = rememberDatePickerState(initialSelectedDateMillis = initialMillis)

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val confirmAction = remember(datePickerState, onDateSelected, onDismiss) {
                {
                    // selectedDateMillis is null when no date is selected. In that case
                    // onDateSelected is skipped, but onDismiss still runs, so OK simply closes the
                    // dialog.
                    val selectedMillis = datePickerState.selectedDateMillis
                    if (selectedMillis != null) {
                        // Converting back at UTC yields the same calendar day the picker shows.
                        // Converting in a zone west of UTC would turn that UTC midnight into the
                        // previous day.
                        val selectedDate = Instant.fromEpochMilliseconds(selectedMillis).toLocalDateTime(TimeZone.UTC).date
                        onDateSelected(selectedDate.toString()) // ISO-8601 date string
                    }
                    onDismiss()
                }
            }
            TextButton(onClick = confirmAction) {
                Text("OK")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Batal")
            }
        }
    ) {
        // The picker writes the user's choice into datePickerState, and confirmAction reads it at
        // the moment OK is clicked.
        DatePicker(state = datePickerState)
    }
}
