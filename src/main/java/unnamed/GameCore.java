package unnamed;

import com.lannolor.agave.RecordStorage;
import com.lannolor.fantasydefense.GameView;

/**
 * The player's saved game data: the twelve elixirs, the keep's siege weapons and wall levels,
 * the three towers and two campaigns bought with crystals, the crystal packs and the pet. Each
 * array is made once, so callers may keep a reference to it. The data lives in record slots 36
 * to 41 (slot 42, the crystal balance, belongs to Upgrades):
 * 36 elixirs, 37 siege weapons and 38 wall levels as one '0'/'1' character each,
 * 39 towers and 40 campaigns as one digit each (2 bought, plus 1 once earned in play), 41 the pet.
 */
public final class GameCore {

    private static final int SLOT_ELIXIRS = 36;
    private static final int SLOT_SIEGE_WEAPONS = 37;
    private static final int SLOT_WALLS = 38;
    private static final int SLOT_TOWERS = 39;
    private static final int SLOT_CAMPAIGNS = 40;
    private static final int SLOT_PET = 41;

    private static GameCore instance;

    /** The store the data is read from and written to. */
    final RecordStorage store;

    /**
     * Elixirs in pairs, the first of a pair the stronger one: 0/1 tower range, 2/3 fire rate,
     * 4/5 damage, 6/7 enemy speed (values in percent), 8 two more gold per enemy, 9 poison,
     * 10 slow and 11 burning shots.
     */
    private final LevelInfo[] elixirs;

    /** The keep's siege weapons: catapult, ballista and cannon. */
    private final LevelInfo[] siegeWeapons;

    /** The keep's wall levels; the value is the keep's bonus hit points in percent. */
    private final LevelInfo[] wallLevels;

    /** The towers that must be bought before they can be built: towers 24, 23 and 25. */
    private final MenuOption[] towers;

    /** Campaigns 2 and 3, each seven levels. */
    private final MenuOption[] campaigns;

    /** The crystal packs on offer, smallest first. */
    private final Upgrades[] crystalPacks;

    /** The pet that guards the keep: 1 wyvern, 2 dragon, 3 hydra, 0 none. */
    private int pet;

    /** Prices in crystals of pets 1 to 3. */
    private static final int[] PET_COSTS = {50, 80, 80};

    /** The keep's bonus record, or null while no wall level is owned. */
    private PlayerProfile profile;

    private GameCore(GameView game) {
        this.store = game.getRecordStore();
        this.elixirs = new LevelInfo[]{
            new LevelInfo(25, 40), new LevelInfo(15, 20), new LevelInfo(25, 40), new LevelInfo(15, 20),
            new LevelInfo(25, 40), new LevelInfo(15, 20), new LevelInfo(20, 40), new LevelInfo(10, 20),
            new LevelInfo(2, 30), new LevelInfo(0, 50), new LevelInfo(0, 50), new LevelInfo(0, 50)
        };
        this.siegeWeapons = new LevelInfo[]{new LevelInfo(0, 40), new LevelInfo(0, 60),
            new LevelInfo(0, 80)};
        this.wallLevels = new LevelInfo[]{new LevelInfo(50, 60), new LevelInfo(30, 40),
            new LevelInfo(15, 20)};
        this.towers = new MenuOption[]{new MenuOption(20, 1), new MenuOption(20, 1),
            new MenuOption(30, 1)};
        this.campaigns = new MenuOption[]{new MenuOption(60, 7), new MenuOption(90, 7)};
        this.crystalPacks = new Upgrades[]{new Upgrades(10), new Upgrades(25), new Upgrades(60),
            new Upgrades(150)};
    }

    /**
     * Makes the one instance for the canvas whose record store holds the data. Nothing is read
     * yet; load does that.
     */
    public static void init(GameView game) {
        instance = new GameCore(game);
    }

    public static GameCore getInstance() {
        return instance;
    }

    /**
     * First run: nothing owned, no pet, and the result written to the store.
     */
    public final void reset() {
        this.clear();
        for (int i = 0; i < this.towers.length; ++i) {
            this.towers[i].setState(0);
        }
        for (int i = 0; i < this.campaigns.length; ++i) {
            this.campaigns[i].setState(0);
        }
        this.save();
    }

    /**
     * A fresh start that keeps what was bought with crystals: elixirs, siege weapons, wall levels,
     * the pet and the campaigns earned in play are dropped, bought towers and campaigns stay.
     */
    public final void clear() {
        clearAll(this.elixirs);
        clearAll(this.siegeWeapons);
        clearAll(this.wallLevels);
        for (int i = 0; i < this.campaigns.length; ++i) {
            this.campaigns[i].setState(this.campaigns[i].isOwned() ? 2 : 0);
        }
        this.pet = 0;
        this.profile = null;
        this.save();
    }

    private static void clearAll(LevelInfo[] infos) {
        for (int i = 0; i < infos.length; ++i) {
            infos[i].setUnlocked(false);
        }
    }

