/*
 * Drives the game through Device's simulated key presses and, after each one, checks Engine's
 * state and sub-state together with the texts that GameView's menus and popups show. The helper
 * press sends a key, asserts where it led, and paints that screen. The helpers rows and labels
 * turn a shown menu and a list of Engine.texts ids into the same "|"-joined string, so the two can
 * be compared. The helper field reads private GameView fields by reflection. Tests that need a
 * first run call Device.wipe before Device.game; a later Device.game without a wipe starts a
 * second run with the saved choices.
 */
package com.lannolor.fantasydefense;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;
import com.lannolor.agave.SoundPlayer;

import unnamed.MessageBox;

/**
 * Start-up, the menus, options, help, exit and pause, played through GameView's keys.
 */
public class MenusTest {

    /**
     * Key codes as Device.press hands them to GameView; every key press in this class uses one of
     * these five.
     */
    static final int UP = 85, DOWN = 87, LEFT_SOFT = 89, RIGHT_SOFT = 90, FIRE = 91;

    /** A first run walked to the main menu: English, sound on. */
    static GameView mainMenu() {
        Device.wipe();
        return (GameView) Device.toMainMenu(Device.game());
    }

    /** Presses a key and checks the screen it leads to. */
    static void press(GameView game, int key, int state, int subState) {
        Device.press(game, key);
        // Joining state and sub-state into one string makes a failure show both at once, for
        // example expected "17/202" but was "17/31".
        assertEquals(state + "/" + subState, Engine.getState() + "/" + Engine.getSubState());
        // Painting after every checked press runs the drawing code of each screen reached, so a
        // screen that throws while drawing fails the test at that step.
        paint(game);
    }

    /** Paints the screen as the device would. */
    static void paint(GameView game) {
        // A 320x240 off-screen image is the drawing target; the only check is that paintScreen
        // returns without throwing.
        game.paintScreen(Image.createImage(320, 240).getGraphics());
    }

