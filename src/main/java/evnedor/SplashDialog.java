/*
 * Shows a fullscreen dialog that the player cannot dismiss, with a tips line and a percent line
 * pinned to the bottom over a solid background. setTips starts a runnable on a main-thread handler
 * that shows one tip and reposts itself, cycling through the array every three seconds. setTips
 * and dismissSplash both remove the pending runnable first, so only one cycle runs and none
 * outlives the dialog. Colors, percent text and the visibility of both lines are written straight
 * to the views.
 */
package evnedor;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 开屏界面：盖在游戏视图上的全屏对话框（代码构建），底部显示提示语与加载进度，由 JS 经 JSBridge 控制。
 */
public class SplashDialog extends Dialog {
    /**
     * With tips a and b, a shows at once, b at 3 s, and a again at 6 s.
     */
    private static final long TIP_INTERVAL_MS = 3000; // 提示语轮换间隔

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final FrameLayout mRoot;
    private final TextView mTipsView;
    private final TextView mPercentView;
    private String[] mTips = new String[0];
    private int mTipIndex = 0;

    // 每次显示一条提示语，几秒后换下一条，循环显示
    private final Runnable mNextTip = new Runnable() {
        @Override
        public void run() {
            // An empty array ends the cycle: nothing is shown and nothing is reposted.
            if (mTips.length == 0) return;
            mTipsView.setText(mTips[mTipIndex]);
            // Wraps to the start: after the last of two tips, index (1 + 1) % 2 = 0.
            mTipIndex = (mTipIndex + 1) % mTips.length;
            mHandler.postDelayed(this, TIP_INTERVAL_MS);
        }
    };

    public SplashDialog(MainActivity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Back does not close the splash; only dismissSplash does.
        setCancelable(false);
        // 48dp of bottom padding in pixels, truncated; at density 2 that is 96.
        int padding = (int) (48 * activity.getResources().getDisplayMetrics().density);

        mTipsView = new TextView(activity);
        mTipsView.setTextSize(14);
        mPercentView = new TextView(activity);
        mPercentView.setTextSize(14);
        mPercentView.setText("0%");

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        info.setPadding(0, 0, 0, padding);
        info.addView(mTipsView);
        info.addView(mPercentView);

        mRoot = new FrameLayout(activity);
        mRoot.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setBackgroundColor(Color.BLACK);
        setFontColor(Color.WHITE);
        setContentView(mRoot);
    }

    public void showSplash() {
        show();
    }

    public void dismissSplash() {
        mHandler.removeCallbacks(mNextTip);
        dismiss();
    }

    public void setFontColor(int color) {
        mTipsView.setTextColor(color);
        mPercentView.setTextColor(color);
    }

    public void setTips(String[] tips) {
        // Removes the pending step before swapping the array, so two cycles never run at once and
        // the old one never indexes the new array.
        mHandler.removeCallbacks(mNextTip);
        mTips = tips;
        mTipIndex = 0;
        mTipsView.setText("");
        // Runs the first step directly, so the first tip shows now instead of after one interval.
        mNextTip.run();
    }

    public void setBackgroundColor(int color) {
        mRoot.setBackgroundColor(color);
    }

    public void setPercent(int percent) {
        mPercentView.setText(percent + "%");
    }

    // 显示或隐藏提示语与进度
    public void showTextInfo(boolean isShow) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        mTipsView.setVisibility(visibility);
        mPercentView.setVisibility(visibility);
    }
}
