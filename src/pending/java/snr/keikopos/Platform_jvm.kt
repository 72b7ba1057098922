package snr.keikopos

/**
 * JVM implementation of the common expect declaration.
 */
actual fun getPlatform(): Platform = JVMPlatform()
