/*
 * Connects one key per protocol through the full path: sign-in, key creation, the system's VPN
 * consent and the service start, then checks the screen, the service phase and the foreground
 * notification. The service state belongs to the process, so AppTest stops any tunnel after each
 * test. Further tests cover a mismatched profile, stopping from the notification, actions refused
 * while connected, a relaunch and diagnostics.
 */
package kr.cynetro.sstvpn

import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Host
import standin.HostVpnBuilder
import standin.Services

@RunWith(RobolectricTestRunner::class)
class VpnTest : AppTest() {
    /** Signs in, creates a key on the given server and connects it, granting the system's consent. */
    private fun connect(server: String) {
        launch()
        signIn()
        createKey(server, "Ключ")
        connectWithConsent("Подключить")
    }

    private fun assertConnected() {
        assertShown("VPN подключён", "Подключён на этом устройстве", "(Отключить)")
        assertEquals(VpnPhase.CONNECTED, SstVpnService.state.phase)
        // Services.current is the service the host delivered; a connected tunnel must run in the
        // foreground with a notification.
        assertNotNull(shadowOf(Services.current as Service).lastForegroundNotification)
    }

    @Test
    fun connectsVlessRealityAndDisconnects() {
        connect("VLESS Reality · Франкфурт")
        assertConnected()
        // The builder records the tunnel's 1280 MTU, its /30 address and the IPv4 default route.
        assertTrue(HostVpnBuilder.established.containsAll(listOf("mtu 1280", "address 172.19.0.1/30", "route 0.0.0.0/0")))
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

    @Test
    fun refusesMismatchedAccessDocument() {
        connect("WireGuard · Осло (переводится на AmneziaWG)")
        // The server hands back a profile whose protocol differs from the key's, so the start is
        // refused and no service is left running.
        assertShown("Сервер вернул несовместимый профиль подключения.", "(Подключить)")
        assertNull(Services.current)
    }

    @Test
    fun stopsFromNotification() {
        connect("WireGuard · Варшава")
        val notification = shadowOf(Services.current as Service).lastForegroundNotification
        // The notification's disconnect action is a PendingIntent; sending it stops the tunnel
        // without the activity's button.
        act { notification.actions.single { it.title == "Отключить" }.actionIntent.send() }
        assertShown("VPN отключён", "(Подключить)")
        assertEquals(VpnPhase.IDLE, SstVpnService.state.phase)
    }

    @Test
    fun refusesRevokeAndLogoutWhileConnected() {
        connect("Shadowsocks · Амстердам")
        act { Host.tap("Выйти из аккаунта") }
        // Sign-out is blocked while the tunnel is up.
        assertShown("Отключите VPN перед выходом из аккаунта.")
        act { Host.tap("Действия") }
        act { Host.tap("Отозвать ключ") }
        // Revoking the key in use is refused, and the VPN stays connected.
        assertShown("Отключите этот ключ на устройстве перед отзывом.", "VPN подключён")
    }

    @Test
    fun followsServiceAfterRecreation() {
        connect("Hysteria 2 · Хельсинки")
        // A fresh activity reads the running service's state and shows it as connected.
        launch()
        assertConnected()
        act { Host.tap("Отключить") }
        assertShown("VPN отключён")
    }

    @Test
    fun diagnosticsCheckTunnelAndShare() {
        connect("VLESS Reality · Франкфурт")
        act { Host.tap("Диагностика") }
        // Opening diagnostics reports the direct and tunnel checks made at connect time.
        assertShown("Напрямую · VPN подключён", "VPN · VPN подключён", "Запрошено подключение напрямую")
        val connectedAt = SstVpnService.state.lastCheckedAtMs!!
        Thread.sleep(2_100)
        act { Host.tap("Проверить тоннель") }
        // Keeps settling until a check with a newer timestamp than the connect-time one has
        // finished.
        while (SstVpnService.state.lastCheckedAtMs == connectedAt || SstVpnService.state.checkInProgress) act { Thread.sleep(20) }
        assertShown("Запрошена проверка трафика через VPN", "Последняя проверка")
        assertEquals(VpnPhase.CONNECTED, SstVpnService.state.phase)
        act { Host.tap("Поделиться") }
        // Sharing goes through a chooser, whose EXTRA_INTENT carries the actual send intent with
        // the report text.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Запрошена проверка трафика через VPN"))
    }
}
