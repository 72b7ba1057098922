package snr.keikopos.init

/**
 * "major.minor.patch" as major * 10000 + minor * 100 + patch, e.g. "1.2.3" gives 10203. Missing
 * parts count as 0; a non-numeric part makes the whole version 0.
 */
fun parseVersionToInt(version: String): Int {
    // The return inside map leaves the function, so "1.x" gives 0. Parts after the third are
    // ignored, and "1.2" gives 10200.
    val parts = version.trim().split('.').map { it.trim().toIntOrNull() ?: return 0 }
    return parts.getOrElse(0) { 0 } * 10000 + parts.getOrElse(1) { 0 } * 100 + parts.getOrElse(2) { 0 }
}
