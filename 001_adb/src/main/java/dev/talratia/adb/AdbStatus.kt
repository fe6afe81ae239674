package dev.talratia.adb

/**
 * The defaults describe a status before resolution: no path, unavailable, and no message.
 */
data class AdbStatus(
    val configuredPath: String = "",
    val resolvedPath: String? = null,
    val isAvailable: Boolean = false,
    val message: String? = null,
)
