/*
 * Runs Tor mode end to end with TorHost installed: the sign-in toggle and its persistence, saving
 * and clearing an obfs4 bridge, and connecting only with a Tor-capable key. launch(tor = null)
 * relaunches without overwriting the kept toggle, which is how persistence is checked.
 */
package kr.cynetro.sstvpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.HostVpnBuilder

@RunWith(RobolectricTestRunner::class)
class TorTest : AppTest() {
    /**
     * A well-formed bridge line with a 40-hex fingerprint and a 70-character cert.
     */
    private val bridge = "obfs4 203.0.113.7:443 0123456789ABCDEF0123456789ABCDEF01234567 cert=${"A".repeat(70)} iat-mode=0"

    @Test
    fun signsInThroughTorAndKeepsToggle() {
        launch()
        act { Host.tap("Вход и VPN через Tor") }
        assertShown("[x] Вход и VPN через Tor", "В режиме Tor кабинет и VLESS Reality работают через onion-сервис SST.")
        signIn()
        assertShown("Стандарт", "[x] Через Tor")
        // Passing null leaves the kept toggle as is, so this shows the choice survived a restart.
        launch(tor = null)
        assertShown("Стандарт", "[x] Через Tor")
    }

    @Test
    fun savesAndRemovesObfs4Bridge() {
        launch(tor = true)
        act { Host.tap("Настроить мост obfs4") }
        // A loopback address with a bad fingerprint is refused with an inline field error.
        Host.type("Строка obfs4", "obfs4 127.0.0.1:443 nothing")
        act { Host.tap("Сохранить") }
        assertShown("! Проверьте формат строки obfs4.")
        Host.type("Строка obfs4", bridge)
        act { Host.tap("Сохранить") }
        assertShown("Мост obfs4 сохранён.")
        signIn()
        assertShown("Стандарт", "[x] Через Tor")
        launch(tor = null)
        // The bridge line is stored exactly as typed, which is already its normalised form.
        assertEquals(bridge, BridgeSettings(activity).read())
        act { Host.tap("Настроить мост obfs4") }
        assertShown("Мост сохранён. Вставьте новую строку obfs4, чтобы заменить его.")
        act { Host.tap("Отключить мост") }
        assertShown("Выбраны обычные входные узлы Tor.")
        // Disabling the bridge removes the saved line rather than storing an empty one.
        assertNull(BridgeSettings(activity).read())
    }

    @Test
    fun connectsOnlyOnionVlessKeyThroughTor() {
        launch()
        signIn()
        createKey("Shadowsocks · Амстердам", "Прямой")
        act { Host.tap("Через Tor") }
        // A Shadowsocks key cannot go through Tor, so the Tor connect button stays disabled.
        assertShown("Для режима Tor нужен ключ VLESS Reality узла SST.", "(Подключить через Tor) disabled")
        act { Host.tap("Добавить ключ") }
        // No server is tapped here: in Tor mode the add-key dialog goes straight to the name and
        // yields a VLESS Reality key.
        Host.type("Имя ключа", "Onion")
        act { Host.tap("Создать") }
        assertShown("Ключ готов к подключению.", "Onion · VLESS Reality")
        connectWithConsent("Подключить через Tor")
        assertShown("Подключено через Tor", "Подключён на этом устройстве")
        assertEquals(VpnPhase.CONNECTED, SstVpnService.state.phase)
        // The builder's recorded calls show the app's own package kept out of the tunnel.
        assertTrue("disallowed kr.cynetro.sstvpn" in HostVpnBuilder.established)
        // The direct Shadowsocks key must not appear below the connected section.
        assertFalse("Прямой" in Host.screen().substringAfter("Подключён на этом устройстве"))
    }
}
