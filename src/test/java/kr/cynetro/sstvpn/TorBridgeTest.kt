/*
 * Checks that TorBridge.parse normalises valid obfs4 bridge lines and throws on malformed lines,
 * local or special-purpose addresses and bad fields.
 */
package kr.cynetro.sstvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TorBridgeTest {
    private val fingerprint = "0123456789abcdef0123456789abcdef01234567"
    /**
     * A 70-character cert value: 17 repeats of four characters plus two.
     */
    private val cert = "cert=" + "Ab+/".repeat(17) + "xy"

    private fun refused(line: String) = assertTrue(line, runCatching { TorBridge.parse(line) }.isFailure)

    @Test
    fun normalisesBridgeLines() {
        // The leading Bridge word and extra spaces are dropped, and the fingerprint is
        // upper-cased.
        assertEquals("obfs4 198.51.100.4:9001 ${fingerprint.uppercase()} $cert iat-mode=2", TorBridge.parse(" Bridge obfs4  198.51.100.4:9001 $fingerprint $cert iat-mode=2 "))
        // IPv6 hosts keep their brackets but are lower-cased.
        assertEquals("obfs4 [2001:db8::a]:443 ${fingerprint.uppercase()} $cert iat-mode=0", TorBridge.parse("obfs4 [2001:DB8::A]:443 $fingerprint $cert iat-mode=0"))
    }

    @Test
    fun refusesMalformedOrLocalBridges() {
        // Refused in turn: loopback, a leading-zero octet, multicast, port above 65535,
        // link-local, IPv6 loopback, another transport, a 39-hex fingerprint, iat-mode 3 and a
        // second line.
        refused("obfs4 127.0.0.1:443 $fingerprint $cert iat-mode=0")
        refused("obfs4 010.1.2.3:443 $fingerprint $cert iat-mode=0")
        refused("obfs4 224.1.2.3:443 $fingerprint $cert iat-mode=0")
        refused("obfs4 198.51.100.4:70000 $fingerprint $cert iat-mode=0")
        refused("obfs4 [fe80::1]:443 $fingerprint $cert iat-mode=0")
        refused("obfs4 [::1]:443 $fingerprint $cert iat-mode=0")
        refused("meek 198.51.100.4:443 $fingerprint $cert iat-mode=0")
        refused("obfs4 198.51.100.4:443 ${fingerprint.drop(1)} $cert iat-mode=0")
        refused("obfs4 198.51.100.4:443 $fingerprint $cert iat-mode=3")
        refused("obfs4 198.51.100.4:443 $fingerprint $cert iat-mode=0\nBridge x")
    }
}
