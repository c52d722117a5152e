package kr.cynetro.sstvpn

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

object TorBridge {
    private val fingerprint = Regex("[0-9A-Fa-f]{40}")
    private val cert = Regex("cert=[A-Za-z0-9+/]{70}")
    private val ipv4 = Regex("([0-9]{1,3}(?:\\.[0-9]{1,3}){3}):([0-9]{1,5})")
    private val ipv6 = Regex("\\[([0-9A-Fa-f:.]+)\\]:([0-9]{1,5})")
    private val iatModes = setOf("iat-mode=0", "iat-mode=1", "iat-mode=2")

    fun parse(value: String): String {
        require(value.length in 1..512 && value.none(Char::isISOControl)) { "Строка моста слишком длинная или содержит недопустимые символы." }
        val tokens = value.trim(' ', '\t').split(' ', '\t').filter(String::isNotEmpty).let { if (it.firstOrNull() == "Bridge") it.drop(1) else it }
        require(tokens.size == 5 && tokens[0] == "obfs4" && fingerprint.matches(tokens[2]) && cert.matches(tokens[3]) && tokens[4] in iatModes) { "Нужна строка моста obfs4 с отпечатком, cert и iat-mode." }
        val v4 = ipv4.matchEntire(tokens[1])
        val v6 = ipv6.matchEntire(tokens[1])
        require(v4 != null || v6 != null) { "Для моста нужен IP-адрес и порт." }
        val host = if (v4 != null) v4.groupValues[1] else v6!!.groupValues[1]
        val port = (if (v4 != null) v4.groupValues[2] else v6!!.groupValues[2]).toInt()
        require(port in 1..65535) { "Некорректный порт моста." }
        val publicHost = if (v4 != null) {
            val octets = host.split('.').map(String::toInt)
            require(octets.first() in 1..223 && octets.first() != 127 && octets.all { it in 0..255 } && octets.map(Int::toString) == host.split('.')) { "Нужен публичный IPv4-адрес моста." }
            host
        } else {
            require(host.contains(':')) { "Некорректный IPv6-адрес моста." }
            // An unresolvable address is treated the same as a rejected one.
            val address = try {
                InetAddress.getByName(host)
            } catch (e: UnknownHostException) {
                null
            }
            require(address is Inet6Address && !address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isMulticastAddress && !address.isLinkLocalAddress) { "Нужен публичный IPv6-адрес моста." }
            "[${host.lowercase()}]"
        }
        return "obfs4 $publicHost:$port ${tokens[2].uppercase()} ${tokens[3]} ${tokens[4]}"
    }
}
