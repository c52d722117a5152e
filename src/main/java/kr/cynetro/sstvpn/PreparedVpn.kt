package kr.cynetro.sstvpn

import org.json.JSONArray
import org.json.JSONObject

/** A compiled tunnel: a sing-box config for libbox, or an AmneziaWG profile. */
class PreparedVpn(
    val clientId: Int,
    val protocol: String,
    val throughTor: Boolean,
    private val config: JSONObject?,
    val amnezia: AmneziaProfile?,
) {
    /** The config with a local authenticated HTTP proxy inbound for the service's health probe. */
    fun withHealthProbe(port: Int, username: String, password: String): String {
        val copy = JSONObject(requireNotNull(config).toString())
        val inbounds = copy.optJSONArray("inbounds") ?: JSONArray().also { copy.put("inbounds", it) }
        inbounds.put(json(
            "type" to "http", "tag" to "health-probe", "listen" to "127.0.0.1", "listen_port" to port,
            "users" to JSONArray().put(json("username" to username, "password" to password)),
        ))
        return copy.toString()
    }
}
