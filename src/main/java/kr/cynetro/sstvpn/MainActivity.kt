/*
 * Runs the app's single screen. It lets the user sign in (with an optional one-time-code step),
 * view the subscription, manage VPN keys, and start or stop the tunnel, directly or through Tor.
 * All views are built in code: render() throws away and rebuilds the whole tree from the state
 * fields, while updateControls() only patches text, visibility and enabled flags on views kept in
 * fields. Network and profile work goes through work(), which runs one job at a time on a single
 * background thread and marks the screen busy. It then posts the result back to the UI thread,
 * followed by a full render. VPN phase changes arrive from SstVpnService.observe into updateVpn().
 * A capped event log kept in shared preferences backs the diagnostics dialog.
 */
package kr.cynetro.sstvpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Bundle
import android.os.PersistableBundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

class MainActivity : Activity() {
    /**
     * A single thread runs work() bodies one after another. tor.stop() from the Tor checkbox is
     * queued here too, so it waits behind any running job. onDestroy shuts the thread down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Holds the keys "tor", "debug", "selected" and "diagnostics" that this activity reads and
     * writes.
     */
    private val preferences by lazy { getSharedPreferences("sst-ui", MODE_PRIVATE) }
    private val bridgeSettings by lazy { BridgeSettings(this) }
    private val tor by lazy { TorRuntime.get(applicationContext) }
    /**
     * runCatching turns a load failure into null. In Tor mode a null profile makes usable() reject
     * every key and server, and restoreSession() then shows a message about the missing onion
     * profile.
     */
    private val onion by lazy { runCatching { ApiOnionProfile.load(this) }.getOrNull() }
    /**
     * The lambda is handed to ApiClient, not run here. Each time it runs, it passes the bridge
     * settings saved at that moment to tor.getReadyProxy. Tor mode defaults to on when the
     * preference has never been written.
     */
    private val api by lazy {
        ApiClient(applicationContext) { tor.getReadyProxy(bridgeSettings.read()).port }.apply {
            useTor = preferences.getBoolean("tor", true)
        }
    }

    /**
     * Assigned on each render(). render() checks isInitialized, so the first call restores a
     * scroll offset of 0.
     */
    private lateinit var scroll: ScrollView
    private lateinit var page: LinearLayout
    /**
     * Views that are disabled while a job runs. render() clears the list, and taskButton, the
     * login fields and addMode refill it while the new tree is built.
     */
    private val disabledDuringWork = mutableListOf<View>()
    private var observer: AutoCloseable? = null

