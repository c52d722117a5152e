/*
 * Stand-in for the AmneziaWG tunnel engine's GoBackend (no served artifact holds it): a device is
 * not rebuilt. awgTurnOn checks the settings text it is given, opens one UDP socket towards the
 * configured endpoint and hands out a handle; awgTurnOff closes it.
 */
package org.amnezia.awg

import android.os.ParcelFileDescriptor
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object GoBackend {
    private class Device(val socket: DatagramSocket, val descriptor: ParcelFileDescriptor, val v6: Boolean)

    private val devices = ConcurrentHashMap<Int, Device>()
    private val handles = AtomicInteger()

    @JvmStatic
    fun ensureLoaded() = Unit

    @JvmStatic
    fun awgTurnOn(name: String, tunFd: Int, settings: String): Int {
        val values = settings.lines().filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }
        val keys = values.map { it.first }
        if (name.isEmpty() || tunFd < 0 || "private_key" !in keys || "public_key" !in keys) return -1
        val endpoint = values.lastOrNull { it.first == "endpoint" }?.second ?: return -1
        val host = endpoint.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
        val port = endpoint.substringAfterLast(':').toIntOrNull() ?: return -1
        ParcelFileDescriptor.adoptFd(tunFd).close()
        val socket = DatagramSocket().apply { connect(InetSocketAddress(host, port)) }
        val handle = handles.incrementAndGet()
        devices[handle] = Device(socket, ParcelFileDescriptor.fromDatagramSocket(socket), ':' in host)
        return handle
    }

    @JvmStatic
    fun awgGetSocketV4(handle: Int): Int = devices[handle]?.takeIf { !it.v6 }?.descriptor?.fd ?: -1

    @JvmStatic
    fun awgGetSocketV6(handle: Int): Int = devices[handle]?.takeIf { it.v6 }?.descriptor?.fd ?: -1

    @JvmStatic
    fun awgTurnOff(handle: Int) {
        devices.remove(handle)?.let { it.descriptor.close(); it.socket.close() }
    }
}
