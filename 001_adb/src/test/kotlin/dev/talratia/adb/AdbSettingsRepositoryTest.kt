/*
 * Checks the round trip of AdbSettingsRepository through its properties file: a missing file gives
 * defaultAdbSettings, and a saved path comes back trimmed.
 */
package dev.talratia.adb

import java.io.File
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.assertEquals

// Surefire points XDG_CONFIG_HOME at target/config, so the repository writes there.
class AdbSettingsRepositoryTest {
    private val repository = AdbSettingsRepository()

    @Test
    fun `no file gives the default, and a saved path is read back with blank saved as empty`() {
        File(System.getenv("XDG_CONFIG_HOME"), "snapper/adb.properties").delete()
        assertEquals(defaultAdbSettings, repository.getSettings())

        repository.saveSettings(AdbSettings(" /opt/adb "))
        // A fresh repository reads the same value, so it was written to the file.
        assertEquals(AdbSettings("/opt/adb"), AdbSettingsRepository().getSettings())

        repository.saveSettings(AdbSettings("   "))
        assertEquals(AdbSettings(""), repository.getSettings())
    }
}
