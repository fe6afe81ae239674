/*
 * Owns the ddmlib debug bridge for the app: it locates the adb executable from settings, starts
 * the bridge and publishes the outcome as an observable status. The current bridge lives in a
 * state flow, so capture, device listing and device observation read whichever bridge is current.
 * Restarting clears the bridge before building a new one. Screenshots go to
 * captureDeviceScreenshot only once a bridge exists.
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
import kotlinx.coroutines.launch

/**
 * ADB Facade - manages AndroidDebugBridge lifecycle and device access
 */
class Facade(
    private val settingsRepository: AdbSettingsRepository,
    private val executableLocator: AdbExecutableLocator = AdbExecutableLocator(),
) {
    /**
     * Holding the bridge in a flow lets observeDevices re-emit the device list whenever the bridge
     * is replaced or cleared.
     */
    private val bridges = MutableStateFlow<AndroidDebugBridge?>(null)
    private val _status = MutableStateFlow(AdbStatus())
    val status: StateFlow<AdbStatus> = _status.asStateFlow()

    private var bridge: AndroidDebugBridge?
        get() = bridges.value
        set(value) { bridges.value = value }

    /**
     * The bridge is cleared before disconnecting, so capture is rejected and observers see an
     * empty list during the restart; disconnect errors are ignored so that a new bridge is still
     * attempted.
     */
    fun restartBridge() {
        try {
            bridge = null
            AndroidDebugBridge.disconnectBridge(10, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // ignore
        }
        initializeBridge()
    }

    init {
        initializeBridge()
    }
    
    private fun initializeBridge() {
        // Library initialisation failures are swallowed, so a repeated call from restartBridge
        // does not stop bridge creation.
        runCatching {
            AndroidDebugBridge.init(false)
        }
        try {
            val adbPath = resolveAdbPath()
            // A null path means the locator returned no adb; the status records the trimmed
            // configured path and a message chosen by whether that path is blank.
            if (adbPath == null) {
                val configuredPath = settingsRepository.getSettings().adbPath.trim()
                _status.value = AdbStatus(
                    configuredPath = configuredPath,
                    isReady = false,
                    error = missingAdbMessage(configuredPath),
                )
                return
            }

            println("Using adb path: $adbPath")
            val createdBridge = AndroidDebugBridge.createBridge(
                adbPath,
                false,
                10,
                TimeUnit.SECONDS
            )
            // A null result from createBridge is reported as not ready, together with the
            // executable path that was tried.
            if (createdBridge == null) {
                println("Failed to create ADB bridge")
                _status.value = AdbStatus(
                    configuredPath = settingsRepository.getSettings().adbPath.trim(),
                    executablePath = adbPath,
                    isReady = false,
                    error = "Не удалось запустить ADB bridge. Проверьте путь к adb в настройках.",
                )
            } else {
                println("ADB bridge created")
                bridge = createdBridge
                _status.value = AdbStatus(
                    configuredPath = settingsRepository.getSettings().adbPath.trim(),
                    executablePath = adbPath,
                    isReady = true,
                    error = null,
                )
            }
        } catch (e: Exception) {
            println("Failed to initialize ADB: ${e.message}")
            e.printStackTrace()
            // Any exception during resolution or creation is reported through status; its message
            // is used, with the missing-adb text as the fallback when the message is null.
            val configuredPath = settingsRepository.getSettings().adbPath.trim()
            _status.value = AdbStatus(
                configuredPath = configuredPath,
                isReady = false,
                error = e.message ?: missingAdbMessage(configuredPath),
            )
        }
    }

    private fun resolveAdbPath(): String? {
        val configuredPath = settingsRepository.getSettings().adbPath.trim()
        return executableLocator.resolve(configuredPath)
    }

    private fun missingAdbMessage(configuredPath: String): String =
        if (configuredPath.isBlank()) {
            "ADB не найден. Укажите путь к adb в Settings или добавьте platform-tools в PATH."
        } else {
            "ADB не найден по указанному пути. Проверьте файл adb в настройках."
        }

    /**
     * Capture screenshot from the specified device using DDMLib.
     */
    fun capture(device: IDevice): BufferedImage {
        // Checked here so callers get a settings hint when no bridge was started.
        if (bridge == null) {
            throw IllegalStateException("ADB не запущен. Проверьте путь к adb в настройках.")
        }
        
        return captureDeviceScreenshot(device)
    }
    
    /**
     * Get list of connected devices
     */
    fun getDevices(): Array<IDevice> {
        return bridge?.devices ?: emptyArray()
    }

    /**
     * Each listener callback and each bridge change sends the current bridge's device list, and
     * the bridges collector starts from the state flow's current value, so subscribers get a list
     * at once. trySend drops a value rather than suspending. awaitClose unregisters the listener
     * and stops the collector. distinctUntilChanged skips a list equal to the previous one.
     */
    fun observeDevices(): Flow<List<IDevice>> = callbackFlow {
        val listener = object : AndroidDebugBridge.IDeviceChangeListener {
            override fun deviceConnected(device: IDevice) = emitDevices()
            override fun deviceDisconnected(device: IDevice) = emitDevices()
            override fun deviceChanged(device: IDevice, changeMask: Int) = emitDevices()

            private fun emitDevices() {
                trySend(bridge?.devices?.toList() ?: emptyList())
            }
        }

        AndroidDebugBridge.addDeviceChangeListener(listener)
        val bridgeObserver = launch {
            bridges.collect {
                trySend(it?.devices?.toList() ?: emptyList())
            }
        }
        awaitClose {
            bridgeObserver.cancel()
            AndroidDebugBridge.removeDeviceChangeListener(listener)
        }
    }.distinctUntilChanged()
    
    /**
     * Terminate ADB bridge
     */
    fun terminate() {
        // Failures are logged, not thrown.
        try {
            AndroidDebugBridge.terminate()
        } catch (e: Exception) {
            println("Failed to terminate ADB: ${e.message}")
        }
    }
}
