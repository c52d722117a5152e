package kr.cynetro.sstvpn

import android.app.Activity
import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import standin.Host
import standin.Services

@RunWith(RobolectricTestRunner::class)
class VpnTest : AppTest() {
    /** Signs in, creates a key on the given server and connects it, granting the system's consent. */
    private fun connect(server: String) {
        launch()
        signIn()
        createKey(server, "Ключ")
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        act { Host.tap("Подключить") }
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        act { shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null) }
    }

    private fun assertConnected() {
        assertShown("VPN подключён", "Подключён на этом устройстве", "(Отключить)")
        assertEquals(VpnPhase.CONNECTED, SstVpnService.state.phase)
        assertNotNull(shadowOf(Services.current as Service).lastForegroundNotification)
    }

    @Test
    fun connectsVlessRealityAndDisconnects() {
        connect("VLESS Reality · Франкфурт")
        assertConnected()
        act { Host.tap("Отключить") }
        assertShown("VPN отключён", "(Подключить)")
    }

    @Test
    fun connectsShadowsocks() {
        connect("Shadowsocks · Амстердам")
        assertConnected()
    }

    @Test
    fun connectsHysteria2() {
        connect("Hysteria 2 · Хельсинки")
        assertConnected()
    }

    @Test
    fun connectsWireGuard() {
        connect("WireGuard · Варшава")
        assertConnected()
    }

    @Test
    fun connectsAmneziaWG() {
        connect("AmneziaWG · Рига")
        assertConnected()
    }
}
