package unnamed;

/**
 * The keep's bonus record: the extra hit points, in percent, that the keep starts a battle with.
 */
public final class PlayerProfile {

    private final int bonusPercent;

    PlayerProfile(int bonusPercent) {
        this.bonusPercent = bonusPercent;
    }

    public final int getBonusPercent() {
        return this.bonusPercent;
    }
}
