/*
 * Stores AdbSettings in an adb.properties file inside a per-OS config directory: Application
 * Support on macOS, APPDATA on Windows, and XDG_CONFIG_HOME or ~/.config elsewhere. The directory
 * is created at construction if absent. Reading when no file exists returns defaultAdbSettings.
 * Saving overwrites the whole file with the trimmed path.
 */
package dev.talratia.adb

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

val defaultAdbSettings = AdbSettings(adbPath = "")

class AdbSettingsRepository {
    private val dir = resolveConfigDir()
    private val settingsFile = File(dir, "adb.properties")

    init {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    fun getSettings(): AdbSettings {
        if (!settingsFile.exists()) return defaultAdbSettings
        val properties = Properties()
        FileInputStream(settingsFile).use(properties::load)
        return AdbSettings(
            adbPath = properties.getProperty("adbPath") ?: "",
        )
    }

    fun saveSettings(settings: AdbSettings) {
        val properties = Properties().apply {
            // Trimming here means a value of "  /opt/adb " is saved as "/opt/adb".
            setProperty("adbPath", settings.adbPath.trim())
        }

        FileOutputStream(settingsFile).use { fos ->
            properties.store(fos, null)
        }
    }

    private fun resolveConfigDir(): File {
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.contains("mac") ->
                File(home, "Library/Application Support/Snapper")

            os.contains("win") -> {
                val appData = System.getenv("APPDATA") ?: File(home, "AppData/Roaming").path
                File(appData, "Snapper")
            }

            else -> {
                val xdgConfig = System.getenv("XDG_CONFIG_HOME") ?: File(home, ".config").path
                File(xdgConfig, "snapper")
            }
        }
    }
}
