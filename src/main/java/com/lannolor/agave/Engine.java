package com.lannolor.agave;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The engine canvas: the game loop, the state machine, the sprite table, texts and languages,
 * the menu tree and the key codes the game reads. The game's canvas extends it.
 */
public abstract class Engine extends Canvas implements Runnable {

    /** Game area and full canvas metrics. */
    public static int screenWidth, screenHeight, centerX, centerY;
    public static int fullWidth, fullHeight, fullCenterX;

    /** Texts of the current language, by index. */
    public static String[] texts = new String[0];

    /** Current language id. */
    public static int language;

    /** The soft-key icons; the frame is the key type. */
    public static Sprite softKeys;

    /** Ticks since the start. */
    public static long frameCounter;

    private static Engine instance;

    private static String[] spriteNames = new String[0];
    private static int[][] spriteSizes = new int[0][];
    private static int[][] spriteSequences = new int[0][];
    private static String resourcePath = "";
    private static final Hashtable images = new Hashtable();

    private static int loadProgress;
    private static boolean loaded;
    private static boolean loading;
    private static Thread painter;

    private static int state, subState = -1, lastState = -1, previousSubState = -1;
    private static int nextState = -1, mode = 1;
    private static int[] pending;
    private static boolean paused;
    private static int initPhase;

    private static final Vector languages = new Vector();
    private static final Hashtable languageFonts = new Hashtable();
    private static int[] defaultFontSprites = new int[0];

    private static final Hashtable menus = new Hashtable();
    private static final Hashtable parents = new Hashtable();
    private static final Hashtable clearedSelections = new Hashtable();

    private static final Vector keyQueue = new Vector();
    private Thread loop;
    private volatile boolean running;

    /** Engine key codes read by the game. */
    public static final int KEY_UP = 85, KEY_RIGHT = 86, KEY_DOWN = 87, KEY_LEFT = 88;
    public static final int KEY_SOFT_LEFT = 89, KEY_SOFT_RIGHT = 90, KEY_FIRE = 91, KEY_CLEAR = 95;

