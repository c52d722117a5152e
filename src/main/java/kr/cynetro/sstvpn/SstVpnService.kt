/*
 * Runs the device VPN as a foreground service, in one of two modes: it brings up an AmneziaWG
 * interface directly, or it hands a configuration to a libbox command server, which calls back for
 * the tun descriptor. Callers use the companion functions. These park a PreparedVpn in a shared
 * slot and send CONNECT, STOP or CHECK intents. onStartCommand takes the request from that slot
 * and moves setup onto a single-thread scheduled worker, which also runs the repeating path probes
 * and teardown. Status is kept in a volatile companion field and posted to observers on the main
 * thread. A one-way closing flag makes later startup, probe and status-update steps return early.
 */
package kr.cynetro.sstvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.Log
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.amnezia.awg.GoBackend

/**
 * One instance serves at most one tunnel, because closing is never reset. A connect that arrives
 * while a stop is still in progress is reported as FAILED, not queued.
 */
class SstVpnService : VpnService() {

    /**
     * Flipped from false to true at most once, by stop or onDestroy through compareAndSet. That
     * makes teardown run once, however many stop paths fire.
     */
    private val closing = AtomicBoolean(false)
    /**
     * One thread runs start, monitor and release one after another. Because of that, running,
     * server, platform, descriptor, awgHandle and the health fields are touched there without
     * locks.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val notifications by lazy { getSystemService(NotificationManager::class.java) }
    /**
     * libbox calls serviceStop to tear the service down like a user stop. The other callbacks do
     * nothing, and the SSH agent request returns -1.
     */
    private val commandHandler = object : CommandServerHandler {
        override fun serviceStop() { stop(VpnStatus(VpnPhase.IDLE, "VPN отключён.")) }
        override fun serviceReload() = Unit
        override fun getSystemProxyStatus() = SystemProxyStatus()
        override fun setSystemProxyEnabled(enabled: Boolean) = Unit
        override fun writeDebugMessage(message: String) = Unit
        override fun triggerNativeCrash() { throw UnsupportedOperationException() }
        override fun connectSSHAgent(): Int = -1
    }

    /**
     * The request being served. release clears it, and the fallback branches test it for null to
     * decide whether the service may stop itself.
     */
    private var running: PreparedVpn? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var server: CommandServer? = null
    private var platform: SstAndroidPlatform? = null
    /**
     * Both probe handles are kept in atomics so that cancelProbe, called from another thread, can
     * close a probe blocked in I/O.
     */
    private val probeSocket = AtomicReference<Socket?>()
    private val probeConnection = AtomicReference<HttpURLConnection?>()
    private var scheduledHealth: ScheduledFuture<*>? = null
    /**
     * True while a manual check is queued on the worker, so repeated CHECK intents collapse into
     * one task.
     */
    private val manualCheck = AtomicBoolean(false)
    /**
     * The next monitor step, kept so that a manual check can run it at once instead of waiting for
     * its delay.
     */
    private var nextHealth: Runnable? = null
    /**
     * -1 means no AmneziaWG device is running. release turns the device off only when the value is
     * non-negative.
     */
    private var awgHandle = -1

