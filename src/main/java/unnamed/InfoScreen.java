package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.ProgressBar;

/**
 * Info screen, sub-state 256 of the game-mode menu 207: a panel with GameView's status text as its
 * title over the text on the game modes (texts[417]), which the up and down keys scroll, and the
 * back soft key; back returns to menu 207. Its saved state, in record slot 48, is how far the text
 * was scrolled, in pixels, so that it opens again where the player left it.
 */
public final class InfoScreen {
    private GameView game;
    /**
     * How far the text was scrolled, in pixels; record slot 48.
     */
    private int scrollPosition;
    private ProgressBar panel;
    private MessageBox box;

    private InfoScreen(GameView game) {
        this.game = game;
        this.scrollPosition = defaultState();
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
        this.scrollPosition = this.game.getRecordStore().readInt(48);
    }

    /**
     * Part of a full progress reset.
     */
    public final void reset() {
        this.scrollPosition = defaultState();
        this.game.getRecordStore().writeInt(this.scrollPosition, 48);
    }

    /**
     * The panel in the middle of the screen and the text below its title, down to the panel's
     * bottom, scrolled as far as it was.
     */
    public final void open() {
        this.panel = new ProgressBar();
        this.panel.loadSprites();
        this.panel.centerOnScreen();
        int top = this.game.panelTextTop(this.panel) + this.game.getBitmapFont().getLineHeight();
        this.box = new MessageBox(ProgressBar.rightBound - ProgressBar.leftBound,
                this.panel.getFourSegmentHeight() - (top - this.panel.getBodyTop()), 129);
        this.box.setPosition(ProgressBar.leftBound, top);
        this.box.setText(Engine.texts[417], null, Label.FONT, GameView.getDefaultFont(), null, Graphics.TOP | Graphics.LEFT);
        this.box.setAlign(Graphics.TOP);
        GameView.setMenuColors(this.box);
        this.box.scroll(this.scrollPosition);
    }

    /** Keeps how far the text was scrolled (slot 48). */
    public final void close() {
        this.scrollPosition = -this.box.getScrollOffset();
        this.game.getRecordStore().writeInt(this.scrollPosition, 48);
        this.panel.releaseSprites();
        this.panel = null;
        this.box = null;
    }

    /**
     * GameView hands over every key press on this screen. Up and down (50, 56, 85, 87) scroll the
     * text; back (90, 95) returns to the game-mode menu with its row kept.
     */
    public final void handleKey(int key) {
        if (key == 90 || key == 95) {
            Engine.changeState(17, 207, 2, false);
            return;
        }
        this.box.handleKey(key);
    }

    /**
     * GameView paints the menu scenery first and no soft keys for this screen, so the back key is
     * painted here.
     */
    public final void paint(Graphics graphics) {
        this.panel.paintFull(graphics);
        this.game.drawStatusText(graphics, this.game.panelTextTop(this.panel));
        this.box.paint(graphics);
        GameView.paintRightSoftKey(graphics);
    }
}
