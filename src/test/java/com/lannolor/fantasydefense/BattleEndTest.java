package com.lannolor.fantasydefense;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;

import unnamed.EnemyList;
import unnamed.GameCore;
import unnamed.LevelInfo;
import unnamed.MessageBox;
import unnamed.Upgrades;

/**
 * The end of a battle as a player meets it: the win or lose banner and the summary, the rewards
 * and records, what follows the summary, survival, the pause menu and the tutorial of the first
 * level.
 */
public class BattleEndTest {
    static final int UP = 85, RIGHT = 86, DOWN = 87, LEFT = 88, MENU = 89, BACK = 90, FIRE = 91;

    private static Image screen;

    /**
     * The summary's score, an open summary and a lesson's shop offer would stay for the next test
     * class, which expects none of them: put them back.
     */
    @AfterClass
    public static void noScoreLeft() throws Exception {
        setStatic("finalScore", 0);
        new BattleEndTest().clear();
    }

    /**
     * A summary left by a test's own jump to another battle stays open in the battle's statics,
     * as does a lesson's wish to offer the shop, and an earlier game's elixirs stay cached by the
     * towers: each test starts clear of them.
     */
    @Before
    public void clear() throws Exception {
        BattleScreen.stageOver = false;
        Field offer = BattleScreen.class.getDeclaredField("transitioning");
        offer.setAccessible(true);
        offer.setBoolean(null, false);
        unnamed.Tower2.upgrades = null;
    }

    /** Back on the summary plays the level again; survival asks first (298), back again goes. */
    static void retry(Engine game) {
        Device.press(game, BACK);
        if (BattleScreen.screenState == 298) {
            Device.press(game, BACK);
        }
        assertTrue(Device.until(game, 18, 71, 5000));
        game.tick();
        assertFalse(BattleScreen.stageOver);
    }

    static void paint(Engine game) {
        if (screen == null) {
            screen = Image.createImage(320, 240);
        }
        ((GameView) game).paintScreen(screen.getGraphics());
    }

