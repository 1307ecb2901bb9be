/*
 * Checks the engine's state changes, key mapping, modes, sprites and texts through one shared
 * Recorder shown on the headless device. The Recorder logs each key event and each state or mode
 * callback in calls, and the state and load progress of each paint in painted. take() hands back
 * the log and empties it, so each assertion sees only what happened since the last take. The tests
 * change the engine's static state, such as its state, mode and language, for those that run after
 * them.
 */
package com.lannolor.agave;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lannolor.fantasydefense.SpriteData;

public class EngineTest {

    /** An engine that records its callbacks. */
    static final class Recorder extends Engine {
        final Vector calls = new Vector();
        final Vector painted = new Vector();

        Recorder() {
            // Starts in state 11: the first test still reads 11 after a queued change, until a
            // tick applies it.
            super(11);
            setSpriteData(SpriteData.spriteNames, SpriteData.spriteSizes, SpriteData.spriteSequences, SpriteData.spriteFlags);
            setResourcePath("com/lannolor/fantasydefense");
        }

        public void keyEvent(int key, int type) {
            calls.addElement("key " + key + " " + type);
        }

        protected void update() {
        }

        public void paintScreen(Graphics graphics) {
            painted.addElement(getState() + " " + getLoadProgress());
        }

        public void onStateChange(int id, int param, int phase) {
            calls.addElement((phase == 0 ? "enter " : "leave ") + id + " " + param);
            // Entering state 18 adds 40 to the load progress, which the loading test expects to
            // see both in getLoadProgress and in a paint.
            if (id == 18 && phase == 0) {
                addProgress(40);
            }
        }

        public String getItemTitle(int itemId) {
            return "item" + itemId;
        }

        /**
         * Vector.toString gives the "[a, b]" form the assertions compare against; clearing keeps
         * the next take to new calls only.
         */
        String take() {
            String s = calls.toString();
            calls.removeAllElements();
            return s;
        }
    }

    static Recorder engine;

    @BeforeClass
    public static void device() {
        Display.getDisplay(Device.start()).setCurrent(engine = new Recorder());
    }

    @Test
    public void stateCallbacksRunInOrder() {
        engine.tick();
        // changeState only queues the move, so the state is still 11 until the next tick runs
        // leave old state, enter new state, enter new sub-state, each with the given param.
        Engine.changeState(17, 31, 1, false);
        assertEquals(11, Engine.getState());
        engine.tick();
        assertEquals("[leave 11 1, enter 17 1, enter 31 1]", engine.take());
        // A move within state 17 calls back only for the sub-states, and the sub-state left
        // becomes the previous sub-state.
        Engine.changeState(17, 32, 2, false);
        engine.tick();
        assertEquals("[leave 31 2, enter 32 2]", engine.take());
        assertEquals(31, Engine.getPreviousSubState());
        // The true flag makes this a loading move: while it runs the painter sees state 0 and the
        // progress rise from 0 to 40.
        Engine.changeState(18, 71, 3, true);
        engine.painted.removeAllElements();
        engine.tick();
        assertEquals("[leave 32 3, leave 17 3, enter 18 3, enter 71 3]", engine.take());
        assertEquals(18, Engine.getState());
        assertEquals(71, Engine.getSubState());
        assertEquals(17, Engine.getLastState());
        assertEquals(40, Engine.getLoadProgress());
        // While the loading move ran, the painter saw the loading state 0 and the progress grow.
        assertTrue(engine.painted.toString(), engine.painted.contains("0 0"));
        assertTrue(engine.painted.toString(), engine.painted.contains("0 40"));
    }

    @Test
    public void keysAreTurnedIntoEngineCodes() {
        engine.keyPressed(Engine.KEY_NUM5);
        engine.keyReleased(-6);
        engine.keyRepeated(-7);
        engine.keyPressed(engine.getKeyCode(Engine.UP));
        engine.keyPressed(engine.getKeyCode(Engine.FIRE));
        // Key events are held until the tick, so clearing here drops only earlier calls and the
        // five keys still arrive.
        engine.calls.removeAllElements();
        engine.tick();
        assertEquals("[key 53 0, key 89 1, key 90 2, key 85 0, key 91 0]", engine.take());
        // A shortcut table is set so that the raw codes 109 and 121 come out as engine codes 48
        // and 51.
        Main.menuShortcuts = new int[][] {{10, 109}, {13, 121}};
        assertEquals(48, engine.toEngineKey(109));
        assertEquals(51, engine.toEngineKey(121));
    }

    @Test
    public void modesCallBackAndResume() {
        engine.take();
        // Modes use the same callbacks as states, with param -1; resumeGame leaves mode 2 and
        // enters mode 1 again.
        engine.setMode(2, -1);
        assertEquals(2, Engine.getMode());
        engine.resumeGame();
        assertEquals(1, Engine.getMode());
        assertEquals("[leave 1 -1, enter 2 -1, leave 2 -1, enter 1 -1]", engine.take());
    }

    @Test
    public void spritesHaveTheFrameSizeOfTheirName() {
        // The frame size comes from the name's 1x7 suffix.
        Sprite bar = Engine.createSprite(141);
        assertEquals("m_loadingbar_1x7", SpriteData.spriteNames[141]);
        assertEquals(1, bar.getWidth());
        assertEquals(7, bar.getHeight());
        assertEquals(3, bar.getFrameSequenceLength());
        Sprite digits = Engine.createSprite(225);
        assertEquals(7, digits.getWidth());
        assertEquals(9, digits.getHeight());
        assertTrue(digits.getFrameSequenceLength() >= 13);
        // Each call makes a new sprite; after two releases a fresh one still has the size from the
        // name.
        assertNotSame(digits, Engine.createSprite(225));
        Engine.releaseSprite(225);
        Engine.releaseSprite(225);
        digits.setFrame(12);
        assertEquals(7, Engine.createSprite(225).getWidth());
    }

    @Test
    public void textsLoadAndReplaceFillsAPlaceholder() {
        Engine.language = 7;
        engine.loadTexts("com/lannolor/fantasydefense", new ResourceLoader());
        assertTrue(Engine.texts.length > 370);
        assertTrue(Engine.texts[34].indexOf("[Ver]") >= 0);
        assertEquals("", Engine.texts[1]);
        assertEquals("About 1.0.0 here", Engine.replace("About [Ver] here", "[Ver]", "1.0.0"));
        // Every occurrence of the placeholder is replaced, not just the first.
        assertEquals("a 5 b 5", Engine.replace("a [x] b [x]", "[x]", "5"));
        // A language without its own file reads the English texts.
        engine.addLanguage(7);
        engine.addLanguage(1);
        // Loading language 1 makes it the current language, and text 34 still holds its
        // placeholder.
        engine.loadLanguageTexts(1, "com/lannolor/fantasydefense", new ResourceLoader());
        assertEquals(1, Engine.getLanguage());
        assertEquals("de", engine.getFontName(Engine.getLanguage()));
        assertTrue(Engine.texts[34].indexOf("[Ver]") >= 0);
        assertEquals("Deutsch", engine.getLanguageNames()[1]);
    }
}
