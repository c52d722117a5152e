/*
 * Runs one Tor child process for the whole app and gives callers the address of a TorSocksRelay
 * that forwards connections to Tor's private unix-socket SOCKS port. getReadyProxy reuses the
 * running Instance when its bridge matches and the process is alive; otherwise it calls start to
 * launch a new one. It then polls until the bootstrap percentage, parsed from Tor's output,
 * reaches 100 and the socket accepts connections. All changes to the active instance happen under
 * guard, and no instance is torn down while the VPN phase says the relay may be in use.
 */
package kr.cynetro.sstvpn

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Один общий Tor-процесс для приложения. Приватный SocksPort открыт только
 * локально; наружу его соединения проксирует [TorSocksRelay].
 */
internal class TorRuntime private constructor(private val context: Context) {

    private val guard = Any()
    private val random = SecureRandom()

    val proxyUsername: String = "sst"
    /**
     * Generated once per app process: 24 random bytes become 48 hex characters, shared by the
     * relay of every Instance.
     */
    val proxyPassword: String = randomHex(24)

    @Volatile private var active: Instance? = null

    /**
     * Возвращает готовый локальный SOCKS5-адрес. Повторное подключение к тому
     * же процессу мгновенно; смена моста запускает новый private instance.
     */
    fun getReadyProxy(bridge: String?): InetSocketAddress {
        // A null or blank bridge means a direct connection; otherwise the parsed result is the key
        // compared with the running instance.
        val bridgeKey = bridge?.takeIf { it.isNotBlank() }?.let { TorBridge.parse(it) }
        val instance = synchronized(guard) {
            val current = active
            if (current != null && current.bridge == bridgeKey && current.process.isAlive) {
                current
            } else {
                // A dead or differently bridged instance is not replaced while the VPN may still
                // route through its relay, because closing it would cut live traffic.
                if (active != null && vpnMayUseRelay()) {
                    throw IOException("Tor остановился. Отключите VPN и подключитесь заново.")
                }
                active?.close()
                active = null
                start(bridgeKey).also { active = it }
            }
        }

        // Waiting happens outside the lock, so concurrent callers with the same bridge share one
        // instance and each polls it for up to 105 seconds, every 180 ms.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(105)
        while (System.nanoTime() < deadline && instance.process.isAlive) {
            // A bootstrap of 100 alone is not enough; the private socket must also accept a
            // connection.
            if (instance.bootstrap == 100 && instance.canAccept()) return instance.relay.address
            Thread.sleep(180)
        }
        val stage = instance.bootstrap
        synchronized(guard) {
            // Only this caller's own instance is closed, and only when the VPN is not using it; an
            // instance installed meanwhile by another caller is left alone.
            if (active === instance && !vpnMayUseRelay()) {
                active = null
                instance.close()
            }
        }
        throw IOException("Tor не завершил подключение ($stage%). Проверьте сеть или настройте мост obfs4.")
    }

    fun stop() = synchronized(guard) {
        if (!vpnMayUseRelay()) {
            active?.close()
            active = null
        }
    }

    private fun vpnMayUseRelay(): Boolean = SstVpnService.state.phase in setOf(
        VpnPhase.STARTING, VpnPhase.CONNECTED, VpnPhase.RECONNECTING, VpnPhase.STOPPING
    )

