/*
 * Shows a digit string with separators from formatThousandSeparator while the stored value stays
 * unformatted. Cursor positions map forward by formatting the prefix up to the offset, and
 * backward by counting characters other than '.' before the offset.
 */
package snr.keikopos.global

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class ThousandSeparatorTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text
        if (originalText.isEmpty()) return TransformedText(text, OffsetMapping.Identity)

        val formattedText =  formatThousandSeparator(originalText)
        val offsetMapping = object:  OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val originalSafeOffset = offset.coerceIn(0 ,originalText.length)
                val subString = originalText.substring(0, originalSafeOffset)
                // The cap keeps the result within the displayed text.
                return formatThousandSeparator(subString).length.coerceAtMost(formattedText.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val transformedSafeOffset = offset.coerceIn(0, formattedText.length)
                val subStringTransformed = formattedText.substring( 0 , transformedSafeOffset)
                // This assumes the separators are the only dots, so the length that remains equals
                // the count of original characters.
                val numerOnly = subStringTransformed.replace(".","")
                return numerOnly.length.coerceAtMost(originalText.length) }
        }

        return  TransformedText(
            AnnotatedString(formattedText),
            offsetMapping
        )
    }
}
