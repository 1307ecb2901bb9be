package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The overlay over every screen. GameView hands it each key press before any screen sees it and
 * paints it last, over every state. It knows the daily reward screen and the level list, and the
 * battle tells it when a battle begins. It has nothing of its own to show, so it never holds a key
 * and paints nothing: isBusy stays false and every key goes on to the screens.
 */
public final class Session {
    private static Session instance;
    /**
     * The daily reward screen (GameView's sub-state 255).
     */
    private DefenseScreen stageSelect;
    /**
     * The level list (GameView's sub-states 204 and 261).
     */
    private UpgradeScreen upgradeScreen;
    /**
     * Battles begun since the program started.
     */
    private int battleCount;

    private Session() {
    }

    /**
     * The one session, made on the first call.
     */
    public static Session getInstance() {
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    public final void addStageSelect(DefenseScreen stageSelect) {
        this.stageSelect = stageSelect;
    }

    public final void addUpgradeScreen(UpgradeScreen upgradeScreen) {
        this.upgradeScreen = upgradeScreen;
    }

    /**
     * Sees every key press first. No overlay is open, so the key is left to the screens.
     */
    public final void handleKey(int key) {
    }

    /**
     * True while an overlay holds the keys; GameView then stops the key here. None is ever open.
     */
    public final boolean isBusy() {
        return false;
    }

    /**
     * Painted over every screen. With no overlay open there is nothing to draw.
     */
    public final void paint(Graphics graphics) {
    }

    /**
     * Called by the battle screen when a level starts.
     */
    public final void beginBattle() {
        ++this.battleCount;
    }
}
