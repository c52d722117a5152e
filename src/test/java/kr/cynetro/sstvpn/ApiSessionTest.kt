/*
 * Checks that the stored refresh token is single-use and sealed: a restore rotates it, replaying
 * the old one fails, and a tampered stored value is discarded.
 */
package kr.cynetro.sstvpn

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiSessionTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun client() = ApiClient(app) { 0 }.apply { useTor = false }

    @Test
    fun dropsRotatedAndTamperedRefreshTokens() {
        client().login("demo", "demo-pass", true)
        val store = ApiSessionStore(app)
        val stored = store.load()!!
        assertTrue(client().restoreSession())
        // Restoring swaps in a new refresh token, so the saved copy is now stale.
        assertNotEquals(stored, store.load())
        store.save(stored)
        // Replaying the rotated token is rejected and clears the store.
        assertFalse(client().restoreSession())
        assertNull(store.load())

        store.save(stored)
        val prefs = app.getSharedPreferences("sst-account", Context.MODE_PRIVATE)
        val sealed = prefs.getString("refresh-token", null)!!
        // Swapping the last two characters between AA and BB always changes the sealed value; load
        // then fails and deletes the entry.
        prefs.edit().putString("refresh-token", sealed.dropLast(2) + if (sealed.endsWith("AA")) "BB" else "AA").commit()
        assertNull(store.load())
        assertFalse(prefs.contains("refresh-token"))
    }
}
