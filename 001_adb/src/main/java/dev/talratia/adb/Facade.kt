/*
 * Owns the adb bridge and publishes its health as a StateFlow of AdbStatus. Construction runs
 * initializeBridge, which resolves the adb executable from the configured path and creates the
 * bridge, restarting it if needed. It then records either the paths with success or an error
 * message. restartBridge disconnects first and then repeats that initialization. capture and
 * getDevices read the stored bridge, so until initialization stores one they refuse to capture and
 * report no devices.
 */
package dev.talratia.adb

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.IDevice
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

class Facade(
    private val settingsRepository: AdbSettingsRepository,
    private val executableLocator: AdbExecutableLocator = AdbExecutableLocator(),
) {
    /**
     * Null until a bridge is created. capture treats null as not running, and getDevices falls
     * back to an empty result.
     */
    private var bridge: AndroidDebugBridge? = null
    private val _status = MutableStateFlow(AdbStatus())
    val status: StateFlow<AdbStatus> = _status.asStateFlow()

    init {
        initializeBridge()
    }

    fun restartBridge() {
        try {
            // Cleared first so that capture rejects calls while the old bridge is torn down, even
            // if disconnect throws.
            bridge = null
            AndroidDebugBridge.disconnectBridge(10, TimeUnit.SECONDS)
        } catch (_: Exception) {
            // Ignore cleanup failures before re-init.
        }

        initializeBridge()
    }

    private fun initializeBridge() {
        try {
            // Any failure of init, such as a repeated call from restartBridge, is swallowed so
            // bridge creation still proceeds.
            runCatching { AndroidDebugBridge.init(false) }

            val adbPath = resolveAdbPath()

            // A null path means the locator found no executable. The message asks the user to set
            // a path when none is configured, and otherwise to check the configured file.
            if (adbPath == null) {
                val configuredPath = settingsRepository.getSettings().adbPath.trim()
                _status.value = AdbStatus(configuredPath = configuredPath, error = missingAdbMessage(configuredPath))
                return
            }

            println("Using adb path: $adbPath")
            val createdBridge = AndroidDebugBridge.createBridge(adbPath, false, 10, TimeUnit.SECONDS)
            if (createdBridge == null) {
                println("Failed to create ADB bridge")
                _status.value = bridgeFailedStatus(adbPath)
                return
            }

            println("ADB bridge created")
            // Stored before the connectivity check, so the field stays non-null even when the
            // restart below fails and status reports an error.
            bridge = createdBridge
            println(createdBridge.isConnected)
            // The bridge may be created without a live connection to the adb server, so one
            // restart is tried before status reports success; a failed restart reports an error.
            if (!createdBridge.isConnected && !createdBridge.restart(10, TimeUnit.SECONDS)) {
                _status.value = bridgeFailedStatus(adbPath)
                return
            }
            println(AndroidDebugBridge.getBridge())
            println(AndroidDebugBridge.getBridge().devices.toList())
            AndroidDebugBridge.getBridge().devices.forEach { device ->
                println(device.name)
            }
            // The arguments in order are the trimmed configured path, the resolved executable
            // path, true and no error; this is the only success status.
            _status.value = AdbStatus(
                settingsRepository.getSettings().adbPath.trim(),
                adbPath,
                true,
                null,
            )
        } catch (e: Exception) {
            println("Failed to initialize ADB: ${e.message}")
            e.printStackTrace()
            val configuredPath = settingsRepository.getSettings().adbPath.trim()
            _status.value = AdbStatus(
                configuredPath = configuredPath,
                error = e.message ?: missingAdbMessage(configuredPath),
            )
        }
    }

    private fun resolveAdbPath(): String? {
        val configuredPath = settingsRepository.getSettings().adbPath.trim()
        return executableLocator.resolve(configuredPath)
    }

    private fun bridgeFailedStatus(adbPath: String) = AdbStatus(
        configuredPath = settingsRepository.getSettings().adbPath.trim(),
        executablePath = adbPath,
        error = "Не удалось запустить ADB bridge. Проверьте путь к adb в настройках.",
    )

    private fun missingAdbMessage(configuredPath: String) = if (configuredPath.isBlank()) {
        "ADB не найден. Укажите путь к adb в Settings или добавьте platform-tools в PATH."
    } else {
        "ADB не найден по указанному пути. Проверьте файл adb в настройках."
    }

    /**
     * Creates [BufferedImage] of device screen.
     * Throws [IllegalStateException] if the bridge is not running or the device cannot be captured.
     */
    fun capture(device: IDevice): BufferedImage {
        // Only checks that a bridge object exists; the device's own state is checked inside
        // captureDeviceScreenshot.
        if (bridge == null) throw IllegalStateException("ADB не запущен. Проверьте путь к adb в настройках.")
        return captureDeviceScreenshot(device)
    }

    /**
     * Returns the stored bridge's current devices, or an empty result when no bridge is stored.
     */
    fun getDevices() = bridge?.devices.orEmpty()

    /**
     * Emits the current device list at once, then a fresh full list on every connect, disconnect
     * or change event. distinctUntilChanged drops consecutive equal lists, such as a deviceChanged
     * event that leaves the list the same.
     */
    fun observeDevices(): Flow<List<IDevice>> = callbackFlow {
        trySend(getDevices().toList())

        val listener = object : AndroidDebugBridge.IDeviceChangeListener {
            override fun deviceConnected(device: IDevice) {
                trySend(getDevices().toList())
            }

            override fun deviceDisconnected(device: IDevice) {
                trySend(getDevices().toList())
            }

            override fun deviceChanged(device: IDevice, changeFlags: Int) {
                trySend(getDevices().toList())
            }
        }

        // The listener is registered on the AndroidDebugBridge class rather than on the stored
        // instance. awaitClose keeps the flow open until the collector cancels, then unregisters
        // it.
        AndroidDebugBridge.addDeviceChangeListener(listener)
        awaitClose {
            AndroidDebugBridge.removeDeviceChangeListener(listener)
        }
    }.distinctUntilChanged()

    /**
     * Shuts down ddmlib as a whole. Any exception is only printed, so callers never see a failure.
     */
    fun terminate() {
        try {
            AndroidDebugBridge.terminate()
        } catch (e: Exception) {
            println("Failed to terminate ADB: ${e.message}")
        }
    }
}