    static void ticks(Engine game, int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    /** The last wave sent and every enemy of it gone: the battle sees its last wave cleared. */
    static void clearTheWaves() throws Exception {
        EnemyList.waveIndex = EnemyList.waveSize - 1;
        Field sent = EnemyList.class.getDeclaredField("sent");
        sent.setAccessible(true);
        sent.setInt(null, 1000);
        EnemyList.enemies.removeAllElements();
    }

    /** Ticks and paints until the summary opens. */
    static void toSummary(Engine game) {
        for (int i = 0; i < 500 && !BattleScreen.stageOver; i++) {
            game.tick();
            paint(game);
        }
        assertTrue(BattleScreen.stageOver && !BattleScreen.popupShown);
    }

    static int getStatic(String name) throws Exception {
        return BattleTest.getInt(BattleScreen.class, null, name);
    }

    static void setStatic(String name, int value) throws Exception {
        BattleTest.setField(BattleScreen.class, null, name, value);
    }

    static void press(Engine game, int key, int state, int subState) {
        Device.press(game, key);
        assertTrue(Engine.getState() + "/" + Engine.getSubState(), Device.until(game, state, subState, 5000));
        paint(game);
    }

    /** The text of the battle's popup box, its lines joined by spaces. */
    static String popupText(Engine game) throws Exception {
        return OnlineHubTest.text((MessageBox) BattleTest.get(BattleScreen.class, BattleTest.get(GameView.class, game,
                "battleScreen"), "popupBox"));
    }

    /** The cursor to the first tile a tower may stand on. */
    static void toFreeTile() throws Exception {
        for (int row = BattleScreen.mapHeight - 1; row >= BattleScreen.stageStats.row; row--) {
            for (int col = 0; col < BattleScreen.mapWidth; col++) {
                if (unnamed.PathFinder.isBuildable(col, row)) {
                    setStatic("cursorCol", col);
                    setStatic("cursorRow", row);
                    return;
                }
            }
        }
    }

    /** Opens the pause menu and moves to its row. */
    static void pause(Engine game, int row) {
        press(game, MENU, 18, 72);
        while (((GameView) game).getMenu().getSelected() > row) {
            Device.press(game, UP);
        }
        while (((GameView) game).getMenu().getSelected() < row) {
            Device.press(game, DOWN);
        }
    }

    static Controller tutorial(Engine game) throws Exception {
        return (Controller) BattleTest.get(GameView.class, game, "tutorial");
    }

    @Test
    public void theLastWaveClearedWinsTheKeepFallenLosesAndEachEndsInTheSummary() throws Exception {
        Engine game = BattleTest.mainMenu();
        BattleTest.battle(game, 0, 2, 1);
        clearTheWaves();
        game.tick();
        assertTrue(BattleScreen.victory && !BattleScreen.defeat);
        assertNotNull(BattleScreen.winBanner);
        // the banner bounces over the map for a while before the summary opens
        ticks(game, 40);
        paint(game);
        assertFalse(BattleScreen.stageOver);
        toSummary(game);
        assertTrue(getStatic("finalScore") > 0);
        assertEquals(BattleScreen.getStageReward(2, 0) + BattleScreen.getStageReward(2, 1), getStatic("crystalReward"));
        retry(game);

        // with no tower on the road, the enemies walk into the keep until it falls
        BattleTest.battle(game, 0, 0, 0);
        for (int i = 0; i < 5000 && !BattleScreen.defeat; i++) {
            game.tick();
        }
        assertTrue(BattleScreen.defeat && !BattleScreen.victory);
        assertTrue(BattleScreen.stageStats.health <= 0);
        assertNotNull(BattleScreen.loseBanner);
        assertNull(BattleScreen.winBanner);
        toSummary(game);
        assertEquals(0, getStatic("crystalReward"));
    }

    @Test
    public void aWonLevelPaysItsCrystalsOnceAndRecordsItsResultScoreAndAchievements() throws Exception {
        Engine game = BattleTest.mainMenu();
        GameView.changeState(17, 204, 1, true);
        assertTrue(Device.until(game, 17, 204, 5000));
        int crystals = Upgrades.getBalance();
        BattleTest.battle(game, 0, 0, 1);
        clearTheWaves();
        toSummary(game);
        // a first clear on the second difficulty pays the first two tiers of the stage's group
        assertEquals(crystals + 4 + 5, Upgrades.getBalance());
        ticks(game, 100);
        assertEquals(crystals + 4 + 5, Upgrades.getBalance());
        assertEquals(2, GameView.levelList.getElixirs()[0]);
        assertEquals('1', ((GameView) game).getRecordStore().readString(7).charAt(1));
        int best = getStatic("finalScore");
        assertEquals(best, ((GameView) game).getShopScreen().getLevelReward(0));
        retry(game);

        // a lost replay scores less and leaves the best score and the result as they were
        BattleTest.battle(game, 0, 0, 0);
        BattleScreen.stageStats.health = 0;
        toSummary(game);
        assertTrue(getStatic("finalScore") < best);
        assertEquals(best, ((GameView) game).getShopScreen().getLevelReward(0));
        assertEquals(2, GameView.levelList.getElixirs()[0]);
        assertEquals(crystals + 9, Upgrades.getBalance());
        retry(game);

        // winning the seventh and the fourteenth level earns the next campaigns
        assertFalse(GameCore.getInstance().getCampaigns()[0].isComplete());
        BattleTest.battle(game, 0, 6, 0);
        clearTheWaves();
        toSummary(game);
        assertTrue(GameCore.getInstance().getCampaigns()[0].isComplete());
        assertFalse(GameCore.getInstance().getCampaigns()[1].isComplete());
        retry(game);
        BattleTest.battle(game, 0, 13, 0);
        clearTheWaves();
        toSummary(game);
        assertTrue(GameCore.getInstance().getCampaigns()[1].isComplete());
    }

    @Test
    public void afterTheSummaryTheLevelIsRetriedTheNextOneChosenOrTheShopOffered() throws Exception {
        Engine game = BattleTest.mainMenu();
        GameView.changeState(17, 204, 1, true);
        assertTrue(Device.until(game, 17, 204, 5000));
        // back on the summary plays the level again
        BattleTest.battle(game, 0, 0, 0);
        BattleScreen.stageStats.health = 0;
        toSummary(game);
        press(game, BACK, 18, 71);
        ticks(game, 2);
        assertFalse(BattleScreen.stageOver || BattleScreen.defeat);
        assertEquals(0, BattleScreen.getStage());
        assertEquals(BattleScreen.stageStats.maxHealth, BattleScreen.stageStats.health);

        // a win: fire offers the score to the portal, back leaves it for the level list, where the
        // next level is chosen and open
        clearTheWaves();
        toSummary(game);
        Device.press(game, FIRE);
        assertEquals(297, BattleScreen.screenState);
        press(game, BACK, 17, 204);
        assertEquals(1, GameView.levelList.getSelectedIndex());
        press(game, FIRE, 17, 251);

        // leaving a survival summary offers the shop, which opens the shop's pages
        BattleTest.battle(game, 1, 15, 0);
        BattleScreen.stageStats.health = 0;
        toSummary(game);
        Device.press(game, FIRE);
        Device.press(game, BACK);
        assertEquals(298, BattleScreen.screenState);
        press(game, FIRE, 17, 217);
    }

    @Test
    public void survivalAsksForTheElixirsSendsWavesWithoutEndAndScoresByWave() throws Exception {
        Engine game = BattleTest.mainMenu();
        GameCore.getInstance().getElixirs()[0].unlock();
        // an elixir is owned: the battle waits for the answer whether to use it
        BattleTest.battle(game, 1, 15, 0);
        assertEquals(339, BattleScreen.screenState);
        int tick = BattleScreen.getTickCount();
        ticks(game, 20);
        assertEquals(tick, BattleScreen.getTickCount());
        press(game, BACK, 18, 71);
        assertFalse(BattleScreen.campaignMode || BattleScreen.stageOver);
        toFreeTile();
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        int plain = getStatic("previewRange");
        // with it, the towers reach further
        BattleTest.battle(game, 1, 15, 0);
        press(game, FIRE, 18, 71);
        assertTrue(BattleScreen.campaignMode);
        toFreeTile();
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        assertEquals(plain * 125 / 100, getStatic("previewRange"), 1);
        Device.press(game, BACK);
        Device.press(game, BACK);

        // waves keep coming: a few are always queued beyond the one shown
        BattleScreen.stageStats.maxHealth = BattleScreen.stageStats.health = 1000000;
        for (int i = 0; i < 3000; i++) {
            game.tick();
            assertTrue(EnemyList.waveSize - EnemyList.waveIndex >= 2);
        }
        paint(game);
        assertTrue(EnemyList.waveIndex >= 2);
        BattleScreen.stageStats.health = 0;
        toSummary(game);
        assertTrue(getStatic("finalScore") >= EnemyList.waveIndex * 100);
        assertEquals(getStatic("finalScore"), ((GameView) game).getShopScreen().getBonusReward());
    }

    @Test
    public void thePauseMenuHaltsTheBattleAndResumesRestartsTogglesSoundAndLeaves() throws Exception {
        Engine game = BattleTest.mainMenu();
        BattleTest.battle(game, 0, 0, 0);
        while (EnemyList.enemies.isEmpty()) {
            game.tick();
        }
        press(game, MENU, 18, 72);
        int tick = BattleScreen.getTickCount();
        int y = ((unnamed.Enemy) EnemyList.enemies.elementAt(0)).screenY;
        ticks(game, 30);
        paint(game);
        assertEquals(tick, BattleScreen.getTickCount());
        assertEquals(y, ((unnamed.Enemy) EnemyList.enemies.elementAt(0)).screenY);
        // resume
        press(game, FIRE, 18, 71);
        ticks(game, 5);
        assertTrue(BattleScreen.getTickCount() > tick);
        // restart: the level begins again
        pause(game, 1);
        press(game, FIRE, 18, 71);
        assertTrue(BattleScreen.getTickCount() < tick && EnemyList.enemies.isEmpty());
        // sound off and on again, the menu staying open
        pause(game, 2);
        boolean on = MenusTest.sound((GameView) game).isEnabled();
        press(game, FIRE, 18, 72);
        assertEquals(!on, MenusTest.sound((GameView) game).isEnabled());
        press(game, FIRE, 18, 72);
        assertEquals(on, MenusTest.sound((GameView) game).isEnabled());
        // the level list
        Device.press(game, DOWN);
        press(game, FIRE, 17, 204);

        // survival played with the elixirs: the main menu saves what is owned first
        GameCore.getInstance().getElixirs()[0].unlock();
        press(game, BACK, 17, 207);
        BattleTest.battle(game, 1, 16, 0);
        press(game, FIRE, 18, 71);
        LevelInfo elixir = GameCore.getInstance().getElixirs()[1];
        Field owned = LevelInfo.class.getDeclaredField("unlocked");
        owned.setAccessible(true);
        owned.setBoolean(elixir, true);
        pause(game, 3);
        press(game, FIRE, 17, 31);
        assertEquals('1', ((GameView) game).getRecordStore().readString(36).charAt(1));
    }

    @Test
    public void theTutorialLeadsTheFirstLevelAndLeavesATipForTheSummaryUntilTheProgressIsReset()
            throws Exception {
        Device.wipe();
        GameView game = CampaignPathTest.start();
        CampaignPathTest.toGameModes(game);
        CampaignPathTest.claim(game);
        Controller tutorial = tutorial(game);
        assertFalse(tutorial.isActive());
        press(game, FIRE, 17, 251);
        press(game, FIRE, 18, 71);
        // the day's gold is announced first, the guide beside it
        assertEquals(356, BattleScreen.screenState);
        assertEquals("Daily reward: 20 extra gold for this battle!", popupText(game));
        Device.press(game, FIRE);
        assertFalse(BattleScreen.popupShown);

        // the lesson holds the battle and takes every key, the pause key too
        assertTrue(tutorial.isActive());
        int tick = BattleScreen.getTickCount();
        ticks(game, 20);
        paint(game);
        assertEquals(tick, BattleScreen.getTickCount());
        assertFalse(BattleScreen.hudVisible);
        Device.press(game, LEFT);
        Device.press(game, BACK);
        assertEquals(0, tutorial.getStep());
        press(game, MENU, 18, 71);
        assertEquals(1, tutorial.getStep());
        Device.press(game, FIRE);
        paint(game);
        // step 2: the cursor beside the keep, whose bar blinks
        assertTrue(BattleScreen.hudVisible && BattleScreen.stageStats.underAttack);
        assertEquals(BattleScreen.stageStats.column + 1, getStatic("cursorCol"));
        assertEquals(BattleScreen.stageStats.row, getStatic("cursorRow"));
        Device.press(game, FIRE);
        paint(game);
        // step 3: the cursor on the map's lower middle
        assertFalse(BattleScreen.stageStats.underAttack);
        assertEquals(BattleScreen.mapWidth / 2 - 1, getStatic("cursorCol"));
        Device.press(game, FIRE);
        paint(game);
        // the lesson is over: the battle goes on and the keys are the player's again
        assertFalse(tutorial.isActive());
        assertFalse(BattleScreen.actionMode);
        assertEquals(0, game.getRecordStore().readInt(43));
        ticks(game, 5);
        assertTrue(BattleScreen.getTickCount() > tick);
        Device.press(game, FIRE);
        assertTrue(BattleScreen.buildMode);
        Device.press(game, BACK);

        // won with the keep whole: the tip comes before the score, and leaving offers the shop
        clearTheWaves();
        toSummary(game);
        Device.press(game, FIRE);
        assertEquals(360, BattleScreen.screenState);
        paint(game);
        Device.press(game, FIRE);
        assertEquals(297, BattleScreen.screenState);
        Device.press(game, BACK);
        assertEquals(298, BattleScreen.screenState);
        press(game, BACK, 17, 204);

        // the next run of the level has no lesson
        press(game, UP, 17, 204);
        press(game, FIRE, 17, 251);
        press(game, FIRE, 18, 71);
        assertFalse(tutorial.isActive());

        // a progress reset brings the lesson back
        game.resetProgress();
        assertEquals(1, game.getRecordStore().readInt(43));
        GameView.changeState(17, 204, 1, true);
        assertTrue(Device.until(game, 17, 204, 5000));
        press(game, FIRE, 17, 251);
        press(game, FIRE, 18, 71);
        assertTrue(tutorial.isActive());
        assertEquals(0, tutorial.getStep());
    }
}
