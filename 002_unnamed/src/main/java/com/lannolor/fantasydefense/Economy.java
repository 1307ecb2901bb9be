package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;

/**
 * The awards a battle earns and their notices over the HUD, reached as GameView.economy.
 *
 * BattleScreen clears coins when a stage starts, ticks this every 16th game tick (every tick
 * once the stage is decided), paints it over the HUD and waits for getLives to reach 0 before
 * it opens the results screen. Each award adds 100 to the campaign score.
 */
public final class Economy {
    /**
     * Awards earned in the current battle, shown on the results screen.
     */
    public int coins;

    /**
     * Award notices still on screen. The results screen opens only at 0.
     */
    public final int getLives() {
        return 0;
    }

    /**
     * Called once when the results screen opens.
     */
    public final void start() {
    }

    /**
     * Advances the notices; about once a second during play.
     */
    public final void tick() {
    }

    /**
     * Draws the notices still on screen over the HUD.
     */
    public final void paint(Graphics graphics) {
    }
}
