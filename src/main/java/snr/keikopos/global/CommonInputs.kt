/*
 * Shared Compose input controls for the app's forms: compact outlined fields, a dropdown picker,
 * standard and form text fields, a labelled switch and a date field. The compact field and the
 * dropdown both render through the private CompactOutlinedField. That function pairs a
 * BasicTextField with the outlined decoration box and container, so its height, padding and shape
 * come from CommonUiDimens rather than OutlinedTextField's defaults. The date field builds on the
 * compact field and shows a date picker dialog while a remembered flag is set. Each control keeps
 * only local remembered state: values come from the caller and every change goes back out through
 * callbacks.
 */
package snr.keikopos.global

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.takeOrElse

/**
 * A single-line outlined field of the compact control height. A blank [label] draws no label.
 * [disabledContentColor] colours the text while the field is disabled.
 */
@Composable
fun CommonCompactOutlinedInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String = "",
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textAlign: TextAlign = TextAlign.Start,
    fontWeight: FontWeight? = null,
    disabledContentColor: Color = Color.Unspecified,
) {
    // The arguments are passed by position, so their order must keep matching
    // CompactOutlinedField's parameter list. Passing TextUnit.Unspecified as the font size keeps
    // the bodyMedium size.
    CompactOutlinedField(
        value, onValueChange, label, modifier, placeholder, leadingIcon, trailingIcon, readOnly, enabled,
        keyboardOptions, keyboardActions, visualTransformation, textAlign, fontWeight, disabledContentColor,
        fontSize = TextUnit.Unspecified,
    )
}

/** The field behind [CommonCompactOutlinedInput]; [fontSize] overrides the text size when specified. */
@Composable
private fun CompactOutlinedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier,
    placeholder: String?,
    leadingIcon: (@Composable () -> Unit)?,
    trailingIcon: (@Composable () -> Unit)?,
    readOnly: Boolean,
    enabled: Boolean,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    visualTransformation: VisualTransformation,
    textAlign: TextAlign,
    fontWeight: FontWeight?,
    disabledContentColor: Color,
    fontSize: TextUnit,
) {
    // One remembered interaction source is shared by the BasicTextField, the decoration box and
    // the container. This lets focus reach the label, the outline and the container together. With
    // separate sources, the outline would not react when the text gets focus.
    val interactionSource = remember { MutableInteractionSource() }
    // Only the disabled text colour is overridden. An unspecified disabledContentColor falls back
    // to onSurface at 38% alpha.
    val colors = OutlinedTextFieldDefaults.colors(
        disabledTextColor = disabledContentColor.takeOrElse { MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f) },
    )
    // BasicTextField draws its text from textStyle, not from the decoration colours, so the text
    // colour has to be chosen here as well. An enabled field uses onSurface, and a disabled one
    // uses the same fallback as the colours above.
    val textColor = if (enabled) MaterialTheme.colorScheme.onSurface
    else disabledContentColor.takeOrElse { MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f) }
    // The same shape object is handed to the container below, so the outline and its fill share
    // the CommonUiDimens.cornerSm rounding.
    val shape = RoundedCornerShape(CommonUiDimens.cornerSm)
    // The minimum height comes after the caller's modifier, so the field is at least
    // compactControlHeight tall. The font size falls back to bodyMedium when unspecified; for
    // example, 14.sp stays 14.sp, while Unspecified becomes the typography's size. singleLine is
    // set to true on both the field and the decoration box, so the text and its layout agree.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = CommonUiDimens.compactControlHeight),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = textColor, textAlign = textAlign, fontWeight = fontWeight, fontSize = fontSize.takeOrElse { MaterialTheme.typography.bodyMedium.fontSize }),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    ) { innerTextField ->
        OutlinedTextFieldDefaults.DecorationBox(
            value = value,
            innerTextField = innerTextField,
            enabled = enabled,
            singleLine = true,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            label = if (label.isNotBlank()) ({ Text(label) }) else null,
            placeholder = placeholder?.let { { Text(it, style = MaterialTheme.typography.bodyMedium) } },
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            colors = colors,
            contentPadding = PaddingValues(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXs),
            container = {
                OutlinedTextFieldDefaults.Container(
                    enabled = enabled,
                    isError = false,
                    interactionSource = interactionSource,
                    colors = colors,
                    shape = shape,
                )
            },
        )
    }
}

