package snr.keikopos.global

import kotlin.test.Test
import kotlin.test.assertEquals

class FormatTest {
    @Test
    fun formattedNumbersReadBackToTheSameValue() {
        for (v in listOf(0.0, 0.25, 5000.0, 1234567.5, 987654321.12)) {
            assertEquals(v, formatCurrency(v).toDoubleLocale(), "formatCurrency $v")
            assertEquals(v, v.formatThousandSeparator().toDoubleLocale(), "formatThousandSeparator $v")
            assertEquals(v, formatInputNumber(v).toDoubleLocale(), "formatInputNumber $v")
            assertEquals(v, formatNumber(v).toDoubleLocale(), "formatNumber $v")
            assertEquals(v, v.formatDecimal(2).toDoubleLocale(), "formatDecimal $v")
        }
        assertEquals("1.234.567,5", formatCurrency(1234567.5))
        // formatInputNumber keeps the decimal comma but adds no grouping dots.
        assertEquals("1234567,5", formatInputNumber(1234567.5))
        assertEquals("42", formatNumber(42))
    }

    @Test
    fun negativeAmountsKeepTheirSign() {
        assertEquals("-5.000", formatCurrency(-5000.0))
        assertEquals("-5000,00", (-5000.0).formatDecimal(2))
        assertEquals(-5000.0, "-5.000".toDoubleLocale())
        assertEquals(-1234.5, formatCurrency(-1234.5).toDoubleLocale())
        assertEquals("-1.234", formatThousandSeparator("-1234"))
    }

    @Test
    fun roundingIsHalfUpAtTheTwoDecimalBoundaries() {
        assertEquals("5.000", formatCurrency(4999.999))
        assertEquals("4.999,99", formatCurrency(4999.994))
        // Both round to 5.00 at two decimals, and the empty decimals are dropped.
        assertEquals("5", formatCurrency(4.9996))
        assertEquals("5", formatCurrency(4.9994))
        // 1234567.4999 rounds to ,50 and the trailing zero is dropped.
        assertEquals("1.234.567,5", formatCurrency(1234567.4999))
        assertEquals("5000,00", 4999.999.formatDecimal(2))
        assertEquals("4999,99", 4999.994.formatDecimal(2))
        assertEquals("5000", 4999.999.formatDecimal(0))
        assertEquals("1234567", 1234567.4999.formatDecimal(0))
        assertEquals("0", formatCurrency(0.0))
    }

    @Test
    fun typedTextIsRegroupedAndParsed() {
        assertEquals("1.234.567,5", formatThousandSeparator("1234567,5"))
        // Text already grouped with dots is left as it is.
        assertEquals("1.234", formatThousandSeparator("1.234"))
        assertEquals("", formatThousandSeparator(""))
        assertEquals(1234567.5, "1.234.567,5".toDoubleLocale())
        // Text that does not parse gives 0.0 rather than failing.
        assertEquals(0.0, "abc".toDoubleLocale())
        assertEquals(0.0, "".toDoubleLocale())
    }
}
