/*
 * Finds a usable adb executable. A non-blank configured path is the only thing checked. Otherwise
 * candidates are tried in order: SDK folders from environment variables, then common install
 * locations, then each PATH directory. Every candidate goes through usablePath, which requires a
 * regular file and, except on Windows, execute permission, and returns an absolute normalized
 * path. OS name, home directory and environment lookup are constructor parameters, so callers can
 * supply their own values.
 */
package dev.talratia.adb

import java.io.File

class AdbExecutableLocator(
    private val osName: String = System.getProperty("os.name"),
    private val userHome: String = System.getProperty("user.home"),
    private val environment: (String) -> String? = { System.getenv(it) },
) {
    private val isWindows = osName.contains("win", ignoreCase = true)
    private val executableName = if (isWindows) "adb.exe" else "adb"

    fun resolve(configuredPath: String): String? {
        // If the configured path is unusable, the result is null and no fallback search runs.
        if (configuredPath.isNotBlank()) {
            return usablePath(File(configuredPath))
        }

        return sdkEnvironmentCandidates().firstNotNullOfOrNull { usablePath(it) }
            ?: commonCandidates().firstNotNullOfOrNull { usablePath(it) }
            ?: pathCandidates().firstNotNullOfOrNull { usablePath(it) }
    }

    private fun sdkEnvironmentCandidates(): List<File> {
        val sdkRoots = listOfNotNull(
            environment("ANDROID_HOME"),
            environment("ANDROID_SDK_ROOT"),
        )

        return sdkRoots.map { sdkRoot ->
            File(File(sdkRoot, "platform-tools"), executableName)
        }
    }

    private fun commonCandidates(): List<File> {
        if (isWindows) {
            val localAppData = environment("LOCALAPPDATA") ?: File(userHome, "AppData/Local").path
            return listOf(File(File(localAppData, "Android/Sdk/platform-tools"), executableName))
        }

        return listOf(
            File(userHome, "Library/Android/sdk/platform-tools/adb"),
            File("/usr/local/bin/adb"),
            File("/opt/homebrew/bin/adb"),
            File(userHome, ".android/sdk/platform-tools/adb"),
        )
    }

    private fun pathCandidates(): List<File> {
        val path = environment("PATH")
            ?: (if (isWindows) environment("Path") else null)
            ?: return emptyList()
        val separator = if (isWindows) ";" else File.pathSeparator

        return path.split(separator)
            .filter(String::isNotBlank)
            .map { directory -> File(directory.trim().trim('"'), executableName) }
    }

    private fun usablePath(file: File): String? {
        if (!file.isFile) return null
        if (!isWindows && !file.canExecute()) return null
        return file.absoluteFile.normalize().path
    }
}
