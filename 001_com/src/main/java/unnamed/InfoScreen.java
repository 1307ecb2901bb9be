package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.ProgressBar;

/**
 * Info screen, sub-state 256 of the game-mode menu 207. A panel with GameView's status text as its
 * title and the back soft key; back returns to menu 207. Its saved state is the int in record
 * slot 48.
 */
public final class InfoScreen {
    private GameView game;
    /**
     * Record slot 48.
     */
    private int state;
    private ProgressBar panel;

    private InfoScreen(GameView game) {
        this.game = game;
        this.state = defaultState();
    }

    public static InfoScreen create(GameView game) {
        return new InfoScreen(game);
    }

    /**
     * Value of slot 48 on a first run and after a reset.
     */
    public static int defaultState() {
        return 0;
    }

    public final void load() {
        this.state = this.game.getRecordStore().readInt(48);
    }

    /**
     * Part of a full progress reset.
     */
    public final void reset() {
        this.state = defaultState();
        this.game.getRecordStore().writeInt(this.state, 48);
    }

    public final void open() {
        this.panel = new ProgressBar();
        this.panel.loadSprites();
        this.panel.centerOnScreen();
    }

    public final void close() {
        if (this.panel != null) {
            this.panel.releaseSprites();
            this.panel = null;
        }
    }

    /**
     * GameView hands over every key press on this screen. Back (90, 95) returns to the game-mode
     * menu with its row kept.
     */
    public final void handleKey(int key) {
        if (key == 90 || key == 95) {
            Engine.changeState(17, 207, 2, false);
        }
    }

    /**
     * GameView paints the menu scenery first and no soft keys for this screen, so the back key is
     * painted here.
     */
    public final void paint(Graphics graphics) {
        if (this.panel != null) {
            this.panel.paintFull(graphics);
            this.game.drawStatusText(graphics, this.game.panelTextTop(this.panel));
        }
        GameView.paintRightSoftKey(graphics);
    }
}
