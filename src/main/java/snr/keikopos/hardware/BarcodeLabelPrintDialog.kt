/*
 * Shows a sheet where the user picks a label size and whether prices show, and previews the labels
 * before printing. Preview items, or one sample item when none are given, get the price switch
 * applied and go to BarcodeLabelGenerator.layout, which returns rows of LabelElement placed in
 * printer dots. The Canvas turns dots into pixels with one fitted scale, and drawLabelRow paints
 * each row. Zoom and pan live in three float states: the pointer handlers change them and a
 * graphicsLayer reads them, so the drawing code itself never deals with zoom.
 */
package snr.keikopos.hardware

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.CommonCompactButton
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonExposedDropdown
import snr.keikopos.global.CommonResponsiveSheet

/**
 * Asks how to print the barcode labels of [itemCount] items: the label size (remembered in the
 * settings) and whether the price is shown. [onPrint] gets (show price, size) and the dialog
 * closes. The preview lays out [previewItems] (a sample when empty) as they will print; scroll
 * or pinch zooms it, dragging moves it.
 */
@Composable
fun BarcodeLabelPrintDialog(
    isOpen: Boolean,
    onDismiss: () -> Unit,
    onPrint: (Boolean, LabelSize) -> Unit,
    itemCount: Int,
    isMobile: Boolean = false,
    previewItems: List<LabelItem> = emptyList(),
) {
    if (!isOpen) return
    val appSetting = remember { AppSettingService() }
    // The starting size is the label name stored in the settings, mapped back to a LabelSize.
    val selectedSize = remember { mutableStateOf(LabelSize.fromLabel(appSetting.getBarcodeLabelSize())) }
    val showPrice = remember { mutableStateOf(true) }
    val previewScale = remember { mutableFloatStateOf(1f) }
    val previewOffsetX = remember { mutableFloatStateOf(0f) }
    val previewOffsetY = remember { mutableFloatStateOf(0f) }
    // The store name is read once per opening and passed to every layout call below.
    val storeName = remember { appSetting.getStoreName() }

    CommonResponsiveSheet(
        show = true,
        onDismiss = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        widthFraction = if (isMobile) 0.95f else 0.6f,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Cetak Label Barcode", style = MaterialTheme.typography.titleLarge)
            Text("$itemCount item akan dicetak", style = MaterialTheme.typography.bodyMedium)
            // The dropdown works with labels only, so each pick is turned back into a LabelSize
            // before it is stored in state and saved.
            CommonExposedDropdown(
                selectedValue = selectedSize.value.label,
                label = "Ukuran Label",
                options = LabelSize.entries.map { it.label },
                onValueChange = { label ->
                    selectedSize.value = LabelSize.fromLabel(label)
                    setBarcodeLabelSize(appSetting, selectedSize)
                },
            )
            CommonCompactSwitch(checked = showPrice.value, onCheckedChange = { showPrice.value = it }, text = "Tampilkan harga")

            // The price flag is ANDed with each item's own flag. Turning the switch off hides
            // every price, but turning it on never shows a price that the item itself hides.
            val items = previewItems.ifEmpty { listOf(LabelItem("Contoh Barang", "8991234567890", "Rp10.000")) }
                .map { it.copy(showPrice = showPrice.value && it.showPrice) }
            // This is recomputed on every recomposition, so a new size or price choice reshapes
            // the preview at once.
            val rows = BarcodeLabelGenerator.layout(items, storeName, selectedSize.value)
            val textMeasurer = rememberTextMeasurer()
            // Both handlers are keyed on Unit, so they are installed once and keep the same state
            // objects. They sit on the Box while the graphicsLayer moves only the Canvas drawing,
            // so the touch area stays fixed. clipToBounds keeps zoomed drawing inside the 220 dp
            // box.
            Box(
                modifier = Modifier.fillMaxWidth().height(220.dp).clipToBounds()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .pointerInput(Unit, ZoomScrollHandler(previewScale))
                    .pointerInput(Unit, ZoomTransformHandler(previewScale, previewOffsetX, previewOffsetY))
            ) {
                // The graphicsLayer applies zoom and pan after drawing, so the sizes computed
                // below are always for zoom 1.
                Canvas(
                    modifier = Modifier.fillMaxWidth().height(220.dp).graphicsLayer(
                        scaleX = previewScale.floatValue,
                        scaleY = previewScale.floatValue,
                        translationX = previewOffsetX.floatValue,
                        translationY = previewOffsetY.floatValue,
                    )
                ) {
                    val size = selectedSize.value
                    val dotsW = BarcodeLabelGenerator.rowWidth(size).toFloat()
                    val dotsH = (size.heightMm * BarcodeLabelGenerator.DOTS_PER_MM).toFloat()
                    val gap = 2f * BarcodeLabelGenerator.DOTS_PER_MM
                    // One scale fits the whole roll inside the canvas with an 8 px margin on each
                    // side. For example, an 816 px wide canvas and a 400 dot row give (816 - 16) /
                    // 400 = 2. A 376 px tall canvas with 3 rows of dotsH + gap = 120 gives 360 /
                    // 360 = 1, so the scale is 1 and the height limits it.
                    val scale = minOf((this.size.width - 16f) / dotsW, (this.size.height - 16f) / (rows.size * (dotsH + gap)))
                    // Row r starts 8 px down plus r scaled label heights and gaps.
                    rows.forEachIndexed { r, row ->
                        val top = 8f + r * (dotsH + gap) * scale
                        // The text height in dots is scaled and then converted from pixels to sp
                        // through the canvas density, so the measured text matches the drawn
                        // labels.
                        drawLabelRow(row, size, top, scale, dotsH) { text, font, at ->
                            drawText(textMeasurer, text, at, TextStyle(fontSize = (BarcodeLabelGenerator.fontHeight(font) * scale * 0.8f).toSp(), color = Color.Black))
                        }
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
                CommonCompactOutlinedButton(text = "Batal", onClick = onDismiss)
                // onPrint receives the choices as they stand at the click, and the dialog closes
                // right after the call.
                CommonCompactButton(text = "Cetak", onClick = {
                    onPrint(showPrice.value, selectedSize.value)
                    onDismiss()
                })
            }
        }
    }
}

/** Draws one roll row: white labels, texts through [drawLabelText], barcodes as bars. */
private fun DrawScope.drawLabelRow(
    row: List<LabelElement>,
    size: LabelSize,
    top: Float,
    scale: Float,
    dotsH: Float,
    drawLabelText: DrawScope.(String, String, Offset) -> Unit,
) {
    // Column c begins at the 8 px margin plus c label widths with a 2 mm gap after each, all
    // scaled.
    val labelW = size.widthMm * BarcodeLabelGenerator.DOTS_PER_MM
    repeat(size.columns) { c ->
        val left = 8f + c * (labelW + 2 * BarcodeLabelGenerator.DOTS_PER_MM) * scale
        drawRect(Color.White, Offset(left, top), Size(labelW * scale, dotsH * scale))
        // The gray 1 px outline goes on the same rectangle as the white fill. Both are drawn
        // before any element so that texts and bars paint on top.
        drawRect(Color.Gray, Offset(left, top), Size(labelW * scale, dotsH * scale), style = Stroke(1f))
    }
    row.forEach { e ->
        val at = Offset(8f + e.x * scale, top + e.y * scale)
        if (e.barcode) {
            // Bars from the code's characters: a picture of where the barcode goes, not a scannable one.
            val bars = e.text.flatMap { ch -> listOf(1 + ch.code % 3, 1 + ch.code / 3 % 2) }
            var x = 0f
            // Each bar is followed by a gap of its own width, so the bars together span 2 × sum ×
            // unit. Dividing by that makes the pattern fill exactly the element's scaled width.
            val unit = e.width * scale / (bars.sum() * 2)
            bars.forEach { b ->
                drawRect(Color.Black, Offset(at.x + x, at.y), Size(b * unit, e.height * scale))
                x += b * unit * 2
            }
            // The code is written under the bars in font "1".
            drawLabelText(e.text, "1", Offset(at.x, at.y + e.height * scale))
        } else {
            drawLabelText(e.text, e.font, at)
        }
    }
}
