package snr.keikopos.global.style

/**
 * Enum identifying the active style variant.
 */
enum class StyleVariant {
    Material,
    iOS;

    /**
     * Convenience checks for branching on the active variant.
     */
    val isiOS: Boolean get() = this == iOS
    val isMaterial: Boolean get() = this == Material
}
