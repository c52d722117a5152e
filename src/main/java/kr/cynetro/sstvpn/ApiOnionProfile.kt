/*
 * Loads a bundled onion-service profile from app assets, validates it, and reports whether a given
 * server and protocol pair may use it.
 */
package kr.cynetro.sstvpn

import android.content.Context

import org.json.JSONObject

class ApiOnionProfile private constructor(
    val onion: String,
    val vlessPort: Int,
    val serverId: Int,
) {
    fun supports(serverId: Int, protocol: String): Boolean = this.serverId == serverId && protocol == "vless-reality"

    companion object {
        private val pattern = Regex("[a-z2-7]{56}\\.onion")
        /**
         * Any read, parse or validation failure, including a missing asset, is rethrown as one
         * ApiException with status 0.
         */
        fun load(context: Context): ApiOnionProfile = try {
            val raw = context.assets.open("tor-service.json").use { it.readBytes() }
            // Rejects assets shorter than 2 or longer than 4096 bytes before parsing.
            require(raw.size in 2..4096)
            JSONObject(raw.toString(Charsets.UTF_8)).run {
                val onion = getString("onion")
                val port = getInt("vlessPort")
                val server = getInt("serverId")
                require(pattern.matches(onion) && port in 1..65535 && server > 0)
                ApiOnionProfile(onion, port, server)
            }
        } catch (_: Exception) {
            throw ApiException(0, "invalid_onion_profile", "В установке отсутствует действительный адрес onion-сервиса SST.")
        }
    }
}
