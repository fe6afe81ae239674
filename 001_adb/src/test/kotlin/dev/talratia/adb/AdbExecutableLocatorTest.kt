/*
 * Tests the order in which AdbExecutableLocator looks for adb, using real files made under a JUnit
 * temporary folder and an environment given as a map, so neither the real PATH nor an installed
 * SDK is read. Each test builds its own locator from an OS name, a home folder and that map. It
 * then checks which file resolve returns for a configured path, or for a blank one.
 */
package dev.talratia.adb

import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.io.TempDir

class AdbExecutableLocatorTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Creates an empty file named name inside folder, making parent folders as needed, and sets or
     * clears its execute bit, so each test decides which candidates exist and which can run.
     */
    private fun adb(folder: String, name: String = "adb", executable: Boolean = true): File =
        File(temp.toFile(), folder).apply { mkdirs() }.resolve(name).apply {
            writeText("")
            setExecutable(executable)
        }

    /**
     * A locator that sees Linux as the OS, temp/home as the home folder, and only the variables in
     * env.
     */
    private fun linux(env: Map<String, String>) =
        AdbExecutableLocator("Linux", File(temp.toFile(), "home").path) { env[it] }

    @Test
    fun `a configured path is the only candidate`() {
        val onPath = adb("bin")
        val configured = adb("custom")
        val locator = linux(mapOf("PATH" to onPath.parent))

        // The configured path has a ".." in it, and the expected result is the normalized
        // configured file, even though another adb is on PATH; a configured path that does not
        // exist gives null, not the PATH copy.
        assertEquals(configured.path, locator.resolve("${configured.parent}/../custom/adb"))
        assertNull(locator.resolve(File(temp.toFile(), "missing/adb").path))
    }

    @Test
    fun `SDK variables come before the home folders, which come before PATH`() {
        val onPath = adb("bin")
        val inHome = adb("home/Library/Android/sdk/platform-tools")
        val inSdk = adb("sdk/platform-tools")
        val env = mapOf("PATH" to onPath.parent)

        // ANDROID_SDK_ROOT points at temp/sdk, whose platform-tools holds adb, so it wins over
        // both the home SDK folder and PATH. Without it, Library/Android/sdk under home wins over
        // PATH, and a path of spaces counts as not configured.
        assertEquals(inSdk.path, linux(env + ("ANDROID_SDK_ROOT" to inSdk.parentFile.parent)).resolve(""))
        assertEquals(inHome.path, linux(env).resolve("  "))
    }

    @Test
    fun `a file without the execute bit is passed over off Windows`() {
        // The SDK copy exists but is not executable, so the locator is expected to fall through to
        // the copy on PATH.
        val inSdk = adb("sdk/platform-tools", executable = false)
        val onPath = adb("bin")

        val env = mapOf("ANDROID_HOME" to inSdk.parentFile.parent, "PATH" to onPath.parent)
        assertEquals(onPath.path, linux(env).resolve(""))
    }

    @Test
    fun `Windows reads Path, splits it on semicolons and looks for adb exe`() {
        File(temp.toFile(), "empty").mkdirs()
        adb("bin", "adb")
        val onPath = adb("tools", "adb.exe", executable = false)
        // Path holds an entry with no adb, a quoted entry with spaces around it whose file is
        // named adb without .exe, and a quoted entry with adb.exe. That last file is expected to
        // be chosen even though its execute bit is clear.
        val path = "${temp}/empty; \"${temp}/bin\" ;\"${onPath.parent}\""
        val env = mapOf("Path" to path)

        val locator = AdbExecutableLocator("Windows 11", File(temp.toFile(), "home").path) { env[it] }
        assertEquals(onPath.path, locator.resolve(""))
    }
}
