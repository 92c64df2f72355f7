/*
 * Stand-in for the LayaAir engine (not the engine; no game runs): keeps its options, and its view
 * is a plain text showing the game URL it loaded. It prints what it does, as "engine: ...".
 */
package layaair.game.Market;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import layaair.game.IMarket.IPlugin;
import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine implements IPlugin {
    private static GameEngine sInstance;

    private final Map<String, String> mOptions = new HashMap<>();
    private final TextView mView;
    private IPluginRuntimeProxy mProxy;

    public GameEngine(Context context) {
        mView = new TextView(context);
        mView.setBackgroundColor(Color.rgb(30, 41, 59));
        mView.setTextColor(Color.WHITE);
        mView.setGravity(Gravity.CENTER);
        sInstance = this;
    }

    /** The running engine. */
    public static GameEngine getInstance() {
        return sInstance;
    }

    @Override
    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        mProxy = proxy;
    }

    @Override
    public void game_plugin_set_option(String key, String value) {
        mOptions.put(key, value);
    }

    @Override
    public void game_plugin_init(int threadCount) {
        System.out.println("engine: cache " + mProxy.laya_get_value("CacheDir"));
        load(mOptions.get("gameUrl"));
    }

    /** Loads a game: here it only shows its URL. */
    public void load(String url) {
        mView.setText("LayaAir game: " + url);
        System.out.println("engine: load " + url);
    }

    @Override
    public View game_plugin_get_view() {
        return mView;
    }

    @Override
    public void game_plugin_onPause() {
        System.out.println("engine: pause");
    }

    @Override
    public void game_plugin_onResume() {
        System.out.println("engine: resume");
    }

    @Override
    public void game_plugin_onDestroy() {
        System.out.println("engine: destroy");
    }
}
