/*
 * Plays the game through Device key presses, pointer events and state changes, and checks each
 * screen by its state pair (17 plus a sub-state) and by private fields read through get. Each test
 * starts at the main menu: toMainMenu(true) wipes saved data first, while toMainMenu(false)
 * restarts without wiping. The restart is how the tests check that purchases, scores and the phone
 * number were saved. shows paints one frame wherever a test needs the painting code to run between
 * key presses.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

/**
 * The shop pages (217, 239 to 246), the main menu's high scores (33), the info screen (256) and
 * the phone-number entry (206), driven with keys as GameView joins them.
 */
public class ShopScreensTest {

    @Test
    public void shopPagesSellForCrystalsRefuseWhenShortAndKeepWhatWasBought() {
        GameView game = toMainMenu(true);
        toHub(game);
        Device.press(game, 86);
        Device.press(game, 91);
        // Sub-state 241 is the elixir page; the first elixir starts locked.
        assertTrue(Device.until(game, 17, 241, 2000));
        shows(game);
        LevelInfo range = GameCore.getInstance().getElixirs()[0];
        Device.press(game, 91);
        assertFalse(range.isUnlocked());
        // With too few crystals the buy is refused, and the page's description changes to text
        // 276.
        assertEquals(Engine.texts[276], get(page(game), "description"));
        // Five crystals more than the cost, so the purchase should leave exactly 5.
        Upgrades.addCrystals(range.getCost() + 5);
        Device.press(game, 91);
        assertTrue(range.isUnlocked());
        assertEquals(5, Upgrades.getBalance());
        // Selecting an elixir already owned charges nothing.
        Device.press(game, 91);
        assertEquals(5, Upgrades.getBalance());
        shows(game);
        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 217, 2000));
        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 204, 2000));

        // Restarting without a wipe must keep both the elixir and the balance.
        toMainMenu(false);
        assertTrue(GameCore.getInstance().getElixirs()[0].isUnlocked());
        assertEquals(5, Upgrades.getBalance());
    }

    @Test
    public void crystalsAreAskedOfThePortalAndAnUnpaidAnswerGivesNone() {
        GameView game = toMainMenu(true);
        // Level list page 1, the page whose locked campaign leads to the crystal packs (242).
        GameView.changeState(17, 204, 1, false);
        assertTrue(Device.until(game, 17, 204, 2000));
        // Campaign 2 on level list page 1 is locked: buying it is refused, and confirming the
        // refusal opens the crystal packs.
        Device.press(game, 86);
        Device.press(game, 91);
        Device.press(game, 91);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 242, 2000));
        shows(game);
        // The purchase is not paid: Stats.formatCost answers every purchase with 0, so the balance
        // stays 0 and purchaseActive stays false.
        Device.press(game, 91);
        assertEquals(0, Upgrades.getBalance());
        assertFalse(Config.purchaseActive);
        assertEquals(Engine.texts[290], get(page(game), "description"));
        // Only a test answers paid: the pack's crystals are added.
        Device.press(game, 86);
        Device.press(game, 91);
        // Stats never answers a purchase with 1, so the test sets the pending flag itself and
        // sends the paid answer directly. Pack 1's amount then becomes the whole balance.
        Config.purchaseActive = true;
        game.onRequestResult(1);
        assertEquals(GameCore.getInstance().getCrystalPacks()[1].getAmount(), Upgrades.getBalance());
        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 204, 2000));
    }

    @Test
    public void theKeepCarriesOneSiegeWeaponAndABoughtCampaignOpensItsLevels() {
        GameView game = toMainMenu(true);
        toHub(game);
        // 210 crystals is expected to cover both siege weapons, since the balance check below
        // takes both costs off it.
        Upgrades.addCrystals(210);
        Device.press(game, 86);
        Device.press(game, 86);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 243, 2000));
        Device.press(game, 88);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 245, 2000));
        LevelInfo[] weapons = GameCore.getInstance().getSiegeWeapons();
        Device.press(game, 91);
        Device.press(game, 86);
        Device.press(game, 91);
        // Both buys are charged, but only the second weapon stays unlocked: buying one siege
        // weapon drops the other.
        assertFalse(weapons[0].isUnlocked());
        assertTrue(weapons[1].isUnlocked());
        assertEquals(210 - weapons[0].getCost() - weapons[1].getCost(), Upgrades.getBalance());

        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 243, 2000));
        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 217, 2000));
        Device.press(game, 86);
        Device.press(game, 86);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 239, 2000));
        shows(game);
        Device.press(game, 91);
        assertTrue(GameCore.getInstance().getCampaigns()[0].isOwned());
        // Owning campaign 0 opens the level at index 7 in slot 7's string.
        assertEquals('1', game.getRecordStore().readString(7).charAt(7));
        Device.press(game, 86);
        Device.press(game, 91);
        assertFalse(GameCore.getInstance().getCampaigns()[1].isOwned());
        // Campaign 1 costs more than the rest of the balance, so the refusal text 276 shows.
        assertEquals(Engine.texts[276], get(page(game), "description"));
    }

    @Test
    public void tapsWorkTheShopButtonsAndTheDailyRewardsBox() {
        GameView game = toMainMenu(true);
        toHub(game);
        Sprite elixirs = (Sprite) get(page(game), "elixirsIcon");
        tap(game, elixirs.getX() + 1, elixirs.getY() + 1);
        // The first tap only moves the hub to the elixirs entry (page index 1) and stays on 217;
        // the second tap opens it.
        assertEquals(1, page(game).getIndex());
        assertEquals(217, Engine.getSubState());
        tap(game, elixirs.getX() + 1, elixirs.getY() + 1);
        assertTrue(Device.until(game, 17, 241, 2000));

        GameView.changeState(17, 207, 1, false);
        assertTrue(Device.until(game, 17, 207, 2000));
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 255, 2000));
        MessageBox box = (MessageBox) get(get(game, "dailyBonusScreen"), "messageBox");
        // Pointer event 0 starts a drag, 2 moves it (dragY follows the pointer's y) and 1 ends it.
        Device.pointer(game, 0, box.getX() + 2, box.getY() + 2);
        assertEquals(Boolean.TRUE, get(box, "dragging"));
        Device.pointer(game, 2, box.getX() + 2, box.getY() + 9);
        assertEquals(new Integer(box.getY() + 9), get(box, "dragY"));
        Device.pointer(game, 1, box.getX() + 2, box.getY() + 9);
        assertEquals(Boolean.FALSE, get(box, "dragging"));
    }

    @Test
    public void highScoresKeepTheBestScoreOfEachLevel() {
        GameView game = toMainMenu(true);
        // What the battle reports at the end of two tries of level 3 and a survival game.
        game.getShopScreen().recordScore(2, 700);
        game.getShopScreen().recordScore(2, 400);
        game.getShopScreen().recordEndless(900);
        Device.press(game, 87);
        Device.press(game, 87);
        Device.press(game, 87);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 33, 2000));
        Device.press(game, 87);
        shows(game);
        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 31, 2000));
        // After a restart the best level score and the survival score are read back from storage.
        game = toMainMenu(false);
        assertEquals(700, game.getShopScreen().getLevelReward(2));
        assertEquals(900, game.getShopScreen().getBonusReward());
    }

    @Test
    public void theInfoScreenShowsTheGameModesAndBackReturnsToTheirMenu() {
        GameView game = toMainMenu(true);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 32, 2000));
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 207, 2000));
        Device.press(game, 87);
        Device.press(game, 87);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 256, 2000));
        assertEquals(Engine.texts[417], text((MessageBox) get(get(game, "infoScreen"), "box")));
        Device.press(game, 87);
        shows(game);
        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 207, 2000));
        // Two presses of 87 chose entry 2, and returning from the info screen keeps that
        // selection.
        assertEquals(2, game.getMenu().getSelected());
    }

    @Test
    public void aPhoneNumberIsTypedKeptSentToThePortalAndClearedThroughOptions() {
        GameView game = toMainMenu(true);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 32, 2000));
        Device.press(game, 87);
        Device.press(game, 91);
        PhoneScreen phone = (PhoneScreen) get(game, "phoneScreen");
        assertTrue(phone.isVisible());
        type(game, "5551239");
        // Seven digits are typed, but the number stored in slot 57 has only the first six.
        Device.press(game, 95);
        shows(game);
        Device.press(game, 89);
        assertFalse(phone.isVisible());
        assertEquals("555123", game.getRecordStore().readString(57));
        Device.press(game, 85);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 207, 2000));
        assertEquals("555123", game.getStats().getNumber());
        assertTrue(phone.isRegistered());

        Device.press(game, 90);
        Device.press(game, 90);
        assertTrue(Device.until(game, 17, 31, 2000));
        Device.press(game, 87);
        Device.press(game, 87);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 44, 2000));
        Device.press(game, 91);
        // Pressing 91 on 44 leads to 14/82, and 89 there returns to 44 with the stored number and
        // the screen's number both emptied.
        assertTrue(Device.until(game, 14, 82, 2000));
        Device.press(game, 89);
        assertTrue(Device.until(game, 17, 44, 2000));
        assertEquals("", phone.getNumber());
        assertEquals("", game.getRecordStore().readString(57));
    }

    /** First run (wiped) or a later run, up to the main menu. */
    private static GameView toMainMenu(boolean firstRun) {
        // Only the first run wipes; a later call keeps saved data, which the persistence checks
        // depend on.
        if (firstRun) {
            Device.wipe();
        }
        return (GameView) Device.toMainMenu(Device.game());
    }

    /** From the level list's last page, the shop's hub. */
    private static void toHub(GameView game) {
        GameView.changeState(17, 204, 1, false);
        assertTrue(Device.until(game, 17, 204, 2000));
        // From the last level list page, 88 then 91 opens the shop hub (217).
        Device.press(game, 88);
        Device.press(game, 91);
        assertTrue(Device.until(game, 17, 217, 2000));
    }

    private static void tap(GameView game, int x, int y) {
        // A tap is a pointer press (0) and a release (1) at the same point.
        Device.pointer(game, 0, x, y);
        Device.pointer(game, 1, x, y);
    }

        private static void type(GameView game, String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // Each character is passed as its own key code.
            Device.press(game, digits.charAt(i));
        }
    }

    /** Paints the screen once, as the device would. */
    private static void shows(GameView game) {
        // Paints onto an off-screen image of screen size, so that painting and layout code runs.
        game.paintScreen(Image.createImage(Engine.screenWidth, Engine.screenHeight).getGraphics());
    }

    /** The text of a message box, its lines joined by spaces. */
    private static String text(MessageBox box) {
        StringBuffer text = new StringBuffer();
        Row[] rows = box.getRows();
        for (int i = 0; i < rows.length; i++) {
            // Joins the first component of each row with spaces, so that a wrapped text can be
            // compared with its whole source string.
            text.append(i > 0 ? " " : "").append(rows[i].getComponent(0).toString());
        }
        return text.toString();
    }

    private static Screen page(GameView game) {
        // The tower screen's current page, read from its private field.
        return (Screen) get(game.getTowerScreen(), "page");
    }

    private static Object get(Object owner, String name) {
        try {
            Class type = owner.getClass();
            // getDeclaredField sees only a class's own fields, so the search climbs superclasses.
            // If no class declares the name, the type becomes null, and the resulting exception is
            // rethrown as IllegalStateException.
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
