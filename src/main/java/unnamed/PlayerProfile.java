package unnamed;

/**
 * The keep's bonus record: the extra hit points, in percent, that the keep starts a battle with.
 */
public final class PlayerProfile {

    private final int savedValue;

    PlayerProfile(int savedValue) {
        this.savedValue = savedValue;
    }

    public final int getBonusPercent() {
        return this.savedValue;
    }
}
