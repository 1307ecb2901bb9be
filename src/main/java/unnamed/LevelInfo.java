package unnamed;

/**
 * An elixir, siege weapon or wall level the player can own. The value is its strength, in
 * percent for most of them; the cost is its price in crystals in the shop.
 */
public final class LevelInfo {

    private final int value;

    private final int cost;

    private boolean unlocked;

    LevelInfo(int value, int cost) {
        this.value = value;
        this.cost = cost;
    }

    public final boolean isUnlocked() {
        return this.unlocked;
    }

    /**
     * Owns it from now on and saves the game data.
     */
    public final void unlock() {
        this.unlocked = true;
        GameCore.getInstance().save();
    }

    public final int getValue() {
        return this.value;
    }

    public final int getCost() {
        return this.cost;
    }

    /** Sets the owned flag as read from the store, without saving. */
    final void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }
}
