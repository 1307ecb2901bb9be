package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lannolor.fantasydefense.BattleScreen;

/**
 * The enemies on the map and the waves that bring them. A wave is one enemy type sent a given
 * number of times, one enemy every few ticks, over the map's paths in turn. The first wave comes
 * after a short pause to build; each later one comes a pause after the one before has been sent.
 * The stage is won once the last wave has been sent and every enemy of it is dead.
 */
public final class EnemyList {
    /**
     * Ticks before the first wave, and between the end of one wave and the start of the next.
     */
    private static final int FIRST_PAUSE = 200;
    private static final int WAVE_PAUSE = 160;

    public static Vector enemies = new Vector();
    /**
     * The wave now being sent, or the next one while none has started yet.
     */
    public static int waveIndex;
    public static int waveSize;
    /**
     * Extra enemy health in percent, from the difficulty; survival raises it as time goes by.
     */
    public static int difficultyPercent;
    /**
     * One int[] per wave: enemy type, enemy count, ticks between two enemies.
     */
    private static Vector waves = new Vector();
    private static int sent;
    private static int timer;
    private static boolean started;
    private static int nextPath;
    private Enemy current;

    /**
     * Adds a wave after the others.
     */
    public static void addWave(int type, int count, int interval) {
        waves.addElement(new int[]{type, count, interval});
        waveSize = waves.size();
    }

    /**
     * The enemy type of a wave, or -1 for a wave that does not exist.
     */
    public static int typeAt(int wave) {
        if (wave < 0 || wave >= waves.size()) {
            return -1;
        }
        return ((int[]) waves.elementAt(wave))[0];
    }

    /**
     * Empties the map and the wave list, for a new stage.
     */
    public final void reset() {
        enemies.removeAllElements();
        waves.removeAllElements();
        waveIndex = 0;
        waveSize = 0;
        sent = 0;
        timer = FIRST_PAUSE;
        started = false;
        nextPath = 0;
        difficultyPercent = BattleScreen.getDifficulty() * 25;
        this.current = null;
    }

    /**
     * True once the current wave has started, so the wave after it is the next to come.
     */
    public final boolean hasNextWave() {
        return started;
    }

    /**
     * True once every wave has been sent and no enemy is left. A map without waves is never done.
     */
    public final boolean isWaveComplete() {
        return waveSize > 0 && waveIndex == waveSize - 1 && sent >= ((int[]) waves.elementAt(waveIndex))[1]
                && enemies.isEmpty();
    }

    /**
     * Sends the waves and moves the enemies. A dead enemy leaves the map once its death is shown
     * and pays its reward.
     */
    public final void update() {
        if (waveIndex < waveSize && BattleScreen.tileMap.size() > 0) {
            int[] wave = (int[]) waves.elementAt(waveIndex);
            if (sent >= wave[1] && waveIndex < waveSize - 1 && timer <= 0) {
                // The pause after this wave is over: the next one starts.
                ++waveIndex;
                wave = (int[]) waves.elementAt(waveIndex);
                sent = 0;
            }
            if (timer > 0) {
                --timer;
            } else if (sent < wave[1]) {
                started = true;
                enemies.addElement(new Enemy(nextPath, wave[0], difficultyPercent));
                nextPath = (nextPath + 1) % BattleScreen.tileMap.size();
                ++sent;
                timer = sent < wave[1] ? wave[2] : WAVE_PAUSE;
            }
        }

        for (int i = 0; i < enemies.size(); ++i) {
            this.current = (Enemy) enemies.elementAt(i);
            if (!this.current.update()) {
                BattleScreen.gold += this.current.getReward();
                ++BattleScreen.kills;
                enemies.removeElementAt(i);
                --i;
            }
        }
    }

    /**
     * Paints the shadows of the enemies on screen, under everything that stands on the map.
     */
    public final void paint(Graphics graphics) {
        for (int i = 0; i < enemies.size(); ++i) {
            this.current = (Enemy) enemies.elementAt(i);
            if (this.current.isOnScreen()) {
                this.current.paintShadow(graphics);
            }
        }
    }

    /**
     * Queues the walking enemies on screen and counts, for the edge badges, the living ones that
     * are off screen.
     */
    public final void afterPaint() {
        BattleScreen.resetCounters();
        for (int i = 0; i < enemies.size(); ++i) {
            this.current = (Enemy) enemies.elementAt(i);
            if (this.current.health > 0) {
                this.current.countEscape();
            }
            if (!this.current.isFlying() && this.current.isVisible()) {
                EntityRenderer.render(this.current);
            }
        }
    }

    /**
     * Queues the flying enemies on screen, so they are drawn over everything else on the map.
     */
    public final void paintTop() {
        for (int i = 0; i < enemies.size(); ++i) {
            this.current = (Enemy) enemies.elementAt(i);
            if (this.current.isFlying() && this.current.isVisible()) {
                EntityRenderer.render(this.current);
            }
        }
    }
}