    // UI state
    private var overview: AccountOverview? = null
    /**
     * Id of the key chosen for connecting. It is persisted as "selected", and onCreate reads a
     * stored 0 or a missing value back as null.
     */
    private var selectedId: Int? = null
    /**
     * Maps a (server id, key name) draft to the request id sent with createKey. Retrying the same
     * draft reuses the id; the entry is dropped on success or on most client errors.
     */
    private val issues = mutableMapOf<Pair<Int, String>, String>()
    /**
     * True between the start of a work() job and its UI-thread completion. While true, work()
     * ignores new jobs and updateControls disables the registered views.
     */
    private var busy = false
    /**
     * A non-null value switches the login card from the credentials form to one-time-code entry.
     */
    private var mfaToken: String? = null
    /**
     * updateControls shows working while busy and feedback otherwise. work() clears feedback when
     * a job starts.
     */
    private var feedback = ""
    private var working = ""
    /**
     * Kept in a field so the typed username survives the full rebuild that render() performs.
     */
    private var editableUsername = ""
    private var rememberLogin = true
    /**
     * When true, the login card offers a button that calls restoreSession() again.
     */
    private var restoreFailed = false
    private var showHistory = false
    /**
     * Starts from the service's current state and is replaced by each status that updateVpn
     * receives.
     */
    private var vpnStatus = SstVpnService.state
    /**
     * The key waiting for the system VPN consent result. While it is set, connectSelected refuses
     * to start again and the connect button stays disabled.
     */
    private var permissionPending: VpnClient? = null
    private var debug = false
    /**
     * These three are set only while the diagnostics dialog is open and are nulled on dismiss.
     * updateDiagnostics uses the first one to tell whether the dialog is showing.
     */
    private var diagnosticsStatus: TextView? = null
    private var diagnosticsCheck: android.widget.Button? = null
    private var diagnosticsLog: TextView? = null
    /**
     * The event log, capped at 120 entries by record() and by the reload in onCreate.
     */
    private val diagnostics = ArrayDeque<String>()
    private var accountMessage: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 30 and later the window draws behind the system bars. render() pads the root from
        // the insets instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }
        debug = preferences.getBoolean("debug", false)
        // takeIf maps the default 0 to null, so only positive ids are restored.
        selectedId = preferences.getInt("selected", 0).takeIf { it > 0 }
        // Reloads the persisted log. Empty lines and lines longer than 320 characters are dropped,
        // then only the newest 120 are kept. For example, 150 stored lines load as the last 120.
        diagnostics.addAll(
            preferences.getString("diagnostics", "").orEmpty()
                .lineSequence()
                .filter { it.length in 1..320 }
                .toList()
                .takeLast(120)
        )
        // The first render creates the status views, so updateVpn has something to patch whenever
        // the observer delivers a status.
        render()
        observer = SstVpnService.observe { updateVpn(it) }
        restoreSession()
    }

    /**
     * Runs on the worker. If api.restoreSession() reports a saved session, it fetches the account
     * overview; otherwise the result is null and the login form stays. A failure sets
     * restoreFailed so the login card can offer another attempt.
     */
    private fun restoreSession() {
        work(
            "Восстанавливаем сеанс",
            {
                if (api.restoreSession()) api.overview()
                else null
            },
            onFailure = {
                restoreFailed = true
                showError(it)
            },
            onSuccess = { account ->
                restoreFailed = false
                if (account != null) {
                    showAccount(account)
                } else {
                    // With no session, this explains that Tor mode cannot work when the onion
                    // profile failed to load; otherwise any old message is cleared.
                    feedback = if (api.useTor && onion == null) {
                        "В этой сборке отсутствует onion-профиль SST."
                    } else ""
                }
            }
        )
    }

    override fun onDestroy() {
        // The observer is closed first, so no more status callbacks arrive. shutdownNow()
        // interrupts a running job, and work()'s UI-thread block also skips a destroyed activity.
        observer?.close()
        worker.shutdownNow()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Only the consent request started by connectSelected is handled here.
        if (requestCode == VPN_CONSENT) {
            val client = permissionPending
            // The pending key is cleared before acting, so a later result cannot start the same
            // key again. A result with no pending key is ignored.
            permissionPending = null
            if (client != null) {
                if (resultCode == RESULT_OK) startVpn(client)
                else {
                    feedback = "Android не разрешил создание VPN."
                    record("Разрешение VPN отклонено")
                    updateControls()
                }
            }
        }
    }

    /**
     * Rebuilds the whole view hierarchy from the state fields. It is called after every work()
     * job, on navigation inside the screen, and on VPN phase changes.
     */
    private fun render() {
        val restoreScroll = if (::scroll.isInitialized) scroll.scrollY else 0
        // References into the old tree are dropped before anything is built. Views that are not
        // re-created in this pass stay null, and updateControls then skips them.
        disabledDuringWork.clear()
        accountMessage = null
        statusTitle = null
        statusDetail = null
        connectAction = null
        disconnectAction = null
        val root = FrameLayout(this).apply { setBackgroundColor(canvasColor) }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Pads the root by the system bars and cutout. The bottom uses the larger of the bar
            // and the keyboard, so with a 48px bar and a 300px keyboard the bottom padding is
            // 300px.
            root.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                val keyboard = insets.getInsets(WindowInsets.Type.ime())
                view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
                insets
            }
        }
        scroll = ScrollView(this).apply {
            isFillViewport = true
            clipToPadding = false
            isVerticalScrollBarEnabled = false
        }
        root.addView(scroll, FrameLayout.LayoutParams(MATCH, MATCH))
        val content = FrameLayout(this)
        scroll.addView(content, ViewGroup.LayoutParams(MATCH, WRAP))
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(32))
            isFocusableInTouchMode = true
        }
        content.addView(page, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        // Caps the page at 620dp and centres it by the gravity set above. On a 1000px-wide content
        // area at density 1, the page becomes 620px.
        content.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val width = minOf(right - left, dp(620))
            if (width > 0 && page.layoutParams.width != width) {
                (page.layoutParams as FrameLayout.LayoutParams).width = width
                // Reassigning the same params object triggers a new layout pass with the changed
                // width.
                page.layoutParams = page.layoutParams
            }
        }

        addBrand()
        val account = overview
        // Signed out, the connection card appears only while a tunnel is running, so it can still
        // be stopped; the login card always follows.
        if (account == null) {
            if (tunnelRunning()) {
                addConnection()
            }
            addLogin()
        } else {
            addAccount(account)
        }
        // Replaces the previous tree. Views from the old render are no longer attached.
        setContentView(root)
        // page is focusable in touch mode, so asking it for focus keeps focus from landing on the
        // first text field after a rebuild.
        page.requestFocus()
        root.requestApplyInsets()
        // Posted so it runs after layout has measured the new content; otherwise the saved offset
        // could be clamped to 0.
        scroll.post { scroll.scrollTo(0, restoreScroll) }
        updateControls()
    }

    /**
     * Set by addConnection and nulled at the start of render(), so they exist only when a
     * connection card is shown.
     */
    private var statusTitle: TextView? = null
    private var statusDetail: TextView? = null
    private var connectAction: android.widget.Button? = null
    private var disconnectAction: android.widget.Button? = null

    private fun addBrand() {
        page.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
            addView(ImageView(this@MainActivity).apply {
                setImageResource(R.drawable.ic_launcher)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(42), dp(42)))
            addView(label("SST VPN", 26, primary, bold = true), LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = dp(12) })
            // A plain button rather than taskButton, so diagnostics stay reachable while a job
            // runs.
            addView(button("Диагностика", false, true) { showDiagnostics() })
        }, params(0, 24))
    }

    /**
     * Builds the sign-in card in one of two modes. Without mfaToken it shows the credentials form;
     * with a token it shows one-time-code entry. The Tor mode controls and the message line follow
     * in both modes.
     */
    private fun addLogin() {
        val card = addCard()
        card.addView(
            label(if (mfaToken == null) "Вход в аккаунт" else "Подтверждение входа", 24, primary, bold = true)
        )

        if (mfaToken == null) {
            val usernameField = field("Имя пользователя", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            val passwordField = field("Пароль", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            // The text is set before the watcher is attached. The watcher then keeps
            // editableUsername in step with typing, so a re-render restores what was typed.
            usernameField.setText(editableUsername)
            usernameField.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                    editableUsername = value?.toString().orEmpty()
                }
                override fun afterTextChanged(value: Editable?) {}
            })

            // Autofill hints exist only from API 26.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                usernameField.setAutofillHints(View.AUTOFILL_HINT_USERNAME)
                passwordField.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
            }

            card.addView(usernameField, params(16, 0))
            card.addView(passwordField, params(8, 0))

            val remember = CheckBox(this).apply {
                text = "Запомнить вход"
                isChecked = rememberLogin
                setTextColor(secondary)
                // The choice takes effect at once. It is read again when a login or code check
                // starts.
                setOnCheckedChangeListener { _, value -> rememberLogin = value }
            }
            card.addView(remember, params(4, 8))

            // Validates input, then clears the password field before the request, so the password
            // does not stay on screen. The job returns (token, null) when the server asks for a
            // code, and (null, overview) when login completed.
            card.addView(taskButton("Войти", true, false) {
                val login = usernameField.text.toString().trim()
                val password = passwordField.text.toString()
                editableUsername = login
                if (login.isBlank() || password.isEmpty()) {
                    say("Введите имя пользователя и пароль.")
                    return@taskButton
                }
                passwordField.text.clear()
                // Both values are captured on the UI thread. The job body below runs on the
                // worker.
                val keep = rememberLogin
                val proxyNeedsTor = api.useTor
                work(
                    if (proxyNeedsTor) "Подключаемся к Tor и входим" else "Входим в аккаунт",
                    {
                        val challenge = api.login(login, password, keep)
                        Pair(
                            if (challenge.mfaRequired) challenge.mfaToken else null,
                            if (!challenge.mfaRequired) api.overview() else null
                        )
                    },
                    onSuccess = { (pendingToken, account) ->
                        mfaToken = pendingToken
                        restoreFailed = false
                        if (account != null) {
                            showAccount(account)
                        } else if (pendingToken.isNullOrEmpty()) {
                            say("Сервер не вернул данные для подтверждения входа.")
                        }
                    }
                )
            }, params(8, 0))

            // Shown only after a failed session restore.
            if (restoreFailed) {
                card.addView(taskButton("Восстановить сохранённый сеанс", false, false) {
                    restoreSession()
                }, params(8, 0))
            }
            // The keyboard action runs the same flow as the sign-in button, but is ignored while
            // busy. It returns true in every case, so the action is always consumed.
            passwordField.setOnEditorActionListener { _, _, _ ->
                if (!busy) {
                    val login = usernameField.text.toString().trim()
                    val password = passwordField.text.toString()
                    editableUsername = login
                    if (login.isNotBlank() && password.isNotEmpty()) {
                        passwordField.text.clear()
                        val keep = rememberLogin
                        val proxyNeedsTor = api.useTor
                        work(
                            if (proxyNeedsTor) "Подключаемся к Tor и входим" else "Входим в аккаунт",
                            {
                                val challenge = api.login(login, password, keep)
                                Pair(
                                    if (challenge.mfaRequired) challenge.mfaToken else null,
                                    if (!challenge.mfaRequired) api.overview() else null
                                )
                            },
                            onSuccess = { (pendingToken, account) ->
                                mfaToken = pendingToken
                                restoreFailed = false
                                if (account != null) showAccount(account)
                                else if (pendingToken.isNullOrEmpty()) {
                                    say("Сервер не вернул данные для подтверждения входа.")
                                }
                            }
                        )
                    } else {
                        say("Введите имя пользователя и пароль.")
                    }
                }
                true
            }
            // The button is already registered by taskButton; these three views are added by hand.
            disabledDuringWork.addAll(listOf(usernameField, passwordField, remember))
        } else {
            val codeField = field("Одноразовый код", InputType.TYPE_CLASS_NUMBER)
            card.addView(codeField, params(16, 0))
            card.addView(taskButton("Подтвердить", true, false) {
                // Without a token there is nothing to confirm, so the tap does nothing.
                val token = mfaToken ?: return@taskButton
                val code = codeField.text.toString().trim()
                // Requires exactly six ASCII digits. Only the ends are trimmed, so "12345" and
                // "123 456" are both rejected.
                if (!code.matches(Regex("[0-9]{6}"))) {
                    say("Введите шестизначный код.")
                    return@taskButton
                }
                codeField.text.clear()
                val keep = rememberLogin
                work(
                    "Проверяем код подтверждения",
                    {
                        // The server may ask for a code again; then the new token replaces the old
                        // one and the code form stays.
                        val result = api.completeMfa(token, code, keep)
                        Pair(if (result.mfaRequired) result.mfaToken else null, if (!result.mfaRequired) api.overview() else null)
                    },
                    onSuccess = { (pendingToken, account) ->
                        if (account != null) showAccount(account)
                        else {
                            mfaToken = pendingToken
                            say("Сервер запросил подтверждение повторно.")
                        }
                    }
                )
            }, params(12, 0))
            card.addView(taskButton("Назад к входу", false, false) {
                // Dropping the token returns the card to the credentials form on the next render.
                mfaToken = null
                feedback = ""
                render()
            }, params(8, 0))
            disabledDuringWork.add(codeField)
        }

        // login = true adds the longer Tor explanation under the checkbox.
        addMode(card, login = true)
        addFeedback(card)
    }

    /**
     * Lays out the signed-in screen. The order is: connection card with mode and messages,
     * subscription card, key list, add-key control, unfinished issuing operations, optional
     * history, and logout.
     */
    private fun addAccount(account: AccountOverview) {
        val connection = addConnection()
        addMode(connection, login = false)
        addFeedback(connection)

        val subscription = addCard()
        subscription.addView(
            label(account.planName ?: "Подписка не подключена", 18, primary, bold = true)
        )
        account.subscriptionEnd?.let { end ->
            val date = runCatching { LocalDate.parse(end.take(10)) }.getOrNull()
            if (date != null) {
                subscription.addView(label(
                    "Дата окончания · ${date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))}",
                    14,
                    secondary,
                    bold = false,
                ), params(5, 0))
            }
        }
        val used = bytes(account.usedBytes)
        // Without a limit only the used amount is shown, for example "1.5 КБ". With a limit it
        // reads as used out of limit.
        val usage = account.limitBytes?.let { "$used из ${bytes(it)}" } ?: used
        subscription.addView(label("Трафик за период · $usage", 14, secondary, bold = false), params(6, 0))
        // The key count line appears only when the plan sets a positive limit.
        if (account.peerLimit > 0) {
            subscription.addView(
                label("Ключи · ${account.activePeers} из ${account.peerLimit}", 14, secondary, bold = false),
                params(3, 0),
            )
        }
        account.downloadMbps?.let { download ->
            val upload = account.uploadMbps
            // A single figure is shown when upload is missing or equal to download. Download 100
            // with upload 20 gives "100 / 20", and 100 with 100 gives "100".
            val speed = if (upload != null && upload != download) "$download / $upload Мбит/с" else "$download Мбит/с"
            subscription.addView(label("Скорость тарифа · $speed", 14, secondary, bold = false), params(3, 0))
        }
        if (account.quotaBlocked) {
            subscription.addView(label("Трафик исчерпан", 14, warning, bold = false))
        }
        if (account.planName == null) {
            // Offered only when no plan is attached. feedback is set after showAccount and before
            // work()'s closing render, so the result message stays visible.
            subscription.addView(taskButton("Активировать пробный доступ", false, false) {
                work(
                    "Запрашиваем пробный доступ",
                    { Pair(api.grantTrial(), api.overview()) },
                    onSuccess = { (granted, refreshed) ->
                        showAccount(refreshed)
                        feedback = if (granted) "Пробный доступ активирован." else "Пробный доступ недоступен или уже использован."
                    }
                )
            }, params(10, 0))
        }

        val keysHeader = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        keysHeader.addView(label("Мои ключи", 20, primary, bold = true), LinearLayout.LayoutParams(0, WRAP, 1f))
        // Passes userInitiated = true to overview(), unlike the refreshes after key operations.
        keysHeader.addView(taskButton("Обновить", false, true) { refreshAccount(userInitiated = true) })
        page.addView(keysHeader, params(4, 8))

        if (account.clients.isEmpty()) {
            page.addView(
                label("Добавьте ключ, чтобы подключиться.", 14, secondary, bold = false),
                params(8, 10),
            )
        }

        account.clients.forEach { client -> showKey(client) }

        // Only servers that can issue keys and whose protocol works in the current mode, checked
        // by usable(), are offered.
        val creatable = account.servers.filter { it.canIssue && usable(it.id, it.protocol) }
        // With an inactive subscription or exhausted traffic, neither the add button nor the
        // explanation is shown.
        if (account.subscriptionActive && !account.quotaBlocked) {
            if (creatable.isNotEmpty()) {
                page.addView(taskButton("Добавить ключ", false, false) { createKey(creatable) }, params(8, 10))
            } else {
                page.addView(
                    label("Для выбранного режима сейчас нет узлов, готовых выдать ключ.", 14, secondary, bold = false),
                    params(8, 10),
                )
            }
        }

        account.pendingOperations.forEach { operation ->
            val card = addCard()
            card.addView(label(operation.name, 16, primary, bold = true))
            card.addView(label(
                "Выдача ключа ещё не завершена.",
                14,
                secondary,
                bold = false,
            ))
            val actions = LinearLayout(this)
            // The retry returns the issued client's id, which is passed as the preferred
            // selection, so the new key becomes selected when it is usable.
            actions.addView(taskButton("Повторить", false, true) {
                work(
                    "Проверяем выдачу ключа",
                    { Pair(api.retryOperation(operation.id).id, api.overview()) },
                    onSuccess = { (clientId, account) -> showAccount(account, clientId) }
                )
            }, equalButton())
            actions.addView(taskButton("Отменить", false, true) {
                confirm("Отменить выдачу?", operation.name, "Отменить выдачу") {
                    work(
                        "Отменяем выдачу",
                        {
                            api.cancelOperation(operation.id)
                            api.overview()
                        },
                        onSuccess = { refreshed -> showAccount(refreshed) }
                    )
                }
            }, equalButton())
            card.addView(actions, params(8, 0))
        }

        // A plain button, so it stays enabled during jobs. Toggling re-renders, and history keys
        // are drawn with unavailable = true, which hides their actions.
        if (account.clientHistory.isNotEmpty()) {
            page.addView(button(
                if (showHistory) "Скрыть историю ключей" else "История ключей",
                false,
                false
            ) {
                showHistory = !showHistory
                render()
            }, params(8, 0))
            if (showHistory) account.clientHistory.forEach { client -> showKey(client, unavailable = true) }
        }

        page.addView(taskButton("Выйти из аккаунта", false, false) {
            // Logout is refused while any tunnel phase is active.
            if (tunnelRunning()) {
                say("Отключите VPN перед выходом из аккаунта.")
                return@taskButton
            }
            work(
                "Завершаем сеанс",
                { api.logout() },
                onFailure = {
                    if (!api.isAuthenticated) clearAccount()
                    showError(it)
                },
                onSuccess = {
                    clearAccount()
                    feedback = "Сеанс завершён."
                }
            )
        }, params(12, 0))
    }

    /**
     * Builds the status card and stores its views for updateControls. Both buttons are added, and
     * updateControls shows exactly one of them. They are plain buttons because their enabled state
     * is computed separately.
     */
    private fun addConnection(): LinearLayout {
        val card = addCard(active = true)
        val title = label("", 25, primary, bold = true).apply {
            // The polite live region lets accessibility services announce phase changes written by
            // updateControls.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        card.addView(title)
        statusTitle = title
        val detail = label("", 14, secondary, bold = false)
        card.addView(detail, params(5, 14))
        statusDetail = detail

        val connect = button("Подключить", true, false) { connectSelected() }
        card.addView(connect, params(0, 0))
        connectAction = connect
        val disconnect = button("Отключить", false, false) { stopVpn() }
        card.addView(disconnect, params(8, 0))
        disconnectAction = disconnect
        return card
    }

    /**
     * Resets everything tied to the signed-in user, including the persisted selection. Draft
     * request ids are dropped, so a later sign-in starts new ones.
     */
    private fun clearAccount() {
        overview = null
        selectedId = null
        preferences.edit().remove("selected").apply()
        mfaToken = null
        editableUsername = ""
        restoreFailed = false
        issues.clear()
    }

    /**
     * Adds the Tor switch to a card; on the login card it also adds an explanation. Toggling
     * rebuilds the screen, because usable() and all labels depend on api.useTor.
     */
    private fun addMode(card: LinearLayout, login: Boolean) {
        val torBox = CheckBox(this).apply {
            text = if (login) "Вход и VPN через Tor" else "Через Tor"
            setTextColor(primary)
            isChecked = api.useTor
            setOnCheckedChangeListener { _, value ->
                if (busy || tunnelRunning()) return@setOnCheckedChangeListener
                preferences.edit().putBoolean("tor", value).apply()
                api.useTor = value
                // Turning Tor off stops the Tor runtime on the worker, queued behind any running
                // job.
                if (!value) worker.execute { tor.stop() }
                mfaToken = null
                // Re-running showAccount re-picks the selected key under the new usable() rules.
                overview?.let { showAccount(it) }
                feedback = if (value) "Через Tor подключаются ключи VLESS Reality узла SST." else ""
                render()
            }
        }
        card.addView(torBox, params(9, 0))
        // The tag makes updateControls disable this box while a tunnel runs, in addition to while
        // busy.
        torBox.tag = CONNECTION_SETTING_TAG
        disabledDuringWork.add(torBox)

        if (api.useTor) {
            // Offered only in Tor mode. It carries the same tag, so it is locked while a tunnel
            // runs.
            val bridge = taskButton("Настроить мост obfs4", false, true) { editBridge() }.apply {
                tag = CONNECTION_SETTING_TAG
            }
            card.addView(bridge, params(0, 0))
            // On the account screen the explanation text is left out.
            if (!login) return
            card.addView(label(
                "В режиме Tor кабинет и VLESS Reality работают через onion-сервис SST.",
                13,
                secondary,
                bold = false,
            ), params(6, 0))
        }
    }

    private fun addFeedback(card: LinearLayout) {
        val message = label("", 14, secondary, bold = false)
        card.addView(message, params(10, 0))
        // The last card built with a message line wins; updateControls writes working or feedback
        // into it.
        accountMessage = message
    }

    /**
     * Draws one key card. allowed is true only for a live key whose protocol and server work in
     * the current mode; history keys never qualify.
     */
    private fun showKey(client: VpnClient, unavailable: Boolean = false) {
        val allowed = !unavailable && client.canConnect && usable(client.serverId, client.protocol)
        val card = addCard(active = client.id == selectedId)
        card.addView(label(client.name, 17, primary, bold = true))
        label(listOfNotNull(
            protocolName(client.protocol),
            client.serverName?.takeIf(String::isNotBlank)
        ).joinToString(" · "), 13, secondary, bold = false).also { row -> card.addView(row, params(4, 0)) }

        // The first match wins. "Connected here" beats everything; then access problems reported
        // by the server; then "selected"; allowed keys otherwise show no status; the last two
        // cases explain why an active key cannot be used.
        val status = when {
            client.id == vpnStatus.clientId && vpnStatus.phase == VpnPhase.CONNECTED -> "Подключён на этом устройстве"
            // Unknown access statuses fall back to a generic "suspended" text.
            !client.canConnect -> when (client.accessStatus) {
                "quota_exceeded" -> "Лимит трафика исчерпан"
                "expired" -> "Срок действия истёк"
                "quota_blocked" -> "Лимит трафика исчерпан"
                "revoked" -> "Отозван"
                else -> "Доступ приостановлен"
            }
            allowed && client.id == selectedId -> "Выбран для подключения"
            allowed -> null
            // Reaching this branch with a supported protocol means only the onion profile check in
            // usable() failed.
            api.useTor && VpnProfileCompiler.supports(client.protocol) -> "Для режима Tor нужен ключ VLESS Reality узла SST."
            else -> "Подключение по этому протоколу пока недоступно на Android."
        }
        status?.let {
            card.addView(label(it, 13, if (client.id == selectedId) accent else secondary, bold = false), params(5, 0))
        }

        if (!unavailable) {
            val actions = LinearLayout(this)
            if (allowed && client.id != selectedId) {
                // Selecting persists the id and re-renders, so the card highlight and connect
                // button follow.
                actions.addView(taskButton("Выбрать", false, true) {
                    selectedId = client.id
                    preferences.edit().putInt("selected", client.id).apply()
                    render()
                }, equalButton())
            }
            actions.addView(taskButton("Действия", false, true) { keyActions(client) }, equalButton())
            card.addView(actions, params(7, 0))
        }
    }

    /**
     * Opens the per-key menu. Rename is always offered; copying and revoking only for keys that
     * can connect. The click handler matches on the item text, so labels and branches must stay
     * identical.
     */
    private fun keyActions(client: VpnClient) {
        val items = mutableListOf("Переименовать")
        if (client.canConnect) {
            items += "Копировать профиль"
            items += "Отозвать ключ"
        }
        AlertDialog.Builder(this)
            .setTitle(client.name)
            .setItems(items.toTypedArray()) { _, which ->
                when (items[which]) {
                    "Переименовать" -> askName("Переименовать ключ", client.name, "Сохранить") { name ->
                        work(
                            "Переименовываем ключ",
                            {
                                api.renameKey(client, name)
                                api.overview()
                            },
                            onSuccess = { refreshed -> showAccount(refreshed) }
                        )
                    }
                    "Копировать профиль" -> confirm(
                        "Копировать профиль?",
                        "Профиль даёт доступ к VPN от имени этого ключа.",
                        "Копировать",
                    ) {
                        work(
                            "Получаем профиль",
                            { api.access(client) },
                            onSuccess = { access ->
                                val clipboard = getSystemService(ClipboardManager::class.java)
                                clipboard.setPrimaryClip(ClipData.newPlainText("Профиль SST VPN", access.content).apply {
                                    // EXTRA_IS_SENSITIVE marks the clip as sensitive, so the
                                    // system can hide its content in clipboard previews.
                                    description.extras = PersistableBundle().apply {
                                        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                                    }
                                })
                                feedback = "Профиль скопирован."
                            }
                        )
                    }
                    "Отозвать ключ" -> {
                        // Revocation is refused while a tunnel runs on this key. A running tunnel
                        // with no reported key id is treated as possibly this key.
                        if (tunnelRunning() && (vpnStatus.clientId == null || vpnStatus.clientId == client.id)) {
                            say("Отключите этот ключ на устройстве перед отзывом.")
                            return@setItems
                        }
                        confirm(
                            "Отозвать ключ?",
                            "Ключ «${client.name}» потеряет доступ к VPN на всех устройствах.",
                            "Отозвать",
                        ) {
                            work(
                                "Отзываем ключ",
                                {
                                    api.revokeKey(client)
                                    api.overview()
                                },
                                onSuccess = { refreshed -> showAccount(refreshed) }
                            )
                        }
                    }
                }
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    /**
     * With one candidate server, the chooser is skipped.
     */
    private fun createKey(servers: List<VpnServer>) {
        if (servers.size == 1) {
            createKeyDraft(servers.first())
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Выберите сервер")
            .setItems(servers.map { "${protocolName(it.protocol)} · ${it.name}" }.toTypedArray()) { _, index ->
                createKeyDraft(servers[index])
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Asks for a name, then creates the key with a request id tied to the (server, name) draft.
     * Example: a timeout and a retry with the same name send the same id; a different name gets a
     * new one.
     */
    private fun createKeyDraft(server: VpnServer) {
        askName("Имя нового ключа", "Android", "Создать") { name ->
            val draft = server.id to name
            val requestId = issues.getOrPut(draft) { UUID.randomUUID().toString() }
            work(
                "Создаём ключ",
                {
                    val clientId = api.createKey(name, server, requestId).id
                    Pair(clientId, api.overview())
                },
                onFailure = { error ->
                    showError(error)
                    val status = (error as? ApiException)?.statusCode
                    if (status != null && status in 400..499 && status !in setOf(409, 429)) {
                        issues.remove(draft)
                    }
                },
                onSuccess = { (clientId, refreshed) ->
                    issues.remove(draft)
                    showAccount(refreshed, clientId)
                    feedback = "Ключ готов к подключению."
                }
            )
        }
    }

    private fun refreshAccount(userInitiated: Boolean) {
        work(
            "Обновляем аккаунт",
            { api.overview(userInitiated) },
            onSuccess = { showAccount(it) }
        )
    }

    /**
     * Stores the overview and re-picks the selection among usable keys. The preferred id wins;
     * otherwise the first usable key is taken. With usable ids 3 and 5 and a preferred id of 7,
     * key 3 is chosen. If none is usable, selectedId becomes null and the stored preference is
     * left as it was. No render happens here.
     */
    private fun showAccount(value: AccountOverview, preferredId: Int? = selectedId) {
        overview = value
        val usable = value.clients.filter { it.canConnect && usable(it.serverId, it.protocol) }
        val selected = usable.firstOrNull { it.id == preferredId } ?: usable.firstOrNull()
        selectedId = selected?.id
        selected?.id?.let { preferences.edit().putInt("selected", it).apply() }
        // Any pending code step ends once an account is shown.
        mfaToken = null
    }

    /**
     * Starts the selected key after the system VPN consent step. VpnService.prepare returns null
     * when consent is already granted, and an Intent to ask for it otherwise.
     */
    private fun connectSelected() {
        if (busy || permissionPending != null || tunnelRunning()) return
        // Re-checks the key against the current overview and mode, since either may have changed
        // since the button was drawn.
        val client = overview?.clients?.firstOrNull { it.id == selectedId && it.canConnect && usable(it.serverId, it.protocol) }
        if (client == null) {
            say("Выберите доступный ключ VPN.")
            return
        }
        val consent = VpnService.prepare(this)
        if (consent == null) startVpn(client)
        else {
            // The key is parked until onActivityResult, and the connect button is disabled
            // meanwhile.
            permissionPending = client
            updateControls()
            try {
                @Suppress("DEPRECATION")
                startActivityForResult(consent, VPN_CONSENT)
            } catch (_: ActivityNotFoundException) {
                // Without a consent screen the pending key is released; say() refreshes the
                // controls.
                permissionPending = null
                say("На устройстве недоступен системный экран разрешения VPN.")
            }
        }
    }

    private fun startVpn(client: VpnClient) {
        // The mode is read once on the UI thread. The job and the log line then agree even if the
        // setting changes mid-job.
        val useTor = api.useTor
        work(
            "Получаем профиль ${protocolName(client.protocol)}",
            {
                val access = api.access(client)
                val context = applicationContext
                if (useTor) {
                    // In Tor mode the compiled profile routes through the local Tor proxy port and
                    // credentials; otherwise it is compiled for a direct connection.
                    val port = tor.getReadyProxy(bridgeSettings.read()).port
                    VpnProfileCompiler.compile(context, access, port, tor.proxyUsername, tor.proxyPassword)
                } else {
                    VpnProfileCompiler.compile(context, access)
                }
            },
            onSuccess = { profile ->
                SstVpnService.start(this, profile)
                record("Запрошено подключение ${if (useTor) "через Tor" else "напрямую"}")
            }
        )
    }

    private fun stopVpn() {
        // A RuntimeException from the stop request is reported and logged instead of crashing the
        // screen.
        try {
            SstVpnService.stop(this)
            record("Запрошено отключение VPN")
        } catch (_: RuntimeException) {
            say("Не удалось запросить отключение. Повторите попытку.")
            record("Ошибка запроса на отключение VPN")
        }
    }

    /**
     * Applies a service status update. A phase change is logged. A full rebuild happens only when
     * the phase changed, no job is running, and either an account is shown or a tunnel started or
     * ended. All other updates patch the existing views.
     */
    private fun updateVpn(status: VpnStatus) {
        val phaseChanged = status.phase != vpnStatus.phase
        // Read before vpnStatus is replaced, because tunnelRunning() looks at vpnStatus.
        val wasRunning = tunnelRunning()
        vpnStatus = status
        if (phaseChanged) {
            record("VPN · ${phaseName(status.phase)}")
        }
        // While busy, the rebuild is left to work(), which renders on completion. On the login
        // screen, only a start or end of the tunnel adds or removes the connection card.
        if (phaseChanged && !busy && (overview != null || wasRunning != tunnelRunning())) {
            render()
        } else {
            updateControls()
        }
        updateDiagnostics()
    }

    /**
     * Patches the current tree without rebuilding it. It sets enabled flags, status texts, which
     * of connect or disconnect is shown, and the message line. It must run after any change to
     * busy, feedback, selection or vpnStatus that is not followed by render().
     */
    private fun updateControls() {
        disabledDuringWork.forEach { view ->
            view.isEnabled = !busy && !(view.tag == CONNECTION_SETTING_TAG && tunnelRunning())
        }
        val selectedClient = overview?.clients?.firstOrNull { it.id == selectedId }
        statusTitle?.text = phaseName(vpnStatus.phase)
        statusTitle?.setTextColor(if (vpnStatus.phase == VpnPhase.CONNECTED) success else primary)
        // The detail line prefers the key the tunnel reports, then the selected key. It adds the
        // service message and falls back to a hint when both are empty.
        val detailClient = overview?.clients?.firstOrNull { it.id == vpnStatus.clientId } ?: selectedClient
        val statusDetailText = listOfNotNull(
            detailClient?.let { "${it.name} · ${protocolName(it.protocol)}" },
            vpnStatus.message.ifBlank { null }
        ).joinToString("\n").ifEmpty { "Выберите ключ для этого устройства." }
        statusDetail?.text = statusDetailText

        connectAction?.apply {
            visibility = if (tunnelRunning()) View.GONE else View.VISIBLE
            text = if (api.useTor) "Подключить через Tor" else "Подключить"
            isEnabled = !busy &&
                permissionPending == null &&
                selectedClient != null &&
                selectedClient.canConnect &&
                usable(selectedClient.serverId, selectedClient.protocol)
        }
        disconnectAction?.apply {
            visibility = if (tunnelRunning()) View.VISIBLE else View.GONE
            // Disabled while stopping, so stop cannot be requested again during shutdown.
            isEnabled = vpnStatus.phase != VpnPhase.STOPPING
        }

        val message = if (busy) working else feedback
        accountMessage?.apply {
            text = message
            visibility = if (message.isBlank()) View.GONE else View.VISIBLE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
    }

    /**
     * Edits the obfs4 bridge, but not while busy or while a tunnel runs. The positive button's
     * listener is replaced after show(), so invalid input keeps the dialog open instead of
     * dismissing it.
     */
    private fun editBridge() {
        if (busy || tunnelRunning()) return
        val body = inputLayout()
        val hasBridge = bridgeSettings.hasSaved()
        body.addView(label(
            if (hasBridge) {
                "Мост сохранён. Вставьте новую строку obfs4, чтобы заменить его."
            } else {
                "Вставьте строку моста obfs4 из Tor Project."
            },
            14,
            secondary,
            bold = false,
        ))
        // Autofill is turned off and the keyboard is asked not to learn from this input.
        val bridgeField = field("Строка obfs4", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS).apply {
            setSingleLine(false)
            maxLines = 3
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        }
        body.addView(bridgeField, params(8, 0))
        val dialog = AlertDialog.Builder(this)
            .setTitle("Мост obfs4")
            .setView(body)
            .setPositiveButton("Сохранить", null)
            .setNegativeButton("Отмена", null)
            .apply {
                if (hasBridge) {
                    setNeutralButton("Отключить мост") { _, _ -> saveBridge(null) }
                }
            }
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val entered = bridgeField.text.toString().trim()
            // TorBridge.parse throwing counts as invalid; its parsed value is not used here, and
            // the trimmed text is saved.
            val isValid = runCatching { TorBridge.parse(entered) }.isSuccess
            if (!isValid) {
                bridgeField.error = "Проверьте формат строки obfs4."
                return@setOnClickListener
            }
            dialog.dismiss()
            saveBridge(entered)
        }
    }

    /**
     * Writes the bridge, or null to use ordinary entry nodes, then stops the Tor runtime. The
     * api's proxy lambda and startVpn pass the saved settings to getReadyProxy on their next call.
     */
    private fun saveBridge(bridge: String?) {
        work(
            "Сохраняем настройки Tor",
            {
                bridgeSettings.write(bridge)
                tor.stop()
            },
            onSuccess = {
                feedback = if (bridge == null) "Выбраны обычные входные узлы Tor."
                else "Мост obfs4 сохранён."
            }
        )
    }

    /**
     * Opens the diagnostics dialog and keeps references to its views, so updateDiagnostics can
     * refresh them while it is open. The dismiss listener drops those references.
     */
    private fun showDiagnostics() {
        val body = inputLayout()
        val status = label("", 15, primary, bold = true)
        body.addView(status)
        diagnosticsStatus = status
        val check = button("Проверить тоннель", false, false) {
            // Logged only when the service reports that the check request was accepted.
            if (SstVpnService.checkConnection(this)) {
                record("Запрошена проверка трафика через VPN")
                updateDiagnostics()
            }
        }
        body.addView(check, params(8, 0))
        diagnosticsCheck = check
        val debugBox = CheckBox(this).apply {
            text = "Подробный журнал"
            isChecked = debug
            setTextColor(primary)
        }
        body.addView(debugBox, params(8, 0))
        val log = label(diagnosticsReport(), 13, secondary, bold = false).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        diagnosticsLog = log
        // Toggling the detailed log changes whether work() logs job starts and successful timings;
        // the report text is rebuilt at once.
        debugBox.setOnCheckedChangeListener { _, value ->
            debug = value
            preferences.edit().putBoolean("debug", value).apply()
            log.text = diagnosticsReport()
        }
        val logScroll = ScrollView(this).apply { addView(log) }
        // The log area is 128dp high on screens shorter than 460dp and 200dp otherwise.
        val shortScreen = resources.configuration.screenHeightDp < 460
        body.addView(logScroll, LinearLayout.LayoutParams(MATCH, dp(if (shortScreen) 128 else 200)))
        AlertDialog.Builder(this)
            .setTitle("Диагностика VPN")
            .setView(body)
            .setPositiveButton("Закрыть", null)
            .setNeutralButton("Поделиться") { _, _ ->
                val share = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, diagnosticsReport())
                }
                startActivity(Intent.createChooser(share, "Журнал SST VPN"))
            }
            .setOnDismissListener {
                diagnosticsStatus = null
                diagnosticsCheck = null
                diagnosticsLog = null
            }
            .show()
        updateDiagnostics()
    }

    /**
     * Refreshes the open diagnostics dialog and returns at once when it is closed. It shows route,
     * phase, service message and the last check time, formatted as HH:mm:ss in the device time
     * zone.
     */
    private fun updateDiagnostics() {
        val statusView = diagnosticsStatus ?: return
        val status = vpnStatus
        val route = if (api.useTor) "Через Tor" else "Напрямую"
        val checkedAt = status.lastCheckedAtMs?.let {
            Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(checkTime)
        }
        statusView.text = listOfNotNull(
            "$route · ${phaseName(status.phase)}",
            status.message.ifBlank { null },
            checkedAt?.let { "Последняя проверка · $it" }
        ).joinToString("\n")
        diagnosticsCheck?.apply {
            // A traffic check is allowed only while connected or reconnecting, and not while one
            // is already running.
            isEnabled = status.phase in setOf(VpnPhase.CONNECTED, VpnPhase.RECONNECTING) &&
                !status.checkInProgress
            text = if (status.checkInProgress) "Проверяем трафик…" else "Проверить тоннель"
        }
        diagnosticsLog?.let { log ->
            val report = diagnosticsReport()
            // The text is reassigned only when the report changed. Identical updates then leave
            // any selection in the selectable log untouched.
            if (log.text.toString() != report) log.text = report
        }
    }

    private fun diagnosticsReport(): String = buildString {
        // versionName can be null; orEmpty prints nothing in that case.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        appendLine("SST VPN ${version.orEmpty()} · Android")
        appendLine("Режим ${if (api.useTor) "Tor" else "прямой"}")
        appendLine("Состояние ${phaseName(vpnStatus.phase)}")
        appendLine("Подробный журнал ${if (debug) "включён" else "выключен"}")
        appendLine()
        if (diagnostics.isEmpty()) {
            appendLine("Событий пока нет.")
        } else {
            diagnostics.forEach { appendLine(it) }
        }
    }

    /**
     * Appends a timestamped event and persists the whole log. At 120 entries the oldest is dropped
     * first, so the count stays at 120. onCreate drops lines longer than 320 characters on reload.
     */
    private fun record(event: String) {
        if (diagnostics.size >= 120) diagnostics.removeFirst()
        diagnostics.addLast("${Instant.now()} · $event")
        preferences.edit().putString("diagnostics", diagnostics.joinToString("\n")).apply()
    }

    /**
     * Runs body on the worker and hands the result to onSuccess or onFailure on the UI thread. It
     * then re-renders. A call made while another job is running is dropped without notice.
     */
    private fun <T> work(
        label: String,
        body: () -> T,
        onFailure: (Exception) -> Unit = { showError(it) },
        onSuccess: (T) -> Unit
    ) {
        if (busy) return
        working = label
        feedback = ""
        busy = true
        // The controls are disabled before the job is queued, so the same action cannot be tapped
        // twice.
        updateControls()
        if (debug) record(label)
        worker.execute {
            val start = System.nanoTime()
            // Only Exception is caught; Errors still propagate on the worker.
            val result: Result<T> = try {
                Result.success(body())
            } catch (e: Exception) {
                Result.failure(e)
            }
            val elapsedMs = (System.nanoTime() - start) / 1_000_000
            runOnUiThread {
                // Results that arrive after the activity is finishing or destroyed are discarded,
                // and busy is never reset for them.
                if (isDestroyed || isFinishing) return@runOnUiThread
                busy = false
                working = ""
                result.onFailure {
                    val error = it as? ApiException
                    // Failures are always logged with the elapsed time. The HTTP status is added
                    // only when positive, and the server error code only when it is 1–80 letters,
                    // digits or underscores. Otherwise the code is left out of the log.
                    val status = error?.statusCode?.takeIf { value -> value > 0 }?.let { value -> "HTTP $value" }
                    val code = error?.errorCode?.takeIf { value -> value.matches(Regex("[a-zA-Z0-9_]{1,80}")) }
                    val outcome = listOfNotNull(
                        "$label · ошибка за $elapsedMs мс",
                        status,
                        code,
                    ).joinToString(" · ")
                    record(outcome)
                }.onSuccess {
                    if (debug) record("$label · выполнено за $elapsedMs мс")
                }
                result
                    .onFailure { onFailure(it as Exception) }
                    .onSuccess {
                        try {
                            onSuccess(it)
                        } catch (e: Exception) {
                            showError(e)
                        }
                    }
                render()
            }
        }
    }

    /**
     * Turns an error into the feedback text. SocketTimeoutException must be tested before
     * IOException, since it is a subclass and would otherwise get the generic network message.
     */
    private fun showError(error: Exception) {
        feedback = when (error) {
            is ApiException -> error.message ?: "Запрос завершился ошибкой."
            is VpnProfileException -> error.message ?: "Не удалось прочитать профиль VPN."
            is SocketTimeoutException -> "Сервер не ответил вовремя. Повторите попытку."
            is IOException -> {
                if (api.useTor) {
                    "Не удалось открыть путь через Tor. Проверьте сеть и настройки моста."
                } else "Проверьте подключение к сети."
            }
            else -> "Операция не выполнена. Откройте диагностику и попробуйте ещё раз."
        }
        // A 401 after which the client holds no session drops the shown account, so the login
        // screen returns.
        if (error is ApiException && error.statusCode == 401 && !api.isAuthenticated) {
            overview = null
            selectedId = null
        }
        // Still holding a session but without an account means the overview could not be loaded,
        // so the restore button is offered.
        if (overview == null && api.isAuthenticated) restoreFailed = true
    }

    /**
     * Direct mode needs only a protocol the profile compiler supports. Tor mode also needs the
     * onion profile to list this server and protocol. A missing onion profile therefore blocks
     * every key in Tor mode.
     */
    private fun usable(serverId: Int, protocol: String): Boolean =
        VpnProfileCompiler.supports(protocol) &&
            (!api.useTor || onion?.supports(serverId, protocol) == true)

    private fun tunnelRunning(): Boolean = when (vpnStatus.phase) {
        VpnPhase.STARTING,
        VpnPhase.CONNECTED,
        VpnPhase.RECONNECTING,
        VpnPhase.STOPPING -> true
        VpnPhase.IDLE, VpnPhase.FAILED -> false
    }

    /**
     * Shows a message without a rebuild.
     */
    private fun say(message: String) {
        feedback = message
        updateControls()
    }

    private fun phaseName(phase: VpnPhase): String = when (phase) {
        VpnPhase.IDLE -> "VPN отключён"
        VpnPhase.STARTING -> "Подключаем VPN"
        // Only the connected text depends on the current mode.
        VpnPhase.CONNECTED -> if (api.useTor) "Подключено через Tor" else "VPN подключён"
        VpnPhase.RECONNECTING -> "Восстанавливаем VPN"
        VpnPhase.STOPPING -> "Отключаем VPN"
        VpnPhase.FAILED -> "Подключение прервано"
    }

    /**
     * Unknown protocol identifiers get a generic label instead of the raw value.
     */
    private fun protocolName(value: String): String = when (value) {
        "vless-reality" -> "VLESS Reality"
        "wireguard" -> "WireGuard"
        "amneziawg" -> "AmneziaWG"
        "shadowsocks" -> "Shadowsocks"
        "hysteria2" -> "Hysteria 2"
        else -> "Протокол VPN"
    }

    /**
     * Uses binary units with one decimal in the default locale. 512 gives "512 Б", 1536 gives "1.5
     * КБ", and 5368709120 gives "5.0 ГБ"; some locales use a comma instead of the point.
     */
    private fun bytes(value: Long): String {
        val locale = Locale.getDefault()
        return when {
            value >= 1024L * 1024 * 1024 -> "%.1f ГБ".format(locale, value / (1024.0 * 1024 * 1024))
            value >= 1024L * 1024 -> "%.1f МБ".format(locale, value / (1024.0 * 1024))
            value >= 1024L -> "%.1f КБ".format(locale, value / 1024.0)
            else -> "$value Б"
        }
    }

    /**
     * Runs confirm only when the positive button is tapped; cancelling does nothing.
     */
    private fun confirm(title: String, message: String, action: String, confirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(action) { _, _ -> confirm() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Prompts for a key name with the current value preselected, so typing replaces it. The
     * positive listener is attached after show(). Input that is blank after trimming, longer than
     * 80 characters, or contains control characters keeps the dialog open with an error.
     */
    private fun askName(title: String, value: String, positive: String, accept: (String) -> Unit) {
        val body = inputLayout()
        val input = field("Имя ключа", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).apply {
            setText(value)
            selectAll()
        }
        body.addView(input, params(0, 0))
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(body)
            .setPositiveButton(positive, null)
            .setNegativeButton("Отмена", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val text = input.text.toString().trim()
            if (text.isBlank() || text.length > 80 || text.any(Char::isISOControl)) {
                input.error = "Введите имя длиной до 80 символов."
                return@setOnClickListener
            }
            dialog.dismiss()
            accept(text)
        }
    }

    /**
     * Creates a card, appends it to the page and returns it for filling. Active cards get the
     * raised fill and brighter outline.
     */
    private fun addCard(active: Boolean = false): LinearLayout {
        val card = inputLayout(dp(16))
        card.background = rounded(if (active) elevated else surface, dp(15), if (active) outlineActive else outline)
        page.addView(card, params(0, 12))
        return card
    }

    private fun inputLayout(padding: Int = dp(20)): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding)
    }

    /**
     * Single-line field at least 52dp high; callers such as editBridge may switch it to
     * multi-line.
     */
    private fun field(hintValue: String, type: Int): EditText = EditText(this).apply {
        hint = hintValue
        setSingleLine(true)
        inputType = type
        minHeight = dp(52)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        background = rounded(canvasColor, dp(8), outline)
        setTextColor(primary)
        setHintTextColor(secondary)
    }

    private fun label(value: String, size: Int, tint: Int, bold: Boolean): TextView =
        TextView(this).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(tint)
            if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }

    /**
     * Both minWidth and minimumWidth are cleared and both minimum heights set, since TextView and
     * View each keep their own value. Disabled buttons switch to the secondary text colour through
     * the state list, and stateListAnimator = null removes the press elevation animation.
     */
    private fun button(title: String, emphasized: Boolean, small: Boolean, action: () -> Unit): android.widget.Button =
        android.widget.Button(this).apply {
            text = title
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(if (small) 8 else 12), dp(5), dp(if (small) 8 else 12), dp(5))
            stateListAnimator = null
            background = rounded(
                if (emphasized) buttonBlue else buttonDark,
                dp(8),
                if (emphasized) buttonBlue else outline,
            )
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(secondary, primary),
            ))
            textSize = if (small) 13f else 14f
            setOnClickListener { action() }
        }

    /**
     * Like button(), but registered in disabledDuringWork, so it is disabled while a job runs.
     */
    private fun taskButton(title: String, primaryButton: Boolean, small: Boolean, action: () -> Unit): android.widget.Button =
        button(title, primaryButton, small, action).also { disabledDuringWork.add(it) }

    private fun rounded(color: Int, radius: Int, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            setStroke(dp(1), stroke)
        }

    /**
     * Zero width with weight 1 splits a row evenly between its buttons.
     */
    private fun equalButton(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginEnd = dp(6) }

    private fun params(top: Int, bottom: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(MATCH, WRAP).apply {
            topMargin = dp(top)
            bottomMargin = dp(bottom)
        }

    /**
     * Rounds to the nearest pixel. At density 2.75, 20dp is 55.5 before truncation and becomes
     * 55px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        // Request code for the VPN consent screen; onActivityResult matches on it.
        private const val VPN_CONSENT = 410
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        private val checkTime = DateTimeFormatter.ofPattern("HH:mm:ss")
        private val canvasColor = 0xff0b1524.toInt()
        private val surface = 0xff112034.toInt()
        private val elevated = 0xff182c48.toInt()
        private val outline = 0xff33496a.toInt()
        private val outlineActive = 0xff5983cf.toInt()
        private val primary = 0xfff4f7fd.toInt()
        private val secondary = 0xffb6c8df.toInt()
        private val buttonDark = 0xff192b44.toInt()
        private val buttonBlue = 0xff2b57be.toInt()
        private val accent = 0xffa5c2ff.toInt()
        private val success = 0xff76e1b2.toInt()
        private val warning = 0xffffbf80.toInt()
        // Tag that marks views updateControls must also disable while a tunnel runs.
        private const val CONNECTION_SETTING_TAG = "connection-setting"
    }
}
