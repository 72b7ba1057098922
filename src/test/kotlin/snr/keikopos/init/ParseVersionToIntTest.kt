/*
 * Versions pack as major × 10000 + minor × 100 + patch, so 2.10.3 is 21003. A missing patch counts
 * as 0, and text with a non-numeric part gives 0.
 */
package snr.keikopos.init

import kotlin.test.Test
import kotlin.test.assertEquals

class ParseVersionToIntTest {
    @Test
    fun versionPartsBecomeOneComparableNumber() {
        assertEquals(10000, parseVersionToInt("1.0.0"))
        assertEquals(21003, parseVersionToInt("2.10.3"))
        assertEquals(10200, parseVersionToInt("1.2"))
        assertEquals(0, parseVersionToInt("1.0.0-beta"))
        assertEquals(0, parseVersionToInt(""))
    }
}
