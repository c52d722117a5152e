/*
 * Adapts an Android VPN service to the libbox PlatformInterface, so that libbox can open the tun
 * device, keep its own sockets out of the tunnel and learn which physical network to route
 * through. Tun creation is handed to the supplied openTunnel function, and socket protection goes
 * through the service. A ConnectivityManager callback is registered by
 * startDefaultInterfaceMonitor and removed by close; on every network change it runs
 * updateNetwork, which picks the best non-VPN internet network, sets it as the service's
 * underlying network and reports its interface to the stored listener. Notification, DNS-cache and
 * neighbor hooks do nothing, while shell, SSH, SFTP and bridge calls throw
 * UnsupportedOperationException.
 */
package kr.cynetro.sstvpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.system.OsConstants

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.IOException
import java.net.NetworkInterface

class SstAndroidPlatform(
    private val service: SstVpnService,
    private val openTunnel: (TunOptions) -> Int
) : PlatformInterface, AutoCloseable {

    /**
     * Bundles a network with its capabilities, its link properties and the Java interface resolved
     * from the link's name; physicalNetworks builds one only when all four can be read.
     */
    private data class PhysicalNetwork(
        val network: Network,
        val capabilities: NetworkCapabilities,
        val link: LinkProperties,
        val device: NetworkInterface
    )

    private val manager = service.getSystemService(ConnectivityManager::class.java)
    /**
     * Guards listener and registered, which are touched both from callback threads and from libbox
     * calls.
     */
    private val monitorLock = Any()
    /**
     * While this is null, updateNetwork returns without touching the service or reporting
     * anything.
     */
    private var listener: InterfaceUpdateListener? = null
    /**
     * Stops a second start from registering the callback twice, and stops close from unregistering
     * a callback that was never registered.
     */
    private var registered = false
    /**
     * Each event re-evaluates all networks and ignores the network passed in, so the choice always
     * reflects the full current set.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = updateNetwork()
        override fun onLost(network: Network) = updateNetwork()
        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) = updateNetwork()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = updateNetwork()
    }

    override fun autoDetectInterfaceControl(fd: Int) {
        // protect() exempts the socket from the VPN's own routing; a false result is turned into
        // an IOException for libbox.
        if (!service.protect(fd)) {
            throw IOException("Android отказал в доступе к сокету VPN.")
        }
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun openTun(options: TunOptions): Int = openTunnel(options)

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        val owner = ConnectionOwner()
        // No lookup is done, so every connection is reported with user id -1 whatever its
        // protocol, addresses and ports.
        owner.setUserId(-1)
        return owner
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        synchronized(monitorLock) {
            this.listener = listener
            if (!registered) {
                // Matching only internet-capable non-VPN networks keeps the app's own tunnel from
                // triggering updates.
                manager.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                    callback
                )
                registered = true
            }
        }
        // Runs once right after registering, so the listener gets the current interface even if no
        // callback fires yet.
        updateNetwork()
    }

    /**
     * The listener argument is ignored, and the whole monitor is torn down.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) = close()

    override fun close() {
        synchronized(monitorLock) {
            this.listener = null
            if (registered) {
                registered = false
                manager.unregisterNetworkCallback(callback)
            }
        }
    }

    internal fun updateNetwork() {
        synchronized(monitorLock) {
            // A missing listener means the monitor was never started or is closed.
            val target = listener ?: return
            val active = manager.activeNetwork
            // Prefer the active network, then validated, then unmetered ones
            val physical = physicalNetworks().maxByOrNull { candidate ->
                var score = 0
                // Weights 4/2/1 make being active outrank validated plus unmetered (3). For
                // example, an active, metered, unvalidated cellular network scores 4 and beats a
                // validated unmetered Wi-Fi at 3. On a tie, maxByOrNull keeps the first candidate.
                if (candidate.network == active) score += 4
                if (candidate.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    score += 2
                }
                if (candidate.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                    score += 1
                }
                score
            }
            // With no candidate this passes null, which VpnService treats as "follow the system
            // default network".
            service.setUnderlyingNetworks(physical?.network?.let { arrayOf(it) })
            // With no network, this reports an empty name, index -1 and not metered. The last
            // argument is always false.
            target.updateDefaultInterface(
                physical?.device?.name ?: "",
                physical?.device?.index ?: -1,
                physical != null && !physical.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                false
            )
        }
    }

    /**
     * Drops VPNs, networks without internet, and any network whose capabilities, link properties,
     * interface name or NetworkInterface is unavailable. runCatching absorbs a SocketException
     * from getByName.
     */
    private fun physicalNetworks(): List<PhysicalNetwork> = manager.allNetworks.mapNotNull { network ->
        val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
        if (
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        ) return@mapNotNull null
        val link = manager.getLinkProperties(network) ?: return@mapNotNull null
        val name = link.interfaceName ?: return@mapNotNull null
        val device = runCatching { NetworkInterface.getByName(name) }.getOrNull()
            ?: return@mapNotNull null
        PhysicalNetwork(network, capabilities, link, device)
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Keeps only the first network seen for each interface index.
        val values = physicalNetworks().distinctBy { it.device.index }.map { source ->
            io.nekohasekai.libbox.NetworkInterface().apply {
                setName(source.device.name)
                setIndex(source.device.index)
                // Falls back to 1500 if reading the MTU throws.
                setMTU(runCatching { source.device.mtu }.getOrDefault(1500))
                setAddresses(StringArray(source.link.linkAddresses.map {
                    val value = it.address.hostAddress.orEmpty()
                    // Strips an IPv6 scope suffix, so "fe80::1%wlan0" with prefix 64 becomes
                    // "fe80::1/64".
                    value.substringBefore('%') + "/" + it.prefixLength
                }))
                setDNSServer(StringArray(source.link.dnsServers.mapNotNull { it.hostAddress }))
                // Only default routes count, and an unspecified (any-local) gateway is skipped
                // because it names no next hop.
                setGateway(StringArray(source.link.routes
                    .filter { route -> route.isDefaultRoute }
                    .mapNotNull { route -> route.gateway?.takeUnless { it.isAnyLocalAddress }?.hostAddress }
                ))
                // libbox interface type: 0 wifi, 1 cellular, 2 ethernet, 3 other
                setType(when {
                    // Wi-Fi is tested first, so a network with several transports takes the first
                    // match in this order.
                    source.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    source.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    source.capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                })
                // The flags are fixed as up and running, not read from the device.
                setFlags(OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
                setMetered(!source.capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            }
        }
        // A single-pass iterator over a list built in advance; later network changes do not affect
        // it.
        val iterator = values.iterator()
        return object : NetworkInterfaceIterator {
            override fun hasNext(): Boolean = iterator.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
        }
    }

    override fun sendNotification(notification: Notification) = Unit

    override fun cancelNotification(identifier: String, typeID: Int) = Unit

    override fun clearDNSCache() = Unit

    override fun startNeighborMonitor(listener: NeighborUpdateListener) = Unit

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) = Unit

    override fun registerMyInterface(name: String?) = Unit

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun checkPlatformShell(): Nothing = throw UnsupportedOperationException()

    override fun openShellSession(
        user: PlatformUser,
        command: String,
        environ: StringIterator,
        term: String,
        rows: Int,
        cols: Int
    ): ShellSession = throw UnsupportedOperationException()

    override fun lookupUser(username: String): PlatformUser = throw UnsupportedOperationException()

    override fun readSystemSSHHostKey(): String = throw UnsupportedOperationException()

    override fun lookupSFTPServer(): String = throw UnsupportedOperationException()

    override fun usePlatformShell(): Boolean = false

    override fun tailscaleHostname(): String = ""

    override fun createBridge(options: BridgeOptions): BridgeSession = throw UnsupportedOperationException()

    override fun usePlatformBridge(): Boolean = false

    /**
     * Wraps a list for libbox; len always returns the full size, whatever has already been
     * consumed.
     */
    private class StringArray(values: List<String>) : StringIterator {
        private val iterator = values.iterator()
        private val count = values.size
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
        override fun len(): Int = count
    }
}
