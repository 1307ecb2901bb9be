package unnamed;

/**
 * The crystal balance, kept in record slot 42, and the crystal packs that the online service
 * sells. Each instance is one pack.
 */
public final class Upgrades {

    private static final int SLOT_BALANCE = 42;

    private static int balance;

    /** Crystals the pack holds. */
    private final int amount;

    Upgrades(int amount) {
        this.amount = amount;
    }

    /**
     * Reads the balance; a slot that was never written reads as 0.
     */
    public static void load() {
        balance = GameCore.getInstance().store.readInt(SLOT_BALANCE);
    }

    public static int getBalance() {
        return balance;
    }

    /**
     * Adds crystals (a negative count spends them) and saves the balance.
     */
    public static void addCrystals(int crystals) {
        balance += crystals;
        GameCore.getInstance().store.writeInt(balance, SLOT_BALANCE);
    }

    public final int getAmount() {
        return this.amount;
    }

    /**
     * The pack has been paid for: its crystals go to the balance. The level is the purchase step
     * the caller reached; every caller reports 2, the paid step.
     */
    public final void setLevel(int level) {
        addCrystals(this.amount);
    }
}
