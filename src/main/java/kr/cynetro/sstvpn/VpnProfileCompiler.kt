package kr.cynetro.sstvpn

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.net.IDN
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, value) }
}

/** Validates VPN access profiles and compiles them into tunnel configurations. */
object VpnProfileCompiler {
    private val protocols = setOf("vless-reality", "shadowsocks", "hysteria2", "wireguard", "amneziawg")

    fun supports(protocol: String) = protocol in protocols

    fun compile(context: Context, access: VpnCredential, torSocksPort: Int? = null, torUsername: String? = null, torPassword: String? = null): PreparedVpn {
        verify(access.clientId > 0 && supports(access.protocol), "Этот протокол VPN пока не поддерживается Android-клиентом.")
        val source = access.content.trim()
        verify(source.isNotEmpty() && source.length <= 65_536 && source.none { it == '\u0000' }, "Недопустимый размер профиля VPN.")
        val onion = torSocksPort?.also {
            verify(it in 1..65535 && !torUsername.isNullOrEmpty() && !torPassword.isNullOrEmpty(), "Tor не готов для подключения VPN. Повторите попытку.")
        }?.let { ApiOnionProfile.load(context).also { verify(it.supports(access.serverId, access.protocol), "Tor поддерживает ключ VLESS Reality узла SST.") } }
        if (access.protocol == "amneziawg") {
            return PreparedVpn(access.clientId, access.protocol, false, null, amnezia(source))
        }
        val endpoints = JSONArray()
        val outbounds = JSONArray()
        val dns = JSONArray().apply { put(doh("remote-dns", "proxy")) }
        if (access.protocol == "wireguard") endpoints.put(wireguard(source).put("domain_resolver", "bootstrap-dns")) else outbounds.put(proxyProfile(access, source).also {
            if (onion == null) {
                it.put("domain_resolver", "bootstrap-dns")
            } else {
                it.put("server", onion.onion).put("server_port", onion.vlessPort).put("detour", "tor-socks")
                outbounds.put(json("type" to "socks", "tag" to "tor-socks", "server" to "127.0.0.1", "server_port" to torSocksPort, "version" to "5", "username" to torUsername, "password" to torPassword))
            }
        })
        if (onion == null) dns.put(doh("bootstrap-dns"))
        val config = json(
            "log" to json("disabled" to true),
            "dns" to json(
                "servers" to dns, "final" to "remote-dns", "strategy" to "ipv4_only",
                "rules" to JSONArray().put(json("query_type" to "AAAA", "action" to "predefined", "rcode" to "NOERROR")),
            ),
            "inbounds" to JSONArray().put(json(
                "type" to "tun", "tag" to "tun-in", "address" to JSONArray(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126")), "mtu" to 1280,
                "auto_route" to true, "strict_route" to true, "dns_mode" to "hijack",
                "stack" to if (onion == null) "mixed" else "gvisor",
            )),
            "outbounds" to outbounds,
            "endpoints" to endpoints,
            "route" to json("auto_detect_interface" to true, "final" to "proxy", "rules" to JSONArray().put(json("port" to 53, "action" to "hijack-dns")).put(json("ip_version" to 6, "action" to "reject", "no_drop" to true))),
        )
        return PreparedVpn(access.clientId, access.protocol, onion != null, config, null)
    }

    private fun doh(tag: String, outbound: String? = null) = json(
        "type" to "https", "tag" to tag, "server" to dnsAddress, "path" to "/dns-query",
        "detour" to outbound, "tls" to json("enabled" to true, "server_name" to dnsName),
    )

    private fun proxyProfile(access: VpnCredential, source: String): JSONObject {
        val uri = try { URI(source) } catch (_: Exception) { invalid("Некорректная ссылка VPN.") }
        val scheme = when (access.protocol) {
            "vless-reality" -> "vless"
            "shadowsocks" -> "ss"
            else -> "hysteria2"
        }
        verify(uri.scheme == scheme || (scheme == "hysteria2" && uri.scheme == "hy2"), "Ссылка не соответствует протоколу.")
        verify(uri.rawPath in setOf("", "/") && uri.rawUserInfo != null, "Некорректный профиль VPN.")
        val host = host(uri.host)
        val port = if (uri.port == -1 && scheme == "hysteria2") 443 else uri.port
        val credential = decode(uri.rawUserInfo)
        verify(port in 1..65535 && credential.length in 1..2048 && credential.none { it.isISOControl() }, "Неполный адрес или ключ VPN.")
        val query = parseQuery(uri.rawQuery)
        val config = json(
            "type" to if (scheme == "vless") "vless" else access.protocol,
            "tag" to "proxy", "server" to host, "server_port" to port,
        )
        return when (access.protocol) {
            "vless-reality" -> vless(config, credential, query)
            "shadowsocks" -> shadowsocks(config, credential, query)
            else -> hysteria(config, credential, query, host, access.tlsCertificatePem)
        }
    }

    private fun vless(config: JSONObject, uuid: String, query: Map<String, String>): JSONObject {
        query.only("security", "type", "encryption", "flow", "pbk", "sid", "sni", "fp")
        verify(query["security"] == "reality" && query.getOrDefault("type", "tcp") == "tcp" && query.getOrDefault("encryption", "none") == "none", "Поддерживается VLESS TCP Reality.")
        val id = try { UUID.fromString(uuid) } catch (_: Exception) { invalid("Неверный идентификатор VLESS.") }
        verify(id.toString().equals(uuid, true), "Неверный идентификатор VLESS.")
        val publicKey = query["pbk"].orEmpty()
        verify(publicKey.matches(Regex("[A-Za-z0-9_-]{43}=?")) && decode64(publicKey, true).size == 32, "Неверный публичный ключ Reality.")
        val shortId = query["sid"].orEmpty()
        verify(shortId.length <= 16 && shortId.length % 2 == 0 && shortId.all(::hexChar), "Неверный short ID Reality.")
        val flow = query["flow"].orEmpty()
        verify(flow in setOf("", "xtls-rprx-vision"), "Неподдерживаемый режим VLESS.")
        val fingerprint = query.getOrDefault("fp", "chrome")
        verify(fingerprint in setOf("chrome", "firefox", "safari", "edge", "ios", "android", "randomized"), "Неподдерживаемый профиль TLS.")
        return config.put("uuid", id.toString()).put("flow", flow).put(
            "tls", json(
                "enabled" to true,
                "server_name" to host(query["sni"]),
                "utls" to json("enabled" to true, "fingerprint" to fingerprint),
                "reality" to json("enabled" to true, "public_key" to publicKey.trimEnd('='), "short_id" to shortId),
            ),
        )
    }

    private fun shadowsocks(config: JSONObject, material: String, query: Map<String, String>): JSONObject {
        query.only()
        val credential = if (material.contains(':')) material else String(decode64(material, true), Charsets.UTF_8)
        val method = credential.substringBefore(':')
        val password = credential.substringAfter(':', "")
        verify(
            password.length in 1..1024 && password.none { it.isISOControl() } && method in setOf("2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305"),
            "Неизвестный метод или неполный ключ Shadowsocks.",
        )
        if (method.startsWith("2022-")) {
            val length = when (method) {
                "2022-blake3-aes-128-gcm" -> 16
                else -> 32
            }
            verify(password.split(':').all { decode64(it).size == length }, "Неверная длина ключа Shadowsocks 2022.")
        }
        return config.put("method", method).put("password", password)
    }

    private fun hysteria(config: JSONObject, password: String, query: Map<String, String>, host: String, pinnedCertificate: String?): JSONObject {
        query.only("sni", "insecure", "pinSHA256", "obfs", "obfs-password")
        val tls = json("enabled" to true, "server_name" to host(query.getOrDefault("sni", host)))
        val pin = query["pinSHA256"]?.replace(":", "")?.lowercase()
        if (pin != null) {
            verify(pin.length == 64 && pin.all(::hexChar) && pinnedCertificate != null && pinnedCertificate.length <= 32_768, "Нужен сертификат Hysteria 2 с действительным отпечатком.")
            val certificate = try {
                CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(pinnedCertificate!!.toByteArray())) as X509Certificate
            } catch (_: Exception) { invalid("Некорректный сертификат Hysteria 2.") }
            val expected = ByteArray(32) { Integer.parseInt(pin.substring(it * 2, it * 2 + 2), 16).toByte() }
            verify(MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(certificate.encoded)), "Отпечаток сертификата Hysteria 2 не совпадает.")
            tls.put("certificate", JSONArray().put("-----BEGIN CERTIFICATE-----\n${Base64.encodeToString(certificate.encoded, Base64.NO_WRAP).chunked(64).joinToString("\n")}\n-----END CERTIFICATE-----\n"))
        } else {
            verify(query.getOrDefault("insecure", "0") in setOf("0", "false"), "Hysteria 2 требует проверки сертификата.")
        }
        val obfuscation = query["obfs"]
        if (obfuscation != null) {
            val salamanderSecret = query["obfs-password"].orEmpty()
            verify(obfuscation == "salamander" && salamanderSecret.length in 1..512 && salamanderSecret.none { it.isISOControl() }, "Некорректные параметры Hysteria 2.")
            config.put("obfs", json("type" to obfuscation, "password" to salamanderSecret))
        } else {
            verify(!query.containsKey("obfs-password"), "Некорректные параметры Hysteria 2.")
        }
        return config.put("password", password).put("tls", tls)
    }

    private fun wireguard(source: String): JSONObject {
        val (interfaceData, peer) = parseWireguard(source)
        interfaceData.only("PrivateKey", "Address", "DNS", "MTU", "ListenPort")
        val allowed = cidrs(peer["AllowedIPs"])
        verify("0.0.0.0/0" in allowed, "Поддерживается полный маршрут WireGuard.")
        val endpointUri = parseEndpoint(peer["Endpoint"])
        val peerConfig = json("address" to host(endpointUri.host), "port" to endpointUri.port, "public_key" to wgKey(peer["PublicKey"]), "allowed_ips" to JSONArray(allowed)).also {
            peer["PresharedKey"]?.let { key -> it.put("pre_shared_key", wgKey(key)) }
            peer["PersistentKeepalive"]?.let { keepalive -> it.put("persistent_keepalive_interval", keepalive.toIntOrNull()?.takeIf { value -> value in 0..65535 } ?: invalid("Недопустимый интервал WireGuard.")) }
        }
        val config = json(
            "type" to "wireguard", "tag" to "proxy", "system" to false,
            "address" to JSONArray(cidrs(interfaceData["Address"])),
            "private_key" to wgKey(interfaceData["PrivateKey"]),
            "peers" to JSONArray().put(peerConfig),
        )
        interfaceData["MTU"]?.let { config.put("mtu", it.toIntOrNull()?.takeIf { value -> value in 576..1500 } ?: invalid("Недопустимый MTU WireGuard.")) }
        interfaceData["ListenPort"]?.let { config.put("listen_port", it.toIntOrNull()?.takeIf { value -> value in 0..65535 } ?: invalid("Недопустимый порт WireGuard.")) }
        return config
    }

    private fun parseWireguard(source: String): Pair<Map<String, String>, Map<String, String>> {
        val sections = linkedMapOf<String, MutableMap<String, String>>()
        var current: MutableMap<String, String>? = null
        source.lineSequence().forEach { original ->
            val line = original.substringBefore('#').trim()
            if (line.isEmpty()) return@forEach
            if (line == "[Interface]" || line == "[Peer]") {
                verify(line !in sections, "Поддерживается профиль WireGuard с одним сервером.")
                current = linkedMapOf<String, String>().also { sections[line] = it }
                return@forEach
            }
            val parts = line.split('=', limit = 2)
            verify(current != null && parts.size == 2 && parts[1].trim().isNotEmpty() && parts[1].none(Char::isISOControl), "Неподдерживаемый формат WireGuard.")
            verify(current!!.put(parts[0].trim(), parts[1].trim()) == null, "Повторяющийся параметр WireGuard.")
        }
        return (sections["[Interface]"] ?: invalid("Отсутствует интерфейс WireGuard.")) to
            (sections["[Peer]"] ?: invalid("Отсутствует сервер WireGuard.")).also { it.only("PublicKey", "PresharedKey", "AllowedIPs", "Endpoint", "PersistentKeepalive") }
    }

    private fun parseEndpoint(value: String?) =
        try { URI("udp://${value ?: ""}") } catch (_: Exception) { invalid("Неверный адрес WireGuard.") }
            .also { verify(it.port in 1..65535 && it.rawPath == "" && it.rawQuery == null && it.rawFragment == null && it.rawUserInfo == null, "Неверный порт или адрес WireGuard.") }

    private fun amnezia(source: String): AmneziaProfile {
        val (interfaceData, peer) = parseWireguard(source)
        val numeric = mapOf(
            "ListenPort" to "listen_port", "Jc" to "jc", "Jmin" to "jmin", "Jmax" to "jmax",
            "S1" to "s1", "S2" to "s2", "S3" to "s3", "S4" to "s4", "ContentPaddingAddition" to "content_padding_addition",
            "RekeyAfterTime" to "rekey_after_time", "RekeyTimeout" to "rekey_timeout",
            "RejectAfterTime" to "reject_after_time", "KeepaliveTimeout" to "keepalive_timeout",
            "MaxHandshakeAttempts" to "max_handshake_attempts",
        )
        val toggles = mapOf("RandomTrailers" to "random_trailers", "DisableCookies" to "disable_cookies")
        val ranges = (1..4).map { "H$it" }
        val messages = (1..5).map { "I$it" }
        val allowedKeys = (numeric.keys + toggles.keys + ranges + messages + setOf("PrivateKey", "Address", "DNS", "MTU", "HeaderProtectionKey"))
        verify(interfaceData.keys.all { it in allowedKeys }, "Профиль содержит неподдерживаемые параметры.")
        val allowed = cidrs(peer["AllowedIPs"])
        verify("0.0.0.0/0" in allowed, "Поддерживается полный маршрут AmneziaWG.")
        val tunnel = cidrs(interfaceData["Address"])
        verify(tunnel.any { ':' !in it }, "Для AmneziaWG нужен адрес IPv4.")
        val ipv6 = tunnel.any { ':' in it } && "::/0" in allowed
        val effectiveTunnel = if (ipv6) tunnel else tunnel.filter { ':' !in it } + "fdfe:dcba:9876::1/126"
        val dns = (interfaceData["DNS"] ?: dnsAddress).split(',').map(String::trim)
        verify(dns.size in 1..8 && dns.all { it.isIpv4() || (ipv6 && it.isIpv6()) }, "Некорректный DNS AmneziaWG.")
        val mtu = interfaceData["MTU"]?.toIntOrNull()?.takeIf { it in 576..1500 } ?: if (interfaceData.containsKey("MTU")) invalid("Недопустимый MTU AmneziaWG.") else 1_280
        val endpoint = parseEndpoint(peer["Endpoint"])
        val configuration = linkedMapOf<String, String>("private_key" to wgHexKey(interfaceData["PrivateKey"]))
        numeric.forEach { (sourceKey, wireKey) ->
            val raw = interfaceData[sourceKey] ?: return@forEach
            val number = raw.toLongOrNull()?.takeIf { it in 0L..2_147_483_647L } ?: invalid("Недопустимое число в профиле AmneziaWG.")
            verify(sourceKey != "ListenPort" || number <= 65_535, "Недопустимый порт AmneziaWG.")
            configuration[wireKey] = number.toString()
        }
        toggles.forEach { (sourceKey, wireKey) ->
            val value = interfaceData[sourceKey] ?: return@forEach
            configuration[wireKey] = when (value.lowercase()) {
                "1", "true", "on" -> "1"
                "0", "false", "off" -> "0"
                else -> invalid("Недопустимый переключатель AmneziaWG.")
            }
        }
        ranges.forEach { key ->
            val raw = interfaceData[key] ?: return@forEach
            val values = raw.split('-', limit = 2).map(String::toLongOrNull)
            verify(values.all { it != null && it in 0L..4_294_967_295L } && (values.size == 1 || values[0]!! <= values[1]!!), "Недопустимый диапазон заголовков AmneziaWG.")
            configuration[key.lowercase()] = raw
        }
        messages.forEach { key ->
            val raw = interfaceData[key] ?: return@forEach
            verify(raw.length <= 4_096 && raw.all { it.code in 32..126 }, "Недопустимый параметр сигнатуры AmneziaWG.")
            configuration[key.lowercase()] = raw
        }
        interfaceData["HeaderProtectionKey"]?.let { configuration["header_protection_key"] = wgHexKey(it) }
        configuration["replace_peers"] = "true"
        configuration["public_key"] = wgHexKey(peer["PublicKey"])
        peer["PresharedKey"]?.let { configuration["preshared_key"] = wgHexKey(it) }
        peer["PersistentKeepalive"]?.let { value ->
            val seconds = value.toIntOrNull()?.takeIf { it in 0..65_535 } ?: invalid("Недопустимый интервал AmneziaWG.")
            configuration["persistent_keepalive_interval"] = seconds.toString()
        }
        return AmneziaProfile(effectiveTunnel, dns, mtu.coerceAtLeast(1_280), host(endpoint.host), endpoint.port, configuration, if (ipv6) allowed else allowed.filter { ':' !in it })
    }

    private fun wgHexKey(raw: String?) = decode64(wgKey(raw)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun wgKey(raw: String?): String {
        val key = raw.orEmpty()
        verify(key.matches(Regex("[A-Za-z0-9+/]{43}=")) && decode64(key).size == 32, "Неверный ключ WireGuard.")
        return key
    }
    private fun cidrs(raw: String?): List<String> {
        val values = raw.orEmpty().split(',').map(String::trim)
        verify(values.size in 1..64, "Слишком много маршрутов WireGuard.")
        values.forEach { cidr ->
            val address = cidr.substringBefore('/')
            val prefix = cidr.substringAfter('/', "").toIntOrNull()
            verify(prefix != null && (address.isIpv4() && prefix in 0..32 || address.isIpv6() && prefix in 0..128), "Некорректный диапазон IP WireGuard.")
        }
        return values
    }
    private fun String.isIpv4(): Boolean = split('.').let { it.size == 4 && it.all { part -> part.length in 1..3 && part.all(Char::isDigit) && part.toInt() in 0..255 } }
    private fun String.isIpv6(): Boolean = ':' in this && all { hexChar(it) || it == ':' || it == '.' } && try {
        InetAddress.getByName(this) is Inet6Address
    } catch (_: Throwable) {
        false
    }

    private fun host(value: String?): String {
        val normalized = (value ?: "").removePrefix("[").removeSuffix("]")
        if (normalized.isIpv4() || normalized.isIpv6()) return normalized
        return try { IDN.toASCII(normalized, IDN.USE_STD3_ASCII_RULES) } catch (_: Exception) { invalid("Неверное имя VPN-сервера.") }
            .also { verify(it.length in 1..253 && it.split('.').all { label -> label.isNotEmpty() }, "Неверное имя VPN-сервера.") }
    }
    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return linkedMapOf<String, String>().apply {
            raw.split('&').forEach {
                val parts = it.split('=', limit = 2)
                verify(parts.size == 2 && put(decode(parts[0]), decode(parts[1])) == null, "Некорректные или повторяющиеся параметры VPN.")
            }
        }
    }
    private fun Map<String, String>.only(vararg allowed: String) = verify(keys.all { it in allowed }, "Профиль содержит неподдерживаемые параметры.")
    private fun decode(value: String) = try { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") } catch (_: IllegalArgumentException) { invalid("Некорректная ссылка VPN.") }
    private fun decode64(value: String, url: Boolean = false): ByteArray = try {
        Base64.decode(value, if (url) Base64.URL_SAFE or Base64.NO_WRAP else Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
        invalid("Неверный формат ключа VPN.")
    }
    private fun hexChar(value: Char) = value in '0'..'9' || value.lowercaseChar() in 'a'..'f'
    private fun verify(result: Boolean, message: String) {
        if (!result) invalid(message)
    }
    private fun invalid(message: String): Nothing = throw VpnProfileException(message)

    private const val dnsName = "cloudflare-dns.com"
    private const val dnsAddress = "1.1.1.1"
}
