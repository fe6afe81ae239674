package dev.talratia.adb

import dev.talratia.adb.stubs.DeviceStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class ObserveDevicesTest {
    @Test
    fun `observeDevices emits an empty list while a restart has cleared the bridge`() = runBlocking<Unit> {
        val koin = startKoin { modules(adbModule) }.koin
        val settings = koin.get<AdbSettingsRepository>()
        settings.saveSettings(AdbSettings(""))
        val facade = koin.get<Facade>()
        val device = DeviceStandIn(null).apply { connect() }
        // Keeps empty lists seen before the device appears from passing, and makes the restart
        // happen only once.
        var restarting = false
        try {
            withTimeout(30_000) {
                facade.observeDevices().first { devices ->
                    if (!restarting && devices.any { it.serialNumber == device.serial }) {
                        restarting = true
                        settings.saveSettings(AdbSettings("/missing/adb"))
                        // restartBridge is a plain call, so running it on IO leaves this
                        // runBlocking thread free to keep collecting.
                        launch(Dispatchers.IO) { facade.restartBridge() }
                    }
                    restarting && devices.isEmpty()
                }
            }
        } finally {
            // Runs on timeout too, so Koin is always stopped.
            device.close()
            facade.terminate()
            stopKoin()
        }
    }
}
