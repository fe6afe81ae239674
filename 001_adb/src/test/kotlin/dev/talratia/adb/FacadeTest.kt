package dev.talratia.adb

import com.android.ddmlib.IDevice
import dev.talratia.adb.stubs.DeviceStandIn
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

// 003_adb compiles and runs this file too, against its own Facade.
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class FacadeTest {
    companion object {
        /**
         * command -v prints the full path of the adb found on PATH; the status test compares
         * against this exact string.
         */
        private val adbPath = ProcessBuilder("sh", "-c", "command -v adb").start().inputStream.reader().readText().trim()
        private val screen = BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB).apply {
            // Each pixel gets a red from x and a green from y, for example (2, 1) is 0xFFA05A07,
            // so a swapped channel or a misplaced pixel fails the comparison.
            for (y in 0 until height) for (x in 0 until width) setRGB(x, y, 0xFF000000.toInt() or (x * 80 shl 16) or (y * 90 shl 8) or 7)
        }
        /**
         * Koin starts when the class is loaded, so the settings, the Facade and every test share
         * one container until stop.
         */
        private val koin = startKoin { modules(adbModule) }.koin
        private val settings = koin.get<AdbSettingsRepository>()
        private lateinit var facade: Facade
        private lateinit var device: DeviceStandIn
        private lateinit var unauthorized: DeviceStandIn

        @JvmStatic
        @BeforeAll
        fun start() {
            settings.saveSettings(AdbSettings(adbPath))
            // The Facade is got only after the path is saved; the first test expects it to report
            // that path as ready.
            facade = koin.get()
            val png = File.createTempFile("screen", ".png").apply { deleteOnExit() }
            ImageIO.write(screen, "png", png)
            // adb tells ddmlib of an unauthorized device only with the next change to its list, so
            // that stand-in is plugged in first.
            unauthorized = DeviceStandIn(null, authorized = false).apply { connect() }
            device = DeviceStandIn(png).apply { connect() }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            device.close()
            unauthorized.close()
            facade.terminate()
            stopKoin()
        }

        private fun await(standIn: DeviceStandIn, state: IDevice.DeviceState): IDevice {
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) {
                facade.getDevices().find { it.serialNumber == standIn.serial && it.state == state }?.let { return it }
                Thread.sleep(100)
            }
            error("${standIn.serial} did not come $state: ${facade.getDevices().map { it.serialNumber + " " + it.state }}")
        }

        private fun BufferedImage.pixels() = getRGB(0, 0, width, height, null, 0, width)
    }

    @Test
    fun `the bridge starts with the configured adb and no error`() {
        assertEquals(AdbStatus(adbPath, adbPath, isReady = true, error = null), facade.status.value)
    }

    @Test
    fun `a stand-in is listed, observed and captured`() {
        val found = await(device, IDevice.DeviceState.ONLINE)
        // Waits until an emission of observeDevices holds the same IDevice that getDevices gave.
        val observed = runBlocking { withTimeout(30_000) { facade.observeDevices().first { found in it } } }
        assertTrue(found in observed)
        assertArrayEquals(screen.pixels(), facade.capture(found).pixels())
    }

    @Test
    fun `capturing an unauthorized stand-in fails`() {
        val found = await(unauthorized, IDevice.DeviceState.UNAUTHORIZED)
        val error = assertThrows<IllegalStateException> { facade.capture(found) }
        // The message is matched on a Russian fragment, so the wording of Facade's errors is part
        // of what is tested.
        assertTrue("не авторизовано" in error.message!!, error.message)
    }

    @Test
    @Order(Int.MAX_VALUE)
    fun `a wrong adb path stops the bridge until the path is cleared`() {
        val found = await(device, IDevice.DeviceState.ONLINE)
        settings.saveSettings(AdbSettings("/missing/adb"))
        // With a path that does not exist, the restart must report the error, list no devices and
        // refuse to capture even a device found before it.
        facade.restartBridge()
        assertTrue("не найден по указанному пути" in facade.status.value.error!!, facade.status.value.error)
        assertEquals(0, facade.getDevices().size)
        val error = assertThrows<IllegalStateException> { facade.capture(found) }
        assertTrue(error.message!!.startsWith("ADB не запущен"), error.message)

        settings.saveSettings(AdbSettings(""))
        facade.restartBridge()
        await(device, IDevice.DeviceState.ONLINE)
    }
}