/**
 * A read-only compact field that opens a menu of [options]. Picking one calls [onValueChange],
 * then [onOptionSelected], then [onNext]; Enter on the closed field also calls [onNext].
 * [fontSize] is in sp; null keeps the field's text size.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonExposedDropdown(
    selectedValue: String,
    label: String,
    options: List<String>,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onNext: (() -> Unit)? = null,
    fontSize: Int? = null,
    onOptionSelected: (String) -> Unit = {},
) {
    // The menu's open state lives only in this composable. It is toggled by the box through
    // onExpandedChange and closed by a dismiss or a selection.
    var expanded by remember { mutableStateOf(false) }
    // The caller's modifier goes on the box, while the inner field always fills the box's width.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // An empty onValueChange and readOnly mean the text can only change when the caller passes
        // a new selectedValue after a pick. The PrimaryNotEditable anchor makes a tap on the field
        // open the menu. The IME action is Next only when onNext is given. An Int font size of 14
        // becomes 14.sp, and null becomes Unspecified, which keeps bodyMedium.
        CompactOutlinedField(
            value = selectedValue,
            onValueChange = {},
            label = label,
            placeholder = null,
            leadingIcon = null,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            readOnly = true,
            enabled = true,
            keyboardOptions = KeyboardOptions(imeAction = if (onNext != null) ImeAction.Next else ImeAction.Default),
            keyboardActions = KeyboardActions(onNext = { onNext?.invoke() }),
            visualTransformation = VisualTransformation.None,
            textAlign = TextAlign.Start,
            fontWeight = null,
            disabledContentColor = Color.Unspecified,
            fontSize = fontSize?.sp ?: TextUnit.Unspecified,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
                .onPreviewKeyEvent { event ->
                    if (!expanded && onNext != null && event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                        // Enter, pressed while the menu is closed and onNext is set, advances and
                        // returns true to consume the key in the preview pass. Otherwise false
                        // lets the key through unchanged.
                        onNext()
                        true
                    } else false
                },
        )
        // A tap outside the menu closes it without changing the value.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each option becomes one item, and an empty list gives an empty menu. A click first
            // closes the menu, then reports the option through onValueChange and onOptionSelected,
            // and only then calls onNext. As a result, the value is already reported before focus
            // moves on.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option, fontSize = fontSize?.sp ?: MaterialTheme.typography.bodyMedium.fontSize) },
                    onClick = {
                        expanded = false
                        onValueChange(option)
                        onOptionSelected(option)
                        onNext?.invoke()
                    },
                )
            }
        }
    }
}

/**
 * An outlined text field of the normal height. [errorMessage] shows under the field while
 * [isError]; [rightSlot] sits at the trailing end.
 */
@Composable
fun CommonTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    errorMessage: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    rightSlot: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Error text appears only when isError is true and errorMessage is not null; isError without a
    // message only colours the field. maxLines is forced to 1 for single-line fields, so the
    // maxLines parameter matters only when singleLine is false. Only the keyboard type is
    // configurable here, not the IME action.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it) } },
        trailingIcon = rightSlot,
        isError = isError,
        supportingText = if (isError && errorMessage != null) ({ Text(errorMessage) }) else null,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        maxLines = if (singleLine) 1 else maxLines,
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
    )
}

/** A full-width single-line outlined field for data-entry forms, focused through [focusRequester]. */
@Composable
fun CommonCRUDOutlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focusRequester: FocusRequester = remember { FocusRequester() },
) {
    // The default focusRequester is a fresh remembered one, so the modifier always has a requester
    // to attach. Callers who want to move focus into this field must pass their own.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
    )
}

/** A switch with its [text] label after it. */
@Composable
fun CommonCompactSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, text: String) {
    // Tapping the label does nothing; only the Switch itself toggles.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)) {
        Switch(checked = checked, onCheckedChange = onCheckedChange)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A read-only compact field holding an ISO date ("yyyy-MM-dd"); its calendar button opens a date
 * picker whose choice goes to [onValueChange].
 */
@Composable
fun CommonInputDate(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // The dialog is open while this flag is true. The flag is set by the calendar button and reset
    // only through the dialog's onDismiss.
    var showPicker by remember { mutableStateOf(false) }
    // Typing is blocked through readOnly and an empty onValueChange, so the value only changes
    // through the picker.
    CommonCompactOutlinedInput(
        value = value,
        onValueChange = {},
        label = label,
        modifier = modifier,
        readOnly = true,
        trailingIcon = {
            IconButton(onClick = { showPicker = true }) {
                Icon(Icons.Default.CalendarMonth, contentDescription = "Pilih tanggal")
            }
        },
    )
    // A blank value opens the picker with a null initial date, and the chosen date goes straight
    // to onValueChange.
    if (showPicker) {
        CommonDatePickerDialog(
            initialDate = value.ifBlank { null },
            onDateSelected = onValueChange,
            onDismiss = { showPicker = false },
        )
    }
}
