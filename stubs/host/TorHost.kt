/*
 * The host's Tor part under Robolectric: places the Tor and lyrebird stand-ins (stubs/server/
 * TorStandIn.kt) as the app's libsst_tor.so and libsst_lyrebird.so in its native library directory,
 * as an installed app's native libraries would be, with the setting that sends onion traffic to
 * this machine; and gives LocalSocket, which Robolectric cannot connect, a unix socket of the JVM.
 */
package standin

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.nio.channels.SocketChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object TorHost {
    fun install() {
        val libraries = File("target/native").absoluteFile.apply { mkdirs() }
        val classPath = System.getProperty("java.class.path").split(File.pathSeparator).joinToString(File.pathSeparator) { File(it).absolutePath }
        val java = "\"${System.getProperty("java.home")}/bin/java\" -Dtor.onion.host=127.0.0.1 -cp \"$classPath\" standin.TorStandInKt"
        mapOf("libsst_tor.so" to "\"\$@\"", "libsst_lyrebird.so" to "lyrebird").forEach { (name, arguments) ->
            File(libraries, name).apply { writeText("#!/bin/sh\nexec $java $arguments\n"); setExecutable(true) }
        }
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = libraries.path
    }
}

@Implements(LocalSocket::class)
class HostLocalSocket {
    private var channel: SocketChannel? = null

    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX).apply { connect(unixAddress(endpoint.name)) }
    }

    @Implementation
    protected fun getInputStream(): InputStream = inputOf(channel!!)

    @Implementation
    protected fun getOutputStream(): OutputStream = outputOf(channel!!)

    // A channel's streams have no read timeout.
    @Implementation
    protected fun setSoTimeout(timeout: Int) = Unit

    @Implementation
    protected fun shutdownOutput() {
        channel?.shutdownOutput()
    }

    @Implementation
    protected fun close() {
        channel?.close()
    }
}
