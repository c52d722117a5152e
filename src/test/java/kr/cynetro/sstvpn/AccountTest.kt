package kr.cynetro.sstvpn

import android.content.ClipboardManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.Host

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    @Test
    fun remembersSessionOnlyWhenAsked() {
        launch()
        // Tapping the toggle turns remembering off for this sign-in, so the next relaunch lands
        // back on the sign-in screen; the second sign-in keeps the default and survives its
        // relaunch.
        act { Host.tap("Запомнить вход") }
        signIn()
        assertShown("Выйти из аккаунта")
        launch()
        assertShown("Вход в аккаунт")
        signIn()
        launch()
        assertShown("Стандарт", "Выйти из аккаунта")
    }

    @Test
    fun refusesEmptyFieldsAndWrongPassword() {
        launch()
        // Both fields are still empty here, so the tap only yields the validation message.
        act { Host.tap("Войти") }
        assertShown("Введите имя пользователя и пароль.")
        Host.type("Пароль", "wrong")
        // The screen reader prints the field's transformed text, so the five letters of wrong read
        // as five dots.
        assertShown("[Пароль: •••••]")
        signIn(password = "wrong")
        // A rejected password keeps the sign-in screen open and adds the data-check message.
        assertShown("Вход в аккаунт", "Проверьте данные входа или войдите в аккаунт снова.")
    }

    @Test
    fun asksForOneTimeCode() {
        launch()
        // User otp, with password otp-pass, gets the confirmation step instead of the overview.
        signIn("otp")
        assertShown("Подтверждение входа")
        Host.type("Одноразовый код", "000000")
        act { Host.tap("Подтвердить") }
        // A wrong code keeps the confirmation screen open with an error, so a later code can still
        // be entered.
        assertShown("Подтверждение входа", "Проверьте данные входа")
        Host.type("Одноразовый код", "123456")
        act { Host.tap("Подтвердить") }
        assertShown("Стандарт", "Выйти из аккаунта")
    }

    @Test
    fun showsOverviewAndRefreshes() {
        launch()
        signIn()
        assertShown("Стандарт", "Трафик за период · 0 Б из 100.0 ГБ", "Ключи · 0 из 5", "Скорость тарифа · 100 / 20 Мбит/с")
        // The same account issues a key elsewhere; refreshing shows it.
        val other = ApiClient(RuntimeEnvironment.getApplication()) { 0 }.apply { useTor = false }
        other.login("demo", "demo-pass", false)
        other.createKey("Телефон", other.overview().servers.first { it.protocol == "shadowsocks" }, "other-device")
        act { Host.tap("Обновить") }
        // After the refresh the key count moves from 0 to 1 and the traffic line changes, so the
        // overview was fetched again.
        assertShown("Телефон", "Shadowsocks · Амстердам", "Ключи · 1 из 5", "Трафик за период · 1.5 ГБ из 100.0 ГБ")
    }

    @Test
    fun activatesTrialOnce() {
        launch()
        signIn("trial")
        assertShown("Подписка не подключена")
        // Without a subscription the add-key button is absent, not merely disabled.
        assertFalse("Добавить ключ" in Host.screen())
        act { Host.tap("Активировать пробный доступ") }
        assertShown("Пробный доступ активирован.", "Пробный доступ", "Добавить ключ")
        // The activation button disappears once used, so the trial cannot be started twice from
        // this screen.
        assertFalse("Активировать пробный доступ" in Host.screen())
    }

    @Test
    fun createsKeyAfterNameCheck() {
        launch()
        signIn()
        // A single space is refused as a blank name; the dialog stays open so the field can be
        // retyped and Create tapped again.
        createKey("WireGuard · Варшава", " ")
        assertShown("Введите имя длиной до 80 символов.")
        Host.type("Имя ключа", "Ноутбук")
        act { Host.tap("Создать") }
        // The newly created key becomes the one selected for connection.
        assertShown("Ключ готов к подключению.", "Ноутбук", "WireGuard · Варшава", "Выбран для подключения")
    }

    @Test
    fun keepsFailedCreateAsPendingOperation() {
        launch()
        signIn()
        // Issuing on the queued Stockholm server fails, and after a refresh the key is kept as a
        // pending operation.
        createKey("WireGuard · Стокгольм (очередь)", "Планшет")
        assertShown("VPN-узел временно недоступен")
        act { Host.tap("Обновить") }
        assertShown("Планшет", "Выдача ключа ещё не завершена.")
        // Retrying completes the issue, turning the pending entry into an ordinary selected key.
        act { Host.tap("Повторить") }
        assertShown("Планшет", "WireGuard · Стокгольм (очередь)", "Выбран для подключения")
        assertFalse("Выдача ключа ещё не завершена." in Host.screen())
        createKey("WireGuard · Стокгольм (очередь)", "Ноутбук")
        act { Host.tap("Обновить") }
        // Cancelling takes a second, confirming tap before the pending entry goes away.
        act { Host.tap("Отменить") }
        act { Host.tap("Отменить выдачу") }
        assertFalse("Выдача ключа ещё не завершена." in Host.screen())
    }

    @Test
    fun managesKeys() {
        launch()
        signIn()
        createKey("WireGuard · Варшава", "Первый")
        createKey("Shadowsocks · Амстердам", "Второй")
        assertShown("Ключ готов к подключению.", "Второй", "Выбран для подключения")
        // The tap selects the first key, and the relaunch checks that the choice was kept: the
        // selection marker then sits between the two names.
        act { Host.tap("Выбрать") }
        launch()
        val screen = Host.screen()
        assertTrue(screen, screen.indexOf("Первый") < screen.indexOf("Выбран для подключения") && screen.indexOf("Выбран для подключения") < screen.indexOf("Второй"))
        act { Host.tap("Действия") }
        act { Host.tap("Переименовать") }
        Host.type("Имя ключа", "Рабочий")
        act { Host.tap("Сохранить") }
        assertShown("Рабочий")
        act { Host.tap("Действия") }
        act { Host.tap("Копировать профиль") }
        act { Host.tap("Копировать") }
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("ss://2022-blake3-aes-256-gcm:"))
        act { Host.tap("Действия") }
        act { Host.tap("Отозвать ключ") }
        act { Host.tap("Отозвать") }
        // A revoked key leaves the active list and appears only in the key history.
        assertFalse("Рабочий" in Host.screen())
        act { Host.tap("История ключей") }
        assertShown("Рабочий", "Отозван", "Скрыть историю ключей")
        act { Host.tap("Скрыть историю ключей") }
        assertFalse("Отозван" in Host.screen())
    }

    @Test
    fun logsOutAndForgetsSession() {
        launch()
        signIn()
        act { Host.tap("Выйти из аккаунта") }
        assertShown("Вход в аккаунт", "Сеанс завершён.")
        // Signing out also clears the stored session, so the next launch starts signed out.
        assertNull(ApiSessionStore(activity).load())
        launch()
        assertShown("Вход в аккаунт")
    }
}
