package kr.cynetro.sstvpn

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Local SOCKS5 endpoint that checks client credentials and forwards allowed onion connections to a local SOCKS socket. */
internal class TorSocksRelay(
    private val path: String,
    private val onion: String,
    private val vlessPort: Int,
    username: String,
    password: String,
) : AutoCloseable {
    private val expectedUser = username.encodeToByteArray()
    private val expectedPassword = password.encodeToByteArray()
    private val server = ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"))
    private val clients = ConcurrentHashMap<Socket, LocalSocket>()
    private val pool = ThreadPoolExecutor(
        0, 80, 30, TimeUnit.SECONDS, SynchronousQueue(),
    ) { runnable -> Thread(runnable, "sst-tor-relay").apply { isDaemon = true } }
    val address: InetSocketAddress = server.localSocketAddress as InetSocketAddress

    init {
        thread(isDaemon = true, name = "sst-tor-accept") {
            try {
                while (!server.isClosed) {
                    val client = server.accept()
                    val upstream = LocalSocket()
                    clients[client] = upstream
                    try {
                        pool.execute { relay(client, upstream) }
                    } catch (_: RejectedExecutionException) {
                        closePair(client, upstream)
                    }
                }
            } catch (_: IOException) { close() }
        }
    }

    private fun closePair(client: Socket, upstream: LocalSocket) {
        clients.remove(client, upstream)
        runCatching { client.close() }
        runCatching { upstream.close() }
    }

    private fun relay(client: Socket, upstream: LocalSocket) {
        try {
            client.soTimeout = 5_000
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            if (input.readUnsignedByte() != 5 || !input.readField(input.readUnsignedByte()).contains(2)) {
                output.write(byteArrayOf(5, 0xff.toByte())); return
            }
            output.write(byteArrayOf(5, 2))
            if (input.readUnsignedByte() != 1) return
            val user = input.readField(input.readUnsignedByte())
            val password = input.readField(input.readUnsignedByte())
            if (!(MessageDigest.isEqual(expectedUser, user) and MessageDigest.isEqual(expectedPassword, password))) {
                output.write(byteArrayOf(1, 1)); return
            }
            output.write(byteArrayOf(1, 0))
            if (!input.readField(4).contentEquals(byteArrayOf(5, 1, 0, 3))) return
            val targetHost = input.readField(input.readUnsignedByte())
            val targetPort = input.readUnsignedShort()
            if (!targetHost.contentEquals(onion.encodeToByteArray()) || (targetPort != 443 && targetPort != vlessPort)) {
                output.write(byteArrayOf(5, 2, 0, 1, 0, 0, 0, 0, 0, 0)); return
            }

            upstream.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
            upstream.soTimeout = 45_000
            val daemonInput = DataInputStream(upstream.getInputStream())
            val daemonOutput = upstream.getOutputStream()
            daemonOutput.write(byteArrayOf(5, 1, 0))
            if (daemonInput.readUnsignedByte() != 5 || daemonInput.readUnsignedByte() != 0) return
            daemonOutput.write(byteArrayOf(5, 1, 0, 3, targetHost.size.toByte()))
            daemonOutput.write(targetHost)
            daemonOutput.write(byteArrayOf((targetPort shr 8).toByte(), targetPort.toByte()))
            val connectReply = ByteArray(4).also(daemonInput::readFully)
            if (connectReply[0] != 5.toByte()) return
            val remainingReply = when (connectReply[3]) {
                1.toByte() -> ByteArray(6).also(daemonInput::readFully)
                4.toByte() -> ByteArray(18).also(daemonInput::readFully)
                3.toByte() -> {
                    val length = daemonInput.readUnsignedByte()
                    byteArrayOf(length.toByte()) + ByteArray(length + 2).also(daemonInput::readFully)
                }
                else -> return
            }
            output.write(connectReply + remainingReply)
            if (connectReply[1] != 0.toByte()) return

            client.soTimeout = 0
            upstream.soTimeout = 0
            thread(isDaemon = true, name = "sst-tor-upload") {
                try { input.copyTo(daemonOutput); upstream.shutdownOutput() } catch (_: IOException) { closePair(client, upstream) }
            }
            daemonInput.copyTo(output)
        } catch (_: IOException) {
        } finally { closePair(client, upstream) }
    }

    private fun DataInputStream.readField(length: Int) = ByteArray(length).also(::readFully)

    override fun close() {
        runCatching { server.close() }
        clients.forEach { (client, upstream) -> closePair(client, upstream) }
        pool.shutdownNow()
    }
}
