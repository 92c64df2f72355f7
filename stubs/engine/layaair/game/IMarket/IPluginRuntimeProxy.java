/*
 * Stand-in for the LayaAir engine (not the engine): what the engine asks of its host. The
 * stand-in engine asks for one value at init, its cache folder ("CacheDir").
 */
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {
    Object laya_get_value(String key);
}
