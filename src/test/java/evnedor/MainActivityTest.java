/*
 * Checks the game shell by launching it through the host driver Start, whose printed output
 * records engine calls, what the screen shows and what the game's JS received. Each test clears
 * that output and reads what one host line produced. The tests cover the splash and how JS
 * controls it, the debug log, game URL switching, and the native browser and clipboard. They also
 * cover battery and network checks and the dates kept in preferences.
 */
package evnedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import host.Start;

/** The game shell's jobs, driven as the host and the game's JS drive them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The game URL loaded on the first start and saved under the gameUrl preference.
     */
    private static final String DEFAULT_URL = "https://res.example/seas/seasGoogleAndroidOutWeb/index.js";
    private final Start start = new Start();
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        start.launch();
        activity = JSBridge.mMainActivity;
    }

    /** What the screen and the game's JS got from one host line. */
    private String after(String line) {
        start.printed.reset();
        start.line(line);
        return start.printed.toString();
    }

    @Test
    public void startShowsSplashOverTheGameAndSwallowsBack() {
        // The activity runs fullscreen, with the splash dialog shown over the game view.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(MainActivity.mSplashDialog.isShowing());
        assertTrue(start.printed.toString().contains("engine: load " + DEFAULT_URL));
        assertEquals(DEFAULT_URL, PreferenceManager.getDefaultSharedPreferences(activity).getString("gameUrl", ""));
        assertTrue(activity.debugLogWindow != null);

        start.printed.reset();
        start.stack.get(0).pause().resume();
        // Pausing and resuming the activity is passed to the engine in that order.
        assertTrue(start.printed.toString().contains("engine: pause\nengine: resume"));

        after("js hideSplash");
        after("back");
        // Once the splash is gone, back does not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void jsControlsTheSplash() {
        // A fractional progress is shown truncated: 42.7 becomes 42%.
        assertTrue(after("js loading 42.7").contains("] 42%"));
        assertTrue(after("js bgColor #123456").contains("background #123456"));
        assertTrue(after("js setFontColor #ffcc00").contains("42%  #ffcc00"));
        // Setting tips shows the first tip at once, in the current font color.
        assertTrue(after("js setTips [\"a\",\"b\"]").contains("] a  #ffcc00"));
        assertTrue(after("wait 3").contains("] b  #ffcc00"));
        // Tips change every 3 seconds and wrap: a, then b, then a again.
        assertTrue(after("wait 3").contains("] a  #ffcc00"));
        // Hiding the text info hides the percent line too.
        assertFalse(after("js showTextInfo false").contains("42%"));
        after("js hideSplash");
        assertFalse(MainActivity.mSplashDialog.isShowing());
    }

    @Test
    public void debugLogShowsLinesLoggedFromAnyThread() throws Exception {
        Thread worker = new Thread(() -> DebugLogWindow.log("Worker", "hello"));
        worker.start();
        worker.join();
        // A line logged from a worker thread is kept while the window is hidden but not shown.
        assertFalse(after("js loading 1").contains("Worker: hello"));
        // Showing the window draws the lines kept so far, including the worker's.
        assertTrue(after("js showDebugLog").contains("Worker: hello"));
        assertFalse(after("js hideDebugLog").contains("Worker: hello"));
        assertTrue(after("js toggleDebugLog").contains("Worker: hello"));
        assertFalse(after("js toggleDebugLog").contains("Worker: hello"));
    }

    @Test
    public void switchGameReloadsAndSavesTheUrl() {
        // Switching games reloads the engine with the new URL and stores it, so getGameUrl returns
        // it afterwards.
        assertTrue(after("js switchGame http://127.0.0.1:9/g.js").contains("LayaAir game: http://127.0.0.1:9/g.js"));
        assertTrue(after("js getGameUrl").contains("= http://127.0.0.1:9/g.js"));
        assertTrue(after("js initGameUrl x").contains("JS <- initGameUrl {\"gameUrl\":\"test_url\"}"));
    }

    @Test
    public void openNativeBrowserOffersAChooser() {
        String out = after("js openNativeBrowser https://example.com/p");
        // The link opens through a chooser that wraps a view intent for the URL.
        assertTrue(out.contains("started: Intent { act=android.intent.action.CHOOSER"));
        assertTrue(out.contains("act=android.intent.action.VIEW dat=https://example.com/"));
    }

    @Test
    public void clipboardRoundTrip() {
        after("js setClipboard hi");
        assertTrue(after("js getClipboard x").contains("JS <- getClipboard hi\n"));
    }

    @Test
    public void send2jsEscapesTheData() {
        // Quotes in the data are escaped inside the JSON passed to the JS callback.
        assertTrue(after("js send2js say \"hi\"").contains("JS <- RunJS window.natvieCallJs({\"data\":\"say \\\"hi\\\"\"})"));
    }

    @Test
    public void batteryIsAnsweredEvenForBadJson() {
        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        // The battery level is read from the system, 57 here, and returned whether or not the
        // argument parses as JSON.
        assertTrue(after("js BatteryPowerAsyncCallback {\"value\":\"1\"}").contains("JS <- BatteryPowerAsyncCallback {\"batterPower\":57}"));
        assertTrue(after("js BatteryPowerAsyncCallback notjson").contains("JS <- BatteryPowerAsyncCallback {\"batterPower\":57}"));
    }

    @Test
    public void apkVersionAndBox() {
        assertEquals("1.0.0", JSBridge.getApkVersion());
        assertFalse(JSBridge.isOpenFromBox());
    }

    @Test
    public void networkCheckAndSettingsDialog() {
        assertTrue(activity.isOpenNetwork(activity));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network the check reports offline.
        assertFalse(activity.isOpenNetwork(activity));

        after("js hideSplash");
        assertTrue(after("call settingNetwork 7").contains("[5] button 是"));
        after("tap 5");
        // Choosing 是 opens the settings screen for a result, using the request code passed in (7).
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        after("call settingNetwork 7");
        // The other button finishes the app.
        assertTrue(after("tap 4").contains("app finished"));
    }

    @Test
    public void prefsAndDates() {
        activity.setKeyShare("k", "v");
        assertEquals("v", activity.getKeyShare("k", "d"));
        // A missing key returns the given default.
        assertEquals("d", activity.getKeyShare("missing", "d"));
        assertFalse(activity.IsNewRegisterUser());
        activity.setKeyShare("registerDate", MainActivity.getCurrentDate());
        // A register date equal to today counts as a new user; an old date does not.
        assertTrue(activity.IsNewRegisterUser());
        activity.setKeyShare("registerDate", "2000-01-01");
        assertFalse(activity.IsNewRegisterUser());
        assertTrue(Math.abs(Long.parseLong(activity.getTimeMillis()) - System.currentTimeMillis()) < 1000);

        long day = 24L * 60 * 60 * 1000;
        // The window is inclusive: registered at day 1 and recharged at day 4 is exactly three
        // days and passes, one millisecond more fails.
        assertTrue(MainActivity.isRechargeWithinThreeDays(day, 4 * day));
        assertFalse(MainActivity.isRechargeWithinThreeDays(day, 4 * day + 1));
        // A recharge before registration fails, and so does zero for both times.
        assertFalse(MainActivity.isRechargeWithinThreeDays(day, day - 1));
        assertFalse(MainActivity.isRechargeWithinThreeDays(0, 0));
    }

    @Test
    public void userTimesKeepTheFirstRecharge() throws Exception {
        SharedPreferences times = activity.getSharedPreferences("user_times", Context.MODE_PRIVATE);
        // With neither time saved, or with only the register time, the check fails.
        assertFalse(UserTimeUtil.isRechargedWithinThreeDays(activity, "u1"));
        UserTimeUtil.saveRegisterTime(activity, "u1");
        assertFalse(UserTimeUtil.isRechargedWithinThreeDays(activity, "u1"));
        Thread.sleep(2);
        UserTimeUtil.saveFirstRechargeTime(activity, "u1");
        long first = times.getLong("recharge_u1", 0);
        Thread.sleep(2);
        UserTimeUtil.saveFirstRechargeTime(activity, "u1");
        // A second call to saveFirstRechargeTime keeps the first stored time.
        assertEquals(first, times.getLong("recharge_u1", 0));
        assertTrue(UserTimeUtil.isRechargedWithinThreeDays(activity, "u1"));

        times.edit().putLong("register_u2", System.currentTimeMillis() - Duration.ofDays(4).toMillis()).apply();
        UserTimeUtil.saveFirstRechargeTime(activity, "u2");
        // Registered four days ago and recharging now falls outside three days.
        assertFalse(UserTimeUtil.isRechargedWithinThreeDays(activity, "u2"));
    }
}
