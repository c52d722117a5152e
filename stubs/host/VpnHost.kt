/*
 * The host's VPN part under Robolectric, which has no VPN driver: the system's consent is granted
 * by clearing ShadowVpnService's prepare result; VpnService.Builder.establish hands out a
 * descriptor (a file standing in for the tun device) and makes the active network report the VPN
 * transport; protect(fd) succeeds as for a VPN app; the network resolves and connects through the
 * JVM. Started services are delivered to one live instance, as Android does.
 */
package standin

import android.app.Service
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class HostVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(fd: Int) = true
}

@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    private val settings = mutableListOf<String>()

    // The platform's versions parse addresses with libcore, which the JVM lacks.
    @Implementation
    protected fun addAddress(address: String, prefix: Int) = builder.also { settings += "address $address/$prefix" }

    @Implementation
    protected fun addRoute(address: String, prefix: Int) = builder.also { settings += "route $address/$prefix" }

    @Implementation
    protected fun addDnsServer(address: String) = builder.also { settings += "dns $address" }

    @Implementation
    protected fun setMtu(mtu: Int) = builder.also { settings += "mtu $mtu" }

    @Implementation
    protected fun addDisallowedApplication(packageName: String) = builder.also { settings += "disallowed $packageName" }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        established = settings.toList()
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork
        shadowOf(manager).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        return ParcelFileDescriptor.open(File("target/tun").apply { parentFile.mkdirs() }, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    }

    companion object {
        /** The settings of the last interface that was established. */
        var established = emptyList<String>()
    }
}

@Implements(ParcelFileDescriptor::class)
class HostParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    // The platform's versions reach descriptors through libcore, which the JVM lacks.
    @Implementation
    protected fun detachFd(): Int = getFd().also { (field(descriptor, "mGuard") as android.util.CloseGuard).close() }

    @Implementation
    protected override fun getFd(): Int = field(descriptor.fileDescriptor, "fd") as Int

    companion object {
        private fun field(owner: Any, name: String): Any? {
            var type: Class<*> = owner.javaClass
            while (type.declaredFields.none { it.name == name }) type = type.superclass
            return type.getDeclaredField(name).apply { isAccessible = true }.get(owner)
        }

        @JvmStatic
        @Implementation
        fun fromDatagramSocket(socket: DatagramSocket): ParcelFileDescriptor =
            ParcelFileDescriptor(field(field(field(socket, "delegate")!!, "dc")!!, "fd") as FileDescriptor)
    }
}

@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun openConnection(url: URL, proxy: Proxy): URLConnection = url.openConnection(proxy)
}

object Services {
    private var running: ServiceController<out Service>? = null
    private var startId = 0
    val current: Service? get() = running?.get()

    /** Hands each started service's intent to its live instance; a service that stopped itself is destroyed. */
    @Suppress("UNCHECKED_CAST")
    fun deliver() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            running?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); running = null } }
            val intent = app.nextStartedService ?: break
            val controller = running ?: Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().also { running = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }
}
