/*
 * Holds a parsed tunnel profile and renders it as newline-separated key=value settings text for
 * one resolved endpoint address.
 */
package kr.cynetro.sstvpn

import java.net.Inet6Address
import java.net.InetAddress

class AmneziaProfile(
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int,
    val server: String,
    val port: Int,
    private val fields: Map<String, String>,
    private val allowed: List<String>
) {
    fun settings(address: InetAddress) = buildString {
        fields.forEach { (name, value) -> append(name).append('=').append(value).append('\n') }
        // Drops any %scope suffix and brackets IPv6 hosts so the port colon stays unambiguous,
        // e.g. [fe80::1]:443.
        val host = requireNotNull(address.hostAddress).substringBefore('%')
        append("endpoint=")
        if (address is Inet6Address) append('[').append(host).append(']') else append(host)
        append(':').append(port).append('\n')
        allowed.forEach { append("allowed_ip=").append(it).append('\n') }
    }
}
