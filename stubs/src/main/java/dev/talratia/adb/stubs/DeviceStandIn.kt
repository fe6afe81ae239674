// Stand-in for an Android device: no real device can be had here, so this plays one over loopback
// TCP, speaking the device side of adb's transport protocol. A real adb server takes it as a
// network device after `adb connect 127.0.0.1:PORT`. It serves the screen ("framebuffer:") from a
// PNG and a few properties ("shell:getprop"); every other service is closed at once.
package dev.talratia.adb.stubs

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class DeviceStandIn(
    private val screen: File?,
    private val authorized: Boolean = true,
    port: Int = 0,
) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val serial = "127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true, name = "stand-in $serial") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    runCatching { socket.use(::serve) }
                    // Like a device on a cable, it comes back when a restarted adb server has lost it.
                    while (!server.isClosed) {
                        Thread.sleep(500)
                        val answer = connect()
                        if ("connected to" in answer || "authenticate" in answer) break
                    }
                }
            }
        }
    }

    /** Plugs the stand-in into the adb server and returns what adb printed. */
    fun connect(): String = adb("connect", serial)

    override fun close() {
        server.close()
        adb("disconnect", serial)
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = socket.getOutputStream()
        // Streams opened by the host, by this side's id: the host's id and the chunks still to send.
        val streams = HashMap<Int, Pair<Int, ArrayDeque<ByteArray>>>()
        var nextId = 1
        var maxData = MAX_DATA

        fun sendNext(localId: Int) {
            val (hostId, chunks) = streams[localId] ?: return
            val chunk = chunks.removeFirstOrNull()
            if (chunk == null) {
                streams.remove(localId)
                output.send(CLSE, localId, hostId)
            } else {
                output.send(WRTE, localId, hostId, chunk)
            }
        }

        while (true) {
            val header = ByteArray(24)
            // The magic word and checksum of incoming headers are never checked here, unlike adbd,
            // which drops a packet whose magic does not match its command.
            input.readFully(header)
            val words = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = words.getInt(0)
            val arg0 = words.getInt(4)
            val arg1 = words.getInt(8)
            val payload = ByteArray(words.getInt(12)).also(input::readFully)
            when (command) {
                CNXN -> {
                    maxData = minOf(arg1, MAX_DATA)
                    if (authorized) {
                        val banner = "device::ro.product.model=StandIn;ro.product.device=standin;"
                        output.send(CNXN, VERSION, maxData, banner.toByteArray())
                    } else {
                        output.send(AUTH, AUTH_TOKEN, 0, token())
                    }
                }
                AUTH -> if (arg0 == AUTH_SIGNATURE) output.send(AUTH, AUTH_TOKEN, 0, token())
                OPEN -> {
                    val data = respond(String(payload).trimEnd('\u0000'))
                    if (data == null) {
                        output.send(CLSE, 0, arg0)
                    } else {
                        val localId = nextId++
                        val chunks = ArrayDeque((data.indices step maxData).map {
                            data.copyOfRange(it, minOf(it + maxData, data.size))
                        })
                        streams[localId] = arg0 to chunks
                        output.send(OKAY, localId, arg0)
                        sendNext(localId)
                    }
                }
                OKAY -> sendNext(arg1)
                // Data written by the host is acknowledged and dropped, unlike adbd, which passes
                // it to the open service.
                WRTE -> output.send(OKAY, arg1, arg0)
                CLSE -> streams.remove(arg1)
            }
        }
    }

    private fun respond(service: String): ByteArray? = when {
        service == "framebuffer:" && screen != null -> framebuffer(screen)
        // Any getprop command, with or without a property name, gets the whole list, unlike
        // getprop on a device, which prints only the value of a named property.
        service.startsWith("shell:getprop") -> PROPERTIES.toByteArray()
        else -> null
    }

    private fun framebuffer(png: File): ByteArray {
        val image = ImageIO.read(png)
        val size = image.width * image.height * 4
        val buffer = ByteBuffer.allocate(13 * 4 + size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(1)
        intArrayOf(32, size, image.width, image.height, 0, 8, 16, 8, 8, 8, 24, 8).forEach(buffer::putInt)
        for (y in 0 until image.height) {
            for (x in 0 until image.width) {
                val argb = image.getRGB(x, y)
                buffer.put((argb shr 16).toByte()).put((argb shr 8).toByte()).put(argb.toByte()).put((argb ushr 24).toByte())
            }
        }
        return buffer.array()
    }

    private fun token() = ByteArray(20).also(SecureRandom()::nextBytes)

    private fun OutputStream.send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
            .putInt(payload.sumOf { it.toInt() and 0xFF }).putInt(command xor -1)
        write(header.array())
        write(payload)
        flush()
    }

    companion object {
        private const val VERSION = 0x01000001
        private const val MAX_DATA = 256 * 1024
        private const val AUTH_TOKEN = 1
        private const val AUTH_SIGNATURE = 2
        private val CNXN = command("CNXN")
        private val AUTH = command("AUTH")
        private val OPEN = command("OPEN")
        private val OKAY = command("OKAY")
        private val WRTE = command("WRTE")
        private val CLSE = command("CLSE")
        private val PROPERTIES = listOf(
            "ro.product.model" to "StandIn",
            "ro.product.manufacturer" to "StandIn",
            "ro.product.device" to "standin",
            "ro.build.version.release" to "14",
            "ro.build.version.sdk" to "34",
        ).joinToString("") { (name, value) -> "[$name]: [$value]\n" }

        private fun command(word: String) = ByteBuffer.wrap(word.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).int

        private fun adb(vararg args: String): String {
            val process = ProcessBuilder("adb", *args).redirectErrorStream(true).start()
            return process.inputStream.bufferedReader().readText().trim().also { process.waitFor() }
        }

        /** Arguments: port, PNG path, and "unauthorized" for a stand-in that waits for authorization. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = DeviceStandIn(
                screen = args.getOrNull(1)?.let(::File),
                authorized = args.getOrNull(2) != "unauthorized",
                port = args[0].toInt(),
            )
            Runtime.getRuntime().addShutdownHook(thread(start = false) { standIn.close() })
            println(standIn.connect())
            Thread.currentThread().join()
        }
    }
}
