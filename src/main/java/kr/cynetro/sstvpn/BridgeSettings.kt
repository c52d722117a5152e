package kr.cynetro.sstvpn

import android.content.Context

/** Keeps the user's obfs4 bridge line across restarts; null means ordinary entry nodes. */
class BridgeSettings(context: Context) {
    private val prefs = context.getSharedPreferences("sst-tor", Context.MODE_PRIVATE)

    fun read(): String? = prefs.getString("bridge", null)

    fun write(bridge: String?) {
        check(prefs.edit().apply { if (bridge == null) remove("bridge") else putString("bridge", bridge) }.commit())
    }

    fun hasSaved() = read() != null
}
