package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

/**
 * A page of the shop: a row of options over an info panel that names and describes the
 * selected one. Left and right move the selection, confirm runs onLeftAction and back runs
 * onCenterAction. The row sits in getArea, the info panel fills getBounds.
 */
public abstract class Screen {

    /** Number of options in the row. */
    private final int count;

    /** The selected option, 0 to count - 1. */
    private int index;

    private String title = "";

    private String description = "";

    private String costText;

    private int titleY;

    private int descriptionY;

    private int costY;

    protected Screen(int count) {
        this.count = count;
    }

    /** Loads the page's sprites. */
    protected abstract void loadSprite();

    /** Places the sprites; runs after loadSprite. */
    protected abstract void layoutSlots();

    /** Frees what loadSprite loaded. */
    public abstract void release();

    protected abstract void paintButtons(Graphics graphics);

    /** Confirm on the selected option. */
    protected abstract void onLeftAction();

    /** Back. */
    protected abstract void onCenterAction();

    /** Puts the selected option's texts into the info panel, through showText. */
    protected abstract void showHint();

    /** A touch at x, y. */
    public abstract void handlePress(int x, int y);

    /** Painted before the options; empty unless a page paints something there. */
    protected void paintBackground(Graphics graphics) {
    }

    /** Painted over the options; empty unless a page paints something there. */
    protected void paintOverlay(Graphics graphics) {
    }

    /** Runs when the selection has moved and on opening, before showHint. */
    protected void highlightSelected() {
    }

    /** Runs when the selection has moved to slot, before showHint. */
    protected void onSelect(int slot) {
    }

    /** Runs when the page opens, after the layout. */
    protected void refresh() {
        this.showHint();
    }

    public final void open() {
        this.loadSprite();
        this.layoutSlots();
        this.layoutLabels();
        this.highlightSelected();
        this.refresh();
    }

    public final void close() {
        this.release();
    }

    public final void paint(Graphics graphics) {
        this.paintBackground(graphics);
        this.paintButtons(graphics);
        this.paintOverlay(graphics);
    }

    /**
     * Keys as the level list reads them: '4'/left and '6'/right move, '5'/fire/left soft key
     * confirms, right soft key/clear goes back.
     */
    public final void handleKey(int key) {
        switch (key) {
            case '4':
            case Engine.KEY_LEFT:
                this.select(this.index == 0 ? this.count - 1 : this.index - 1);
                break;
            case '6':
            case Engine.KEY_RIGHT:
                this.select((this.index + 1) % this.count);
                break;
            case '5':
            case Engine.KEY_FIRE:
            case Engine.KEY_SOFT_LEFT:
                this.onLeftAction();
                break;
            case Engine.KEY_SOFT_RIGHT:
            case Engine.KEY_CLEAR:
                this.onCenterAction();
                break;
            default:
                break;
        }
    }

    /** Selects the first option again. */
    final void reset() {
        this.index = 0;
    }

    private void select(int slot) {
        this.index = slot;
        this.highlightSelected();
        this.onSelect(slot);
        this.showHint();
    }

    protected final int getIndex() {
        return this.index;
    }

    /** The band between the title and the info panel that holds the row of options. */
    protected final Area getArea() {
        int top = Engine.screenHeight / 6;
        return new Area(0, top, Engine.screenWidth, this.getBounds().getY() - top);
    }

    /** The info panel. */
    protected final Area getBounds() {
        int left = Engine.screenWidth / 10;
        return new Area(left, Engine.screenHeight * 11 / 20, Engine.screenWidth - 2 * left,
                Engine.screenHeight * 6 / 20);
    }

    /** The info panel's bottom line. */
    protected final int getBottomY() {
        return this.getBounds().getY() + this.getBounds().getHeight();
    }

    /** Top of a sprite that is centred in the band of getArea. */
    protected final int rowY(Sprite sprite) {
        return this.getArea().getY() + (this.getArea().getHeight() - sprite.getHeight()) / 2;
    }

