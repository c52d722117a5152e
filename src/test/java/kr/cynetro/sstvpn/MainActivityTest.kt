/*
 * A first launch with no stored session opens the sign-in screen with an empty username field.
 */
package kr.cynetro.sstvpn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun startsOnSignInScreenWithoutSession() {
        launch()
        assertShown("Вход в аккаунт", "[Имя пользователя: ]", "(Войти)")
    }
}
