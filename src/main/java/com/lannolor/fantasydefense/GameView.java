/*
 * Runs the game as a state machine on top of the Engine canvas. update() moves the timed states
 * along, keyEvent() and pointerEvent() route input by the current state and sub-state,
 * onStateChange() builds resources when a state or sub-state is entered (phase 0) and releases
 * them when it is left (phase 1), and paintScreen() draws whatever is current. The constructor
 * registers the languages and reads the record store. Entering state 12 creates the stats service,
 * the sound player and the loading screen; leaving it writes first-run defaults, builds the menu
 * tree, and creates and loads the screen objects. One MessageBox, menu, is shared by the menu
 * sub-states and by the battle pause prompt, and savedSelection and statusText carry its row and
 * title between visits. The stats service calls back the show methods, which set statsMode and the
 * content that paintStats() and the state 26 and 73 key handlers then read.
 */
package com.lannolor.fantasydefense;

import com.lannolor.agave.AdapterFactory;
import com.lannolor.agave.Engine;
import com.lannolor.agave.PlatformAdapter;
import com.lannolor.agave.RecordStorage;
import com.lannolor.agave.ResourceLoader;
import com.lannolor.agave.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Banner;
import unnamed.Codec;
import unnamed.Component;
import unnamed.Config;
import unnamed.Controllable;
import unnamed.InfoScreen;
import unnamed.ItemInfo;
import unnamed.Label;
import unnamed.ListSorter;
import unnamed.MessageBox;
import unnamed.ObserverView;
import unnamed.PhoneScreen;
import unnamed.Prefs;
import unnamed.Registry;
import unnamed.Row;
import unnamed.ScreenHost;
import unnamed.ScreenManager;
import unnamed.Session;
import unnamed.ShopScreen;
import unnamed.SoundListener;
import unnamed.StageOption;
import unnamed.GameCore;
import unnamed.DefenseScreen;
import unnamed.Stats;
import unnamed.StatsListener;
import unnamed.TextStyle;
import unnamed.TowerScreen;
import unnamed.Tracker;
import unnamed.UpgradeScreen;
import unnamed.Upgrades;

/**
 * Main game canvas: loading screen, menus, online stats screens and the battle.
 */
