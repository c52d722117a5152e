package kr.cynetro.sstvpn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    @Test
    fun signsInAndShowsOverview() {
        launch()
        act { Host.tap("Запомнить вход") }
        signIn()
        assertShown("Стандарт", "Трафик за период · 0 Б из 100.0 ГБ", "Ключи · 0 из 5", "Скорость тарифа · 100 / 20 Мбит/с", "Добавить ключ")
    }
}
