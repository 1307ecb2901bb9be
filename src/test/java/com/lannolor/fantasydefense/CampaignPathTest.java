package com.lannolor.fantasydefense;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;

import unnamed.Upgrades;

/**
 * The campaign path as a player walks it from the main menu: the game mode menu, the daily
 * reward, the level list, the difficulty and bonus stage menus, and the progress kept between
 * runs.
 */
public class CampaignPathTest {

    private static Image screen;

    /** Starts the game as the MIDlet does and goes on to the main menu (17/31). */
    public static GameView start() {
        screen = Image.createImage(320, 240);
        return (GameView) Device.toMainMenu(Device.game());
    }

    static String where() {
        return Engine.getState() + "/" + Engine.getSubState();
    }

    /** Presses a key and checks where the game is then. */
    static void press(GameView game, int key, int state, int subState) {
        Device.press(game, key);
        assertTrue(where(), Device.until(game, state, subState, 3000));
        game.paintScreen(screen.getGraphics());
    }

    /** Main menu -> Play -> the game mode menu. */
    static void toGameModes(GameView game) {
        press(game, 91, 17, 32);
        press(game, 91, 17, 207);
    }

    /**
     * Campaign on a new day: the daily reward of days 1 to 6, where the first press shows the
     * reward and the second takes it.
     */
    static void claim(GameView game) {
        press(game, 91, 17, 255);
        press(game, 91, 17, 255);
        press(game, 91, 17, 204);
    }

    @Test
    public void playOpensTheGameModeMenu() {
        Device.wipe();
        GameView game = start();
        toGameModes(game);
        assertEquals(204, game.getItemId(207, 0));
        assertEquals(205, game.getItemId(207, 1));
        assertEquals(256, game.getItemId(207, 2));
        press(game, 87, 17, 207);
        press(game, 87, 17, 207);
        press(game, 91, 17, 256);
    }

    @Test
    public void dailyRewardIsClaimedOnceADayAndItsGoldPaidInTheNextCampaignBattle() {
        Device.wipe();
        GameView game = start();
        toGameModes(game);
        long before = System.currentTimeMillis();
        claim(game);
        assertEquals(1, game.getRecordStore().readInt(47));
        assertTrue(Long.parseLong(game.getRecordStore().readString(46)) >= before);
        press(game, 90, 17, 207);
        press(game, 91, 17, 204);

        press(game, 91, 17, 251);
        press(game, 91, 18, 71);
        assertEquals(356, BattleScreen.screenState);
        int paid = BattleScreen.gold;
        GameView.changeState(18, 71, 3, true);
        assertTrue(Device.until(game, 18, 71, 3000));
        assertEquals(20, paid - BattleScreen.gold);
        assertFalse(BattleScreen.screenState == 356);
    }

    @Test
    public void daySevenSpinsTheStripOfRewards() {
        Device.wipe();
        GameView game = start();
        game.getRecordStore().writeString(Long.toString(System.currentTimeMillis() - 86400000L), 46);
        game.getRecordStore().writeInt(6, 47);
        game = start();
        toGameModes(game);
        press(game, 91, 17, 255);
        assertEquals(7, game.getRecordStore().readInt(47));
        press(game, 91, 17, 255);
        for (int i = 0; i < 10; i++) {
            game.tick();
            game.paintScreen(screen.getGraphics());
        }
        press(game, 91, 17, 255);
        for (int i = 0; i < 110; i++) {
            game.tick();
            game.paintScreen(screen.getGraphics());
        }
        press(game, 91, 17, 204);
    }

