/*
 * Tests captureDeviceScreenshot on fake devices, with no adb server involved. A dynamic proxy
 * answers only getState, getSerialNumber and getScreenshot, so any other IDevice call the function
 * makes throws UnsupportedOperationException and fails the test. The tests pin which exceptions
 * are wrapped into the Russian recovery message and which pass through unchanged, plus the message
 * for each unusable state.
 */
package dev.talratia.adb

import com.android.ddmlib.AdbCommandRejectedException
import com.android.ddmlib.IDevice
import com.android.ddmlib.TimeoutException
import java.io.IOException
import java.lang.reflect.Proxy
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CaptureDeviceScreenshotTest {
    private fun device(state: IDevice.DeviceState, screenshotError: Exception? = null) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IDevice::class.java)) { _, method, _ ->
            when (method.name) {
                "getState" -> state
                "getSerialNumber" -> "emulator-5554"
                "getScreenshot" -> throw screenshotError!!
                else -> throw UnsupportedOperationException(method.name)
            }
        } as IDevice

    @Test
    fun `timeout, rejection and IO failures become the recovery message with the cause kept`() {
        for (cause in listOf(TimeoutException(), AdbCommandRejectedException("rejected"), IOException("closed"))) {
            val error = assertThrows<IllegalStateException> {
                captureDeviceScreenshot(device(IDevice.DeviceState.ONLINE, cause))
            }
            assertTrue(error.message!!.startsWith("Не удалось получить скриншот с устройства emulator-5554."))
            // The original exception must be kept as the cause, as the very same object.
            assertSame(cause, error.cause)
        }
    }

    @Test
    fun `any other failure is rethrown as it is`() {
        val cause = IllegalArgumentException("bad")
        // A failure outside the three wrapped types must come back as the same object, not
        // wrapped.
        assertSame(cause, assertThrows<IllegalArgumentException> {
            captureDeviceScreenshot(device(IDevice.DeviceState.ONLINE, cause))
        })
    }

    @Test
    fun `offline and other states are named`() {
        val offline = assertThrows<IllegalStateException> { captureDeviceScreenshot(device(IDevice.DeviceState.OFFLINE)) }
        assertEquals("Устройство emulator-5554 offline. Переподключите USB или перезапустите adb.", offline.message)
        val other = assertThrows<IllegalStateException> { captureDeviceScreenshot(device(IDevice.DeviceState.RECOVERY)) }
        assertEquals("Устройство emulator-5554 недоступно для захвата: recovery.", other.message)
    }
}