public final class GameView
        extends Engine
		implements Controllable, ObserverView, SoundListener, CommandListener, ScreenHost, StatsListener {

    /**
     * Game version
     */
    public static String VERSION = "1.0.0";

    /**
     * The message box to display the menu.
     */
    private MessageBox menu;

    /**
     * The banner shown while loading.
     */
    private Banner banner;
    /**
     * Menu selection restored when a menu is reopened.
     */
    private int savedSelection;

    /**
     * The default font.
     */
    public static Font defaultFont;
    /**
     * Stores the height of the default font.
     */
    public static int fontHeight;

    /**
     * The text style used by the app.
     */
    private TextStyle textStyle;

    /**
     * Two SpriteTextPainter instances are kept as globals. The constructor gives only sharedCache
     * a sprite (id 226), so spriteCache starts without one here.
     */
    public static SpriteTextPainter spriteCache;
    public static SpriteTextPainter sharedCache;

    /**
     * Colors used in the game.
     */
    public static int colorDarkBrown = -11454975;
    public static int colorLightYellow = -42;
    public static int colorCream = -330561;
    public static int colorBeige = -2173794;
    public static int colorOrange = -1210847;
    public static int colorBlue = -13522714;
    public static int colorKhaki = -3621766;
    public static int colorDarkOrange = -2201570;
    public static int colorBrown = -7388160;
    /**
     * These three private backgrounds fill the battle screen before it paints.
     * BattleScreen.themeIndex 15 picks the olive one, 16 the teal one, and any other theme the
     * plum one.
     */
    private static int oliveBackground = -4732928;
    private static int tealBackground = -9318975;
    private static int plumBackground = -11520434;
    public static int colorAmber = -33280;
    public static int colorPink = -27744;
    public static int colorRed = -54717;

    /**
     * The battle screen.
     */
    private Drawable battleScreen;
    /**
     * 0 for the level campaign, 1 for the bonus mode.
     */
    private int gameMode;
    /**
     * Stores the level to be played.
     */
    private int levelIndex;
    /**
     * Stores the chosen difficulty.
     */
    private int difficulty;
    /**
     * Stores an image for the SPLASH screen.
     */
    private Sprite splashSprite;
    /**
     * Set once the logo has been shown for 2.5 seconds, when the one-second cover phase runs.
     */
    private boolean splashCovering;
    /**
     * Time at which the current splash phase started.
     */
    private long splashStart;
    /**
     * Precentage used by the splash screen.
     */
    private int splashPercent;
    /**
     * Counter used by the title screen to make the text blink.
     */
    private int blinkCounter;
    /**
     * Flipped every five updates while state 16 runs. paintScreen draws the title prompt in one
     * colour when it is true and in the other when it is false.
     */
    private boolean blinkOn;

    /**
     * Volume handed to the sound player when state 12 is entered and the player is created; this
     * class reads it only at that point.
     */
    public static int soundVolume;
    /**
     * Number of languages registered.
     */
    private static int languageCount;

    /**
     * Stores the tracks of the midi files.
     */
    private static String[] midiFiles = {"com/lannolor/fantasydefense/menum.mid",
    	"com/lannolor/fantasydefense/game1m.mid",
    	"com/lannolor/fantasydefense/game2m.mid",
    	"com/lannolor/fantasydefense/game3m.mid"};
    /**
     * Text for the prompt screens of state 14 and for the state 21 message. Entering sub-states
     * 81, 82 and 83 sets it, and onRequestResult sets it before opening state 21.
     */
    private String promptText;
    /**
     * Menu area geometry, filled when state 12 is left. marginX is a twelfth of the screen width,
     * menuTop is 4/25 of the height, and menuBottom sits 8/5 of menuTop above the bottom edge. On
     * a 240x320 screen this gives marginX 20, menuTop 51 and menuBottom 320 - 81 = 239.
     */
    private static int marginX;
    private static int menuTop;
    private static int menuBottom;
    /**
     * True when the record store was empty at start-up. It sends state 12's update step to the
     * language choice, and it makes the exit from state 12 write the default records.
     */
    private boolean firstRun;
    /**
     * The adapter handles the differences in the MIDP versions.
     */
    private PlatformAdapter adapter;
    /**
     * Handles the sounds used in the game.
     */
    private static SoundPlayer soundPlayer;
    /**
     * Stores high score and game settings.
     */
    private RecordStorage recordStore;
    /**
     * Loader from the platform adapter, used for the texts, the text style, the preferences and
     * the MIDI files.
     */
    private ResourceLoader resourceLoader;
    /**
     * The chosen type of the in game music.
     */
    private int musicTrack;
    /**
     * Random number generator
     */
    public static Random random;
    /**
     * Holds references to stats and their data.
     */
    private Stats stats;
    /**
     * Stores the stage options of the current stats screen.
     */
    private StageOption[] stageOptions;
    /**
     * Shows if a message box is being displayed.
     */
    private boolean messageShown;
    /**
     * The stats message box.
     */
    private MessageBox statsMessageBox;
    /**
     * The stats content box.
     */
    private MessageBox statsContent;
    /**
     * Width of the stats content boxes, fixed on entering state 26. The show methods that fill
     * statsContent size it with this width.
     */
    private int contentWidth;
    /**
     * Header of the current stats screen, wrapped to lines that leave room for the title bar
     * sprite plus 5 pixels. It is null when no header was given.
     */
    private String[] headerLines;
    /**
     * Per-icon flags from showIconChoice. A true entry gets the marker sprite in the bottom-right
     * corner of its cell.
     */
    private boolean[] markers;
    private Sprite markerSprite;
    /**
     * Full and half-brightness copies of the choice icons, in the same order and of the same
     * length. paintStats draws the full copy only for the selected cell.
     */
    private Image[] icons;
    private Image[] dimmedIcons;
    /**
     * Image decoded from the showMessage data and drawn centred above the text. The screen-level
     * show methods clear it first.
     */
    private Image cornerImage;
    private Sprite titleBarSprite;
    private Sprite buttonSprite;
    private Banner progressBanner;
    private String[] iconLabels;
    /**
     * Count mirrored in record 60. It is read when state 12 is left and written back on every
     * change through resetSavedCount and incrementSavedCount.
     */
    private int savedCount;
    private Form form;
    private TextField firstField;
    private TextField thirdField;
    private TextField secondField;
    private TextField phoneField;
    private ChoiceGroup optionChoice;
    /**
     * Keys under which form values are sent to the stats service, in field order. showForm takes
     * them from its caller, and showPhoneInput stores a single key.
     */
    private String[] formKeys;
    /**
     * Icon grid size of the stats choice screen. Rows are rounded up, so a partial last row
     * counts.
     */
    private int columns;
    private int rows;
    private int cellWidth;
    private int cellHeight;
    /**
     * Index of the highlighted icon in the grid. The key handlers keep it between 0 and
     * icons.length - 1.
     */
    private int selectedIcon;
    private int contentTop;
    private int contentHeight;
    private int footerHeight;
    /**
     * Selects what paintStats draws and how keys act in states 26 and 73. The values are 0 icon
     * grid, 1 list, 3 native form, 4 message, 5 ranking, 6 phone input and 7 progress banner, each
     * set by the matching show method. The handlers also test mode 2, a list whose rows toggle a
     * check.
     */
    private int statsMode;
    /**
     * One flag per choice. The confirm keys mark the chosen entry (or toggle it in mode 2) and
     * send the whole array. It is null for the message, ranking, phone and form screens.
     */
    private boolean[] selections;
    /**
     * Maps an icon id from showIconChoice to a sprite index, whose file name comes from
     * SpriteData.spriteNames. With twelve entries, icon ids must lie in 0 to 11.
     */
    private int[] iconSpriteIds = {68, 69, 71, 66, 67, 64, 70, 72, 75, 73, 74, 65};
    private Sprite menuLeftSprite;
    private Sprite menuRightSprite;
    private Sprite menuCenterSprite;
    private Sprite menuTopSprite;
    private Sprite menuBaseSprite;
    private Sprite menuRightDecor;
    private Sprite menuLeftDecor;
    private Sprite logoSprite;
    private Sprite arrowSprite;
    /**
     * Stores the title shown above the menu.
     */
    private String statusText;
    private BitmapFont bitmapFont;
    /**
     * Horizontal swing of the selection arrows. animateArrow moves it, and arrowStep holds the
     * current direction.
     */
    private int arrowOffset = 0;
    private int arrowStep = 1;
    /**
     * Level list screen, public and static so other classes can reach it. It drives sub-states 204
     * and 261 and supplies the level chosen for the campaign battle.
     */
    public static UpgradeScreen levelList;
    private TowerScreen towerScreen;
    private ShopScreen shopScreen;

    //game logic
    private GameCore saveManager;
    /**
     * Shared by the battle screen as its input handler and by the level and tower screens. The
     * pause key is ignored while it is active.
     */
    private Controller tutorial;
    private DefenseScreen dailyBonusScreen;
    private InfoScreen infoScreen;
    private Session session;
    /**
     * Tracker whose fields record50 to record56 and record61 mirror the store records of the same
     * numbers. resetProgress zeroes both copies.
     */
    public static Tracker statsHolder;
    /** Awards of the running battle and their notices; BattleScreen ticks and paints it. */
    public static Economy economy = new Economy();
    /**
     * Reward line and level title for sub-state 251, built on entry and drawn by paintScreen.
     */
    private String goldText;
    private String levelTitle;
    //sprites
    private Sprite titleScreenSprite;
    /**
     * Loading screen sprites and progress bar geometry. They are computed once when state 12 is
     * entered and drawn by the state 0 branch of paintScreen.
     */
    private Sprite loadingLogo;
    private Sprite loadingLeftAnim;
    private Sprite loadingRightAnim;
    private Sprite progressFill;
    private Sprite progressFrame;
    private int barWidth;
    private int barLeft;
    private int barRight;
    private int barTop;
    private int barGap;
    private int fillStart;
    private int fillTop;
    private int fillCount;
    /**
     * Top and bottom divider lines of sub-state 205. The three option boxes are centred between
     * them.
     */
    private int stageLineTop;
    private int stageLineBottom;
    private Sprite topOptionSprite;
    private Sprite middleOptionSprite;
    private Sprite bottomOptionSprite;
    /**
     * Visible size of an option box. It is the option sprite's inner area, a fixed fraction of the
     * full sprite, and it also serves as the clip when the sprite is painted.
     */
    private int optionWidth;
    private int optionHeight;
    private int optionGap;
    private int optionLeft;
    private int optionTop;
    /**
     * Icon drawn beside each cost in the campaign rows of sub-state 251.
     */
    private Sprite costIcon;
    /**
     * Message box for the popup sub-states, the state 21 message and the mode 22 screen. Each of
     * them re-sizes and positions it when it opens or paints.
     */
    private MessageBox popupBox;
    private PhoneScreen phoneScreen;
    /**
     * Panel frame whose body area places the popup boxes, the bonus stage choice and the level
     * reward screen. Its sprites are loaded on entering those sub-states and released on leaving
     * them.
     */
    private ProgressBar panel;
    private Sprite headerSprite;
    private Sprite coinSprite;
    /**
     * The two divider lines that frame the level title on sub-state 251, and the title's y. They
     * are set on entry.
     */
    private int lineTop;
    private int lineBottom;
    private int titleY;
    private static boolean loadingScreenReady;
    /**
     * Items from the stats service, sorted and kept when data arrives in state 26; getItemInfos
     * hands them out.
     */
    private ItemInfo[] itemInfos;
    
    static {
        int[] trackOrder = {0, 1};
        // Shared generator. loadBattle uses it to pick battle music track 1, 2 or 3.
        random = new Random();
        loadingScreenReady = false;
    }
    
    /**
     * Constructor
     */
    public GameView () {
        super(11);
        // The sprite tables must be set before any createSprite call, because sprite ids index
        // them. loadBattle and showIconChoice also build file names from SpriteData.spriteNames
        // directly.
        setSpriteData(SpriteData.spriteNames, SpriteData.spriteSizes, SpriteData.spriteSequences, SpriteData.spriteFlags);
        setResourcePath("com/lannolor/fantasydefense");
        promptText = new String();
        // -1 means no track has been chosen yet. Entering a battle, leaving a battle and leaving
        // the stats screens each set a real index into midiFiles.
        musicTrack = -1;
        //get an adapter instance
        adapter = AdapterFactory.getAdapter();
        resourceLoader = adapter.getResourceLoader();
        TextStyle.init(resourceLoader);
        Prefs.init(resourceLoader);

        //get saved records
        recordStore = adapter.openRecordStore("RMS_FTD");

        // An empty store marks a first run: language 7 is used, and the defaults are written when
        // state 12 is left. Otherwise record 0 holds the language id that saveLanguage wrote.
        if (recordStore.isEmpty()) {
            firstRun = true;
            language = 7;
        } else {
            firstRun = false;
            language = recordStore.readInt(0);
        }

        //register the languages and their font sprites
        languageCount = 0;
        // Each addLanguage call is preceded by an increment, so languageCount ends at 9. A count
        // above one enables the language menu (item 47 and state 13). The default font uses sprite
        // 181, the same sprite as languages 7, 8, 11 and 14.
        setDefaultFontSprites(new int[]{181});
        languageCount++;
        addLanguage(7);
        setLanguageFont(7, new int[]{181});
        languageCount++;
        addLanguage(1);
        setLanguageFont(1, new int[]{218});
        languageCount++;
        addLanguage(9);
        setLanguageFont(9, new int[]{190});
        languageCount++;
        addLanguage(5);
        setLanguageFont(5, new int[]{207});
        languageCount++;
        addLanguage(4);
        setLanguageFont(4, new int[]{203});
        languageCount++;
        addLanguage(8);
        setLanguageFont(8, new int[]{181});
        languageCount++;
        addLanguage(11);
        setLanguageFont(11, new int[]{181});
        languageCount++;
        addLanguage(0);
        setLanguageFont(0, new int[]{229});
        languageCount++;
        addLanguage(14);
        setLanguageFont(14, new int[]{181});
        finishLanguages();

        // Fills the shared texts array, which every texts[n] lookup in this class reads, for the
        // language chosen above.
        loadTexts("com/lannolor/fantasydefense", resourceLoader);
        // Soft key sprite. The paint code draws its frames 0, 1 and 2 at the bottom corners.
        softKeys = Engine.createSoftKeys(25);
		// Text style built from the first font image. setLanguage then gives it the same language
		// the texts were loaded for.
		textStyle = TextStyle.create(getFontImage(0), getFontWidths(0), -1);
        textStyle.setLanguage(language);
        spriteCache = new SpriteTextPainter();
        sharedCache = new SpriteTextPainter();

        sharedCache.sprite = createSprite(226);
        // The system font from fontSpec is the default for message boxes and plain text. Its
        // height is cached for layout.
        int[] spec = fontSpec();
        defaultFont = Font.getFont(spec[0],
                                   spec[1],
                                   spec[2]);
        fontHeight = defaultFont.getHeight();
        setInitPhase(2);
        // Registering with Registry and GameCore comes last, once fonts, texts and the record
        // store exist. State 12 then relies on GameCore.getInstance().
        Registry.register(this);
        GameCore.init(this);
    }

    /**
     * Gives every Label in the row the same colour in slots 1 and 2. Other component types are
     * left alone, and a row without components is skipped.
     */
    public static void setRowColor(Row row, int color) {
        Component[] components;
        if ((components = row.getComponents()) != null) {
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof Label) {
                    Label label = (Label) components[i];
                    label.setColor(color, 1);
                    label.setColor(color, 2);
                }
            }
        }
    }

    /**
     * Scrolls the box so that the given row is visible.
     */
    public static void scrollToRow(int index, MessageBox box) {
        box.setPosition(box.getX(), box.getY());
        Row row = box.getRows()[index];
        // The row bottom plus the current scroll offset is compared with the box bottom. Example:
        // a box at y 50 and 100 high, with a row at y 130 and 30 high and offset 0, gives 160
        // against 150, so the box scrolls by 10. A row above the visible area causes no scroll.
        int rowBottom = row.getY() + row.getHeight() + box.getScrollOffset();
        int boxBottom = box.getY() + box.getHeight();
        if (rowBottom > boxBottom) {
            box.scroll(rowBottom - boxBottom);
        }
    }
    
    public final void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public final String getStatusText() {
        return statusText;
    }

    
    /**
     * Builds one Row per text with a BitmapLabel in the language's bitmap font, anchored at the
     * horizontal centre and baseline. Texts are upper-cased where usesUpperCaseMenu says so. It
     * needs menu and bitmapFont, which exist only after state 12 is left.
     */
    public final void setMenuLabels(String[] items) {
        Row[] rowArray = new Row[items.length];
        BitmapLabel[] labels = new BitmapLabel[items.length];
        for (int i = 0; i < rowArray.length; i++) {

            if (usesUpperCaseMenu()) {
                labels[i] = new BitmapLabel(items[i].toUpperCase(), bitmapFont, 100);
            } else {
                labels[i] = new BitmapLabel(items[i], bitmapFont, 100);
            }
            labels[i].setAnchor(Graphics.HCENTER | Graphics.BASELINE);
            rowArray[i] = new Row(menu.getWidth(), new Component[]{
                    labels[i]});
        }
        // Replaces the menu content, then sets the line spacing again from the current bitmap
        // font.
        menu.setRows(rowArray, 2);
        updateMenuOffset();
    }

    
    public final MessageBox getMenu() {
        return menu;
    }

    
    /**
     * Called after each change of menu content, and on entering state 13, so the spacing follows
     * the bitmap font's line height.
     */
    private void updateMenuOffset() {
        menu.setLineSpacing(menuOffset(bitmapFont));
    }

    
    /**
     * Unlike setMenuLabels, this fills the menu with plain items in the system font and textStyle,
     * coloured colorBrown in both slots. openMenu uses it for menus 34, 47, 61, 201 and 203.
     */
    public final void setMenuItems(String[] items) {
        menu.setItems(items, null, Label.FONT, defaultFont, textStyle, Graphics.HCENTER | Graphics.BASELINE);
        menu.setColors(colorBrown, colorBrown);
        updateMenuOffset();
    }

    
    /**
     * Checks if the current language draws its menu items in upper case.
     * @return true for German, Italian, Spanish, English, French and Portuguese
     */
    private static boolean usesUpperCaseMenu() {
        // Ids 0, 8 and 11, and any unlisted id, keep their original case.
        switch (getLanguage()) {
            case 1:
            case 4:
            case 5:
            case 7:
            case 9:
            case 14:
                return true;
            default:
                return false;
        }
    }

    /**
     * Switches to the language chosen in the menu and stores it.
     */
    private void applyLanguage() {
		// Texts are reloaded for the language at the selected row. Then the text style, record 0,
		// the bitmap font and the stats service are updated to match.
		loadLanguageTexts(menu.getSelectedId(), "com/lannolor/fantasydefense", resourceLoader);

        textStyle.setLanguage(language);
        saveLanguage();

        bitmapFont.loadLanguage(getFontName(getLanguage()));
        reportLanguage(languageAt(menu.getSelectedId()));
    }

    /**
     * Passes the chosen language to the stats service.
     * @param languageId
     */
    private void reportLanguage(int languageId) {
        // Translates this game's language ids into the stats service's own ids; an id without a
        // case sends nothing. Exceptions from the service are caught here, so a language change
        // never fails because of it.
        try {
            switch (languageId) {
                case 0:
                    stats.setLanguage(14);
                    break;
                case 1:
                    stats.setLanguage(2);
                    break;
                case 4:
                    stats.setLanguage(3);
                    break;
                case 5:
                    stats.setLanguage(4);
                    break;
                case 7:
                    stats.setLanguage(1);
                    break;
                case 8:
                    stats.setLanguage(5);
                    break;
                case 9:
                    stats.setLanguage(6);
                    break;
                case 11:
                    stats.setLanguage(13);
                    break;
                case 14:
                    stats.setLanguage(8);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Converts the sound status to text.
     * @param on
     * @return
     */
    private static String soundLabel(boolean on) {
        // Builds the sound menu label: texts[3], a space, then texts[16] when sound is on and
        // texts[17] when it is off. getItemTitle builds the same string inline for items 48 and
        // 64.
        return (new StringBuffer()
                .append(texts[3])
                .append(" ")
                .append(on ?
                        texts[16] :
                        texts[17])).toString();
    }

    /**
     * Does the scrolling for the menu arrows.
     * @param max
     */
    private void animateArrow(int max) {
        // Moves the offset one step and turns at the ends, so it swings between 0 and max. With
        // max 4 it runs 1, 2, 3, 4, 3, 2, 1, 0, 1 and on. The upper test runs first, so a max of 0
        // makes it swing between 0 and -1. Each call is one step, so the speed follows how often
        // the paint code calls it.
        arrowOffset += arrowStep;
        if (arrowOffset >= max) {
            arrowStep = -1;
        } else if (arrowOffset <= 0) {
            arrowStep = 1;
        }
    }

    
    public static int getMenuTop() {
        return menuTop;
    }

    
    public static int getMenuWidth() {
        // The menu width leaves marginX on each side: a 240-pixel screen with marginX 20 gives
        // 200.
        return screenWidth - (marginX << 1);
    }

    
    public static int getMenuHeight() {
        return menuBottom - menuTop;
    }

    
    /**
     * Resets the MessageBox highlight color.
     */
    public static void resetHighlightColor() {
        MessageBox.highlightColor = colorBrown;
    }

    
    /**
     * Resets the MesageBox selection color.
     */
    public static void resetSelectionColor() {
        MessageBox.highlightColor = colorBrown;
    }

    /**
     * Sub-state tests for state 17, used by keyEvent, update and paintScreen to route input and
     * drawing. 256 is the info screen, 208, 209, 35 and 135 are popups, 204 and 261 the level
     * list, 255 the daily bonus and 33 the shop.
     */
    private static boolean isInfoScreen() {
        if(getSubState() == 256) return true;
        return false;
    }
    private static boolean isPopupScreen() {
        if(getSubState() == 208 || getSubState() == 209 || getSubState() == 35 || getSubState() == 135) return true;
        return false;
    }
    private static boolean isLevelScreen() {
        if(getSubState() == 204 || getSubState() == 261) return true;
        return false;
    }
    private static boolean isDailyBonusScreen() {
        if(getSubState() == 255) return true;
        return false;
    }
    /**
     * Takes the id as a parameter, unlike the other tests. 217 and 239 to 246 are the ids that
     * onStateChange hands to the tower screen.
     */
    public static boolean isTowerScreen(int menuId)            {
        if(menuId == 217 || menuId == 239 || menuId == 240
                || menuId == 241 || menuId == 242
                || menuId == 243 || menuId == 244
                || menuId == 245 || menuId == 246 )return true;
        return false;
    }
    private static boolean isShopScreen() {
        if(getSubState() == 33) return true;
        return false;
    }
    
    public final RecordStorage getRecordStore() {
      return recordStore;
    }


    /**
     * Phase 0 opens the language list and puts the selection on the current language, scrolled
     * into view. Phase 1 keeps the row when leaving with param 2 and clears savedSelection
     * otherwise.
     */
    private void handleLanguageMenu(int menuId, int phase, int param) {
        switch (phase) {
            case 0:
                openMenu(menuId);

                menu.select(currentLanguageIndex());
                scrollToRow(currentLanguageIndex(), menu);
                return;

            case 1:
                if (param == 2) {
                    savedSelection = getSavedSelection(menuId);
                    return;
                }
                savedSelection = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Finds the current language's row by comparing each listed name with that language's own
     * name. When no name matches, row 0 is returned.
     */
    private int currentLanguageIndex() {
        String[] names = getLanguageNames();
        for(int i = 0;i<names.length;i++) {
            switch (getLanguage()) {
                case 0:
                {if(names[i].equals("Polski")) return i;}
                break;
                case 1:
                {if(names[i].equals("Deutsch")) return i;}
                break;
                case 4:
                {if(names[i].equals("Italiano")) return i;}
                break;
                case 5:
                {if(names[i].equals("Espa\u00f1ol")) return i;}
                break;
                case 7:
                {if(names[i].equals("English")) return i;}
                break;
                case 8:
                {if(names[i].equals("\u0639\u0631\u0628\u064a")) return i;}
                break;
                case 9:
                {if(names[i].equals("Fran\u00e7ais")) return i;}
                break;
                case 11:
                {if(names[i].equals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439")) return i;}
                break;
                case 14:
                {if(names[i].equals("Portugu\u00eas")) return i;}
                break;
                default: break;
            }
        }
        return 0;
    }
    /**
     * Coming from sub-states 251, 217 or 242, or from a battle (last state 18), keeps the list
     * where it is; after a battle won, the list moves one entry on. Any other arrival restores the
     * list's saved selection. initLayout runs in every case.
     */
    private static void openLevelSelect() {
        if (getPreviousSubState() != 251 && getPreviousSubState() != 217 && getLastState() != 18 && getPreviousSubState() != 242) {
            levelList.restoreSelection();
        } else if (getLastState() == 18 && BattleScreen.victory) {
            levelList.moveNext();
        }
        levelList.initLayout();
    }
    /**
     * The selected list entry becomes levelIndex, which the campaign battle starts from.
     */
    private void closeLevelSelect() {
        levelList.refresh();
        levelIndex = levelList.getSelectedIndex();
    }
    /**
     * The popup's title is set on both phases, and the panel is laid out only on entry. The text
     * and colours after the phase switch are set whatever the phase.
     */
    private void handlePopup(int menuId, int phase) {
        openMenu(menuId);
        switch (phase) {
            case 0: {
                panel.loadSprites();
                panel.centerOnScreen();
                // The box starts one bitmap line below the panel title and fills the rest of the
                // panel's four-segment body. Example: a body top of 40 and a line height of 16
                // give a title top of 44 and a box top of 60; with a body 200 high, the box is 180
                // high.
                int top = panelTextTop(panel) + bitmapFont.getLineHeight();
                int height = panel.getFourSegmentHeight() - (top - panel.getBodyTop());
                popupBox.setSize(ProgressBar.rightBound - ProgressBar.leftBound, height);
                // The box is as wide as the panel's text bounds and centred within the panel's
                // full width.
                popupBox.setPosition(panel.getPosX() + (panel.getFullWidth() - popupBox.getWidth()) / 2, top);
                break;
            }
            case 1:
                panel.releaseSprites();
                savedSelection = getSavedSelection(menuId);
                break;
            default:
                break;
        }

        switch (menuId) {
            case 35:
                // Item 35 first writes the version string into texts[34].
                applyVersion();
                popupBox.setText(texts[34], null, Label.FONT, defaultFont, null, Graphics.TOP | Graphics.LEFT);
                break;
            case 135:
                popupBox.setText(texts[357], null, Label.FONT, defaultFont, null, Graphics.TOP | Graphics.LEFT);
                break;
            case 208:
                popupBox.setText(texts[293], null, Label.FONT, defaultFont, null, Graphics.TOP | Graphics.LEFT);
                break;
            case 209:
                popupBox.setText(texts[283], null, Label.FONT, defaultFont, null, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }

        popupBox.setAlign(Graphics.TOP);
        // Recolours every label of the text just set.
        setMenuColors(popupBox);
    }
    /**
     * Fills the top height pixels in two halves: top to middle colour over the upper half, middle
     * to bottom colour over the lower half. The halves use integer division, so an odd height
     * leaves its last row unfilled; 321 fills 160 + 160 rows.
     */
    public static void drawGradient(Graphics graphics, int topColor, int middleColor, int bottomColor, int height) {
        fillGradient(graphics, 0, 0, screenWidth, height / 2, topColor, middleColor, height / 2, height / 2, true);
        fillGradient(graphics, 0, height / 2, screenWidth, height / 2, middleColor, bottomColor, height / 2, height / 2, true);
    }

    
    /**
     * Draws statusText in the bitmap font, centred horizontally with its top at y.
     */
    public final void drawStatusText(Graphics graphics, int y) {
         bitmapFont.drawText(graphics, statusText, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    
    public final void drawStatusTextCentered(Graphics graphics, int y, int height) {
        drawCenteredText(graphics, statusText, y, height);
    }

    
    /**
     * Centres the text vertically a third of the way down the band, not in its middle. A logo at y
     * 20 and 90 high puts the text centre at 50.
     */
    public final void drawCenteredText(Graphics graphics, String text, int y, int height) {
        bitmapFont.drawText(graphics, text, screenWidth / 2, y + height / 3, Graphics.VCENTER | Graphics.HCENTER);
    }

    
    /**
     * Top of a panel's title text: the panel's body top plus a quarter of the bitmap line height.
     * 16-pixel lines give body top + 4.
     */
    public final int panelTextTop(final ProgressBar bar) {
        return bar.getBodyTop() + bitmapFont.getLineHeight() / 4;
    }

    
    /**
     * Full menu backdrop: the scenery plus the two side decorations drawn over it.
     */
    public final void paintMenuBackground(Graphics graphics) {
        paintMenuScenery(graphics);
        menuRightDecor.paint(graphics);
        menuLeftDecor.paint(graphics);
    }
    /**
     * Draws back to front: the gradient, the ground sprites, then the central and top pieces.
     * Without the decorations it serves behind the info, bonus stage, popup and bonus reward
     * screens.
     */
    private void paintMenuScenery(Graphics graphics) {

        drawGradient(graphics, -14034481, -1642804, -6788, screenHeight);
        menuBaseSprite.paint(graphics);
        menuLeftSprite.paint(graphics);
        menuRightSprite.paint(graphics);
        menuCenterSprite.paint(graphics);
        menuTopSprite.paint(graphics);
    }
    private void paintMenu(final Graphics graphics) {
        paintMenuBackground(graphics);
        logoSprite.paint(graphics);
        drawStatusTextCentered(graphics, logoSprite.getY(), logoSprite.getHeight());
        // The stats screens set highlightColor to their own value, so every menu paint resets it.
        // The menu is also moved back to its home position, because sub-state 251 shifts it.
        MessageBox.highlightColor = colorBrown;
        menu.setPosition(marginX, menuTop);
        menu.paint(graphics);
    }

    /**
     * Recolours every component of every row in both colour slots. Each component is cast to
     * Label, so every row must hold only Labels, or the cast throws ClassCastException.
     */
    public static void setMenuColors(MessageBox box) {
        Row[] rowArray = box.getRows();
        for (int i = 0; i < rowArray.length; i++) {
            Component[] components = rowArray[i].getComponents();
            for (int j = 0; j < components.length; j++) {
                ((Label) components[j]).setColor(-6139109, 1);
                ((Label) components[j]).setColor(-6139109, 2);
            }
        }
    }

    public static void paintLeftSoftKey(Graphics graphics) {
        // Frame 0 is drawn at the bottom-left corner. paintRightSoftKey draws frame 2 at the
        // bottom-right corner.
        paintSoftKey(graphics, 0, 0, softKeyY());
    }
    private static int softKeyY() {
        return screenHeight - softKeys.getHeight();
    }

    public static void paintRightSoftKey(Graphics graphics) {
        paintSoftKey(graphics, 2, screenWidth - softKeys.getWidth(), softKeyY());
    }
    private static void paintSoftKey(Graphics graphics, int frame, int x, int y) {
        softKeys.setFrame(frame);
        softKeys.setPosition(x, y);
        softKeys.paint(graphics);
    }
    
    public static Font getDefaultFont() {
        return defaultFont;
    }

    
    public final TowerScreen getTowerScreen() {
        return towerScreen;
    }

    
    public final ShopScreen getShopScreen() {
        return shopScreen;
    }

    public final BitmapFont getBitmapFont() {
        return bitmapFont;
    }

    /**
     * Requests the battle with sub-state 71 and param 3. Entering 71 with param 3 starts the stage
     * from gameMode, levelIndex and difficulty, so those must be set before this call.
     */
    private void startGame() {
        changeState(18, 71, 3, true);
    }

    public final String getPhoneValue() {
        return phoneScreen.getNumber();
    }

    /**
     * Face, style and size of the default font.
     */
    public static int[] fontSpec() {
        // Returns a new array on each call, holding face, style and size in the order Font.getFont
        // takes them.
        return new int[]{Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL};
    }

    public static Sprite loadSprite(int spriteId) {
        return createSprite(spriteId);
    }

    /**
     * Event 1 replays the player's current track. Events 2 and 3 both go to pause(), and other
     * values do nothing.
     */
    public final void onSoundEvent(int event) {
        if (event == 1) {
            soundPlayer.play(soundPlayer.getCurrentTrack(), -1, true);
            return;
        }
        if (event == 2) {
            pause();
            return;
        }
        if (event == 3) {
            pause();
        }
    }

    /**
     * Switches to mode 2 unless it is already on, loading is under way (states 11 and 12), the
     * stats screens are current or next (state 26), or the phone screen reports itself blocked. In
     * mode 2 keyEvent waits for key 89 to resume.
     */
    public final void pause() {
        if (getMode() != 2 && getState() != 11 && getState() != 12 && !phoneScreen.isBlocked() && getState() != 26 && getNextState() != 26) {
            setMode(2, -1);
        }
    }

    /**
     * The service's progress, message, error and update reports are ignored by this view.
     */
    public final void onStatsProgress(int value) {}

    public final void onStatsMessage(String title, String message) {}

    public final void onStatsError(int code, String message) {}

    public final void onStatsUpdate(int value, int total) {}

    /**
     * Registers item 207 under menu 32 at index 0, then reopens menu 32 so its title and rows are
     * rebuilt. Nothing happens when show is false.
     */
    private void openPhoneMenu(boolean show) {
        if (show) {
            setMenuItem(32, 207, 0);
            openMenu(32);
        }
    }

    public final String[] getMenuTexts(int menuId) {
        return super.getMenuTexts(menuId);
    }

    /**
     * Maps an item or menu id to its title from texts. Items 48, 64 and 216 include the current
     * sound state, and 211 asks the level list. Unlisted ids return null, and openMenu would store
     * that null as the title.
     */
    public final String getItemTitle(int itemId) {
        switch (itemId) {
            case 31:
                return texts[12];
            case 32:
                return texts[0];
            case 33:
                return texts[107];
            case 34:
                return texts[5];
            case 35:
                return texts[6];
            case 36:
                return texts[47];
            case 37:
                return texts[48];
            case 38:
                return texts[32];
            case 40:
                return texts[105];
            case 41:
                return texts[47];
            case 42:
                return texts[48];
            case 43:
                return texts[50];
            case 44:
                return texts[14];
            case 45:
                return texts[7];
            case 46:
                return texts[13];
            case 47:
                return texts[4];
            case 48:
                return texts[3] + " " + (soundPlayer.isEnabled() ? texts[16] : texts[17]);
            case 50:
                return texts[116];
            case 61:
                return texts[58];
            case 62:
                return texts[10];
            case 63:
                return texts[11];
            case 64:
                return texts[3] + " " + (soundPlayer.isEnabled() ? texts[16] : texts[17]);
            case 65:
                return texts[12];
            case 135:
                return texts[344];
            case 201:
            case 203:
                return texts[103];
            case 202:
                return texts[106];
            case 204:
                return texts[104];
            case 205:
                return texts[105];
            case 206:
                return texts[108];
            case 207:
                return texts[10];
            case 208:
                return texts[109];
            case 209:
                return texts[110];
            case 211:
                return levelList.getTitle();
            case 212:
                return texts[113];
            case 213:
                return texts[114];
            case 214:
                return texts[115];
            case 215:
                return texts[12];
            case 216:
                return soundLabel(soundPlayer.isEnabled());
            case 217:
                return texts[117];
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
                // Items 218 to 238 are numbered levels: the title is texts[271] followed by itemId
                // - 217, so 218 shows 1 and 238 shows 21.
                return new StringBuffer().append(texts[271]).append(" ").append(Integer.toString(itemId - 218 + 1))
                        .toString();
            case 239:
                return texts[118];
            case 240:
                return texts[119];
            case 241:
                return texts[120];
            case 242:
                return texts[121];
            case 243:
                return texts[122];
            case 244:
                return texts[123];
            case 245:
                return texts[124];
            case 246:
                return texts[125];
            case 247:
                return texts[369];
            case 248:
                return texts[200];
            case 249:
                return texts[201];
            case 250:
                return texts[202];
            case 251:
                return texts[204];
            case 252:
                return texts[205];
            case 253:
                return texts[206];
            case 254:
                return texts[207];
            case 256:
                return texts[209];
            case 257:
                return texts[268];
            case 258:
                return texts[269];
            case 259:
                return texts[270];
            case 260:
                return texts[272];
            default:
                return null;
        }
    }

    /**
     * Sets statusText for a menu id and fills the shared menu. Depending on the id, it loads label
     * rows in the bitmap font, plain items in the system font, a single fixed label, or nothing
     * for screens that draw their own content. Unknown ids leave both the title and the menu
     * unchanged.
     */
    private void openMenu(int menuId) {
        switch (menuId) {
            case 31:
            case 32:
            case 44:
            case 202:
            case 207:
            case 212:
            case 213:
            case 215:
            case 251:
                statusText = getItemTitle(menuId);
                setMenuLabels(super.getMenuTexts(menuId));
                return;
            case 33:
            case 35:
            case 135:
            case 208:
            case 209:
            case 217:
            case 239:
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 256:
                statusText = getItemTitle(menuId);
                return;
            case 34:
                statusText = getItemTitle(menuId);
                setMenuItems(super.getMenuTexts(menuId));
                return;
            case 36:
                statusText = getItemTitle(menuId);
                setMenuLabels(new String[]{texts[47]});
                return;
            case 37:
                statusText = getItemTitle(menuId);
                setMenuLabels(new String[]{texts[49]});
                break;
            case 38:
                statusText = getItemTitle(menuId);
                setMenuLabels(new String[]{texts[48]});
                return;
            case 47: {
                String[] names = getLanguageNames();
                statusText = getItemTitle(menuId);
                setMenuItems(names);
                return;
            }
            case 61:
            case 201:
            case 203:
                statusText = getItemTitle(menuId);
                setMenuItems(super.getMenuTexts(menuId));
                return;
            // The level list sub-states 204 and 261 share the title of item 211 and the rows
            // defined for 204.
            case 204:
            case 261:
                statusText = getItemTitle(211);
                setMenuLabels(super.getMenuTexts(204));
                return;
            case 205:
                statusText = getItemTitle(260);
                setMenuLabels(super.getMenuTexts(menuId));
                return;
            // The three level pages, 262 to 264, show the level list title with their own seven
            // rows each.
            case 262:
            case 263:
            case 264:
                statusText = getItemTitle(211);
                setMenuLabels(super.getMenuTexts(menuId));
                return;
            default:
                break;
        }
    }

    /**
     * Record 0 holds the language id that the constructor reads back. The progress step counts
     * toward the loading bar when this runs during state 12.
     */
    private void saveLanguage() {
        recordStore.writeInt(language, 0);
        addProgress(1);
    }

    /**
     * Edits the shared texts entry in place, so every later use of texts[34] shows the version.
     */
    public final void applyVersion() {
        texts[34] = replace(texts[34], "[Ver]", VERSION);
    }

    /**
     * State 15 with sub-state 91 begins the splash. The 1 or 2 matches the param test in sub-state
     * 81's phase 1 handler, which turns sound on for 1 and off for anything else.
     */
    private void startSplash(boolean soundOn) {
        if (soundOn) {
            changeState(15, 91, 1, true);
            return;
        }
        changeState(15, 91, 2, true);
    }

    /**
     * Routes a key first by mode, then by state and sub-state. Type 0 is a press, and most
     * handlers ignore the other types. Leaving the labelled switch with break handled ends the
     * method, just as return does.
     */
    public final void keyEvent(int key, int type) {
        switch (getMode()) {
            // In pause mode only a press of key 89 does anything: it resumes the game.
            case 2:
                if (type != 0) {
                    return;
                }
                switch (key) {
                    case 89:
                        resumeGame();
                        break;
                    default:
                        break;
                }
                return;
            default:
                // When a session exists, it sees every press first and, while busy, keeps the key
                // from the screens below.
                if (type == 0 && session != null) {
                    session.handleKey(key);
                    if (session.isBusy()) {
                        return;
                    }
                }
                handled: switch (getState()) {
                    // During state 11, keys 91 and 53 quit; other keys reach the end of the method
                    // unused.
                    case 11:
                        if (key != 91 && key != 53) {
                            break;
                        }
                        quit();
                        return;
                    // Language choice: the navigation keys move the list, and a confirm key goes
                    // to the sound prompt (state 14, sub-state 81). Leaving state 13 applies the
                    // chosen language.
                    case 13:
                        if (type == 1) {
                            return;
                        }
                        switch (key) {
                            case 50:
                            case 56:
                            case 85:
                            case 87:
                                menu.handleKey(key);
                                break handled;
                            case 53:
                            case 89:
                            case 91:
                                changeState(14, 81, 1, true);
                                break;
                            default:
                                break;
                        }
                        return;
                    // The three prompts answer with keys 89 and 90, and 81 also takes 53 and 91.
                    // Prompt 81 starts the splash with or without sound, 82 returns to menu 44
                    // with param 1 or 2, and 83 goes to state 19 or back to main menu 31.
                    case 14:
                        if (type != 0) {
                            return;
                        }
                        switch (getSubState()) {
                            case 81:
                                switch (key) {
                                    case 53:
                                    case 89:
                                    case 91:
                                        startSplash(true);
                                        return;
                                    case 90:
                                        startSplash(false);
                                        break;
                                    default:
                                        break;
                                }
                                break handled;
                            // Param 1 is what makes sub-state 82's exit handler clear the phone
                            // screen and refresh the phone menu; param 2 leaves it alone.
                            case 82:
                                switch (key) {
                                    case 89:
                                        changeState(17, 44, 1, false);
                                        return;
                                    case 90:
                                        changeState(17, 44, 2, false);
                                        break;
                                    default:
                                        break;
                                }
                                break handled;
                            case 83:
                                switch (key) {
                                    case 89:
                                        // Entering state 19 shuts the stats service down, stops
                                        // the music and quits.
                                        changeState(19, -1, 1, false);
                                        break handled;
                                    case 90:
                                        changeState(17, 31, 2, false);
                                        return;
                                    default:
                                        return;
                                }
                            default:
                                break;
                        }
                        return;
                    case 16:
                        // Any press other than key 10 leaves the title screen for the stats
                        // screens (state 26).
                        if (type == 0 && key != 10) {
                            changeState(26, -1, 1, true);
                            return;
                        }
                        break;
                    // The state 17 sub-screens are tried in order: tower, level list, daily bonus
                    // and info each take presses and return. A popup gets the key, and the switch
                    // below still acts on it. A visible phone screen takes the key on its own.
                    case 17: {
                        if (type == 1) {
                            return;
                        }
                        if (isTowerScreen(getSubState()) && type == 0) {
                            towerScreen.handleKey(key);
                            return;
                        }
                        if (isLevelScreen() && type == 0) {
                            levelList.keyPressed(key, getItemId(levelList.getPageTitleId(), menu.getSelected()), getParentMenu(getSubState()));
                            return;
                        }
                        if (isDailyBonusScreen() && type == 0) {
                            dailyBonusScreen.handleKey(key);
                            return;
                        }
                        if (isInfoScreen() && type == 0) {
                            infoScreen.handleKey(key);
                            return;
                        }
                        if (isPopupScreen()) {
                            popupBox.handleKey(key);
                        } else if (phoneScreen.isVisible()) {
                            phoneScreen.handleKey(key);
                            return;
                        }
                        // Navigation keys go to the shop page when it is shown and to the menu
                        // otherwise.
                        action: switch (key) {
                            case 50:
                            case 52:
                            case 54:
                            case 56:
                            case 85:
                            case 86:
                            case 87:
                            case 88:
                                if (isShopScreen()) {
                                    shopScreen.handleKey(key);
                                    break handled;
                                }
                                menu.handleKey(key);
                                break handled;
                            case 53:
                            case 89:
                            case 91: {
                                if (type != 0) {
                                    return;
                                }
                                // The selected row becomes an item id through the menu tree. -1
                                // means the sub-state has no defined rows, and the sub-state
                                // switch further down handles that case.
                                int item;
                                if ((item = getItemId(getSubState(), menu.getSelected())) != -1) {
                                    switch (item) {
                                        // Items 45 and 46 open prompts 83 and 82 in state 14.
                                        case 45:
                                            changeState(14, 83, 1, false);
                                            break;
                                        case 46:
                                            changeState(14, 82, 1, false);
                                            break;
                                        case 48:
                                            // The row index is passed along so the row's label can
                                            // be rewritten to the new state.
                                            toggleSound(!soundPlayer.isEnabled(), menu.getSelected());
                                            break;
                                        case 50:
                                            changeState(26, -1, 1, true);
                                            break;
                                        case 204:
                                            gameMode = 0;
                                            // The campaign entry opens the daily reward (255)
                                            // when a new day has begun, and the level list (204)
                                            // otherwise. gameMode is set first because the
                                            // difficulty and battle flows read it.
                                            if (dailyBonusScreen.advanceDayIfNeeded()) {
                                                changeState(17, 255, 1, false);
                                                break;
                                            }
                                            changeState(17, 204, 1, false);
                                            break;
                                        // Bonus mode goes straight to difficulty choice 251.
                                        case 205:
                                            gameMode = 1;
                                            changeState(17, 251, 1, false);
                                            break;
                                        case 206: {
                                            // Menu 32 is defined with the single item 206, so two
                                            // rows mean openPhoneMenu has given it item 207. In
                                            // that case the phone screen opens at once; otherwise
                                            // it is only flagged as requested.
                                            String[] items = getMenuTexts(32);
                                            if (!phoneScreen.isVisible() && items.length == 2) {
                                                phoneScreen.setActive(true);
                                                phoneScreen.open();
                                                phoneScreen.layout();
                                                break;
                                            }
                                            phoneScreen.setRequested(true);
                                            break;
                                        }
                                        // Items 252 to 254 set difficulty 0 to 2 and release the
                                        // level list. The campaign then starts the battle, and
                                        // bonus mode moves on to stage choice 205.
                                        case 252:
                                            difficulty = 0;
                                            levelList.release();
                                            if (gameMode == 0) {
                                                startGame();
                                                break;
                                            }
                                            changeState(17, 205, 1, false);
                                            break;
                                        case 253:
                                            difficulty = 1;
                                            levelList.release();
                                            if (gameMode == 0) {
                                                startGame();
                                                break;
                                            }
                                            changeState(17, 205, 1, false);
                                            break;
                                        case 254:
                                            difficulty = 2;
                                            levelList.release();
                                            if (gameMode == 0) {
                                                startGame();
                                                break;
                                            }
                                            changeState(17, 205, 1, false);
                                            break;
                                        // Bonus stages 257 to 259 play level indexes 15, 16 and 17
                                        // at the difficulty already chosen.
                                        case 257:
                                            levelIndex = 15;
                                            startGame();
                                            break;
                                        case 258:
                                            levelIndex = 16;
                                            startGame();
                                            break;
                                        case 259:
                                            levelIndex = 17;
                                            startGame();
                                            break;
                                        // Any other item opens as a sub-state of its own, with
                                        // param 1.
                                        default:
                                            changeState(17, item, 1, false);
                                            break handled;
                                    }
                                    break;
                                }
                                // Handles sub-states that have no menu tree. In 41 and 42 a
                                // negative selection starts the battle. In 47 the chosen language
                                // is applied on the way back to menu 44.
                                switch (getSubState()) {
                                    case 41:
                                        if (menu.getSelected() < 0) {
                                            changeState(18, 71, 3, true);
                                            break action;
                                        }
                                        break;
                                    case 42:
                                        if (menu.getSelected() < 0) {
                                            changeState(18, 71, 3, true);
                                        }
                                        break;
                                    case 47:
                                        changeState(17, 44, 2, false);
                                        applyLanguage();
                                        break action;
                                    default:
                                        break;
                                }
                                break handled;
                            }
                            // Back keys: 205 returns to difficulty choice, and a sub-state with a
                            // parent returns to it with param 2 so its row is kept. 251 returns to
                            // the level list in the campaign and to play menu 207 in bonus mode.
                            case 90:
                            case 95:
                                if (type != 0) {
                                    return;
                                }
                                switch (getSubState()) {
                                    case 205:
                                        changeState(17, 251, 1, false);
                                        return;
                                    default: {
                                        int parent;
                                        if ((parent = getParentMenu(getSubState())) != -1) {
                                            changeState(17, parent, 2, false);
                                            break handled;
                                        }
                                        switch (getSubState()) {
                                            case 251:
                                                if (gameMode == 0) {
                                                    changeState(17, 204, 2, false);
                                                    break handled;
                                                }
                                                changeState(17, 207, 2, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    case 18:
                        // Battle keys by sub-state: 71 is play, 72 the pause menu and 73 the stats
                        // overlay.
                        pauseMenu: switch (getSubState()) {
                            case 71:
                                // Key 89 opens the pause menu (72) only on a press, with the
                                // tutorial idle and no dialog, menu or animation showing. In
                                // every other case the key goes to the battle screen.
                                if (battleScreen.isIdle()) {
                                    switch (key) {
                                        case 89:
                                            if (!tutorial.isActive() && type == 0 && !BattleScreen.popupShown && !BattleScreen.actionMode && !BattleScreen.buildMode) {
                                                changeState(18, 72, 1, false);
                                                return;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                battleScreen.onKey(key, type);
                                break handled;
                            // Pause menu rows map through menu 201 in the campaign and 203 in
                            // bonus mode, and 203 has no 214 row. 212 returns to play with param
                            // 1, 213 restarts the stage with param 3, 214 goes to the level list,
                            // 215 goes to the main menu with the row reset, and 216 toggles sound.
                            case 72:
                                if (type == 1) {
                                    return;
                                }
                                switch (key) {
                                    case 53:
                                    case 89:
                                    case 91: {
                                        if (type != 0) {
                                            return;
                                        }
                                        int item;
                                        if (gameMode == 0) {
                                            item = getItemId(201, menu.getSelected());
                                        } else {
                                            item = getItemId(203, menu.getSelected());
                                        }
                                        switch (item) {
                                            case 212:
                                                changeState(18, 71, 1, false);
                                                break;
                                            case 213:
                                                changeState(18, 71, 3, true);
                                                // A restart, or a return to the main menu, saves
                                                // when the battle runs with BattleScreen.gameMode 1
                                                // and campaignMode set.
                                                if (BattleScreen.gameMode == 1 && BattleScreen.campaignMode) {
                                                    saveManager.save();
                                                    break;
                                                }
                                                break handled;
                                            case 214:
                                                gameMode = 0;
                                                changeState(17, 204, 1, true);
                                                break;
                                            case 215:
                                                changeState(17, 31, 1, true);
                                                savedSelection = 0;
                                                if (BattleScreen.gameMode == 1 && BattleScreen.campaignMode) {
                                                    saveManager.save();
                                                }
                                                break handled;
                                            case 216:
                                                toggleSound(!soundPlayer.isEnabled(), menu.getSelected());
                                                break;
                                            default:
                                                break handled;
                                        }
                                        break;
                                    }
                                    case 85:
                                    case 87:
                                        menu.handleKey(key);
                                        break;
                                    default:
                                        break handled;
                                }
                                break;
                            // Stats overlay during a battle. An open message box takes the keys
                            // first; otherwise the content box acts by statsMode 1, 2 or 4, as on
                            // the state 26 screens.
                            case 73:
                                if (type != 1 && type != 2) {
                                    if (messageShown) {
                                        switch (key) {
                                            case 50:
                                            case 56:
                                            case 85:
                                            case 87:
                                                statsMessageBox.handleKey(key);
                                                return;
                                            case 53:
                                            case 89:
                                            case 91:
                                                if (hasOption(101)) {
                                                    stats.sendAction(101);
                                                    return;
                                                }
                                                break;
                                            case 90:
                                                if (hasOption(102)) {
                                                    stats.sendAction(102);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    }
                                    switch (key) {
                                        case 50:
                                        case 56:
                                        case 85:
                                        case 87:
                                            statsContent.handleKey(key);
                                            break;
                                        case 53:
                                        case 89:
                                        case 91:
                                            switch (statsMode) {
                                                case 1:
                                                    selections[statsContent.getSelected()] = true;
                                                    stats.sendSelection(101, selections);
                                                    break pauseMenu;
                                                case 2:
                                                    switch (key) {
                                                        case 53:
                                                        case 91: {
                                                            boolean checked = statsContent.getRow(statsContent.getSelected()).getComponent(0).isChecked();
                                                            selections[statsContent.getSelected()] = !checked;
                                                            statsContent.getRow(statsContent.getSelected()).setChecked(!checked);
                                                            break;
                                                        }
                                                        case 89:
                                                            if (hasOption(101)) {
                                                                stats.sendSelection(101, selections);
                                                                break pauseMenu;
                                                            }
                                                            if (hasOption(107)) {
                                                                stats.sendSelection(107, selections);
                                                                break pauseMenu;
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    break;
                                                case 4:
                                                    if (hasOption(106)) {
                                                        stats.sendAction(106);
                                                        break pauseMenu;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 90:
                                            if (hasOption(103)) {
                                                stats.sendAction(103);
                                                break;
                                            }
                                            if (hasOption(102)) {
                                                stats.sendAction(102);
                                            }
                                            break pauseMenu;
                                        default:
                                            break pauseMenu;
                                    }
                                    break handled;
                                }
                                return;
                            default:
                                break;
                        }
                        return;
                    // Message screen: the scroll keys move the popup text, and key 89 returns to
                    // main menu 31.
                    case 21:
                        if (type != 0) {
                            return;
                        }
                        switch (key) {
                            case 50:
                            case 56:
                            case 85:
                            case 87:
                                popupBox.handleKey(key);
                                return;
                            case 89:
                                changeState(17, 31, 1, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Only types other than 1 and 2 are handled. An open message box takes the
                    // keys first: confirm sends action 101 and key 90 sends 102, each only when
                    // that option is offered.
                    case 26:
                        if (type != 1 && type != 2) {
                            if (messageShown) {
                                switch (key) {
                                    case 50:
                                    case 56:
                                    case 85:
                                    case 87:
                                        statsMessageBox.handleKey(key);
                                        return;
                                    case 53:
                                    case 89:
                                    case 91:
                                        if (hasOption(101)) {
                                            stats.sendAction(101);
                                            return;
                                        }
                                        break;
                                    case 90:
                                        if (hasOption(102)) {
                                            stats.sendAction(102);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            // Without a message box, the keys act on the grid in mode 0 and on the
                            // content or the service in the other modes.
                            statsKeys: switch (key) {
                                case 50:
                                case 85:
                                    switch (statsMode) {
                                        case 0:
                                            // Up from the top row wraps to the same column in the
                                            // last row, or in the row before it when the last row
                                            // is too short. Example: 7 icons in 3 columns make 3
                                            // rows; from icon 2, cell 8 does not exist, so the
                                            // selection goes to 5. With only two rows the
                                            // selection stays put.
                                            if (selectedIcon - columns < 0) {
                                                if ((rows - 1) * columns + selectedIcon < icons.length) {
                                                    selectedIcon = (rows - 1) * columns + selectedIcon;
                                                    break;
                                                }
                                                if (rows > 2) {
                                                    selectedIcon = (rows - 2) * columns + selectedIcon;
                                                    break;
                                                }
                                                break statsKeys;
                                            }
                                            selectedIcon -= columns;
                                            break;
                                        default:
                                            statsContent.handleKey(key);
                                            break;
                                    }
                                    break handled;
                                case 52:
                                case 88:
                                    switch (statsMode) {
                                        case 0:
                                            // Left wraps over the whole list, so from icon 0 it
                                            // goes to the last icon.
                                            selectedIcon = (icons.length + selectedIcon - 1) % icons.length;
                                            break statsKeys;
                                        case 4:
                                        case 5:
                                            // In modes 4 and 5, left and right send actions 105
                                            // and 104 when they are offered.
                                            if (hasOption(105)) {
                                                stats.sendAction(105);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 53:
                                case 89:
                                case 91:
                                    switch (statsMode) {
                                        case 0:
                                            // Confirm marks the chosen icon or row and sends the
                                            // whole selections array with 101.
                                            selections[selectedIcon] = true;
                                            stats.sendSelection(101, selections);
                                            break;
                                        case 1:
                                            selections[statsContent.getSelected()] = true;
                                            stats.sendSelection(101, selections);
                                            break;
                                        // Mode 2 toggles the row's check with keys 53 and 91. Key
                                        // 89 sends the array with 101, or with 107 when 101 is not
                                        // offered.
                                        case 2:
                                            switch (key) {
                                                case 53:
                                                case 91: {
                                                    boolean checked = statsContent.getRow(statsContent.getSelected()).getComponent(0).isChecked();
                                                    selections[statsContent.getSelected()] = !checked;
                                                    statsContent.getRow(statsContent.getSelected()).setChecked(!checked);
                                                    break;
                                                }
                                                case 89:
                                                    if (hasOption(101)) {
                                                        stats.sendSelection(101, selections);
                                                        break statsKeys;
                                                    }
                                                    if (hasOption(107)) {
                                                        stats.sendSelection(107, selections);
                                                        break statsKeys;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break handled;
                                        case 4:
                                        case 5:
                                            if (hasOption(106)) {
                                                stats.sendAction(106);
                                                break;
                                            }
                                            break handled;
                                        // Phone input: 89 sends the field's text under the single
                                        // form key with 107, and 91 shows the native form to edit
                                        // it.
                                        case 6:
                                            if (key == 89) {
                                                Hashtable values = new Hashtable();
                                                values.put(formKeys[0], phoneField.getString());
                                                stats.sendForm(107, values);
                                                break;
                                            }
                                            if (key == 91) {
                                                Main.getInstance().setView(form);
                                                break;
                                            }
                                            break handled;
                                        default:
                                            break handled;
                                    }
                                    break;
                                case 54:
                                case 86:
                                    switch (statsMode) {
                                        case 0:
                                            selectedIcon = (selectedIcon + 1) % icons.length;
                                            break statsKeys;
                                        case 4:
                                        case 5:
                                            if (hasOption(104)) {
                                                stats.sendAction(104);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 56:
                                case 87:
                                    switch (statsMode) {
                                        case 0:
                                            // Down past the end returns to the top row in the same
                                            // column. With 7 icons in 3 columns, moving down from
                                            // 5 reaches cell 8, which is past the end, so 5 % 3
                                            // gives 2.
                                            if (selectedIcon + columns >= icons.length) {
                                                selectedIcon %= columns;
                                                break;
                                            }
                                            selectedIcon += columns;
                                            break;
                                        default:
                                            statsContent.handleKey(key);
                                            break;
                                    }
                                    break handled;
                                // Back does nothing on the grid. In other modes it sends 103
                                // without checking the offered options.
                                case 90:
                                    switch (statsMode) {
                                        case 0:
                                            break handled;
                                        default:
                                            stats.sendAction(103);
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Runs once per engine tick and moves the timed states along.
     */
    protected final void update() {
        switch (getState()) {
            case 11:
                if (isLoaded()) {
                    changeState(12, -1, 1, false);
                    return;
                }
                break;
            // After loading, a first run with more than one language goes to the language choice.
            // A first run with a single language goes to the sound prompt with param 1, and a
            // later run goes there with param 2.
            case 12:
                if (!loadingScreenReady) {
                    return;
                }
                if (firstRun) {
                    if (languageCount > 1) {
                        changeState(13, -1, 1, true);
                        return;
                    }
                    changeState(14, 81, 1, true);
                    return;
                }
                changeState(14, 81, 2, true);
                return;

            case 15:
                if (splashCovering) {
                    // Once the one-second phase is over, only sub-state 91 moves on to the title
                    // screen (state 16).
                    if (System.currentTimeMillis() - splashStart > 1000L) {
                        if (getSubState() == 91) {
                            changeState(16, -1, 1, false);
                            return;
                        }
                        break;
                    }
                    // Percentage of the one-second phase, from 0 at its start to 100 at its end:
                    // 400 ms gives 40000 / 1000 = 40.
                    splashPercent = (int) ((System.currentTimeMillis() - splashStart) * 100L) / 1000;
                    return;
                }
                // First phase of the splash: the sprite is shown unchanged for 2.5 seconds. After
                // that the clock restarts and splashCovering switches update() to the
                // one-second cover phase.
                if (System.currentTimeMillis() - splashStart > 2500L) {
                    splashStart = System.currentTimeMillis();
                    splashCovering = true;
                    return;
                }
                break;

            case 16:
                // blinkOn flips every 5 updates, which makes the title screen text blink.
                ++blinkCounter;
                if (blinkCounter >= 5) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                    return;
                }
                break;

            // In state 17 only the daily bonus screen and the level list need ticking.
            case 17:
                if (isDailyBonusScreen()) {
                    dailyBonusScreen.update();
                    return;
                }
                if (!isTowerScreen(getSubState()) && isLevelScreen()) {
                    levelList.updateHold();
                    return;
                }
                break;

            case 18:
                switch (getSubState()) {
                    case 71:
                        // The battle is updated every tick, and hasLeftStage reports the end of a
                        // stage.
                        battleScreen.update();
                        if (battleScreen.hasLeftStage()) {

                            if (BattleScreen.gameMode == 1 && BattleScreen.campaignMode) {
                                saveManager.save();
                            }
                            // Without a restart, the campaign returns to the level list (204) and
                            // bonus mode to the play menu (207). Both go to 217 once continueChosen
                            // is set. A completed level is saved as well.
                            if (!BattleScreen.pendingReturn) {
                                if (gameMode == 0) {
                                    if (!BattleScreen.continueChosen) {
                                        changeState(17, 204, 1, true);
                                    } else {
                                        changeState(17, 217, 1, true);
                                    }
                                } else if (!BattleScreen.continueChosen) {
                                    changeState(17, 207, 1, true);
                                } else {
                                    changeState(17, 217, 1, true);
                                }
                                if (BattleScreen.victory) {
                                    saveManager.save();
                                    return;
                                }
                            } else {
                                if (BattleScreen.victory) {
                                    saveManager.save();
                                }
                                changeState(18, 71, 3, true);
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Called with a state or a sub-state id. Phase 0 runs on entry and phase 1 on exit, and most
     * cases build resources on entry and release them on exit. param chooses among variants, such
     * as 2 for a return that keeps the menu row.
     */
    public final void onStateChange(int state, int param, int phase) {
        change: switch (state) {
            // Entering 1 unpauses the engine, and leaving it pauses.
            case 1: {
                switch (phase) {
                    case 0:
                        setPaused(false);
                        break change;
                    case 1:
                        setPaused(true);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Entering 2 stops the music, and leaving it resumes musicTrack; both happen only when
            // sound is enabled.
            case 2: {
                switch (phase) {
                    case 0:
                        if (soundPlayer != null && soundPlayer.isEnabled()) {
                            soundPlayer.play(-1, 0, false);
                            break change;
                        }
                        break;
                    case 1:
                        if (soundPlayer != null && soundPlayer.isEnabled()) {
                            soundPlayer.play(musicTrack, -1, false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 3:
                return;
            case 4:
                return;
            case 12: {
                switch (phase) {
                    case 0: {
                        try {
                            stats = Stats.create(1, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        stats.setStatsListener(this);
                        stats.setSoundListener(this);
                        try {
                            // One player holds the four MIDI tracks, and musicTrack indexes
                            // midiFiles: 0 for the menus and 1 to 3 for battles.
                            soundPlayer = adapter.createSoundPlayer(1, midiFiles, resourceLoader, 0);
                            soundPlayer.setMimeType("audio/midi");
                            soundPlayer.setListener(this);
                            soundPlayer.setVolume(soundVolume);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        banner = new Banner(screenWidth >> 1, screenHeight >> 1, 1, texts[19], Label.FONT, defaultFont, textStyle);
                        banner.mode = 1;
                        banner.setAnchor(Graphics.HCENTER | Graphics.VCENTER);

                        //the loading screen logo with its two animations
                        loadingLogo = createSprite(59);
                        loadingLogo.setPosition((screenWidth - loadingLogo.getWidth()) / 2, screenHeight / 3);
                        loadingLeftAnim = createSprite(114);
                        // The two animations sit on top of the logo, at 13/59 and 48/59 of its
                        // width, and the left one is nudged left by a sixteenth of its own width.
                        // For a 118-wide logo at x 61, the left animation starts at 87 minus that
                        // nudge and the right one at 157.
                        int leftX = loadingLogo.getX() + loadingLogo.getWidth() * 13 / 59 - loadingLeftAnim.getWidth() / 16;
                        int leftY = loadingLogo.getY() - loadingLeftAnim.getHeight();
                        loadingLeftAnim.setFrame(0);
                        loadingLeftAnim.setPosition(leftX, leftY);
                        loadingRightAnim = createSprite(119);
                        int rightX = loadingLogo.getX() + loadingLogo.getWidth() * 48 / 59;
                        int rightY = loadingLogo.getY() - loadingRightAnim.getHeight();
                        loadingRightAnim.setFrame(0);
                        loadingRightAnim.setPosition(rightX, rightY);

                        //the progress bar
                        progressFill = createSprite(142);
                        progressFrame = createSprite(141);
                        // The bar takes 13/24 of the screen width, cut down to a whole number of
                        // frame widths, and is centred. On 240 pixels with 8-pixel frames, 130
                        // becomes 128 and barLeft is 56. barRight is where the mirrored right cap
                        // begins, so with three cap frames it is 56 + 128 - 24 = 160.
                        barWidth = screenWidth * 13 / 24;
                        barWidth = barWidth % progressFrame.getWidth() == 0 ? barWidth : barWidth - barWidth % progressFrame.getWidth();
                        barLeft = (screenWidth - barWidth) / 2;
                        barRight = barLeft + barWidth - progressFrame.getWidth() * progressFrame.getFrameSequenceLength();
                        // The gap below the logo is 5/47 of the logo height. Twice that gap also
                        // places the caption under the bar.
                        barGap = loadingLogo.getHeight() * 5 / 47;
                        barTop = loadingLogo.getY() + loadingLogo.getHeight() + barGap;
                        // The fill starts one frame width before the first middle tile. fillCount
                        // is how many pieces fit up to the end of the right cap's first frame:
                        // with the numbers above and 8-pixel pieces, (160 + 8 - 72) / 8 = 12.
                        fillStart = barLeft + progressFrame.getWidth() * progressFrame.getFrameSequenceLength();
                        fillTop = barTop + (progressFrame.getHeight() - progressFill.getHeight()) / 2;
                        int fillX = fillStart - progressFrame.getWidth();
                        fillCount = (barRight + progressFrame.getWidth() - fillX) / progressFill.getWidth();
                        // setLoaded lets update() move from state 11 to 12, and loadingScreenReady
                        // then lets state 12 go on. Both are set only after every loading-screen
                        // sprite above exists.
                        setLoaded(true);
                        loadingScreenReady = true;
                        break change;
                    }
                    case 1: {
                        // Leaving state 12 does the rest of the start-up, while addProgress moves
                        // the loading bar.
                        splashSprite = createSprite(0);
                        splashSprite.setPosition((screenWidth - splashSprite.getWidth()) / 2, (screenHeight - splashSprite.getHeight()) / 3);
                        addProgress(8);
                        // The battle screen is made here, before the first-run block sends it
                        // commands 1 to 6.
                        battleScreen = new BattleScreen(recordStore, this);
                        addProgress(2);
                        if (firstRun) {
                            saveLanguage();
                            battleScreen.sendCommand(1);
                            addProgress(1);
                            battleScreen.sendCommand(2);
                            addProgress(1);
                            battleScreen.sendCommand(3);
                            addProgress(2);
                            battleScreen.sendCommand(4);
                            addProgress(2);
                            battleScreen.sendCommand(5);
                            addProgress(2);
                            battleScreen.sendCommand(6);
                            addProgress(2);
                            // Record 7 starts as a '1' followed by twenty '0' characters, 21 in
                            // all.
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("1");
                            for (int i = 1; i < 21; i++) {
                                buffer.append("0");
                            }
                            recordStore.writeString(buffer.toString(), 7);
                            addProgress(2);
                            recordStore.writeString(UpgradeScreen.emptyUnlockString(), 8);
                            addProgress(2);
                            ShopScreen.writeDefaults(recordStore);
                            addProgress(2);
                            GameCore.getInstance().reset();
                            addProgress(2);

                            // First-run defaults for records 43 to 60. Records 43, 44, 45 and 47
                            // start at 1, 46 holds a time stamp from DefenseScreen, 48 holds
                            // InfoScreen's default and 57 an empty string; the rest start at 0.
                            recordStore.writeInt(1, 43);
                            addProgress(2);
                            recordStore.writeInt(1, 44);
                            addProgress(2);
                            recordStore.writeInt(1, 45);
                            addProgress(2);
                            recordStore.writeString(DefenseScreen.timeStampTwoDaysAgo(),
                                          46);
                            addProgress(2);
                            recordStore.writeInt(1, 47);
                            addProgress(2);

                            recordStore.writeInt(InfoScreen.defaultState(), 48);
                            addProgress(2);
                            recordStore.writeInt(0, 49);
                            recordStore.writeInt(0, 50);
                            recordStore.writeInt(0, 51);
                            recordStore.writeInt(0, 52);
                            recordStore.writeInt(0, 53);
                            recordStore.writeInt(0, 54);
                            recordStore.writeInt(0, 55);
                            recordStore.writeInt(0, 56);
                            addProgress(2);
                            recordStore.writeString("", 57);
                            addProgress(2);
                            recordStore.writeInt(0, 58);
                            addProgress(2);
                            recordStore.writeInt(0, 59);
                            addProgress(2);
                            recordStore.writeInt(0, 60);
                            addProgress(2);

                        }
                        // These progress steps run on every start, first run or not.
                        addProgress(1);
                        addProgress(1);
                        addProgress(2);
                        addProgress(2);
                        addProgress(2);
                        addProgress(2);

                        marginX = screenWidth / 12;
                        menuTop = 4 * screenHeight / 25;
                        menuBottom = screenHeight - 8 * menuTop / 5;
                        int[] menuLimits = new int[] {(screenHeight << 2) / 5,
                                               4 * screenHeight / 25};
                        menuTop = menuLimits[1];

                        // The bitmap font for the current language must exist before the menu is
                        // built, because updateMenuOffset reads its line height.
                        bitmapFont = new BitmapFont(getFontName(getLanguage()));
                        MessageBox.highlightColor = colorBrown;
                        // The menu is sized to the menu area. The popup box starts at full screen
                        // size and is resized by each popup.
                        menu = new OptionSelector(this, getMenuWidth(), menuBottom - menuTop, 129);
                        ProgressBar.applyStyle(menu);
                        updateMenuOffset();
                        popupBox = new MessageBox(screenWidth, screenHeight, 129);
                        ProgressBar.applyStyle(popupBox);

                        addProgress(2);
                        int[] unusedLimits = new int[] {(screenHeight << 1) / 3, screenHeight / 4};
                        //build the menu tree
                        defineMenu(31, new int[] {32, 202, 44, 33, 45});
                        // Each defineMenu lists a parent's items in row order. getItemId turns a
                        // sub-state and a row into one of these ids, and getParentMenu serves the
                        // way back. Menu 31 also gets item 50, and menu 44 gets items 46 and 48,
                        // plus the language item 47 only when more than one language exists.
                        setMenuItem(31, 50, 4);
                        defineMenu(32, new int[] {206});
                        defineMenu(207, new int[] {204, 205, 256});
                        defineMenu(205, new int[] {257, 258, 259});
                        defineMenu(204, new int[] {217, 262, 263, 264});
                        defineMenu(262, new int[] {218, 219, 220, 221, 222, 223, 224});
                        defineMenu(263, new int[] {225, 226, 227, 228, 229, 230, 231});
                        defineMenu(264, new int[] {232, 233, 234, 235, 236, 237, 238});
                        defineMenu(202, new int[] {208, 209, 135, 35});
                        defineMenu(251, new int[] {252, 253, 254});
                        defineMenu(201, new int[] {212, 213, 216, 214, 215});
                        defineMenu(203, new int[] {212, 213, 216, 215});
                        setMenuItem(44, 46, -1);
                        setMenuItem(44, 48, -1);
                        if (languageCount > 1) {
                            setMenuItem(44, 47, -1);
                        }

                        // Every screen object is created before any load call because they refer
                        // to each other. TowerScreen takes levelList and tutorial, PhoneScreen takes
                        // shopScreen, and the session registers the stage select and upgrade
                        // screens.
                        tutorial = new Controller(this);
                        saveManager = GameCore.getInstance();

                        levelList = new UpgradeScreen(this, tutorial);
                        towerScreen = new TowerScreen(this, levelList, tutorial);
                        dailyBonusScreen = new DefenseScreen(this);
                        infoScreen = InfoScreen.create(this);
                        ScreenManager.setHost(this);
                        ScreenManager.setTowerScreen(towerScreen);
                        statsHolder = new Tracker(this);
            			ProgressBar.initLayout();
            			panel = new ProgressBar();
                        session = Session.getInstance();
                        session.addStageSelect(dailyBonusScreen);
                        session.addUpgradeScreen(levelList);
                        shopScreen = new ShopScreen(this);
                        phoneScreen = new PhoneScreen(this, shopScreen);

                        ((BattleScreen) battleScreen).setInputHandler(tutorial);
                        ((BattleScreen) battleScreen).setMenuHandler(dailyBonusScreen);
                        // Saved data is read in this order, and saveManager.apply() runs only
                        // after all of it is loaded.
                        levelList.loadUnlocked();
                        levelList.loadLevels();
                        shopScreen.load();
                        saveManager.load();
                        tutorial.init();
                        tutorial.load();
                        tutorial.reset();
                        dailyBonusScreen.loadLastPlayed();
                        dailyBonusScreen.loadMode();
                        infoScreen.load();
                        towerScreen.init();
                        statsHolder.init();
                        phoneScreen.init();
                        Upgrades.load();
                        towerScreen.load();
                        savedCount = recordStore.readInt(60);
                        saveManager.apply();
                        // Menu 32 gets its phone item only when the phone screen is enabled.
                        openPhoneMenu(phoneScreen.isEnabled());
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 13: {
                switch (phase) {
                    // The language choice draws over the menu scenery, so the scenery is loaded
                    // and placed here as well as in state 17.
                    case 0:
                        updateMenuOffset();
                        openMenu(47);
                        loadMenuSprites();
                        layoutMenuSprites();
                        break change;
                    case 1:
                        applyLanguage();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 14:
                return;
            case 15:
                return;
            case 16: {
                switch (phase) {
                    case 0:
                        // The title image is centred on the screen, and on exit it is released by
                        // its sprite id.
                        titleScreenSprite = createSprite(143);
                        titleScreenSprite.setPosition((screenWidth - titleScreenSprite.getWidth()) / 2, (screenHeight - titleScreenSprite.getHeight()) / 2);
                        break change;
                    case 1:
                        releaseSprite(143);
                        titleScreenSprite = null;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 17: {
                switch (phase) {
                    case 0:
                        // Entering state 17 loads and places the menu scenery, and leaving it
                        // releases those sprites by id.
                        menu.setAlign(Graphics.VCENTER);
                        loadMenuSprites();
                        layoutMenuSprites();
                        break change;
                    case 1:
                        releaseSprite(51);
                        releaseSprite(76);
                        releaseSprite(33);
                        releaseSprite(19);
                        releaseSprite(26);
                        releaseSprite(9);
                        releaseSprite(3);
                        releaseSprite(2);
                        menuRightSprite = null;
                        menuLeftSprite = null;
                        logoSprite = null;
                        menuLeftDecor = null;
                        menuBaseSprite = null;
                        menuRightDecor = null;
                        menuTopSprite = null;
                        menuCenterSprite = null;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 18:
                loadBattle(phase);
                return;
            case 19: {
                switch (phase) {
                    case 0:
                        Stats.shutdown();
                        if (soundPlayer.isEnabled()) {
                            soundPlayer.play(-1, 0, false);
                        }
                        releaseSprite(59);
                        releaseSprite(114);
                        releaseSprite(119);
                        loadingLogo = null;
                        loadingLeftAnim = null;
                        loadingRightAnim = null;
                        quit();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 21:
                // The message in promptText is shown in the popup box, over the menu area.
                if (phase == 0) {
                    popupBox.setSize(getMenuWidth(), getMenuHeight());
                    popupBox.setText(promptText, null, Label.FONT, defaultFont, null, Graphics.TOP | Graphics.HCENTER);
                }
                return;
            case 22:
                return;
            case 26: {
                switch (phase) {
                    case 0:
                        // Stats screen layout. contentTop leaves room for the title bar, one text
                        // line and 3 pixels; footerHeight is one and a half lines plus the button
                        // sprite. With a 20-pixel bar, a 14-pixel font and a 16-pixel button on a
                        // 320-pixel screen, contentTop is 37, the footer 37 and contentHeight 246.
                        titleBarSprite = createSprite(54);
                        buttonSprite = createSprite(34);
                        contentTop = titleBarSprite.getHeight() + defaultFont.getHeight() + 3;
                        footerHeight = 3 * defaultFont.getHeight() / 2 + buttonSprite.getHeight();
                        contentHeight = screenHeight - contentTop - footerHeight;
                        // The content width is 23/24 of the screen minus the width of sprite 106,
                        // which the content boxes are created with.
                        contentWidth = screenWidth * 23 / 24 - SpriteData.spriteSizes[106][0];
                        statsContent = new MessageBox(contentWidth, contentHeight, 106);
                        statsContent.setPadding(0);
                        statsContent.setColors(-1, -11184811);
                        statsContent.setBackground(-16739647);
                        // This highlight colour stays set until a menu paint or a reset puts
                        // colorBrown back.
                        MessageBox.highlightColor = -16739647;
                        statsContent.setArrowSprite(126);
                        statsMessageBox = new MessageBox(contentWidth, screenHeight / 3, 106);
                        statsMessageBox.setArrowSprite(126);
                        statsMessageBox.setColors(-1, -11184811);
                        if (soundPlayer.isEnabled()) {
                            soundPlayer.play(-1, -1, false);
                        }
                        addProgress(10);
                        // The service gets the current language before it starts.
                        reportLanguage(language);
                        stats.start();
                        break change;
                    case 1:
                        releaseSprite(54);
                        releaseSprite(34);
                        addProgress(10);
                        // Leaving the stats screens switches to menu track 0.
                        musicTrack = 0;
                        if (soundPlayer.isEnabled()) {
                            soundPlayer.play(musicTrack, -1, false);
                        }
                        addProgress(20);
                        //keep the phone number of the phone screen and the stats service in sync
                        if (!phoneScreen.getNumber().equals(stats.getNumber())) {
                            // A non-empty number from the service wins. An unregistered phone
                            // screen takes it, saves it and refreshes the shop, while a registered
                            // one only takes it. An empty or null service number is replaced by
                            // the phone screen's number.
                            if (stats.getNumber() != null && !stats.getNumber().equals("")) {
                                if (!phoneScreen.isRegistered()) {
                                    phoneScreen.setNumber(stats.getNumber());
                                    phoneScreen.save();
                                    shopScreen.refresh();
                                    break change;
                                }
                                phoneScreen.setNumber(stats.getNumber());
                                break change;
                            }
                            stats.setNumber(phoneScreen.getNumber());
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 31:
            case 32:
            case 44:
            case 201:
            case 202:
            case 203:
            case 212:
            case 213:
            case 215:
                handleMenu(state, phase, param);
                return;
            case 33: {
                switch (phase) {
                    case 0:
                        // Entering the shop opens and lays it out before the title is set. Leaving
                        // it keeps the menu row for the way back.
                        shopScreen.open();
                        shopScreen.layout();
                        shopScreen.setFont(defaultFont);
                        openMenu(state);
                        break change;
                    case 1:
                        shopScreen.close();
                        savedSelection = getSavedSelection(state);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 34:
            case 36:
            case 37:
            case 38:
            case 41:
            case 42:
                handleMenu(state, phase, param);
                return;
            case 35:
            case 135:
            case 208:
            case 209:
                handlePopup(state, phase);
                return;
            case 47:
                handleLanguageMenu(state, phase, param);
                return;
            case 71: {
                switch (phase) {
                    case 0:
                        // Param 2 moves to the next level and sends command 1 before starting it,
                        // and param 3 starts the current levelIndex again. Param 1 passes false to
                        // setActive, the value setPaused uses for unpausing.
                        if (param == 2) {
                            levelIndex++;
                            battleScreen.sendCommand(1);
                            addProgress(4);
                            battleScreen.startStage(gameMode, levelIndex, difficulty);
                            addProgress(8);
                            break change;
                        }
                        if (param == 3) {
                            battleScreen.startStage(gameMode, levelIndex, difficulty);
                            addProgress(8);
                            break change;
                        }
                        if (param == 1) {
                            battleScreen.setActive(false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 72: {
                switch (phase) {
                    case 0:
                        // Opening the pause menu passes true, the value setPaused uses for
                        // pausing.
                        battleScreen.setActive(true);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 73:
                return;
            case 81: {
                switch (phase) {
                    case 0:
                        // Each prompt sub-state sets promptText on entry. Leaving 81 turns sound
                        // on for param 1 and off for any other value.
                        promptText = texts[23];
                        break change;
                    case 1:
                        if (param == 1) {
                            soundPlayer.setEnabled(true);
                            break change;
                        }
                        soundPlayer.setEnabled(false);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 82: {
                switch (phase) {
                    case 0:
                        promptText = texts[36];
                        break change;
                    case 1:
                        // Leaving prompt 82 brings back menu 46's saved row. Param 1 also clears
                        // the phone screen and refreshes the phone menu.
                        savedSelection = getSavedSelection(46);
                        if (param == 1) {
                            phoneScreen.clear();
                            refreshPhoneMenu();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 83: {
                switch (phase) {
                    case 0:
                        promptText = texts[35];
                        break change;
                    case 1:
                        savedSelection = getSavedSelection(45);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 91: {
                switch (phase) {
                    case 0:
                        // Entering the splash starts its clock in the first phase, at 0 percent.
                        splashCovering = false;
                        splashStart = System.currentTimeMillis();
                        splashPercent = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 204: {
                switch (phase) {
                    case 0:
                        // Sub-states 204 and 261 both open the level list; 261 also starts the
                        // list's hold.
                        openLevelSelect();
                        break change;
                    case 1:
                        closeLevelSelect();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 205: {
                switch (phase) {
                    case 0: {
                        // Restores the row kept from the last visit.
                        openMenu(state);
                        menu.select(savedSelection);
                        panel.loadSprites();
                        topOptionSprite = createSprite(16);
                        middleOptionSprite = createSprite(18);
                        bottomOptionSprite = createSprite(17);
                        // The spacing above the panel title is reused below the title line and,
                        // tripled, above the panel bottom. For a 40-pixel top gap of 4 and an
                        // 18-pixel font: stageLineTop = 44 + 18 + 4 = 66.
                        int spacing = panelTextTop(panel) - panel.getBodyTop();
                        stageLineTop = panelTextTop(panel) + bitmapFont.getLineHeight() + spacing;
                        stageLineBottom = panel.getBodyTop() + panel.getFourSegmentHeight() - spacing * 3;
                        // The option boxes are the inner 48/68 of the sprite height and 172/212 of
                        // its width, spaced by an eleventh of the height and centred between the
                        // two lines. With 212 x 68 sprites the boxes are 172 x 48 with a gap of 6,
                        // and optionLeft is (240 - 172) / 2 = 34 on a 240-pixel screen.
                        optionHeight = topOptionSprite.getHeight() * 48 / 68;
                        optionWidth = topOptionSprite.getWidth() * 172 / 212;
                        optionGap = topOptionSprite.getHeight() / 11;
                        optionLeft = (screenWidth - optionWidth) / 2;
                        optionTop = stageLineTop + (stageLineBottom - stageLineTop - 3 * optionHeight - 2 * optionGap) / 2;

                        // Each sprite is placed so that its inner area lands on its option box.
                        int x = optionLeft - (topOptionSprite.getWidth() - optionWidth) / 2;
                        int y = optionTop - (topOptionSprite.getHeight() - optionHeight) / 2;

                        topOptionSprite.setPosition(x, y);
                        y += optionHeight + optionGap;
                        middleOptionSprite.setPosition(x, y);
                        y += optionHeight + optionGap;
                        bottomOptionSprite.setPosition(x, y);

                        animateArrow(arrowSprite.getWidth() / 4);
                        break change;
                    }
                    case 1:
                        panel.releaseSprites();
                        releaseSprite(18);
                        releaseSprite(17);
                        releaseSprite(16);
                        topOptionSprite = null;
                        middleOptionSprite = null;
                        bottomOptionSprite = null;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 207: {
                switch (phase) {
                    case 0:
                        openMenu(state);
                        menu.select(savedSelection);
                        // A phone request left pending is sent when the play menu opens.
                        if (phoneScreen.hasPending()) {
                            phoneScreen.send();
                            break change;
                        }
                        break;
                    case 1:
                        // Param 2 keeps the row for the way back; any other value makes the menu
                        // start at the top next time.
                        if (param == 2) {
                            savedSelection = getSavedSelection(state);
                            break change;
                        }
                        savedSelection = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 217:
            case 239:
            case 240:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246: {
                switch (phase) {
                    case 0:
                        MessageBox.highlightColor = colorBrown;
                        openMenu(state);
                        // The tower screen is reset and taken out of editing only when it is
                        // reached from the level list.
                        if (getPreviousSubState() == 204 || getPreviousSubState() == 261) {
                            towerScreen.reset();
                            towerScreen.setEditing(false);
                        }
                        towerScreen.open(state);
                        break change;
                    case 1:
                        MessageBox.highlightColor = colorBrown;
                        towerScreen.close(state);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 251: {
                switch (phase) {
                    case 0: {
                        panel.loadSprites();
                        headerSprite = createSprite(85);
                        coinSprite = createSprite(241);
                        costIcon = createSprite(132);
                        panel.centerOnScreen();
                        // The gap is a twelfth of the header height. The header sits an eleventh
                        // of the panel body down, the first line a twentieth of the header height
                        // below it, and the title between two lines set a bitmap line plus twice
                        // the gap plus 1 apart. With a 48-pixel header the gap is 4, so lineBottom
                        // = lineTop + line height + 9.
                        int gap = headerSprite.getHeight() / 12;
                        headerSprite.setPosition((Engine.screenWidth - headerSprite.getWidth()) / 2,
                                panel.getBodyTop() + panel.getFourSegmentHeight() / 11);
                        lineTop = headerSprite.getY() + headerSprite.getHeight() + headerSprite.getHeight() / 20;
                        titleY = lineTop + gap + 1;
                        lineBottom = lineTop + bitmapFont.getLineHeight() + 1 + gap * 2;
                        coinSprite.setPosition(0, lineBottom + coinSprite.getHeight() / 3);
                        coinSprite.setFrame(2);
                        openMenu(state);
                        // Row 1 is selected on entry.
                        menu.select(1);
                        menu.setPosition(marginX, menuTop);
                        int reward;
                        // The campaign names the level by number, counting from 1, and uses its
                        // level reward. Bonus mode uses texts[105] and the bonus reward.
                        if (gameMode == 0) {
                            levelTitle = new StringBuffer().append(texts[271]).append(" ")
                                    .append(levelList.getSelectedIndex() + 1).toString();
                            reward = shopScreen.getLevelReward(levelList.getSelectedIndex());
                        } else {
                            levelTitle = texts[105];
                            reward = shopScreen.getBonusReward();
                        }
                        goldText = new StringBuffer().append(texts[208])
                                .append(": ").append(reward).toString();
                        //center the list below the coin line
                        int firstY = menu.getRow(0).getY();
                        int lastBottom = menu.getRow(menu.getRows().length - 1).getY()
                                + menu.getRow(menu.getRows().length - 1).getHeight();
                        int listHeight = lastBottom - firstY;
                        int space = panel.getBodyTop() + panel.getFourSegmentHeight() - (coinSprite.getY() + coinSprite.getHeight());
                        int listTop = coinSprite.getY() + coinSprite.getHeight() + (space - listHeight) / 2;
                        menu.setPosition(marginX, menuTop + (listTop - firstY));
                        break change;
                    }
                    case 1:
                        // The menu goes back to its home position, and bonus mode keeps the row of
                        // 205 for the way back.
                        menu.setPosition(marginX, menuTop);
                        panel.releaseSprites();
                        releaseSprite(85);
                        releaseSprite(241);
                        releaseSprite(132);
                        headerSprite = null;
                        coinSprite = null;
                        costIcon = null;
                        if (gameMode == 1) {
                            savedSelection = getSavedSelection(205);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 255: {
                switch (phase) {
                    case 0:
                        // The daily bonus screen holds its own resources from entry until exit.
                        dailyBonusScreen.startMode();
                        break change;
                    case 1:
                        dailyBonusScreen.releaseResources();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 256: {
                switch (phase) {
                    case 0:
                        openMenu(state);
                        infoScreen.open();
                        break change;
                    case 1:
                        infoScreen.close();
                        savedSelection = getSavedSelection(state);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 261: {
                switch (phase) {
                    case 0:
                        openLevelSelect();
                        levelList.startHold();
                        break change;
                    case 1:
                        closeLevelSelect();
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * A negative spacing of a sixth of the line height: an 18-pixel line height gives -3.
     */
    public static int menuOffset(BitmapFont font) {
        return -font.getLineHeight() / 6;
    }

    /**
     * Loads the menu scenery sprites and the selection arrow; layoutMenuSprites must run before
     * they are painted.
     */
    private void loadMenuSprites() {
        menuRightSprite = createSprite(2);
        menuLeftSprite = createSprite(3);
        logoSprite = createSprite(9);
        menuLeftDecor = createSprite(26);
        menuBaseSprite = createSprite(19);
        menuRightDecor = createSprite(33);
        menuTopSprite = createSprite(76);
        menuCenterSprite = createSprite(51);
        arrowSprite = createSprite(121);
    }

    /**
     * Centred horizontally, one seventh of its own height below the top edge.
     */
    public static void placeAtTop(Sprite sprite) {
        sprite.setPosition((screenWidth - sprite.getWidth()) / 2, sprite.getHeight() / 7);
    }

    public static void placeAtBottom(Sprite sprite) {
        sprite.setPosition((screenWidth - sprite.getWidth()) / 2, screenHeight - sprite.getHeight());
    }

    private void layoutMenuSprites() {
        menuLeftSprite.setPosition(0, screenHeight - menuLeftSprite.getHeight());
        menuRightSprite.setPosition(screenWidth - menuRightSprite.getWidth(), screenHeight - menuRightSprite.getHeight());
        menuCenterSprite.setPosition((screenWidth - menuCenterSprite.getWidth()) / 2, screenHeight - menuCenterSprite.getHeight());
        placeAtBottom(menuBaseSprite);
        menuTopSprite.setPosition((screenWidth - menuTopSprite.getWidth()) / 2, menuBaseSprite.getY() - 9 * menuTopSprite.getHeight() / 10);
        int groundY = screenHeight - 6 * menuLeftSprite.getHeight() / 25;
        menuLeftDecor.setPosition(menuLeftDecor.getWidth() / 5, groundY - 4 * menuLeftDecor.getHeight() / 5);
        menuRightDecor.setPosition(screenWidth - menuRightDecor.getWidth() - menuRightDecor.getWidth() / 10, groundY - menuRightDecor.getHeight() / 2);
        placeAtTop(logoSprite);
    }

    /**
     * Loads (phase 0) or releases (phase 1) the battle resources.
     */
    private void loadBattle(int phase) {
        switch (phase) {
            case 0: {
                // nextInt() % 3 lies in -2 to 2, so the track is 1 plus 0 to 2, one of the three
                // battle tracks.
                musicTrack = 1 + Math.abs(random.nextInt() % 3);
                if (soundPlayer.isEnabled()) {
                    soundPlayer.play(musicTrack, -1, false);
                }
                // Battle sprites go into BattleScreen's static fields, and each addProgress moves
                // the loading bar.
                BattleScreen.playerCursor = createSprite(202);
                BattleScreen.pipSprite = createSprite(252);
                addProgress(5);
                BattleScreen.towerIcon0 = createSprite(163);
                BattleScreen.towerIcon1 = createSprite(159);
                BattleScreen.towerIcon2 = createSprite(153);
                addProgress(5);
                BattleScreen.towerIcon3 = createSprite(152);
                BattleScreen.towerIcon4 = createSprite(156);
                BattleScreen.towerIcon5 = createSprite(150);
                addProgress(5);
                BattleScreen.lockSprite = createSprite(122);
                BattleScreen.gatesSprite = createSprite(191);
                addProgress(5);
                BattleScreen.orcSprite = createSprite(171);
                BattleScreen.skeletonSprite = createSprite(158);
                BattleScreen.witchSprite = createSprite(178);
                BattleScreen.demonSprite = createSprite(172);
                addProgress(5);
                BattleScreen.iceElementalSprite = createSprite(151);
                BattleScreen.fireElementalSprite = createSprite(146);
                BattleScreen.deathKnightSprite = createSprite(157);
                BattleScreen.ghostSprite = createSprite(194);
                BattleScreen.drakeSprite = createSprite(185);
                addProgress(5);
                BattleScreen.levelStarsSprite = createSprite(241);
                BattleScreen.poisonFxSprite = createSprite(234);
                BattleScreen.fireFxSprite = createSprite(211);
                BattleScreen.iceFxSprite = createSprite(183);
                BattleScreen.auraFxSprite = createSprite(176);
                BattleScreen.deathMoneyFxSprite = createSprite(154);
                addProgress(5);
                BattleScreen.bottomPanel = createSprite(164);
                BattleScreen.badgeSprite = createSprite(227);
                BattleScreen.buttonSprite = createSprite(224);
                BattleScreen.statIcons = createSprite(78);
                BattleScreen.infoIcon = createSprite(125);
                BattleScreen.warningSprite = createSprite(132);
                BattleScreen.sideIcon = createSprite(257);
                BattleScreen.bossIcons = createSprite(196);
                BattleScreen.waveIcons = createSprite(182);
                BattleScreen.topPanel = createSprite(184);
                BattleScreen.topIcons = createSprite(189);
                BattleScreen.backdrop = createSprite(1);
                addProgress(5);
                BattleScreen.topPlate = createSprite(186);
                BattleScreen.topArrow = createSprite(212);
                BattleScreen.counterBadge = createSprite(83);
                BattleScreen.counterIcon = createSprite(39);
                BattleScreen.tagSprite = createSprite(101);
                BattleScreen.slotSprite = createSprite(118);
                BattleScreen.bottomBarCenter = createSprite(195);
                addProgress(5);
                BattleScreen.infoCard = createSprite(38);
                BattleScreen.confirmButton = createSprite(177);
                BattleScreen.statRowIcon = createSprite(232);
                BattleScreen.optionButton = createSprite(188);
                BattleScreen.arrowShotSprite = createSprite(251);
                BattleScreen.achievementSprite = createSprite(220);
                BattleScreen.achievementText1Sprite = createSprite(94);
                BattleScreen.achievementText2Sprite = createSprite(131);
                BattleScreen.achievementShadowSprite = createSprite(95);
                BattleScreen.achievementShadow2Sprite = createSprite(53);
                addProgress(5);
                ((BattleScreen) battleScreen).layoutPrompt(menu);
                // The pause menu rows are loaded now: 201 for the campaign and 203 for bonus mode.
                if (gameMode == 0) {
                    openMenu(201);
                } else {
                    openMenu(203);
                }
                addProgress(2);
                // These two are plain images loaded by file name from SpriteData.spriteNames. A
                // failure is only printed.
                try {
                    BattleScreen.waveProgressImage = Image.createImage(new StringBuffer().append("/com/lannolor/fantasydefense/")
                            .append(SpriteData.spriteNames[222]).append(".png").toString());
                    BattleScreen.gaugeImage = Image.createImage(new StringBuffer().append("/com/lannolor/fantasydefense/")
                            .append(SpriteData.spriteNames[116]).append(".png").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                addProgress(10);
                // Only the pet chosen in GameCore gets its sprites; 0 or any other value loads
                // none.
                if (GameCore.getInstance().getPet() == 1) {
                    BattleScreen.wyvernSprite = createSprite(165);
                    BattleScreen.wyvernFxSprite = createSprite(242);
                } else if (GameCore.getInstance().getPet() == 2) {
                    BattleScreen.dragonSprite = createSprite(166);
                    BattleScreen.dragonFxSprite = createSprite(205);
                } else if (GameCore.getInstance().getPet() == 3) {
                    BattleScreen.hydraSprite = createSprite(155);
                    BattleScreen.hydraFxSprite = createSprite(240);
                }
                // Only the first unlocked siege weapon, checked in the order 0, 1, 2, gets its
                // sprites.
                if (GameCore.getInstance().getSiegeWeapons()[0].isUnlocked()) {
                    BattleScreen.catapultSprite = createSprite(175);
                    BattleScreen.catapultFxSprite = createSprite(238);
                } else if (GameCore.getInstance().getSiegeWeapons()[1].isUnlocked()) {
                    BattleScreen.ballistaSprite = createSprite(179);
                    BattleScreen.ballistaFxSprite = createSprite(228);
                } else if (GameCore.getInstance().getSiegeWeapons()[2].isUnlocked()) {
                    BattleScreen.cannonSprite = createSprite(167);
                    BattleScreen.cannonFxSprite = createSprite(223);
                }
                BattleScreen.portalSprite = createSprite(174);
                addProgress(10);
                return;
            }
            case 1:
                // The menu is set back to the menu area, because the battle code is handed the
                // same menu for its pause prompt.
                menu.setSize(getMenuWidth(), menuBottom - menuTop);
                // Leaving the battle switches back to menu track 0.
                musicTrack = 0;
                if (soundPlayer.isEnabled()) {
                    soundPlayer.play(musicTrack, -1, false);
                }
                releaseSprite(202);
                releaseSprite(160);
                releaseSprite(163);
                releaseSprite(159);
                releaseSprite(153);
                addProgress(5);
                releaseSprite(152);
                releaseSprite(156);
                releaseSprite(150);
                addProgress(5);
                releaseSprite(122);
                releaseSprite(191);
                releaseSprite(171);
                releaseSprite(158);
                releaseSprite(178);
                releaseSprite(172);
                addProgress(5);
                releaseSprite(151);
                releaseSprite(146);
                releaseSprite(157);
                releaseSprite(194);
                releaseSprite(185);
                addProgress(5);
                releaseSprite(253);
                releaseSprite(255);
                releaseSprite(254);
                releaseSprite(241);
                releaseSprite(245);
                addProgress(5);
                releaseSprite(252);
                releaseSprite(234);
                releaseSprite(211);
                releaseSprite(183);
                releaseSprite(176);
                releaseSprite(154);
                addProgress(5);
                releaseSprite(165);
                releaseSprite(166);
                releaseSprite(155);
                releaseSprite(242);
                releaseSprite(205);
                releaseSprite(240);
                addProgress(5);
                releaseSprite(175);
                releaseSprite(179);
                releaseSprite(167);
                releaseSprite(238);
                releaseSprite(228);
                releaseSprite(223);
                BattleScreen.unloadAssets(0);
                addProgress(5);
                releaseSprite(164);
                releaseSprite(227);
                releaseSprite(224);
                releaseSprite(78);
                releaseSprite(132);
                releaseSprite(125);
                releaseSprite(78);
                releaseSprite(222);
                releaseSprite(257);
                releaseSprite(196);
                releaseSprite(182);
                releaseSprite(184);
                releaseSprite(189);
                releaseSprite(1);
                addProgress(5);
                releaseSprite(186);
                releaseSprite(212);
                releaseSprite(83);
                releaseSprite(39);
                releaseSprite(101);
                releaseSprite(38);
                releaseSprite(118);
                releaseSprite(195);
                releaseSprite(177);
                releaseSprite(232);
                releaseSprite(251);
                releaseSprite(188);
                releaseSprite(220);
                releaseSprite(94);
                releaseSprite(131);
                releaseSprite(95);
                releaseSprite(53);
                releaseSprite(118);
                releaseSprite(27);
                addProgress(5);
                releaseSprite(174);
                // Clearing the static fields drops the references held for the battle. towerFrames
                // keeps its length, with null entries.
                BattleScreen.gridTile = null;
                BattleScreen.playerCursor = null;
                BattleScreen.towerOverlay = null;
                BattleScreen.pipSprite = null;
                BattleScreen.towerIcon0 = null;
                BattleScreen.towerIcon1 = null;
                BattleScreen.towerIcon2 = null;
                BattleScreen.towerIcon3 = null;
                BattleScreen.towerIcon4 = null;
                BattleScreen.towerIcon5 = null;
                BattleScreen.lockSprite = null;
                BattleScreen.gatesSprite = null;
                BattleScreen.orcSprite = null;
                BattleScreen.skeletonSprite = null;
                BattleScreen.witchSprite = null;
                BattleScreen.demonSprite = null;
                BattleScreen.iceElementalSprite = null;
                BattleScreen.fireElementalSprite = null;
                BattleScreen.deathKnightSprite = null;
                BattleScreen.ghostSprite = null;
                BattleScreen.drakeSprite = null;
                addProgress(5);
                BattleScreen.themeDecor = null;
                BattleScreen.themeDecorAlt = null;
                BattleScreen.levelStarsSprite = null;
                BattleScreen.poisonFxSprite = null;
                BattleScreen.fireFxSprite = null;
                BattleScreen.iceFxSprite = null;
                BattleScreen.auraFxSprite = null;
                BattleScreen.deathMoneyFxSprite = null;
                BattleScreen.bottomPanel = null;
                BattleScreen.badgeSprite = null;
                BattleScreen.buttonSprite = null;
                BattleScreen.statIcons = null;
                BattleScreen.warningSprite = null;
                BattleScreen.infoIcon = null;
                BattleScreen.waveProgressImage = null;
                BattleScreen.sideIcon = null;
                BattleScreen.bossIcons = null;
                BattleScreen.waveIcons = null;
                BattleScreen.topPanel = null;
                BattleScreen.topIcons = null;
                BattleScreen.backdrop = null;
                BattleScreen.topPlate = null;
                BattleScreen.topArrow = null;
                BattleScreen.counterBadge = null;
                BattleScreen.counterIcon = null;
                BattleScreen.tagSprite = null;
                BattleScreen.slotSprite = null;
                BattleScreen.bottomBarCenter = null;
                BattleScreen.infoCard = null;
                BattleScreen.confirmButton = null;
                BattleScreen.statRowIcon = null;
                BattleScreen.optionButton = null;
                BattleScreen.arrowShotSprite = null;
                BattleScreen.achievementSprite = null;
                BattleScreen.achievementText1Sprite = null;
                BattleScreen.achievementText2Sprite = null;
                BattleScreen.achievementShadowSprite = null;
                BattleScreen.achievementShadow2Sprite = null;
                BattleScreen.gaugeImage = null;
                BattleScreen.confirmIcon = null;
                BattleScreen.themeScenery = null;
                BattleScreen.themeEdge = null;
                BattleScreen.wyvernSprite = null;
                BattleScreen.dragonSprite = null;
                BattleScreen.hydraSprite = null;
                BattleScreen.wyvernFxSprite = null;
                BattleScreen.dragonFxSprite = null;
                BattleScreen.hydraSprite = null;
                BattleScreen.hydraFxSprite = null;
                BattleScreen.catapultSprite = null;
                BattleScreen.ballistaSprite = null;
                BattleScreen.cannonSprite = null;
                BattleScreen.catapultFxSprite = null;
                BattleScreen.ballistaFxSprite = null;
                BattleScreen.cannonFxSprite = null;
                BattleScreen.portalSprite = null;
                for (int i = 0; i < BattleScreen.towerFrames.length; i++) {
                    BattleScreen.towerFrames[i] = null;
                }
                addProgress(5);
                BattleScreen.resetState();
                addProgress(5);
                break;
            default:
                break;
        }
    }

    /**
     * Shared entry and exit for the plain menus. Entry selects savedSelection and, when returning
     * from prompt 83, scrolls that row into view.
     */
    private void handleMenu(int menuId, int phase, int param) {
        switch (phase) {
            case 0:
                openMenu(menuId);
                menu.select(savedSelection);
                if (getPreviousSubState() == 83) {
                    scrollToRow(savedSelection, menu);
                    return;
                }
                break;
            case 1:
                // Leaving 41 or 42 turns the selected row into levelIndex. Param 2 keeps the row
                // for the way back.
                if (menuId == 41 || menuId == 42) {
                    levelIndex = menu.getSelected();
                }
                if (param == 2) {
                    savedSelection = getSavedSelection(menuId);
                    return;
                }
                savedSelection = 0;
                break;
            default:
                break;
        }
    }

    /**
     * After the shop is reset, a menu 32 with one row gets its phone item back if the phone screen
     * is enabled. Otherwise, a registered phone clears the kept row of menu 207 and reopens menu
     * 32.
     */
    private void refreshPhoneMenu() {
        shopScreen.reset();
        if (super.getMenuTexts(32).length == 1) {
            openPhoneMenu(phoneScreen.isEnabled());
            return;
        }
        if (phoneScreen.isRegistered()) {
            clearSelection(207);
            openMenu(32);
        }
    }

    /**
     * Resets each subsystem in turn, with rising progress steps in between. It then zeroes the
     * tracker's mirrored counters and their records 50 to 56 and 61, so memory and store agree.
     */
    public final void resetProgress() {
        Engine.addProgress(2);
        infoScreen.reset();
        Engine.addProgress(4);
        dailyBonusScreen.resetToFirstDay();
        Engine.addProgress(6);
        levelList.resetProgress();
        Engine.addProgress(8);
        tutorial.clear();
        Engine.addProgress(10);
        towerScreen.clear();
        Engine.addProgress(12);
        GameCore.getInstance().clear();
        Engine.addProgress(14);
        statsHolder.reset();
		statsHolder.record50 = 0;
		statsHolder.record51 = 0;
		statsHolder.record52 = 0;
		statsHolder.record53 = 0;
		statsHolder.record54 = 0;
		statsHolder.record55 = 0;
		statsHolder.record56 = 0;
		statsHolder.record61 = 0;
		recordStore.writeInt(statsHolder.record50, 50);
		recordStore.writeInt(statsHolder.record51, 51);
		recordStore.writeInt(statsHolder.record52, 52);
		recordStore.writeInt(statsHolder.record53, 53);
		recordStore.writeInt(statsHolder.record54, 54);
		recordStore.writeInt(statsHolder.record55, 55);
		recordStore.writeInt(statsHolder.record56, 56);
		recordStore.writeInt(statsHolder.record61, 61);
        Engine.addProgress(16);
        refreshPhoneMenu();
    }

    /**
     * Draws by mode first, since modes 2, 3 and 22 have screens of their own, and by state
     * otherwise. After the state screens the session is painted on top.
     */
    public final void paintScreen(Graphics graphics) {

        switch (getMode()) {
            case 2: {
                // Pause screen: texts[10] on a plain background, with the soft key at the
                // bottom-left.
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-16777216);

                drawText(graphics, texts[10], centerX, screenHeight / 3,
                           Graphics.TOP | Graphics.HCENTER,
                           defaultFont);

                softKeys.setFrame(0);
                softKeys.setPosition(1, (screenHeight - softKeys.getHeight()) - 1);
                softKeys.paint(graphics);
                return;
            }

            // Mode 3 fills the full display size, fullWidth and fullHeight rather than
            // screenWidth, and draws texts[102] inside a 25-pixel border.
            case 3: {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, fullWidth, fullHeight);
                graphics.setColor(-65536);
                graphics.fillRect(25, 25, fullWidth - 50, fullHeight - 50);
                graphics.setColor(-16777216);

                drawText(graphics, texts[102],
                           fullCenterX, fullHeight / 3, Graphics.TOP | Graphics.HCENTER,
                           defaultFont);
                return;
            }
            case 22: {
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                popupBox.setPosition(marginX, menuTop);
                popupBox.paint(graphics);

                softKeys.setFrame(0);
                softKeys.setPosition(0, (screenHeight - softKeys.getHeight()));
                softKeys.paint(graphics);
                return;
            }
            default:
                switch (getState()) {
                    // State 0 is the loading screen. Its two animations step one frame on each
                    // paint.
                    case 0: {
                        //loading screen
                        graphics.setColor(-29);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);

                        loadingLogo.paint(graphics);

                        loadingLeftAnim.setFrame((loadingLeftAnim.getFrame() + 1) %
                                      loadingLeftAnim.getFrameSequenceLength());
                        loadingLeftAnim.paint(graphics);

                        loadingRightAnim.setFrame((loadingRightAnim.getFrame() + 1) %
                                      loadingRightAnim.getFrameSequenceLength());
                        loadingRightAnim.paint(graphics);

                        //draw the ends of the progress bar
                        for (int i = 0; i < progressFrame.getFrameSequenceLength(); i++) {
                            progressFrame.setTransform(Sprite.TRANS_NONE);
                            progressFrame.setFrame(i);
                            progressFrame.setPosition(barLeft + (i * progressFrame.getWidth()), barTop);
                            progressFrame.paint(graphics);

                            // The right cap repeats the cap frames in reverse order, mirrored, so
                            // it matches the left one.
                            progressFrame.setTransform(Sprite.TRANS_MIRROR);
                            progressFrame.setFrame(progressFrame.getFrameSequenceLength() - (i + 1));
                            progressFrame.setPosition(barRight + (i * progressFrame.getWidth()), barTop);
                            progressFrame.paint(graphics);
                        }

                        // Frame 2 tiles the middle, from the end of the left cap up to barRight.
                        progressFrame.setTransform(Sprite.TRANS_NONE);
                        progressFrame.setFrame(2);
                        for (int tileX = barLeft + (progressFrame.getWidth() * progressFrame.getFrameSequenceLength());
                             tileX < barRight; tileX += progressFrame.getWidth()) {
                            progressFrame.setPosition(tileX, barTop);
                            progressFrame.paint(graphics);
                        }
                        // Progress is capped at 100. Example: fillCount 12 at 50 percent draws 6
                        // pieces.
                        int progress = getLoadProgress();
                        if (progress > 100) {
                            progress = 100;
                        }
                        int x = fillStart - progressFrame.getWidth();
                        int count;
                        // The first piece uses frame 0 and later pieces frame 1. A piece that
                        // lands exactly on barRight is drawn as a mirrored frame 0 to close the
                        // fill, and it ends the loop.
                        if ((count = fillCount * progress / 100) > 0) {
                            progressFill.setTransform(Sprite.TRANS_NONE);
                            progressFill.setFrame(0);
                            progressFill.setPosition(x, fillTop);
                            progressFill.paint(graphics);

                            int fillX = x + progressFill.getWidth();
                            progressFill.setFrame(1);
                            for (int i = 1; i < count; i++) {
                                if (fillX == barRight) {
                                    progressFill.setTransform(Sprite.TRANS_MIRROR);
                                    progressFill.setFrame(0);
                                    progressFill.setPosition(barRight, fillTop);
                                    progressFill.paint(graphics);
                                    break;
                                }
                                progressFill.setTransform(Sprite.TRANS_NONE);
                                progressFill.setPosition(fillX, fillTop);
                                progressFill.paint(graphics);
                                fillX += progressFill.getWidth();
                            }
                        }

                        graphics.setColor(colorBrown);
                        graphics.setFont(defaultFont);
                        graphics.drawString(texts[19], screenWidth / 2,
                                barTop + progressFrame.getHeight() + 2 * barGap,
                                Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    case 11:
                    case 12:
                        graphics.setColor(-1);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 13:
                        paintMenu(graphics);
                        softKeys.setFrame(0);
                        softKeys.setPosition(0, screenHeight - softKeys.getHeight());
                        softKeys.paint(graphics);
                        break;
                    case 14:
                        switch (getSubState()) {
                            case 81:
                            case 82:
                            case 83:
                                graphics.setColor(-1);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(-16777216);
                                break;
                            default:
                                break;
                        }
                        // The prompt text is drawn with both soft keys below it.
                        drawText(graphics, promptText, centerX, screenHeight / 3,
                                   Graphics.TOP | Graphics.HCENTER, defaultFont);

                        softKeys.setFrame(0);
                        softKeys.setPosition(0, (screenHeight - softKeys.getHeight()));
                        softKeys.paint(graphics);

                        softKeys.setFrame(1);
                        softKeys.setPosition((screenWidth - softKeys.getWidth()), (screenHeight - softKeys.getHeight()));
                        softKeys.paint(graphics);
                        break;
                    case 15:
                        switch (getSubState()) {
                            case 91: {
                                graphics.setColor(-1);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                splashSprite.paint(graphics);
                                int percent = splashPercent;

                                //fade the splash in with horizontal strips
                                graphics.setColor(-1);
                                // White bars, one every twentieth of the screen height, grow with
                                // the percentage. On 320 pixels they are 16 apart and 8 high at 50
                                // percent, so at 100 they cover the splash.
                                int strip = screenHeight / 20;
                                for (int i = 0; i < 21; i++) {
                                    graphics.fillRect(0, i * strip, screenWidth, strip * percent / 100);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 16:
                        graphics.setColor(-1);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        titleScreenSprite.paint(graphics);
                        if (blinkOn) {
                            graphics.setColor(-31487);
                        } else {
                            graphics.setColor(-16777216);
                        }
                        drawText(graphics, texts[26], screenWidth / 2, screenHeight - defaultFont.getHeight() * 3 / 2,
                                Graphics.TOP | Graphics.HCENTER, defaultFont);
                        break;
                    case 17: {
                        // Level and tower screens paint themselves and the session, then return
                        // before the soft keys below.
                        if (isLevelScreen()) {
                            levelList.paint(graphics);
                            session.paint(graphics);
                            return;
                        }
                        if (isTowerScreen(getSubState())) {
                            towerScreen.paint(graphics);
                            session.paint(graphics);
                            return;
                        }
                        if (isShopScreen()) {
                            paintMenuBackground(graphics);
                            shopScreen.paint(graphics);
                        } else if (isDailyBonusScreen()) {
                            dailyBonusScreen.paintScreen(graphics);
                        } else {
                            if (isInfoScreen()) {
                                paintMenuScenery(graphics);
                                infoScreen.paint(graphics);
                                session.paint(graphics);
                                return;
                            }
                            // Level reward screen: the level list or scenery behind it, then the
                            // panel, the header, the title between two lines, and the reward with
                            // its coin.
                            if (getSubState() == 251) {
                                if (gameMode == 0) {
                                    levelList.paint(graphics);
                                } else {
                                    paintMenuScenery(graphics);
                                }
                                panel.paintFull(graphics);
                                headerSprite.paint(graphics);
                                graphics.setColor(colorKhaki);
                                graphics.drawLine(ProgressBar.leftBound, lineTop, ProgressBar.rightBound, lineTop);
                                bitmapFont.drawText(graphics, levelTitle, screenWidth / 2, titleY, Graphics.HCENTER | Graphics.TOP);

                                graphics.setColor(colorKhaki);
                                graphics.drawLine(ProgressBar.leftBound, lineBottom, ProgressBar.rightBound, lineBottom);

                                int coinX;
                                // The coin, half a coin width of space and the reward text are
                                // centred as one block. coinX is the block start, and the text
                                // follows 1.5 coin widths later.
                                int textX = (coinX = (screenWidth - coinSprite.getWidth() * 3 / 2
                                        - defaultFont.stringWidth(goldText)) / 2)
                                        + coinSprite.getWidth() * 3 / 2;
                                // The reward text sits below lineBottom, moved down by half of
                                // what the title band has beyond one line.
                                int textY = lineBottom + (lineBottom - lineTop - bitmapFont.getLineHeight()) / 2;
                                graphics.setFont(defaultFont);
                                graphics.setColor(colorBrown);
                                graphics.drawString(goldText, textX, textY, Graphics.TOP | Graphics.LEFT);
                                coinSprite.setPosition(coinX, textY + (defaultFont.getHeight() - coinSprite.getHeight()) / 2);
                                coinSprite.paint(graphics);

                                if (gameMode == 1) {
                                    menu.setPosition(menu.getX(), menu.getY());
                                    menu.paint(graphics);
                                } else {
                                    menu.setPosition(menu.getX(), menu.getY());

                                    // Campaign rows span two thirds of the panel's full width,
                                    // with the name on the left and the cost right-aligned beside
                                    // the cost icon.
                                    int rowWidth = (panel.getFullWidth() << 1) / 3;
                                    int iconGap = costIcon.getWidth() / 4;
                                    int rowLeft = (Engine.screenWidth - rowWidth) / 2;

                                    Row[] rowArray = menu.getRows();
                                    //each row shows its name and the upgrade cost
                                    for (int i = 0; i < rowArray.length; i++) {
                                        String name = rowArray[i].getComponent(0).toString();
                                        String prefix = "";
                                        // Row 0 is checked against 3, row 1 against 2 and any
                                        // later row against 1. A failed check prefixes the reward
                                        // with '+'.
                                        if (!levelList.isLevelAtMost(levelList.getSelectedIndex(),
                                                i == 0 ? 3 : i == 1 ? 2 : 1)) {
                                            prefix = new StringBuffer().append(prefix)
                                                    .append("+").toString();
                                        }
                                        String cost = new StringBuffer().append(prefix)
                                                .append(BattleScreen.getStageReward(levelList.getSelectedIndex(), i)).toString();
                                        int rowY = rowArray[i].getY();
                                        int rowHeight = rowArray[i].getHeight();
                                        int nameY = rowY + (rowHeight - bitmapFont.getLineHeight()) / 2;
                                        // Upper-case languages draw the names in the bitmap font;
                                        // others use the graphics context's current font.
                                        if (usesUpperCaseMenu()) {
                                            bitmapFont.drawText(graphics, name, rowLeft, nameY,
                                                    Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            graphics.drawString(name, rowLeft, nameY,
                                                    Graphics.TOP | Graphics.LEFT);
                                        }

                                        costIcon.setPosition(rowLeft + rowWidth - costIcon.getWidth(),
                                                rowY + (rowHeight - costIcon.getHeight()) / 2);
                                        costIcon.paint(graphics);
                                        int costX = costIcon.getX() - iconGap;
                                        int costY = rowY + (rowHeight - defaultFont.getHeight()) / 2;
                                        graphics.setFont(defaultFont);
                                        graphics.setColor(colorBrown);
                                        graphics.drawString(cost, costX, costY,
                                                Graphics.TOP | Graphics.RIGHT);
                                    }

                                    Row row = menu.getRow(menu.getSelected());
                                    // The arrows are placed in scrolled row coordinates, so the
                                    // context is shifted by the scroll offset and shifted back
                                    // afterwards.
                                    graphics.translate(0, menu.getScrollOffset());
                                    arrowSprite.setTransform(Sprite.TRANS_NONE);
                                    int leftX = rowLeft - arrowSprite.getWidth() * 5 / 4;
                                    arrowSprite.setPosition(leftX - arrowOffset,
                                            row.getY() + (row.getHeight() - arrowSprite.getHeight()) / 2);
                                    arrowSprite.paint(graphics);

                                    arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                                    int rightX = rowLeft + rowWidth + arrowSprite.getWidth() / 4;
                                    arrowSprite.setPosition(rightX + arrowOffset, arrowSprite.getY());
                                    arrowSprite.paint(graphics);

                                    graphics.translate(0, -menu.getScrollOffset());

                                    // Each paint moves the arrow swing one step.
                                    animateArrow(arrowSprite.getWidth() / 4);
                                }
                            } else if (getSubState() == 205) {
                                // Stage choice: the options are drawn from sprites clipped to
                                // their boxes, with arrows at both sides of the selected one.
                                menu.setPosition(menu.getX(), menu.getY());
                                menu.paint(graphics);
                                paintMenuScenery(graphics);
                                panel.paintFull(graphics);

                                drawStatusText(graphics, panelTextTop(panel));

                                graphics.setColor(colorKhaki);
                                graphics.drawLine(ProgressBar.leftBound, stageLineTop,
                                        ProgressBar.rightBound, stageLineTop);
                                // The clip is saved and restored, so clipping the three options
                                // does not affect later drawing.
                                int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();

                                graphics.setClip(optionLeft, optionTop, optionWidth, optionHeight);
                                topOptionSprite.paint(graphics);
                                graphics.setClip(optionLeft, optionTop + optionHeight + optionGap, optionWidth, optionHeight);
                                middleOptionSprite.paint(graphics);
                                graphics.setClip(optionLeft, optionTop + 2 * optionHeight + 2 * optionGap, optionWidth, optionHeight);
                                bottomOptionSprite.paint(graphics);

                                graphics.setClip(cx, cy, cw, ch);
                                graphics.drawLine(ProgressBar.leftBound, stageLineBottom,
                                        ProgressBar.rightBound, stageLineBottom);
                                // The arrows stay at 0 when the selection is outside 0 to 2.
                                int leftArrowX = 0, rightArrowX = 0, arrowY = 0;
                                switch (menu.getSelected()) {
                                    case 0:
                                        leftArrowX = topOptionSprite.getX();
                                        rightArrowX = topOptionSprite.getX() + topOptionSprite.getWidth() - arrowSprite.getWidth();
                                        arrowY = topOptionSprite.getY() + (topOptionSprite.getHeight() - arrowSprite.getHeight()) / 2;
                                        break;
                                    case 1:
                                        leftArrowX = middleOptionSprite.getX();
                                        rightArrowX = middleOptionSprite.getX() + middleOptionSprite.getWidth() - arrowSprite.getWidth();
                                        arrowY = middleOptionSprite.getY() + (middleOptionSprite.getHeight() - arrowSprite.getHeight()) / 2;
                                        break;
                                    case 2:
                                        leftArrowX = bottomOptionSprite.getX();
                                        rightArrowX = bottomOptionSprite.getX() + bottomOptionSprite.getWidth() - arrowSprite.getWidth();
                                        arrowY = bottomOptionSprite.getY() + (bottomOptionSprite.getHeight() - arrowSprite.getHeight()) / 2;
                                        break;
                                    default:
                                        break;
                                }

                                arrowSprite.setTransform(Sprite.TRANS_NONE);
                                arrowSprite.setPosition(leftArrowX - arrowOffset, arrowY);
                                arrowSprite.paint(graphics);
                                arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                                arrowSprite.setPosition(rightArrowX + arrowOffset, arrowY);
                                arrowSprite.paint(graphics);
                            } else if (isPopupScreen()) {
                                MessageBox.highlightColor = colorBrown;
                                paintMenuScenery(graphics);
                                panel.paintFull(graphics);

                                drawStatusText(graphics, panelTextTop(panel));
                                popupBox.setPosition(popupBox.getX(), popupBox.getY());
                                popupBox.paint(graphics);
                            } else if (phoneScreen.isVisible()) {
                                paintMenu(graphics);
                                phoneScreen.paint(graphics);
                            } else {
                                paintMenu(graphics);
                            }
                        }

                        // The left soft key is drawn on the listed sub-states; both groups do the
                        // same thing.
                        switch (getSubState()) {
                            case 31:
                            case 32:
                            case 44:
                            case 201:
                            case 202:
                            case 203:
                            case 204:
                            case 205:
                            case 206:
                            case 207:
                            case 212:
                            case 213:
                            case 214:
                            case 215:
                            case 251:
                            case 255:
                            case 261:
                                paintLeftSoftKey(graphics);
                                break;
                            case 34:
                            case 41:
                            case 42:
                            case 47:
                                paintLeftSoftKey(graphics);
                                break;
                            default:
                                break;
                        }
                        // The right soft key is drawn everywhere except on the main menu (31) and
                        // the daily bonus screen (255).
                        if (getSubState() != 31 && getSubState() != 255) {
                            paintRightSoftKey(graphics);
                        }
                        break;
                    }
                    case 18:
                        if (BattleScreen.themeIndex == 15) {
                            graphics.setColor(oliveBackground);
                        } else if (BattleScreen.themeIndex == 16) {
                            graphics.setColor(tealBackground);
                        } else {
                            graphics.setColor(plumBackground);
                        }
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        battleScreen.paint(graphics);
                        // While screenState 296 shows the stage end or build mode, no soft keys
                        // are drawn here.
                        if (BattleScreen.screenState == 296 && (BattleScreen.stageOver || BattleScreen.buildMode)) {
                            break;
                        }
                        switch (getSubState()) {
                            case 71:
                                if (!BattleScreen.placingTower) {
                                    softKeys.setPosition(0, screenHeight - softKeys.getHeight());
                                    softKeys.setFrame(0);
                                    softKeys.paint(graphics);
                                }
                                // The right key appears only while a popup, action or upgrade mode
                                // is open. It is skipped while a tower is being placed, and at a
                                // finished stage in screen states 289 and 290.
                                if (!BattleScreen.popupShown && !BattleScreen.actionMode && !BattleScreen.upgradeMode
                                        || BattleScreen.placingTower
                                        || (BattleScreen.screenState == 290 || BattleScreen.screenState == 289) && BattleScreen.stageOver) {
                                    break;
                                }
                                softKeys.setFrame(1);
                                softKeys.setPosition(screenWidth - softKeys.getWidth(), screenHeight - softKeys.getHeight());
                                softKeys.paint(graphics);
                                break;
                            // Pause menu: the battle screen draws the shared menu as its prompt,
                            // then the left soft key is drawn.
                            case 72:
                                ((BattleScreen) battleScreen).paintWithPrompt(graphics, menu);
                                softKeys.setPosition(0, screenHeight - softKeys.getHeight());
                                softKeys.setFrame(0);
                                softKeys.paint(graphics);
                                break;
                            case 73:
                                paintStats(graphics);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19:
                        graphics.setColor(-1);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        break;
                    case 21:
                        graphics.setColor(-1);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        popupBox.setPosition(marginX, menuTop);
                        popupBox.paint(graphics);
                        softKeys.setFrame(0);
                        softKeys.setPosition(0, screenHeight - softKeys.getHeight());
                        softKeys.paint(graphics);
                        break;
                    case 26:
                        paintStats(graphics);
                        break;
                    default:
                        break;
                }
                if (session != null) {
                    session.paint(graphics);
                }
                return;
        }
    }

    protected final void setPaused(boolean paused) {
        super.setPaused(paused);
        // battleScreen is null until state 12 has loaded, so only the canvas is paused before then.
        if (battleScreen != null) {
            battleScreen.setActive(paused);
        }
    }

    /**
     * Turns sound on or off, starts musicTrack or stops playback, and rewrites the row's label.
     * Pause menu 72 keeps the label in its original case, even for upper-case languages.
     */
    private void toggleSound(boolean on, int index) {

        soundPlayer.setEnabled(on);
        if (on) {
            soundPlayer.play(musicTrack, -1, false);
        } else {
            soundPlayer.play(-1, -1, false);
        }

        if (usesUpperCaseMenu() && getSubState() != 72) {
            menu.setItemText(index, 0,
                                 soundLabel(on).toUpperCase());
            return;
        }
        menu.setItemText(index, 0,
                             soundLabel(on));
    }
    
    public final void exitGame() {
        changeState(19, -1, 1, false);
    }
    public final ItemInfo[] getItemInfos() {
        return itemInfos;
    }
    /**
     * In a battle, loaded data returns to play with param 0. On the stats screens, the items are
     * sorted and stored, and then the main menu opens.
     */
    public final void onDataLoaded() {
        switch (getState()) {
            case 18:
                changeState(18, 71, 0, false);
                break;
            case 26: {
                itemInfos = stats.getItems();
                ItemInfo[] items;
                if ((items = itemInfos) != null && items.length > 0) {
                    //insertion sort by the sorter's order
                    ListSorter sorter = new ListSorter();
                    for (int i = 1; i < items.length; i++) {
                        int j = i;
                        ItemInfo item = items[i];
                        // Each item moves ahead of every earlier item that compares below it. The
                        // list ends in descending order of the sorter, and equal items keep their
                        // order.
                        for (; j > 0 && sorter.compare(items[j - 1], item) < 0; j--) {
                            items[j] = items[j - 1];
                        }
                        items[j] = item;
                    }
                }
                // The items are stored only after sorting.
                saveManager.storeItems();
                changeState(17, 31, 1, true);
                return;
            }
            default:
                break;
        }
    }
    
    public final int getSavedCount() {
    	return savedCount;
    }
    
    /**
     * Memory and record 60 change together.
     */
    public final void resetSavedCount() {
        savedCount = 0;
        recordStore.writeInt(0, 60);
    }
    
    public final void incrementSavedCount() {
        savedCount++;
        recordStore.writeInt(savedCount, 60);
    }

    /**
     * Called by BattleScreen when a stage has been set up: the battle starts with a fresh award
     * counter and no award notice left from the last one.
     */
    public final void onBattleStart() {
        economy = new Economy();
    }
    
    public final Stats getStats() {
    	return stats;
    }
   
    
    /**
     * Sets up the icon grid (statsMode 0). The header is wrapped beside the title bar, the markers
     * and labels are kept, and icons are loaded and dimmed only when their count changes.
     */
    public final void showIconChoice(String headerText, String[] options, int[] iconIds, boolean[] markers, StageOption[] stageOptions) {

    	messageShown = false;
    	cornerImage = null;
    	this.markers = markers;
    	markerSprite = createSprite(115);
    	if (headerText != null) {
    		headerLines = MessageBox.wrap(headerText, screenWidth - titleBarSprite.getWidth() - 5, defaultFont);
        } else {
        	headerLines = null;
        }
		
		this.iconLabels = options;
		
    	try {
    		//if icons already loaded, don't reload.
    		if (icons == null || icons.length != iconIds.length) {
    			icons = new Image[iconIds.length];
    			dimmedIcons = new Image[iconIds.length];
    			
    			for (int i = 0; i < icons.length; i++) {
                    Image image = Image.createImage(new StringBuffer().append("/com/lannolor/fantasydefense/")
                            .append(SpriteData.spriteNames[iconSpriteIds[iconIds[i]]]).append(".png").toString());
                    icons[i] = image;
                    dimmedIcons[i] = dimImage(image, 50);
                }
    			// Cells are the icon size plus 5. Columns fill the screen width, and rows round
    			// up: twelve 32-pixel icons on 240 pixels give 37-pixel cells, 6 columns and 2
    			// rows.
    			cellWidth = icons[0].getWidth() + 5;
    			cellHeight = icons[0].getHeight() + 5;
    			columns = screenWidth / cellWidth;
    			rows = icons.length / columns;
    			if (icons.length % columns > 0) {
    			    rows++;
    			}
    		}
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each call starts with a fresh selection array and the first icon selected.
        selections = new boolean[icons.length];
    	selectedIcon = 0;
    	statsMode = 0;
    	this.stageOptions = stageOptions;
    }
    /**
     * List mode 1: the options become centred items, with one selection flag per row.
     */
    public final void showListChoice(String headerText, String[] options, String[] levels, int currentLevel, StageOption[] stageOptions) {
    	
    	cornerImage = null;
    	messageShown = false;
		statsContent.setSize(contentWidth, contentHeight);
		if (headerText != null) {
			headerLines = MessageBox.wrap(headerText, screenWidth - titleBarSprite.getWidth() - 5, defaultFont);
        } else {
        	headerLines = null;
        }
		
		statsContent.setItems(options, null, Label.FONT, defaultFont, textStyle, Graphics.HCENTER);
		statsMode = 1;
		this.stageOptions = stageOptions;
		selections = new boolean[statsContent.getRows().length];
    }

    /**
     * Message mode 4: the header is wrapped, the text is left-aligned, and an optional decoded
     * image goes above it.
     */
    public final void showMessage(String headerText, String message, String imageData, StageOption[] stageOptions) {
    	cornerImage = null;
    	if (headerText != null) {
            headerLines = MessageBox.wrap(headerText, screenWidth - titleBarSprite.getWidth() - 5, defaultFont);
        } else {
        	headerLines = null;
        }
    	messageShown = false;
		statsMode = 4;
		// With corner image data, the text area shrinks by the image height plus 5 pixels. Without
		// it, or when it is no image, the area keeps its full height.
		if (imageData != null && imageData.length() > 0) {
			cornerImage = decodeImage(imageData);
			statsContent.setSize(contentWidth, contentHeight - (cornerImage != null ? cornerImage.getHeight() + 5 : 0));
		} else {
			statsContent.setSize(contentWidth, contentHeight);
		}
		statsContent.setText(message, null, Label.FONT, defaultFont, textStyle, Graphics.LEFT);
		this.stageOptions = stageOptions;
		selections = null;
    }
    
    /**
     * Ranking mode 5: each row holds a rank, a name and a score. A dotted row is added when the
     * player's position is cut off from the rows before it.
     */
    public final void showRanking(String headerText, int position, String[] ranks, String[] names, String[] scores, StageOption[] stageOptions) {
    	cornerImage = null;
    	if (headerText != null) {
    		headerLines = MessageBox.wrap(headerText, screenWidth - titleBarSprite.getWidth() - 5, defaultFont);
        } else {
        	headerLines = null;
        }
		messageShown = false;
		statsMode = 5;
		// A dotted row is added only when the list runs more than two rows past position and
		// ranks[position] is not position + 1. Example: 10 names, position 5 and a rank of 42 make
		// 11 rows, with the dots at row 5 and entries 5 to 9 at rows 6 to 10.
		statsContent.setSize(contentWidth, contentHeight);
		
		//a dotted row separates the player's own position when it is not next to the list
		Row[] rowArray = new Row[names.length > position + 2
				? ranks[position].equals(String.valueOf(position + 1)) ? names.length : names.length + 1 : names.length];
		
		// entry counts the names used, so after the dotted row, row i shows entry i - 1.
		int entry = 0;
	
		for (int i = 0; i < rowArray.length; i++) {
			if (rowArray.length > names.length && i == position) {
				// Dots are added until the row reaches three quarters of the inner width.
				StringBuffer dots = new StringBuffer(".");
				
				//determine the number of dots.
				while (defaultFont.stringWidth(dots.toString()) < statsContent.getInnerWidth() * 3 >> 2) {
					dots.append('.');
				}
				
				Label dotsLabel;
				(dotsLabel = new Label(dots.toString(), Label.FONT, defaultFont, textStyle, 100)).setAnchor(Graphics.HCENTER);
				
				rowArray[i] = new Row(statsContent.getInnerWidth(), new Component[] {dotsLabel});
			} else {
				Label rankLabel = new Label(ranks[entry], Label.FONT, defaultFont, textStyle, 20);
				Label nameLabel = new Label(names[entry], Label.FONT, defaultFont, textStyle, 45);
				Label scoreLabel = new Label(scores[entry], Label.FONT, defaultFont, textStyle, 35);
				
				rankLabel.setAnchor(Graphics.LEFT);
				nameLabel.setAnchor(Graphics.LEFT);
				scoreLabel.setAnchor(Graphics.RIGHT);
				
				entry++;
				
				rowArray[i] = new Row(statsContent.getInnerWidth(), new Component[] {rankLabel, nameLabel, scoreLabel});
			}
		}
		
		statsContent.setRows(rowArray, 3);
		this.stageOptions = stageOptions;
		selections = null;
	}

    /**
     * Phone input mode 6: a native form is prepared with a decimal field of up to 20 characters,
     * but not shown; key 91 shows it. The content box loses two text lines for the number bar that
     * paintStats draws.
     */
    public final void showPhoneInput(String headerText, String message, StageOption[] stageOptions, String key) {
        cornerImage = null;
        messageShown = false;
        statsMode = 6;
        formKeys = new String[]{key};
        form = new Form("");
        phoneField = new TextField("Enter phone number", "", 20, TextField.DECIMAL);
        phoneField.setLayout(Item.LAYOUT_CENTER);
        form.append(phoneField);
        // Ok and Cancel come back through commandAction.
        form.addCommand(new Command("Ok", Command.OK, 0));
        form.addCommand(new Command("Cancel", Command.CANCEL, 1));
        form.setCommandListener(this);
        if (headerText != null) {
            headerLines = MessageBox.wrap(headerText, screenWidth - titleBarSprite.getWidth() - 5, defaultFont);
        } else {
            headerLines = null;
        }
        statsContent.setSize(contentWidth, contentHeight - (defaultFont.getHeight() << 1));
        statsContent.setText(message, null, Label.FONT, defaultFont, textStyle, Graphics.LEFT);
        this.stageOptions = stageOptions;
        selections = null;
    }

    /**
     * Native form mode 3. Fields are made by position, so only the length of fields is read and
     * only the first four positions make fields: 0 plain text, 1 password, 2 short text, and 3 a
     * single checkbox that starts checked when its value is the string of true.
     */
    public final void showForm(String headerText, String[] labels, String[] values, int[] fields, StageOption[] stageOptions, String[] entityKeys) {
    	
    	cornerImage = null;
    	messageShown = false;
    	statsMode = 3;
    	
    	formKeys = entityKeys;
    	
    	form = new Form(headerText);
    	
    	for (int i = 0; i < fields.length; i++) {
    		switch (i) {
    			case 0:
    				firstField = new TextField(labels[i], values[i], 50, TextField.ANY);
    				form.append(firstField);
    				break;
    			case 1:
    				secondField = new TextField(labels[i], values[i], 50, TextField.PASSWORD);
    				form.append(secondField);
    				break;
    			case 2:
    				thirdField = new TextField(labels[i], values[i], 20, TextField.ANY);
    				form.append(thirdField);
    				break;
    			case 3:
    				optionChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
    				optionChoice.append(labels[i], null);
    				optionChoice.setSelectedIndex(0, values[i].equals(String.valueOf(true)));
    				form.append(optionChoice);
    				break;
    			default:
    				break;
    		}
    	}
    	
    	this.stageOptions = stageOptions;
    	
    	// The offered options become commands: 101 OK, 102 CANCEL, 103 BACK and any other type
    	// ITEM, each with its index as priority.
    	if (this.stageOptions != null) {
    		for (int i = 0; i < this.stageOptions.length; i++) {
				int commandType = Command.ITEM;
				switch (this.stageOptions[i].type) {
					case 101:
						commandType = Command.OK;
						break;
					case 102:
						commandType = Command.CANCEL;
						break;
					case 103:
						commandType = Command.BACK;
						break;
					default:
						break;
				}
				form.addCommand(new Command(this.stageOptions[i].label, commandType, i));
			}
		}
		form.setCommandListener(this);
		
		// The form replaces the canvas until commandAction switches back to the main view.
		Main.getInstance().setView(form);
		selections = null;
	}
    
    /**
     * Cancel and Back return to the canvas in form modes 3 and 8, sending 102 or 103, and clear
     * the number in phone mode 6. OK in mode 3 sends the four values under formKeys, so formKeys
     * needs four keys and all four fields must exist.
     */
    public final void commandAction(Command command, Displayable displayable) {
		switch (command.getCommandType()) {
			case Command.BACK:
			case Command.CANCEL:
				switch (statsMode) {
					case 3:
					case 8:
						Main.getInstance().setView(Main.getInstance().getMainView());
						if (command.getCommandType() == Command.CANCEL) {
							stats.sendAction(102);
							return;
						}
						stats.sendAction(103);
						return;
					case 6:
						phoneField.setString("");
						Main.getInstance().setView(Main.getInstance().getMainView());
						return;
					default:
						return;
				}
			case Command.OK:
				switch (statsMode) {
					case 3: {
						// Values are stored under formKeys in field order, with the checkbox
						// stored as the string of its boolean.
						Hashtable updatedOptions = new Hashtable();
						updatedOptions.put(formKeys[0], firstField.getString());
						updatedOptions.put(formKeys[1], secondField.getString());
						updatedOptions.put(formKeys[2], thirdField.getString());
						updatedOptions.put(formKeys[3], String.valueOf(optionChoice.isSelected(0)));
						Main.getInstance().setView(Main.getInstance().getMainView());
						stats.sendForm(101, updatedOptions);
						break;
					}
					case 6:
						Main.getInstance().setView(Main.getInstance().getMainView());
						return;
					case 8: {
						Hashtable updatedOptions = new Hashtable();
						updatedOptions.put(formKeys[0], ((TextField) null).getString());
						Main.getInstance().setView(Main.getInstance().getMainView());
						stats.sendForm(101, updatedOptions);
						return;
					}
					default:
						break;
				}
				return;
			default:
				break;
		}
	}

    /**
     * Progress mode 7: a centred banner with the header text is started now and updated by each
     * stats paint. setProgress needs this banner to exist.
     */
    public final void showProgress(String headerText, StageOption[] stageOptions) {
    	
    	messageShown = false;
    	cornerImage = null;
    	
		this.progressBanner = new Banner(screenWidth >> 1, screenHeight >> 1, 1, headerText, Label.FONT, defaultFont, textStyle);
		progressBanner.mode = 1;
		progressBanner.setAnchor(Graphics.HCENTER | Graphics.VCENTER);
		progressBanner.start();
		statsMode = 7;
		this.stageOptions = stageOptions;
	}
    
    
    public final void setProgress(int value)  {
      progressBanner.setProgress(value, null);
    }
    
    /**
     * Shows text in the overlay box at the bottom of the stats screen. While messageShown is set,
     * keys go to that box.
     */
    public final void showMessageBox(String message,
			StageOption[] stageOptions) {

		statsMessageBox.setText(message,
				   null,
					Label.FONT,
					defaultFont,
					textStyle,
                    Graphics.LEFT);

		messageShown = true;
	
		this.stageOptions = stageOptions;
	}

    /**
     * Returns false when the platform reports it cannot open the request.
     */
    public final boolean openUrl(String url) {
       	try {
       		return super.platformRequest(url);
       	} catch (ConnectionNotFoundException e) {
       		e.printStackTrace();
       		return false;
       	}
    }

    /**
     * On the stats screens, result 1 returns and any other result is ignored. In a battle the
     * result goes to the battle's soft key handler, and during a purchase to the tower dialog.
     * Elsewhere, any result other than 1 shows texts[290] in state 21 with sub-state 104.
     */
    public final void onRequestResult(int result) {
        if (getState() == 26) {
			if (result == 1)  {
	        	return;
			}
		} else {
			if (getState() == 18) {
				((BattleScreen) battleScreen).onSoftKey(result);
				return;
			}
			if (Config.purchaseActive) {
				towerScreen.getDialog().setResult(result);
				return;
			}
			if (result != 1) {
				promptText = texts[290];
				changeState(21, 104, 0, false);
			}
		}
    }

    /**
     * In a running battle the pointer goes to the battle screen: a tap moves the cursor or works
     * the open menu, a drag moves the cursor. A press on a shop page goes to the page on show;
     * the daily reward takes press, release and drag for its message box.
     */
    public final void pointerEvent(int x, int y, int type) {
        if (getState() == 18 && getSubState() == 71) {
            if (type == 0) {
                ((BattleScreen) battleScreen).pointerPressed(x, y);
            } else if (type == 1) {
                ((BattleScreen) battleScreen).pointerReleased(x, y);
            } else {
                ((BattleScreen) battleScreen).pointerDragged(x, y);
            }
        } else if (getState() == 17 && isTowerScreen(getSubState())) {
            // Tower screens take presses only.
            if (type == 0) {
                towerScreen.handlePress(x, y);
            }
        } else if (getState() == 17 && isDailyBonusScreen()) {
            if (type == 0) {
                dailyBonusScreen.pointerPressed(x, y);
            } else if (type == 1) {
                dailyBonusScreen.pointerReleased(x, y);
            } else {
                dailyBonusScreen.pointerDragged(x, y);
            }
        }
    }

    /**
     * True when any offered option has the given type. A null or empty list gives false.
     */
    private boolean hasOption(int type) {
    	if (stageOptions != null && stageOptions.length > 0) {
    		for (int i = 0; i < stageOptions.length; i++) {
    			if (stageOptions[i].type == type) {
    				return true;
    			}
            }
        }
        return false;
    }

    
    /**
     * Draws the background, the title bar band and the title sprite first. Then come the content
     * for statsMode, the message overlay and the buttons for the offered options.
     */
    private void paintStats(Graphics graphics) {
    	graphics.setColor(-15812382);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(-16739647);
        graphics.fillRect(0, 0, screenWidth, titleBarSprite.getHeight());

        // The title sprite sits a twentieth of the screen width from the right edge.
        titleBarSprite.setPosition(screenWidth - titleBarSprite.getWidth() - screenWidth / 20,
                titleBarSprite.getHeight() / 5);
        titleBarSprite.paint(graphics);

		int startX, startY;
        switch (statsMode) {

            case 0:
                for (int i = 0; i < icons.length; i++) {
                    // The grid is centred, and the +5 offsets the 5-pixel padding of the last
                    // cell. Six 37-pixel cells on 240 pixels start at x (240 - 222 + 5) / 2 = 11.
                    startX = (screenWidth - (columns * cellWidth) + 5) / 2 + ((i % columns) * cellWidth);
                    startY = (screenHeight - (rows * cellHeight) + 5) / 2 + ((i / columns) * cellHeight);
                    if (selectedIcon == i) {
                        graphics.setColor(-16739647);
                        // The highlight extends 3 pixels beyond the icon on each side.
                        graphics.fillRect(startX - 3, startY - 3, cellWidth + 6 - 5, cellHeight + 6 - 5);
                        graphics.drawImage(icons[i], startX, startY, 0);
                    } else {
                        graphics.drawImage(dimmedIcons[i], startX, startY, 0);
                    }
                }

                if (markers != null) {
                    for (int i = 0; i < icons.length; i++) {
                        startX = (screenWidth - (columns * cellWidth) + 5) / 2 + ((i % columns) * cellWidth);
                        startY = (screenHeight - (rows * cellHeight) + 5) / 2 + ((i / columns) * cellHeight);
                        if (markers[i]) {
                            // Frame 0 marks the selected icon and frame 1 the others, placed at
                            // the cell's bottom-right corner.
                            markerSprite.setFrame(selectedIcon == i ? 0 : 1);
                            markerSprite.setPosition(startX + cellWidth - markerSprite.getWidth(), startY + cellHeight - markerSprite.getHeight());
                            markerSprite.paint(graphics);
                        }
                    }
                }
                graphics.setColor(-1);
                if (headerLines != null) {
                    for (int i = 0; i < headerLines.length; i++) {
                        drawText(graphics, headerLines[i], 5, 1 + (i * (defaultFont.getHeight() + 1)), Graphics.TOP | Graphics.LEFT, defaultFont);
                    }
                }

                // The selected icon's label is shown at the bottom of the screen.
                if (iconLabels != null) {
                    drawText(graphics, iconLabels[selectedIcon], screenWidth >> 1, screenHeight - defaultFont.getHeight() - 1, Graphics.TOP | Graphics.HCENTER, defaultFont);
                }
                break;
            case 1:
            case 2:
            case 4:
            case 5:
                // With a corner image, the box moves below it by the image height plus 5, matching
                // the height cut made in showMessage.
                if (cornerImage != null) {
                    statsContent.setPosition(screenWidth - statsContent.getWidth() >> 1, contentTop + cornerImage.getHeight() + 5);
                } else {
                    statsContent.setPosition(screenWidth - statsContent.getWidth() >> 1, contentTop);
                }

                graphics.setColor(-1);
                if (headerLines != null) {
                    for (int i = 0; i < headerLines.length; i++) {
                        drawText(graphics, headerLines[i], 5, 1 + (i * (defaultFont.getHeight() + 1)), Graphics.TOP | Graphics.LEFT, defaultFont);
                    }
                }
                if (cornerImage != null) {
                    graphics.drawImage(cornerImage, screenWidth - cornerImage.getWidth() >> 1, contentTop, 0);
                }
                statsContent.paint(graphics);
                break;
            case 6:
                statsContent.setPosition(screenWidth - statsContent.getWidth() >> 1, contentTop + 2 * defaultFont.getHeight());

                graphics.setColor(-16739647);
                // A bar half a line below contentTop shows the field's current text.
                graphics.fillRect(0, contentTop + defaultFont.getHeight() / 2 - 1, screenWidth, defaultFont.getHeight() + 2);
                graphics.setColor(-1);
                drawText(graphics, phoneField.getString(),
                        screenWidth >> 1, contentTop + defaultFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER, defaultFont);

                if (headerLines != null) {
                    for (int i = 0; i < headerLines.length; i++) {
                        drawText(graphics, headerLines[i], 5, 1 + (i * (defaultFont.getHeight() + 1)), Graphics.TOP | Graphics.LEFT, defaultFont);
                    }
                }
                statsContent.paint(graphics);
                break;
            case 7:
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                progressBanner.setPosition(screenWidth >> 1, screenHeight >> 1);
                progressBanner.update();
                progressBanner.paint(graphics);
                break;
            default:
                break;
        }

		//message box over the bottom of the screen
		if (messageShown) {
			// The overlay covers the box height plus the soft key height plus 2, at the bottom of
			// the screen.
			int height = statsMessageBox.getHeight() + softKeys.getHeight() + 2;
			graphics.setColor(-16739647);
			graphics.fillRect(0, screenHeight - height, screenWidth, height);
			graphics.setColor(-1);
			graphics.drawRect(0, screenHeight - height, screenWidth - 1, height - 1);
			statsMessageBox.setPosition(screenWidth - statsMessageBox.getWidth() >> 1,
					screenHeight - statsMessageBox.getHeight() - softKeys.getHeight());
			statsMessageBox.paint(graphics);
		}

		// One button is drawn per offered option: 101, 106 and 107 at the left corner, 102 and 103
		// at the right, and 104 and 105 a quarter of the width in from each side. Buttons that
		// share a place are drawn over each other.
		if (stageOptions != null) {
			for (int i = 0; i < stageOptions.length; i++) {
				switch (stageOptions[i].type) {
					case 101:
						buttonSprite.setFrame(0);
						buttonSprite.setPosition(1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 102:
						buttonSprite.setFrame(1);
						buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() - 1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 103:
						buttonSprite.setFrame(2);
						buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() - 1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 104:
						buttonSprite.setFrame(5);
						buttonSprite.setPosition(screenWidth * 3 / 4 - buttonSprite.getWidth(), screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 105:
						buttonSprite.setFrame(4);
						buttonSprite.setPosition(screenWidth / 4, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 106:
						buttonSprite.setFrame(6);
						buttonSprite.setPosition(1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					case 107:
						buttonSprite.setFrame(3);
						buttonSprite.setPosition(1, screenHeight - buttonSprite.getHeight() - 1);
						break;
					default:
						break;
				}
				buttonSprite.paint(graphics);
			}
			// List mode 2 and phone mode 6 add a centred button. They do so only without the
			// overlay and only when options were given.
			if (statsMode == 2 && !messageShown) {
				buttonSprite.setFrame(0);
				buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() >> 1, screenHeight - buttonSprite.getHeight() - 1);
				buttonSprite.paint(graphics);
				return;
			}
			if (statsMode == 6 && !messageShown) {
				buttonSprite.setFrame(7);
				buttonSprite.setPosition(screenWidth - buttonSprite.getWidth() >> 1, screenHeight - buttonSprite.getHeight() - 1);
				buttonSprite.paint(graphics);
			}
		}
	}

	/**
	 * Decodes the text with Codec and builds an image from the bytes; any failure is printed and
	 * yields null.
	 */
	private static Image decodeImage(String data) {
        Image image = null;
        try {
            ByteArrayInputStream stream;
            image = Image.createImage(stream = new ByteArrayInputStream(Codec.decode(data)));
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Returns a copy of the image with its colours scaled to the given percentage.
     */
    private static Image dimImage(Image imageIn, int percent) {
        // One int per pixel, so a 32 x 32 icon needs 1024 entries.
        int rgb[] = new int[imageIn.getWidth() * imageIn.getHeight()];

        imageIn.getRGB(rgb, 0, imageIn.getWidth(), 0, 0, imageIn.getWidth(), imageIn.getHeight());

        int r;
        int g;
        int b;

        // Process colours
        for (int i = 0; i < rgb.length; i++) {
                r = (rgb[i] >> 16) & 0xff;
                g = (rgb[i] >> 8)  & 0xff;
                b =  rgb[i]        & 0xff;

                // Every output pixel is made opaque, because the alpha byte is replaced by 0xff.
                // Each colour channel is scaled to the given percentage: at 50, 0xC8 becomes 0x64.
                rgb[i] = (0xff << 24) | ((r * percent / 100) << 16) | ((g * percent / 100) << 8) | (b * percent / 100);
        }

        // processAlpha is false, which matches the opaque pixels built above.
        return Image.createRGBImage(rgb, imageIn.getWidth(), imageIn.getHeight(), false);
    }

    /**
     * Package-level helpers that let other classes reach this view's private font, arrow and
     * tests. The static tests ignore their view argument.
     */
    static boolean isUpperCaseMenu(GameView view) {
        return usesUpperCaseMenu();
    }

    static BitmapFont fontOf(GameView view) {
        return view.bitmapFont;
    }

    static Sprite arrowOf(GameView view) {
        return view.arrowSprite;
    }

    static int arrowOffsetOf(GameView view) {
        return view.arrowOffset;
    }

    static void animateArrowOf(GameView view, int max) {
        view.animateArrow(max);
    }

    static boolean isLevelScreenShown(GameView view) {
        return isLevelScreen();
    }
}
