/*
 * Wraps an HTTP transport that can route through Tor, keeps an access and refresh token pair in
 * memory, and persists the refresh token only when the user chose to be remembered. Login, MFA
 * completion, restore and logout create or clear the session. Every other account call goes
 * through authenticated, which refreshes the access token shortly before expiry and retries once
 * after a 401. Malformed JSON and failed checks become an ApiException with status 502 and a
 * user-facing message. The session fields are only changed inside synchronized methods or helpers
 * called from them.
 */
package kr.cynetro.sstvpn

import android.content.Context
import android.os.SystemClock
import org.json.JSONException
import org.json.JSONObject

class ApiClient(context: Context, torPort: () -> Int) {
    private val transport = ApiTransport(context.applicationContext, torPort)
    private val store = ApiSessionStore(context.applicationContext)
    /**
     * Volatile so isAuthenticated can read the token without taking the lock; the other session
     * fields are only touched under it.
     */
    @Volatile
    private var access: String? = null
    private var refresh: String? = null
    private var remember = false
    /**
     * Deadline in elapsedRealtime milliseconds, which is monotonic, so changing the wall clock
     * does not shift it; 0 means no session.
     */
    private var expiresAt = 0L

    @Volatile
    var useTor = true

    val isAuthenticated get() = access != null

    @Synchronized
    fun restoreSession(): Boolean {
        // A stored refresh token exists only for remembered sessions, so remember is set to true.
        // A 401 means the stored token was rejected and returns false. Other failures, such as
        // network errors or 5xx responses, propagate so the caller can tell "offline" apart from
        // "logged out".
        if (isAuthenticated) return true
        refresh = store.load()
        if (refresh == null) return false
        remember = true
        return try {
            refreshSession(useTor)
            true
        } catch (error: ApiException) {
            if (error.statusCode == 401) false else throw error
        }
    }

    @Synchronized
    fun login(username: String, password: String, remember: Boolean): LoginResult {
        val result = parse {
            LoginResult(
                send(
                    useTor,
                    "POST",
                    "users/login",
                    json("username" to username, "password" to password)
                )
            )
        }
        // Without MFA the response must carry tokens, which acceptSession checks. With MFA it must
        // carry an mfaToken, which the caller passes to completeMfa.
        if (!result.mfaRequired) acceptSession(result, remember)
        else if (result.mfaToken == null) throw invalidResponse()
        return result
    }

    @Synchronized
    fun completeMfa(
        mfaToken: String,
        code: String,
        remember: Boolean
    ): LoginResult {
        val result = parse {
            LoginResult(
                send(
                    useTor,
                    "POST",
                    "users/login/otp",
                    json(
                        "mfa_token" to mfaToken,
                        "code" to code
                    )
                )
            )
        }
        // The second step may ask for MFA again, in which case the caller gets a fresh mfaToken.
        if (!result.mfaRequired) acceptSession(result, remember)
        else if (result.mfaToken == null) throw invalidResponse()
        return result
    }

    fun overview(refresh: Boolean = false): AccountOverview =
        parse {
            AccountOverview(
                authenticated(
                    "GET",
                    "servers/me/overview?refresh=$refresh"
                )
            )
        }

    fun createKey(
        name: String,
        server: VpnServer,
        requestId: String
    ): VpnClient {
        // A bad server, protocol or requestId fails with IllegalArgumentException from require,
        // not ApiException. A bad name fails with a 422 ApiException before any request is sent.
        val cleanName = validateName(name)
        require(
            server.id > 0 && server.protocol in protocols &&
                operationId.matches(requestId)
        )
        // requestId names the server-side operation, which retryOperation and cancelOperation
        // later address through operationPath.
        return parse {
            VpnClient(
                authenticated(
                    "POST",
                    "servers/me/clients",
                    json(
                        "name" to cleanName,
                        "protocol" to server.protocol,
                        "server_id" to server.id,
                        "request_id" to requestId,
                        "full_tunnel" to true
                    )
                ).getJSONObject("client")
            )
        }
    }

    fun renameKey(
        key: VpnClient,
        name: String
    ): VpnClient {
        return parse {
            VpnClient(
                authenticated(
                    "PATCH",
                    keyPath(key),
                    json("name" to validateName(name))
                )
            )
        }
    }

    fun revokeKey(key: VpnClient) {
        val body = authenticated("DELETE", keyPath(key))
        // An empty body or a missing flag reads as false, so anything short of explicit
        // confirmation is reported as a 502.
        if (!body.optBoolean("confirmed")) {
            throw ApiException(
                502,
                "revocation_unconfirmed",
                "Сервер ещё не подтвердил отзыв ключа. Обновите список."
            )
        }
    }

