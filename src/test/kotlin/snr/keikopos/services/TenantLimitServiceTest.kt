package snr.keikopos.services

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TenantLimitServiceTest {
    @Test
    fun `a count is near its limit from 80 percent on, and other plans than Small and Medium have none`() {
        val small = TenantLimitService.getLimitsForType("small")
        assertFalse(TenantLimitService.isNearLimit(small.maxItems * 8 / 10 - 1, small.maxItems))
        assertTrue(TenantLimitService.isNearLimit(small.maxItems * 8 / 10, small.maxItems))
        assertTrue(TenantLimitService.isNearLimit(small.maxItems + 1, small.maxItems))
        assertTrue(TenantLimitService.getLimitsForType(" Medium ").maxItems > small.maxItems)

        val pro = TenantLimitService.getLimitsForType("Pro")
        assertFalse(TenantLimitService.isNearLimit(Int.MAX_VALUE - 1, pro.maxItems))
        assertFalse(TenantLimitService.isNearLimit(5, 0))
    }
}