    @Test
    public void levelListShowsPagesLocksAndTheInfoPage() {
        Device.wipe();
        GameView game = start();
        toGameModes(game);
        claim(game);
        assertEquals(262, GameView.levelList.getPageTitleId());
        assertEquals(0, GameView.levelList.getSelectedIndex());
        // The seven levels of the page fit in the list box on the panel.
        unnamed.Row last = game.getMenu().getRow(6);
        assertTrue(last.getY() + last.getHeight() <= game.getMenu().getY() + game.getMenu().getHeight());
        // Level 2 is locked: the keypad's 8 moves there with the list, and confirm only shows
        // that it is locked.
        press(game, 56, 17, 204);
        assertEquals(1, GameView.levelList.getSelectedIndex());
        assertEquals(1, game.getMenu().getSelected());
        press(game, 91, 17, 204);
        press(game, 91, 17, 204);
        // Left from the first campaign wraps to the info page, whose confirm opens the shop.
        press(game, 88, 17, 204);
        assertEquals(3, GameView.levelList.getCurrentPage());
        press(game, 91, 17, 217);
        press(game, 90, 17, 204);
        press(game, 86, 17, 204);
        assertEquals(0, GameView.levelList.getCurrentPage());
        press(game, 91, 17, 251);
        press(game, 90, 17, 204);
        // Down past level 7 crosses to the locked second campaign, which asks to be bought; with
        // too few crystals the crystal packs are offered.
        for (int i = 0; i < 7; i++) {
            press(game, 87, 17, 204);
        }
        assertEquals(263, GameView.levelList.getPageTitleId());
        press(game, 91, 17, 204);
        press(game, 91, 17, 204);
        assertEquals(0, Upgrades.getBalance());
        press(game, 91, 17, 242);
    }

    @Test
    public void difficultyAndBonusStageStartTheBattleChosen() {
        Device.wipe();
        GameView game = start();
        toGameModes(game);
        claim(game);
        press(game, 91, 17, 251);
        assertEquals(252, game.getItemId(251, 0));
        assertEquals(254, game.getItemId(251, 2));
        press(game, 87, 17, 251);
        press(game, 91, 18, 71);
        assertEquals(0, BattleScreen.getMode());
        assertEquals(0, BattleScreen.getStage());
        assertEquals(2, BattleScreen.getDifficulty());

        GameView.changeState(17, 207, 1, true);
        assertTrue(Device.until(game, 17, 207, 3000));
        press(game, 87, 17, 207);
        press(game, 91, 17, 251);
        press(game, 91, 17, 205);
        assertEquals(257, game.getItemId(205, 0));
        press(game, 87, 17, 205);
        int stage = 15 + game.getMenu().getSelected();
        press(game, 91, 18, 71);
        assertEquals(1, BattleScreen.getMode());
        assertEquals(stage, BattleScreen.getStage());
        assertEquals(1, BattleScreen.getDifficulty());
    }

    @Test
    public void aWonLevelOpensTheNextAndProgressOutlastsARestart() {
        Device.wipe();
        GameView game = start();
        toGameModes(game);
        claim(game);
        press(game, 91, 17, 251);
        press(game, 85, 17, 251);
        press(game, 91, 18, 71);
        // What the battle and GameView do when the level is won on the easy difficulty.
        Upgrades.addCrystals(BattleScreen.getStageReward(0, 0));
        GameView.levelList.unlockAndSetLevel(0, 3);
        BattleScreen.victory = true;
        GameView.changeState(17, 204, 1, true);
        assertTrue(Device.until(game, 17, 204, 3000));
        game.paintScreen(screen.getGraphics());
        assertEquals(1, GameView.levelList.getSelectedIndex());
        press(game, 91, 17, 251);
        int crystals = Upgrades.getBalance();
        assertTrue(crystals > 0);

        game = start();
        assertEquals(crystals, Upgrades.getBalance());
        assertEquals(3, GameView.levelList.getElixirs()[0]);
        toGameModes(game);
        press(game, 91, 17, 204);
        assertEquals(1, GameView.levelList.getSelectedIndex());
        press(game, 91, 17, 251);

        // Options -> reset data: a new game with the first level open and the others locked.
        GameView.changeState(17, 31, 1, true);
        assertTrue(Device.until(game, 17, 31, 3000));
        press(game, 87, 17, 31);
        press(game, 87, 17, 31);
        press(game, 91, 17, 44);
        press(game, 91, 14, 82);
        press(game, 89, 17, 44);
        assertEquals(0, GameView.levelList.getElixirs()[0]);
        press(game, 90, 17, 31);
        press(game, 85, 17, 31);
        press(game, 85, 17, 31);
        toGameModes(game);
        claim(game);
        assertEquals(0, GameView.levelList.getSelectedIndex());
        press(game, 87, 17, 204);
        press(game, 91, 17, 204);
    }
}
