/*
 * Turns a device's screen into a BufferedImage. captureDeviceScreenshot checks the device state
 * and fetches a raw frame over adb, with a ten-second timeout, only when the device is online. It
 * then converts that frame pixel by pixel. Every other state throws IllegalStateException with a
 * message naming the serial number.
 */
@file:JvmName("FacadeKt")

package dev.talratia.adb

import com.android.ddmlib.IDevice
import com.android.ddmlib.RawImage
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit

fun captureDeviceScreenshot(device: IDevice): BufferedImage {
    return when (device.state) {
        IDevice.DeviceState.ONLINE -> {
            val screenshot = device.getScreenshot(10, TimeUnit.SECONDS)
                ?: error("Не удалось получить скриншот с устройства ${device.serialNumber}.")
            screenshot.toBufferedImage()
        }
        IDevice.DeviceState.UNAUTHORIZED, IDevice.DeviceState.AUTHORIZING -> error(
            "Устройство ${device.serialNumber} не авторизовано. Разблокируйте его и подтвердите USB debugging."
        )
        IDevice.DeviceState.OFFLINE, IDevice.DeviceState.DISCONNECTED -> error(
            "Устройство ${device.serialNumber} offline. Переподключите USB или перезапустите adb."
        )
        else -> error(
            "Устройство ${device.serialNumber} недоступно для захвата: ${device.state.name.lowercase()}."
        )
    }
}

private fun RawImage.toBufferedImage(): BufferedImage {
    val bufferedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    var index = 0
    // bpp / 8 is bytes per pixel, so index is a byte offset into the raw data; a 32-bpp frame
    // advances 4 bytes per pixel.
    val indexIncrement = bpp / 8

    // Rows run outer and columns inner, matching row-major raw data, so the byte offset only ever
    // increases.
    for (y in 0 until height) {
        for (x in 0 until width) {
            val value = getARGB(index)
            index += indexIncrement
            bufferedImage.setRGB(x, y, value)
        }
    }

    return bufferedImage
}
