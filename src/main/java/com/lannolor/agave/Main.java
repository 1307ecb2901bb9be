/*
 * A MIDlet base that hands lifecycle calls to one game canvas and stores launch settings as public
 * fields. On the first startApp it runs initGame, and a canvas that initGame registers through
 * setGame becomes the displayed view and the game field. Later startApp calls only show that
 * canvas again. After either case startApp starts the canvas loop. pauseApp forwards to the canvas
 * pause hook, and destroyApp stops the loop. The setters only store their values for the game to
 * read.
 */
package com.lannolor.agave;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base class: calls initGame() once, shows the game canvas and keeps the settings the
 * game gives it.
 */
public abstract class Main extends MIDlet {

    /**
     * Set by the constructor and read through getInstance, for example by Engine.quit and
     * Engine.platformRequest; it is null until a subclass is constructed.
     */
    private static Main instance;

    /** Pairs {10 + digit, key code} that also act as that digit. */
    static int[][] menuShortcuts;

    private Engine game;
    /**
     * startApp also runs when the MIDlet resumes, so this flag makes sure initGame runs only on
     * the first call.
     */
    private boolean started;

    public int imageType, gameFlags;
    public boolean iconed, taptana, networkRegistered, copyright, startSound, secondWatermark;
    public boolean debugMode, languageMenu, billings, scorer;
    public long billingId;

    protected Main() {
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    protected abstract void initGame();

    protected void startApp() {
        if (!started) {
            started = true;
            initGame();
        } else if (game != null) {
            // On resume another displayable may be current, so the game canvas is made current
            // again.
            setView(game);
        }
        if (game != null) {
            // Engine.start does nothing while a loop thread exists, so repeated startApp calls do
            // not start a second loop; after stop it starts a new thread.
            game.start();
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }

    /** Shows the game canvas, which is then loaded; the loop starts when the MIDlet runs. */
    public final void setGame(Engine canvas, int flags) throws ClassNotFoundException {
        game = canvas;
        gameFlags = flags;
        setView(canvas);
        // The canvas is only shown and marked loaded here; its loop starts later, when startApp
        // calls game.start.
        canvas.setLoaded(true);
    }

    public final void setView(Displayable view) {
        Display.getDisplay(this).setCurrent(view);
    }

    public final Displayable getMainView() {
        return game;
    }

    public final void setImageType(int type) {
        imageType = type;
    }

    public final void setIconed(boolean value) {
        iconed = value;
    }

    public final void setTaptana(boolean value) {
        taptana = value;
    }

    public final void registerForNetwork() {
        networkRegistered = true;
    }

    public final void addCopyright(boolean value) {
        copyright = value;
    }

    public final void setStartSound(boolean value) {
        startSound = value;
    }

    public final void setSecondWatermark(boolean value) {
        secondWatermark = value;
    }

    public final void setDebugMode(boolean value) {
        debugMode = value;
    }

    public final void setLanguageMenu(boolean value) {
        languageMenu = value;
    }

    public final void setBillings(boolean value, long id) {
        billings = value;
        billingId = id;
    }

    public final void setScorer(boolean value) {
        scorer = value;
    }

    public final void setMenuShortcut(int[][] shortcuts) {
        // Engine.toEngineKey reads these pairs: the pair {12, -10} makes key code -10 arrive as
        // KEY_NUM0 + 12 - 10, which is KEY_NUM2.
        menuShortcuts = shortcuts;
    }
}
