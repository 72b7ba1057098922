/*
 * Prints formatCurrency and formatDecimal results for a fixed set of values so they can be checked
 * by eye.
 */
package snr.keikopos

import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal

/**
 * Simple manual test for format functions.
 */
fun main() {
    // Values sit just above and below rounding points, with a large, a negative and a zero case.
    val testValues = listOf(
        5000.0,
        4999.999,
        4999.994,
        4.9996,
        4.9994,
        1234567.0,
        1234567.4999,
        -5000.0,
        0.0
    )

    println("Format tests for formatCurrency / formatDecimal:")
    testValues.forEach { v ->
        val cur = formatCurrency(v)
        val dec2 = v.formatDecimal(2)
        val dec0 = v.formatDecimal(0)
        println("value=$v -> formatCurrency='$cur' | formatDecimal(2)='$dec2' | formatDecimal(0)='$dec0'")
    }
}
