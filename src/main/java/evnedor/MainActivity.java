/*
 * Hosts a full-screen game engine view and a login flow. onCreate shows a splash dialog, applies
 * immersive window flags and builds the engine through initEngine, which is guarded by isLoad and
 * reads the game script URL from default shared preferences, writing a default on first run.
 * Pause, resume and destroy are forwarded to the engine only after isLoad is set. initSDK runs the
 * YX login, stores the result in userInfoVo, pushes it to JavaScript through JSBridge and reports
 * the user at most once per key, using an in-memory set plus a persisted preference flag. Other
 * public methods expose preference access, battery level and time and date helpers.
 */
package evnedor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.obvira.sdk.YXLoginCallback;
import com.obvira.sdk.YXLoginResult;
import com.obvira.sdk.YXSDK;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;
import layaair.game.config.config;

public class MainActivity extends Activity {
    public static final int AR_CHECK_UPDATE = 1;
    private static final String TAG = "MainActivity";

    private IPlugin mPlugin = null;
    private IPluginRuntimeProxy mProxy = null;
    /**
     * Set to true only at the end of initEngine; it stops a second engine from being built and
     * gates every lifecycle call into mPlugin, which is null until then.
     */
    boolean isLoad = false;
    boolean isExit = false;
    private boolean initSuccess = false;

    /**
     * Same object as this; the anonymous login callback uses it for the Toast.
     */
    private Activity activity;

    /**
     * Welcome Interface
     */
    public static SplashDialog mSplashDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // Fullscreen
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registers this instance with JSBridge before the engine starts, so bridge calls such as
        // sendUserVoToJs can reach the activity.
        JSBridge.mMainActivity = this;
        mSplashDialog = new SplashDialog(this);
        mSplashDialog.showSplash();
        // Applied here and again in onPause and onResume, so the immersive flags are restored
        // whenever the activity comes back.
        hideBtn();
        initEngine();

        // Android 13+ 请求通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }

        // YX 应用 ID 与服务器地址：res/values/yxsdk_config.xml
        YXSDK.INSTANCE.init(getApplicationContext());

        // Created last in onCreate; onDestroy null-checks it before destroying it.
        debugLogWindow = new DebugLogWindow(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Combines the hide-navigation and fullscreen flags with immersive sticky, so the system bars
     * show only briefly after a swipe; on API 28 and above content is also allowed to extend into
     * short-edge display cutouts.
     */
    private void hideBtn() {
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        }
    }

    /**
     * Asks for the storage and audio permissions together with request code 101 when one of them
     * is not yet granted.
     */
    private void setPower() {
        String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAPTURE_AUDIO_OUTPUT,
                Manifest.permission.MODIFY_AUDIO_SETTINGS};
        for (String mPermission : mPermissionList) {//查看系统权限读写
            if (checkSelfPermission(mPermission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(mPermissionList, 101);//请求写权限
            }
        }
    }

