package kr.cynetro.sstvpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString(), view.hint?.toString().orEmpty())
        else -> emptyList()
    }

    @Test
    fun startsOnSignInScreenWithoutSession() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), "Вход в аккаунт" in shown && "Имя пользователя" in shown && "Войти" in shown)
    }
}
