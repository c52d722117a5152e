/*
 * Holds a login reply: a one-time-code flag and token, or access and refresh tokens with their
 * lifetime.
 */
package kr.cynetro.sstvpn

import org.json.JSONObject

class LoginResult(json: JSONObject) {
    val mfaRequired = json.optBoolean("mfa_required")
    val mfaToken = json.text("mfa_token")
    val access = json.text("access_token")
    val refresh = json.text("refresh_token")
    val expiresIn = json.optLong("expires_in")
}
