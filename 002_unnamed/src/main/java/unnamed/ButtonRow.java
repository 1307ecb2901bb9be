package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameScreen;

/**
 * Five buttons with index order pause 0, speed 1, sword 2, bow 3, shield 4. highlightSelected,
 * activateSelected, showTooltip and pointerPressed share this order, and it must match the count
 * passed to super.
 */
public final class ButtonRow extends Screen {
    private Sprite shieldIcon;
    private Sprite swordIcon;
    private Sprite pauseIcon;
    private Sprite speedIcon;
    private Sprite bowIcon;

    public ButtonRow() {
        super(5);
    }

    protected final void loadSprites() {
        this.swordIcon = GameScreen.loadSprite(34);
        this.bowIcon = GameScreen.loadSprite(36);
        this.shieldIcon = GameScreen.loadSprite(38);
        this.pauseIcon = GameScreen.loadSprite(53);
        this.speedIcon = GameScreen.loadSprite(56);
    }

    protected final void layoutSprites() {
        // The shield is pulled left by a fifth of its width to overlap the bow, so the total
        // counts only four fifths of the bow width.
        int width = this.shieldIcon.getWidth() + this.swordIcon.getWidth() + this.pauseIcon.getWidth() + this.speedIcon.getWidth() + (this.bowIcon.getWidth() << 2) / 5;
        int startX = (Engine.screenWidth - width) / 2;
        
        this.pauseIcon.setPosition(startX, rowY(this.pauseIcon));
        this.speedIcon.setPosition(rightOf(this.pauseIcon, 0), this.rowY(this.speedIcon));
        this.swordIcon.setPosition(rightOf(this.speedIcon, 0), this.rowY(this.swordIcon));
        this.bowIcon.setPosition(rightOf(this.swordIcon, 0), this.rowY(this.bowIcon));
        this.shieldIcon.setPosition(rightOf(this.bowIcon, 0) - this.shieldIcon.getWidth() / 5, this.rowY(this.shieldIcon));
    }

    /**
     * These ids match those in loadSprites. The references are nulled, so loadSprites must run
     * again before any paint.
     */
    public final void releaseSprites() {
        Engine.unloadSprite(56);
        Engine.unloadSprite(53);
        Engine.unloadSprite(38);
        Engine.unloadSprite(36);
        Engine.unloadSprite(34);
        this.swordIcon = null;
        this.bowIcon = null;
        this.shieldIcon = null;
        this.pauseIcon = null;
        this.speedIcon = null;
    }

    protected final void paintButtons(Graphics graphics) {
        this.pauseIcon.paint(graphics);
        this.speedIcon.paint(graphics);
        this.swordIcon.paint(graphics);
        this.bowIcon.paint(graphics);
        this.shieldIcon.paint(graphics);
    }

    protected final void paintBackground(Graphics graphics) {
    }

    protected final void highlightSelected() {
        this.resetFrames();
        switch(this.getSelected()) {
            case 0:
                this.pauseIcon.setFrame(1);
                break;
            case 1:
                this.speedIcon.setFrame(1);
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

    protected final void paintForeground(Graphics graphics) {
    }

    protected final void resetFrames() {
        this.pauseIcon.setFrame(0);
        this.speedIcon.setFrame(0);
        this.swordIcon.setFrame(0);
        this.bowIcon.setFrame(0);
        this.shieldIcon.setFrame(0);
    }

    /**
     * Index 0 goes to activateFirst; the others pass the same text ids their tooltips show.
     */
    protected final void activateSelected() {
        switch(this.getSelected()) {
            case 0:
                this.activateFirst();
                return;
            case 1:
                GameScreen.triggerAction(17, 241, 1, false);
                break;
            case 2:
                GameScreen.triggerAction(17, 243, 1, false);
                break;
            case 3:
                GameScreen.triggerAction(17, 240, 1, false);
                break;
            case 4:
                GameScreen.triggerAction(17, 239, 1, false);
        }

    }

    protected final void playHint() {
        GameScreen.triggerAction(17, 204, 2, false);
    }

    protected final void showTooltip() {
        switch(this.getSelected()) {
            case 0:
                // Each tooltip image index is paired with the text id of the same button.
                this.showHint(Engine.tooltipImages[129], GameCore.getText(242));
                break;
            case 1:
                this.showHint(Engine.tooltipImages[128], GameCore.getText(241));
                break;
            case 2:
                this.showHint(Engine.tooltipImages[130], GameCore.getText(243));
                break;
            case 3:
                this.showHint(Engine.tooltipImages[127], GameCore.getText(240));
                break;
            case 4:
                this.showHint(Engine.tooltipImages[126], GameCore.getText(239));
        }

    }

    public final void pointerPressed(int x, int y) {
        // Checks stop at the first hit, so the bar comes first and the shield is tested last.
        if (!this.hitsBar(x, y) && !hitButton(x, y, this.pauseIcon, 0) && !hitButton(x, y, this.speedIcon, 1) && !hitButton(x, y, this.swordIcon, 2) && !hitButton(x, y, this.bowIcon, 3)) {
            hitButton(x, y, this.shieldIcon, 4);
        }

    }
}
