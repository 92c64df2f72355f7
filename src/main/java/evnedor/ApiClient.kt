/*
 * Sends the player's uid, nickname and email to the game server's user report path through
 * YXApiClient.postAsync, using YXSDK's access token and server base, and hands either the reply
 * JSON or an error text to the Java Consumers on the main thread.
 */
package evnedor

import android.content.Context
import com.obvira.sdk.YXApiClient
import com.obvira.sdk.YXSDK
import java.util.function.Consumer
import org.json.JSONObject

/** 游戏自己的服务端接口，与 SDK 共用 YXApiClient 与 apiBase。 */
object ApiClient {
    /** 上报玩家信息（POST /api/user/report），后台线程请求，回调在主线程。 */
    @JvmStatic
    fun reportUserInfo(context: Context, uid: String, nickname: String, email: String,
                       onSuccess: Consumer<JSONObject>, onError: Consumer<String>) {
        val body = JSONObject().put("uid", uid).put("nickname", nickname).put("email", email)
        YXApiClient.postAsync("/api/user/report", body, YXSDK.accessToken) { result ->
            result.onSuccess { onSuccess.accept(it) }.onFailure { e -> onError.accept(e.message ?: e.toString()) }
        }
    }
}
