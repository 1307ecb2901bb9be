package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

/**
 * Five buttons with index order pause 0, speed 1, sword 2, bow 3, shield 4: the crystals, elixirs,
 * castle, units and campaigns pages. highlightSelected,
 * onLeftAction, showHint and handlePress share this order, and it must match the count
 * passed to super.
 */
public final class ButtonRow extends Screen {
    private Sprite shieldIcon;
    private Sprite swordIcon;
    private Sprite pauseIcon;
    private Sprite elixirsIcon;
    private Sprite bowIcon;

    public ButtonRow() {
        super(5);
    }

    protected final void loadSprite() {
        this.swordIcon = GameView.createSprite(36);
        this.bowIcon = GameView.createSprite(40);
        this.shieldIcon = GameView.createSprite(42);
        this.pauseIcon = GameView.createSprite(52);
        this.elixirsIcon = GameView.createSprite(58);
    }

    protected final void layoutSlots() {
        // The shield is pulled left by a fifth of its width to overlap the bow, so the total
        // counts only four fifths of the shield width.
        int width = (this.shieldIcon.getWidth() << 2) / 5 + this.swordIcon.getWidth() + this.pauseIcon.getWidth() + this.elixirsIcon.getWidth() + this.bowIcon.getWidth();
        int startX = (Engine.screenWidth - width) / 2;
        
        this.pauseIcon.setPosition(startX, rowY(this.pauseIcon));
        this.elixirsIcon.setPosition(rightOf(this.pauseIcon, 0), this.rowY(this.elixirsIcon));
        this.swordIcon.setPosition(rightOf(this.elixirsIcon, 0), this.rowY(this.swordIcon));
        this.bowIcon.setPosition(rightOf(this.swordIcon, 0), this.rowY(this.bowIcon));
        this.shieldIcon.setPosition(rightOf(this.bowIcon, 0) - this.shieldIcon.getWidth() / 5, this.rowY(this.shieldIcon));
    }

    /**
     * These ids match those in loadSprite. The references are nulled, so loadSprite must run
     * again before any paint.
     */
    public final void release() {
        Engine.releaseSprite(58);
        Engine.releaseSprite(52);
        Engine.releaseSprite(42);
        Engine.releaseSprite(40);
        Engine.releaseSprite(36);
        this.swordIcon = null;
        this.bowIcon = null;
        this.shieldIcon = null;
        this.pauseIcon = null;
        this.elixirsIcon = null;
    }

    protected final void paintButtons(Graphics graphics) {
        this.pauseIcon.paint(graphics);
        this.elixirsIcon.paint(graphics);
        this.swordIcon.paint(graphics);
        this.bowIcon.paint(graphics);
        this.shieldIcon.paint(graphics);
    }

    protected final void paintBackground(Graphics graphics) {
    }

    protected final void highlightSelected() {
        this.resetFrames();
        switch(this.getIndex()) {
            case 0:
                this.pauseIcon.setFrame(1);
                break;
            case 1:
                this.elixirsIcon.setFrame(1);
                break;
            case 2:
                this.swordIcon.setFrame(1);
                break;
            case 3:
                this.bowIcon.setFrame(1);
                break;
            case 4:
                this.shieldIcon.setFrame(1);
        }

    }

    protected final void paintOverlay(Graphics graphics) {
        this.paintInfoPanel(graphics);
    }

    protected final void resetFrames() {
        this.pauseIcon.setFrame(0);
        this.elixirsIcon.setFrame(0);
        this.swordIcon.setFrame(0);
        this.bowIcon.setFrame(0);
        this.shieldIcon.setFrame(0);
    }

    /**
     * Index 0 goes to activateFirst; the others pass the same text ids their tooltips show.
     */
    protected final void onLeftAction() {
        switch(this.getIndex()) {
            case 0:
                this.activateFirst();
                return;
            case 1:
                GameView.changeState(17, 241, 1, false);
                break;
            case 2:
                GameView.changeState(17, 243, 1, false);
                break;
            case 3:
                GameView.changeState(17, 240, 1, false);
                break;
            case 4:
                GameView.changeState(17, 239, 1, false);
        }

    }

    protected final void onCenterAction() {
        GameView.changeState(17, 204, 2, false);
    }

    protected final void showHint() {
        switch(this.getIndex()) {
            case 0:
                // Each tooltip image index is paired with the text id of the same button.
                this.showText(Engine.texts[129], ScreenManager.host.getItemTitle(242));
                break;
            case 1:
                this.showText(Engine.texts[128], ScreenManager.host.getItemTitle(241));
                break;
            case 2:
                this.showText(Engine.texts[130], ScreenManager.host.getItemTitle(243));
                break;
            case 3:
                this.showText(Engine.texts[127], ScreenManager.host.getItemTitle(240));
                break;
            case 4:
                this.showText(Engine.texts[126], ScreenManager.host.getItemTitle(239));
        }

    }

    public final void handlePress(int x, int y) {
        // Checks stop at the first hit, so the bar comes first and the shield is tested last.
        if (!this.handleBase(x, y) && !checkSlot(x, y, this.pauseIcon, this.pauseIcon.getX(), this.pauseIcon.getY(), 0) && !checkSlot(x, y, this.elixirsIcon, this.elixirsIcon.getX(), this.elixirsIcon.getY(), 1) && !checkSlot(x, y, this.swordIcon, this.swordIcon.getX(), this.swordIcon.getY(), 2) && !checkSlot(x, y, this.bowIcon, this.bowIcon.getX(), this.bowIcon.getY(), 3)) {
            checkSlot(x, y, this.shieldIcon, this.shieldIcon.getX(), this.shieldIcon.getY(), 4);
        }

    }
}