    /**
     * Reads every slot. A slot that was never written, or is shorter than its array, leaves the
     * rest locked.
     */
    public final void load() {
        readFlags(this.store.readString(SLOT_ELIXIRS), this.elixirs);
        readFlags(this.store.readString(SLOT_SIEGE_WEAPONS), this.siegeWeapons);
        readFlags(this.store.readString(SLOT_WALLS), this.wallLevels);
        readStates(this.store.readString(SLOT_TOWERS), this.towers);
        readStates(this.store.readString(SLOT_CAMPAIGNS), this.campaigns);
        this.pet = this.store.readInt(SLOT_PET);
    }

    private static void readFlags(String text, LevelInfo[] infos) {
        for (int i = 0; i < infos.length; ++i) {
            infos[i].setUnlocked(text != null && i < text.length() && text.charAt(i) == '1');
        }
    }

    private static void readStates(String text, MenuOption[] options) {
        for (int i = 0; i < options.length; ++i) {
            int state = 0;
            if (text != null && i < text.length()) {
                state = Character.digit(text.charAt(i), 10);
            }
            options[i].setState(state < 0 ? 0 : state);
        }
    }

    /**
     * Writes every slot.
     */
    public final void save() {
        this.store.writeString(flags(this.elixirs), SLOT_ELIXIRS);
        this.store.writeString(flags(this.siegeWeapons), SLOT_SIEGE_WEAPONS);
        this.store.writeString(flags(this.wallLevels), SLOT_WALLS);
        this.store.writeString(states(this.towers), SLOT_TOWERS);
        this.store.writeString(states(this.campaigns), SLOT_CAMPAIGNS);
        this.store.writeInt(this.pet, SLOT_PET);
    }

    private static String flags(LevelInfo[] infos) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < infos.length; ++i) {
            buffer.append(infos[i].isUnlocked() ? '1' : '0');
        }
        return buffer.toString();
    }

    private static String states(MenuOption[] options) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < options.length; ++i) {
            buffer.append(options[i].getState());
        }
        return buffer.toString();
    }

    /**
     * Brings what follows from the loaded data up to date: the keep's bonus record comes from the
     * first wall level owned, checked in order 0, 1, 2.
     */
    public final void apply() {
        this.profile = null;
        for (int i = 0; i < this.wallLevels.length; ++i) {
            if (this.wallLevels[i].isUnlocked()) {
                this.profile = new PlayerProfile(this.wallLevels[i].getValue());
                break;
            }
        }
    }

    /**
     * Called once the online service has handed over its item list; the data is written so that
     * nothing bought before it is lost.
     */
    public final void storeItems() {
        this.save();
    }

    public final int getPet() {
        return this.pet;
    }

    /** The price in crystals of pet 1, 2 or 3. */
    public final int getPetCost(int pet) {
        return PET_COSTS[pet - 1];
    }

    /**
     * Buys pet 1, 2 or 3 with crystals; it replaces the pet the keep had. Returns false, and
     * spends nothing, when it is the keep's pet already or the balance is below its price.
     */
    public final boolean purchasePet(int pet) {
        if (this.pet == pet || Upgrades.getBalance() < this.getPetCost(pet)) {
            return false;
        }
        Upgrades.addCrystals(-this.getPetCost(pet));
        this.pet = pet;
        this.save();
        return true;
    }

    /**
     * Buys item index of group (the elixirs, the siege weapons or the wall levels) with crystals.
     * With alone set it replaces the others of its group: the keep carries one siege weapon.
     * Returns false, and spends nothing, when it is owned already or the balance is below its
     * price.
     */
    public final boolean purchase(LevelInfo[] group, int index, boolean alone) {
        LevelInfo item = group[index];
        if (item.isUnlocked() || Upgrades.getBalance() < item.getCost()) {
            return false;
        }
        Upgrades.addCrystals(-item.getCost());
        if (alone) {
            clearAll(group);
        }
        item.setUnlocked(true);
        this.save();
        return true;
    }

    public final LevelInfo[] getElixirs() {
        return this.elixirs;
    }

    public final LevelInfo[] getSiegeWeapons() {
        return this.siegeWeapons;
    }

    public final LevelInfo[] getWallLevels() {
        return this.wallLevels;
    }

    public final MenuOption[] getTowers() {
        return this.towers;
    }

    public final MenuOption[] getCampaigns() {
        return this.campaigns;
    }

    public final Upgrades[] getCrystalPacks() {
        return this.crystalPacks;
    }

    public final PlayerProfile getProfile() {
        return this.profile;
    }

    /**
     * The locked elixirs among 1, 3, 5 and 7 (the weaker of each pair); empty when all are owned.
     */
    public final int[] getLockedWeakElixirs() {
        return this.lockedAmong(1);
    }

    /**
     * The locked elixirs among 0, 2, 4 and 6 (the stronger of each pair); empty when all are owned.
     */
    public final int[] getLockedStrongElixirs() {
        return this.lockedAmong(0);
    }

    private int[] lockedAmong(int first) {
        int count = 0;
        for (int i = first; i < 8; i += 2) {
            if (!this.elixirs[i].isUnlocked()) {
                ++count;
            }
        }
        int[] result = new int[count];
        count = 0;
        for (int i = first; i < 8; i += 2) {
            if (!this.elixirs[i].isUnlocked()) {
                result[count++] = i;
            }
        }
        return result;
    }
}
