package unnamed;

/**
 * Something bought once with crystals: a tower that must be unlocked before it can be built, or
 * a campaign of seven levels. A campaign also opens without buying once the one before it is won.
 */
public final class MenuOption {

    /** Price in crystals. */
    private final int cost;

    /** How many things it opens: 1 for a tower, 7 levels for a campaign. */
    private final int count;

    /** 0 locked; 2 bought, plus 1 once earned in play. */
    private int state;

    MenuOption(int cost, int count) {
        this.cost = cost;
        this.count = count;
    }

    public final int getCost() {
        return this.cost;
    }

    public final int getCount() {
        return this.count;
    }

    /** True once bought; a purchase outlasts a fresh start. */
    public final boolean isOwned() {
        return (this.state & 2) != 0;
    }

    /** True once bought or earned in play. */
    public final boolean isComplete() {
        return this.state != 0;
    }

    /**
     * Earns it in play and saves the game data.
     */
    public final void claim() {
        this.state |= 1;
        GameCore.getInstance().save();
    }

    /**
     * Buys it with crystals. The mode is where the purchase is made (1 the level list, 2 the
     * battle); price and result are the same for both. Returns true when it is owned afterwards,
     * false when the crystal balance is below the price, which then stays unspent.
     */
    public final boolean purchase(int mode) {
        if (this.isOwned()) {
            return true;
        }
        if (Upgrades.getBalance() < this.cost) {
            return false;
        }
        Upgrades.addCrystals(-this.cost);
        this.state |= 2;
        GameCore.getInstance().save();
        return true;
    }

    final int getState() {
        return this.state;
    }

    final void setState(int state) {
        this.state = state;
    }
}
