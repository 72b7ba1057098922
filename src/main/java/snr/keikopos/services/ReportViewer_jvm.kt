/*
 * Shows a report fetched from a URL as a scrollable stack of page images, with zoom, print, save
 * and close controls. A coroutine keyed on the URL asks LocalReportRenderer for the page bitmaps
 * and the PDF bytes on the IO dispatcher, then stores them in remembered state. That state picks
 * which of three views is drawn: a spinner, an error message, or the page list. One scale value is
 * shared by Ctrl+scroll, the zoom buttons and every page image, and the header buttons act on the
 * stored PDF bytes.
 */
package snr.keikopos.services

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.close
import keikopos.composeapp.generated.resources.print
import keikopos.composeapp.generated.resources.save_alt
import keikopos.composeapp.generated.resources.zoom_in
import keikopos.composeapp.generated.resources.zoom_out
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource
import snr.keikopos.global.CommonSurfaceCard

/**
 * The opt-in is required by onPointerEvent, which the scroll-wheel zoom handler uses.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ReportViewer(
    reportUrl: String,
    onDismiss: () -> Unit
) {
    // Holds the rendered pages in order; it stays empty until a load succeeds.
    var reportPages by remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Stays null until a load returns pages, and the print and save buttons are shown only while
    // it is non-null.
    var pdfBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Starts as true so the spinner shows on the first frame, before the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var isError by remember { mutableStateOf(false) }
    // Zoom factor, where 1.0 means 100%. Every writer clamps it to 0.5..2.5.
    var scale by remember { mutableStateOf(1.0f) }
    // This scope is tied to this composition, so a save still running is cancelled when the viewer
    // leaves the screen.
    val scope = rememberCoroutineScope()

    // Keyed on reportUrl, so a new URL cancels the running load and starts a new one. Both flags
    // are reset first so a previous error does not persist.
    LaunchedEffect(reportUrl) {
        isLoading = true
        isError = false
        try {
            // Rendering is blocking work, so it runs on the IO dispatcher. The pair's first
            // element is the page list and its second is the PDF bytes.
            val result = withContext(Dispatchers.IO) {
                LocalReportRenderer.renderReportUrlToImages(reportUrl)
            }
            
            // An empty page list is treated as a failure. The previous pages and bytes are then
            // left as they were.
            if (result.first.isNotEmpty()) {
                reportPages = result.first
                pdfBytes = result.second
            } else {
                // An error view is shown whenever isError is set, even if no exception was thrown.
                isError = true
            }
        } catch (e: Exception) {
            println("KeikoReportViewer Error: ${e.message}")
            e.printStackTrace()
            isError = true
        } finally {
            // This runs on success, on an empty result and on an exception alike, so the spinner
            // always stops after the try block finishes.
            isLoading = false
        }
    }

    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        color = Color(0xFF525659)
    ) {
        // Header actions are the last child of this Box, so they draw above the loading, error and
        // page views and Close can be reached in every state.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onPointerEvent(PointerEventType.Scroll) { event ->
                    // Ctrl + scroll wheel zooms the pages
                    if (event.keyboardModifiers.isCtrlPressed) {
                        // Only the first pointer change is read. A positive y, meaning wheel down,
                        // zooms out.
                        val delta = event.changes.first().scrollDelta.y
                        // Each wheel notch of 1.0 changes the scale by 0.05. For example, 1.0 with
                        // delta 1 gives 0.95, and 2.48 with delta -1 gives 2.53, which is clamped
                        // to 2.5.
                        scale = (scale - delta * 0.05f).coerceIn(0.5f, 2.5f)
                    }
                }, 
            contentAlignment = Alignment.TopStart
        ) {
            // The branches are checked in order, so loading takes priority over an error and the
            // page list is drawn only when neither flag is set.
            if (isLoading) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = Color.White)
                    Spacer(Modifier.height(8.dp))
                    Text("Menyiapkan dokumen laporan...", color = Color.White)
                }
            } else if (isError) {
                Text(
                    "Gagal memuat laporan. Pastikan URL benar dan Anda terhubung ke internet.",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.error
                )
            } else {
                // This inner Box centres the LazyColumn horizontally, because the outer Box aligns
                // its content to the top start.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    LazyColumn(
                        modifier = Modifier.fillMaxHeight(),
                        contentPadding = PaddingValues(16.dp, 24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Each bitmap gets its own card, sized to 90% of the list width.
                        items(reportPages) { page ->
                            Surface(
                                shape = RoundedCornerShape(4.dp),
                                shadowElevation = 8.dp,
                                modifier = Modifier.fillMaxWidth(0.9f)
                            ) {
                                // FillWidth scales the bitmap to the card width and keeps its
                                // aspect ratio, so the page height follows the width.
                                Image(
                                    bitmap = page,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxWidth().graphicsLayer {
                                        // graphicsLayer scales only the drawing, around the image
                                        // centre. The layout size and the 16dp gaps stay the same,
                                        // so zooming does not reflow or re-measure the list.
                                        scaleX = scale
                                        scaleY = scale
                                    }.background(Color(0xFFF0F2F5)),
                                    contentScale = ContentScale.FillWidth
                                )
                            }
                        }
                    }
                }

                // Floating Zoom Controls
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 32.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.Black.copy(alpha = 0.6f)
                ) {
                    // This zoom bar is part of the success branch, so it only appears once pages
                    // are shown.
                    Row(
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Buttons step the scale by 0.1 within the same clamp. For example, 0.55
                        // minus 0.1 gives 0.45, which is clamped to 0.5.
                        IconButton(onClick = { scale = (scale - 0.1f).coerceIn(0.5f, 2.5f) }) {
                            Icon(
                                painterResource(Res.drawable.zoom_out),
                                "Zoom Out",
                                tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        // toInt truncates the percentage, so 0.5 shows 50% and 2.5 shows 250%.
                        Text(
                            text = "${(scale * 100).toInt()}%",
                            modifier = Modifier.padding(horizontal = 8.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge
                        )
                        IconButton(onClick = { scale = (scale + 0.1f).coerceIn(0.5f, 2.5f) }) {
                            Icon(
                                painterResource(Res.drawable.zoom_in),
                                "Zoom In",
                                tint = Color.White,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
            }

            // Header Actions (Close, Print, Save)
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The check reads the current state on each recomposition, so both buttons appear
                // as soon as a successful load sets pdfBytes.
                if (pdfBytes != null) {
                    // printPdf is called directly inside the click handler, not inside a
                    // coroutine. The let re-checks for null, because the state could change
                    // between composition and the click.
                    IconButton(
                        onClick = { 
                            pdfBytes?.let { bytes ->
                                LocalReportRenderer.printPdf(bytes)
                            }
                        },
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.4f),
                        )
                    ) {
                        Icon(
                            painterResource(Res.drawable.print),
                            "Print",
                            tint = Color.White,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    // Saving runs in a coroutine on the IO dispatcher. An exception is only
                    // printed, so the viewer stays open and no error state is set.
                    IconButton(
                        onClick = { 
                            scope.launch(Dispatchers.IO) {
                                // pdfBytes is read again when the coroutine runs, not when the
                                // click happens.
                                pdfBytes?.let { bytes ->
                                    try {
                                        LocalReportRenderer.savePdf(bytes)
                                    } catch (e: Exception) {
                                        println("KeikoReportViewer Save Error: ${e.message}")
                                        e.printStackTrace()
                                    }
                                }
                            }
                        },
                        colors = IconButtonDefaults.iconButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.4f),
                        )
                    ) {
                        Icon(
                            painterResource(Res.drawable.save_alt),
                            "Save PDF",
                            tint = Color.White,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }

                // Close is shown in every state and passes the dismissal to the caller. The viewer
                // has no visibility state of its own.
                IconButton(
                    onClick = onDismiss,
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = Color.Black.copy(alpha = 0.4f),
                    )
                ) {
                    Icon(
                        painterResource(Res.drawable.close),
                        "Close",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }
    }
}
