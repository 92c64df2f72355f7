/*
 * Stand-in for the LayaAir engine's configuration (not the engine).
 */
package layaair.game.config;

public class config {
    private static final config sInstance = new config();

    /** Whether the host checks the network before loading. */
    public boolean m_bCheckNetwork = true;

    public static config GetInstance() {
        return sInstance;
    }
}
