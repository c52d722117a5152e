package kr.cynetro.sstvpn

import org.json.JSONObject

class VpnCredential(
    val clientId: Int,
    val serverId: Int,
    val protocol: String,
    val content: String,
    val format: String,
    val fileName: String,
    val importUri: String?,
    val tlsCertificatePem: String?,
    val ipv6Policy: String?,
) {
    constructor(response: JSONObject) : this(
        response.getInt("client_id"),
        response.getInt("server_id"),
        response.getString("protocol"),
        response.getString("content"),
        response.getString("format"),
        response.optString("file_name", "vpn-access.conf"),
        response.text("import_uri"),
        response.text("tls_certificate_pem"),
        response.text("ipv6_policy"),
    )
}
