/*
 * Static entry points that the JavaScript game layer calls to reach native Android features, with
 * results returned through ExportJavaFunction.CallBackToJS. Each callback is keyed by a method
 * name such as "pay" or "getUserVo" and carries a JSON string, except the clipboard reply, which
 * sends raw text. Most methods post their work to m_Handler so that SDK, activity, splash and
 * callback calls run on the main thread. The payment path runs pay, then the SDK callback, then
 * payResult, then the "pay" callback to JS. All state is static and shared: mMainActivity must be
 * assigned before any method that dereferences it.
 */
package evnedor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.obvira.sdk.YXPayCallback;
import com.obvira.sdk.YXPayParams;
import com.obvira.sdk.YXPayResult;
import com.obvira.sdk.YXSDK;

import java.util.UUID;

import layaair.game.Market.GameEngine;
import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//用于js调用native
public class JSBridge {
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread whatever
     * thread the engine called from, and callbacks reach JS in posting order.
     */
    public static Handler m_Handler = new Handler(Looper.getMainLooper());


    /**
     * Only the debug-log methods and the toast check in adminComparativeFail test this for null;
     * every other use dereferences it directly, so it must be set before JS calls them.
     */
    static public MainActivity mMainActivity = null;

    //sdk登出回调js
    public static void SdkLoginOut()
    {
        System.out.println("java Bridge------sdk login out init register");
        // Logs out of the SDK first, then posts the notice, so JS hears about the logout only
        // after this call has returned.
        YXSDK.INSTANCE.logout();
        SdkLoginOutSendtoJs();
    }

