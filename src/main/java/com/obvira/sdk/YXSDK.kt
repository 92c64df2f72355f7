/*
 * Entry point for the game SDK: it stores the game id, server base and logged-in session, and
 * launches the login, register and payment screens. A successful login goes through onAuthSuccess,
 * which saves the token, posts a launch event and starts a main-thread heartbeat chain. Payment
 * either opens the WebView directly or first collects a phone number in a code-built dialog. All
 * event posts read accessToken and do nothing without it, so init must run first and a login must
 * succeed before any events are sent.
 */
package com.obvira.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import kotlin.concurrent.thread
import org.json.JSONObject

object YXSDK {
    private const val HEARTBEAT_INTERVAL_MS = 120_000L   // 心跳间隔：2 分钟发一次
    private const val HEARTBEAT_RETRY_DELAY_MS = 30_000L // 心跳失败后的重试间隔

    internal var apiBase: String = "https://api.gamesdk.example"
    /**
     * Stays 0 until init succeeds; both init overloads reject values that are 0 or less.
     */
    internal var gameId: Long = 0
    /**
     * Makes the lifecycle callback register only once, however many times init is called.
     */
    private var lifecycleBound = false
    /**
     * Allows at most one retry to be queued; cleared when the retry runs or when stopHeartbeat
     * runs.
     */
    private var heartbeatRetryPending = false

    /** 当前登录用户 id（未登录为 0）。 */
    var userId: Long = 0          // 登录成功后填充
        private set
    /** 当前 access-token。未登录为空。 */
    internal var accessToken: String = ""  // 登录成功后填充

    // 登录/注册的回调。由 login()/register() 设置，登录成功后由 onAuthSuccess 触发。
    internal var loginCallback: YXLoginCallback? = null
    /**
     * Only one pay callback is held at a time, so a newer pay() call replaces the previous
     * caller's callback.
     */
    internal var payCallback: YXPayCallback? = null

