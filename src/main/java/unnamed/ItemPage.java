package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

/**
 * A shop page that sells a row of items, one sprite each: the units (sub-state 240), the
 * elixirs (241), the crystal packs (242) and the castle's walls (244), siege weapons (245) and
 * pets (246). Items are bought with crystals, the packs for money through the online service.
 * The selected item is framed; under each item stands its price, or the owned mark once it is
 * owned. Confirm buys the selected item, back returns to the page this one was opened from.
 */
public final class ItemPage extends Screen {

    /** Pixels between two items. */
    private static final int GAP = 4;

    /** The towers of the units page in the battle's card order, towers 23, 24 and 25. */
    private static final int[] TOWERS = {1, 0, 2};

    /** The sub-state this page is. */
    private final int state;

    private final int[] spriteIds;

    /** Waits for the online service's answer on a crystal pack. */
    private final PurchaseDialog dialog;

    private Sprite[] sprites;

    /** The sub-state back returns to. */
    private int backState;

    ItemPage(int state, int[] spriteIds, PurchaseDialog dialog) {
        super(spriteIds.length);
        this.state = state;
        this.spriteIds = spriteIds;
        this.dialog = dialog;
    }

    protected final void loadSprite() {
        this.sprites = new Sprite[this.spriteIds.length];
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = GameView.createSprite(this.spriteIds[i]);
        }
    }

    /** The items stand side by side on the middle line of getArea, centred as one row. */
    protected final void layoutSlots() {
        int width = (this.sprites.length - 1) * GAP;
        for (int i = 0; i < this.sprites.length; ++i) {
            width += this.sprites[i].getWidth();
        }
        int x = (Engine.screenWidth - width) / 2;
        int bottom = this.getArea().getY() + this.getArea().getHeight() / 2;
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i].setPosition(x, bottom - this.sprites[i].getHeight());
            x = this.rightOf(this.sprites[i], GAP);
        }
    }

    public final void release() {
        for (int i = 0; i < this.spriteIds.length; ++i) {
            Engine.releaseSprite(this.spriteIds[i]);
        }
        this.sprites = null;
    }

    protected final void paintButtons(Graphics graphics) {
        for (int i = 0; i < this.sprites.length; ++i) {
            Sprite sprite = this.sprites[i];
            sprite.paint(graphics);
            int x = sprite.getX() + sprite.getWidth() / 2;
            int y = sprite.getY() + sprite.getHeight() + 1;
            if (this.isOwned(i)) {
                this.paintOwned(graphics, x, y);
            } else {
                this.paintLabel(graphics, this.getPrice(i), x, y);
            }
        }
        Sprite selected = this.sprites[this.getIndex()];
        graphics.setColor(GameView.colorOrange);
        graphics.drawRect(selected.getX() - 2, selected.getY() - 2, selected.getWidth() + 3, selected.getHeight() + 3);
    }

    /** The info panel, and on its bottom line the price of the selected item or that it is owned. */
    protected final void paintOverlay(Graphics graphics) {
        this.paintInfoPanel(graphics);
        int item = this.getIndex();
        if (this.isOwned(item)) {
            this.paintPrice(graphics, Engine.texts[408]);
        } else if (this.state == 242) {
            this.paintPrice(graphics, this.getPrice(item) + " " + ScreenManager.host.getStats().getCurrency());
        } else {
            this.paintCost(graphics, 1, this.getCost(item));
        }
    }

    /**
     * Buys the selected item. An owned item is not sold again; one that costs more crystals than
     * the player has is refused with texts[276]. A crystal pack is asked of the online service,
     * whose answer reaches the dialog.
     */
    protected final void onConfirm() {
        int item = this.getIndex();
        if (this.isOwned(item)) {
            return;
        }
        if (this.state == 242) {
            Stats stats = ScreenManager.host.getStats();
            this.dialog.open(this, item, this.getPrice(item) + " " + stats.getCurrency());
            stats.formatCost(stats.getItems()[item].getName(), stats.getSelectedSlot());
            return;
        }
        if (!this.buy(item)) {
            this.showMessage(Engine.texts[276]);
        }
    }

    protected final void onBack() {
        GameView.changeState(17, this.backState, 2, false);
    }

    /**
     * Back leads to the castle page from its three pages, to the level list when the crystal packs
     * were opened from there, and to the hub otherwise.
     */
    protected final void refresh() {
        int previous = Engine.getPreviousSubState();
        this.backState = this.state > 243 ? 243 : previous == 204 || previous == 261 ? 204 : 217;
        this.showHint();
    }

    /** The item's name over the page's description (texts[127..129], texts[131..133]). */
    protected final void showHint() {
        this.showText(Engine.texts[this.state - 113], this.getName(this.getIndex()));
    }

    public final void handlePress(int x, int y) {
        if (this.handleSoftKeyBar(x, y)) {
            return;
        }
        for (int i = 0; i < this.sprites.length; ++i) {
            if (this.checkSlot(x, y, this.sprites[i], this.sprites[i].getX(), this.sprites[i].getY(), i)) {
                return;
            }
        }
    }

    private boolean isOwned(int item) {
        GameCore core = GameCore.getInstance();
        switch (this.state) {
            case 240:
                return core.getTowers()[TOWERS[item]].isComplete();
            case 241:
                return core.getElixirs()[item].isUnlocked();
            case 244:
                return core.getWallLevels()[item].isUnlocked();
            case 245:
                return core.getSiegeWeapons()[item].isUnlocked();
            case 246:
                return core.getPet() == item + 1;
            default:
                return false;
        }
    }

    /** The price in crystals; a crystal pack has none. */
    private int getCost(int item) {
        GameCore core = GameCore.getInstance();
        switch (this.state) {
            case 240:
                return core.getTowers()[TOWERS[item]].getCost();
            case 241:
                return core.getElixirs()[item].getCost();
            case 244:
                return core.getWallLevels()[item].getCost();
            case 245:
                return core.getSiegeWeapons()[item].getCost();
            case 246:
                return core.getPetCost(item + 1);
            default:
                return 0;
        }
    }

    /** The price as shown: crystals, or for a crystal pack the online service's price. */
    private String getPrice(int item) {
        if (this.state != 242) {
            return String.valueOf(this.getCost(item));
        }
        Stats stats = ScreenManager.host.getStats();
        return stats.getPrice(stats.getItems()[item].getName());
    }

    /**
     * The item's name: a tower's (texts[169..171]), an elixir's effect in pairs of a stronger and
     * a weaker one then four single ones (texts[400..407]), a crystal pack's size (texts[183]), a
     * wall's strength (texts[409]), a siege weapon's (texts[410..412]) or a pet's (texts[413..415]).
     */
    private String getName(int item) {
        GameCore core = GameCore.getInstance();
        switch (this.state) {
            case 240:
                return Engine.texts[169 + item];
            case 241:
                return Engine.replace(Engine.texts[item < 8 ? 400 + item / 2 : 396 + item], "[x]",
                        String.valueOf(core.getElixirs()[item].getValue()));
            case 242:
                return Engine.replace(Engine.texts[183], "[X]", String.valueOf(core.getCrystalPacks()[item].getAmount()));
            case 244:
                return Engine.replace(Engine.texts[409], "[x]", String.valueOf(core.getWallLevels()[item].getValue()));
            case 245:
                return Engine.texts[410 + item];
            default:
                return Engine.texts[413 + item];
        }
    }

    /**
     * Spends the item's price and owns it; a siege weapon or a pet replaces the one the keep had.
     * Returns false when the crystals are short.
     */
    private boolean buy(int item) {
        GameCore core = GameCore.getInstance();
        switch (this.state) {
            case 240:
                return core.getTowers()[TOWERS[item]].purchase(1);
            case 241:
                return core.purchase(core.getElixirs(), item, false);
            case 244:
                return core.purchase(core.getWallLevels(), item, false);
            case 245:
                return core.purchase(core.getSiegeWeapons(), item, true);
            default:
                return core.purchasePet(item + 1);
        }
    }
}
