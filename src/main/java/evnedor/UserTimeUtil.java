/*
 * Stores per-user register and first-recharge timestamps in the private "user_times" preferences
 * under "register_" plus the user id and "recharge_" plus the user id. Checks whether that
 * recharge came within three days of registering. Both save methods must run for a user before the
 * check can return true.
 */
package evnedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UserTimeUtil {

    // 检查充值是否在注册3天内
    public static boolean isRechargedWithinThreeDays(Context context, String userId) {
        SharedPreferences preferences = context.getSharedPreferences("user_times", Context.MODE_PRIVATE);
        String key_register_time = "register_" + userId;
        String key_recharge_time = "recharge_" + userId;
        // A stored value of 0 doubles as "not recorded", so missing keys fall into the early
        // returns below.
        long registerTime = preferences.getLong(key_register_time, 0);
        long rechargeTime = preferences.getLong(key_recharge_time, 0);

        if (registerTime == 0) {
            Log.w("UserTimeUtil", "用户注册时间未记录: " + userId);
            return false;
        }

        if (rechargeTime == 0) {
            Log.d("UserTimeUtil", "用户未充值: " + userId);
            return false;
        }

        long timeDiff = rechargeTime - registerTime;
        // 259200000 ms fits in an int.
        long threeDaysMillis = 3 * 24 * 60 * 60 * 1000;
        // A recharge at exactly the register time gives false here, because the difference must be
        // positive.
        return timeDiff > 0 && timeDiff <= threeDaysMillis;
    }

    // 保存注册时间
    public static void saveRegisterTime(Context context, String userId) {
        SharedPreferences preferences = context.getSharedPreferences("user_times", Context.MODE_PRIVATE);
        String key_register_time = "register_" + userId;
        long currentTime = System.currentTimeMillis();

        // Overwrites any earlier register time on each call; apply writes asynchronously.
        preferences.edit()
                .putLong(key_register_time, currentTime)
                .apply();
    }

    // 保存首次充值时间
    public static void saveFirstRechargeTime(Context context, String userId) {
        SharedPreferences preferences = context.getSharedPreferences("user_times", Context.MODE_PRIVATE);
        String key_recharge_time = "recharge_" + userId;

        // Only the first recharge is kept, and later calls leave it unchanged.
        if (!preferences.contains(key_recharge_time)) { // 只记录首次充值
            long currentTime = System.currentTimeMillis();
            preferences.edit()
                    .putLong(key_recharge_time, currentTime)
                    .apply();
        }
    }
}
