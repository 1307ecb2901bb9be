package unnamed;

import com.lannolor.fantasydefense.GameView;

/**
 * Holds the canvas and the tower screen for the screens that reach them.
 */
public class ScreenManager {

    /** The canvas, or null before it is set. */
    public static GameView host;

    /** The tower screen, or null before it is set. */
    public static TowerScreen towerScreen;

    public static void setHost(GameView view) {
        host = view;
    }

    public static void setTowerScreen(TowerScreen screen) {
        towerScreen = screen;
    }
}
