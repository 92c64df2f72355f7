/*
 * Stand-in for the LayaAir engine's Java-to-JS callback (not the engine): prints what the game's
 * JS would receive.
 */
package layaair.game.browser;

public class ExportJavaFunction {
    public static void CallBackToJS(Class<?> cls, String method, Object data) {
        System.out.println("JS <- " + method + " " + data);
    }
}
