package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Engine;
import unnamed.EnemyList;

/**
 * The awards a battle earns and their notices over the HUD, reached as GameView.economy.
 *
 * BattleScreen clears awards when a stage starts, ticks this every 16th game tick (every tick
 * once the stage is decided), paints it over the HUD and waits for getLives to reach 0 before
 * it opens the results screen. Each award adds 100 to the campaign score.
 *
 * There are three awards, each earned once a battle and judged on what the summary shows: the
 * castle never hurt in a won stage (text 423), 50 enemies stopped (424) and wave 10 reached in
 * survival (425). An award's notice (the award icon on its shadow, its name on a strip) stays
 * on screen for NOTICE_FRAMES engine frames.
 */
public final class Economy {
    private static final int NOTICE_FRAMES = 48;

    /**
     * Awards earned in the current battle, shown on the results screen.
     */
    public int awards;

    private boolean[] earned = new boolean[3];

    /**
     * The award whose notice is on screen, or -1, and the frame its notice came.
     */
    private int shown = -1;

    private long shownAt;

    /**
     * Award notices still on screen. The results screen opens only at 0.
     */
    public final int getLives() {
        return this.shown >= 0 ? 1 : 0;
    }

    /**
     * Called once when the results screen opens.
     */
    public final void start() {
        this.shown = -1;
    }

    /**
     * Takes a notice away once its time is up, then gives the next award that the battle has
     * earned, one at a time.
     */
    public final void tick() {
        if (this.shown >= 0 && GameView.frameCounter - this.shownAt >= NOTICE_FRAMES) {
            this.shown = -1;
        }
        if (this.shown >= 0) {
            return;
        }
        for (int award = 0; award < this.earned.length; ++award) {
            if (!this.earned[award] && this.isMet(award)) {
                this.earned[award] = true;
                ++this.awards;
                this.shown = award;
                this.shownAt = GameView.frameCounter;
                return;
            }
        }
    }

    private boolean isMet(int award) {
        switch (award) {
            case 0:
                return BattleScreen.victory && BattleScreen.stageStats.health >= BattleScreen.stageStats.maxHealth;
            case 1:
                return BattleScreen.kills >= 50;
            default:
                return BattleScreen.getMode() == 1 && EnemyList.waveIndex >= 9;
        }
    }

    /**
     * Draws the notice still on screen over the HUD, at the top right, sliding in from the edge.
     */
    public final void paint(Graphics graphics) {
        if (this.shown < 0 || BattleScreen.achievementSprite == null) {
            return;
        }
        int slide = (int) (8 - (GameView.frameCounter - this.shownAt));
        if (slide < 0) {
            slide = 0;
        }
        int x = Engine.screenWidth - BattleScreen.achievementShadow2Sprite.getWidth() - 2 + slide * 8;
        int y = Engine.screenHeight / 6;
        BattleScreen.achievementShadow2Sprite.setPosition(x, y);
        BattleScreen.achievementShadow2Sprite.paint(graphics);
        BattleScreen.achievementSprite.setPosition(x + (BattleScreen.achievementShadow2Sprite.getWidth()
                - BattleScreen.achievementSprite.getWidth()) / 2, y + (BattleScreen.achievementShadow2Sprite.getHeight()
                - BattleScreen.achievementSprite.getHeight()) / 2);
        BattleScreen.achievementSprite.paint(graphics);
        int stripY = y + BattleScreen.achievementShadow2Sprite.getHeight() - BattleScreen.achievementText1Sprite.getHeight();
        BattleScreen.achievementShadowSprite.setPosition(x - BattleScreen.achievementShadowSprite.getWidth() + 1, stripY + 1);
        BattleScreen.achievementShadowSprite.paint(graphics);
        BattleScreen.achievementText1Sprite.setPosition(x - BattleScreen.achievementText1Sprite.getWidth(), stripY);
        BattleScreen.achievementText1Sprite.paint(graphics);
        BattleScreen.achievementText2Sprite.setPosition(x - BattleScreen.achievementText1Sprite.getWidth() - BattleScreen.achievementText2Sprite.getWidth(),
                stripY + BattleScreen.achievementText1Sprite.getHeight() - BattleScreen.achievementText2Sprite.getHeight());
        BattleScreen.achievementText2Sprite.paint(graphics);
        graphics.setFont(GameView.getDefaultFont());
        graphics.setColor(GameView.colorOrange);
        graphics.drawString(Engine.texts[423 + this.shown], x - 2, stripY - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
