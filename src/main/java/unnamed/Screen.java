package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.ProgressBar;

/**
 * A page of the shop: a row of options over an info panel that names and describes the
 * selected one. Left and right move the selection, confirm runs onConfirm and back runs
 * onBack. The row sits in getArea; the info panel is a parchment panel at the bottom of
 * the screen, between the soft keys, and getBounds is its inside.
 */
public abstract class Screen {

    /** Number of options in the row. */
    private final int count;

    /** The selected option, 0 to count - 1. */
    private int index;

    private String title = "";

    private String description = "";

    /** The description cut into the lines that fit the panel. */
    private String[] lines = new String[0];

    private int titleY;

    private int descriptionY;

    private ProgressBar infoPanel;

    /** The crystal after a price. */
    private Sprite crystalIcon;

    /** The mark of an owned option. */
    private Sprite ownedIcon;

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
    protected abstract void onConfirm();

    /** Back. */
    protected abstract void onBack();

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
        this.infoPanel = new ProgressBar();
        this.infoPanel.loadSprites();
        this.infoPanel.setPosition((Engine.screenWidth - this.infoPanel.getFullWidth()) / 2,
                Engine.screenHeight - this.infoPanel.getShortHeight());
        this.crystalIcon = GameView.createSprite(132);
        this.ownedIcon = GameView.createSprite(124);
        this.loadSprite();
        this.layoutSlots();
        this.layoutLabels();
        this.highlightSelected();
        this.refresh();
    }

    public final void close() {
        this.release();
        this.infoPanel.releaseSprites();
        Engine.releaseSprite(132);
        Engine.releaseSprite(124);
        this.crystalIcon = null;
        this.ownedIcon = null;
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
                this.onConfirm();
                break;
            case Engine.KEY_SOFT_RIGHT:
            case Engine.KEY_CLEAR:
                this.onBack();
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
        return new Area(0, top, Engine.screenWidth, this.infoPanel.getPosY() - top);
    }

    /** The inside of the info panel. */
    protected final Area getBounds() {
        return new Area(this.infoPanel.getInnerLeft(), this.infoPanel.getBodyTop(), this.infoPanel.getInnerWidth(),
                this.infoPanel.getOneSegmentHeight());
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
        this.title = title == null ? "" : title;
        this.showMessage(description);
    }

    /** Puts message in place of the description until the selection moves. */
    final void showMessage(String message) {
        this.description = message == null ? "" : message;
        if (this.infoPanel != null) {
            this.lines = MessageBox.wrap(this.description, this.getBounds().getWidth(), GameView.getDefaultFont());
        }
    }

    /** The description line tells how many things the option opens: "[x] new levels". */
    protected final void showLevelCount(int count) {
        this.showMessage(Engine.replace(Engine.texts[416], "[x]", String.valueOf(count)));
    }

    /** The description line shows value; kind 2 marks it as a price. */
    protected final void showCost(int value, int kind) {
        this.showMessage(kind == 2 ? Engine.texts[343] + ": " + value : String.valueOf(value));
    }

    /** Places the info panel's lines: the title and the description below it. */
    protected final void layoutLabels() {
        int lineHeight = GameView.getDefaultFont().getHeight();
        this.titleY = this.getBounds().getY() + lineHeight / 6;
        this.descriptionY = this.titleY + lineHeight * 7 / 6;
        this.showMessage(this.description);
    }

    /**
     * The panel, its title and as many description lines as fit above the bottom line, which is
     * left to the price.
     */
    protected final void paintInfoPanel(Graphics graphics) {
        this.infoPanel.paintTopOnly(graphics);
        Font font = GameView.getDefaultFont();
        int x = Engine.screenWidth / 2;
        graphics.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));
        graphics.setColor(GameView.colorBrown);
        graphics.drawString(this.title, x, this.titleY, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(font);
        graphics.setColor(GameView.colorDarkBrown);
        int shown = (this.getBottomY() - font.getHeight() - this.descriptionY) / font.getHeight();
        for (int i = 0; i < this.lines.length && i < shown; ++i) {
            graphics.drawString(this.lines[i], x, this.descriptionY + i * font.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Paints the price of the selected option on the panel's bottom line, left-aligned and
     * followed by a crystal; count is how many things the price buys, which the page shows itself.
     */
    protected final void paintCost(Graphics graphics, int count, int cost) {
        String text = Engine.texts[343] + ": " + cost;
        this.paintPrice(graphics, text);
        Font font = GameView.getDefaultFont();
        this.crystalIcon.setPosition(this.getBounds().getLeft() + font.stringWidth(text) + 2,
                this.getBottomY() - (font.getHeight() + this.crystalIcon.getHeight()) / 2);
        this.crystalIcon.paint(graphics);
    }

    /** Paints text on the panel's bottom line, left-aligned. */
    protected final void paintPrice(Graphics graphics, String text) {
        graphics.setFont(GameView.getDefaultFont());
        graphics.setColor(GameView.colorBrown);
        graphics.drawString(text, this.getBounds().getLeft(), this.getBottomY(), Graphics.BOTTOM | Graphics.LEFT);
    }

    /** Marks an owned option: the owned mark centred under its button, at button's y. */
    protected final void paintOption(Graphics graphics, Sprite button, MenuOption option, int x) {
        if (option.isComplete()) {
            this.paintOwned(graphics, x + button.getWidth() / 2, button.getY() + button.getHeight());
        }
    }

    /** The price of an option not owned, centred under its button at x. */
    protected final void paintLabel(Graphics graphics, Sprite button, MenuOption option, int x) {
        if (!option.isComplete()) {
            this.paintLabel(graphics, String.valueOf(option.getCost()), x + button.getWidth() / 2,
                    button.getY() + button.getHeight());
        }
    }

    /** text centred on x, its top at y. */
    protected final void paintLabel(Graphics graphics, String text, int x, int y) {
        graphics.setFont(GameView.getDefaultFont());
        graphics.setColor(GameView.colorBrown);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /** The owned mark centred on x, its top at y. */
    protected final void paintOwned(Graphics graphics, int x, int y) {
        this.ownedIcon.setPosition(x - this.ownedIcon.getWidth() / 2, y);
        this.ownedIcon.paint(graphics);
    }

    /** An option can be bought until it is open: bought, or earned in play. */
    protected final boolean isEnabled(MenuOption option) {
        return !option.isComplete();
    }

    /** Opens the crystal packs page (242). */
    protected final void openCrystalPacks() {
        GameView.changeState(17, 242, 1, false);
    }

    /**
     * A touch on the soft-key bar: its left half confirms, its right half goes back. Returns
     * true when the touch was there.
     */
    protected final boolean handleSoftKeyBar(int x, int y) {
        int barHeight = Engine.softKeys == null ? 0 : Engine.softKeys.getHeight();
        if (y < Engine.screenHeight - barHeight) {
            return false;
        }
        if (x < Engine.screenWidth / 2) {
            this.onConfirm();
        } else {
            this.onBack();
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
            this.onConfirm();
        } else {
            this.select(slot);
        }
        return true;
    }
}