    protected Engine(int initialState) {
        instance = this;
        // A new canvas starts from a clean engine: no state history, languages or menus.
        state = initialState;
        subState = lastState = previousSubState = nextState = -1;
        mode = 1;
        pending = null;
        loaded = paused = false;
        languages.removeAllElements();
        menus.clear();
        parents.clear();
        clearedSelections.clear();
        keyQueue.removeAllElements();
        setFullScreenMode(true);
        fullWidth = getWidth();
        fullHeight = getHeight();
        fullCenterX = fullWidth / 2;
        screenWidth = fullWidth;
        screenHeight = fullHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    // ---- hooks the game implements ----

    public abstract void keyEvent(int key, int type);

    protected abstract void update();

    public abstract void paintScreen(Graphics graphics);

    public abstract void onStateChange(int state, int param, int phase);

    public abstract String getItemTitle(int itemId);

    /** Called when the canvas is hidden. */
    public void pause() {
    }

    // ---- loop ----

    /** Starts the game loop; the MIDlet calls it once the canvas is shown. */
    public final void start() {
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Stops the game loop. */
    public final void stop() {
        running = false;
        loop = null;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long rest = 50 - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One engine tick: pending transitions, queued keys, then the game's update unless paused.
     */
    public final void tick() {
        runTransitions();
        while (!keyQueue.isEmpty()) {
            int[] event = (int[]) keyQueue.elementAt(0);
            keyQueue.removeElementAt(0);
            if (event.length == 3) {
                pointerEvent(event[0], event[1], event[2]);
            } else {
                keyEvent(event[0], event[1]);
            }
            runTransitions();
        }
        frameCounter++;
        if (!paused) {
            update();
        }
        runTransitions();
    }

    protected final void paint(Graphics graphics) {
        if (loading) {
            painter = Thread.currentThread();
        }
        try {
            paintScreen(graphics);
        } finally {
            painter = null;
        }
    }

    protected void setPaused(boolean paused) {
        Engine.paused = paused;
    }

    /** Pauses the game when its canvas is hidden; a canvas that was replaced has nothing to pause. */
    protected void hideNotify() {
        if (instance == this) {
            pause();
        }
    }

    // ---- keys ----

    /** Queues a key event of type 0 press, 1 release or 2 repeat. */
    public final void postKey(int key, int type) {
        keyQueue.addElement(new int[] {key, type});
    }

    protected final void keyPressed(int keyCode) {
        postKey(toEngineKey(keyCode), 0);
    }

    protected final void keyReleased(int keyCode) {
        postKey(toEngineKey(keyCode), 1);
    }

    protected final void keyRepeated(int keyCode) {
        postKey(toEngineKey(keyCode), 2);
    }

    /** Turns a device key code into the engine code the game reads. */
    public final int toEngineKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode;
        }
        int[][] shortcuts = Main.menuShortcuts;
        for (int i = 0; shortcuts != null && i < shortcuts.length; i++) {
            if (shortcuts[i][1] == keyCode) {
                return KEY_NUM0 + shortcuts[i][0] - 10;
            }
        }
        switch (keyCode) {
            case -6: case -21: return KEY_SOFT_LEFT;
            case -7: case -22: return KEY_SOFT_RIGHT;
            case -8: return KEY_CLEAR;
            default: break;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return keyCode;
        }
        switch (action) {
            case UP: return KEY_UP;
            case RIGHT: return KEY_RIGHT;
            case DOWN: return KEY_DOWN;
            case LEFT: return KEY_LEFT;
            case FIRE: return KEY_FIRE;
            default: return keyCode;
        }
    }

    /**
     * A pointer event, queued with the keys: type 0 press, 1 release, 2 drag. The game may take it.
     */
    public void pointerEvent(int x, int y, int type) {
    }

    protected void pointerPressed(int x, int y) {
        keyQueue.addElement(new int[] {x, y, 0});
    }

    protected void pointerDragged(int x, int y) {
        keyQueue.addElement(new int[] {x, y, 2});
    }

    protected void pointerReleased(int x, int y) {
        keyQueue.addElement(new int[] {x, y, 1});
    }

    // ---- state machine ----

    /**
     * Asks for a move to a state and sub-state (-1 for none); it runs before the next update.
     * param reaches every onStateChange call; withLoading shows the loading screen (state 0).
     */
    public static void changeState(int newState, int newSubState, int param, boolean withLoading) {
        pending = new int[] {newState, newSubState, param, withLoading ? 1 : 0};
        nextState = newSubState != -1 ? newSubState : newState;
    }

    private void runTransitions() {
        while (pending != null) {
            int[] move = pending;
            pending = null;
            nextState = move[1] != -1 ? move[1] : move[0];
            if (move[3] == 1) {
                loadProgress = 0;
                loading = true;
                repaint();
                serviceRepaints();
            }
            try {
                int oldState = state, oldSubState = subState;
                if (oldSubState != -1) {
                    onStateChange(oldSubState, move[2], 1);
                }
                if (move[0] != oldState) {
                    onStateChange(oldState, move[2], 1);
                }
                lastState = oldState;
                previousSubState = oldSubState;
                state = move[0];
                subState = move[1];
                if (move[0] != oldState) {
                    onStateChange(move[0], move[2], 0);
                }
                if (move[1] != -1) {
                    onStateChange(move[1], move[2], 0);
                }
            } finally {
                loading = false;
            }
        }
    }

    /** The state; 0 to the painter while a loading transition runs. */
    public static int getState() {
        return loading && Thread.currentThread() == painter ? 0 : state;
    }

    public static int getSubState() {
        return subState;
    }

    /** The target of the last move asked for: its sub-state, or its state when it has none. */
    public static int getNextState() {
        return nextState;
    }

    public static int getLastState() {
        return lastState;
    }

    public static int getPreviousSubState() {
        return previousSubState;
    }

    public static int getMode() {
        return mode;
    }

    /** Leaves the current mode and enters another; modes get onStateChange calls too. */
    public final void setMode(int newMode, int param) {
        if (newMode != mode) {
            onStateChange(mode, param, 1);
            mode = newMode;
            onStateChange(mode, param, 0);
        }
    }

    public final void resumeGame() {
        setMode(1, -1);
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void setLoaded(boolean loaded) {
        Engine.loaded = loaded;
    }

    public final void setInitPhase(int phase) {
        initPhase = phase;
    }

    public static void addProgress(int percent) {
        loadProgress += percent;
        if (loading && instance != null) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    public static int getLoadProgress() {
        return loadProgress;
    }

    public final void quit() {
        stop();
        Main.getInstance().notifyDestroyed();
    }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return Main.getInstance().platformRequest(url);
    }

    // ---- sprites ----

    public final void setSpriteData(String[] names, int[][] sizes, int[][] sequences, int[] flags) {
        spriteNames = names;
        spriteSizes = sizes;
        spriteSequences = sequences;
    }

    public final void setResourcePath(String path) {
        resourcePath = path;
    }

    /** Loads a resource image, or null when it is missing. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + resourcePath + "/" + name);
        } catch (Exception e) {
            System.out.println("missing image " + name);
            return null;
        }
    }

    /** The image of a sprite, kept until the sprite is released. */
    public static Image getSpriteImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = loadImage(spriteNames[id] + ".png");
            if (image == null) {
                image = Image.createImage(spriteSizes[id][0], spriteSizes[id][1]);
            }
            images.put(key, image);
        }
        return image;
    }

