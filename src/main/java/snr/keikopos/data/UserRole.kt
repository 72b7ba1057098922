package snr.keikopos.data

/** Role of the signed-in user, which decides the sections the main screen shows. */
enum class UserRole {
    /**
     * Declaration order fixes ordinal and compareTo: KASIR comes before ADMIN.
     */
    KASIR,
    ADMIN,
}
