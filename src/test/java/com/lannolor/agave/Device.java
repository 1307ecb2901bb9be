package com.lannolor.agave;

import javax.microedition.rms.RecordStore;

/**
 * Starts MicroEmulator's headless device once, with a 320x240 screen and record stores in memory,
 * so that tests can make canvases, images and record stores. The device runs the game's MIDlet
 * without its loop: tests start the game with {@link #game()} and drive it tick by tick.
 */
public final class Device extends com.lannolor.fantasydefense.Main {

    private static Device midlet;

    public Device() {
        midlet = this;
    }

    /** Starts the device, again when the game has quit (a quit ends the MIDlet for good). */
    public static synchronized Device start() {
        if (midlet == null || org.microemu.MIDletBridge.getMIDletContext(midlet) == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "320", "240", Device.class.getName()});
        }
        return midlet;
    }

    /** Starts the game as the MIDlet does, and gives its canvas; the loop is left to the test. */
    public static Engine game() {
        start().initGame();
        return (Engine) midlet.getMainView();
    }

    /** Forgets every saved value, as on a new phone. */
    public static void wipe() {
        start();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
        }
    }

    /** Runs ticks until the state and sub-state are reached (-2 for any sub-state). */
    public static boolean until(Engine game, int state, int subState, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            game.tick();
            if (Engine.getState() == state && (subState == -2 || Engine.getSubState() == subState)) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Walks a started game to the online hub (26), answering each start-up screen with fire. */
    public static Engine toHub(Engine game) {
        long end = System.currentTimeMillis() + 20000;
        while (Engine.getState() != 26 && System.currentTimeMillis() < end) {
            int state = Engine.getState();
            if (state == 13 || state == 14 || state == 16) {
                press(game, 91);
            }
            until(game, 26, -1, 100);
        }
        if (Engine.getState() != 26) {
            throw new AssertionError("stuck in " + Engine.getState() + "/" + Engine.getSubState());
        }
        return game;
    }

    /** Walks a started game through the hub's play entry to the main menu (17/31). */
    public static Engine toMainMenu(Engine game) {
        press(toHub(game), 91);
        if (!until(game, 17, 31, 5000)) {
            throw new AssertionError("stuck in " + Engine.getState() + "/" + Engine.getSubState());
        }
        return game;
    }

    /** Presses and releases a key, then runs a tick. */
    public static void press(Engine game, int key) {
        game.postKey(key, 0);
        game.postKey(key, 1);
        game.tick();
    }

    /** A pointer event as the screen sends it (0 press, 1 release, 2 drag), then a tick. */
    public static void pointer(Engine game, int type, int x, int y) {
        if (type == 0) {
            game.pointerPressed(x, y);
        } else if (type == 1) {
            game.pointerReleased(x, y);
        } else {
            game.pointerDragged(x, y);
        }
        game.tick();
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
