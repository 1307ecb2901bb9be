package com.lannolor.fantasydefense;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;

import unnamed.EnemyList;
import unnamed.Upgrades;

/**
 * The rules the end of a battle rests on: the score of each mode and the difficulty's share, the
 * crystal reward paid once and more for a first clear, and the shop offered after every third
 * lost campaign level.
 */
public class BattleEndRulesTest {
    private static final int FIRE = 91;

    @AfterClass
    public static void noScoreLeft() throws Exception {
        BattleEndTest.noScoreLeft();
    }

    @Before
    public void clear() throws Exception {
        new BattleEndTest().clear();
    }

    /** The battle's counters as the summary shows them, set for a stage about to be decided. */
    private static void counters(int kills, int towers, int gold, int health, int seconds) throws Exception {
        BattleScreen.kills = kills;
        BattleEndTest.setStatic("towersPlaced", towers);
        BattleScreen.gold = gold;
        BattleScreen.stageStats.health = health;
        BattleEndTest.setStatic("elapsedTime", seconds * 1000);
    }

    /** The summary's time, less the tick that counted on after the score was taken. */
    private static int seconds() throws Exception {
        return (BattleEndTest.getStatic("elapsedTime") - 62) / 1000;
    }

    @Test
    public void theCampaignScoreAddsUpTheSummaryAndTakesTheDifficultysShare() throws Exception {
        Engine game = BattleTest.mainMenu();
        // level 9 (the second campaign's gold counts half) on the hardest difficulty (150 %)
        BattleTest.battle(game, 0, 8, 2);
        int max = BattleScreen.stageStats.maxHealth;
        counters(30, 5, 90, max * 4 / 5, 120);
        BattleEndTest.clearTheWaves();
        BattleEndTest.toSummary(game);
        int score = (max * 4 / 5) * 1000 / max + 30 * 10 + 5 * 50 + 90 * 5 / 2 + (300 - seconds()) * 5 / 3 + 9 * 100;
        assertEquals(score * 150 / 100, BattleEndTest.getStatic("finalScore"));
        BattleEndTest.retry(game);

        // a loss on the easy difficulty of the first campaign after more than five minutes: no time
        // bonus and no win bonus; each award counts 100
        BattleTest.battle(game, 0, 0, 0);
        counters(60, 2, 30, max, 400);
        for (int i = 0; i < 40; i++) {
            game.tick();
        }
        assertEquals(1, GameView.economy.awards);
        BattleScreen.stageStats.health = 0;
        BattleEndTest.toSummary(game);
        assertEquals(60 * 10 + 100 + 2 * 50 + 30 * 5 / 3, BattleEndTest.getStatic("finalScore"));
    }

    @Test
    public void theSurvivalScoreCountsWavesTimeTowersAndGoldAndPaysAWaveInTenInCrystals() throws Exception {
        Engine game = BattleTest.mainMenu();
        int crystals = Upgrades.getBalance();
        BattleTest.battle(game, 1, 16, 1);
        counters(0, 4, 100, 0, 60);
        EnemyList.waveIndex = 12;
        BattleEndTest.toSummary(game);
        int score = EnemyList.waveIndex * 100 + (BattleEndTest.getStatic("elapsedTime") - 62) * 2 / 1000 + 4 * 50
                + BattleScreen.gold * 5;
        assertEquals(score * 120 / 100, BattleEndTest.getStatic("finalScore"));
        assertEquals(crystals + EnemyList.waveIndex / 10, Upgrades.getBalance());
        BattleEndTest.retry(game);

        // never more than five crystals
        EnemyList.waveIndex = 70;
        BattleScreen.stageStats.health = 0;
        BattleEndTest.toSummary(game);
        assertEquals(5, BattleEndTest.getStatic("crystalReward"));
    }

    @Test
    public void aRewardIsPaidOnceAndOnlyTheTiersNotYetEarnedPayInFull() throws Exception {
        Engine game = BattleTest.mainMenu();
        GameView.changeState(17, 204, 1, true);
        assertTrue(Device.until(game, 17, 204, 5000));
        int[][] plays = {
            // difficulty, crystals: a first clear on easy pays the first tier; again, the least;
            // then hard pays the two tiers above easy; hard again, the least
            {0, 4}, {0, 1}, {2, 5 + 6}, {2, 1}};
        for (int i = 0; i < plays.length; i++) {
            int crystals = Upgrades.getBalance();
            BattleTest.battle(game, 0, 0, plays[i][0]);
            BattleEndTest.clearTheWaves();
            BattleEndTest.toSummary(game);
            assertEquals(crystals + plays[i][1], Upgrades.getBalance());
            // the summary, its popups and leaving it pay nothing more
            Device.press(game, FIRE);
            Device.press(game, 90);
            assertTrue(Device.until(game, 17, 204, 5000));
            assertEquals(crystals + plays[i][1], Upgrades.getBalance());
            // the list has moved on to the next level: back to the first
            Device.press(game, 85);
        }
        assertEquals(1, GameView.levelList.getElixirs()[0]);
        // the level list's rewards agree: nothing left but the least of each tier
        assertEquals(1, BattleScreen.getStageReward(0, 2));
    }

    @Test
    public void everyThirdLostCampaignLevelOffersTheShop() throws Exception {
        Engine game = BattleTest.mainMenu();
        BattleEndTest.setStatic("lossCount", 0);
        for (int loss = 1; loss <= 4; loss++) {
            BattleTest.battle(game, 0, 0, 0);
            BattleScreen.stageStats.health = 0;
            BattleEndTest.toSummary(game);
            Device.press(game, FIRE);
            if (loss == 3) {
                assertEquals(298, BattleScreen.screenState);
                // declined, the offer leaves for the level list and the count starts again
                Device.press(game, 90);
            }
            assertTrue(Device.until(game, 17, 204, 5000));
        }
    }
}
