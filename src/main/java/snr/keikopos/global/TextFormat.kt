package snr.keikopos.global

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/*
 * Number and date text in the Indonesian style: '.' groups thousands and ',' starts the decimals
 * ("1.234.567,5"). Rounding is half-up, so 4999.995 shows as "5.000".
 */

private val localeId: Locale = Locale.forLanguageTag("id-ID")

/** A new DecimalFormat per call, because DecimalFormat is not thread safe. */
private fun decimalFormat(pattern: String): DecimalFormat =
    DecimalFormat(pattern, DecimalFormatSymbols(localeId)).apply { roundingMode = RoundingMode.HALF_UP }

/** Grouped, at most two decimals: 1234567.5 -> "1.234.567,5", 5000.0 -> "5.000". */
fun formatCurrency(value: Double): String = decimalFormat("#,##0.##").format(value)

/** Grouped, at most two decimals; the same text as [formatCurrency]. */
fun Double.formatThousandSeparator(): String = formatCurrency(this)

/**
 * Regroups number text typed into a field: digits before the first ',' get '.' separators, the
 * decimal part is kept as typed. "1234567,5" -> "1.234.567,5". Separators already present are
 * dropped first, so the result is the same for grouped and ungrouped text.
 */
fun formatThousandSeparator(text: String): String {
    // Only a leading '-' counts as a sign; a '-' anywhere else is removed by the digit filter
    // below.
    val negative = text.startsWith("-")
    val commaIndex = text.indexOf(',')
    // Empty input, or text that starts with ',', gives an empty integer part here.
    val integerPart = (if (commaIndex >= 0) text.substring(0, commaIndex) else text).filter { it.isDigit() }
    // The decimal part starts at the comma and is copied unfiltered, so later commas, dots or
    // letters after it stay in the result.
    val decimalPart = if (commaIndex >= 0) text.substring(commaIndex) else ""
    // Groups from the right: "1234567" reversed is "7654321", chunks "765", "432", "1" join as
    // "765.432.1", and reversing back gives "1.234.567". An empty integer part stays empty, so
    // ",5" returns ",5".
    val grouped = integerPart.reversed().chunked(3).joinToString(".").reversed()
    // A lone "-" with no digits comes back as "-".
    return (if (negative) "-" else "") + grouped + decimalPart
}

/**
 * Ungrouped, at most two decimals, for text that goes into an input field (the field's
 * ThousandSeparatorTransformation adds the grouping): 1500.0 -> "1500", 1.5 -> "1,5".
 */
fun formatInputNumber(value: Double): String = decimalFormat("0.##").format(value)

/** Ungrouped, at most two decimals, as [formatInputNumber]; takes any number (Int counts too). */
fun formatNumber(value: Number): String = formatInputNumber(value.toDouble())

/**
 * What a number field shows for [value]: the [typed] text while it still reads as [value], so "0,5"
 * can be typed key by key; else [value] as [formatInputNumber] writes it, with 0 as an empty field.
 */
fun numberFieldText(typed: String, value: Double): String =
    if (typed.toDoubleLocale() == value) typed else if (value == 0.0) "" else formatInputNumber(value)

/** Ungrouped with exactly [digits] decimals: 4999.999.formatDecimal(2) -> "5000,00". */
fun Double.formatDecimal(digits: Int = 2): String =
    decimalFormat(if (digits > 0) "0." + "0".repeat(digits) else "0").format(this)

/**
 * Reads number text in the Indonesian style back: '.' separators are dropped and ',' is the
 * decimal point, so "1.234,5" -> 1234.5. Spaces are ignored; text that is not a number gives 0.0.
 */
fun String.toDoubleLocale(): Double =
    filterNot { it.isWhitespace() }.replace(".", "").replace(',', '.').toDoubleOrNull() ?: 0.0

/** Capitalises the first letter of each space-separated word and lowers the rest; spaces stay as typed. */
fun String.toProperCase(): String =
    split(" ").joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.titlecase() } }

/**
 * The stored shape written by getTimeNow. formatDateTimeString reads the same shape through ISO
 * parsing after swapping the space for 'T'.
 */
private val storedDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
/**
 * Day-first display with no locale, so it holds digits and separators only.
 */
private val shownDateTime = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")
/**
 * With the id-ID locale, 'MMM' gives Indonesian short month names, and 'd' has no leading zero.
 */
private val regionalDate = DateTimeFormatter.ofPattern("d MMM yyyy", localeId)

/** The current local date and time as shown in the app, e.g. "05-03-2024 14:07". */
fun getCurrentDateTimeString(): String = LocalDateTime.now().format(shownDateTime)

/** The current local date and time in the stored form "yyyy-MM-dd HH:mm:ss". */
fun getTimeNow(): String = LocalDateTime.now().format(storedDateTime)

/**
 * A stored date-time ("yyyy-MM-dd HH:mm:ss", or "yyyy-MM-ddTHH:mm:ss") as shown in the app,
 * "dd-MM-yyyy HH:mm"; a date alone gives "dd-MM-yyyy". Text that does not parse is returned as is.
 */
fun formatDateTimeString(value: String): String =
    runCatching { LocalDateTime.parse(value.trim().replace(' ', 'T').take(19)).format(shownDateTime) }
        .recoverCatching { LocalDate.parse(value.trim().take(10)).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) }
        .getOrDefault(value)

/** A stored date ("yyyy-MM-dd", any time part ignored) in the Indonesian form "5 Mar 2024"; text that does not parse is returned as is. */
fun formatDateStringRegional(value: String): String =
    runCatching { LocalDate.parse(value.trim().take(10)).format(regionalDate) }.getOrDefault(value)
