/*
 * Stand-in for the LayaAir engine's native bridge (not the engine): RunJS prints the script the
 * game would run; command 4459 reloads the configured URL.
 */
package layaair.game.browser;

import layaair.game.Market.GameEngine;

public class ConchJNI {
    private static String sURL;

    public static void configSetURL(String url) {
        sURL = url;
    }

    public static void onRunCmd(int cmd, int param1, int param2) {
        if (cmd == 4459) {
            GameEngine.getInstance().load(sURL);
        }
    }

    public static void RunJS(String script) {
        System.out.println("JS <- RunJS " + script);
    }
}
