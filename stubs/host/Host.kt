/*
 * The host's part under Robolectric, shared by the start and the tests: an AndroidKeyStore
 * stand-in provider (Robolectric has none; keys are real AES keys kept in memory, used by the
 * platform's AES-GCM), and a reader/driver of the windows on screen (texts, taps, typing, back,
 * waiting for the activity's background work, screenshot).
 */
package standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import kr.cynetro.sstvpn.SstVpnService
import kr.cynetro.sstvpn.VpnPhase
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import org.robolectric.Shadows.shadowOf

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey().also { keys[spec.keystoreAlias] = it }
    }

    companion object {
        val keys = mutableMapOf<String, SecretKey>()

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

object Host {
    /** Root views of every window, the activity first and the newest dialog last. */
    @Suppress("UNCHECKED_CAST")
    fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).filter(View::isShown)
    }

    /** The newest window that is not a pop-up attached to another one (such as a field's error). */
    private fun top() = roots().last { (it.layoutParams as WindowManager.LayoutParams).type !in WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW }

    private fun views(view: View = top()): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun shownTexts() = views().filterIsInstance<TextView>().filter(View::isShown)

    /** The visible texts of the top window: fields as [hint: text], check boxes as [x], buttons as (text). */
    fun screen(): String = shownTexts().mapNotNull {
        when (it) {
            is EditText -> "[${it.hint}: ${it.transformationMethod?.getTransformation(it.text, it) ?: it.text}]" + (it.error?.let { error -> " ! $error" } ?: "")
            is CheckBox -> "[${if (it.isChecked) "x" else " "}] ${it.text}"
            is Button -> "(${it.text})" + if (it.isEnabled) "" else " disabled"
            else -> it.text.toString().takeIf(String::isNotBlank)
        }
    }.joinToString("\n")

    /** Taps the last shown view of the top window whose text is the given one (or contains it). */
    fun tap(text: String) {
        val all = shownTexts()
        val view = all.lastOrNull { it.text.toString() == text } ?: all.lastOrNull { it.text.contains(text) } ?: error("Нет на экране: $text")
        check(view.isEnabled) { "Недоступно: $text" }
        val list = view.parent as? AbsListView
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
    }

    /** Types into the field of the top window with the given hint. */
    fun type(hint: String, value: String) {
        val field = shownTexts().filterIsInstance<EditText>().lastOrNull { it.hint == hint } ?: error("Нет поля: $hint")
        field.setText(value)
    }

    fun back() {
        val root = top()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { root.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }

    /**
     * Runs the main looper and delivers started services until the activity's background job has
     * finished and the VPN is neither starting nor stopping.
     */
    fun settle(activity: Activity, timeoutMs: Long = 60_000) {
        val busy = activity.javaClass.getDeclaredField("busy").apply { isAccessible = true }
        val deadline = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Services.deliver()
            if (!busy.getBoolean(activity) && SstVpnService.state.phase !in setOf(VpnPhase.STARTING, VpnPhase.STOPPING)) break
            Thread.sleep(10)
        } while (System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws the windows, dialogs centred over the activity, into a PNG file. */
    fun screenshot(file: File) {
        val windows = roots()
        val base = windows.first()
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEachIndexed { index, window ->
            if (index > 0) canvas.drawColor(Color.argb(140, 0, 0, 0))
            canvas.save()
            canvas.translate((base.width - window.width) / 2f, (base.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
