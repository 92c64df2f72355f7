/*
 * The host's part, standing in for the phone and the game's JS (no app logic; Robolectric has no
 * screen and no game runs): starts YXServer on the port of R.string.yxsdk_host, launches
 * MainActivity under Robolectric, then reads lines from stdin:
 *   js METHOD [ARG]   calls JSBridge.METHOD as the engine does for the game's JS (ARG as string,
 *                     number, boolean or JSON array, by the method's parameter) and prints its return
 *   call METHOD ARGS  the same for a public method of MainActivity or UserTimeUtil (ARGS split at
 *                     spaces; a Context parameter gets MainActivity), as the rest of the host would
 *   type N TEXT       types TEXT into field N          tap N    clicks item N
 *   back              presses the back key             wait S   moves the clock S seconds
 * After each line it runs the main looper until background work settles, creates any activity that
 * was started (as the phone would), and prints the top screen's texts, fields and buttons, numbered.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import evnedor.JSBridge;
import evnedor.MainActivity;
import evnedor.R;
import evnedor.UserTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Everything printed since launch(): screens, the engine's "JS <-" lines, the server's lines. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** The app's activities, the top one last and resumed. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<View> items = new ArrayList<>();
    private Toast lastToast;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        YXServer server = new YXServer(Uri.parse(app.getString(R.string.yxsdk_host)).getPort());
        launch();
        BatteryManager battery = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);  // the phone's battery
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            line(line);
        }
        server.stop();
    }

    public void launch() throws InterruptedException {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs one input line, then settles and prints the screen. */
    public void line(String line) {
        String[] w = line.trim().split(" ", 3);
        try {
            switch (w[0]) {
                case "js":
                    invoke(List.of(JSBridge.class), w[1], w.length > 2 ? new String[]{w[2]} : new String[0]);
                    break;
                case "call":
                    invoke(List.of(MainActivity.class, UserTimeUtil.class), w[1], w.length > 2 ? w[2].split(" ") : new String[0]);
                    break;
                case "type":
                    ((EditText) items.get(Integer.parseInt(w[1]) - 1)).setText(w.length > 2 ? w[2] : "");
                    break;
                case "tap":
                    items.get(Integer.parseInt(w[1]) - 1).performClick();
                    break;
                case "back":
                    View focused = windows().stream().filter(v -> v.getClass()
                            .getSimpleName().equals("DecorView")).reduce((a, b) -> b).orElseThrow();
                    focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    for (int s = 0; s < Integer.parseInt(w[1]); s++) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                        settle();
                    }
                    break;
                default:
                    System.out.println("? js METHOD [ARG] | call METHOD [ARGS] | type N TEXT | tap N | back | wait SECONDS");
            }
            settle();
        } catch (Exception e) {  // what would crash the app: shown, and the run goes on
            System.out.println("crash: " + (e instanceof InvocationTargetException ? e.getCause() : e));
        }
        if (!stack.isEmpty()) print();
        else System.out.println("app finished");
    }

    /** Calls the first public method NAME of the classes: Context parameters get MainActivity, the others take ARGS in turn. */
    private static void invoke(List<Class<?>> classes, String name, String[] args) throws Exception {
        for (Class<?> cls : classes) {
            for (Method m : cls.getMethods()) {
                if (!m.getName().equals(name)) continue;
                Class<?>[] p = m.getParameterTypes();
                Object[] values = new Object[p.length];
                for (int i = 0, a = 0; i < p.length; i++) {
                    String arg = Context.class.isAssignableFrom(p[i]) ? null : a < args.length ? args[a++] : "";
                    values[i] = arg == null ? JSBridge.mMainActivity
                            : p[i] == double.class ? Double.valueOf(arg)
                            : p[i] == long.class ? Long.valueOf(arg)
                            : p[i] == int.class ? Integer.valueOf(arg)
                            : p[i] == boolean.class ? Boolean.valueOf(arg)
                            : p[i] == JSONArray.class ? new JSONArray(arg) : arg;
                }
                Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : JSBridge.mMainActivity, values);
                if (m.getReturnType() != void.class) System.out.println("= " + result);
                return;
            }
        }
        System.out.println("? no method " + name);
    }

    /** Runs the main looper until no background thread is left, then plays the activity changes. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 1000 && busy(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName c = intent.getComponent();
            if (c == null) {  // another app's screen: shown as the intent
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("started: " + intent + (inner != null ? " " + inner : ""));
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
                stack.get(stack.size() - 1).pause();
                stack.add(Robolectric.buildActivity(cls, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        stack.removeIf(c -> {
            if (!c.get().isFinishing()) return false;
            if (c == shown) c.pause();
            c.stop().destroy();
            return true;
        });
        if (!stack.isEmpty() && stack.get(stack.size() - 1) != shown) stack.get(stack.size() - 1).resume();
        if (!stack.isEmpty() && stack.get(stack.size() - 1) != top) settle();  // the new screen's own work
    }

    /** Whether a background thread of the app (a plain "Thread-N") is still running. */
    private static boolean busy() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && !t.isDaemon() && t.getName().startsWith("Thread-"));
    }

    /** The top activity's windows, bottom to top: its own, then its dialogs and overlays. */
    private List<View> windows() {
        View decor = top().getWindow().getDecorView();
        IBinder token = top().getWindow().getAttributes().token;
        List<View> shown = new ArrayList<>(List.of(decor));
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root != decor && root.getVisibility() == View.VISIBLE
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).token == token) {
                shown.add(root);
            }
        }
        return shown;
    }

    public void print() {
        items.clear();
        System.out.println("== " + top().getClass().getSimpleName());
        for (View root : windows()) {
            System.out.println("  --");
            walk(root);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void walk(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        String s = v instanceof WebView ? "web " + ((WebView) v).getUrl()
                : v instanceof EditText ? "field \"" + ((EditText) v).getText() + "\" (" + ((EditText) v).getHint() + ")"
                : v instanceof Button ? "button " + ((Button) v).getText()
                : v instanceof TextView && ((TextView) v).length() > 0
                ? ((TextView) v).getText() + "  " + hex(((TextView) v).getCurrentTextColor()) : null;
        if (s != null) {
            items.add(v);
            System.out.println("  [" + items.size() + "] " + s.replace("\n", "\n      "));
        } else if (v instanceof ViewGroup) {
            if (v != v.getRootView() && v.getBackground() instanceof ColorDrawable) {
                System.out.println("  background " + hex(((ColorDrawable) v.getBackground()).getColor()));
            }
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i));
        }
    }

    private static String hex(int color) {
        return String.format("#%06x", color & 0xffffff);
    }
}
