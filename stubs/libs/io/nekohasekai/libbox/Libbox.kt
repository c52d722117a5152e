/*
 * Stand-in for the libbox tunnel engine (a tunnel engine is not rebuilt): the called members only.
 * startOrReloadService reads the given sing-box config, asks the platform for the tun interface
 * with the tun inbound's addresses and MTU, and serves the config's authenticated HTTP proxy
 * inbound on loopback, opening CONNECT targets directly.
 */
package io.nekohasekai.libbox

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread
import org.json.JSONObject

interface StringIterator { fun hasNext(): Boolean; fun next(): String; fun len(): Int }
interface NetworkInterfaceIterator { fun hasNext(): Boolean; fun next(): NetworkInterface }
interface InterfaceUpdateListener { fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) }
interface NeighborUpdateListener
interface LocalDNSTransport
interface ShellSession
interface BridgeSession
class BridgeOptions
class PlatformUser
class WIFIState
class Notification
class OverrideOptions
class SystemProxyStatus

// Settings that the stand-in engine does not use: taken and dropped.
class ConnectionOwner { fun setUserId(value: Int) {} }

class NetworkInterface {
    fun setName(value: String) {}
    fun setIndex(value: Int) {}
    fun setMTU(value: Int) {}
    fun setAddresses(value: StringIterator) {}
    fun setDNSServer(value: StringIterator) {}
    fun setGateway(value: StringIterator) {}
    fun setType(value: Int) {}
    fun setFlags(value: Int) {}
    fun setMetered(value: Boolean) {}
}

class SetupOptions {
    fun setBasePath(value: String) {}
    fun setWorkingPath(value: String) {}
    fun setTempPath(value: String) {}
    fun setFixAndroidStack(value: Boolean) {}
    fun setLogMaxLines(value: Int) {}
    fun setCrashReportSource(value: String) {}
}

/**
 * setup drops every option it is given, whereas libbox's setup records the base, working and temp
 * paths that the engine then works in.
 */
object Libbox {
    @JvmStatic
    fun setup(options: SetupOptions) {}
}

class Prefix(private val address: String, private val prefix: Int) {
    fun address() = address
    fun prefix() = prefix
}

class PrefixIterator(values: List<Prefix>) {
    private val iterator = values.iterator()
    fun hasNext() = iterator.hasNext()
    fun next() = iterator.next()
}

class TunOptions(val mtu: Int, addresses: List<Prefix>, dns: List<String>) {
    val inet4Address get() = PrefixIterator(prefixes.filter { ':' !in it.address() })
    val inet6Address get() = PrefixIterator(prefixes.filter { ':' in it.address() })
    val dnsServerAddress get() = object : StringIterator {
        private val iterator = servers.iterator()
        override fun hasNext() = iterator.hasNext()
        override fun next() = iterator.next()
        override fun len() = servers.size
    }
    private val prefixes = addresses
    private val servers = dns
}

interface PlatformInterface {
    fun autoDetectInterfaceControl(fd: Int)
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun openTun(options: TunOptions): Int
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun sendNotification(notification: Notification)
    fun cancelNotification(identifier: String, typeID: Int)
    fun clearDNSCache()
    fun startNeighborMonitor(listener: NeighborUpdateListener)
    fun closeNeighborMonitor(listener: NeighborUpdateListener)
    fun registerMyInterface(name: String?)
    fun localDNSTransport(): LocalDNSTransport?
    fun checkPlatformShell()
    fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String, rows: Int, cols: Int): ShellSession
    fun lookupUser(username: String): PlatformUser
    fun readSystemSSHHostKey(): String
    fun lookupSFTPServer(): String
    fun usePlatformShell(): Boolean
    fun tailscaleHostname(): String
    fun createBridge(options: BridgeOptions): BridgeSession
    fun usePlatformBridge(): Boolean
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(enabled: Boolean)
    fun writeDebugMessage(message: String)
    fun triggerNativeCrash()
    fun connectSSHAgent(): Int
}

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) : AutoCloseable {
    private var started = false
    private var proxy: ServerSocket? = null

    /**
     * start only marks the server as started; libbox's own start also opens the command socket
     * that status and control clients connect to, and no such socket exists here.
     */
    fun start() { started = true }

    /**
     * Unlike sing-box, which runs every inbound, outbound and route of the config, this builds
     * only the tun interface and the first http inbound, and the override options are ignored.
     */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        closeService()
        val root = JSONObject(config)
        val inbounds = root.getJSONArray("inbounds")
        val all = (0 until inbounds.length()).map(inbounds::getJSONObject)
        val tun = all.first { it.getString("type") == "tun" }
        val addresses = tun.getJSONArray("address").let { array -> (0 until array.length()).map(array::getString) }
        val fd = platform.openTun(TunOptions(tun.getInt("mtu"), addresses.map { Prefix(it.substringBefore('/'), it.substringAfter('/').toInt()) }, listOf(addresses.first().substringBefore('/'))))
        if (fd < 0) throw IOException("tun unavailable")
        all.firstOrNull { it.getString("type") == "http" }?.let { http ->
            val users = http.getJSONArray("users").let { array -> (0 until array.length()).map(array::getJSONObject) }
            val allowed = users.map { Base64.getEncoder().encodeToString("${it.getString("username")}:${it.getString("password")}".toByteArray()) }.toSet()
            val server = ServerSocket(http.getInt("listen_port"), 16, InetAddress.getByName(http.getString("listen")))
            proxy = server
            thread(isDaemon = true, name = "libbox-proxy") {
                while (!server.isClosed) {
                    val client = try { server.accept() } catch (_: IOException) { break }
                    thread(isDaemon = true) { serve(client, allowed) }
                }
            }
        }
    }

    private fun serve(client: Socket, allowed: Set<String>) { client.use { answer(client, allowed) } }

    private fun answer(client: Socket, allowed: Set<String>) {
        val input = client.getInputStream()
        val lines = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        // A plain HTTP request that is not CONNECT gets the same 407 as a bad password here,
        // whereas sing-box's http inbound also forwards ordinary HTTP requests.
        val target = lines.firstOrNull()?.split(' ')?.takeIf { it.size >= 2 && it[0] == "CONNECT" }?.get(1)
        val authorized = lines.any { it.startsWith("Proxy-Authorization: Basic ", true) && it.substringAfter("Basic ").trim() in allowed }
        if (target == null || !authorized) {
            client.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".toByteArray()); return
        }
        // The CONNECT target is dialled directly from this machine instead of going through the
        // config's outbounds as sing-box would route it.
        val upstream = try { Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()) } catch (_: IOException) {
            client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".toByteArray()); return
        }
        upstream.use {
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            thread(isDaemon = true) { runCatching { input.copyTo(upstream.getOutputStream()); upstream.shutdownOutput() } }
            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
        }
    }

    private fun readLine(input: java.io.InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val next = input.read()
            if (next < 0) return null
            if (next == '\n'.code) return line.toString().trimEnd('\r')
            line.append(next.toChar())
        }
    }

    fun closeService() { proxy?.close(); proxy = null }

    override fun close() { closeService(); started = false }
}