    /** Left edge for a sprite that follows sprite with gap pixels between them. */
    protected final int rightOf(Sprite sprite, int gap) {
        return sprite.getX() + sprite.getWidth() + gap;
    }

    /** The texts of the info panel: a description and the title above it. */
    protected final void showText(String description, String title) {
        this.description = description == null ? "" : description;
        this.title = title == null ? "" : title;
    }

    /** The number shown on the info panel's last line. */
    protected final void showCost(int value) {
        this.costText = String.valueOf(value);
    }

    /** The number shown on the info panel's last line; kind 2 marks it as a price. */
    protected final void showCost(int value, int kind) {
        this.costText = kind == 2 && Engine.texts.length > 343 ? Engine.texts[343] + ": " + value
                : String.valueOf(value);
    }

    /** Places the info panel's lines: title, description and the number line below. */
    protected final void layoutLabels() {
        int lineHeight = GameView.getDefaultFont().getHeight();
        this.titleY = this.getBounds().getY() + lineHeight / 4;
        this.descriptionY = this.titleY + lineHeight * 5 / 4;
        this.costY = this.descriptionY + lineHeight;
    }

    protected final void paintInfoPanel(Graphics graphics) {
        graphics.setFont(GameView.getDefaultFont());
        graphics.setColor(-7388160);
        int x = Engine.screenWidth / 2;
        graphics.drawString(this.title, x, this.titleY, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(this.description, x, this.descriptionY, Graphics.TOP | Graphics.HCENTER);
        if (this.costText != null) {
            graphics.drawString(this.costText, x, this.costY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Paints the price of the selected option on the panel's bottom line, left-aligned; count is
     * how many things the price buys, which the page shows itself.
     */
    protected final void paintCost(Graphics graphics, int count, int cost) {
        graphics.setFont(GameView.getDefaultFont());
        graphics.setColor(-7388160);
        graphics.drawString(String.valueOf(cost), this.getBounds().getLeft(), this.getBottomY(),
                Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Marks an owned option: a frame around its button, which is button's size at x and at
     * button's current y.
     */
    protected final void paintOption(Graphics graphics, Sprite button, MenuOption option, int x) {
        if (option.isOwned()) {
            graphics.setColor(-7388160);
            graphics.drawRect(x, button.getY(), button.getWidth() - 1, button.getHeight() - 1);
        }
    }

    /** The option's price, centred under its button at x. */
    protected final void paintLabel(Graphics graphics, Sprite button, MenuOption option, int x) {
        graphics.setFont(GameView.getDefaultFont());
        graphics.setColor(-7388160);
        graphics.drawString(String.valueOf(option.getCost()), x + button.getWidth() / 2,
                button.getY() + button.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /** An option can be bought while it is not owned. */
    protected final boolean isEnabled(MenuOption option) {
        return !option.isOwned();
    }

    /** Opens the crystal packs page (242). */
    protected final void activateFirst() {
        GameView.changeState(17, 242, 1, false);
    }

    /**
     * A touch on the soft-key bar: its left half confirms, its right half goes back. Returns
     * true when the touch was there.
     */
    protected final boolean handleBase(int x, int y) {
        int barHeight = Engine.softKeys == null ? 0 : Engine.softKeys.getHeight();
        if (y < Engine.screenHeight - barHeight) {
            return false;
        }
        if (x < Engine.screenWidth / 2) {
            this.onLeftAction();
        } else {
            this.onCenterAction();
        }
        return true;
    }

    /**
     * A touch on a sprite placed at sx, sy stands for option slot: the selected option is
     * confirmed, another one selected. Returns true when the touch was on it.
     */
    protected final boolean checkSlot(int x, int y, Sprite sprite, int sx, int sy, int slot) {
        if (x < sx || y < sy || x >= sx + sprite.getWidth() || y >= sy + sprite.getHeight()) {
            return false;
        }
        if (slot == this.index) {
            this.onLeftAction();
        } else {
            this.select(slot);
        }
        return true;
    }
}
