/*
 * Stand-in for the LayaAir engine (not the engine): the plugin interface MainActivity drives,
 * with only the members the project calls.
 */
package layaair.game.IMarket;

import android.view.View;

public interface IPlugin {
    void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy);

    void game_plugin_set_option(String key, String value);

    void game_plugin_init(int threadCount);

    View game_plugin_get_view();

    void game_plugin_onPause();

    void game_plugin_onResume();

    void game_plugin_onDestroy();
}
