/*
 * Wraps ddmlib's AndroidDebugBridge so that callers can list devices and take screenshots. The
 * constructor initializes the library, locates an adb executable, and creates a bridge, which it
 * stores only if creation succeeds. Setup errors are printed and swallowed, so an instance can end
 * up with no bridge; in that case capture throws and devices returns an empty array. capture grabs
 * a frame from the first listed device and converts it to an ARGB BufferedImage.
 */
package dev.talratia.adb

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import com.android.ddmlib.RawImage
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Обёртка для библиотеки ddmlib, предоставляющая простой интерфейс для работы с ADB.
 * Создаёт и управляет соединением с Android устройствами.
 */
class Facade {
    private var bridge: AndroidDebugBridge? = null

    init {
        try {
            // The library must be initialized before createBridge is called; false disables client
            // support.
            AndroidDebugBridge.init(false)

            // Попытка найти adb автоматически
            val adbPath = resolveAdbPath()
            println("Using adb path: $adbPath")

            // Waits up to 10 seconds for the bridge; a null result means creation failed.
            val bridge = AndroidDebugBridge.createBridge(
                adbPath,
                false,
                10,
                TimeUnit.SECONDS
            )

            if (bridge == null) {
                println("Failed to create ADB bridge")
            } else {
                println("ADB bridge created")
                this.bridge = bridge
                println(bridge.isConnected)

                // If the bridge exists but is not connected, it is restarted, again with a
                // 10-second limit.
                if(!bridge.isConnected) {
                    bridge.restart(10, TimeUnit.SECONDS)
                }

                // Diagnostic output of the library-wide bridge and its current device list.
                println(AndroidDebugBridge.getBridge())
                println(AndroidDebugBridge.getBridge().devices)

                for(device in AndroidDebugBridge.getBridge().devices) {
                    println(device.name)
                }
            }
        } catch (e: Exception) {
            println("Failed to initialize ADB: ${e.message}")
            e.printStackTrace()
        }
    }
    /**
     * Lookup order: ANDROID_HOME, then ANDROID_SDK_ROOT, then fixed macOS/Linux paths, then the
     * output of which, and finally the bare name "adb" for the OS to resolve through PATH.
     */
    private fun resolveAdbPath(): String {
        // Попытка получить путь из переменных окружения
        val androidHome = System.getenv("ANDROID_HOME")
            ?: System.getenv("ANDROID_SDK_ROOT")

        if (androidHome != null) {
            // For example, ANDROID_HOME=/sdk gives /sdk/platform-tools/adb.
            val adbFile = File(androidHome, "platform-tools${File.separator}adb")
            if (adbFile.exists() && adbFile.canExecute()) {
                return adbFile.absolutePath
            }
        }

        // Попытка найти adb в стандартных путях macOS/Linux
        val commonPaths = listOf(
            "${System.getProperty("user.home")}/Library/Android/sdk/platform-tools/adb",
            "/usr/local/bin/adb",
            "/opt/homebrew/bin/adb",
            "${System.getProperty("user.home")}/.android/sdk/platform-tools/adb"
        )

        for (path in commonPaths) {
            val file = File(path)
            if (file.exists() && file.canExecute()) {
                return file.absolutePath
            }
        }

        // Попытка найти через which
        try {
            val command = arrayOf("/bin/sh", "-c", "which adb")

            val process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()

            // readText blocks until the process closes its output; the result of waitFor is not
            // checked.
            val result = process.inputStream.bufferedReader().readText().trim()
            process.waitFor(5, TimeUnit.SECONDS)

            // Because stderr is merged into the output, an error message can be non-empty, so the
            // path must also exist.
            if (result.isNotEmpty() && File(result).exists()) {
                return result
            }
        } catch (e: Exception) {
            // Игнорируем ошибку поиска
        }

        // Если ничего не найдено, возвращаем просто "adb" (должно быть в PATH)
        return "adb"
    }

    /**
     * Throws IllegalStateException when there is no bridge, no device, or no screenshot.
     */
    fun capture(): BufferedImage {
        val b = bridge
            ?: throw IllegalStateException("ADB bridge is not initialized. Please ensure 'adb' is available.")

        // Получаем первое доступное устройство
        val device = b.devices.firstOrNull()
            ?: throw IllegalStateException("No devices found. Please connect a device via ADB.")

        // Получаем скриншот
        val rawImage = device.getScreenshot(10, TimeUnit.SECONDS)
            ?: throw IllegalStateException("Failed to capture screenshot from device ${device.serialNumber}")

        // Преобразуем RawImage в BufferedImage
        return rawImage.toBufferedImage()
    }

    private fun RawImage.toBufferedImage(): BufferedImage {
        val bufferedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)

        var index = 0
        // Bytes per pixel. For example, bpp 32 advances index by 4 per pixel, and getARGB reads
        // the pixel at that byte offset.
        val indexIncrement = bpp / 8

        for (y in 0 until height) {
            for (x in 0 until width) {
                val value = getARGB(index)
                index += indexIncrement
                bufferedImage.setRGB(x, y, value)
            }
        }

        return bufferedImage
    }

    /**
     * Returns an empty array when the bridge was never created.
     */
    val devices: Array<IDevice>
        get() = bridge?.devices ?: arrayOf()

    fun terminate() {
        // Shuts down the library-wide bridge; a failure is printed, not rethrown.
        try {
            AndroidDebugBridge.terminate()
        } catch (e: Exception) {
            println("Failed to terminate ADB: ${e.message}")
        }
    }
}
