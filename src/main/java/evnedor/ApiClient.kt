package evnedor

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obvira.sdk.YXApiClient
import com.obvira.sdk.YXSDK
import java.util.function.Consumer
import kotlin.concurrent.thread
import org.json.JSONObject

/** 游戏自己的服务端接口，与 SDK 共用 YXApiClient 与 apiBase。 */
object ApiClient {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 上报玩家信息（POST /api/user/report），后台线程请求，回调在主线程。 */
    @JvmStatic
    fun reportUserInfo(context: Context, uid: String, nickname: String, email: String,
                       onSuccess: Consumer<JSONObject>, onError: Consumer<String>) {
        val body = JSONObject().put("uid", uid).put("nickname", nickname).put("email", email)
        thread {
            try {
                val response = YXApiClient.post(YXSDK.apiBase, "/api/user/report", body, YXSDK.accessToken)
                mainHandler.post { onSuccess.accept(response) }
            } catch (e: Exception) {
                mainHandler.post { onError.accept(e.message ?: e.toString()) }
            }
        }
    }
}
