package kr.cynetro.sstvpn

import org.json.JSONObject

class VpnClient(
    val id: Int,
    val serverId: Int,
    val serverName: String?,
    val name: String,
    val protocol: String,
    val accessStatus: String,
    val isActive: Boolean,
    val revokedAt: String?,
) {
    constructor(json: JSONObject) : this(
        json.getInt("id"),
        json.getInt("server_id"),
        json.text("server_name"),
        json.getString("name"),
        json.text("protocol") ?: "",
        json.getString("access_status"),
        json.optBoolean("is_active"),
        json.text("revoked_at"),
    )

    val canConnect: Boolean get() = isActive && revokedAt == null && accessStatus == "active"
}
