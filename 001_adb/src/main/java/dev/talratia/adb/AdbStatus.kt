/*
 * Describes adb readiness; defaults mean no path, no executable, not ready and no error.
 */
package dev.talratia.adb

data class AdbStatus(
    val configuredPath: String = "",
    val executablePath: String? = null,
    val isReady: Boolean = false,
    val error: String? = null,
)
