package snr.keikopos.services

/** What a subscription type allows; [UNLIMITED] for no limit. */
data class TenantLimits(
    val maxItems: Int,
    val maxTransactionsPerDay: Int,
    val maxLocations: Int,
)

/** The limits of each subscription type (`muType`) and when a count comes near one. */
object TenantLimitService {
    /**
     * Int.MAX_VALUE stands for no limit. isNearLimit leaves it out, so an unlimited type never
     * warns.
     */
    const val UNLIMITED = Int.MAX_VALUE

    /** A count at or above this share of its limit is near the limit. */
    private const val NEAR_LIMIT_SHARE = 0.8

    /**
     * Example: Small nears its item limit at 400 (0.8 × 500) and its daily transactions at 80.
     */
    private val small = TenantLimits(maxItems = 500, maxTransactionsPerDay = 100, maxLocations = 2)
    private val medium = TenantLimits(maxItems = 5_000, maxTransactionsPerDay = 1_000, maxLocations = 5)
    private val unlimited = TenantLimits(UNLIMITED, UNLIMITED, UNLIMITED)

    /** The limits of [type] ("Small", "Medium", …, without case); other types have none. */
    fun getLimitsForType(type: String?): TenantLimits = when (type?.trim()?.lowercase()) {
        "small" -> small
        "medium" -> medium
        else -> unlimited
    }

    /** True when [current] has reached [NEAR_LIMIT_SHARE] of [max]; never for an unlimited or non-positive max. */
    fun isNearLimit(current: Int, max: Int): Boolean =
        max in 1 until UNLIMITED && current >= max * NEAR_LIMIT_SHARE
}