    /**
     * Always reports {"result":1} under the callback name "SdkLoginOut"; there is no failure value
     * on this path.
     */
    public static void SdkLoginOutSendtoJs()
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("result",1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ExportJavaFunction.CallBackToJS(JSBridge.class, "SdkLoginOut", data.toString());
            }
        });
    }

    //支付接口
    public static void pay(String data)
    {
        // Every field is read with getString, so any missing key raises JSONException and the
        // request ends at once with payResult(2), never reaching the SDK; numeric JSON values come
        // back in their string form.
        String productName;
        String productId;
        String productPrice;
        String productNumber;
        String productDesc;
        String extra;
        String roleId;
        String rolename;
        String roleLevel;
        String serverId;
        String servername;

        try {
            JSONObject data_ = new JSONObject(data);
            productName = data_.getString("productName");
            // The JS key is "id", and its value becomes the suffix of the fixed SDK product
            // prefix, e.g. id "6" becomes "com.moyu.game.yb6".
            productId = data_.getString("id");
            productPrice = data_.getString("productPrice");
            productNumber = data_.getString("productNumber");
            productDesc = data_.getString("productDesc");
            extra = data_.getString("extra");
            roleId = data_.getString("roleId");
            rolename = data_.getString("rolename");
            roleLevel = data_.getString("roleLevel");
            serverId = data_.getString("serverId");
            servername = data_.getString("servername");


        } catch (JSONException e) {
            e.printStackTrace();
            payResult(2);  // JSON解析错误
            return;
        }
        // 构建商品ID
        String productId2 = "com.moyu.game.yb"+productId;

        // 打印接收到的数据(调试用)
        DebugLogWindow.log("JSBridge", "收到支付请求: id=" + productId + " productId=" + productId2 + " price=" + productPrice + " extra=" + extra);

        // Price parsing and the SDK call run inside this runnable; a price such as "6元" makes
        // parseDouble throw NumberFormatException, which the catch below turns into failure 2.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty price string becomes 0 instead of failing, while "6.00" parses to 6.0.
                try {
                    // 将金额字符串转换为double
                    double price = productPrice.isEmpty() ? 0 : Double.parseDouble(productPrice);

                    // 生成订单ID
                    String orderID = UUID.randomUUID().toString();

                    // A new random UUID is the order ID on each call, so retrying the same product
                    // produces a different order; the three empty strings fill positional
                    // parameters that this bridge sends blank.
                    YXPayParams payParams = new YXPayParams(
                            productId2,        // 商品ID
                            productName,       // 商品名称  
                            price,             // 金额
                            orderID,           // 订单ID
                            "",
                            "",
                            "",
                            roleId,            // 角色ID
                            rolename,          // 角色名称
                            roleLevel,         // 角色等级
                            serverId,          // 服务器ID
                            servername,        // 服务器名称
                            extra              // 扩展信息
                    );

                    // The SDK answers asynchronously through either onResult or onError, and both
                    // paths end in payResult, so JS always receives exactly one "pay" callback per
                    // SDK answer.
                    YXSDK.INSTANCE.pay(mMainActivity, payParams, new YXPayCallback() {
                        @Override
                        public void onResult(YXPayResult result) {
                            // Only the statuses "completed" and "paid" count as success; any other
                            // status, e.g. "pending", or a null status (equals on the literal
                            // tolerates null), maps to 2.
                            int resultCode = "completed".equals(result.getStatus()) || "paid".equals(result.getStatus()) ? 1 : 2;
                            DebugLogWindow.log("JSBridge", "支付结果 orderId=" + result.getOrderId() + " status=" + result.getStatus());
                            payResult(resultCode);
                        }

                        @Override
                        public void onError(String errorMsg) {
                            DebugLogWindow.log("JSBridge", "[ERR] 支付失败: " + errorMsg);
                            payResult(2);
                        }
                    });
                } catch (Exception e) {
                    DebugLogWindow.log("JSBridge", "[ERR] 支付参数异常: " + e.getMessage());
                    payResult(2);
                }
            }
        });
    }

    /**
     * Single exit for payment outcomes, sending {"result":1} or {"result":2}; because it posts, JS
     * receives the result after the current main-thread task finishes, even when called from
     * inside a posted runnable.
     */
    public static void payResult(int result)
    {
        // 支付结果 result: 1=成功, 2=失败
        DebugLogWindow.log("JSBridge", "→ payResult(" + result + ") " + (result == 1 ? "成功" : "失败"));
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data_ = new JSONObject();
                try {
                    data_.put("result",result);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ExportJavaFunction.CallBackToJS(JSBridge.class, "pay", data_.toString());
            }
        });
    }

    /**
     * 控制调试日志显示
     */
    public static void showDebugLog() {
        // Posted, and guarded on both the activity and its window, so calling before either exists
        // does nothing.
        m_Handler.post(() -> {
            if (mMainActivity != null && mMainActivity.debugLogWindow != null) {
                mMainActivity.debugLogWindow.show();
            }
        });
    }

    public static void hideDebugLog() {
        m_Handler.post(() -> {
            if (mMainActivity != null && mMainActivity.debugLogWindow != null) {
                mMainActivity.debugLogWindow.hide();
            }
        });
    }

    public static void toggleDebugLog() {
        m_Handler.post(() -> {
            if (mMainActivity != null && mMainActivity.debugLogWindow != null) {
                mMainActivity.debugLogWindow.toggle();
            }
        });
    }

    /**
     * Reads the id, token and name from the activity's userInfoVo at the moment the runnable runs,
     * so that object must already be filled; the reply uses the callback name "getUserVo".
     */
    public static void sendUserVoToJs()
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {

                    data.put("userid",mMainActivity.userInfoVo.getUserId());
                    data.put("token",mMainActivity.userInfoVo.getIdToken());
                    data.put("userName",mMainActivity.userInfoVo.getUserName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ExportJavaFunction.CallBackToJS(JSBridge.class, "getUserVo", data.toString());
            }
        });
    }




    public static void getUserVo(String data)
    {
    }
    public static void adminComparativeFail()
    {
        System.out.println("游戏toke较验失败重新初始化sdk");
        // Unlike most methods here, this one is not posted to m_Handler; the toast appears only
        // while the activity is alive, and initSDK runs on the calling thread.
        if (mMainActivity != null && !mMainActivity.isFinishing() && !mMainActivity.isDestroyed()) {
            Toast.makeText(mMainActivity, "游戏toke较验失败重新初始化sdk", Toast.LENGTH_SHORT).show();
        }
        mMainActivity.initSDK();
    }

    public static void createRole(String data)
    {
        String roleId="";
        String rolename="";
        String roleLevel="";
        String serverId="";
        String servername="";

        // If parsing stops at a missing key, the fields read before it keep their values and the
        // rest stay "", and reportRole is still called with them.
        try {
            JSONObject data_ = new JSONObject(data);
            roleId = data_.getString("roleId");//角色ID
            rolename = data_.getString("rolename");//角色名称
            roleLevel = data_.getString("roleLevel");//角色等级
            serverId = data_.getString("serverId");//区服id
            servername = data_.getString("servername");//区服名称

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The argument order differs from the JSON order: name and level come before the role ID.
        YXSDK.INSTANCE.reportRole(
                rolename,      // 角色名称
                roleLevel,     // 角色等级
                roleId,        // 角色ID
                serverId,      // 服务器ID
                servername     // 服务器名称
        );
        System.out.println("send creat role"+data);

    }
    /**
     * Same parse-and-report flow as createRole, but without a log line; the reportRole call
     * carries no event type, so it is identical for creation, login and level change.
     */
    public static void roleLogin(String data)
    {
        String roleId="";
        String rolename="";
        String roleLevel="";
        String serverId="";
        String servername="";
        try {
            JSONObject data_ = new JSONObject(data);
            roleId = data_.getString("roleId");//角色ID
            rolename = data_.getString("rolename");//角色名称
            roleLevel = data_.getString("roleLevel");//角色等级
            serverId = data_.getString("serverId");//区服id
            servername = data_.getString("servername");//区服名称

        } catch (JSONException e) {
            e.printStackTrace();
        }
        YXSDK.INSTANCE.reportRole(
                rolename,      // 角色名称
                roleLevel,     // 角色等级
                roleId,        // 角色ID
                serverId,      // 服务器ID
                servername     // 服务器名称
        );
    }
    /**
     * The same reportRole call again, made when the level changes; the payload must carry all five
     * keys for a full report.
     */
    public static void updateLevel(String data)
    {
        String roleId="";
        String rolename="";
        String roleLevel="";
        String serverId="";
        String servername="";
        try {
            JSONObject data_ = new JSONObject(data);
            roleId = data_.getString("roleId");//角色ID
            rolename = data_.getString("rolename");//角色名称
            roleLevel = data_.getString("roleLevel");//角色等级
            serverId = data_.getString("serverId");//区服id
            servername = data_.getString("servername");//区服名称

        } catch (JSONException e) {
            e.printStackTrace();
        }
        YXSDK.INSTANCE.reportRole(
                rolename,      // 角色名称
                roleLevel,     // 角色等级
                roleId,        // 角色ID
                serverId,      // 服务器ID
                servername     // 服务器名称
        );
        System.out.println("send updateLevel role"+data);
    }

    /**
     * The argument is ignored; the activity's SDK initialisation reruns on the calling thread.
     */
    public static void reInitSdk(String data) {
        mMainActivity.initSDK();
    }

    public static void initGameUrl(String data) {
        sendInitGameUrlToJs(data);
    }

    /**
     * Replies under the callback name "initGameUrl" with the fixed value "test_url" as gameUrl.
     */
    public static void sendInitGameUrlToJs(String meInfo)
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    data.put("gameUrl","test_url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ExportJavaFunction.CallBackToJS(JSBridge.class, "initGameUrl", data.toString());
            }
        });
    }

    public static String getGameUrl()
    {
        // Reads the address saved by switchGame from the default preferences and returns fixed
        // fallback text when nothing has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(mMainActivity).getString("gameUrl", "没有找到数据");
    }

    //切换游戏地址并保存
    public static void switchGame(String url)
    {
        // The native run command is sent only after the URL is set in both the engine option and
        // the native config and written with commit, which writes synchronously, so getGameUrl
        // returns the new URL from then on.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                GameEngine.getInstance().game_plugin_set_option("gameUrl", url);
                ConchJNI.configSetURL(url);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mMainActivity).edit();
                editor.putString("gameUrl", url);
                editor.commit();
                ConchJNI.onRunCmd(4459, 0, 0);
            }
        });
    }

    public static void openNativeBrowser(String url)
    {
        // The VIEW intent is wrapped in a chooser with its own title, so the user picks which app
        // opens the URL.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                mMainActivity.startActivity(Intent.createChooser(intent, "请选择一款浏览器"));
            }
        });
    }

    public static boolean isOpenFromBox()
    {
        // Read on the calling thread, without posting; the value is whatever the activity holds at
        // that moment.
        return mMainActivity.isOpenFromBox;
    }

    public static void setClipboard(String text)
    {
        // Runs on the calling thread and stores the text under the fixed label "Label".
        ClipboardManager clipboard = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", text));
    }

    public static void getClipboard(String data)
    {
        ClipboardManager clipboard = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip;
        CharSequence text;
        // Yields "" when there is no primary clip or it has zero items; only the first item is
        // read, and getText returns null for an item without text.
        if (clipboard.hasPrimaryClip() && (primaryClip = clipboard.getPrimaryClip()) != null
                && primaryClip.getItemCount() > 0) {
            text = primaryClip.getItemAt(0).getText();
            System.out.println("剪贴板中的文本数据：" + text);
        } else {
            text = "";
        }
        CharSequence clipText = text;
        m_Handler.post(() -> {
            JSONObject data_ = new JSONObject();
            try {
                data_.put("text", clipText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sends the clipboard text itself as the callback value under "getClipboard", not a
            // JSON string.
            ExportJavaFunction.CallBackToJS(JSBridge.class, "getClipboard", clipText);
        });
    }

    //开屏类方法
    public static void hideSplash()
    {
        // Every splash method uses the static MainActivity.mSplashDialog on the main thread, so
        // the dialog must exist before any of them is called from JS.
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.dismissSplash();
            }
        });
    }

    public static void setFontColor(String colorHex)
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a named color; other input
                // throws IllegalArgumentException on the main thread, and that exception is not
                // caught here.
                MainActivity.mSplashDialog.setFontColor(Color.parseColor(colorHex));
            }
        });
    }

    public static void setTips(JSONArray tipsWords)
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Copies the JSON array into a String array; getString coerces non-strings, so
                    // [1,"a"] becomes {"1","a"}.
                    String[]  tips = new String[tipsWords.length()];
                    for (int i = 0; i < tipsWords.length(); i++) {
                        tips[i] = tipsWords.getString(i);
                    }
                    MainActivity.mSplashDialog.setTips(tips);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    public static void bgColor(String color)
    {
        JSBridge.m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // Same parsing rules and exception as setFontColor, applied to the splash
                // background.
                MainActivity.mSplashDialog.setBackgroundColor(Color.parseColor(color));
            }
        });
    }

    public static void loading(double percent)
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                // The cast truncates toward zero, so 99.9 becomes 99; no range clamp is applied
                // here.
                MainActivity.mSplashDialog.setPercent((int)percent);
            }
        });
    }

    public static void showTextInfo(boolean isShow)
    {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.mSplashDialog.showTextInfo(isShow);
            }
        });
    }

    public static void send2js(String data)
    {
        // Builds the source text window.natvieCallJs({"data":...}) and runs it directly rather
        // than through CallBackToJS, on the calling thread; JSONObject.toString escapes quotes
        // inside data, so the argument stays a valid object literal.
        StringBuilder o =  new StringBuilder();
        o.append("window.natvieCallJs(");
        JSONObject data_ = new JSONObject();
        try {
            data_.put("data",data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        o.append(data_);
        o.append(')');
        ConchJNI.RunJS( o.toString() );
    }



    //测试电量回调
    public static void BatteryPowerAsyncCallback(String data) {
        // The incoming "value" is read only for logging, and a parse failure does not stop the
        // reply; the battery level is read before posting, so JS gets the level at the time of the
        // request.
        System.out.println("testBatteryPowerAsyncCallback");
        try {
            JSONObject data_ = new JSONObject(data);
            Log.d("JSBridge", "testBatteryPowerAsyncCallback: " + data_.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int currentPower = mMainActivity.getBattery();
        System.out.println("current power"+currentPower);
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                //send call back
                JSONObject data = new JSONObject();
                try {
                    // JS must read the key exactly as spelled, "batterPower".
                    data.put("batterPower",currentPower);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ExportJavaFunction.CallBackToJS(JSBridge.class, "BatteryPowerAsyncCallback", data.toString());
            }
        });
    }

    /**
     * 获取apk版本号 versionName
     * @return 版本号
     */
    public static String getApkVersion() {
        // Returns the installed package's versionName, or "" if the package lookup throws
        // NameNotFoundException.
        PackageManager packageManager = mMainActivity.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mMainActivity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


}
