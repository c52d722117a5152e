/*
 * Holds an unfinished operation's request id and name; absent keys throw.
 */
package kr.cynetro.sstvpn

import org.json.JSONObject

class PendingOperation(json: JSONObject) {
    val id: String = json.getString("request_id")
    val name: String = json.getString("name")
}
