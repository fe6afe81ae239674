/*
 * Holds the adb path; a missing or default value is an empty string.
 */
package dev.talratia.adb

data class AdbSettings(
    val adbPath: String,
)
