/*
 * The login screen, built in code: account and password, a login button and a register button that
 * opens the register screen in its place. A login the server accepts goes through
 * YXSDK.onAuthSuccess; a refused one shows the server's message and reaches the login callback's
 * onError; back reaches onCancel. YXRegisterActivity is the same screen posting to register.
 */
package com.obvira.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * The same class builds the register screen: YXRegisterActivity only overrides actionText and
 * apiPath, and onCreate reads both after construction, so its title, button label, failure text
 * and request path all come from the subclass.
 */
open class YXLoginActivity : Activity() {
    protected open val actionText = "登录"
    protected open val apiPath = "/api/sdk/login"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels with this activity's screen density through YXUi.dp.
        val dp = { v: Float -> YXUi.dp(this, v) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24f), dp(32f), dp(24f), dp(24f))
            setBackgroundColor(Color.WHITE)
        }
        val title = TextView(this).apply {
            text = "账号$actionText"; textSize = 20f; setTextColor(Color.rgb(17, 24, 39))
            setPadding(0, 0, 0, dp(16f))
        }
        val account = EditText(this).apply {
            hint = "账号"; inputType = InputType.TYPE_CLASS_TEXT
            YXUi.styleField(this)
        }
        val password = EditText(this).apply {
            hint = "密码"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            YXUi.styleField(this)
        }
        // —— 校验/服务器错误提示（内联显示）——
        val error = TextView(this).apply {
            setTextColor(Color.rgb(220, 38, 38)); textSize = 13f
            minHeight = dp(18f)
            setPadding(0, dp(6f), 0, dp(6f))
        }
        val submit = YXUi.primaryButton(this, actionText)
        submit.setOnClickListener {
            // The account is trimmed but the password is sent exactly as typed, so an account of
            // only spaces is refused here while a password of only spaces goes to the server.
            val acc = account.text.toString().trim()
            val pwd = password.text.toString()
            if (acc.isEmpty() || pwd.isEmpty()) { error.text = "请输入账号和密码"; return@setOnClickListener }
            // Clears the last message before the request; on success the screen closes, so nothing
            // is shown again.
            error.text = ""
            submit(acc, pwd) { message -> error.text = message }
        }

        root.addView(title)
        // -1 is MATCH_PARENT, so each field spans the width at a fixed 44dp height.
        root.addView(account, LinearLayout.LayoutParams(-1, dp(44f)))
        root.addView(password, LinearLayout.LayoutParams(-1, dp(44f)).apply { topMargin = dp(10f) })
        root.addView(error)
        root.addView(submit, LinearLayout.LayoutParams(-1, dp(44f)))
        // 新玩家没有账号：注册页替换登录页
        if (this !is YXRegisterActivity) {
            val register = YXUi.primaryButton(this, "注册")
            register.setOnClickListener {
                startActivity(Intent(this, YXRegisterActivity::class.java))
                // Finishing here makes the register screen take the login screen's place rather
                // than stack above it.
                finish()
            }
            root.addView(register, LinearLayout.LayoutParams(-1, dp(44f)).apply { topMargin = dp(10f) })
        }
        setContentView(root)
    }

    /** 成功交给 YXSDK.onAuthSuccess 并关闭；失败显示服务器的提示并回调 onError。 */
    private fun submit(account: String, password: String, onFail: (String) -> Unit) {
        // The empty token makes YXApiClient.post send no Authorization header.
        val body = JSONObject().put("game_id", YXSDK.gameId).put("account", account).put("password", password)
        // postAsync hands the result back on the main thread, so the views can be changed
        // directly.
        YXApiClient.postAsync(apiPath, body, "") { result ->
            result.onSuccess { r ->
                YXSDK.onAuthSuccess(r.getLong("user_id"), r.getString("code"), r.getString("access_token"))
                finish()
            }.onFailure { e ->
                val message = e.message ?: "${actionText}失败"
                onFail(message)
                // The screen stays open after a failure, so the player can try again; with no
                // callback set, nothing is reported.
                YXSDK.loginCallback?.onError(message)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Cancel is reported before super closes the screen, and the register screen inherits this
        // too.
        YXSDK.loginCallback?.onCancel()
        super.onBackPressed()
    }
}

/** 注册页：与登录页相同，提交到 /api/sdk/register。 */
class YXRegisterActivity : YXLoginActivity() {
    override val actionText = "注册"
    override val apiPath = "/api/sdk/register"
}
