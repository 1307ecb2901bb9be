package unnamed;

/**
 * The clock of survival mode, which never runs out of waves. Each tick it keeps a few waves
 * queued ahead of the one being sent, each wave a little larger than the one before and every
 * tenth one a boss, and every so often it makes the enemies tougher.
 */
public final class SurvivalClock {
    /**
     * Ticks between two raises of the enemies' health, and the raise in percent.
     */
    private static final int RAISE_TICKS = 600;
    private static final int RAISE_PERCENT = 10;
    /**
     * The order in which the ordinary enemy types come.
     */
    private static final int[] TYPES = new int[]{0, 1, 4, 2, 6, 5, 3};
    private int ticks;

    /**
     * Starts the clock for a new survival stage.
     */
    public final void reset() {
        this.ticks = 0;
    }

    public final void tick() {
        ++this.ticks;
        if (this.ticks % RAISE_TICKS == 0) {
            EnemyList.difficultyPercent += RAISE_PERCENT;
        }
        while (EnemyList.waveSize - EnemyList.waveIndex < 3) {
            int wave = EnemyList.waveSize;
            if (wave % 10 == 9) {
                // Bosses come few at a time; the two kinds take turns.
                EnemyList.addWave(wave / 10 % 2 == 0 ? 7 : 8, 1 + wave / 20, 60);
            } else {
                EnemyList.addWave(TYPES[wave % TYPES.length], 6 + wave / 2, 24);
            }
        }
    }
}