    @Throws(IOException::class)
    private fun start(bridge: String?): Instance {
        val home = File(context.noBackupFilesDir, "tor")
        if (!home.isDirectory && !home.mkdirs()) throw IOException("Не удалось создать каталог Tor.")
        val libraries = File(context.applicationInfo.nativeLibraryDir)
        val tor = File(libraries, "libsst_tor.so")
        val lyrebird = File(libraries, "libsst_lyrebird.so")
        // Lyrebird is required only when a bridge is configured.
        if (!tor.canExecute() || (bridge != null && !lyrebird.canExecute())) {
            throw IOException("Компонент Tor отсутствует или не поддерживает архитектуру устройства.")
        }

        val profile = ApiOnionProfile.load(context)

        // A random 10-hex-character suffix gives each instance its own socket path, so a leftover
        // file from an earlier instance cannot collide.
        val socket = File(home, "s-${randomHex(5)}")
        val relay = TorSocksRelay(
            socket.path,
            profile.onion,
            profile.vlessPort,
            proxyUsername,
            proxyPassword
        )
        var process: Process? = null
        try {
            val command = listOf(
                tor.path,
                "-f", "-",
                "--ClientOnly", "1",
                "--DataDirectory", home.path,
                "--SocksPort", "unix:${socket.path} OnionTrafficOnly",
                "--ControlPort", "0",
                "--SafeLogging", "1",
                "--Log", "notice stdout",
                "--GeoIPFile", geoip(home, "geoip").path,
                "--GeoIPv6File", geoip(home, "geoip6").path
            )
            val builder = ProcessBuilder(command)
                .directory(libraries)
                .redirectErrorStream(true)
            process = builder.start()
            // Настройки моста передаются конфигурацией через stdin ("-f -").
            process.outputStream.bufferedWriter().use { out ->
                if (bridge != null) {
                    out.appendLine("UseBridges 1")
                    out.appendLine("ClientTransportPlugin obfs4 exec \"${lyrebird.path}\"")
                    out.appendLine("Bridge $bridge")
                }
            }
            return Instance(bridge, process, socket, relay)
        } catch (error: Exception) {
            process?.destroyForcibly()
            relay.close()
            socket.delete()
            throw error
        }
    }

    @Throws(IOException::class)
    private fun geoip(home: File, name: String): File {
        // A non-empty existing copy is reused. Otherwise the asset is copied to a temp file in the
        // same directory and renamed, so a partial file never appears under the target name.
        val target = File(home, "16.0.3-$name")
        if (target.isFile && target.length() > 0L) return target
        val temporary = File.createTempFile("geoip-", ".tmp", home)
        try {
            context.assets.open("tor/$name").use { input ->
                temporary.outputStream().use { output -> input.copyTo(output) }
            }
            if (!temporary.renameTo(target)) throw IOException("Не удалось сохранить данные Tor.")
        } finally {
            // After a successful rename this finds nothing to delete; it only removes a leftover
            // temp file on failure.
            temporary.delete()
        }
        return target
    }

    /**
     * Each byte gives two hex digits; masking with 0xff avoids sign extension, so byte -1 becomes
     * "ff".
     */
    private fun randomHex(bytes: Int) = ByteArray(bytes)
        .also(random::nextBytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private class Instance(
        val bridge: String?,
        val process: Process,
        private val privateSocket: File,
        val relay: TorSocksRelay
    ) {
        /**
         * Written by the status thread and read by the polling loop in getReadyProxy.
         */
        @Volatile var bootstrap = 0

        init {
            // The daemon thread reads the merged stdout and stderr until EOF, which comes when the
            // process exits; read errors simply end it.
            thread(isDaemon = true, name = "sst-tor-status") {
                try {
                    process.inputStream.bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            BOOTSTRAP.find(line)?.groupValues?.get(1)?.toInt()
                                ?.let { bootstrap = it }
                        }
                    }
                } catch (_: IOException) {
                }
            }
        }

        fun canAccept(): Boolean = try {
            LocalSocket().use {
                it.connect(
                    LocalSocketAddress(
                        privateSocket.path,
                        LocalSocketAddress.Namespace.FILESYSTEM
                    )
                )
                true
            }
        } catch (_: IOException) {
            false
        }

        /**
         * The relay closes first to stop new traffic. The process then gets two seconds to exit
         * before being killed, and the socket file is removed last.
         */
        fun close() {
            relay.close()
            process.destroy()
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                process.waitFor(2, TimeUnit.SECONDS)
            }
            privateSocket.delete()
        }
    }

    companion object {
        /**
         * Captures 0 to 100; for example, "Bootstrapped 45% (loading)" yields 45. The trailing
         * space is required.
         */
        private val BOOTSTRAP = Regex("Bootstrapped (100|[0-9]{1,2})% ")

        @Volatile private var singleton: TorRuntime? = null

        /**
         * Double-checked locking. Holding the application context keeps the singleton from
         * retaining an Activity.
         */
        fun get(context: Context): TorRuntime = singleton ?: synchronized(this) {
            singleton ?: TorRuntime(context.applicationContext).also { singleton = it }
        }
    }
}
