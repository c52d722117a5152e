package kr.cynetro.sstvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

@RunWith(RobolectricTestRunner::class)
class TorTest : AppTest() {
    private val bridge = "obfs4 203.0.113.7:443 0123456789ABCDEF0123456789ABCDEF01234567 cert=${"A".repeat(70)} iat-mode=0"

    @Test
    fun signsInThroughTorAndKeepsToggle() {
        launch()
        act { Host.tap("Вход и VPN через Tor") }
        assertShown("[x] Вход и VPN через Tor", "В режиме Tor кабинет и VLESS Reality работают через onion-сервис SST.")
        signIn()
        assertShown("Стандарт", "[x] Через Tor")
        launch(tor = null)
        assertShown("Стандарт", "[x] Через Tor")
    }
}
