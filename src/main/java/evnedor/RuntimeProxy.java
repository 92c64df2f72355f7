/*
 * Answers the engine's value queries for the host: the key CacheDir gets the activity's cache
 * directory as an absolute path, and any other key gets null.
 */
package evnedor;

import layaair.game.IMarket.IPluginRuntimeProxy;

/**
 * 引擎向宿主取值的代理：引擎初始化时询问缓存目录。
 */
public class RuntimeProxy implements IPluginRuntimeProxy {
    private final MainActivity mActivity;

    public RuntimeProxy(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public Object laya_get_value(String key) {
        if ("CacheDir".equals(key)) {
            return mActivity.getCacheDir().getAbsolutePath();
        }
        return null;
    }
}
