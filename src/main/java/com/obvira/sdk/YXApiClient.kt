/*
 * The one way the SDK talks to the platform server: a blocking JSON POST, and the same run on a
 * background thread with the result handed back on the main thread.
 */
package com.obvira.sdk

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

internal object YXApiClient {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** post 放到后台线程（服务器为 YXSDK.apiBase），结果回到主线程。 */
    fun postAsync(path: String, body: JSONObject, token: String, onDone: (Result<JSONObject>) -> Unit) {
        thread {
            val result = runCatching { post(YXSDK.apiBase, path, body, token) }
            mainHandler.post { onDone(result) }
        }
    }

    /** POST JSON 到 base+path；token 非空时带 Bearer。HTTP 出错时抛 IOException，消息取服务器的 message。 */
    fun post(base: String, path: String, body: JSONObject, token: String): JSONObject {
        val conn = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code >= 400) throw IOException(json.optString("message", "HTTP $code"))
            return json
        } finally {
            conn.disconnect()
        }
    }
}
