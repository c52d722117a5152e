/*
 * Stand-in for the Tor daemon (libsst_tor.so) and its obfs4 transport (libsst_lyrebird.so); the Tor
 * network is not rebuilt. As Tor it takes TorRuntime's command line and torrc on stdin, checks the
 * GeoIP files and, with a bridge, runs the transport until it reports its methods, prints bootstrap
 * progress up to "Bootstrapped 100%", and serves SOCKS5 on the unix socket of --SocksPort. Onion
 * targets are connected to the host named by -Dtor.onion.host (this machine's stand-in server),
 * other targets are refused as with OnionTrafficOnly. As lyrebird (argument "lyrebird") it speaks
 * the managed-transport handshake and waits for stdin to close.
 */
package standin

import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.channels.ServerSocketChannel
import kotlin.concurrent.thread
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    if (args.firstOrNull() == "lyrebird") {
        println("VERSION 1\nCMETHOD obfs4 socks5 127.0.0.1:9\nCMETHODS DONE")
        System.`in`.readAllBytes()
        return
    }
    // Like Tor under its owning controller, it ends with the process that started it.
    val parent = ProcessHandle.current().parent()
    thread(isDaemon = true) { while (parent.map(ProcessHandle::isAlive).orElse(false)) Thread.sleep(500); exitProcess(0) }
    val options = args.toList().windowed(2).associate { it[0] to it[1] }
    val torrc = System.`in`.bufferedReader().readLines()
    val socket = options["--SocksPort"]?.removePrefix("unix:")?.substringBefore(' ') ?: fail("no unix SocksPort")
    listOf("--GeoIPFile", "--GeoIPv6File").forEach { if (!File(options[it] ?: fail("no $it")).isFile) fail("cannot read $it") }
    println("Bootstrapped 0% (starting): Starting ")
    if ("UseBridges 1" in torrc) {
        val transport = torrc.firstOrNull { it.startsWith("ClientTransportPlugin obfs4 exec ") }?.substringAfter(" exec ")?.trim('"') ?: fail("no obfs4 transport")
        torrc.firstOrNull { it.startsWith("Bridge obfs4 ") } ?: fail("no obfs4 bridge")
        val lyrebird = ProcessBuilder(transport).start()
        if (lyrebird.inputStream.bufferedReader().lineSequence().none { it == "CMETHODS DONE" }) fail("obfs4 transport failed")
        println("Bootstrapped 10% (conn_pt): Connecting to pluggable transport ")
    }
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(unixAddress(socket))
    println("Bootstrapped 50% (loading_descriptors): Loading relay descriptors ")
    println("Bootstrapped 100% (done): Done ")
    while (true) {
        val client = server.accept()
        thread { runCatching { client.use { socks(inputOf(it), outputOf(it)) } } }
    }
}

private fun socks(input: InputStream, output: OutputStream) {
    val data = DataInputStream(input)
    if (data.readUnsignedByte() != 5) return
    val methods = ByteArray(data.readUnsignedByte()).also(data::readFully)
    if (0.toByte() in methods) output.write(byteArrayOf(5, 0)) else if (2.toByte() in methods) {
        output.write(byteArrayOf(5, 2))
        data.readUnsignedByte()
        data.readFully(ByteArray(data.readUnsignedByte()))
        data.readFully(ByteArray(data.readUnsignedByte()))
        output.write(byteArrayOf(1, 0))
    } else return output.write(byteArrayOf(5, 0xff.toByte()))
    val header = ByteArray(4).also(data::readFully)
    if (header[1] != 1.toByte() || header[3] != 3.toByte()) return output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
    val host = String(ByteArray(data.readUnsignedByte()).also(data::readFully))
    val port = data.readUnsignedShort()
    if (!host.endsWith(".onion")) return output.write(byteArrayOf(5, 2, 0, 1, 0, 0, 0, 0, 0, 0))
    val target = try { Socket(System.getProperty("tor.onion.host") ?: fail("no tor.onion.host"), port) } catch (_: Exception) {
        return output.write(byteArrayOf(5, 4, 0, 1, 0, 0, 0, 0, 0, 0))
    }
    target.use {
        output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        thread { runCatching { input.copyTo(it.getOutputStream()); it.shutdownOutput() } }
        it.getInputStream().copyTo(output)
    }
}

/** Streams of a unix socket channel that, unlike Channels', can read and write at once from two threads. */
fun inputOf(channel: SocketChannel) = object : InputStream() {
    override fun read() = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
    override fun read(bytes: ByteArray, offset: Int, length: Int) = if (length == 0) 0 else channel.read(ByteBuffer.wrap(bytes, offset, length))
}

fun outputOf(channel: SocketChannel) = object : OutputStream() {
    override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        val buffer = ByteBuffer.wrap(bytes, offset, length)
        while (buffer.hasRemaining()) channel.write(buffer)
    }
}

/** A unix socket path the JVM can use (under 108 bytes): a longer one is reached through a symlink to its directory. */
fun unixAddress(path: String): UnixDomainSocketAddress {
    val file = File(path)
    if (path.length < 100) return UnixDomainSocketAddress.of(path)
    val link = File(System.getProperty("java.io.tmpdir"), "sst-" + Integer.toHexString(file.parent.hashCode()))
    if (!link.exists()) runCatching { Files.createSymbolicLink(link.toPath(), file.parentFile.absoluteFile.toPath()) }
    return UnixDomainSocketAddress.of(File(link, file.name).path)
}

private fun fail(message: String): Nothing {
    println("[err] $message")
    exitProcess(1)
}
