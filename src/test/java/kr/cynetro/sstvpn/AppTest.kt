package kr.cynetro.sstvpn

import android.app.Activity
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import standin.AccountServer
import standin.AndroidKeyStoreStandIn
import standin.Host
import standin.TorHost

/** Starts MainActivity against the stand-in account server, as a user would, and reads the screen. */
abstract class AppTest {
    protected val server = AccountServer.start()
    protected lateinit var activity: MainActivity

    @Before
    fun prepare() {
        server.reset()
        AndroidKeyStoreStandIn.install()
        TorHost.install()
    }

    /** Starts the activity, with the Tor setting given or, with null, as it was kept. */
    protected fun launch(tor: Boolean? = false): MainActivity {
        if (tor != null) RuntimeEnvironment.getApplication().getSharedPreferences("sst-ui", Context.MODE_PRIVATE).edit().putBoolean("tor", tor).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle(activity)
        return activity
    }

    protected fun act(step: () -> Unit) {
        step()
        Host.settle(activity)
    }

    protected fun signIn(user: String = "demo", password: String = "$user-pass") = act {
        Host.type("Имя пользователя", user)
        Host.type("Пароль", password)
        Host.tap("Войти")
    }

    protected fun createKey(server: String, name: String) {
        act { Host.tap("Добавить ключ") }
        act { Host.tap(server) }
        Host.type("Имя ключа", name)
        act { Host.tap("Создать") }
    }

    /** Taps the connect button and grants the system's VPN consent that it asks for. */
    protected fun connectWithConsent(button: String) {
        act { Host.tap(button) }
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        act { shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null) }
    }

    /** The VPN state is the process's: a test leaves no tunnel behind. */
    @After
    fun disconnect() {
        if (SstVpnService.state.phase !in setOf(VpnPhase.IDLE, VpnPhase.FAILED)) {
            SstVpnService.stop(activity)
            Host.settle(activity)
        }
    }

    protected fun assertShown(vararg texts: String) {
        val screen = Host.screen()
        texts.forEach { assertTrue("«$it» not in:\n$screen", it in screen) }
    }
}
