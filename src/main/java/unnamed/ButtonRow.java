package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

/**
 * Five buttons, in index order the crystals 0, elixirs 1 (elixirsIcon), castle 2, units 3 and
 * campaigns 4 pages. highlightSelected,
 * onConfirm, showHint and handlePress share this order, and it must match the count
 * passed to super.
 */
public final class ButtonRow extends Screen {
    private Sprite campaignsIcon;
    private Sprite castleIcon;
    private Sprite crystalsIcon;
    private Sprite elixirsIcon;
    private Sprite unitsIcon;

    public ButtonRow() {
        super(5);
    }

    protected final void loadSprite() {
        this.castleIcon = GameView.createSprite(36);
        this.unitsIcon = GameView.createSprite(40);
        this.campaignsIcon = GameView.createSprite(42);
        this.crystalsIcon = GameView.createSprite(52);
        this.elixirsIcon = GameView.createSprite(58);
    }

    protected final void layoutSlots() {
        // The campaigns icon is pulled left by a fifth of its width to overlap the units icon, so
        // the total counts only four fifths of the campaigns icon width.
        int width = (this.campaignsIcon.getWidth() << 2) / 5 + this.castleIcon.getWidth() + this.crystalsIcon.getWidth() + this.elixirsIcon.getWidth() + this.unitsIcon.getWidth();
        int startX = (Engine.screenWidth - width) / 2;
        
        this.crystalsIcon.setPosition(startX, rowY(this.crystalsIcon));
        this.elixirsIcon.setPosition(rightOf(this.crystalsIcon, 0), this.rowY(this.elixirsIcon));
        this.castleIcon.setPosition(rightOf(this.elixirsIcon, 0), this.rowY(this.castleIcon));
        this.unitsIcon.setPosition(rightOf(this.castleIcon, 0), this.rowY(this.unitsIcon));
        this.campaignsIcon.setPosition(rightOf(this.unitsIcon, 0) - this.campaignsIcon.getWidth() / 5, this.rowY(this.campaignsIcon));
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
        this.castleIcon = null;
        this.unitsIcon = null;
        this.campaignsIcon = null;
        this.crystalsIcon = null;
        this.elixirsIcon = null;
    }

    protected final void paintButtons(Graphics graphics) {
        this.crystalsIcon.paint(graphics);
        this.elixirsIcon.paint(graphics);
        this.castleIcon.paint(graphics);
        this.unitsIcon.paint(graphics);
        this.campaignsIcon.paint(graphics);
    }

    protected final void paintBackground(Graphics graphics) {
    }

    protected final void highlightSelected() {
        this.resetFrames();
        switch(this.getIndex()) {
            case 0:
                this.crystalsIcon.setFrame(1);
                break;
            case 1:
                this.elixirsIcon.setFrame(1);
                break;
            case 2:
                this.castleIcon.setFrame(1);
                break;
            case 3:
                this.unitsIcon.setFrame(1);
                break;
            case 4:
                this.campaignsIcon.setFrame(1);
        }

    }

    protected final void paintOverlay(Graphics graphics) {
        this.paintInfoPanel(graphics);
    }

    protected final void resetFrames() {
        this.crystalsIcon.setFrame(0);
        this.elixirsIcon.setFrame(0);
        this.castleIcon.setFrame(0);
        this.unitsIcon.setFrame(0);
        this.campaignsIcon.setFrame(0);
    }

    /**
     * Index 0 goes to openCrystalPacks; the others pass the same text ids their tooltips show.
     */
    protected final void onConfirm() {
        switch(this.getIndex()) {
            case 0:
                this.openCrystalPacks();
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

    protected final void onBack() {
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
        // Checks stop at the first hit, so the bar comes first and the campaigns icon is tested last.
        if (!this.handleSoftKeyBar(x, y) && !checkSlot(x, y, this.crystalsIcon, this.crystalsIcon.getX(), this.crystalsIcon.getY(), 0) && !checkSlot(x, y, this.elixirsIcon, this.elixirsIcon.getX(), this.elixirsIcon.getY(), 1) && !checkSlot(x, y, this.castleIcon, this.castleIcon.getX(), this.castleIcon.getY(), 2) && !checkSlot(x, y, this.unitsIcon, this.unitsIcon.getX(), this.unitsIcon.getY(), 3)) {
            checkSlot(x, y, this.campaignsIcon, this.campaignsIcon.getX(), this.campaignsIcon.getY(), 4);
        }

    }
}