    /** A new Sprite of the sprite id, with its frame size. */
    public static Sprite createSprite(int id) {
        Sprite sprite = new Sprite(getSpriteImage(id), spriteSizes[id][0], spriteSizes[id][1]);
        if (id < spriteSequences.length && spriteSequences[id] != null) {
            sprite.setFrameSequence(spriteSequences[id]);
        }
        return sprite;
    }

    /** Drops the cached image; sprites made from it keep working. */
    public static void releaseSprite(int id) {
        images.remove(new Integer(id));
    }

    public static Sprite createSoftKeys(int id) {
        return createSprite(id);
    }

    /** True when (x, y) falls on a soft-key corner: the bottom-left or bottom-right soft-key area. */
    public static boolean hitsSoftKey(int x, int y) {
        if (softKeys == null || y < screenHeight - softKeys.getHeight()) {
            return false;
        }
        return x < softKeys.getWidth() || x >= screenWidth - softKeys.getWidth();
    }

    // ---- languages and texts ----

    public final void setDefaultFontSprites(int[] spriteIds) {
        defaultFontSprites = spriteIds;
    }

    public final void addLanguage(int id) {
        languages.addElement(new Integer(id));
    }

    public final void setLanguageFont(int id, int[] spriteIds) {
        languageFonts.put(new Integer(id), spriteIds);
    }

    /** Ends the registration; a language that is not registered falls back to the first. */
    public final void finishLanguages() {
        if (!languages.isEmpty() && !languages.contains(new Integer(language))) {
            language = languageAt(0);
        }
    }

    public static int getLanguage() {
        return language;
    }

    public final int languageAt(int row) {
        return ((Integer) languages.elementAt(row)).intValue();
    }

    /** Native names of the registered languages, in menu order. */
    public final String[] getLanguageNames() {
        String[] names = new String[languages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = LANGUAGE_NAMES[languageAt(i)];
        }
        return names;
    }

