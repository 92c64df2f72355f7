/*
 * Runs the platform SDK end to end through the host driver Start. Each test launches the game,
 * inits YXSDK with game id 1001 against a new local YXServer, hides the splash, and then sends
 * host lines: JS calls, taps and typing on the shown screen, timed waits and back. It checks what
 * the driver printed, the server's stored orders and the callbacks received. The server numbers
 * users from 10001 and orders from YX1, so the first account in each test is 10001. Logging out
 * and stopping the server after each test keeps the tests independent.
 */
package com.obvira.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import evnedor.JSBridge;
import evnedor.MainActivity;
import host.Start;
import host.YXServer;

/** The platform SDK's jobs, from the game's JS through MainActivity to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YXSDKTest {
    /**
     * A full pay request from JS: product id 6, price 6.0, and role and server fields that the SDK
     * forwards to the order and to role events.
     */
    private static final String PAY = "js pay {\"productName\":\"Gems\",\"id\":\"6\",\"productPrice\":\"6.0\","
            + "\"productNumber\":\"1\",\"productDesc\":\"d\",\"extra\":\"e\",\"roleId\":\"r1\",\"rolename\":\"Hero\","
            + "\"roleLevel\":\"3\",\"serverId\":\"s1\",\"servername\":\"One\"}";
    private final Start start = new Start();
    private final Application app = RuntimeEnvironment.getApplication();
    private YXServer server;

    /** Records what a login callback gets. */
    private static class Got implements YXLoginCallback {
        final List<String> calls = new ArrayList<>();

        public void onSuccess(YXLoginResult result) { calls.add("ok " + result.getUserId()); }

        public void onError(String message) { calls.add("error " + message); }

        public void onCancel() { calls.add("cancel"); }
    }

    @Before
    public void launch() throws Exception {
        // Robolectric gives each test a new Application: let init hook the foreground callback onto this one.
        Field bound = YXSDK.class.getDeclaredField("lifecycleBound");
        bound.setAccessible(true);
        bound.setBoolean(null, false);
        // A new server per test, so user and order numbering restarts for each test.
        server = new YXServer(0);
        start.launch();
        YXSDK.INSTANCE.init(app, 1001, server.base());
        // Hides the splash first so the host lines below reach the game screen and the SDK
        // screens.
        after("js hideSplash");
    }

    @After
    public void stop() throws Exception {
        // Logs out so the next test starts without a user and with no heartbeat left scheduled.
        YXSDK.INSTANCE.logout();
        start.settle();
        server.stop();
    }

    private String after(String line) {
        start.printed.reset();
        start.line(line);
        return start.printed.toString();
    }

    /** Registers ACCOUNT through the login screen's 注册 button; gives what the last tap printed. */
    private String signUp(String account) {
        // reInitSdk brings up the login screen; the taps and typing that follow go to it and then
        // to the register screen that replaces it.
        after("js reInitSdk x");
        after("tap 5");
        after("type 2 " + account);
        after("type 3 secret");
        return after("tap 4");
    }

    /** A server that knows none of the SDK's tokens. */
    private void newServer() throws Exception {
        // The new server shares no state with the old one, so the SDK's current access token is
        // unknown to it and authenticated calls are refused.
        server.stop();
        server = new YXServer(0);
        YXSDK.INSTANCE.init(app, 1001, server.base());
    }

    @Test
    public void registerFromTheLoginScreenReachesTheGame() throws Exception {
        String out = signUp("alice");
        // The first account is user 10001, and its login event is event 1 on the server.
        assertTrue(out.contains("server: event 1 user 10001"));
        // The game's JS receives the user with the token kept in MainActivity and an empty user
        // name.
        assertTrue(out.contains("JS <- getUserVo {\"userid\":\"10001\",\"token\":\""
                + JSBridge.mMainActivity.userInfoVo.getIdToken() + "\",\"userName\":\"\"}"));
        assertTrue(start.top() instanceof MainActivity);

        Got got = new Got();
        YXSDK.INSTANCE.register(start.top(), got);
        start.settle();
        start.print();
        after("type 2 alice");
        after("type 3 other");
        // A duplicate account is refused with the server's message, which the screen shows inline.
        assertTrue(after("tap 4").contains("账号已存在"));
        after("type 2 amy");
        after("tap 5");
        // The refusal reaches onError while the screen stays open, and the second account then
        // succeeds as user 10002, so the callback sees exactly these two calls in this order.
        assertEquals(List.of("error 账号已存在", "ok 10002"), got.calls);
        assertTrue(start.top() instanceof MainActivity);
    }

    @Test
    public void reInitSdkLogsIn() {
        signUp("bob");
        after("js SdkLoginOut x");
        after("js reInitSdk x");
        after("type 2 bob");
        after("type 3 secret");
        assertTrue(after("tap 4").contains("JS <- getUserVo {\"userid\":\"10001\""));
        // After logging out and back in with the same account, the SDK's user id is the registered
        // id again.
        assertEquals(10001, YXSDK.INSTANCE.getUserId());
    }

    @Test
    public void loginScreenRefusesEmptyFieldsAndWrongPasswordAndCancels() throws Exception {
        signUp("bob");
        after("js adminComparativeFail");
        assertTrue(after("tap 4").contains("请输入账号和密码"));
        after("type 2 bob");
        after("type 3 wrong");
        // A wrong password shows the server's message inline.
        assertTrue(after("tap 5").contains("账号或密码错误"));
        // The game shell also toasts the failure with this prefix.
        assertEquals("登录失败: 账号或密码错误", ShadowToast.getTextOfLatestToast());

        Got got = new Got();
        YXSDK.INSTANCE.login(start.top(), got);
        start.settle();
        after("back");
        // Back on the login screen gives onCancel and nothing else.
        assertEquals(List.of("cancel"), got.calls);
    }

    @Test
    public void logoutSendsEventAndStopsHeartbeat() {
        signUp("carol");
        String out = after("js SdkLoginOut x");
        // Logout sends event 2 for the user and answers JS with result 1.
        assertTrue(out.contains("server: event 2 user 10001"));
        assertTrue(out.contains("JS <- SdkLoginOut {\"result\":1}"));
        assertEquals(0, YXSDK.INSTANCE.getUserId());
        // 130 seconds pass after logout, more than one heartbeat period, with no event 3, so
        // logout cancelled the heartbeat.
        assertFalse(after("wait 130").contains("event 3"));
    }

    @Test
    public void paidOrderReportsSuccess() throws Exception {
        signUp("dave");
        after(PAY);
        after("type 5 138-0013 8000");
        assertTrue(after("tap 8").contains("web " + server.base() + "/pay/YX1"));
        // The phone is stored with the +86 prefix and without the typed hyphen and space: 138-0013
        // 8000 becomes +8613800138000.
        assertEquals("+8613800138000", server.orders.get("YX1").getString("phone"));
        // The JS id 6 becomes the product id ending in yb6.
        assertEquals("com.moyu.game.yb6", server.orders.get("YX1").getString("product_id"));
        // Marks the order paid on the server, so the status query run when the pay page is left
        // returns paid.
        server.orders.get("YX1").put("status", "paid");
        // A paid status reaches JS as result 1, and the pay page closes back to the game.
        assertTrue(after("back").contains("JS <- pay {\"result\":1}"));
        assertTrue(start.top() instanceof MainActivity);
    }

    @Test
    public void payFailuresReportTwo() throws Exception {
        // Paying while logged out fails at once with result 2.
        assertTrue(after(PAY).contains("JS <- pay {\"result\":2}"));  // logged out
        signUp("erin");
        // A request missing most fields also gives result 2.
        assertTrue(after("js pay {\"productName\":\"Gems\"}").contains("JS <- pay {\"result\":2}"));

        after(PAY);
        // Confirming with an empty phone shows an inline prompt instead of creating an order.
        assertTrue(after("tap 8").contains("请填写手机号码"));
        after("type 5 12-3");
        // A phone that is too short is refused inline.
        assertTrue(after("tap 9").contains("请输入正确的手机号码"));
        // Closing the phone dialog counts as a cancel and gives result 2.
        assertTrue(after("tap 8").contains("JS <- pay {\"result\":2}"));  // 取消

        after(PAY);
        after("type 5 13800138000");
        after("tap 8");
        // Leaving the pay page with the order still unpaid gives result 2.
        assertTrue(after("back").contains("JS <- pay {\"result\":2}"));  // unpaid

        newServer();
        after(PAY);
        after("type 5 13800138000");
        // The new server does not know the token, so creating the order fails; the pay page
        // reports onError and closes, which JS sees as result 2.
        String out = after("tap 8");  // the order is refused
        assertTrue(out.contains("JS <- pay {\"result\":2}"));
        assertTrue(start.top() instanceof MainActivity);
    }

    @Test
    public void roleReportsNeedALogin() {
        // A role report sent before any login never reaches the server as event 4.
        assertFalse(after("js createRole {\"roleId\":\"r1\",\"rolename\":\"Hero\",\"roleLevel\":\"3\","
                + "\"serverId\":\"s1\",\"servername\":\"One\"}").contains("event 4"));
        signUp("fay");
        assertTrue(after("js roleLogin {\"roleId\":\"r1\",\"rolename\":\"Hero\",\"roleLevel\":\"3\",\"serverId\":\"s1\","
                + "\"servername\":\"One\"}").contains("server: event 4 user 10001 {\"role_id\":\"r1\",\"role_name\":\"Hero\","
                + "\"role_level\":\"3\",\"server_id\":\"s1\",\"server_name\":\"One\""));
        // Missing role fields are sent as empty strings.
        assertTrue(after("js updateLevel {\"roleId\":\"r1\",\"rolename\":\"Hero\"}").contains(
                "{\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":\"\",\"server_id\":\"\",\"server_name\":\"\""));
    }

    @Test
    public void heartbeatEveryTwoMinutesAndOnReturn() throws Exception {
        signUp("gus");
        // At 119 seconds there is still no heartbeat; one second later, at exactly 120, event 3
        // arrives.
        assertFalse(after("wait 119").contains("event 3"));
        assertTrue(after("wait 1").contains("server: event 3 user 10001"));
        start.printed.reset();
        // Taking the first activity through stop and start again also sends a heartbeat when the
        // game returns to the foreground.
        start.stack.get(0).pause().stop();
        start.stack.get(0).start().resume();
        start.settle();
        assertTrue(start.printed.toString().contains("server: event 3 user 10001"));
    }

    @Test
    public void failedHeartbeatIsRetriedOnce() throws Exception {
        signUp("hal");
        newServer();
        // The refused heartbeat at 120 s is retried 30 s later: nothing at 29 s, then the retry at
        // 30 s.
        assertTrue(after("wait 120").contains("server: event 3 refused"));
        assertFalse(after("wait 29").contains("event 3"));
        assertTrue(after("wait 1").contains("server: event 3 refused"));
    }

    @Test
    public void playerInfoIsReportedOnceAndRetriedAfterAFailure() throws Exception {
        // Registering sends the player report once, with uid 10001 and empty nickname and email.
        assertTrue(signUp("ivy").contains("server: user report {\"uid\":\"10001\",\"nickname\":\"\",\"email\":\"\"}"));
        after("js SdkLoginOut x");
        after("js reInitSdk x");
        after("type 2 ivy");
        after("type 3 secret");
        // Logging in again with the same account sends no second report.
        assertFalse(after("tap 4").contains("user report"));

        MainActivity activity = JSBridge.mMainActivity;
        Method report = MainActivity.class.getDeclaredMethod("reportUserInfoToServer", String.class, String.class, String.class);
        report.setAccessible(true);
        // With the server stopped, the first report fails; once a new server runs, the same call
        // is sent again and arrives.
        server.stop();
        report.invoke(activity, "7", "", "me@example.com");
        start.settle();
        newServer();
        start.printed.reset();
        report.invoke(activity, "7", "", "me@example.com");
        start.settle();
        assertTrue(start.printed.toString().contains("server: user report {\"uid\":\"7\",\"nickname\":\"\",\"email\":\"me@example.com\"}"));
        start.printed.reset();
        report.invoke(Robolectric.buildActivity(MainActivity.class).setup().get(), "8", "", "me@example.com");
        start.settle();
        // The same call on a separately built MainActivity for uid 8 sends no report.
        assertFalse(start.printed.toString().contains("user report"));
    }
}
