/*
 * Parses an account response once, at construction, into read-only fields. A missing subscription
 * leaves the plan fields null and inactive. A missing summary or quota reads as an empty object,
 * so its counts default to zero.
 */
package kr.cynetro.sstvpn

import org.json.JSONObject

class AccountOverview(response: JSONObject) {
    private val subscription = response.optJSONObject("subscription")
    private val summary = response.optJSONObject("summary") ?: JSONObject()
    private val quota = response.optJSONObject("quota") ?: JSONObject()

    val planName = subscription?.text("plan_name")
    val subscriptionActive = subscription?.optBoolean("is_active") == true
    val subscriptionEnd = subscription?.text("end_date")
    val activePeers = summary.optInt("active_peers")
    val peerLimit = summary.optInt("peer_limit")
    val usedBytes = quota.optLong("used_bytes")
    /**
     * A missing or negative limit becomes null, while a limit of 0 stays 0.
     */
    val limitBytes = quota.optLong("limit_bytes", -1).takeIf { it >= 0 }
    val quotaBlocked = quota.optBoolean("blocked")
    /**
     * Zero, negative or absent speeds become null.
     */
    val downloadMbps = quota.optInt("download_mbps").takeIf { it > 0 }
    val uploadMbps = quota.optInt("upload_mbps").takeIf { it > 0 }
    val clients = response.objects("clients", ::VpnClient)
    val clientHistory = response.objects("client_history", ::VpnClient)
    val servers = response.objects("available_servers", ::VpnServer)
    val pendingOperations = response.objects("pending_operations", ::PendingOperation)
}
