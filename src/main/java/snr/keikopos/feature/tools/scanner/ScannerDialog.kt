/*
 * Collects one barcode in a modal dialog and passes the trimmed code to the caller. ScannerDialog
 * keeps the input mode in fromBrowser and composes one of two panels, each a short hint above a
 * CodeField. CodeField owns the typed text and asks for focus once when it first appears. It
 * submits on a hardware Enter, the IME Done action or the OK button, and in browser mode a Tempel
 * button fills it from the desktop clipboard through AWT. A submit only calls onScan, so closing
 * the dialog is left to onDismiss.
 */
package snr.keikopos.feature.tools.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

/**
 * Takes one barcode and hands it to [onScan] (trimmed, never blank). A desktop scanner types the
 * code like a keyboard and ends it with Enter, so the code field has the focus from the start;
 * a code may also be typed, or pasted when it was scanned on a phone's browser.
 */
@Composable
fun ScannerDialog(onDismiss: () -> Unit, onScan: (String) -> Unit) {
    // Remembered inside the dialog's composition, so reopening the dialog starts again in scanner
    // device mode.
    var fromBrowser by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            Column(Modifier.width(420.dp)) {
                Row(
                    Modifier.fillMaxWidth().background(Color(0xFF263238)).padding(start = 16.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Scan Barcode", color = Color.White, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // The header close button calls the same onDismiss that the Dialog gets for
                    // its own dismiss requests.
                    IconButton(onClick = onDismiss, content = closeIcon)
                }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = !fromBrowser, onClick = { fromBrowser = false }, label = { Text("Alat scanner") })
                        FilterChip(selected = fromBrowser, onClick = { fromBrowser = true }, label = { Text("Browser / HP") })
                    }
                    // The two branches hold separate CodeField state, so switching modes drops any
                    // typed code and the newly shown field asks for focus again.
                    if (fromBrowser) UseWebBrowserScanner(onScan) else UseAndroidDevicesScanner(onScan)
                }
            }
        }
    }
}

/** The same dialog under the name the purchase and return screens use; it closes only with a code when [onDismiss] is left out. */
@Composable
fun BarcodeScannerDialog(onBarcodeScanned: (String) -> Unit, onDismiss: () -> Unit = {}) =
    ScannerDialog(onDismiss = onDismiss, onScan = onBarcodeScanned)

/** A scanner device (USB, Bluetooth or a handheld in keyboard mode): the code arrives as keystrokes ending with Enter. */
@Composable
internal fun UseAndroidDevicesScanner(onScan: (String) -> Unit) {
    Text("Arahkan alat scanner ke barcode, atau ketik kodenya lalu tekan Enter.", style = MaterialTheme.typography.bodyMedium)
    CodeField(onScan, paste = false)
}

/** A code scanned on a phone's browser and copied: it is pasted here (Ctrl+V or the Tempel button). */
@Composable
internal fun UseWebBrowserScanner(onScan: (String) -> Unit) {
    Text("Scan dengan browser di HP, salin kodenya, lalu tempel di sini.", style = MaterialTheme.typography.bodyMedium)
    CodeField(onScan, paste = true)
}

/**
 * Keeps the text in state local to this call, so each panel starts empty, and the text stays in
 * the field after a submit.
 */
@Composable
private fun CodeField(onScan: (String) -> Unit, paste: Boolean) {
    var code by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Trims first and drops an empty result, so whitespace alone never reaches onScan; e.g. "
    // 8991234 " is sent as "8991234". The closing Unit gives the lambda the type () -> Unit, so it
    // fits both onClick and onDone.
    val submit = { code.trim().takeIf { it.isNotEmpty() }?.let(onScan); Unit }
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        label = { Text("Kode / barcode") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submit() }),
        modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent {
            // Enter is caught in the preview phase, before the single-line field handles it, and
            // returning true consumes it. Only KeyDown submits, so the key-up of the same press
            // does not send the code twice. NumPadEnter covers keypads.
            if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { submit(); true } else false
        }
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        // Tempel replaces the text with the trimmed clipboard content, or leaves it as is when
        // clipboardText returns null; it does not submit.
        if (paste) OutlinedButton(onClick = { clipboardText()?.let { code = it.trim() } }) { Text("Tempel") }
        // OK is disabled for blank text; Enter has no such guard and relies on submit's own trim
        // check.
        Button(onClick = submit, enabled = code.isNotBlank()) { Text("OK") }
    }
    // Runs once while this CodeField stays composed; requestFocus throws if the requester is not
    // yet attached, and runCatching drops that so the dialog still opens.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/**
 * Any failure, such as a busy clipboard or content with no string flavor, becomes null, and a
 * non-String result does too through as?.
 */
private fun clipboardText(): String? = runCatching {
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}.getOrNull()
