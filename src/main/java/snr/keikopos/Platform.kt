package snr.keikopos

/** The running platform; callers test [name] for "android", "desktop" or "java". */
interface Platform {
    val name: String
}

class JVMPlatform : Platform {
    /**
     * For example "Java 17.0.2" when java.version is 17.0.2.
     */
    override val name: String = "Java ${System.getProperty("java.version")}"
}

/** Looked up once, for code that reads the platform outside composition. */
val platform: Platform = getPlatform()
