package unnamed;

import com.lannolor.fantasydefense.GameView;

/**
 * Holds the one game canvas, once it is made.
 */
public class Registry {

    /** The canvas, or null before it registers. */
    public static GameView view;

    /**
     * Keeps the canvas; its constructor calls it when everything it owns is made.
     */
    public static void register(GameView gameView) {
        view = gameView;
    }
}