    /**
     * Takes only the first component of each row and joins them with "|", so three rows give
     * "English|Deutsch|Français".
     */
    static String rows(MessageBox box) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < box.getRows().length; i++) {
            text.append(i > 0 ? "|" : "").append(box.getRow(i).getComponent(0).toString());
        }
        return text.toString();
    }

    /**
     * Upper-cases each looked-up text to match the menus as they show in English; the Polish case
     * in the options test uses mixed case instead.
     */
    static String labels(int[] ids) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            text.append(i > 0 ? "|" : "").append(Engine.texts[ids[i]].toUpperCase());
        }
        return text.toString();
    }

    /**
     * Any reflection failure, such as a misspelt name, becomes an IllegalStateException carrying
     * the original exception's text, so the test fails with its cause.
     */
    static Object field(GameView game, String name) {
        try {
            Field f = GameView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    static SoundPlayer sound(GameView game) {
        return (SoundPlayer) field(game, "soundPlayer");
    }

    @Test
    public void firstRunAsksLanguageAndSoundAndASecondRunKeepsThem() {
        Device.wipe();
        GameView game = (GameView) Device.game();
        // Device.until must report reaching state 13 within the 5000 limit passed to it, or the
        // test fails here.
        assertTrue(Device.until(game, 13, -1, 5000));
        // The screens were made behind the loading screen, whose bar grew meanwhile.
        assertTrue(Engine.getLoadProgress() > 0);
        // substring(0, 24) keeps exactly "English" (7) + "|" + "Deutsch" (7) + "|" + "Français"
        // (8) = 24 characters, so any language rows after the third are ignored.
        assertEquals("English|Deutsch|Fran\u00e7ais", rows(game.getMenu()).substring(0, 24));
        paint(game);
        // One DOWN moves from English to Deutsch, so FIRE picks language 1 and leads to the sound
        // prompt 14/81 with text 23.
        Device.press(game, DOWN);
        press(game, FIRE, 14, 81);
        assertEquals(1, Engine.getLanguage());
        assertEquals(Engine.texts[23], field(game, "promptText"));
        // The right soft key answers the sound prompt with sound off, as isEnabled false then
        // shows.
        press(game, RIGHT_SOFT, 15, 91);
        assertFalse(sound(game).isEnabled());
        assertTrue(Device.until(game, 16, -1, 8000));
        paint(game);
        // From state 16, two FIRE presses pass through 26/-1 and reach 17/31, the root of the menu
        // tree; its six labels are looked up in the German texts now loaded.
        press(game, FIRE, 26, -1);
        press(game, FIRE, 17, 31);
        assertEquals(Engine.texts[12], game.getStatusText());
        assertEquals(labels(new int[] {0, 106, 14, 107, 116, 7}), rows(game.getMenu()));

        // The second run goes straight to the sound question, in German and with sound off.
        game = (GameView) Device.game();
        assertTrue(Device.until(game, 14, 81, 5000));
        assertEquals(12, Engine.getLastState());
        assertEquals(1, Engine.getLanguage());
        // A positive width for "Ä" shows that the reloaded bitmap font has the German glyphs.
        assertTrue(game.getBitmapFont().measureText("\u00c4") > 0);
        assertFalse(sound(game).isEnabled());
    }

    @Test
    public void menusMoveChooseAndGoBackToTheRememberedRow() {
        GameView game = mainMenu();
        MessageBox menu = game.getMenu();
        // UP from the first row wraps to the last one, row 5 of six. Two DOWNs then wrap back
        // through row 0 to row 1, item 202.
        Device.press(game, UP);
        assertEquals(5, menu.getSelected());
        Device.press(game, DOWN);
        Device.press(game, DOWN);
        press(game, FIRE, 17, 202);
        assertEquals(Engine.texts[106], game.getStatusText());
        // The submenu opens on row 0; UP wraps to row 3, item 35 in the tree.
        assertEquals(labels(new int[] {109, 110, 344, 6}), rows(menu));
        assertEquals(0, menu.getSelected());
        Device.press(game, UP);
        press(game, FIRE, 17, 35);
        // Backing out with the right soft key returns to the parent with the row that was left
        // still selected: row 3 in 202, then row 1 in the root.
        press(game, RIGHT_SOFT, 17, 202);
        assertEquals(3, menu.getSelected());
        press(game, RIGHT_SOFT, 17, 31);
        assertEquals(1, menu.getSelected());
        Device.press(game, UP);
        // Item 32, row 0 of the root, is a two-row menu; leaving it selects row 0 again.
        press(game, FIRE, 17, 32);
        assertEquals(labels(new int[] {10, 108}), rows(menu));
        press(game, RIGHT_SOFT, 17, 31);
        assertEquals(0, menu.getSelected());
    }

    @Test
    public void optionsTurnSoundOffAndOnResetAfterThePromptAndChangeTheLanguage() {
        GameView game = mainMenu();
        MessageBox menu = game.getMenu();
        // Track 0 plays while sound is on; turning sound off stops it (track -1) and turning it on
        // starts track 0 again.
        assertEquals(0, sound(game).getCurrentTrack());
        Device.press(game, DOWN);
        Device.press(game, DOWN);
        // Two DOWNs reach row 2, item 44. Its second row joins texts 3 and 16, and each toggle
        // swaps 16 for 17 and back.
        press(game, FIRE, 17, 44);
        assertEquals(Engine.texts[14], game.getStatusText());
        assertEquals(labels(new int[] {13}) + "|" + (Engine.texts[3] + " " + Engine.texts[16]).toUpperCase() + "|"
                + labels(new int[] {4}), rows(menu));
        Device.press(game, DOWN);
        press(game, FIRE, 17, 44);
        assertEquals((Engine.texts[3] + " " + Engine.texts[17]).toUpperCase(), menu.getRow(1).getComponent(0).toString());
        assertFalse(sound(game).isEnabled());
        assertEquals(-1, sound(game).getCurrentTrack());
        press(game, FIRE, 17, 44);
        assertTrue(sound(game).isEnabled());
        assertEquals(0, sound(game).getCurrentTrack());

        // The reset prompt: the right soft key keeps the saved progress, the left one clears it.
        game.getRecordStore().writeInt(7, 50);
        // UP from the sound row reaches row 0, item 46, which opens the reset prompt 14/82.
        Device.press(game, UP);
        press(game, FIRE, 14, 82);
        assertEquals(Engine.texts[36], field(game, "promptText"));
        press(game, RIGHT_SOFT, 17, 44);
        assertEquals(7, game.getRecordStore().readInt(50));
        press(game, FIRE, 14, 82);
        press(game, LEFT_SOFT, 17, 44);
        assertEquals(0, game.getRecordStore().readInt(50));

        // Polish: the texts reload, the menus turn to the system font in mixed case, and the
        // choice is kept for the next run.
        Device.press(game, UP);
        // UP wraps from row 0 to row 2, item 47, the language list, which opens on row 0.
        press(game, FIRE, 17, 47);
        assertEquals(0, menu.getSelected());
        // Seven DOWNs from row 0 reach row 7, which must be Polski.
        for (int i = 0; i < 7; i++) {
            Device.press(game, DOWN);
        }
        assertEquals("Polski", menu.getRow(menu.getSelected()).getComponent(0).toString());
        press(game, FIRE, 17, 44);
        // After the choice, the options menu comes back on row 2, the language row, whose label is
        // text 4 as it stands rather than upper-cased.
        assertEquals(0, Engine.getLanguage());
        assertEquals(2, menu.getSelected());
        assertEquals(Engine.texts[4], menu.getRow(2).getComponent(0).toString());
        // A line height equal to the system default font's height shows that the system font now
        // draws the text.
        assertEquals(GameView.getDefaultFont().getHeight(), game.getBitmapFont().getLineHeight());
        game = (GameView) Device.game();
        assertTrue(Device.until(game, 14, 81, 5000));
        assertEquals(0, Engine.getLanguage());
    }

    @Test
    public void helpPagesAndAboutShowTheirTextsWithTheVersion() {
        GameView game = mainMenu();
        // The popup box is fetched once, so every page's text below is read from that same object.
        MessageBox popup = (MessageBox) field(game, "popupBox");
        Device.press(game, DOWN);
        press(game, FIRE, 17, 202);
        // The three arrays run in parallel: for page i, the item id opened, the text id of its
        // status line and the text id of its body. The pages are rows 0 to 3 of item 202, taken in
        // order by the DOWN at the end of each pass.
        int[] pages = {208, 209, 135, 35};
        int[] titles = {109, 110, 344, 6};
        int[] bodies = {293, 283, 357, 34};
        for (int i = 0; i < pages.length; i++) {
            press(game, FIRE, 17, pages[i]);
            assertEquals(Engine.texts[titles[i]], game.getStatusText());
            // The box splits a long body over several rows; putting spaces back for the "|"
            // separators gives one string to compare with the source text.
            String text = rows(popup).replace('|', ' ');
            // Engine.replace puts GameView.VERSION where the text has "[Ver]", so the About body
            // is compared with the version filled in.
            assertEquals(Engine.replace(Engine.texts[bodies[i]], "[Ver]", GameView.VERSION), text);
            press(game, RIGHT_SOFT, 17, 202);
            Device.press(game, DOWN);
        }
        // A failed request shows its message in the same box; the left soft key leaves it.
        game.onRequestResult(0);
        Device.press(game, DOWN);
        assertEquals("21/104", Engine.getState() + "/" + Engine.getSubState());
        assertEquals(Engine.texts[290], rows(popup).replace('|', ' '));
        paint(game);
        // The left soft key leaves the message state 21/104 for the root menu.
        press(game, LEFT_SOFT, 17, 31);
    }

    @Test
    public void exitAsksFirstAndTheOtherKeyGoesBack() {
        GameView game = mainMenu();
        // UP wraps to row 5, item 45, which opens the exit prompt 14/83 with text 35.
        Device.press(game, UP);
        press(game, FIRE, 14, 83);
        assertEquals(Engine.texts[35], field(game, "promptText"));
        // The right soft key declines and returns to the root with row 5 kept; the left soft key,
        // pressed later, confirms and leads to state 19.
        press(game, RIGHT_SOFT, 17, 31);
        assertEquals(5, game.getMenu().getSelected());
        press(game, FIRE, 14, 83);
        press(game, LEFT_SOFT, 19, -1);
    }

    @Test
    public void hidingTheCanvasPausesUntilTheLeftSoftKey() throws InterruptedException {
        GameView game = mainMenu();
        Display display = Display.getDisplay(Device.start());
        // Showing an empty Form hides the canvas. The sleeps give the display time to deliver the
        // hide and show events before the mode and the track are read.
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        display.setCurrent(game);
        Thread.sleep(300);
        // Mode 2 while paused with the music stopped; the left soft key below gives mode 1 and
        // restarts track 0.
        assertEquals(2, Engine.getMode());
        assertEquals(-1, sound(game).getCurrentTrack());
        paint(game);
        // Only the left soft key resumes; the menu did not take the fire key meanwhile.
        press(game, FIRE, 17, 31);
        assertEquals(2, Engine.getMode());
        Device.press(game, LEFT_SOFT);
        assertEquals(1, Engine.getMode());
        assertEquals(0, sound(game).getCurrentTrack());
        // After resuming, FIRE on row 0 opens item 32, so the menu takes keys again.
        press(game, FIRE, 17, 32);
    }

    @Test
    public void theMenuTreeGivesEachItemItsParentAndRow() {
        Device.wipe();
        GameView game = (GameView) Device.game();
        assertTrue(Device.until(game, 13, -1, 5000));
        // Each triple is item id, parent menu id and row in that parent. The loop checks the
        // parent, that the remembered row starts at the item's own row, and that getItemId maps
        // parent and row back to the item.
        int[][] items = {{32, 31, 0}, {202, 31, 1}, {44, 31, 2}, {33, 31, 3}, {50, 31, 4}, {45, 31, 5},
            {207, 32, 0}, {206, 32, 1}, {35, 202, 3}, {46, 44, 0}, {48, 44, 1}, {47, 44, 2}};
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i][1], game.getParentMenu(items[i][0]));
            assertEquals(items[i][2], game.getSavedSelection(items[i][0]));
            assertEquals(items[i][0], game.getItemId(items[i][1], items[i][2]));
        }
        // Item 31, the root, has no parent.
        assertEquals(-1, game.getParentMenu(31));
        // The language list is no menu of the tree: its rows are languages, not items.
        assertEquals(-1, game.getItemId(47, 0));
    }

    @Test
    public void bitmapFontsDrawEveryCharacterOfTheEnglishTexts() {
        Device.start();
        // Each of the six bitmap fonts must draw every English text without throwing. It must give
        // a positive width to the upper-cased text exactly when the text is not blank, so a blank
        // text must measure 0. The message names the font code and the text index of any failure.
        String[] texts = Engine.readTexts(getClass().getResourceAsStream("/com/lannolor/fantasydefense/lang_en.txt"));
        Graphics g = Image.createImage(320, 240).getGraphics();
        String[] codes = {"en", "de", "es", "fr", "it", "pt"};
        for (int c = 0; c < codes.length; c++) {
            BitmapFont font = new BitmapFont(codes[c]);
            for (int i = 0; i < texts.length; i++) {
                font.drawText(g, texts[i], 0, 0, Graphics.TOP | Graphics.LEFT);
                assertEquals(codes[c] + " " + i, texts[i].trim().length() > 0, font.measureText(texts[i].toUpperCase()) > 0);
            }
        }
    }
}
