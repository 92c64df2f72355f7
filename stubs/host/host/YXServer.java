/*
 * Stand-in for the platform server (sign-in, events, billing), not the real service: the JDK's
 * HttpServer on 127.0.0.1 with accounts, tokens and orders in memory. It prints each event and
 * report it gets as "server: ...". It takes no payment: an order's status stays "unpaid".
 * Run on its own: java host.YXServer [PORT] (classpath as in ./start).
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class YXServer {
    private final HttpServer mHttp;
    private final Map<String, String> mPasswords = new HashMap<>();  // account -> password
    private final Map<String, Long> mUserIds = new HashMap<>();      // account -> user id
    private final Map<String, Long> mTokens = new HashMap<>();       // access token -> user id
    /** order id -> the order as created, with its "status". */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private long mNextUserId = 10001;

    public YXServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    public static void main(String[] args) throws IOException {
        YXServer server = new YXServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("server: listening on " + server.base());
    }

    public String base() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** An answer with an HTTP error status and {"message": ...}. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/pay/")) {  // the cashier page that pay_url points at
            reply(ex, 200, "text/html", "<html><body><h2>收银台（替身）</h2><p>订单 " + path.substring(5)
                    + "：本机替身服务器不收款。</p></body></html>");
            return;
        }
        int status = 200;
        JSONObject out;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Long user = auth != null && auth.startsWith("Bearer ") ? mTokens.get(auth.substring(7)) : null;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = route(path, new JSONObject(body.isEmpty() ? "{}" : body), user);
        } catch (Refused r) {
            status = r.status;
            out = message(r.getMessage());
        } catch (JSONException e) {
            status = 400;
            out = message("请求格式错误");
        }
        reply(ex, status, "application/json; charset=utf-8", out.toString());
    }

    private JSONObject route(String path, JSONObject in, Long user) throws Refused, JSONException {
        switch (path) {
            case "/api/sdk/register": {
                String account = in.optString("account");
                if (account.isEmpty() || in.optString("password").isEmpty()) throw new Refused(400, "请输入账号和密码");
                if (mPasswords.containsKey(account)) throw new Refused(409, "账号已存在");
                mPasswords.put(account, in.getString("password"));
                mUserIds.put(account, mNextUserId++);
                return session(account);
            }
            case "/api/sdk/login": {
                String account = in.optString("account");
                if (!in.optString("password").equals(mPasswords.get(account))) throw new Refused(401, "账号或密码错误");
                return session(account);
            }
            case "/api/sdk/event_post":
                if (user == null) {
                    System.out.println("server: event " + in.optInt("event_type") + " refused: unknown token");
                    throw new Refused(401, "未登录或登录已过期");
                }
                System.out.println("server: event " + in.optInt("event_type") + " user " + user + " " + in);
                return new JSONObject();
            case "/api/sdk/pay/create": {
                if (user == null) throw new Refused(401, "未登录或登录已过期");
                String orderId = "YX" + (orders.size() + 1);
                orders.put(orderId, new JSONObject(in.toString()).put("user_id", user).put("status", "unpaid"));
                System.out.println("server: order " + orderId + " " + in);
                return new JSONObject().put("order_id", orderId).put("pay_url", base() + "/pay/" + orderId);
            }
            case "/api/sdk/pay/query": {
                JSONObject order = orders.get(in.optString("order_id"));
                if (order == null) throw new Refused(404, "订单不存在");
                return new JSONObject().put("status", order.getString("status"));
            }
            case "/api/user/report":
                System.out.println("server: user report " + in);
                return new JSONObject();
            default:
                throw new Refused(404, "接口不存在");
        }
    }

    /** A new login: a fresh access token and code for the account's user. */
    private JSONObject session(String account) throws JSONException {
        long userId = mUserIds.get(account);
        String token = UUID.randomUUID().toString();
        mTokens.put(token, userId);
        return new JSONObject().put("user_id", userId).put("access_token", token)
                .put("code", UUID.randomUUID().toString().substring(0, 8));
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