    /**
     * Every branch returns START_NOT_STICKY, so Android does not restart the service with a null
     * intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CHECK -> {
                // Coalesced: only one manual check can be pending; checks within 2 s of the last one are skipped.
                if (!closing.get() && manualCheck.compareAndSet(false, true)) {
                    worker.execute {
                        // The flag is reset before the check runs, so a CHECK that arrives during
                        // this probe can queue the next one.
                        manualCheck.set(false)
                        val last = _state.lastCheckedAtMs
                        // For example, if the last check was at 10000 ms and now is 11500 ms, the
                        // gap is 1500 and the check is skipped. At 12000 ms it runs.
                        if (last == null || System.currentTimeMillis() - last >= 2000) {
                            scheduledHealth?.cancel(false)
                            // Running the stored step calls monitor, which schedules its own
                            // follow-up. The regular cadence therefore restarts from this check.
                            nextHealth?.run()
                        }
                    }
                }
                return START_NOT_STICKY
            }
            ACTION_STOP -> {
                stop(VpnStatus(VpnPhase.IDLE, "VPN отключён."))
                return START_NOT_STICKY
            }
            ACTION_CONNECT -> Unit
            else -> {
                // A null or unknown action, such as a system restart, ends the service only when
                // no tunnel is active.
                if (running == null) stopSelf(startId)
                return START_NOT_STICKY
            }
        }
        // getAndSet(null) consumes the request, so each call to start is handled at most once.
        val prepared = pending.getAndSet(null)
        if (prepared == null) {
            if (running == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        if (closing.get()) {
            publish(VpnStatus(VpnPhase.FAILED, "Предыдущий туннель ещё закрывается. Повторите подключение."))
            return START_NOT_STICKY
        }

        // The channel must exist before startForeground can post the ongoing notification.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "Подключение SST VPN", NotificationManager.IMPORTANCE_LOW),
        )
        // startForeground can throw a RuntimeException when Android refuses the foreground start.
        // That case is reported as FAILED and the service stops itself.
        try {
            startForeground(NOTIFICATION_ID, notification(VpnStatus(VpnPhase.STARTING, "Поднимаем VPN Android…", prepared.clientId)))
        } catch (_: RuntimeException) {
            publish(VpnStatus(VpnPhase.FAILED, "Android не разрешил запуск службы VPN."))
            stopSelf(startId)
            return START_NOT_STICKY
        }
        setStatus(VpnStatus(VpnPhase.STARTING, "Поднимаем VPN Android…", prepared.clientId))
        // onStartCommand runs on the main thread, so tunnel setup is handed to the worker to keep
        // it off that thread.
        worker.execute { start(prepared) }
        return START_NOT_STICKY
    }

    override fun onRevoke() = stop(VpnStatus(VpnPhase.FAILED, "Android отозвал разрешение VPN."))

    /**
     * If stop already ran, closing is true and only the executor shutdown happens here. shutdown
     * still lets an already queued release finish.
     */
    override fun onDestroy() {
        if (closing.compareAndSet(false, true)) {
            cancelProbe()
            worker.execute { release() }
            // A FAILED status is left in place, so its reason stays visible instead of being
            // replaced by the idle text.
            if (_state.phase != VpnPhase.FAILED) publish(VpnStatus(VpnPhase.IDLE, "VPN отключён."))
        }
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Runs on the worker. Every failure ends in stop, either directly or through failStartup.
     */
    private fun start(request: PreparedVpn) {
        if (closing.get()) return
        running = request
        // A non-null consent intent means the user has not granted, or has revoked, VPN permission
        // for this app.
        if (prepare(this) != null) {
            stop(VpnStatus(VpnPhase.FAILED, "Разрешите Android создать VPN-подключение."))
            return
        }
        // Tor mode excludes this app from the tunnel (see establishTunnel), and that is refused
        // while lockdown is on. isLockdownEnabled exists only from API 29, hence the version test.
        if (request.throughTor && Build.VERSION.SDK_INT >= 29 && isLockdownEnabled) {
            stop(VpnStatus(VpnPhase.FAILED, "Для Tor отключите «Блокировать подключения без VPN» в настройках Android."))
            return
        }

        // Holds the last step that was entered, so failStartup can name the step that threw.
        var stage = StartupStage.PREPARE
        try {
            val amnezia = request.amnezia
            if (amnezia != null) {
                stage = StartupStage.AMNEZIA
                startAmnezia(amnezia)
                setStatus(VpnStatus(VpnPhase.STARTING, "Проверяем канал AmneziaWG…", request.clientId))
                // The AmneziaWG path returns before any libbox setup, and its health checks use
                // checkAmneziaPath instead of the local proxy probe.
                monitor(request, attempt = 0, wasConnected = false) { checkAmneziaPath() }
                return
            }
            // Binds an ephemeral loopback port only to learn a free number, then closes it. If
            // another socket takes the port before libbox listens, the "address already in use"
            // error maps to LOCAL_SOCKET_BUSY.
            val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            // New random credentials on each start, which checkPath later sends to the local proxy
            // endpoint.
            val username = UUID.randomUUID().toString()
            val password = UUID.randomUUID().toString()
            val probe = ProbeEndpoint(port, username, password)
            val healthConfig = request.withHealthProbe(probe.port, probe.username, probe.password)

            stage = StartupStage.LIBBOX_SETUP
            initialiseLibbox()
            // libbox reaches establishTunnel through this platform object when it needs the tun
            // interface.
            val androidPlatform = SstAndroidPlatform(this, { options -> establishTunnel(options, request.throughTor) })
            platform = androidPlatform
            val commandServer = CommandServer(commandHandler, androidPlatform)
            server = commandServer
            stage = StartupStage.COMMAND_SOCKET
            // The command server must be running before startOrReloadService hands it the
            // configuration.
            commandServer.start()
            stage = StartupStage.PACKET_TUNNEL
            commandServer.startOrReloadService(healthConfig, OverrideOptions())
            // If a stop began during setup, release cleans up, and no status or monitor follows.
            if (closing.get()) return

            setStatus(VpnStatus(VpnPhase.STARTING, "Проверяем передачу данных через VPN…", request.clientId))
            monitor(request, attempt = 0, wasConnected = false) { checkPath(probe) }
        } catch (cause: Exception) {
            // Linkage failures are reported as NATIVE_LOAD; other errors keep their own cause.
            failStartup(request.protocol, stage, cause)
        } catch (cause: LinkageError) {
            failStartup(request.protocol, stage, cause)
        }
    }

    /**
     * The checks run in order. A SecurityException whose message contains "address already in use"
     * is reported as LOCAL_SOCKET_BUSY, not PERMISSION. Any unmatched error falls back to the
     * stage name.
     */
    private fun failStartup(protocol: String, stage: StartupStage, cause: Throwable) {
        // A failure caused by an ongoing stop, such as the check in startAmnezia, is dropped
        // silently.
        if (closing.get()) return
        val code = when {
            cause is LinkageError -> "NATIVE_LOAD"
            cause.message?.contains("detour to an empty direct outbound", ignoreCase = true) == true -> "DNS_DIALER"
            cause.message?.contains("address already in use", ignoreCase = true) == true -> "LOCAL_SOCKET_BUSY"
            cause is SecurityException -> "PERMISSION"
            else -> stage.name
        }
        // Log only metadata, never the tunnel configuration.
        Log.w("SstVpnEngine", "start failed protocol=$protocol stage=${stage.name} code=$code type=${cause.javaClass.simpleName}")
        // For example, a plain IOException during PACKET_TUNNEL shows the stage text "создание
        // туннеля" with code PACKET_TUNNEL.
        stop(VpnStatus(VpnPhase.FAILED, "Не удалось запустить VPN. Этап «${stage.description}» · $code."))
    }

    /**
     * Runs before any VPN interface exists. It resolves the server on the underlying active
     * network and prefers an IPv4 address over the first result.
     */
    private fun startAmnezia(profile: AmneziaProfile) {
        val network = getSystemService(ConnectivityManager::class.java).activeNetwork
            ?: throw IOException("Нет доступной сети.")
        val resolved = network.getAllByName(profile.server)
        val endpoint = resolved
            .firstOrNull { it is Inet4Address }
            ?: resolved.firstOrNull()
            ?: throw IOException("Не разрешается имя сервера VPN.")
        val config = profile.settings(endpoint)
        val builder = Builder()
            .setSession("SST VPN · AmneziaWG")
            .setMtu(profile.mtu)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
        for (address in profile.addresses) {
            builder.addAddress(address.substringBefore('/'), address.substringAfter('/').toInt())
        }
        for (dns in profile.dns) builder.addDnsServer(dns)
        // Throws IllegalStateException if a stop began during setup. start catches it, and
        // failStartup ignores it.
        check(!closing.get())

        GoBackend.ensureLoaded()
        // establish returns null when the app is not prepared for VPN, and that case is turned
        // into an IOException.
        val established = builder.establish()
            ?: throw IOException("Android не создал интерфейс VPN.")
        // Stored at once, so release closes the interface even if a later step throws.
        descriptor = established

        // The backend gets its own duplicated fd through detachFd, while descriptor keeps owning
        // the original.
        val deviceHandle = GoBackend.awgTurnOn("sst-amnezia", ParcelFileDescriptor.dup(established.fileDescriptor).detachFd(), config)
        // Recorded before the check, so release calls awgTurnOff for any non-negative handle.
        awgHandle = deviceHandle
        check(deviceHandle >= 0)

        // Protect the tunnel's own UDP sockets so their traffic bypasses the VPN.
        val socket4 = GoBackend.awgGetSocketV4(deviceHandle)
        val socket6 = GoBackend.awgGetSocketV6(deviceHandle)
        val protected4 = socket4 >= 0 && protect(socket4)
        val protected6 = socket6 >= 0 && protect(socket6)
        // The socket matching the endpoint's address family must be protected. For example, with
        // an IPv4 endpoint and socket6 = -1, only protected4 has to be true.
        check(if (endpoint is Inet4Address) protected4 else protected6)
        // Every socket the backend did open must also be protected. A negative number means that
        // socket does not exist.
        check((socket4 < 0 || protected4) && (socket6 < 0 || protected6))
    }

    /**
     * Returns the raw fd to libbox while descriptor keeps the ParcelFileDescriptor, which release
     * closes later. The precondition allows only one interface per instance.
     */
    private fun establishTunnel(options: TunOptions, throughTor: Boolean): Int {
        check(descriptor == null && !closing.get())
        val builder = Builder()
            .setSession("SST VPN")
            .setMtu(options.mtu)
        val addresses = options.inet4Address
        while (addresses.hasNext()) addresses.next().let { builder.addAddress(it.address(), it.prefix()) }
        val addresses6 = options.inet6Address
        while (addresses6.hasNext()) addresses6.next().let { builder.addAddress(it.address(), it.prefix()) }
        // Default IPv4 and IPv6 routes send all traffic into the tunnel.
        builder.addRoute("0.0.0.0", 0).addRoute("::", 0)
        val dns = options.dnsServerAddress
        while (dns.hasNext()) builder.addDnsServer(dns.next())
        // In Tor mode this app's own traffic bypasses the VPN.
        if (throughTor) builder.addDisallowedApplication(packageName)

        val established = builder.establish()
            ?: throw IOException("Android не создал интерфейс VPN.")
        descriptor = established
        platform?.updateNetwork()
        return established.fd
    }

    /**
     * Each run probes once, publishes a status and schedules its next run on the worker, so
     * exactly one chain exists until release cancels it.
     */
    private fun monitor(request: PreparedVpn, attempt: Int, wasConnected: Boolean, probe: () -> Boolean) {
        if (closing.get()) return
        setStatus(_state.copy(checkInProgress = true))
        // An exception thrown by the probe counts as a failed check.
        val available = runCatching(probe).getOrDefault(false)
        if (closing.get()) return
        val now = System.currentTimeMillis()
        if (available) {
            val message = if (request.throughTor) "Подключено через Tor" else "VPN подключён"
            setStatus(VpnStatus(VpnPhase.CONNECTED, message, request.clientId, now))
        } else if (wasConnected || attempt >= 2) {
            setStatus(VpnStatus(VpnPhase.RECONNECTING, "VPN ждёт восстановления связи.", request.clientId, now))
        } else {
            // Early startup probe failure: keep initial STARTING state while remaining checks continue.
            setStatus(_state.copy(lastCheckedAtMs = now, checkInProgress = false))
        }
        // A success resets the attempt count. Failures count up to 4 at most.
        val nextAttempt = if (available) 0 else (attempt + 1).coerceAtMost(4)
        // wasConnected stays true once any probe has succeeded.
        val task = Runnable { monitor(request, nextAttempt, wasConnected || available, probe) }
        nextHealth = task
        // After a success the next check is in 20 s. After a failure the delay is 3 shl
        // nextAttempt, capped at 30: 6, 12, 24, then 30 s.
        val delay = if (available) 20L else (3L shl nextAttempt).coerceAtMost(30L)
        scheduledHealth = worker.schedule(task, delay, TimeUnit.SECONDS)
    }

    /**
     * Opens a CONNECT tunnel through the authenticated proxy on the probe port, then fetches the
     * health host over TLS. It returns true only if both steps answer 200.
     */
    private fun checkPath(probe: ProbeEndpoint): Boolean {
        Socket().use { socket ->
                probeSocket.set(socket)
                return try {
                    if (closing.get()) return false
                    socket.soTimeout = 20_000
                    socket.connect(InetSocketAddress("127.0.0.1", probe.port), 2_000)
                    // username:password in Base64 without line breaks, for the Basic scheme.
                    val credentials = Base64.encodeToString(
                        "${probe.username}:${probe.password}".toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP,
                    )
                    socket.getOutputStream().write(
                        (
                            "CONNECT $HEALTH_HOST:443 HTTP/1.1\r\n" +
                                "Host: $HEALTH_HOST:443\r\n" +
                                "Proxy-Authorization: Basic $credentials\r\n\r\n"
                            ).toByteArray(Charsets.UTF_8),
                    )
                    val status = readHttpLine(socket.getInputStream())
                    // "HTTP/1.1 200 Connection established" and "HTTP/1.0 200" match, while
                    // "HTTP/1.1 2000" and any 407 do not.
                    if (!status.matches(Regex("^HTTP/1\\.[01] 200(?: .*)?$"))) return false
                    var headersEnded = false
                    // Reads at most 50 header lines, looking for the blank line. A longer header
                    // block fails the probe.
                    repeat(50) { if (!headersEnded) headersEnded = readHttpLine(socket.getInputStream()).isEmpty() }
                    if (!headersEnded) return false

                    // Fetch the health host over TLS through the proxy tunnel.
                    val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                        .createSocket(socket, HEALTH_HOST, 443, true) as SSLSocket
                    tls.use {
                        val parameters = tls.sslParameters
                        // Sends SNI for the health host and turns on HTTPS hostname checking of
                        // its certificate.
                        parameters.serverNames = listOf(SNIHostName(HEALTH_HOST))
                        parameters.endpointIdentificationAlgorithm = "HTTPS"
                        tls.sslParameters = parameters
                        tls.startHandshake()
                        tls.getOutputStream().write(
                            "GET / HTTP/1.1\r\nHost: $HEALTH_HOST\r\nConnection: close\r\n\r\n"
                                .toByteArray(Charsets.UTF_8),
                        )
                        readHttpLine(tls.getInputStream().buffered())
                            .matches(Regex("^HTTP/1\\.[01] 200(?: .*)?$"))
                    }
                } finally {
                    // compareAndSet avoids clearing a socket that a newer probe has already
                    // published.
                    probeSocket.compareAndSet(socket, null)
                }
        }
    }

    /**
     * Fails at once unless the active network reports the VPN transport. Otherwise it makes an
     * HTTPS request on that network with no proxy.
     */
    fun checkAmneziaPath(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return false
        val transports = manager.getNetworkCapabilities(network) ?: return false
        if (!transports.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        val connection = network.openConnection(
            java.net.URL("https://$HEALTH_HOST/"),
            java.net.Proxy.NO_PROXY,
        ) as HttpURLConnection
        probeConnection.set(connection)
        return try {
            if (closing.get()) false else {
                connection.connectTimeout = 12_000
                connection.readTimeout = 12_000
                // Redirects are not followed, so any 3xx reply counts as a failure.
                connection.instanceFollowRedirects = false
                connection.responseCode == HttpURLConnection.HTTP_OK
            }
        } finally {
            probeConnection.compareAndSet(connection, null)
            // Disconnects in every case, including when cancelProbe already did so.
            connection.disconnect()
        }
    }

    /**
     * Reads single bytes up to 4096 characters, turning each byte directly into a char. LF ends
     * the line and trailing CRs are trimmed. EOF and overlong lines throw, which the caller counts
     * as a failed probe.
     */
    private fun readHttpLine(input: InputStream): String {
        val line = StringBuilder()
        while (line.length < 4_096) {
            val next = input.read()
            if (next < 0) throw EOFException()
            if (next == '\n'.code) return line.toString().trimEnd('\r')
            line.append(next.toChar())
        }
        throw IOException("Malformed proxy response")
    }

    /**
     * Only the first caller proceeds. Later calls, including those from onDestroy, return at once.
     */
    private fun stop(result: VpnStatus) {
        if (!closing.compareAndSet(false, true)) return
        // Closing the probe from the calling thread unblocks a probe stuck on the single worker,
        // so release can run sooner.
        cancelProbe()
        // publish is used instead of setStatus, because setStatus ignores updates once closing is
        // set.
        publish(VpnStatus(VpnPhase.STOPPING, "Отключаем VPN…", running?.clientId))
        worker.execute {
            release()
            // Foreground removal, the final status and stopSelf happen on the main thread, only
            // after release has finished.
            main.post {
                stopForeground(STOP_FOREGROUND_REMOVE)
                publish(result)
                stopSelf()
            }
        }
    }

    private fun cancelProbe() {
        runCatching { probeSocket.getAndSet(null)?.close() }
        runCatching { probeConnection.getAndSet(null)?.disconnect() }
    }

    /**
     * Runs on the worker. Monitoring stops first, then the AmneziaWG device, the libbox service
     * and server, the platform, and last the interface. Each step ignores its own error so the
     * rest still run.
     */
    private fun release() {
        scheduledHealth?.cancel(false); scheduledHealth = null
        nextHealth = null
        running = null
        if (awgHandle >= 0) { runCatching { GoBackend.awgTurnOff(awgHandle) }; awgHandle = -1 }
        runCatching { server?.closeService() }
        runCatching { server?.close() }
        server = null
        runCatching { platform?.close() }
        platform = null
        runCatching { descriptor?.close() }
        descriptor = null
    }

    private fun setStatus(status: VpnStatus) {
        // No status updates once the service is closing.
        if (closing.get() || _state == status) return
        val visibleChanged = _state.phase != status.phase || _state.message != status.message
        publish(status)
        if (visibleChanged) {
            // Refresh the notification only when its phase or text changed and is still current.
            main.post {
                // Re-checked on the main thread, since a newer status or a stop may have arrived
                // before this post runs.
                if (_state.phase != status.phase || _state.message != status.message || closing.get()) return@post
                runCatching { notifications.notify(NOTIFICATION_ID, notification(status)) }
            }
        }
    }

    private fun notification(status: VpnStatus): Notification {
        // Request codes 1 and 2 keep the stop and open PendingIntents apart. FLAG_UPDATE_CURRENT
        // refreshes their extras.
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, SstVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val open = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("SST VPN")
            .setContentText(status.message)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Отключить", stop).build())
            .build()
    }

    /**
     * Runs at most once per process, guarded by libLock. If setup throws, libReady stays false and
     * the next start tries again.
     */
    private fun initialiseLibbox() = synchronized(libLock) {
        if (libReady) return@synchronized
        // noBackupFilesDir keeps the engine's files out of device backups.
        val base = File(noBackupFilesDir, "libbox").also { it.mkdirs() }
        Libbox.setup(
            SetupOptions().apply {
                setBasePath(base.path)
                setWorkingPath(base.path)
                setTempPath(File(cacheDir, "libbox").path)
                setFixAndroidStack(true)
                setLogMaxLines(0)
                setCrashReportSource("sstvpn")
            },
        )
        libReady = true
    }

    companion object {
        private const val ACTION_CONNECT = "kr.cynetro.sstvpn.CONNECT"
        private const val ACTION_STOP = "kr.cynetro.sstvpn.STOP"
        private const val ACTION_CHECK = "kr.cynetro.sstvpn.CHECK"
        private const val CHANNEL = "sstvpn_connection"
        private const val NOTIFICATION_ID = 42
        const val HEALTH_HOST = "example.com"

        /**
         * Hand-off slot between the companion start and onStartCommand. It holds at most one
         * request.
         */
        private val pending = AtomicReference<PreparedVpn?>()
        private val main = Handler(Looper.getMainLooper())
        /**
         * Copy-on-write lets listeners be added or removed while a delivery is iterating.
         */
        private val observers = CopyOnWriteArrayList<(VpnStatus) -> Unit>()
        private val libLock = Any()
        private var libReady = false

        /**
         * Written from the worker and main threads, and read by callers on any thread.
         */
        @Volatile
        private var _state = VpnStatus(VpnPhase.IDLE, "VPN отключён.")
        val state: VpnStatus get() = _state

        /**
         * Refused unless the phase is IDLE or FAILED, or while an earlier request is still waiting
         * in the slot.
         */
        fun start(context: Context, prepared: PreparedVpn) {
            val current = _state.phase
            if (current != VpnPhase.IDLE && current != VpnPhase.FAILED) error("Сначала отключите действующий туннель.")
            if (!pending.compareAndSet(null, prepared)) error("VPN уже запускается.")
            publish(VpnStatus(VpnPhase.STARTING, "Запускаем службу VPN…", prepared.clientId))
            try {
                context.startForegroundService(Intent(context, SstVpnService::class.java).setAction(ACTION_CONNECT))
            } catch (exception: RuntimeException) {
                // The slot is cleared only if it still holds this request, then the error is
                // rethrown to the caller.
                pending.compareAndSet(prepared, null)
                publish(VpnStatus(VpnPhase.FAILED, "Android не разрешил запуск службы VPN."))
                throw exception
            }
        }

        /**
         * Does nothing when there is no tunnel to stop or a stop is already running.
         */
        fun stop(context: Context) {
            val current = _state.phase
            if (current == VpnPhase.IDLE || current == VpnPhase.FAILED || current == VpnPhase.STOPPING) return
            context.startService(Intent(context, SstVpnService::class.java).setAction(ACTION_STOP))
        }

        /**
         * Returns whether the CHECK intent was delivered, not the probe result. It uses the same 2
         * s throttle as onStartCommand.
         */
        fun checkConnection(context: Context): Boolean {
            val currentState = _state
            if (currentState.checkInProgress || currentState.phase !in setOf(VpnPhase.CONNECTED, VpnPhase.RECONNECTING)) return false
            val last = currentState.lastCheckedAtMs
            if (last != null && System.currentTimeMillis() - last < 2_000) return false
            return runCatching {
                context.startService(Intent(context, SstVpnService::class.java).setAction(ACTION_CHECK))
            }.isSuccess
        }

        fun observe(listener: (VpnStatus) -> Unit): Closeable {
            observers.add(listener)
            // The new listener receives the current state once, unless it unregistered before the
            // post ran.
            main.post { if (observers.contains(listener)) listener(_state) }
            return Closeable { observers.remove(listener) }
        }

        private fun publish(status: VpnStatus) {
            _state = status
            // If several statuses are published before the main thread runs, only the newest is
            // delivered, and stale posts are dropped.
            main.post { if (_state == status) observers.forEach { it(status) } }
        }
    }

    private class ProbeEndpoint(val port: Int, val username: String, val password: String)

    /**
     * name is the fallback error code, and description is the stage text shown to the user.
     */
    private enum class StartupStage(val description: String) {
        PREPARE("подготовка профиля"),
        AMNEZIA("запуск AmneziaWG"),
        LIBBOX_SETUP("загрузка движка"),
        COMMAND_SOCKET("запуск локального управления"),
        PACKET_TUNNEL("создание туннеля"),
    }
}