    fun access(key: VpnClient): VpnCredential {
        val credential = parse {
            VpnCredential(
                authenticated(
                    "GET",
                    "${keyPath(key)}/access"
                )
            )
        }
        // A missing certificate counts as size 0 and passes the size limit.
        val tlsCertificateSize = credential.tlsCertificatePem?.length ?: 0
        // The profile must belong to the requested key and a known protocol. Its content must be
        // non-blank, free of NUL characters and at most 64 KiB in UTF-8 bytes. The certificate
        // length is counted in characters.
        if (
            credential.clientId != key.id ||
            credential.serverId != key.serverId ||
            credential.protocol != key.protocol ||
            credential.protocol !in protocols ||
            credential.content.isBlank() ||
            credential.content.indexOf('\u0000') >= 0 ||
            credential.content.toByteArray().size > 65_536 ||
            tlsCertificateSize > 32_768
        ) {
            throw ApiException(
                502,
                "invalid_access_document",
                "Сервер вернул несовместимый профиль подключения."
            )
        }
        return credential
    }

    fun retryOperation(requestId: String): VpnClient =
        parse {
            VpnClient(
                authenticated(
                    "POST",
                    "${operationPath(requestId)}/retry"
                ).getJSONObject("client")
            )
        }

    fun cancelOperation(requestId: String) {
        val body = authenticated(
            "DELETE",
            operationPath(requestId)
        )
        if (!body.optBoolean("confirmed")) {
            throw ApiException(
                502,
                "cancellation_unconfirmed",
                "Сервер ещё не подтвердил отмену операции."
            )
        }
    }

    /**
     * Returns false when the field is absent, including when the body is empty.
     */
    fun grantTrial(): Boolean =
        authenticated("POST", "subscriptions/me/trial")
            .optBoolean("trial_created")

    @Synchronized
    fun logout() {
        // The finally block clears the local session even when the server call fails; the failure
        // still propagates to the caller.
        try {
            val token = refresh
            if (token != null) {
                send(
                    useTor,
                    "POST",
                    "users/logout",
                    json(
                        "refresh_token" to token,
                        "revoke_all" to false
                    ),
                    access
                )
            }
        } finally {
            forget()
        }
    }

    @Synchronized
    private fun authenticated(
        method: String,
        path: String,
        body: JSONObject? = null
    ): JSONObject {
        // useTor is read once so the refresh, the request and its retry all take the same route,
        // even if the flag is toggled concurrently.
        val tor = useTor
        // Refreshes 30 s early. Example: expiresAt 100_000 and now 75_000 gives 105_000 ≥ 100_000,
        // so the token is refreshed before sending.
        if (access == null || expiresAt <= SystemClock.elapsedRealtime() + 30_000) {
            refreshSession(tor)
        }
        return try {
            send(tor, method, path, body, access)
        } catch (error: ApiException) {
            if (error.statusCode != 401) throw error
            // Only one retry. A second 401 means the new token was also refused, so the session is
            // dropped.
            refreshSession(tor)
            try {
                send(tor, method, path, body, access)
            } catch (retryError: ApiException) {
                if (retryError.statusCode == 401) forget()
                throw retryError
            }
        }
    }

    private fun refreshSession(tor: Boolean) {
        // Without a refresh token this fails as an expired session without touching the network.
        val token = refresh ?: throw ApiException(
            401,
            "session_expired",
            "Сессия истекла. Войдите снова."
        )
        val result = try {
            parse {
                LoginResult(
                    send(
                        tor,
                        "POST",
                        "users/refresh",
                        json("refresh_token" to token)
                    )
                )
            }
        } catch (error: ApiException) {
            // The refresh endpoint answering 401 or 403 means the token is dead. The stored copy
            // is wiped too, and the error is normalised to 401 so restoreSession returns false.
            if (error.statusCode != 401 && error.statusCode != 403) throw error
            forget()
            throw ApiException(
                401,
                "session_expired",
                "Сессия истекла. Войдите снова."
            )
        }
        // Keeps the existing remember choice, so a rotated refresh token is persisted only for
        // remembered sessions.
        acceptSession(result, remember)
    }

    private fun acceptSession(
        result: LoginResult,
        remember: Boolean
    ) {
        // All checks run before any state changes, so an invalid response leaves the previous
        // session intact.
        val newAccess = result.access
            ?.takeIf { it matches tokenValue } ?: throw invalidResponse()
        val newRefresh = result.refresh
            ?.takeIf { it matches tokenValue } ?: throw invalidResponse()
        if (result.expiresIn <= 0) throw invalidResponse()

        // Not remembering also clears any previously stored token.
        if (remember) store.save(newRefresh) else store.clear()
        this.remember = remember
        access = newAccess
        refresh = newRefresh
        // Lifetime is capped at one day. Example: expiresIn 900 gives now + 900_000 ms, while
        // expiresIn 200_000 gives now + 86_400_000 ms.
        expiresAt = SystemClock.elapsedRealtime() +
            result.expiresIn.coerceAtMost(86_400) * 1_000L
    }

