/*
 * Compares pairs by their second value only, e.g. (x, 300.0) sorts before (y, 120.5).
 */
package snr.keikopos.feature.sections

/**
 * Orders pairs by their Double, largest first, whatever the first element is.
 */
private class PairSaldoDescComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int =
        compareValues(b.second, a.second)
}
