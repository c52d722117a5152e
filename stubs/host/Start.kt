/*
 * The start: runs the stand-in account server and MainActivity in Robolectric (its host) and takes
 * a user's actions on standard input. After each action it prints the top window's texts and
 * writes a screenshot to target/screen.png. Started by stubs/start.
 */
package standin

import android.app.Activity
import android.content.Intent
import java.io.File
import kr.cynetro.sstvpn.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        AccountServer.start()
        AndroidKeyStoreStandIn.install()
        TorHost.install()
        println("Commands: type <field hint> = <text> | tap <text> | back | allow | deny | wait | restart | quit")
        var app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = System.`in`.bufferedReader()
        while (true) {
            Host.settle(app.get())
            println("──────\n${Host.screen()}")
            // The app asks for a result (request code 0 or more) only for the system's VPN consent; other
            // activities that it starts (the share chooser) are shown once and taken off the list.
            val shadow = shadowOf(app.get())
            while (shadow.peekNextStartedActivityForResult()?.let { it.requestCode < 0 } == true) show(shadow.nextStartedActivityForResult.intent)
            if (shadow.peekNextStartedActivityForResult() != null) println("Android просит разрешение VPN: allow | deny")
            Host.screenshot(File("target/screen.png"))
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            try {
                when {
                    line.startsWith("type ") -> line.removePrefix("type ").split("=", limit = 2).let { Host.type(it[0].trim(), it.getOrElse(1) { "" }.removePrefix(" ")) }
                    line.startsWith("tap ") -> Host.tap(line.removePrefix("tap ").trim())
                    line == "back" -> Host.back()
                    line == "allow" || line == "deny" -> {
                        val request = shadow.nextStartedActivityForResult ?: error("Нет запроса разрешения")
                        if (line == "allow") ShadowVpnService.setPrepareResult(null)
                        shadow.receiveResult(request.intent, if (line == "allow") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                    }
                    line == "wait" -> repeat(20) { Thread.sleep(100); Host.settle(app.get()) }
                    line == "restart" -> app = app.pause().stop().destroy().let { Robolectric.buildActivity(MainActivity::class.java).setup() }
                    line == "quit" -> break
                    line.isNotEmpty() -> println("?")
                }
            } catch (error: Exception) {
                println("! ${error.message}")
            }
        }
    }

    /** Shows an activity that the app started as the host would: a chooser by its title and the text it shares. */
    private fun show(intent: Intent) {
        if (intent.action != Intent.ACTION_CHOOSER) return println("══ Android открывает: $intent")
        val shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        println("══ ${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)} (Android: поделиться)\n${shared?.getCharSequenceExtra(Intent.EXTRA_TEXT) ?: ""}\n══")
    }
}
