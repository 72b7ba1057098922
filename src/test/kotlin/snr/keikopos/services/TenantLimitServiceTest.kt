/*
 * Checks plan limits in two ways. The first is the threshold rules of TenantLimitService, looked
 * up by plan name. The second is checkSmallTenantLimits, which for a Small session counts today's
 * sales into one of its state arguments and sets a shown flag.
 */
package snr.keikopos.services

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.checkSmallTenantLimits
import java.nio.file.Files
import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TenantLimitServiceTest {
    @Test
    fun `a count is near its limit from 80 percent on, and other plans than Small and Medium have none`() {
        val small = TenantLimitService.getLimitsForType("small")
        // With integer division, a maxItems of 100 would test 79 (not near) and 80 (near), so the
        // 80 percent threshold is inclusive.
        assertFalse(TenantLimitService.isNearLimit(small.maxItems * 8 / 10 - 1, small.maxItems))
        assertTrue(TenantLimitService.isNearLimit(small.maxItems * 8 / 10, small.maxItems))
        assertTrue(TenantLimitService.isNearLimit(small.maxItems + 1, small.maxItems))
        // Padding and case in the plan name don't change the lookup.
        assertTrue(TenantLimitService.getLimitsForType(" Medium ").maxItems > small.maxItems)

        val pro = TenantLimitService.getLimitsForType("Pro")
        assertFalse(TenantLimitService.isNearLimit(Int.MAX_VALUE - 1, pro.maxItems))
        // A limit of 0 never counts as near, whatever the count.
        assertFalse(TenantLimitService.isNearLimit(5, 0))
    }

    @Test
    fun `the small-plan warning counts today's sales`() = runBlocking {
        val session = SessionManager(Files.createTempDirectory("keikopos-small").toFile()).apply { muType = "Small" }
        val shown = mutableStateOf(false)
        // Only the fourth state is read back, and a fresh one per call gives the count after each
        // run.
        suspend fun count() = mutableIntStateOf(0).also { checkSmallTenantLimits(session, mutableIntStateOf(0), mutableIntStateOf(0), it, shown) }.intValue
        // Taken as a baseline, since the database may already hold sales dated today.
        val before = count()
        val db = DatabaseHelper.database
        repeat(85) { db.execute("INSERT INTO jual_head (no_trx, tanggal) VALUES (?, ?)", "LIMIT-$it", "${LocalDate.now()} 09:00:00") }
        try {
            assertEquals(before + 85, count())
            assertTrue(shown.value)
        } finally {
            // Runs even when an assertion fails, so the LIMIT- rows don't remain for later runs.
            db.execute("DELETE FROM jual_head WHERE no_trx LIKE 'LIMIT-%'")
        }
    }
}