    private static final String[] LANGUAGE_NAMES = {"Polski", "Deutsch", "", "", "Italiano",
        "Espa\u00f1ol", "", "English", "\u0639\u0631\u0628\u064a", "Fran\u00e7ais", "",
        "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "", "", "Portugu\u00eas"};

    private static final String[] LANGUAGE_CODES = {"pl", "de", "", "", "it", "es", "", "en",
        "ar", "fr", "", "ru", "", "", "pt"};

    /** The language code, which also names the language's bitmap font. */
    public final String getFontName(int languageId) {
        return LANGUAGE_CODES[languageId];
    }

    private int[] fontSprites() {
        int[] ids = (int[]) languageFonts.get(new Integer(language));
        return ids != null ? ids : defaultFontSprites;
    }

    /** The image of font sprite i of the current language. */
    public final Image getFontImage(int i) {
        return getSpriteImage(fontSprites()[i]);
    }

    /** The glyph widths of font sprite i of the current language, one per frame. */
    public final int[] getFontWidths(int i) {
        int id = fontSprites()[i];
        int[] widths = new int[getSpriteImage(id).getWidth() / spriteSizes[id][0]];
        for (int w = 0; w < widths.length; w++) {
            widths[w] = spriteSizes[id][0];
        }
        return widths;
    }

    /** Loads the texts of the current language from path/lang_CODE.txt, English when it has none. */
    public final void loadTexts(String path, ResourceLoader loader) {
        InputStream in = loader.open("/" + path + "/lang_" + getFontName(language) + ".txt");
        if (in == null) {
            in = loader.open("/" + path + "/lang_en.txt");
        }
        texts = readTexts(in);
    }

    /** Switches to the language of a row of the language list and loads its texts. */
    public final void loadLanguageTexts(int row, String path, ResourceLoader loader) {
        language = languageAt(row);
        loadTexts(path, loader);
    }

    /** Reads lines "index TAB text" into an array as long as the largest index. */
    public static String[] readTexts(InputStream in) {
        Vector lines = new Vector();
        int size = 0;
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = reader.read(); ; c = reader.read()) {
                if (c == '\n' || c == -1) {
                    String text = line.toString();
                    int tab = text.indexOf('\t');
                    if (tab > 0) {
                        int index = Integer.parseInt(text.substring(0, tab).trim());
                        lines.addElement(new Object[] {new Integer(index), text.substring(tab + 1)});
                        size = Math.max(size, index + 1);
                    }
                    line.setLength(0);
                    if (c == -1) {
                        break;
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = "";
        }
        for (int i = 0; i < lines.size(); i++) {
            Object[] entry = (Object[]) lines.elementAt(i);
            result[((Integer) entry[0]).intValue()] = (String) entry[1];
        }
        return result;
    }

    /** Replaces every occurrence of token in text with value. */
    public static String replace(String text, String token, String value) {
        StringBuffer result = new StringBuffer();
        int from = 0;
        for (int at = text.indexOf(token); at >= 0; at = text.indexOf(token, from)) {
            result.append(text.substring(from, at)).append(value);
            from = at + token.length();
        }
        return result.append(text.substring(from)).toString();
    }

    // ---- menu tree ----

    private static Vector menu(int menuId) {
        Integer key = new Integer(menuId);
        Vector items = (Vector) menus.get(key);
        if (items == null) {
            items = new Vector();
            menus.put(key, items);
        }
        return items;
    }

    public final void defineMenu(int menuId, int[] items) {
        menu(menuId).removeAllElements();
        for (int i = 0; i < items.length; i++) {
            setMenuItem(menuId, items[i], -1);
        }
    }

    /** Adds an item to a menu at a position, or at the end for -1. */
    public final void setMenuItem(int menuId, int itemId, int position) {
        Vector items = menu(menuId);
        Integer item = new Integer(itemId);
        items.removeElement(item);
        if (position < 0 || position > items.size()) {
            items.addElement(item);
        } else {
            items.insertElementAt(item, position);
        }
        parents.put(item, new Integer(menuId));
    }

    /** The labels of a menu's items. */
    public String[] getMenuTexts(int menuId) {
        Vector items = menu(menuId);
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getItemTitle(((Integer) items.elementAt(i)).intValue());
        }
        return labels;
    }

    public final int getItemId(int menuId, int row) {
        Vector items = (Vector) menus.get(new Integer(menuId));
        if (items == null || row < 0 || row >= items.size()) {
            return -1;
        }
        return ((Integer) items.elementAt(row)).intValue();
    }

    public final int getParentMenu(int id) {
        Integer parent = (Integer) parents.get(new Integer(id));
        return parent == null ? -1 : parent.intValue();
    }

    /** The row of an item in its parent menu, so that going back highlights it. */
    public final int getSavedSelection(int id) {
        if (clearedSelections.remove(new Integer(id)) != null) {
            return 0;
        }
        int parent = getParentMenu(id);
        return parent == -1 ? 0 : Math.max(0, menu(parent).indexOf(new Integer(id)));
    }

    /** Forgets the remembered row of an item once. */
    public final void clearSelection(int id) {
        clearedSelections.put(new Integer(id), Boolean.TRUE);
    }

    // ---- drawing ----

    public static void drawText(Graphics graphics, String text, int x, int y, int anchor, Font font) {
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Fills a band with a gradient from colorA to colorB, top to bottom when vertical, else left
     * to right. The callers pass the band's length as both step counts.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int w, int h, int colorA, int colorB,
            int stepA, int stepB, boolean vertical) {
        int steps = Math.max(1, vertical ? Math.min(h, stepA) : Math.min(w, stepB));
        for (int i = 0; i < steps; i++) {
            int r = ((colorA >> 16) & 0xff) + (((colorB >> 16) & 0xff) - ((colorA >> 16) & 0xff)) * i / steps;
            int g = ((colorA >> 8) & 0xff) + (((colorB >> 8) & 0xff) - ((colorA >> 8) & 0xff)) * i / steps;
            int b = (colorA & 0xff) + ((colorB & 0xff) - (colorA & 0xff)) * i / steps;
            graphics.setColor(r, g, b);
            if (vertical) {
                graphics.fillRect(x, y + i, w, 1);
            } else {
                graphics.fillRect(x + i, y, 1, h);
            }
        }
    }
}
