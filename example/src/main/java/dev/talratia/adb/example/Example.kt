// Example: starts the library through adbModule as an app does, prints the ADB status and saves
// the screen of each device that comes.
package dev.talratia.adb.example

import dev.talratia.adb.AdbSettings
import dev.talratia.adb.AdbSettingsRepository
import dev.talratia.adb.Facade
import dev.talratia.adb.adbModule
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/** The argument, if given, is saved as the adb path before a restart; an empty one clears it. */
@OptIn(FlowPreview::class)
fun main(args: Array<String>) {
    val koin = startKoin { modules(adbModule) }.koin
    val facade = koin.get<Facade>()
    println("Status: ${facade.status.value}")

    args.firstOrNull()?.let { adbPath ->
        koin.get<AdbSettingsRepository>().saveSettings(AdbSettings(adbPath))
        facade.restartBridge()
        println("Status after restart: ${facade.status.value}")
    }

    // Waits until the list has stood still for a moment, five seconds at most.
    val devices = runBlocking {
        withTimeoutOrNull(5_000) { facade.observeDevices().debounce(500).first { it.isNotEmpty() } }
    }
    if (devices == null) println("No device came.")
    for (device in devices.orEmpty()) {
        try {
            val image = facade.capture(device)
            val file = File(device.serialNumber.replace(':', '_') + ".png")
            ImageIO.write(image, "png", file)
            println("${device.serialNumber}: saved ${file.name}, ${image.width}x${image.height}")
        } catch (e: IllegalStateException) {
            println("${device.serialNumber}: ${e.message}")
        }
    }

    facade.terminate()
    stopKoin()
}
