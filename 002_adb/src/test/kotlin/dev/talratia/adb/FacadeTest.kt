/*
 * Checks this version of Facade end to end with a real adb server. Capture with no device must
 * fail with a fixed message. Then a DeviceStandIn serving a 2x2 PNG is connected, and the captured
 * image must match it pixel for pixel. PER_CLASS lets the non-static AfterAll stop both the Facade
 * and the Koin context that the instance field started.
 */
package dev.talratia.adb

import com.android.ddmlib.IDevice
import dev.talratia.adb.stubs.DeviceStandIn
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FacadeTest {
    private val facade = startKoin { modules(adbModule) }.koin.get<Facade>()

    @AfterAll
    fun stop() {
        facade.terminate()
        stopKoin()
    }

    @Test
    fun `the Facade finds adb, then lists and captures a stand-in`() {
        val error = assertThrows<IllegalStateException> { facade.capture() }
        assertEquals("No devices found. Please connect a device via ADB.", error.message)

        val screen = BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB).apply {
            // The fourth pixel is half-transparent white, 0x80FFFFFF, so the alpha channel must
            // also survive the round trip.
            setRGB(0, 0, 2, 2, intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(), 0x80FFFFFF.toInt()), 0, 2)
        }
        val png = File.createTempFile("screen", ".png").apply { deleteOnExit() }
        ImageIO.write(screen, "png", png)
        DeviceStandIn(png).use { device ->
            device.connect()
            val deadline = System.currentTimeMillis() + 30_000
            while (facade.devices.none { it.serialNumber == device.serial && it.state == IDevice.DeviceState.ONLINE }) {
                check(System.currentTimeMillis() < deadline) { "${device.serial} did not come online" }
                Thread.sleep(100)
            }
            val captured = facade.capture()
            assertArrayEquals(screen.getRGB(0, 0, 2, 2, null, 0, 2), captured.getRGB(0, 0, 2, 2, null, 0, 2))
        }
    }
}