    private fun forget() {
        access = null
        refresh = null
        remember = false
        expiresAt = 0
        store.clear()
    }

    private fun send(
        tor: Boolean,
        method: String,
        path: String,
        body: JSONObject? = null,
        token: String? = null
    ): JSONObject {
        val response = transport.exchange(
            tor,
            method,
            path,
            body?.toString()?.toByteArray(),
            token
        )
        // Any non-2xx status becomes an ApiException through errorResponse, before any attempt to
        // parse the body.
        if (response.status !in 200..299) throw errorResponse(response)
        // An empty 2xx body yields an empty object, so callers reading flags see false.
        if (response.body.isEmpty()) return JSONObject()
        return try {
            JSONObject(response.body.decodeToString())
        } catch (_: JSONException) {
            throw invalidResponse()
        }
    }

    private fun keyPath(key: VpnClient): String {
        // Rejects non-positive ids locally so they never form a request path.
        require(key.id > 0 && key.serverId > 0)
        return "servers/${key.serverId}/clients/${key.id}"
    }

    private fun operationPath(requestId: String): String {
        require(operationId.matches(requestId))
        return "servers/me/operations/$requestId"
    }

    /**
     * The length of 1 to 80 is checked after trimming, so a name of only spaces is rejected.
     */
    private fun validateName(value: String): String {
        val name = value.trim()
        if (name.length !in 1..80 ||
            name.any { it.isISOControl() }
        ) {
            throw ApiException(
                422,
                "invalid_key_name",
                "Название ключа должно содержать от 1 до 80 обычных символов."
            )
        }
        return name
    }

    private fun errorResponse(response: ApiTransport.Response): ApiException {
        // The error code comes from detail.error and is kept only if it is 1–80 word characters. A
        // non-JSON error body leaves the code null.
        val code = try {
            JSONObject(response.body.decodeToString())
                .optJSONObject("detail")
                ?.text("error")
                ?.takeIf { it matches Regex("[a-zA-Z0-9_]{1,80}") }
        } catch (_: JSONException) {
            null
        }
        // Two specific server codes take precedence; otherwise the message depends only on the
        // HTTP status.
        val message = when (code) {
            "traffic_quota_exceeded" ->
                "Лимит трафика исчерпан. Проверьте тариф и дату обновления квоты."
            "traffic_policy_pending" ->
                "Узел применяет настройки. Обновите список и повторите ту же операцию."
            else -> when (response.status) {
                401 -> "Проверьте данные входа или войдите в аккаунт снова."
                403 -> "Действие недоступно для этого аккаунта. Проверьте подписку и лимиты."
                404 -> "Ключ или операция недоступны. Обновите список."
                409 -> "Состояние аккаунта изменилось или достигнут лимит. Обновите список."
                410 -> "Срок доступа истёк или ключ отозван."
                422 -> "Проверьте введённые данные."
                429 -> "Слишком много попыток. Подождите и повторите действие."
                502, 503, 504 ->
                    "VPN-узел временно недоступен. Если создавался ключ, сначала обновите список."
                else -> "Не удалось выполнить действие. Обновите список и повторите попытку."
            }
        }
        return ApiException(response.status, code, message)
    }

    private fun json(vararg pairs: Pair<String, Any?>): JSONObject =
        JSONObject().apply {
            pairs.forEach { (name, value) -> put(name, value) }
        }

    /**
     * Inline so the lambda body can call private helpers. Only JSONException is translated;
     * ApiException from send passes through unchanged.
     */
    private inline fun <T> parse(read: () -> T): T =
        try {
            read()
        } catch (_: JSONException) {
            throw invalidResponse()
        }

    private fun invalidResponse() = ApiException(
        502,
        "invalid_response",
        "Сервер вернул несовместимый ответ."
    )

    private companion object {
        val protocols = setOf(
            "wireguard",
            "amneziawg",
            "vless-reality",
            "shadowsocks",
            "hysteria2"
        )
        // Also validates requestId in createKey before it is sent.
        val operationId = Regex("[a-zA-Z0-9_-]{1,64}")
        // Accepts token characters such as base64 and dots, up to 8192 characters.
        val tokenValue = Regex("[a-zA-Z0-9._~+/=-]{1,8192}")
    }
}