    /**
     * Starts the YX login on this activity; the result arrives through the callback, not as a
     * return value.
     */
    public void initSDK() {
        YXSDK.INSTANCE.login(activity, new YXLoginCallback() {
            @Override
            public void onSuccess(YXLoginResult result) {
                Log.d(TAG, "YX 登录成功 userId=" + result.getUserId());
                DebugLogWindow.log(TAG, "YX 登录成功 userId=" + result.getUserId());
                // userInfoVo is created lazily, so a later login reuses and overwrites the same
                // object.
                if (userInfoVo == null) {
                    userInfoVo = new UserInfo();
                }
                userInfoVo.setUserId(String.valueOf(result.getUserId()));
                userInfoVo.setUserName("");
                // The login result code is stored as the id token and the user name is left empty.
                userInfoVo.setIdToken(result.getCode());
                JSBridge.sendUserVoToJs();
                // Nickname and email are passed empty, so reportUserInfoToServer dedupes by the
                // user id.
                reportUserInfoToServer(String.valueOf(result.getUserId()), "", "");
            }

            @Override
            public void onError(String message) {
                Log.e(TAG, "YX 登录失败: " + message);
                DebugLogWindow.log(TAG, "[ERR] YX 登录失败: " + message);
                // Skips the Toast once the activity is finishing or destroyed, since the callback
                // may arrive after the screen has closed.
                if (!MainActivity.this.isFinishing() && !MainActivity.this.isDestroyed()) {
                    Toast.makeText(activity, "登录失败: " + message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "YX 登录取消");
            }
        });
    }

    /**
     * 初始化游戏
     */
    public void initEngine() {
        // Returns early so a repeated call neither builds a second engine nor replaces the content
        // view.
        if (isLoad) {
            return;
        }
        // The proxy and options are handed to the plugin before game_plugin_init, and the view is
        // fetched only after init.
        mProxy = new RuntimeProxy(this);
        mPlugin = new GameEngine(this);
        // 将mProxy传递给插件
        mPlugin.game_plugin_set_runtime_proxy(mProxy);

        // 传递游戏配置
        mPlugin.game_plugin_set_option("localize", "false");

        // On first run the stored gameUrl is empty, so the default is written with commit, which
        // is synchronous, and used at once; later runs use whatever value is stored, including one
        // written through setKeyShare("gameUrl", ...).
        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        String gameUrl = pfs.getString("gameUrl", "");
        if (gameUrl.isEmpty()) {
            SharedPreferences.Editor editor = pfs.edit();
            gameUrl = "https://res.example/seas/seasGoogleAndroidOutWeb/index.js";
            editor.putString("gameUrl", "https://res.example/seas/seasGoogleAndroidOutWeb/index.js");
            editor.commit();
        }
        mPlugin.game_plugin_set_option("gameUrl", gameUrl);
        // 初始化游戏参数
        mPlugin.game_plugin_init(10);
        setContentView(mPlugin.game_plugin_get_view());

        isLoad = true;
    }

    /**
     * 检查网络状态
     *
     * @return 返回是否连接
     */
    public boolean isOpenNetwork(Context context) {
        // Reports connected without querying when the engine config disables network checks;
        // otherwise it requires active network info that is both available and connected, and null
        // active info gives false.
        if (!config.GetInstance().m_bCheckNetwork)
            return true;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo()
                .isAvailable() && connManager.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 跳转到对应的网络设置页面
     *
     * @param networkType 网络类型
     */
    public void settingNetwork(final Context context, int networkType) {
        // Acts only on a live Activity; the dialog cannot be dismissed by touching outside it, "是"
        // opens wireless settings and "否" closes the dialog and finishes the activity.
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("连接失败，请检查网络或与开发商联系").setMessage("是否对网络进行设置?");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // Build.VERSION.SDK is the API level as a string; above API 10 the standard
                    // wireless settings action is used, otherwise the settings component is
                    // targeted directly.
                    int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
                    Intent intent;
                    if (sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent();
                        intent.setComponent(
                                new ComponentName("com.android.settings", "com.android.settings.WirelessSettings"));
                        intent.setAction(Intent.ACTION_VIEW);
                    }
                    // networkType is used as the request code, so the activity result can tell
                    // which network prompt it came from.
                    activity.startActivityForResult(intent, networkType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                activity.finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isLoad) {
            mPlugin.game_plugin_onPause();
        }
        hideBtn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLoad) {
            mPlugin.game_plugin_onResume();
        }
        hideBtn();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK is reported unhandled without reaching super.onKeyDown, so the activity's default
        // back handling on that path is skipped.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 获取当前设备电池电量
     *
     * @return int
     */
    public int getBattery() {
        // Returns the remaining battery capacity as a percentage.
        BatteryManager batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void saveUserRegisterTime() {
    }

    // 设置新用户的标记
    private void saveUserNewUser() {

    }

    /**
     * True only when the stored registerDate string equals today's date in the same yyyy-MM-dd
     * format, that is, only on the same calendar day.
     */
    public boolean IsNewRegisterUser() {
        String pref = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("registerDate", "");
        if (pref.equals(getCurrentDate())) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前日期（格式：yyyy-MM-dd）
     */
    public static String getCurrentDate() {
        // 定义日期格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // 格式化当前日期
        return LocalDate.now().format(formatter);
    }

    public boolean isNewUserCurDay() {
        return false;
    }

    /**
     * Reads a string from the default preferences; any exception, such as the key holding a
     * non-string value, is logged and defaultValue is returned.
     */
    public String getKeyShare(String key, String defaultValue) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "getKeyShare 失败", e);
        }
        return defaultValue;
    }

    /**
     * commit writes synchronously on the calling thread; failures are logged, not thrown.
     */
    public void setKeyShare(String key, String value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "setKeyShare 失败", e);
        }
    }

    public void login() {}

    public void reportPurchaseFirs() {}

    public void reportPurchaseWithin3daysOnce() {
    }

    public void reportDAUShouRu(String value) {
        try {
            Map<String, Object> dic = new HashMap<String, Object>();
            dic.put("amount", value);
        } catch (Exception e) {
            Log.e(TAG, "reportDAUShouRu 失败", e);
        }
    }

    public void reportUserNewPaidDaily() {
        try {
            this.isNewUserCurDay();
        } catch (Exception e) {
            Log.e(TAG, "reportUserNewPaidDaily 失败", e);
        }
    }

    // 付费新用户留存数据
    public void reportNewUserPay(String value) {
        try {
            if (this.isNewUserCurDay()) {
                Map<String, Object> dic = new HashMap<String, Object>();
                dic.put("amount", value);
            }
        } catch (Exception e) { Log.e(TAG, "reportNewUserPay 失败", e); }
    }

    public void reportPurchaseNewUserDay0() {
        try {
            this.isNewUserCurDay();
        } catch (Exception e) {
            Log.e(TAG, "reportPurchaseNewUserDay0 失败", e);
        }
    }

    public void reportDAUPurchase() {}

    /**
     * Current epoch time in milliseconds, as a decimal string.
     */
    public String getTimeMillis() {
        return Long.toString(System.currentTimeMillis());
    }

    long downloadId = 0;
    String dau_purchase = "ew4jdu";
    String dau_shouru = "vomeal";
    String user_new_paid_daily = "b9v65d";
    String new_user_revenue_daily = "x0os1r";

    // 防止重复上报
    private final Set<String> mReportedEmails = new HashSet<>();
    /**
     * Persisted flag key is this prefix plus the dedupe key, set to "1" only after a successful
     * report.
     */
    private static final String USER_REPORT_PREFIX = "user_report_";

    /** 上报玩家信息，同 email 不重复上报 */
    private void reportUserInfoToServer(String uid, String nickname, String email) {
        // Example: email empty and uid "12345" gives key "12345". The in-memory set blocks repeats
        // in this process, and the stored "user_report_12345" flag blocks them across restarts.
        String dedupeKey = email != null && !email.isEmpty() ? email : uid;
        if (mReportedEmails.contains(dedupeKey)) return;
        if ("1".equals(getKeyShare(USER_REPORT_PREFIX + dedupeKey, ""))) {
            mReportedEmails.add(dedupeKey);
            return;
        }
        // Marked before the request so a second call during the request is skipped; the error
        // callback removes it so a later call can retry.
        mReportedEmails.add(dedupeKey);

        ApiClient.reportUserInfo(this, uid,
                nickname != null ? nickname : "",
                email != null ? email : "",
                response -> {
                    setKeyShare(USER_REPORT_PREFIX + dedupeKey, "1");
                    Log.d(TAG, "玩家信息上报成功: " + dedupeKey);
                },
                error -> {
                    mReportedEmails.remove(dedupeKey);
                    Log.e(TAG, "玩家信息上报失败: " + dedupeKey + ", " + error);
                });
    }

    public boolean isOpenFromBox = false;
    public UserInfo userInfoVo;
    public DebugLogWindow debugLogWindow;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine is told to destroy only if it was built; super is called first.
        if (isLoad) {
            mPlugin.game_plugin_onDestroy();
        }
        if (debugLogWindow != null) debugLogWindow.destroy();
    }

    /**
     * 检查充值时间是否在注册时间的三天内
     *
     * @param registerTime 注册时间（毫秒时间戳）
     * @param rechargeTime 充值时间（毫秒时间戳）
     * @return 如果充值发生在注册后三天内返回true，否则返回false
     */
    public static boolean isRechargeWithinThreeDays(long registerTime, long rechargeTime) {
        // Zero or negative recharge time means no recharge and gives false.
        if (rechargeTime <= 0) {
            return false; // 无充值记录
        }

        // 计算时间差（毫秒）
        long timeDifference = rechargeTime - registerTime;

        // 三天的毫秒数：3*24*60*60*1000
        final long THREE_DAYS_MILLIS = 3L * 24 * 60 * 60 * 1000;

        // 检查充值时间是否在注册时间后的三天内
        return timeDifference >= 0 && timeDifference <= THREE_DAYS_MILLIS;
    }

}
