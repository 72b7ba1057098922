/*
 * Supplies the JVM implementation of Platform for this desktop target.
 */
package snr.keikopos

fun getPlatform(): Platform = JVMPlatform()
