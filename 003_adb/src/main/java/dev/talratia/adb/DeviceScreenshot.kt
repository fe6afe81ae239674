/*
 * Turns a device's screen into a BufferedImage, or fails with an IllegalStateException whose
 * message tells the user how to recover. The device state decides the path: only an online device
 * is asked for a screenshot. The raw frame it returns is then converted pixel by pixel into ARGB.
 * The JVM class that holds these top-level functions is named FacadeKt.
 */
@file:JvmName("FacadeKt")

package dev.talratia.adb

import com.android.ddmlib.AdbCommandRejectedException
import com.android.ddmlib.IDevice
import com.android.ddmlib.RawImage
import com.android.ddmlib.TimeoutException
import java.awt.image.BufferedImage
import java.io.IOException
import java.util.concurrent.TimeUnit

fun captureDeviceScreenshot(device: IDevice): BufferedImage = when (device.state) {
    IDevice.DeviceState.ONLINE -> {
        // Timeout, rejected-command and I/O failures become an IllegalStateException that carries
        // the recovery advice and keeps the original as its cause; any other exception propagates
        // unchanged, and a null frame also fails with the same advice.
        val rawImage = try {
            device.getScreenshot(10, TimeUnit.SECONDS)
        } catch (error: Exception) {
            when (error) {
                is TimeoutException,
                is AdbCommandRejectedException,
                is IOException -> throw IllegalStateException(captureRecoveryMessage(device), error)
                else -> throw error
            }
        } ?: throw IllegalStateException(captureRecoveryMessage(device))
        rawImage.toBufferedImage()
    }
    IDevice.DeviceState.UNAUTHORIZED,
    IDevice.DeviceState.AUTHORIZING -> {
        throw IllegalStateException(
            "Устройство ${device.serialNumber} не авторизовано. Разблокируйте его и подтвердите USB debugging.",
        )
    }
    IDevice.DeviceState.OFFLINE,
    IDevice.DeviceState.DISCONNECTED -> {
        throw IllegalStateException(
            "Устройство ${device.serialNumber} offline. Переподключите USB или перезапустите adb.",
        )
    }
    else -> throw IllegalStateException(
        "Устройство ${device.serialNumber} недоступно для захвата: ${device.state.name.lowercase()}.",
    )
}

private fun captureRecoveryMessage(device: IDevice): String =
    "Не удалось получить скриншот с устройства ${device.serialNumber}. " +
        "Разблокируйте устройство и проверьте USB debugging. " +
        "Переподключите USB и повторите захват. Если ошибка повторится, откройте настройки и сохраните путь к ADB заново."

/**
 * Pixels are read row by row from a running byte offset that advances by bpp / 8 for each pixel;
 * with 32 bpp, pixel (1, 0) is read at offset 4 and pixel (0, 1) at width * 4.
 */
private fun RawImage.toBufferedImage(): BufferedImage {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    var index = 0
    val bytesPerPixel = bpp / 8
    
    for (y in 0 until height) {
        for (x in 0 until width) {
            val value = getARGB(index)
            index += bytesPerPixel
            image.setRGB(x, y, value)
        }
    }
    
    return image
}
