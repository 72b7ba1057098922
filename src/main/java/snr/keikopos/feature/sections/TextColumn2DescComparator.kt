/*
 * Orders string lists by element 2, greatest text first; shorter lists throw.
 */
package snr.keikopos.feature.sections

import java.util.Comparator

private class TextColumn2DescComparator : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int = compareValues(b[2], a[2])
}
