/*
 * The pay screen: creates the order on the server from the extra "yx_pay_params" and loads its
 * cashier page (pay_url) in a WebView. When the player leaves the page (back), it asks the server
 * for the order's status and hands it to YXSDK.notifyPayResult. A failed request goes to the pay
 * callback's onError.
 */
package com.obvira.sdk

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class YXPayWebViewActivity : Activity() {
    private lateinit var web: WebView
    private var orderId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()   // 收银台内的跳转留在本页
        setContentView(web)

        val params = JSONObject(intent.getStringExtra("yx_pay_params") ?: "{}").put("game_id", YXSDK.gameId)
        request("/api/sdk/pay/create", params) { r ->
            orderId = r.getString("order_id")
            web.loadUrl(r.getString("pay_url"))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 订单还没建好就离开：视为取消
        val id = orderId ?: run { YXSDK.payCallback?.onError("用户取消"); finish(); return }
        request("/api/sdk/pay/query", JSONObject().put("order_id", id)) { r ->
            YXSDK.notifyPayResult(id, r.optString("status"))
            finish()
        }
    }

    /** 失败交给支付回调的 onError 并关闭页面。 */
    private fun request(path: String, body: JSONObject, onOk: (JSONObject) -> Unit) {
        YXApiClient.postAsync(path, body, YXSDK.accessToken) { result ->
            result.onSuccess(onOk).onFailure { e ->
                YXSDK.payCallback?.onError(e.message ?: "支付失败")
                finish()
            }
        }
    }
}
