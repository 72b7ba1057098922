/*
 * Holds printer control sequences as compile-time string constants, nearly all starting with the
 * escape character, so they can be joined directly with receipt text.
 */
package snr.keikopos.hardware

object EscPos {
    const val RESET = "\u001B\u0040"
    const val CENTER = "\u001B\u0061\u0031"
    const val LEFT = "\u001B\u0061\u0030"
    const val RIGHT = "\u001B\u0061\u0032"
    const val BOLD_ON = "\u001B\u0045\u0001"
    const val BOLD_OFF = "\u001B\u0045\u0000"
    const val DOUBLE_STRIKE_ON = "\u001BG\u0001"
    const val DOUBLE_STRIKE_OFF = "\u001BG\u0000"
    const val DOUBLE_WIDTH_ON = "\u001B\u0021\u0020"
    /**
     * DOUBLE_WIDTH_OFF, DOUBLE_HEIGHT_OFF and NORMAL_TEXT hold the identical string, so using any
     * of them sends the same bytes.
     */
    const val DOUBLE_WIDTH_OFF = "\u001B\u0021\u0000"
    const val DOUBLE_HEIGHT_ON = "\u001B\u0021\u0010"
    const val DOUBLE_HEIGHT_OFF = "\u001B\u0021\u0000"
    const val SMALL_TEXT = "\u001B\u0021\u0001"
    const val NORMAL_TEXT = "\u001B\u0021\u0000"
    /**
     * NORMAL_10CPI has the same value as SMALL_TEXT.
     */
    const val NORMAL_10CPI = "\u001B\u0021\u0001"
    const val CONDENSED_15CPI = "\u001B\u0021\u0004"
    const val UNDERLINE_ON = "\u001B\u002D\u0001"
    const val UNDERLINE_OFF = "\u001B\u002D\u0000"
    const val CUT = "\u001B\u0069"
    const val AUTOCUT = "\u001B\u006D"
    const val DRAWER = "\u001B\u0070\u0000\u0040\u0040"
    /**
     * A plain newline character rather than an escape sequence.
     */
    const val LINE_FEED = "\n"
}
