package com.lannolor.fantasydefense;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;

import unnamed.GameCore;
import unnamed.ItemInfo;
import unnamed.MessageBox;
import unnamed.Row;
import unnamed.Upgrades;

/**
 * The online hub (state 26) and the battle's score and purchase popups, as GameView joins them to
 * the stand-in portal client Stats.
 */
public class OnlineHubTest {

    /** statsMode values: the icon grid, a list, a message, a ranking, phone input, progress. */
    private static final int GRID = 0, LIST = 1, MESSAGE = 4, RANKING = 5, PHONE = 6, PROGRESS = 7;

    @Test
    public void hubEntriesOpenTheirScreensAndPlayLeavesForTheMainMenu() {
        GameView game = toHub();
        assertEquals(GRID, mode(game));
        Device.press(game, 86);
        Device.press(game, 91);
        assertEquals(MESSAGE, mode(game));
        Device.press(game, 90);
        assertEquals(GRID, mode(game));
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 31, 5000));
        assertEquals(4, game.getItemInfos().length);
    }

    @Test
    public void aScoreSubmittedAfterALevelShowsOnTheLeaderboard() {
        GameView game = toMainMenu();
        GameView.changeState(18, 71, 3, true);
        assertTrue(Device.until(game, 18, 71, 8000));
        // The level is over (score 0): 297 offers the submission, 367 confirms it, 289 tells it is done.
        BattleScreen.stageOver = true;
        Device.press(game, 91);
        assertEquals(297, BattleScreen.screenState);
        Device.press(game, 91);
        Device.press(game, 91);
        assertEquals(289, BattleScreen.screenState);
        assertEquals("Done, for 0 EUR.", text((MessageBox) get(get(game, "battleScreen"), "popupBox")));

        Device.press(game, 91);
        assertTrue(Device.until(game, 17, -2, 5000));
        GameView.changeState(26, -1, 1, true);
        assertTrue(Device.until(game, 26, -1, 5000));
        Device.press(game, 86);
        Device.press(game, 86);
        Device.press(game, 91);
        assertEquals(LIST, mode(game));
        Device.press(game, 91);
        assertEquals(RANKING, mode(game));
        Row[] rows = ((MessageBox) get(game, "statsContent")).getRows();
        assertEquals(1, rows.length);
        assertEquals("0", rows[0].getComponent(2).toString());
    }

    @Test
    public void crystalPurchasesAreAnsweredNotPaidAndGiveNoCrystals() {
        GameView game = toHub();
        // Billing: the chosen pack waits on a progress banner, and the answer comes over it.
        for (int i = 0; i < 8; i++) {
            Device.press(game, 86);
        }
        Device.press(game, 91);
        assertEquals(LIST, mode(game));
        Device.press(game, 91);
        assertEquals(PROGRESS, mode(game));
        assertTrue(((Boolean) get(game, "messageShown")).booleanValue());
        Device.press(game, 91);
        assertEquals(LIST, mode(game));
        Device.press(game, 90);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 31, 5000));

        // In a battle: a locked tower (275), not enough crystals (276, priced from the stand-in's
        // items), the price confirmed (366), and the answer: failed (290).
        GameView.changeState(18, 71, 3, true);
        assertTrue(Device.until(game, 18, 71, 8000));
        Device.press(game, 91);
        Device.press(game, 86);
        Device.press(game, 86);
        Device.press(game, 91);
        assertEquals(275, BattleScreen.screenState);
        Device.press(game, 91);
        assertEquals(276, BattleScreen.screenState);
        String offer = text((MessageBox) get(get(game, "battleScreen"), "popupBox"));
        ItemInfo[] items = game.getItemInfos();
        boolean priced = false;
        for (int i = 0; i < items.length; i++) {
            priced |= offer.indexOf(items[i].getPrice() + " " + game.getStats().getCurrency()) >= 0;
        }
        assertTrue(offer, priced);
        Device.press(game, 91);
        assertEquals(366, BattleScreen.screenState);
        Device.press(game, 91);
        assertEquals(290, BattleScreen.screenState);
        assertEquals(0, Upgrades.getBalance());
        assertFalse(GameCore.getInstance().getTowers()[1].isOwned());
    }

    @Test
    public void thePhoneNumberGivenInTheHubReachesThePhoneScreen() {
        GameView game = toHub();
        for (int i = 0; i < 4; i++) {
            Device.press(game, 86);
        }
        Device.press(game, 91);
        assertEquals(PHONE, mode(game));
        // Select opens the native form; the player types the number and takes OK.
        Device.press(game, 91);
        ((TextField) get(game, "phoneField")).setString("5551234");
        game.commandAction(new Command("Ok", Command.OK, 0), null);
        Device.press(game, 89);
        assertEquals("5551234", game.getStats().getNumber());
        Device.press(game, 91);
        Device.press(game, 90);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 31, 5000));
        assertEquals("5551234", game.getPhoneValue());
    }

    /** A first run, from the start to the hub's icon grid. */
    private static GameView toHub() {
        Device.wipe();
        return (GameView) Device.toHub(Device.game());
    }

    private static GameView toMainMenu() {
        GameView game = toHub();
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 31, 5000));
        return game;
    }

    private static int mode(GameView game) {
        return ((Integer) get(game, "statsMode")).intValue();
    }

    /** The text of a message box, its lines joined by spaces. */
    static String text(MessageBox box) {
        StringBuffer text = new StringBuffer();
        Row[] rows = box.getRows();
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].getComponents().length; j++) {
                text.append(text.length() > 0 ? " " : "").append(rows[i].getComponent(j).toString());
            }
        }
        return text.toString();
    }

    private static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
