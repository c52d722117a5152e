/*
 * Stand-in for the SST account API (the real server cannot be had). It serves HTTPS on this machine
 * under /api/v1/ with the certificate in server.p12 (api.service.example and example.com, issued by
 * the stand-in CA that the app bundles as onion-ca.pem), keeps users, tokens, keys, pending
 * operations, trials and quotas in memory, and answers GET / for the VPN health probe. The hosts
 * file stubs/hosts points the names at it; the trust store setting makes the JVM trust its CA.
 */
package standin

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class AccountServer private constructor(private val socket: ServerSocket) {
    class Failure(val status: Int, val code: String) : Exception(code)

    /** A node issues keys of its protocol; queued nodes finish issuing only on retry; serves is what its access documents carry. */
    class Node(val id: Int, val name: String, val location: String, val protocol: String, val queued: Boolean = false, val serves: String = protocol)

    class Key(val id: Int, val node: Node, var name: String, val secret: ByteArray) {
        var revokedAt: String? = null
        fun json() = JSONObject().put("id", id).put("server_id", node.id).put("server_name", node.name).put("name", name)
            .put("protocol", node.protocol).put("access_status", if (revokedAt == null) "active" else "revoked")
            .put("is_active", revokedAt == null).put("revoked_at", revokedAt ?: JSONObject.NULL)
    }

    class User(val name: String, val password: String, val code: String?, var plan: String?) {
        var trialUsed = false
        var end: LocalDate = LocalDate.now().plusDays(30)
        val keys = mutableListOf<Key>()
        val issued = mutableMapOf<String, Key>()
        val pending = linkedMapOf<String, Pair<String, Node>>()
    }

    private val random = SecureRandom()
    private val users = mutableMapOf<String, User>()
    private val access = mutableMapOf<String, Pair<User, Long>>()
    private val refresh = mutableMapOf<String, User>()
    private val challenges = mutableMapOf<String, User>()
    private var nextKey = 1

    @Synchronized
    fun reset() {
        users.clear(); access.clear(); refresh.clear(); challenges.clear()
        users["demo"] = User("demo", "demo-pass", null, "Стандарт")
        users["otp"] = User("otp", "otp-pass", "123456", "Стандарт")
        users["trial"] = User("trial", "trial-pass", null, null)
    }

    private fun serve(connection: Socket) = connection.use {
        val input = it.getInputStream().buffered()
        val (method, target) = line(input).split(' ').let { parts -> parts[0] to parts[1] }
        val headers = generateSequence { line(input).takeIf(String::isNotEmpty) }
            .associate { header -> header.substringBefore(':').lowercase() to header.substringAfter(':').trim() }
        val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0).decodeToString()
        val (status, reply) = try {
            if (target == "/") 200 to "ok"
            else 200 to synchronized(this) {
                handle(method, target.removePrefix("/api/v1/").substringBefore('?'), headers["authorization"]?.removePrefix("Bearer "),
                    if (body.isEmpty()) JSONObject() else JSONObject(body)).toString()
            }
        } catch (failure: Failure) {
            failure.status to JSONObject().put("detail", JSONObject().put("error", failure.code)).toString()
        }
        val bytes = reply.toByteArray()
        it.getOutputStream().apply {
            write("HTTP/1.1 $status X\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun handle(method: String, path: String, token: String?, body: JSONObject): JSONObject {
        when ("$method $path") {
            "POST users/login" -> {
                val user = users[body.optString("username")]?.takeIf { it.password == body.optString("password") } ?: throw Failure(401, "invalid_credentials")
                if (user.code == null) return session(user)
                return JSONObject().put("mfa_required", true).put("mfa_token", token().also { challenges[it] = user })
            }
            "POST users/login/otp" -> {
                val user = challenges[body.optString("mfa_token")] ?: throw Failure(401, "mfa_expired")
                if (user.code != body.optString("code")) throw Failure(401, "invalid_code")
                challenges.remove(body.optString("mfa_token"))
                return session(user)
            }
            "POST users/refresh" -> return session(refresh.remove(body.optString("refresh_token")) ?: throw Failure(401, "invalid_refresh_token"))
            "POST users/logout" -> {
                refresh.remove(body.optString("refresh_token"))
                access.remove(token)
                return JSONObject()
            }
        }
        val user = access[token]?.takeIf { it.second > System.currentTimeMillis() }?.first ?: throw Failure(401, "invalid_token")
        val parts = path.split('/')
        return when {
            method == "GET" && path == "servers/me/overview" -> overview(user)
            method == "POST" && path == "subscriptions/me/trial" -> JSONObject().put("trial_created", (user.plan == null && !user.trialUsed).also {
                if (it) { user.plan = "Пробный доступ"; user.trialUsed = true; user.end = LocalDate.now().plusDays(7) }
            })
            method == "POST" && path == "servers/me/clients" -> {
                val requestId = body.getString("request_id")
                val node = nodes.firstOrNull { it.id == body.optInt("server_id") && it.protocol == body.optString("protocol") } ?: throw Failure(404, "server_not_found")
                user.issued[requestId]?.let { return JSONObject().put("client", it.json()) }
                if (user.plan == null) throw Failure(403, "subscription_required")
                if (user.keys.count { it.revokedAt == null } >= peerLimit) throw Failure(409, "peer_limit_reached")
                val name = body.optString("name").trim().takeIf { it.length in 1..80 } ?: throw Failure(422, "invalid_key_name")
                if (node.queued) {
                    user.pending[requestId] = name to node
                    throw Failure(504, "node_timeout")
                }
                JSONObject().put("client", issue(user, requestId, name, node).json())
            }
            parts.size == 5 && parts[0] == "servers" && parts[1] == "me" && parts[2] == "operations" && method == "POST" && parts[4] == "retry" -> {
                val (name, node) = user.pending.remove(parts[3]) ?: throw Failure(404, "operation_not_found")
                JSONObject().put("client", issue(user, parts[3], name, node).json())
            }
            parts.size == 4 && parts[2] == "operations" && method == "DELETE" ->
                JSONObject().put("confirmed", user.pending.remove(parts[3]) != null || throw Failure(404, "operation_not_found"))
            parts.size >= 4 && parts[0] == "servers" && parts[2] == "clients" -> {
                val key = user.keys.firstOrNull { it.id.toString() == parts[3] && it.node.id.toString() == parts[1] } ?: throw Failure(404, "client_not_found")
                when ("$method ${parts.drop(4).joinToString("/")}") {
                    "PATCH " -> key.apply { name = body.optString("name").trim().takeIf { it.length in 1..80 } ?: throw Failure(422, "invalid_key_name") }.json()
                    "DELETE " -> JSONObject().put("confirmed", true).also { if (key.revokedAt == null) key.revokedAt = Instant.now().toString() }
                    "GET access" -> if (key.revokedAt != null) throw Failure(410, "client_revoked") else document(key)
                    else -> throw Failure(405, "method_not_allowed")
                }
            }
            else -> throw Failure(404, "not_found")
        }
    }

    private fun session(user: User): JSONObject {
        val accessToken = token()
        val refreshToken = token()
        access[accessToken] = user to System.currentTimeMillis() + lifetime * 1000
        refresh[refreshToken] = user
        return JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).put("expires_in", lifetime)
    }

    private fun issue(user: User, requestId: String, name: String, node: Node) =
        Key(nextKey++, node, name, ByteArray(32).also(random::nextBytes)).also { user.keys += it; user.issued[requestId] = it }

    private fun overview(user: User): JSONObject {
        val active = user.keys.filter { it.revokedAt == null }
        return JSONObject()
            .put("subscription", user.plan?.let { JSONObject().put("plan_name", it).put("is_active", true).put("end_date", user.end.toString()) } ?: JSONObject.NULL)
            .put("summary", JSONObject().put("active_peers", active.size).put("peer_limit", peerLimit))
            .put("quota", if (user.plan == null) JSONObject() else JSONObject().put("used_bytes", 1_610_612_736L * active.size).put("limit_bytes", 107_374_182_400L)
                .put("blocked", false).put("download_mbps", 100).put("upload_mbps", 20))
            .put("clients", JSONArray(active.map { it.json() }))
            .put("client_history", JSONArray(user.keys.filter { it.revokedAt != null }.map { it.json() }))
            .put("available_servers", JSONArray(nodes.map {
                JSONObject().put("id", it.id).put("name", it.name).put("location", it.location).put("protocol", it.protocol).put("is_active", true)
                    .put("node_status", "online").put("capabilities", JSONObject().put("provision", true))
            }))
            .put("pending_operations", JSONArray(user.pending.map { (id, draft) -> JSONObject().put("request_id", id).put("name", draft.first) }))
    }

    /** One access document per protocol, in the form each client format carries it. */
    private fun document(key: Key): JSONObject {
        val secret = Base64.getEncoder().encodeToString(key.secret)
        val server = Base64.getEncoder().encodeToString(key.secret.reversedArray())
        val wireguard = "[Interface]\nPrivateKey = $secret\nAddress = 10.8.0.${key.id % 250 + 2}/32\nDNS = 1.1.1.1\nMTU = 1280\n%s" +
            "[Peer]\nPublicKey = $server\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = vpn.service.example:${51820 + key.node.id}\nPersistentKeepalive = 25\n"
        val content = when (key.node.serves) {
            "vless-reality" -> "vless://${UUID.nameUUIDFromBytes(key.secret)}@vpn.service.example:8443?security=reality&type=tcp&encryption=none" +
                "&flow=xtls-rprx-vision&pbk=${Base64.getUrlEncoder().withoutPadding().encodeToString(key.secret.reversedArray())}&sid=${"%08x".format(key.id)}&sni=example.com&fp=chrome"
            "shadowsocks" -> "ss://2022-blake3-aes-256-gcm:${URLEncoder.encode(secret, "UTF-8")}@vpn.service.example:8388"
            "hysteria2" -> "hysteria2://${secret.take(24).filter(Char::isLetterOrDigit)}@vpn.service.example:8444?sni=example.com&obfs=salamander&obfs-password=sst${key.id}"
            "wireguard" -> wireguard.format("")
            else -> wireguard.format("Jc = 4\nJmin = 40\nJmax = 70\nS1 = 15\nS2 = 68\nH1 = 5\nH2 = 6\nH3 = 7\nH4 = 8\n")
        }
        return JSONObject().put("client_id", key.id).put("server_id", key.node.id).put("protocol", key.node.serves).put("content", content)
            .put("format", if ('[' in content.take(1)) "conf" else "uri").put("file_name", "sst-${key.id}.conf").put("ipv6_policy", "disabled")
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun line(input: InputStream) = generateSequence { input.read().takeIf { it >= 0 } }
        .takeWhile { it != '\n'.code }.map(Int::toChar).joinToString("").trimEnd('\r')

    companion object {
        const val peerLimit = 5
        const val lifetime = 900L
        val nodes = listOf(
            Node(1, "Франкфурт", "DE", "vless-reality"), Node(2, "Амстердам", "NL", "shadowsocks"),
            Node(3, "Хельсинки", "FI", "hysteria2"), Node(4, "Варшава", "PL", "wireguard"),
            Node(5, "Рига", "LV", "amneziawg"), Node(6, "Стокгольм (очередь)", "SE", "wireguard", queued = true),
            Node(7, "Осло (переводится на AmneziaWG)", "NO", "wireguard", serves = "amneziawg"),
        )
        private var running: AccountServer? = null

        /** Starts the server once on this machine, on the port the app calls (443), and prints its sign-in data. */
        @Synchronized
        fun start(): AccountServer = running ?: run {
            val store = KeyStore.getInstance("PKCS12").apply { File("stubs/server/server.p12").inputStream().use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val port = 443
            val server = AccountServer(tls.serverSocketFactory.createServerSocket(port, 50, InetAddress.getLoopbackAddress()))
            server.reset()
            thread(isDaemon = true, name = "account-server") {
                while (true) server.socket.accept().let { connection -> thread(isDaemon = true) { runCatching { server.serve(connection) } } }
            }
            println("Stand-in account API on 127.0.0.1:$port. Users: demo / demo-pass; otp / otp-pass with code 123456; trial / trial-pass (no subscription).")
            running = server
            server
        }

        private val password = "changeit".toCharArray()
    }
}
