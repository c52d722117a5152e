package kr.cynetro.sstvpn

import org.json.JSONObject

class VpnServer(
    val id: Int,
    val name: String,
    val location: String?,
    val protocol: String,
    val isActive: Boolean,
    val nodeStatus: String,
    val canIssue: Boolean,
) {
    constructor(json: JSONObject) : this(
        json.getInt("id"),
        json.getString("name"),
        json.text("location"),
        json.getString("protocol"),
        json.optBoolean("is_active"),
        json.text("node_status") ?: "",
        json.optBoolean("is_active") && json.text("node_status") == "online" &&
            json.optJSONObject("capabilities")?.optBoolean("provision") == true,
    )
}