    // 主线程 Handler：心跳定时与事件上报结果回调都在主线程执行。
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * Posts itself again after every send, so one chain sends a heartbeat every 2 minutes until
     * the token becomes empty or stopHeartbeat removes it.
     */
    private val heartbeatTask = object : Runnable {
        override fun run() {
            if (accessToken.isEmpty()) return   // 没登录就不发，悄悄让链停
            sendHeartbeatNow()
            heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * Sends one extra heartbeat only; the 2-minute chain keeps its own schedule whether or not
     * this retry succeeds.
     */
    private val heartbeatRetryTask = Runnable {
        heartbeatRetryPending = false
        if (accessToken.isNotEmpty()) sendHeartbeatNow()
    }

    /** init(context, gameId)；不带 apiBase 时使用 SDK 默认服务器。 */
    fun init(context: Context, gameId: Long, apiBase: String? = null) {
        // require throws IllegalArgumentException, so a gameId of 0 or less stops init before any
        // state is changed.
        require(gameId > 0) { "YXSDK.init: gameId 必填" }
        this.gameId = gameId
        // A null or empty apiBase keeps whatever base is already set.
        if (!apiBase.isNullOrEmpty()) this.apiBase = apiBase
        bindForegroundHook(context)
    }

    /**
     * 极简入口：只传 context，gameId 与 host 从资源 R.integer.yxsdk_game_id /
     * R.string.yxsdk_host 读取；host 为空时使用默认服务器。
     */
    fun init(context: Context) {
        val res = context.applicationContext.resources
        // Both values come from resources, so a missing or zero game id fails here in the same way
        // as the explicit overload.
        val gid = res.getInteger(R.integer.yxsdk_game_id).toLong()
        val host = res.getString(R.string.yxsdk_host)
        require(gid > 0) { "yxsdk_config.xml: yxsdk_game_id 必填" }
        this.gameId = gid
        if (host.isNotEmpty()) apiBase = host
        bindForegroundHook(context)
    }

    fun login(activity: Activity, callback: YXLoginCallback) {
        loginCallback = callback
        activity.startActivity(Intent(activity, YXLoginActivity::class.java))
    }

    fun register(activity: Activity, callback: YXLoginCallback) {
        loginCallback = callback
        activity.startActivity(Intent(activity, YXRegisterActivity::class.java))
    }

    /**
     * 唤起充值。未登录时直接回调错误；params 未带手机号时先弹窗让玩家填写。
     */
    fun pay(activity: Activity, params: YXPayParams, callback: YXPayCallback) {
        // The error callback fires before payCallback is stored, so it never replaces a pending
        // pay callback.
        if (accessToken.isEmpty()) { callback.onError("请先登录"); return }
        payCallback = callback

        // 玩家尚未输入手机号 → 弹对话框收集（带国家下拉 + 手机号输入）。
        if (params.phone.isEmpty()) {
            // Only the dialog's confirm path launches payment; cancelling reports "用户取消" through
            // payCallback.
            showPayConfirm(activity, params) { p -> launchPay(activity, p) }
            return
        }
        launchPay(activity, params)
    }

    private fun launchPay(activity: Activity, params: YXPayParams) {
        // 支付参数以 JSON 形式交给支付 WebView 页面
        val intent = Intent(activity, YXPayWebViewActivity::class.java)
        // The params go across as a JSON string under this key, which the pay activity has to read
        // back.
        intent.putExtra("yx_pay_params", params.toJson().toString())
        activity.startActivity(intent)
    }

    /**
     * 支付前确认弹窗。显示商品 + 金额 + 收集玩家手机号。
     * 控件全部用代码构建：国家下拉(ListPopupWindow)、输入框(YXUi.styleField)、按钮(YXUi.primaryButton)。
     */
    private fun showPayConfirm(activity: Activity, params: YXPayParams, onConfirm: (YXPayParams) -> Unit) {
        val ctx: Context = activity
        val dp = { v: Float -> YXUi.dp(ctx, v) }

        val root = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(20f), dp(20f), dp(20f), dp(16f))
        }

        // —— 订单信息卡（淡灰圆角底）——
        val info = android.widget.TextView(ctx).apply {
            text = "商品：${params.productName.ifEmpty { params.productId }}\n金额：${params.amount}"
            setTextColor(Color.rgb(17, 24, 39)); textSize = 15f
            setLineSpacing(dp(5f).toFloat(), 1f)
            setPadding(dp(14f), dp(14f), dp(14f), dp(14f))
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.rgb(248, 250, 252))
                cornerRadius = dp(8f).toFloat()
                setStroke(dp(1f), Color.rgb(226, 232, 240))
            }
        }

        // —— 标签 ——
        val lbl = android.widget.TextView(ctx).apply {
            text = "付款人手机号"
            textSize = 13f; setTextColor(Color.rgb(71, 85, 105))
            setPadding(0, dp(14f), 0, dp(6f))
        }

        // 国家下拉——选择项保存在 selectedIndex。
        val dialog: android.app.AlertDialog  // 下方按钮点击回调里会引用
        // Indexes PHONE_COUNTRIES and starts at 0, matching the label shown first; the popup's
        // item click updates both.
        var selectedIndex = 0
        val spinner = android.widget.TextView(ctx).apply {
            text = PHONE_COUNTRIES[0].first; textSize = 14f; setTextColor(Color.BLACK)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10f), 0, dp(12f), 0)
            minHeight = dp(44f)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE); cornerRadius = dp(8f).toFloat()
                setStroke(dp(1f), Color.rgb(203, 213, 225))
            }
            isClickable = true; isFocusable = true
        }
        val phone = android.widget.EditText(ctx).apply {
            hint = "请输入手机号码"; inputType = InputType.TYPE_CLASS_PHONE
            YXUi.styleField(this)   // 统一主题化(去下划线 + 代码背景)
        }
        spinner.layoutParams = android.widget.LinearLayout.LayoutParams(dp(120f), dp(44f))
        phone.layoutParams = android.widget.LinearLayout.LayoutParams(0, dp(44f), 1f).apply {
            leftMargin = dp(8f)
        }
        val row = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(spinner); addView(phone)
        }
        spinner.setOnClickListener {
            val popup = android.widget.ListPopupWindow(ctx)
            popup.anchorView = spinner
            popup.setAdapter(android.widget.ArrayAdapter(
                ctx, android.R.layout.simple_list_item_1,
                PHONE_COUNTRIES.map { it.first }))
            popup.width = dp(220f)
            // pos comes from an adapter built from PHONE_COUNTRIES, so it is always a valid index
            // into that list.
            popup.setOnItemClickListener { _, _, pos, _ ->
                selectedIndex = pos; spinner.text = PHONE_COUNTRIES[pos].first; popup.dismiss()
            }
            popup.show()
        }

        // —— 隐私/姓名提示 ——
        val tip = android.widget.TextView(ctx).apply {
            text = "付款人姓名/邮箱自动使用平台账号信息"
            textSize = 12f; setTextColor(Color.rgb(148, 163, 184))
            setPadding(0, dp(8f), 0, 0)
        }
        // —— 校验提示（内联显示）——
        val error = android.widget.TextView(ctx).apply {
            setTextColor(Color.rgb(220, 38, 38)); textSize = 13f
            minHeight = dp(18f)
            setPadding(0, dp(6f), 0, 0)
        }

        // —— 底部操作（并列双按钮）——
        val btnRow = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(16f), 0, 0)
        }
        val cancel = android.widget.Button(ctx).apply {
            text = "取消"; isAllCaps = false; stateListAnimator = null
            setTextColor(Color.rgb(71, 85, 105)); textSize = 15f
            minHeight = dp(44f)
            background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.WHITE); cornerRadius = dp(8f).toFloat()
                setStroke(dp(1f), Color.rgb(226, 232, 240))
            }
        }
        val ok = YXUi.primaryButton(ctx, "确认支付")
        btnRow.addView(cancel, android.widget.LinearLayout.LayoutParams(0, dp(44f), 1f))
        btnRow.addView(ok, android.widget.LinearLayout.LayoutParams(0, dp(44f), 1f).apply {
            leftMargin = dp(10f)
        })

        root.addView(info); root.addView(lbl); root.addView(row)
        root.addView(tip); root.addView(error); root.addView(btnRow)

        // With setCancelable(false), back and outside taps do nothing, so the two buttons are the
        // only ways to close the dialog.
        dialog = android.app.AlertDialog.Builder(ctx)
            .setView(root).setCancelable(false).create()
        // 白色窗口背景：替换系统对话框的默认底托
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.WHITE))
        dialog.show()

        cancel.setOnClickListener {
            dialog.dismiss()
            payCallback?.onError("用户取消")
        }
        ok.setOnClickListener {
            // Everything except digits is removed, so "138-0013 8000" becomes "13800138000" (11
            // digits).
            val local = phone.text.toString().filter { it.isDigit() }
            if (local.isEmpty()) {
                error.text = "请填写手机号码"; phone.requestFocus(); return@setOnClickListener
            }
            // Counts digits only, so spaces and dashes typed by the player do not affect whether 6
            // to 15 digits were entered.
            if (local.length !in 6..15) {
                error.text = "请输入正确的手机号码"; phone.requestFocus(); return@setOnClickListener
            }
            dialog.dismiss()
            // 国家区号前缀 + 本地号码，作为付款人手机号。
            val country = PHONE_COUNTRIES[selectedIndex]
            // The prefix is simply put in front of the local digits, with no separator added here.
            val full = "${country.second}$local"
            onConfirm(params.copy(phone = full))
        }
    }

    /**
     * 系统事件上报（/api/sdk/event_post）。
     *   event_type: 1=启动 2=退出 3=在线(心跳) 4=上报游戏信息
     * 启动/退出/心跳无需游戏侧填字段；4 见 reportRole()。
     */
    private fun eventPost(eventType: Int, body: JSONObject? = null, onDone: (Boolean) -> Unit = {}) {
        // The token is captured before the thread starts, so a logout that follows cannot change
        // the token used for this request.
        val token = accessToken
        if (token.isEmpty()) { onDone(false); return }
        // game_id and event_type are written onto the caller's body, replacing any keys already
        // there with those names.
        val payload = (body ?: JSONObject())
            .put("game_id", gameId)
            .put("event_type", eventType)
        // The network call runs on a new background thread; any exception is turned into false, so
        // callers only ever receive a boolean.
        thread {
            val ok = try {
                YXApiClient.post(apiBase, "/api/sdk/event_post", payload, token); true
            } catch (_: Exception) { false }
            // onDone runs on the main looper, so heartbeat callbacks can change the retry flag
            // without crossing threads.
            heartbeatHandler.post { onDone(ok) }
        }
    }

    /** 立刻发一次心跳（含失败重试调度）。 */
    private fun sendHeartbeatNow() {
        // A failed heartbeat queues one retry after 30 s, but only while still logged in and only
        // if no retry is already queued.
        eventPost(3) { ok ->
            if (!ok && accessToken.isNotEmpty() && !heartbeatRetryPending) {
                heartbeatRetryPending = true
                heartbeatHandler.postDelayed(heartbeatRetryTask, HEARTBEAT_RETRY_DELAY_MS)
            }
        }
    }

    /** 登录成功后启动心跳链，之后每 2 分钟发一次。 */
    private fun startHeartbeat() {
        // Removes any existing chain first, so a second login does not run two heartbeat loops;
        // the first send comes after 2 minutes, not right away.
        stopHeartbeat()
        heartbeatHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL_MS)
    }

    private fun stopHeartbeat() {
        heartbeatHandler.removeCallbacks(heartbeatTask)
        heartbeatHandler.removeCallbacks(heartbeatRetryTask)
        heartbeatRetryPending = false
    }

    /** 注册前后台切换回调：第一个 activity started 且已登录时立刻发心跳。 */
    private fun bindForegroundHook(context: Context) {
        if (lifecycleBound) return
        lifecycleBound = true
        // If the application context is not an Application, no hook is registered.
        val app = context.applicationContext as? Application ?: return
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var started = 0
            override fun onActivityStarted(activity: Activity) {
                // The count goes from 0 to 1 only when the app comes back to the foreground, so
                // this sends just one heartbeat per return and skips it while logged out.
                if (started++ == 0 && accessToken.isNotEmpty()) sendHeartbeatNow()
            }
            // Never lets the count go below 0, even if a stop arrives without a matching start.
            override fun onActivityStopped(activity: Activity) { if (started > 0) started-- }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /**
     * 上报游戏信息（event_type=4）。roleId / serverId / serverName 可省略，默认空串。
     */
    fun reportRole(roleName: String, roleLevel: String, roleId: String = "", serverId: String = "", serverName: String = "") {
        // Failures are ignored; without a token, eventPost returns false and sends nothing.
        eventPost(4, JSONObject()
            .put("role_id", roleId).put("role_name", roleName).put("role_level", roleLevel)
            .put("server_id", serverId).put("server_name", serverName))
        // 不抛异常：上报失败不应阻塞游戏流程
    }

    /** 主动登出：发 logout 事件（event_type=2）+ 停心跳 + 清本地状态。供游戏"切号 / 退回登录界面"流程调用。 */
    fun logout() {
        // This must run before the token is cleared, because eventPost reads accessToken
        // synchronously and skips the send when it is empty.
        eventPost(2)   // 静默发送，不 block UI
        stopHeartbeat()
        userId = 0
        accessToken = ""
    }

    internal fun onAuthSuccess(userId: Long, code: String, token: String) {
        this.userId = userId
        // The token has to be set before eventPost(1) and startHeartbeat, since both check
        // accessToken.
        this.accessToken = token
        // 登录成功 = 启动事件（event_type=1） + 进入在线（启动心跳）。
        eventPost(1)
        startHeartbeat()
        // The login callback fires last, after the session and heartbeat are set up; a null
        // callback is skipped.
        loginCallback?.onSuccess(YXLoginResult(userId, code))
    }

    /**
     * The result goes to whichever callback the latest pay() call stored.
     */
    internal fun notifyPayResult(orderId: String, status: String) {
        payCallback?.onResult(YXPayResult(orderId, status))
    }
}
