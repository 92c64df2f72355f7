/*
 * Keeps the last 200 log lines in a static queue and shows them in a half-screen overlay that lets
 * touches and focus pass through to the game. log() may run on any thread: it appends under a lock
 * on the queue and posts a refresh to the main thread, which redraws only while the most recently
 * constructed window is showing, so lines logged while hidden still appear on the next show().
 * show() adds the scroll view to the activity's window manager and hide() removes it. destroy()
 * also drops the static reference so later logs no longer reach this window.
 */
package evnedor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志窗口：盖在游戏上方的半透明日志列表，默认隐藏，由 JS 经 JSBridge 显示/隐藏。
 * log() 可在任意线程调用，没有窗口时也保留最近的日志行。
 */
public class DebugLogWindow {
    /**
     * Cap on kept lines: the 201st line pushes out the oldest, so the queue never holds more than
     * 200.
     */
    private static final int MAX_LINES = 200;
    /**
     * Shared by every thread that logs and by the main-thread redraw, so each access below locks
     * on this queue.
     */
    private static final ArrayDeque<String> sLines = new ArrayDeque<>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static DebugLogWindow sWindow;

    private final Activity mActivity;
    private final ScrollView mScroll;
    private final TextView mText;
    /**
     * Guards show and hide so the view is never added to or removed from the window manager twice.
     */
    private boolean mShowing = false;

    public DebugLogWindow(Activity activity) {
        mActivity = activity;
        mText = new TextView(activity);
        mText.setTextColor(Color.GREEN);
        mText.setTextSize(11);
        mScroll = new ScrollView(activity);
        mScroll.setBackgroundColor(0xB0000000);
        mScroll.addView(mText);
        sWindow = this;
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
        String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + tag + ": " + msg;
        synchronized (sLines) {
            sLines.addLast(line);
            if (sLines.size() > MAX_LINES) sLines.removeFirst();
        }
        // 窗口只在主线程刷新
        sHandler.post(() -> {
            // sWindow is read on the main thread at run time, so a window built or destroyed after
            // this log call is the one that counts.
            if (sWindow != null) sWindow.refresh();
        });
    }

    private void refresh() {
        if (!mShowing) return;
        synchronized (sLines) {
            // Joined under the lock so a log from another thread cannot change the queue during
            // the iteration.
            mText.setText(TextUtils.join("\n", sLines));
        }
        // Posted so the scroll runs after the new text has been laid out; scrolling at once would
        // stop short of the last line.
        mScroll.post(() -> mScroll.fullScroll(View.FOCUS_DOWN));
    }

    public void show() {
        if (mShowing) return;
        // 不抢焦点、不拦触摸：游戏照常操作
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                mActivity.getResources().getDisplayMetrics().heightPixels / 2,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // Pinned to the top; its height is half the screen's pixel height, set above.
        lp.gravity = Gravity.TOP;
        mActivity.getWindowManager().addView(mScroll, lp);
        mShowing = true;
        refresh();
    }

    public void hide() {
        if (!mShowing) return;
        mActivity.getWindowManager().removeView(mScroll);
        mShowing = false;
    }

    public void toggle() {
        if (mShowing) hide();
        else show();
    }

    public void destroy() {
        hide();
        // Clears the static reference only if it still points here, so destroying an older window
        // does not detach a newer one.
        if (sWindow == this) sWindow = null;
    }
}
