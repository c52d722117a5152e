/*
 * Compiles hand-written credentials without any screens and checks the sing-box or AmneziaWG
 * output: Tor routing of the onion VLESS server, refusal of each unsupported variant with
 * VpnProfileException, and AmneziaWG's IPv4-only routing. config() parses the health-probe form of
 * a compiled profile, since that is the JSON string PreparedVpn exposes.
 */
package kr.cynetro.sstvpn

import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VpnProfileCompilerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A 44-character base64 key used for both WireGuard keys; the VLESS pbk is the same text
     * without padding.
     */
    private val key = "q83vEjRWeJq83vEjRWeJq83vEjRWeJq83vEjRWeJq80="
    private val vless = "vless://3f1e2d4c-5b6a-4978-8a9b-0c1d2e3f4a5b@vpn.service.example:8443?security=reality&type=tcp&pbk=q83vEjRWeJq83vEjRWeJq83vEjRWeJq83vEjRWeJq80&sid=0a1b&sni=example.com"
    private val wireguard = "[Interface]\nPrivateKey = $key\nAddress = 10.8.0.2/32\n[Peer]\nPublicKey = $key\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = vpn.service.example:51820\n"

    /**
     * Only the protocol, the content and the server id vary between cases; the other fields stay
     * fixed.
     */
    private fun access(protocol: String, content: String, serverId: Int = 1) = VpnCredential(7, serverId, protocol, content, "uri", "a.conf", null, null, null)

    private fun config(prepared: PreparedVpn) = JSONObject(prepared.withHealthProbe(1080, "u", "p"))

    private fun refused(protocol: String, content: String) =
        assertTrue(content, runCatching { VpnProfileCompiler.compile(context, access(protocol, content)) }.exceptionOrNull() is VpnProfileException)

    @Test
    fun routesOnlyTheOnionVlessServerThroughTor() {
        val outbounds = config(VpnProfileCompiler.compile(context, access("vless-reality", vless), 9050, "sst", "secret")).getJSONArray("outbounds")
        // With the Tor arguments the output must hold exactly one tor-socks outbound and one
        // proxy; single() fails otherwise.
        val (socks, proxy) = (0 until outbounds.length()).map(outbounds::getJSONObject).partition { it.getString("tag") == "tor-socks" }.let { it.first.single() to it.second.single() }
        // The URI's host is replaced by a fixed onion host while port 8443 is kept, and the proxy
        // is chained through the SOCKS outbound.
        assertEquals("oktndefml4mehrwoxqkkwamg2ug7cjrzt4y74iewz2nd6t27hpqaaaad.onion", proxy.getString("server"))
        assertEquals(8443, proxy.getInt("server_port"))
        assertEquals("tor-socks", proxy.getString("detour"))
        assertEquals(9050, socks.getInt("server_port"))
        // The same URI under server id 2 is refused with the Tor-support message.
        val other = runCatching { VpnProfileCompiler.compile(context, access("vless-reality", vless, serverId = 2), 9050, "sst", "secret") }
        assertEquals("Tor поддерживает ключ VLESS Reality узла SST.", other.exceptionOrNull()?.message)
    }

    @Test
    fun refusesProfilesOutsideTheSupportedForms() {
        // Each refusal changes one thing: reality turned off, a shortened pbk, an odd-length sid,
        // the wrong scheme, or an unknown query parameter.
        refused("vless-reality", vless.replace("security=reality", "security=none"))
        refused("vless-reality", vless.replace("pbk=q83v", "pbk=q8"))
        refused("vless-reality", vless.replace("sid=0a1b", "sid=0a1"))
        refused("vless-reality", vless.replace("vless://", "ss://"))
        refused("vless-reality", "$vless&extra=1")
        // Hysteria 2 refuses insecure TLS and a foreign obfs type; Shadowsocks refuses a legacy
        // cipher and a 16-byte key for the 2022 method that takes 32 bytes.
        refused("hysteria2", "hysteria2://secret@vpn.service.example?insecure=1")
        refused("hysteria2", "hysteria2://secret@vpn.service.example?obfs=other&obfs-password=x")
        refused("shadowsocks", "ss://rc4-md5:secret@vpn.service.example:8388")
        refused("shadowsocks", "ss://2022-blake3-aes-256-gcm:q83vEjRWeJq83vEjRWeJqw%3D%3D@vpn.service.example:8388")
        // WireGuard must route all traffic and may not repeat a setting; AmneziaWG refuses a
        // reversed H1 range.
        refused("wireguard", wireguard.replace("0.0.0.0/0, ::/0", "10.0.0.0/8"))
        refused("wireguard", wireguard.replace("[Peer]", "MTU = 1280\nMTU = 1300\n[Peer]"))
        refused("amneziawg", wireguard.replace("[Peer]", "H1 = 9-3\n[Peer]"))
    }

    @Test
    fun keepsAmneziaIpv4OnlyWithoutAnIpv6Route() {
        val profile = VpnProfileCompiler.compile(context, access("amneziawg", wireguard.replace("[Peer]", "Jc = 4\nH1 = 5-9\n[Peer]"))).amnezia!!
        // The compiler adds an IPv6 /126 address next to the configured IPv4 one.
        assertEquals(listOf("10.8.0.2/32", "fdfe:dcba:9876::1/126"), profile.addresses)
        val settings = profile.settings(InetAddress.getByName("2001:db8::1"))
        assertTrue(settings, settings.startsWith("private_key=abcdef123456789abcdef") && settings.contains("jc=4\nh1=5-9\n"))
        // The endpoint is written as a bracketed IPv6 literal; the regex accepts any
        // zero-compressed spelling of 2001:db8::1.
        assertTrue(settings, Regex("endpoint=\\[2001:db8[0:]*:1]:51820\n").containsMatchIn(settings))
        assertTrue(settings.contains("allowed_ip=0.0.0.0/0\n"))
        // Although AllowedIPs lists ::/0, only the IPv4 default route reaches the settings.
        assertFalse(settings.contains("allowed_ip=::/0"))
    }
}
