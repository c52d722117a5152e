package kr.cynetro.sstvpn

import android.content.Context
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.Locale
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.min

internal class ApiTransport(
    private val context: Context,
    private val torPort: () -> Int
) {
    private val onion by lazy { ApiOnionProfile.load(context) }
    private val onionTls by lazy { createOnionTls() }

    class Response(val status: Int, val body: ByteArray)

    // Trusts only the bundled onion CA and requires the API host name in the server certificate.
    private class OnionTrustManager(
        private val delegate: X509TrustManager,
        private val issuer: X509Certificate
    ) :
        X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            throw CertificateException("Onion client certificates are unsupported")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            val serverCertificate =
                chain.firstOrNull() ?: throw CertificateException("Missing server certificate")
            if (serverCertificate.basicConstraints >= 0 ||
                serverCertificate.extendedKeyUsage?.contains(serverAuthentication) != true
            ) {
                throw CertificateException("Invalid SST onion server identity")
            }
            val sans = serverCertificate.subjectAlternativeNames
            if (sans.isNullOrEmpty() || sans.none {
                    it.getOrNull(0) == 2 &&
                        host.equals(it.getOrNull(1) as? String, ignoreCase = true)
                }) {
                throw CertificateException("Invalid SST onion server identity")
            }
            issuer.checkValidity()
            serverCertificate.checkValidity()
            delegate.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(issuer)
    }

    fun exchange(
        tor: Boolean,
        method: String,
        path: String,
        payload: ByteArray?,
        token: String?
    ): Response {
        val timeout = if (tor) 90_000 else 30_000
        val deadline = SystemClock.elapsedRealtime() + timeout
        val port = if (tor) getTorPort() else 0
        val tls = if (tor) onionTls else SSLSocketFactory.getDefault() as SSLSocketFactory
        var phase = if (tor) "tor_onion" else "api_connect"
        return try {
            Socket(Proxy.NO_PROXY).use { socket ->
                socket.soTimeout = remaining(deadline)
                if (tor) {
                    socket.connect(
                        InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port),
                        min(5_000, remaining(deadline))
                    )
                    val runtime = TorRuntime.get(context)
                    connectOnion(
                        socket = socket,
                        address = onion.onion,
                        username = runtime.proxyUsername,
                        password = runtime.proxyPassword
                    )
                } else {
                    socket.connect(InetSocketAddress(host, 443), min(12_000, remaining(deadline)))
                }
                phase = "api_tls"
                val encrypted = tls.createSocket(socket, host, 443, true) as SSLSocket
                encrypted.use { connection ->
                    connection.enabledProtocols = connection.supportedProtocols
                        .filter { it == "TLSv1.3" || it == "TLSv1.2" }
                        .toTypedArray()
                    connection.sslParameters = connection.sslParameters.apply {
                        endpointIdentificationAlgorithm = "HTTPS"
                        serverNames = listOf(SNIHostName(host))
                    }
                    connection.soTimeout = remaining(deadline)
                    connection.startHandshake()
                    phase = "api_response"
                    writeRequest(connection, method, path, payload, token)
                    HttpResponseReader(connection, deadline).read()
                }
            }
        } catch (_: SocketTimeoutException) {
            throw ApiException(
                0,
                "${phase}_timeout",
                when (phase) {
                    "tor_onion" -> "Onion-сервис SST не ответил вовремя через Tor. Повторите попытку."
                    "api_tls" -> "Не удалось вовремя установить защищённое соединение с SST."
                    else -> "Сервер не ответил вовремя. Если создавался ключ, сначала обновите список."
                }
            )
        } catch (_: SSLException) {
            throw ApiException(
                0,
                "api_tls",
                "Не удалось проверить защищённое соединение с сервером SST."
            )
        } catch (_: IOException) {
            throw ApiException(
                0,
                phase,
                if (phase == "tor_onion") {
                    "Не удалось связаться с onion-сервисом SST через Tor. Проверьте сеть и настройки моста."
                } else {
                    "Не удалось получить ответ SST. Проверьте подключение и повторите действие."
                }
            )
        }
    }

    private fun getTorPort(): Int {
        val port = try {
            torPort()
        } catch (_: Exception) {
            throw ApiException(0, "tor_start", "Не удалось запустить Tor. Проверьте сеть или настройте мост obfs4.")
        }
        if (port !in 1..65535) {
            throw ApiException(0, "tor_start", "Не удалось запустить Tor. Проверьте сеть или настройте мост obfs4.")
        }
        return port
    }

    // SOCKS5 handshake with username/password authentication, then CONNECT to the onion host.
    private fun connectOnion(
        socket: Socket,
        address: String,
        username: String,
        password: String
    ) {
        val output = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        output.write(byteArrayOf(5, 1, 2))
        output.flush()
        if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 2) {
            throw IOException("SOCKS greeting failed")
        }
        val usernameBytes = username.toByteArray(Charsets.UTF_8)
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        if (usernameBytes.size !in 1..255 || passwordBytes.size !in 1..255) {
            throw IOException("Invalid SOCKS credentials")
        }
        output.write(byteArrayOf(1, usernameBytes.size.toByte()))
        output.write(usernameBytes)
        output.write(byteArrayOf(passwordBytes.size.toByte()))
        output.write(passwordBytes)
        output.flush()
        if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) {
            throw IOException("SOCKS authentication failed")
        }
        val target = address.toByteArray(Charsets.US_ASCII)
        output.write(byteArrayOf(5, 1, 0, 3, target.size.toByte()))
        output.write(target)
        output.write(byteArrayOf((443 shr 8).toByte(), 443.toByte()))
        output.flush()
        if (input.readUnsignedByte() != 5 ||
            input.readUnsignedByte() != 0 ||
            input.readUnsignedByte() != 0
        ) {
            throw IOException("SOCKS onion connection failed")
        }
        val hostLength = when (input.readUnsignedByte()) {
            1 -> 4
            3 -> input.readUnsignedByte()
            4 -> 16
            else -> throw IOException("Invalid SOCKS address")
        }
        input.readFully(ByteArray(hostLength + 2))
    }

    private fun writeRequest(
        socket: SSLSocket,
        method: String,
        path: String,
        payload: ByteArray?,
        token: String?
    ) {
        val request = buildString {
            append("$method /api/v1/$path HTTP/1.1\r\n")
            append("Host: $host\r\n")
            append("Connection: close\r\n")
            append("User-Agent: SST-VPN-Android\r\n")
            append("Accept: application/json\r\n")
            append("Accept-Encoding: identity\r\n")
            if (token != null) append("Authorization: Bearer $token\r\n")
            if (payload != null) append("Content-Type: application/json\r\n")
            if (payload != null || method in listOf("POST", "PATCH")) {
                append("Content-Length: ${payload?.size ?: 0}\r\n")
            }
            append("\r\n")
        }
        socket.getOutputStream().apply {
            write(request.toByteArray(Charsets.US_ASCII))
            payload?.let { write(it) }
            flush()
        }
    }

    private fun createOnionTls(): SSLSocketFactory = try {
        val issuer = context.assets.open("onion-ca.pem").use { input ->
            CertificateFactory.getInstance("X.509").generateCertificates(input).single()
                as X509Certificate
        }
        require(
            issuer.basicConstraints >= 0 && issuer.keyUsage?.getOrNull(5) == true
        )
        require(issuer.subjectX500Principal == issuer.issuerX500Principal)
        issuer.checkValidity()
        issuer.verify(issuer.publicKey)
        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("sst-onion-ca", issuer)
        }
        val trustFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        ).apply { init(trustStore) }
        val trustManager = trustFactory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .single()
        SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf<TrustManager>(OnionTrustManager(trustManager, issuer)), null) }
            .socketFactory
    } catch (_: Exception) {
        throw ApiException(
            0,
            "invalid_onion_ca",
            "Не удаётся проверить сертификат onion-сервиса SST. Переустановите приложение."
        )
    }

    private class HttpResponseReader(
        private val socket: SSLSocket,
        private val deadline: Long
    ) {
        private val input = socket.getInputStream().buffered()
        private var headerBytes = 0

        fun read(): Response {
            val status = statusLine.find(line())
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?: throw IOException("Invalid HTTP status")
            val headers = LinkedHashMap<String, String>()
            while (true) {
                val header = line()
                if (header.isEmpty()) break
                val separator = header.indexOf(':')
                if (separator <= 0) throw IOException("Invalid HTTP header")
                val key = header.substring(0, separator).lowercase(Locale.ROOT)
                if (key in bodyHeaders) {
                    val previous = headers.put(key, header.substring(separator + 1).trim())
                    if (previous != null) throw IOException("Duplicate HTTP body header")
                }
            }
            val body = ByteArrayOutputStream()
            val transferEncoding = headers["transfer-encoding"]
            val contentLength = headers["content-length"]
            if (status != 204 && status != 304) {
                when {
                    transferEncoding != null -> {
                        if (
                            !transferEncoding.equals("chunked", ignoreCase = true) ||
                            contentLength != null
                        ) {
                            throw IOException("Unsupported HTTP transfer encoding")
                        }
                        readChunks(body)
                    }
                    contentLength != null -> {
                        val length = contentLength.toIntOrNull()
                            ?: throw IOException("Invalid HTTP body length")
                        readBytes(body, length)
                    }
                    else -> readUntilClose(body)
                }
            }
            return Response(status, body.toByteArray())
        }

        private fun readChunks(body: ByteArrayOutputStream) {
            while (true) {
                val length = line()
                    .substringBefore(';')
                    .toIntOrNull(16)
                    ?: throw IOException("Invalid HTTP chunk")
                if (length == 0) {
                    // Skip trailer headers up to the terminating empty line.
                    while (line().isNotEmpty());
                    break
                }
                readBytes(body, length)
                if (line().isNotEmpty()) throw IOException("Invalid HTTP chunk delimiter")
            }
        }

        private fun readBytes(body: ByteArrayOutputStream, length: Int) {
            if (length !in 0..(maximumBody - body.size())) {
                throw IOException("HTTP response is too large")
            }
            var remaining = length
            val buffer = ByteArray(min(8_192, remaining))
            while (remaining > 0) {
                socket.soTimeout = remaining(deadline)
                val count = input.read(buffer, 0, min(buffer.size, remaining))
                if (count < 0) throw EOFException()
                body.write(buffer, 0, count)
                remaining -= count
            }
        }

        private fun readUntilClose(body: ByteArrayOutputStream) {
            val buffer = ByteArray(8_192)
            while (true) {
                socket.soTimeout = remaining(deadline)
                val count = input.read(buffer)
                if (count < 0) break
                if (count > maximumBody - body.size()) {
                    throw IOException("HTTP response is too large")
                }
                body.write(buffer, 0, count)
            }
        }

        private fun line(): String {
            val bytes = ByteArrayOutputStream()
            while (bytes.size() < 8_192 && headerBytes < 65_536) {
                socket.soTimeout = remaining(deadline)
                val value = input.read()
                if (value == -1) throw EOFException()
                if (value == 10) {
                    val line = bytes.toByteArray()
                    if (line.isEmpty() || line.last() != 13.toByte()) {
                        throw IOException("Invalid HTTP line")
                    }
                    headerBytes++
                    return String(line, 0, line.size - 1, Charsets.ISO_8859_1)
                }
                bytes.write(value)
                headerBytes++
            }
            throw IOException("HTTP response headers are too large")
        }
    }

    private companion object {
        const val host = "api.service.example"
        const val maximumBody = 4 * 1024 * 1024
        const val serverAuthentication = "1.3.6.1.5.5.7.3.1"
        val statusLine = Regex("^HTTP/1\\.[01] ([1-5][0-9]{2})( |$)")
        val bodyHeaders = setOf("transfer-encoding", "content-length")

        fun remaining(deadline: Long) =
            (deadline - SystemClock.elapsedRealtime()).also {
                if (it <= 0) throw SocketTimeoutException("API deadline reached")
            }.toInt()
    }
}
