/*
 * Runs one tower-defence battle. paint() draws either the isometric map with towers, HUD and build
 * or upgrade menus, or the results panel once stageOver is set. update() eases the camera toward
 * the cursor and, unless a menu pauses play, advances the world and then scores the stage. Key and
 * pointer handlers drive a state machine over static flags such as actionMode, buildMode,
 * upgradeMode, placingTower, popupShown and stageOver, with screenState doubling as the
 * Engine.texts index of the open popup. startStage must run first, since it creates the message
 * boxes and info panel and loads the map. From attachLandscape on, parallel members do the same on
 * a 28 x 26 px grid with their own flags, sharing pathFinder, tileMap, previewTower and gold.
 */
package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.agave.Host;
import unnamed.DefenseScreen;
import unnamed.EffectPool;
import unnamed.EnemyList;
import unnamed.GameCore;
import unnamed.ItemInfo;
import unnamed.Label;
import unnamed.MapLoader;
import unnamed.MarkerManager;
import unnamed.MessageBox;
import unnamed.PathFinder;
import unnamed.PlayerProfile;
import unnamed.Upgrades;
import unnamed.Stats;
import unnamed.Session;
import unnamed.StageSelectScreen;
import unnamed.EntityRenderer;
import unnamed.SurvivalClock;
import unnamed.TileMap;
import unnamed.Tower;
import unnamed.Tower2;
import unnamed.TowerManager;

public final class BattleScreen implements Drawable {
    /**
     * Tile grid read by paintMap. A value of 0 or more is drawn as a towerOverlay frame, and -2
     * marks cells over which the range arcs from pathFinder are drawn.
     */
    public static TileMap tileMap = new TileMap();

    /**
     * Places, finds, previews and sells towers by grid cell and answers range queries. It is also
     * updated and painted with the world each frame.
     */
    private static PathFinder pathFinder = new PathFinder();

    /**
     * Enemy waves. update() steps it, paint() draws it in several passes, and its isWaveComplete()
     * is what sets victory.
     */
    public static EnemyList waveManager = new EnemyList();

    /**
     * Painted, then given afterPaint, on every map frame.
     */
    public static TowerManager towerManager = new TowerManager();

    /**
     * Only drawMarkers is called on it, once per map frame.
     */
    public static MarkerManager markerManager = new MarkerManager();

    /**
     * Updated with the world and rendered last, above the shots.
     */
    public static EffectPool effectPool = new EffectPool();

    /**
     * Painted twice per map frame, before and after the placed tower and the wave tops.
     */
    public static EntityRenderer shotPool = new EntityRenderer();

    /**
     * Ticked on world updates only when gameMode is 1, and reset by startStage.
     */
    private static SurvivalClock survivalClock = new SurvivalClock();

    /**
     * The keep. Its health and maxHealth feed the HUD bar, the results row and the score. Its row
     * is the topmost row the cursor may reach, and health at 0 or below sets defeat.
     */
    public static Tower stageStats = new Tower();

    /**
     * Ground tile, drawn with frame (col + row) % 2 so the grid alternates like a checkerboard.
     */
    public static Sprite gridTile;

    /**
     * Cursor marker. Frame 1 is shown while flashTimer counts down after a refused action, and
     * frame 0 otherwise.
     */
    public static Sprite playerCursor;

    /**
     * Overlay drawn on a tile with the tile value as its frame, for values of 0 or more.
     */
    public static Sprite towerOverlay;

    /**
     * Level pip in the upgrade menu, drawn one to three times.
     */
    public static Sprite pipSprite;

    /**
     * First build card. Its width and height also anchor much of the menu and popup layout.
     */
    public static Sprite towerIcon0;

    public static Sprite towerIcon1;

    public static Sprite towerIcon2;

    public static Sprite towerIcon3;

    public static Sprite towerIcon4;

    public static Sprite towerIcon5;

    /** Padlock overlay on locked build cards. */
    public static Sprite lockSprite;

    public static Sprite gatesSprite;

    public static Sprite orcSprite;

    public static Sprite skeletonSprite;

    public static Sprite witchSprite;

    public static Sprite demonSprite;

    public static Sprite iceElementalSprite;

    public static Sprite fireElementalSprite;

    public static Sprite deathKnightSprite;

    public static Sprite ghostSprite;

    public static Sprite drakeSprite;

    /**
     * Set by loadAssets for each theme. themeDecorAlt is loaded only for theme 17.
     */
    public static Sprite themeDecor;

    public static Sprite themeDecorAlt;

    public static Sprite levelStarsSprite;

    public static Sprite poisonFxSprite;

    public static Sprite fireFxSprite;

    public static Sprite iceFxSprite;

    public static Sprite auraFxSprite;

    public static Sprite deathMoneyFxSprite;

    public static Sprite bottomPanel;

    /**
     * Edge badge. It is rotated or mirrored for the top, left and right counters.
     */
    public static Sprite badgeSprite;

    /**
     * Shared icon whose frame (0, 1 or 2) is set just before each use in the HUD, menus and
     * results.
     */
    public static Sprite buttonSprite;

    /** Row icons of the summary screen. */
    public static Sprite statIcons;

    /**
     * Drawn in place of buttonSprite when the selected build card is locked.
     */
    public static Sprite warningSprite;

    public static Sprite infoIcon;

    /**
     * Two-part bar image. The upper half is the normal keep health bar, and the lower half is used
     * for the blink.
     */
    public static Image waveProgressImage;

    public static Sprite sideIcon;

    /**
     * Boss wave icon. Its frame is the wave icon frame minus 20.
     */
    public static Sprite bossIcons;

    /**
     * Icon of an upcoming wave, for frames below 20.
     */
    public static Sprite waveIcons;

    public static Sprite topPanel;

    /**
     * Eight upgrade pips across the top HUD. Frame 8 is the unlit pip.
     */
    public static Sprite topIcons;

    /**
     * Full-screen background of the results screen.
     */
    public static Sprite backdrop;

    /**
     * Header plate, drawn upright and again rotated 180 degrees by paintTopBar.
     */
    public static Sprite topPlate;

    /**
     * Header arrow. Its width and height set the strip, the prompt box and the stats height.
     */
    public static Sprite topArrow;

    /**
     * Badge in the stats panel's top right corner. counterIcon shows the tower type inside it.
     */
    public static Sprite counterBadge;

    public static Sprite counterIcon;

    public static Sprite tagSprite;

    /** Stat gauge; upper half green, lower half yellow. */
    public static Image gaugeImage;

    /**
     * Background slot behind each of the four stat gauges.
     */
    public static Sprite slotSprite;

    /**
     * Compact gold strip shown at the bottom when the full HUD is hidden.
     */
    public static Sprite bottomBarCenter;

    /**
     * Card behind the title and price line of both menus.
     */
    public static Sprite infoCard;

    /**
     * Build menu confirm button. Frame 1 marks a cell that canPreview rejects.
     */
    public static Sprite confirmButton;

    /**
     * Four row icons of the stats panel, one frame per gauge.
     */
    public static Sprite statRowIcon;

    /**
     * Upgrade and sell buttons. Their frames show the selection and whether the upgrade is
     * affordable.
     */
    public static Sprite optionButton;

    public static Sprite arrowShotSprite;

    public static Sprite achievementSprite;

    public static Sprite achievementText1Sprite;

    public static Sprite achievementText2Sprite;

    public static Sprite achievementShadowSprite;

    public static Sprite achievementShadow2Sprite;

    /**
     * Created in update when victory is first set, after freeing the lose banner's sprite id.
     */
    public static Sprite winBanner;

    /**
     * Created in update when defeat is first set, after freeing the win banner's sprite id.
     */
    public static Sprite loseBanner;

    /**
     * Created on first use by refreshInfoText for popup 298, then kept.
     */
    public static Sprite confirmIcon;

    public static Sprite themeScenery;

    public static Sprite themeEdge;

    public static Sprite wyvernSprite;

    public static Sprite dragonSprite;

    public static Sprite hydraSprite;

    public static Sprite wyvernFxSprite;

    public static Sprite dragonFxSprite;

    public static Sprite hydraFxSprite;

    public static Sprite catapultSprite;

    public static Sprite ballistaSprite;

    public static Sprite cannonSprite;

    public static Sprite catapultFxSprite;

    public static Sprite ballistaFxSprite;

    public static Sprite cannonFxSprite;

    public static Sprite portalSprite;

    /**
     * Eleven theme sprites filled by loadAssets for themes 15 to 17 and cleared by unloadAssets.
     */
    public static Sprite[] towerFrames = new Sprite[11];

    /**
     * Framed panel behind the results and the end-of-stage popups. startStage creates it once and
     * positions it, and its padding and size place both message boxes.
     */
    private static ProgressBar infoPanel;

    /**
     * Upper message box, used for popup 298 and popups 360 to 362.
     */
    private MessageBox descriptionBox;
    /**
     * Main message box. refreshInfoText rebuilds its text and bounds on each screenState change,
     * and it receives keys and pointer events while popupShown is set.
     */
    private MessageBox popupBox;

    /**
     * World updates since resetState. economy.tick runs when it is a multiple of 16.
     */
    private static int tickCount;

    /**
     * Play time in ms, advanced by 62 per world update. For example, 125000 prints as 2:05 on the
     * results.
     */
    private static int elapsedTime;

    /**
     * Set by the real exit in exitState and reported through hasLeftStage.
     */
    private static boolean stageLeft;

    /**
     * Campaign stage 0 to 20, or in survival the theme id 15 to 17 passed to startStage.
     */
    private static int stageIndex;

    /**
     * startStage branches on 0 for the campaign maps and 1 for the survival maps. Score, reward
     * and the HUD wave counter depend on it too.
     */
    public static int gameMode;

    /**
     * Picks scorePercent (100, 120, 150), how many reward tiers a win adds up, and the value given
     * to unlockAndSetLevel.
     */
    public static int difficulty;
    /**
     * Cycles 1, 2, 3 on each survival start of this instance, choosing the survivalN.m file.
     */
    private int survivalMap;

    /**
     * Index of the crystal pack chosen by refreshInfoText. It is read by onSoftKey and by popup
     * 366.
     */
    private int selectedPack;
    /**
     * Set while a menu or the input handler holds input. World updates run only while it is false,
     * so placing a tower also pauses play.
     */
    public static boolean actionMode = false;

    /**
     * Build card strip is open. Mutually exclusive with upgradeMode in the key handling.
     */
    public static boolean buildMode = false;

    /**
     * Upgrade or sell menu for the tower under the cursor is open.
     */
    public static boolean upgradeMode = false;

    /**
     * Results screen is up. It replaces the map in paint and stops both camera and world in
     * update.
     */
    public static boolean stageOver = false;

    /**
     * A previewed tower follows the cursor until confirm places it or back returns to the build
     * menu.
     */
    public static boolean placingTower = false;

    /**
     * Set by startStage when the input handler is active. It keeps the camera following and hides
     * the economy overlay until paint's one-shot cleanup clears it.
     */
    private static boolean tutorialLock = false;

    /**
     * Range and splash of the tower being placed, copied when placement starts so paintMap can
     * draw its arcs before the tower is on the map.
     */
    private static int previewRange;

    private static int previewSplash;

    /**
     * Recomputed at the top of each paint: the full HUD shows only with no menu, placement or
     * popup.
     */
    public static boolean hudVisible = false;

    /**
     * Set when popup 298 is confirmed, just before the exit.
     */
    public static boolean continueChosen = false;

    /**
     * A popup from popupBox is showing. Many key paths check it before menus or the cursor.
     */
    public static boolean popupShown = false;

    /**
     * Carries the flag of a deferred exit through popup 298, so the later real exit still sets
     * pendingReturn.
     */
    private static boolean restoreFlag = false;

    /**
     * Id of the open popup, which is also its Engine.texts index. 0 means none, and 296 makes
     * onKey ignore every key.
     */
    public static int screenState;

    /**
     * Defeats counted in update and never cleared by resetState, so it spans stages. On the
     * summary, a third campaign defeat opens popup 298 instead of leaving.
     */
    private static int lossCount = 0;

    /**
     * Set when a key reaches the active input handler. The next exitState then detours through
     * popup 298.
     */
    private static boolean transitioning;

    /**
     * True on campaign stages and after confirming popup 339. It is passed to placeTower and is
     * required for the HUD upgrade pips to light.
     */
    public static boolean campaignMode = false;

    private Host host;

    private GameView sceneHost;

    /**
     * Spendable gold. startStage sets 400 in survival and 500 on the fallback map, addGold adds to
     * it, and each coin is worth 5 score points.
     */
    public static int gold;

    /**
     * Last amount passed to addGold. Non-zero after startStage's setup calls, it opens popup 356
     * showing that amount.
     */
    private static int bonusAmount;

    /**
     * Read only by the campaign score: themeIndex 15, 16 and 17 divide the gold term by 3, 2 and
     * 1.
     */
    public static int themeIndex;

    /**
     * Screen position of tile (0, 0). Tile (c, r) is drawn at x = c * 40 - r * 18 + mapOffsetX, y
     * = r * 36 + mapOffsetY.
     */
    public static int mapOffsetX;

    public static int mapOffsetY;

    /**
     * Cursor cell. Rows are kept between stageStats.row and mapHeight - 1, and columns between 0
     * and mapWidth - 1.
     */
    private static int cursorCol;

    private static int cursorRow;

    /** Map width in tiles. */
    public static int mapWidth;

    /** Map height in tiles. */
    public static int mapHeight;

    /**
     * Map row that MarkerManager compares path entries with; set with the map.
     */
    public static int midRow;

    /**
     * Frames left to show cursor frame 1 after a refused action. It is set to 5, counted down by
     * paintMap and cleared by any cursor key.
     */
    private static int flashTimer = 0;

    /**
     * Key repeat throttle state for repeatAllowed.
     */
    private static int repeatCounter;

    /**
     * Visible tile range, recomputed by paintMap every frame and used only there.
     */
    private int visibleRowStart;

    private int visibleRowEnd;

    private int visibleColStart;

    private int visibleColEnd;

    /**
     * Counts drawn on the four edge badges when above 0. resetCounters clears them.
     */
    public static int topCount;

    public static int bottomCount;

    public static int leftCount;

    public static int rightCount;

    /**
     * When isActive is true it receives key presses before anything else and is painted last. Its
     * step numbers move the cursor in paint.
     */
    private Controller inputHandler;

    /**
     * Only dismissPending is called on it, by startStage in campaign mode.
     */
    private DefenseScreen menuHandler;

    /**
     * Tower type to build. Whenever it is set it is 20 + selectedSlot, so it is 20 to 25.
     */
    private int buildSlot = 20;

    /**
     * Tower under the cursor for the upgrade menu, or the preview tower while placing.
     */
    private Tower2 activeTower;

    /**
     * Shared scratch tower for the menu gauges and prices. Its type and level are rewritten
     * every frame.
     */
    private static Tower2 previewTower;

    /**
     * Popup queued by setPendingState. Only 360, 361 and 362 are acted on: they are shown instead
     * of popup 297 when the summary's confirm key is pressed.
     */
    private static int pendingState;

    /**
     * Vertical anchor of the current menu layout, recomputed by each menu paint and by
     * refreshInfoText.
     */
    private static int infoY;

    /**
     * Build card 0 to 5, wrapping in both directions.
     */
    private int selectedSlot = 0;

    /**
     * 0 selects upgrade and 1 selects sell. It is clamped, not wrapped.
     */
    private int upgradeOption = 0;

    /**
     * Set by static code that needs refreshInfoText (layoutPopup in the keypad build); consumed
     * by the next paint.
     */
    private static boolean refreshPending = false;

    /**
     * Scratch x and row height for the results layout in paint.
     */
    private int panelX = 0;

    private int rowHeight = 0;

    /**
     * Kills this stage, worth 10 campaign score points each.
     */
    public static int kills;

    /**
     * Towers placed this stage, worth 50 score points each in both modes.
     */
    private static int towersPlaced;

    /**
     * Score computed when the results open, then shown, recorded and submitted from popup 367.
     */
    private static int finalScore;

    /**
     * Score multiplier in percent, set by startStage from difficulty.
     */
    public static int scorePercent = 100;

    /**
     * Crystals paid at the end of the stage and shown on the results screen.
     */
    private static int crystalReward;

    /**
     * Reward tables indexed by stage / 7, so stages 0 to 6, 7 to 13 and 14 to 20 use entries 0, 1
     * and 2.
     */
    private static int[] tier0Reward = {4, 5, 7};

    private static int[] tier1Reward = {5, 7, 10};

    private static int[] tier2Reward = {6, 9, 13};

    private static int[] minReward = {1, 2, 3};

    /**
     * Paid on a campaign defeat. It is 0 for every group.
     */
    private static int[] rewardOnLoss = {0, 0, 0};

    /**
     * Scratch total shared by getStageReward and the reward code in update.
     */
    private static int rewardResult;

    private int iconHalfWidth;

    private int iconHalfHeight;

    /** True when the final wave was cleared. */
    public static boolean victory;

    /** True when the keep's hit points reached zero. */
    public static boolean defeat;

    /**
     * Set by the real exit in exitState, from its flag or from restoreFlag.
     */
    public static boolean pendingReturn;

    /**
     * World updates counted after a result while lives are 0. The results open when it reaches 16
     * * roundLength = 80, and the banner shows until then.
     */
    private static int roundTimer;

    private static int roundLength = 5;

    /**
     * Counts 0 to 7. The placed tower is drawn on counts 0 to 3, so it blinks.
     */
    private int blinkFrame = 0;

    /**
     * Camera target recomputed each update from the cursor. mapOffsetX and mapOffsetY ease toward
     * it.
     */
    private int targetCameraX;

    private int targetCameraY;

    /**
     * 2 while the camera still moves vertically, which halves the horizontal step.
     */
    private int cameraSpeedDiv = 1;

    /**
     * Drag origin. pointerDragged moves it one cell at a time as the cursor follows.
     */
    private int dragStartX;

    private int dragStartY;

    /**
     * Net cells moved by the current drag. A release after more than one cell is not treated as a
     * tap.
     */
    private int dragDx = 0;

    private int dragDy = 0;

    /**
     * Set when a drag moved the cursor. It is consumed by the next release.
     */
    private boolean scrollPending = false;

    /**
     * Theme passed to the last loadAssets. unloadAssets compares it to detect a theme change.
     */
    private static int loadedSpriteSet = 0;

    /**
     * Only stores the host and the scene. The message boxes, info panel and map come from
     * startStage.
     */
    public BattleScreen(Host host, GameView sceneHost) {
        this.sceneHost = sceneHost;
        this.host = host;
    }

    public final void onSoftKey(int key) {
        // Key 1 selects popup 289 and any other key selects 290. Both rebuild the popup text at
        // once.
        if (key == 1) {
            popupShown = true;
            screenState = 289;
            this.refreshInfoText();
            // Outside the summary, the pack chosen by refreshInfoText is set to level 2 and the
            // unlock of the selected build card is retried.
            if (!stageOver) {
                // Each case touches the pack with its own index. A selectedPack of -1 or above 3
                // changes nothing.
                switch (this.selectedPack) {
                    case 0:
                        GameCore.getInstance().getCrystalPacks()[0].setLevel(2);
                        break;
                    case 1:
                        GameCore.getInstance().getCrystalPacks()[1].setLevel(2);
                        break;
                    case 2:
                        GameCore.getInstance().getCrystalPacks()[2].setLevel(2);
                        break;
                    case 3:
                        GameCore.getInstance().getCrystalPacks()[3].setLevel(2);
                        break;
                    default:
                        break;
                }
                tryPurchase(this.selectedSlot);
                return;
            }
        } else {
            popupShown = true;
            screenState = 290;
            this.refreshInfoText();
        }
    }

    /**
     * Must be set before startStage, onKey, paint or update, which all call the handler without a
     * null check.
     */
    public final void setInputHandler(Controller inputHandler) {
        this.inputHandler = inputHandler;
    }

    /**
     * Must be set before a campaign startStage, which calls dismissPending on it.
     */
    public final void setMenuHandler(DefenseScreen menuHandler) {
        this.menuHandler = menuHandler;
    }

    /**
     * Throttles held keys, and a true result stops the cursor move. A press (0) moves and arms 5
     * repeats to skip. Each repeat (2) then skips while the counter is above 0, and at 0 it moves
     * and re-arms 2, so a held key moves on the press, on the 6th repeat and then every 3rd. A
     * release (1) skips and disarms. Every call clears flashTimer.
     */
    private static boolean repeatAllowed(int keyAction) {
        flashTimer = 0;
        boolean allowed = false;
        if (keyAction == 2) {
            if (repeatCounter > 0) {
                --repeatCounter;
                allowed = true;
            } else {
                repeatCounter = 2;
            }
        } else if (keyAction == 1) {
            repeatCounter = 0;
            allowed = true;
        } else if (keyAction == 0) {
            repeatCounter = 5;
        }

        return allowed;
    }

    /**
     * Calls purchase(2) on the locked tower behind build card 3, 4 or 5 (towers 1, 0 and 2) and
     * returns its result. Any other card, or an owned tower, returns false without a purchase.
     */
    private static boolean tryPurchase(int slot) {
        if (slot == 3 && !GameCore.getInstance().getTowers()[1].isOwned()) {
            return GameCore.getInstance().getTowers()[1].purchase(2);
        }
        if (slot == 4 && !GameCore.getInstance().getTowers()[0].isOwned()) {
            return GameCore.getInstance().getTowers()[0].purchase(2);
        }
        if (slot == 5 && !GameCore.getInstance().getTowers()[2].isOwned()) {
            return GameCore.getInstance().getTowers()[2].purchase(2);
        }
        return false;
    }

    /**
     * Leaves the results. If a key reached the input handler since the last detour and popup 298
     * is not open, it opens 298 instead and keeps returnFlag in restoreFlag. The next call
     * performs the exit.
     */
    private static void exitState(boolean returnFlag) {
        if (transitioning && screenState != 298) {
            transitioning = false;
            lossCount = 0;
            popupShown = true;
            screenState = 298;
            refreshPending = true;
            restoreFlag = returnFlag;
            return;
        }
        // Real exit: the screen reports stageLeft and pendingReturn to its host. A flag stored by the
        // detour above wins over a false returnFlag.
        stageOver = false;
        stageLeft = true;
        pendingReturn = returnFlag;
        if (restoreFlag) {
            pendingReturn = true;
        }
        popupShown = false;
    }

    /**
     * Queues a popup for the summary's confirm key. Only 360 to 362 are acted on.
     */
    public static void setPendingState(int state) {
        pendingState = state;
    }

    /**
     * Handles keypad events, where keyAction 0 is a press, 1 a release and 2 a repeat. Keys 89 and
     * 91 confirm, 90 backs out, and 85 to 88 move the cursor or the menu selection. State changes
     * run first, then the menu selection, then the popup box, and cursor moves come last.
     */
    public final void onKey(int keyCode, int keyAction) {
        // While the input handler runs it takes every press, unless a popup is up during the
        // summary. transitioning makes the next exitState detour through popup 298.
        if (this.inputHandler.isActive() && (!popupShown || !stageOver)) {
            transitioning = true;
            if (keyAction == 0) {
                this.inputHandler.handleKey(keyCode);
            }
            return;
        }
        // 296 swallows every key until onSoftKey replaces it with 289 or 290.
        if (screenState == 296) {
            return;
        }
        if (keyAction == 0) {
            // Key 90 backs out, while 89 and 91 go to the confirm branch below.
            if (keyCode != 91 && keyCode != 89) {
                if (keyCode == 90) {
                    // On the results, back either steps back in the popup chain or leaves the
                    // stage.
                    if (stageOver) {
                        if (screenState == 356) {
                            return;
                        }
                        // From popup 367, back returns to 297.
                        if (screenState == 367) {
                            screenState = 297;
                            this.refreshInfoText();
                            return;
                        }
                        // Declining 339 closes the results with campaignMode false, so the upgrade
                        // pips stay unlit and placeTower receives false.
                        if (screenState == 339) {
                            popupShown = false;
                            stageOver = false;
                            campaignMode = false;
                            screenState = 0;
                            return;
                        }
                        // In survival, the first back opens popup 298 and records in restoreFlag
                        // whether it came from the bare results. The second back exits with that
                        // flag.
                        if (gameMode == 1) {
                            if (screenState != 298) {
                                if (!popupShown) {
                                    restoreFlag = true;
                                } else {
                                    restoreFlag = false;
                                }
                                popupShown = true;
                                screenState = 298;
                                this.refreshInfoText();
                                return;
                            }
                            exitState(restoreFlag);
                            return;
                        }
                        // In the campaign, back leaves unless popup 289, 290 or 360 to 362 is
                        // open. exitState gets true only when no popup was showing.
                        if (screenState != 290 && screenState != 289 && screenState != 361 && screenState != 362
                                && screenState != 360) {
                            exitState(!popupShown);
                        }
                    } else if (popupShown) {
                        // Outside the results, back closes a popup, except 289 and 290, which wait
                        // for their own confirm.
                        if (screenState != 290 && screenState != 289) {
                            popupShown = false;
                        }
                    } else if (!buildMode && !upgradeMode) {
                        // With no menu open, back during placement cancels it and returns to the
                        // build menu.
                        if (placingTower) {
                            placingTower = false;
                            buildMode = true;
                        }
                    } else {
                        // Back closes the build or upgrade menu and releases actionMode, which
                        // resumes the world.
                        actionMode = false;
                        buildMode = false;
                        upgradeMode = false;
                    }
                }
            } else {
                // Confirm keys 89 and 91.
                if (stageOver) {
                    // A campaign defeat leaves directly, but once lossCount reaches 3 it shows
                    // popup 298 and resets the count.
                    if (defeat && gameMode == 0 && screenState != 298) {
                        if (lossCount >= 3) {
                            lossCount = 0;
                            popupShown = true;
                            screenState = 298;
                            this.refreshInfoText();
                            return;
                        }
                        if (screenState != 298) {
                            exitState(false);
                            return;
                        }
                    } else if (!popupShown) {
                        // With no popup on the results, confirm opens a queued popup 360 to 362
                        // and shows the input handler. Otherwise it opens popup 297.
                        boolean pendingShown;
                        if (pendingState != 361 && pendingState != 362 && pendingState != 360) {
                            pendingShown = false;
                        } else {
                            this.inputHandler.show();
                            popupShown = true;
                            screenState = pendingState;
                            this.refreshInfoText();
                            pendingShown = true;
                        }
                        if (pendingShown) {
                            return;
                        }
                        popupShown = true;
                        screenState = 297;
                        this.refreshInfoText();
                        return;
                    }
                }
                // Confirm inside a popup advances the popup chain according to screenState.
                if (popupShown) {
                    switch (screenState) {
                        // 275 offers an unlock. A successful tryPurchase falls through and closes
                        // the popup like 334 and 335, and a failed one moves on to 276.
                        case 275:
                            if (!tryPurchase(this.selectedSlot)) {
                                screenState = 276;
                                this.refreshInfoText();
                                return;
                            }
                        case 334:
                        case 335:
                            popupShown = false;
                            break;
                        // 276 leads to 366, whose layout chooses selectedPack.
                        case 276:
                            screenState = 366;
                            this.refreshInfoText();
                            return;
                        // 289 and 290 leave the stage when shown on the results, and otherwise
                        // just close.
                        case 289:
                        case 290:
                            if (stageOver) {
                                exitState(false);
                                return;
                            }
                            popupShown = false;
                            return;
                        // Confirming 297 moves on to 367.
                        case 297:
                            screenState = 367;
                            this.refreshInfoText();
                            return;
                        // Confirming 298 exits with continueChosen set. pendingReturn is only set
                        // if restoreFlag was stored.
                        case 298:
                            continueChosen = true;
                            exitState(false);
                            return;
                        // Confirming 339 starts the stage with campaignMode true.
                        case 339:
                            popupShown = false;
                            stageOver = false;
                            campaignMode = true;
                            screenState = 0;
                            return;
                        // Confirming 356 closes the results and returns to play.
                        case 356:
                            popupShown = false;
                            stageOver = false;
                            screenState = 0;
                            // startStage showed the input handler's overlay for 356 only while
                            // the lesson is not running, so only then is it closed here.
                            if (!this.inputHandler.isActive()) {
                                this.inputHandler.close();
                                return;
                            }
                            break;
                        // After a queued 360 to 362 popup, confirm shows 297 and closes the
                        // handler's overlay.
                        case 360:
                        case 361:
                        case 362:
                            popupShown = true;
                            screenState = 297;
                            this.refreshInfoText();
                            this.inputHandler.close();
                            return;
                        // 366 switches to 296, which blocks keys, and passes the selected pack's
                        // price to the stats object. The pack item's name is parsed as an index
                        // into the same item list; for example, a name of "2" reads item 2's name.
                        case 366: {
                            screenState = 296;
                            this.refreshInfoText();
                            ItemInfo[] levels;
                            if ((levels = this.sceneHost.getItemInfos()) != null && levels.length > 0) {
                                int level = Integer.parseInt(this.sceneHost.getItemInfos()[this.selectedPack].getName());
                                this.sceneHost.getStats().formatCost(levels[level].getName(),
                                        this.sceneHost.getStats().getSelectedSlot());
                                // All four packs call the same stats-value setter. A selectedPack
                                // outside 0-3 buys the level without setting its value.
                                switch (this.selectedPack) {
                                    case 0:
                                        Stats.setValue(2, level);
                                        return;
                                    case 1:
                                        Stats.setValue(2, level);
                                        return;
                                    case 2:
                                        Stats.setValue(2, level);
                                        return;
                                    case 3:
                                        Stats.setValue(2, level);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        // 367 also blocks keys with 296 and submits finalScore, with argument 1 in
                        // the campaign and 2 in survival.
                        case 367: {
                            screenState = 296;
                            this.refreshInfoText();
                            int score = finalScore;
                            if (gameMode == 0) {
                                this.sceneHost.getStats().submitScore(score, 1,
                                        this.sceneHost.getStats().getSelectedSlot());
                                break;
                            }
                            this.sceneHost.getStats().submitScore(score, 2,
                                    this.sceneHost.getStats().getSelectedSlot());
                            return;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // While placing, confirm tries to build the selected type at the cursor. A refused
                // cell flashes the cursor for 5 frames and placement continues.
                if (placingTower) {
                    this.buildSlot = 20 + this.selectedSlot;
                    if (pathFinder.placeTower(cursorCol, cursorRow, this.buildSlot, campaignMode)) {
                        placingTower = false;
                        actionMode = false;
                        ++towersPlaced;
                    } else {
                        flashTimer = 5;
                    }
                } else if (!PathFinder.isBuildable(cursorCol, cursorRow) && !buildMode) {
                    // A cell that is not buildable, with no build menu open, means confirm works
                    // on a tower there. The first press opens the upgrade menu on option 0, and
                    // the second upgrades or sells.
                    this.activeTower = pathFinder.findTower(cursorCol, cursorRow);
                    // No tower on the cell, so the cursor flashes.
                    if (this.activeTower == null) {
                        flashTimer = 5;
                    } else if (!victory && !defeat) {
                        // After a result, no tower menu opens.
                        if (!buildMode && !upgradeMode) {
                            upgradeMode = true;
                            actionMode = true;
                            this.upgradeOption = 0;
                        } else if (upgradeMode) {
                            // A refused upgrade opens popup 335 for a tower at level 3 or above,
                            // and 334 otherwise.
                            if (this.upgradeOption == 0) {
                                if (this.activeTower.upgrade()) {
                                    upgradeMode = false;
                                    actionMode = false;
                                } else {
                                    popupShown = true;
                                    if (this.activeTower.level >= 3) {
                                        screenState = 335;
                                    } else {
                                        screenState = 334;
                                    }
                                    this.refreshInfoText();
                                }
                            } else {
                                // Option 1 sells the tower at the cursor and closes the menu.
                                pathFinder.sellTower(cursorCol, cursorRow);
                                upgradeMode = false;
                                actionMode = false;
                            }
                        }
                    }
                } else if (buildMode) {
                    // In the build menu, confirm previews the selected type at the cursor. A
                    // locked type (24, 23, 25 with towers 0, 1, 2 not owned) opens 275. Otherwise
                    // placement starts and the arcs copy the preview's range and splash. A cell
                    // rejected by canPreview opens 334.
                    this.buildSlot = 20 + this.selectedSlot;
                    this.activeTower = pathFinder.previewTower(cursorCol, cursorRow, this.buildSlot, true);
                    if (pathFinder.canPreview(cursorCol, cursorRow, this.buildSlot, true)) {
                        if (this.buildSlot == 24 && !GameCore.getInstance().getTowers()[0].isOwned()
                                || this.buildSlot == 23 && !GameCore.getInstance().getTowers()[1].isOwned()
                                || this.buildSlot == 25 && !GameCore.getInstance().getTowers()[2].isOwned()) {
                            popupShown = true;
                            screenState = 275;
                            this.refreshInfoText();
                        } else {
                            buildMode = false;
                            placingTower = true;
                            previewRange = this.activeTower.range;
                            previewSplash = this.activeTower.splashRange;
                        }
                    } else {
                        popupShown = true;
                        screenState = 334;
                        this.refreshInfoText();
                    }
                } else if (!victory && !defeat) {
                    // Confirm on a buildable cell with nothing open opens the build menu on card
                    // 1.
                    this.selectedSlot = 1;
                    actionMode = true;
                    buildMode = true;
                }
            }
        }

        // In the build menu, 86 and 88 cycle the cards 0 to 5 with wrap.
        if (actionMode && buildMode && !popupShown && keyAction == 0) {
            switch (keyCode) {
                case 86:
                    ++this.selectedSlot;
                    if (this.selectedSlot > 5) {
                        this.selectedSlot = 0;
                    }
                    break;
                case 88:
                    --this.selectedSlot;
                    if (this.selectedSlot < 0) {
                        this.selectedSlot = 5;
                    }
                    break;
                default:
                    break;
            }
        }

        // In the upgrade menu they pick option 0 or 1 without wrap.
        if (actionMode && upgradeMode && keyAction == 0) {
            switch (keyCode) {
                case 86:
                    ++this.upgradeOption;
                    if (this.upgradeOption > 1) {
                        this.upgradeOption = 1;
                    }
                    break;
                case 88:
                    --this.upgradeOption;
                    if (this.upgradeOption < 0) {
                        this.upgradeOption = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        // This runs after the state changes above, so a popup opened by this same press gets the
        // key too, and a closed one does not.
        if (popupShown && keyAction == 0) {
            this.popupBox.handleKey(keyCode);
        }

        // Cursor keys move the map cursor only when no menu holds input, or while placing.
        if (actionMode && !placingTower) {
            return;
        }

        // 85 and 87 move up and down a row, and 86 and 88 move right and left a column. The move
        // and clamp run only when repeatAllowed returns false, since && skips them otherwise.
        switch (keyCode) {
            case 85:
                if (!repeatAllowed(keyAction) && --cursorRow < stageStats.row) {
                    cursorRow = stageStats.row;
                }
                break;
            case 86:
                if (!repeatAllowed(keyAction) && ++cursorCol >= mapWidth) {
                    cursorCol = mapWidth - 1;
                }
                break;
            case 87:
                if (!repeatAllowed(keyAction) && ++cursorRow >= mapHeight) {
                    cursorRow = mapHeight - 1;
                }
                break;
            case 88:
                if (!repeatAllowed(keyAction) && --cursorCol < 0) {
                    cursorCol = 0;
                }
                break;
            default:
                break;
        }

        // The preview tower follows the cursor cell.
        if (placingTower) {
            this.activeTower.setGridPosition(cursorCol, cursorRow);
        }
    }

    /**
     * Paints the on-screen part of the map, the cursor and, over a -2 cell or while placing, the
     * range arcs. Tiles are 40 px apart across and 36 px down, and each row is shifted 18 px left,
     * so the column bounds are recomputed for every row.
     */
    private void paintMap(Graphics graphics) {
        this.visibleRowStart = -mapOffsetY / 36;
        if (this.visibleRowStart < 0) {
            this.visibleRowStart = 0;
        }

        // The +1 includes a partly visible row. For example, mapOffsetY -100 on a 320 px screen
        // paints rows 2 to 11, clipped to mapHeight.
        this.visibleRowEnd = (-mapOffsetY + GameView.screenHeight) / 36 + 1;
        if (this.visibleRowEnd > mapHeight) {
            this.visibleRowEnd = mapHeight;
        }

        for (int row = this.visibleRowStart; row < this.visibleRowEnd; ++row) {
            // Solves the tile x formula for x = 0 and x = screenWidth, with one spare column on
            // each side.
            this.visibleColStart = (-mapOffsetX + row * 18) / 40 - 1;
            if (this.visibleColStart < 0) {
                this.visibleColStart = 0;
            }

            this.visibleColEnd = (-mapOffsetX + row * 18 + GameView.screenWidth) / 40 + 1;
            if (this.visibleColEnd > mapWidth) {
                this.visibleColEnd = mapWidth;
            }

            for (int col = this.visibleColStart; col < this.visibleColEnd; ++col) {
                gridTile.setPosition(col * 40 - row * 18 + mapOffsetX, row * 36 + mapOffsetY);
                gridTile.setFrame((col + row) % 2);
                gridTile.paint(graphics);
                // Negative tile values get no overlay.
                if (tileMap.getTile(col, row) >= 0) {
                    towerOverlay.setPosition(col * 40 - row * 18 + mapOffsetX, row * 36 + mapOffsetY);
                    towerOverlay.setFrame(tileMap.getTile(col, row));
                    towerOverlay.paint(graphics);
                }
            }
        }

        playerCursor.setPosition(cursorCol * 40 - cursorRow * 18 + mapOffsetX, cursorRow * 36 + mapOffsetY);
        // Frame 1 shows while flashTimer counts down after a refused action.
        if (flashTimer <= 0) {
            playerCursor.setFrame(0);
        } else {
            playerCursor.setFrame(1);
            --flashTimer;
        }

        playerCursor.paint(graphics);
        // The arcs use the tower on the cell, or the values copied when placement began.
        if (tileMap.getTile(cursorCol, cursorRow) == -2 || placingTower) {
            int range;
            int splash;
            if (!placingTower) {
                range = pathFinder.getRadius(cursorCol, cursorRow);
                splash = pathFinder.getSplashRadius(cursorCol, cursorRow);
            } else {
                range = previewRange;
                splash = previewSplash;
            }

            if (range > 0) {
                graphics.setColor(GameView.colorLightYellow);
                // The ellipse is centred 29 px right of and 18 px below the tile origin, with its
                // height scaled by 36 / 40 to match the grid. Range 60 gives a 120 x 108 box.
                graphics.drawArc(cursorCol * 40 + 20 + 9 - cursorRow * 18 + mapOffsetX - range,
                        cursorRow * 36 + 18 + mapOffsetY - range * 36 / 40, range << 1, (range << 1) * 36 / 40, 0, 360);
            }

            // The splash circle uses the same centre and scaling.
            if (splash > 0) {
                graphics.setColor(-16776961);
                graphics.drawArc(cursorCol * 40 + 20 + 9 - cursorRow * 18 + mapOffsetX - splash,
                        cursorRow * 36 + 18 + mapOffsetY - splash * 36 / 40, splash << 1, (splash << 1) * 36 / 40, 0,
                        360);
            }
        }
    }

    /**
     * Draws four gauges for previewTower (damage, tallDamage, range and speed) in rows rowStep
     * apart, plus a type badge. With upgrading, the next level is drawn first from the gauge
     * image's lower half and the current level over it from the upper half, so the visible lower
     * part shows the gain. Without upgrading, it sets previewTower to the selected card at level
     * 1, and paintTowerInfo then reads that.
     */
    private void paintStatsPanel(Graphics graphics, int x, int y, int width, int height, boolean upgrading) {
        // Height minus 20, split in five. For example, height 70 gives rows 10 px apart.
        int rowStep = (height - 20) / 5;

        for (int row = 0; row < 4; ++row) {
            slotSprite.setPosition(x + 50 - (slotSprite.getWidth() - gaugeImage.getWidth()) / 2,
                    y + 5 + row * rowStep - (slotSprite.getHeight() - gaugeImage.getHeight() / 2) / 2);
            slotSprite.paint(graphics);
        }

        if (upgrading && previewTower.level < 3) {
            // next level's stats, drawn behind the current ones
            previewTower.level = previewTower.level + 1;
            previewTower.initStats(false);
            graphics.setColor(-256);
            int damagePercent;
            // Damage fills the gauge at 50, range at 120, and speed is (36 - fireInterval) / 36,
            // so fireInterval 9 gives 75 %. The next-level part is cut from the right end of the
            // lower half and drawn from the gauge's left edge.
            if ((damagePercent = previewTower.damage * 100 / 50) > 100) {
                damagePercent = 100;
            }
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - damagePercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * damagePercent / 100,
                    gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 0, 0);
            int tallPercent;
            if ((tallPercent = previewTower.tallDamage * 100 / 50) > 100) {
                tallPercent = 100;
            }
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - tallPercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * tallPercent / 100,
                    gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 1, 0);
            int rangePercent;
            if ((rangePercent = previewTower.range * 100 / 120) > 100) {
                rangePercent = 100;
            }
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - rangePercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * rangePercent / 100,
                    gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 2, 0);
            int speedPercent;
            if ((speedPercent = (36 - previewTower.fireInterval) * 100 / 36) > 100) {
                speedPercent = 100;
            }
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - speedPercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * speedPercent / 100,
                    gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 3, 0);
            // Restores the level before the current stats are read.
            previewTower.level = previewTower.level - 1;
        }

        // In the upgrade menu, paintUpgradeMenu has already copied the tower's type and level into
        // previewTower.
        if (!upgrading) {
            this.buildSlot = 20 + this.selectedSlot;
            previewTower.type = this.buildSlot;
            previewTower.level = 1;
        }

        // Recomputes the stats for the restored current level.
        previewTower.initStats(false);
        graphics.setColor(-16711936);
        int damagePercent;
        if ((damagePercent = previewTower.damage * 100 / 50) > 100) {
            damagePercent = 100;
        }
        // The current-level gauges take the left part of the upper half and cover the next-level
        // gauges drawn above.
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * damagePercent / 100, gaugeImage.getHeight() / 2,
                Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 0, 0);
        int tallPercent;
        if ((tallPercent = previewTower.tallDamage * 100 / 50) > 100) {
            tallPercent = 100;
        }
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * tallPercent / 100, gaugeImage.getHeight() / 2,
                Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 1, 0);
        int rangePercent;
        if ((rangePercent = previewTower.range * 100 / 120) > 100) {
            rangePercent = 100;
        }
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * rangePercent / 100, gaugeImage.getHeight() / 2,
                Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 2, 0);
        int speedPercent;
        if ((speedPercent = (36 - previewTower.fireInterval) * 100 / 36) > 100) {
            speedPercent = 100;
        }
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * speedPercent / 100, gaugeImage.getHeight() / 2,
                Sprite.TRANS_NONE, x + 50, y + 5 + rowStep * 3, 0);

        for (int row = 0; row < 4; ++row) {
            statRowIcon.setFrame(row);
            statRowIcon.setPosition(x + 20, y + row * rowStep);
            statRowIcon.paint(graphics);
        }

        // Badge at the top right. Types 22 to 25 pick frames 1, 3, 2 and 0 with small nudges, and
        // types 20 and 21 leave it empty.
        counterBadge.setPosition(x + width - counterBadge.getWidth(), y);
        counterBadge.paint(graphics);
        counterIcon.setPosition(counterBadge.getX() + (counterBadge.getWidth() - counterIcon.getWidth()) / 2 + 1,
                counterBadge.getY() + (counterBadge.getHeight() - counterIcon.getHeight()) / 2 + 1);
        switch (previewTower.type) {
            case 22:
                counterIcon.setFrame(1);
                counterIcon.paint(graphics);
                break;
            case 23:
                counterIcon.setFrame(3);
                counterIcon.paint(graphics);
                break;
            case 24:
                counterIcon.setPosition(counterIcon.getX(), counterIcon.getY() - 1);
                counterIcon.setFrame(2);
                counterIcon.paint(graphics);
                break;
            case 25:
                counterIcon.setPosition(counterIcon.getX() + 1, counterIcon.getY());
                counterIcon.setFrame(0);
                counterIcon.paint(graphics);
                break;
            default:
                break;
        }

        tagSprite.setPosition(x + width - (counterBadge.getWidth() + tagSprite.getWidth()) / 2,
                y + counterBadge.getHeight() * 33 / 32);
        tagSprite.paint(graphics);
    }

    /**
     * Writes the title and price line on the info card. In the upgrade menu it shows the sell text
     * and refund on option 1, or else the upgrade text and the next level's cost, or text 340
     * alone at level 3. In the build menu it shows the type name, then either the unlock price
     * with a warning icon for a locked card or the build cost.
     */
    private void paintTowerInfo(Graphics graphics, boolean upgrading) {
        graphics.setColor(GameView.colorBrown);
        graphics.setFont(GameView.getDefaultFont());
        if (upgrading) {
            buttonSprite.setPosition(GameView.centerX + infoCard.getWidth() / 4 - buttonSprite.getWidth(),
                    infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - buttonSprite.getHeight()) / 2);
            buttonSprite.setFrame(2);
            if (this.upgradeOption == 1) {
                graphics.drawString(Engine.texts[179], GameView.centerX - infoCard.getWidth() * 7 / 18,
                        infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - GameView.fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
                GameView.spriteCache.drawNumber(graphics, previewTower.getSellRefund(),
                        GameView.centerX + infoCard.getWidth() / 3,
                        infoY + towerIcon0.getHeight() + 10 + infoCard.getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                buttonSprite.paint(graphics);
                return;
            }
            if (previewTower.level < 3) {
                graphics.drawString(Engine.texts[178], GameView.centerX - infoCard.getWidth() * 7 / 18,
                        infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - GameView.fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
                GameView.spriteCache.drawNumber(graphics, previewTower.getUpgradeCost(previewTower.level + 1),
                        GameView.centerX + infoCard.getWidth() / 3,
                        infoY + towerIcon0.getHeight() + 10 + infoCard.getHeight() / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
                buttonSprite.paint(graphics);
                return;
            }
            graphics.drawString(Engine.texts[340], GameView.centerX - infoCard.getWidth() * 7 / 18,
                    infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - GameView.fontHeight) / 2,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Types 20 to 25 map to texts 166 to 171.
        graphics.drawString(Engine.texts[166 + previewTower.type - 20], GameView.centerX - infoCard.getWidth() * 7 / 18,
                infoY + 10 + (infoCard.getHeight() - GameView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        // Cards 3, 4 and 5 map to towers 1, 0 and 2, the same as in tryPurchase.
        if (this.selectedSlot == 3 && !GameCore.getInstance().getTowers()[1].isOwned()
                || this.selectedSlot == 4 && !GameCore.getInstance().getTowers()[0].isOwned()
                || this.selectedSlot == 5 && !GameCore.getInstance().getTowers()[2].isOwned()) {
            warningSprite.setPosition(GameView.centerX + infoCard.getWidth() / 4 - warningSprite.getWidth(),
                    infoY + 10 + (infoCard.getHeight() - warningSprite.getHeight()) / 2);
            warningSprite.paint(graphics);
            switch (this.selectedSlot) {
                case 3:
                    GameView.spriteCache.drawNumber(graphics, GameCore.getInstance().getTowers()[1].getCost(),
                            GameView.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 4:
                    GameView.spriteCache.drawNumber(graphics, GameCore.getInstance().getTowers()[0].getCost(),
                            GameView.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                case 5:
                    GameView.spriteCache.drawNumber(graphics, GameCore.getInstance().getTowers()[2].getCost(),
                            GameView.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    break;
                default:
                    break;
            }
            return;
        }
        buttonSprite.setPosition(GameView.centerX + infoCard.getWidth() / 4 - buttonSprite.getWidth(),
                infoY + 10 + (infoCard.getHeight() - buttonSprite.getHeight()) / 2);
        buttonSprite.setFrame(2);
        buttonSprite.paint(graphics);
        // The cost at previewTower.level is the build price. With a popup open paintStatsPanel is
        // skipped, so previewTower keeps the type and level last set.
        GameView.spriteCache.drawNumber(graphics, previewTower.getUpgradeCost(previewTower.level),
                GameView.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the header frame: a filled strip, two arrows facing each other, and the plate drawn
     * upright at the top and again rotated 180 degrees at arrowY().
     */
    private void paintTopBar(Graphics graphics) {
        graphics.setColor(GameView.colorDarkOrange);
        // The strip runs between the arrows. Its width is 80 % of the plate minus four thirds of
        // an arrow.
        graphics.fillRect(GameView.centerX - (topPlate.getWidth() << 2) / 10 + (topArrow.getWidth() << 1) / 3,
                GameView.screenHeight / 50 + topPlate.getHeight() / 2,
                (topPlate.getWidth() << 3) / 10 - (topArrow.getWidth() << 2) / 3, topArrow.getHeight());
        topArrow.setTransform(Sprite.TRANS_NONE);
        topArrow.setPosition(leftArrowX(), GameView.screenHeight / 50 + 1);
        topArrow.paint(graphics);
        topArrow.setTransform(Sprite.TRANS_ROT180);
        topArrow.setPosition(rightArrowX(), GameView.screenHeight / 50 + 1);
        topArrow.paint(graphics);
        topPlate.setTransform(Sprite.TRANS_NONE);
        topPlate.setPosition(GameView.centerX - topPlate.getWidth() / 2, GameView.screenHeight / 50);
        topPlate.paint(graphics);
        topPlate.setTransform(Sprite.TRANS_ROT180);
        topPlate.setPosition(GameView.centerX - topPlate.getWidth() / 2, arrowY());
        topPlate.paint(graphics);
    }

    /**
     * Left arrow x is the centre minus 40 % of the plate, minus a third of the arrow. A plate of
     * 200, an arrow of 30 and centerX 160 give 70.
     */
    private static int leftArrowX() {
        return GameView.centerX - (topPlate.getWidth() << 2) / 10 - topArrow.getWidth() / 3;
    }

    /**
     * Right arrow x: the same example gives 160 + 80 - 20 = 220.
     */
    private static int rightArrowX() {
        return GameView.centerX + (topPlate.getWidth() << 2) / 10 - (topArrow.getWidth() << 1) / 3;
    }

    /**
     * Y of the rotated lower plate, which is also the bottom bound used by layoutPrompt.
     */
    private static int arrowY() {
        return topArrow.getHeight() - topPlate.getHeight() * 3 / 10;
    }

    /**
     * Lays out the build menu below the header: the confirm button, three cards centred on the
     * selected one with padlocks on locked types, and the info card. Below that come the stats and
     * price, or the price and the popup when one is open.
     */
    private void paintBuildMenu(Graphics graphics) {
        infoY = GameView.screenHeight / 50 + 1 + topPlate.getHeight() * 9 / 10 + towerIcon0.getHeight();
        this.paintTopBar(graphics);
        confirmButton.setFrame(0);
        // Frame 1 when canPreview rejects the cell. buildSlot holds the value set by onKey or by
        // the previous frame's paintStatsPanel.
        if (!pathFinder.canPreview(cursorCol, cursorRow, this.buildSlot, true)) {
            confirmButton.setFrame(1);
        }

        // Locked types always keep frame 0.
        if (this.buildSlot == 24 && !GameCore.getInstance().getTowers()[0].isOwned()
                || this.buildSlot == 23 && !GameCore.getInstance().getTowers()[1].isOwned()
                || this.buildSlot == 25 && !GameCore.getInstance().getTowers()[2].isOwned()) {
            confirmButton.setFrame(0);
        }

        confirmButton.setPosition(GameView.screenWidth / 2 - confirmButton.getWidth() / 2,
                infoY - confirmButton.getHeight() * 10 / 11);
        confirmButton.paint(graphics);
        // Cards sit 2 px higher, which is restored after the loop.
        infoY -= 2;

        // Neighbours wrap, so with selectedSlot 0 the cards drawn are 5, 0 and 1. Each card is
        // offset by (slot - selectedSlot) times card 1's width plus 10 px, with small per-card
        // nudges.
        for (int slot = this.selectedSlot - 1; slot <= this.selectedSlot + 1; ++slot) {
            switch ((slot + 6) % 6) {
                case 0:
                    towerIcon0.setFrame(0);
                    towerIcon0.setTransform(Sprite.TRANS_NONE);
                    towerIcon0.setPosition(GameView.screenWidth / 2 - towerIcon0.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) - 8, infoY - towerIcon0.getHeight());
                    towerIcon0.paint(graphics);
                    break;
                case 1:
                    towerIcon1.setFrame(0);
                    towerIcon1.setTransform(Sprite.TRANS_NONE);
                    towerIcon1.setPosition(GameView.screenWidth / 2 - towerIcon1.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10), infoY - towerIcon1.getHeight() + 1);
                    towerIcon1.paint(graphics);
                    break;
                case 2:
                    towerIcon2.setFrame(0);
                    towerIcon2.setTransform(Sprite.TRANS_NONE);
                    towerIcon2.setPosition(GameView.screenWidth / 2 - towerIcon2.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) - 5, infoY - towerIcon2.getHeight());
                    towerIcon2.paint(graphics);
                    break;
                case 3:
                    towerIcon3.setFrame(0);
                    towerIcon3.setTransform(Sprite.TRANS_NONE);
                    towerIcon3.setPosition(GameView.screenWidth / 2 - towerIcon3.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) - 3,
                            infoY - towerIcon3.getHeight() + 7);
                    towerIcon3.paint(graphics);
                    // The padlock shows while the tower that card 3 buys is not owned. Cards 4 and
                    // 5 check towers 0 and 2.
                    if (!GameCore.getInstance().getTowers()[1].isOwned()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - towerIcon4.getWidth() / 2
                                + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) + lockSprite.getWidth() / 2,
                                infoY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 4:
                    towerIcon4.setFrame(0);
                    towerIcon4.setTransform(Sprite.TRANS_NONE);
                    towerIcon4.setPosition(GameView.screenWidth / 2 - towerIcon4.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10), infoY - towerIcon4.getHeight());
                    towerIcon4.paint(graphics);
                    if (!GameCore.getInstance().getTowers()[0].isOwned()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - towerIcon4.getWidth() / 2
                                + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) + lockSprite.getWidth() / 2,
                                infoY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 5:
                    towerIcon5.setFrame(0);
                    towerIcon5.setTransform(Sprite.TRANS_NONE);
                    towerIcon5.setPosition(GameView.screenWidth / 2 - towerIcon5.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10), infoY - towerIcon5.getHeight());
                    towerIcon5.paint(graphics);
                    if (!GameCore.getInstance().getTowers()[2].isOwned()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - towerIcon4.getWidth() / 2
                                + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) + lockSprite.getWidth() / 2,
                                infoY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                default:
                    break;
            }
        }

        infoY += 2;
        infoCard.setPosition(GameView.centerX - infoCard.getWidth() / 2, infoY + 10);
        infoCard.paint(graphics);
        // Without a popup the stats come first, so paintTowerInfo reads the level-1 preview of the
        // selected card.
        if (!popupShown) {
            this.paintStatsPanel(graphics, GameView.screenWidth / 2 - (towerIcon0.getWidth() << 1),
                    infoY + infoCard.getHeight() + 20, towerIcon0.getWidth() * 3 + 40, topArrow.getHeight() / 2, false);
            this.paintTowerInfo(graphics, false);
            return;
        }
        this.paintTowerInfo(graphics, false);
        this.paintInfoPanel(graphics);
    }

    /**
     * Draws the upgrade and sell buttons, the level pips and the info card for the tower under the
     * cursor, then the stats and price or the popup.
     */
    private void paintUpgradeMenu(Graphics graphics) {
        infoY = GameView.screenHeight / 50 + 1 + topPlate.getHeight() * 7 / 10;
        this.paintTopBar(graphics);
        // Looked up again each frame, so activeTower follows the cursor.
        this.activeTower = pathFinder.findTower(cursorCol, cursorRow);
        // Upgrade button: frame 0 when an upgrade exists and gold covers it, frame 2 otherwise,
        // and frame 1 when sell is selected. The sell button swaps frames 0 and 1.
        if (this.upgradeOption == 0) {
            optionButton.setFrame(2);
            if (this.activeTower != null && this.activeTower.level < 3 && this.activeTower.getUpgradeCost(this.activeTower.level + 1) <= gold) {
                optionButton.setFrame(0);
            }
        } else {
            optionButton.setFrame(1);
        }

        optionButton.setPosition(GameView.screenWidth / 2 - optionButton.getWidth() - 5, infoY);
        optionButton.paint(graphics);
        if (this.upgradeOption == 0) {
            optionButton.setFrame(1);
        } else {
            optionButton.setFrame(0);
        }

        optionButton.setPosition(GameView.screenWidth / 2 + 5, infoY);
        optionButton.paint(graphics);
        // With no tower under the cursor, one pip is shown.
        int level;
        if (this.activeTower != null) {
            level = this.activeTower.level;
        } else {
            level = 1;
        }

        // Pips stack: level 1 shows one centred pip, level 2 adds one below, and level 3 adds one
        // above.
        pipSprite.setFrame(0);
        pipSprite.setPosition(GameView.screenWidth / 2 - 5 - optionButton.getWidth() / 2 - pipSprite.getWidth() / 2,
                infoY + optionButton.getHeight() / 2 - pipSprite.getHeight() / 2);
        pipSprite.paint(graphics);
        if (level >= 2) {
            pipSprite.setPosition(GameView.screenWidth / 2 - 5 - optionButton.getWidth() / 2 - pipSprite.getWidth() / 2,
                    infoY + optionButton.getHeight() / 2);
            pipSprite.paint(graphics);
        }

        if (level == 3) {
            pipSprite.setPosition(GameView.screenWidth / 2 - 5 - optionButton.getWidth() / 2 - pipSprite.getWidth() / 2,
                    infoY + optionButton.getHeight() / 2 - pipSprite.getHeight());
            pipSprite.paint(graphics);
        }

        buttonSprite.setFrame(2);
        buttonSprite.setPosition(GameView.screenWidth / 2 + 5 + optionButton.getWidth() / 2 - buttonSprite.getWidth() / 2,
                infoY + optionButton.getHeight() / 2 - buttonSprite.getHeight() / 2);
        buttonSprite.paint(graphics);
        infoCard.setPosition(GameView.centerX - infoCard.getWidth() / 2, infoY + towerIcon0.getHeight() + 10);
        infoCard.paint(graphics);
        // previewTower mirrors the real tower so paintStatsPanel and paintTowerInfo show its
        // stats; with no tower under the cursor it keeps the last one.
        if (this.activeTower != null) {
            previewTower.type = this.activeTower.type;
            previewTower.level = this.activeTower.level;
        }
        if (!popupShown) {
            this.paintStatsPanel(graphics, GameView.screenWidth / 2 - (towerIcon0.getWidth() << 1),
                    infoY + towerIcon0.getHeight() + infoCard.getHeight() + 20, towerIcon0.getWidth() * 3 + 40,
                    topArrow.getHeight() / 2, true);
            this.paintTowerInfo(graphics, true);
            return;
        }
        this.paintTowerInfo(graphics, true);
        this.paintInfoPanel(graphics);
    }

    /**
     * Rebuilds the popup text and bounds for screenState. It must run after each screenState
     * change and before the popup is painted, since paintInfoPanel only draws what is laid out
     * here. It needs popupBox, descriptionBox and infoPanel from startStage.
     */
    private void refreshInfoText() {
        // Default bounds below the info card. The results and several states override them below.
        infoY = GameView.screenHeight / 50 + 1 + topPlate.getHeight() * 9 / 10 + towerIcon0.getHeight();
        this.popupBox.setPosition(GameView.screenWidth / 2 - towerIcon0.getWidth() * 3 / 2,
                infoY + infoCard.getHeight() + 20);
        this.popupBox.setSize(towerIcon0.getWidth() * 3, topArrow.getHeight() / 4);
        // On the results, the popup fills the info panel inside its padding.
        if (stageOver) {
            this.popupBox.setPosition(infoPanel.getPosX() + infoPanel.getPaddingX(), infoPanel.getPosY() + infoPanel.getPaddingY());
            this.popupBox.setSize(infoPanel.getFullWidth() - 2 * infoPanel.getPaddingX(),
                    infoPanel.getFullHeight() - 2 * infoPanel.getPaddingY());
        }
        // Unlock popups (276, 366, and 289 outside the results) price a crystal pack. price is the
        // cost of the locked card's tower, or 0 for cards 0 to 2.
        if (screenState == 276 || screenState == 366 || screenState == 289 && !stageOver) {
            int slot;
            int price = (slot = this.selectedSlot) == 3 ? GameCore.getInstance().getTowers()[1].getCost()
                    : slot == 4 ? GameCore.getInstance().getTowers()[0].getCost()
                    : slot == 5 ? GameCore.getInstance().getTowers()[2].getCost() : 0;
            int packAmount = 0;
            // smallest pack that covers the missing amount
            this.selectedPack = -1;
            Upgrades[] packs = GameCore.getInstance().getCrystalPacks();
            // For example, balance 30, price 120 and packs of 50, 100 and 250 select index 1,
            // since 100 + 30 >= 120.
            for (int index = 0; index < packs.length; index++) {
                if (packs[index].getAmount() + Upgrades.getBalance() >= price) {
                    packAmount = packs[index].getAmount();
                    this.selectedPack = index;
                    break;
                }
            }
            // When no pack covers the cost, the last one is offered.
            if (this.selectedPack == -1) {
                packAmount = packs[packs.length - 1].getAmount();
                this.selectedPack = packs.length - 1;
            }
            // The price string comes from the chosen pack item's name and the stats currency.
            String cost = this.sceneHost.getStats().getPrice(this.sceneHost.getItemInfos()[this.selectedPack].getName())
                    + " " + this.sceneHost.getStats().getCurrency();
            // 276 chains its own text, the pack amount in text 183 and the cost in text 288.
            if (screenState == 276) {
                this.popupBox.setText(Engine.texts[screenState] + " "
                        + Engine.replace(Engine.texts[183], "[X]", "" + packAmount) + " "
                        + Engine.replace(Engine.texts[288], "[COST]", cost), null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else if (screenState == 289 && !stageOver) {
                // Full-screen layout: 80 % wide with a 10 % margin on each side.
                this.popupBox.setPosition(GameView.screenWidth / 10, 0);
                this.popupBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[COST]", cost) + " "
                        + Engine.texts[287], null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else {
                this.popupBox.setPosition(GameView.screenWidth / 10, 0);
                this.popupBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[COST]", cost), null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
            }
        } else if (screenState != 297 && screenState != 367 && screenState != 289) {
            // 298 splits the panel into a description and a question, 356 fills in the bonus gold,
            // 360 to 362 put text 363 above their own text, and 290 and 296 go full screen.
            if (screenState == 298) {
                // Created on first use and kept for later popups.
                if (confirmIcon == null) {
                    confirmIcon = GameView.createSprite(6);
                }
                // The description starts 40 % down and is a quarter tall. The question starts two
                // thirds down and is a third tall.
                this.descriptionBox.setPosition(infoPanel.getPosX() + infoPanel.getPaddingX(),
                        infoPanel.getPosY() + infoPanel.getPaddingY() + (infoPanel.getFullHeight() << 2) / 10);
                this.descriptionBox.setSize(infoPanel.getFullWidth() - 2 * infoPanel.getPaddingX(),
                        infoPanel.getFullHeight() / 4 - infoPanel.getPaddingY());
                this.popupBox.setPosition(infoPanel.getPosX() + infoPanel.getPaddingX(),
                        infoPanel.getPosY() + infoPanel.getPaddingY() + (infoPanel.getFullHeight() << 1) / 3);
                this.popupBox.setSize(infoPanel.getFullWidth() - 2 * infoPanel.getPaddingX(),
                        infoPanel.getFullHeight() / 3 - infoPanel.getPaddingY());
                this.descriptionBox.setText(Engine.texts[298], null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
                this.popupBox.setText(Engine.texts[299], null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else if (screenState == 356) {
                // Fills the [x] slot of text 356 with the gold that addGold reported.
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[x]", "" + bonusAmount), null,
                        Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else {
                if (screenState != 361 && screenState != 362 && screenState != 360) {
                    if (screenState == 290 || screenState == 296) {
                        this.popupBox.setPosition(GameView.screenWidth / 10, 0);
                        this.popupBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                    }
                } else {
                    // Text 363 takes the top third, and the popup's own text fills the rest of the
                    // panel below it.
                    this.descriptionBox.setPosition(infoPanel.getPosX() + infoPanel.getPaddingX(),
                            infoPanel.getPosY() + infoPanel.getPaddingY());
                    this.descriptionBox.setSize(infoPanel.getFullWidth() - 2 * infoPanel.getPaddingX(),
                            infoPanel.getFullHeight() / 3 - infoPanel.getPaddingY());
                    this.descriptionBox.setText(Engine.texts[363], null, Label.FONT,
                            GameView.getDefaultFont(), null, Graphics.HCENTER);
                    this.popupBox.setPosition(this.descriptionBox.getX(),
                            this.descriptionBox.getY() + this.descriptionBox.getHeight());
                    this.popupBox.setSize(this.descriptionBox.getWidth(),
                            infoPanel.getFullHeight() - this.descriptionBox.getHeight() - 2 * infoPanel.getPaddingY());
                }
                this.popupBox.setText(Engine.texts[screenState], null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
            }
        } else {
            // Score popups 297, 367, and 289 on the results, use the score price. 367 shows text
            // 366's wording.
            String cost = this.sceneHost.getStats().getScorePrice() + " "
                    + this.sceneHost.getStats().getCurrency();
            if (screenState == 297) {
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[X]", "" + finalScore) + " "
                        + Engine.replace(Engine.texts[288], "[COST]", cost), null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else if (screenState == 289) {
                this.popupBox.setPosition(GameView.screenWidth / 10, 0);
                this.popupBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[COST]", cost), null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else {
                this.popupBox.setText(Engine.replace(Engine.texts[366], "[COST]", cost), null, Label.FONT,
                        GameView.getDefaultFont(), null, Graphics.HCENTER);
            }
        }
        // Colours are reset on every call, and paintInfoPanel recolours full-screen states.
        this.descriptionBox.setColors(GameView.colorDarkBrown, GameView.colorDarkBrown);
        this.popupBox.setColors(GameView.colorBrown, GameView.colorBrown);
    }

    /**
     * Paints the popup laid out by refreshInfoText. For 298 it adds confirmIcon and a divider
     * under the description. 298 and 360 to 362 draw the description box, and full-screen states
     * get a gradient backdrop with recoloured text. confirmIcon is non-null here because
     * refreshInfoText created it for 298.
     */
    private void paintInfoPanel(Graphics graphics) {
        if (screenState == 298) {
            confirmIcon.setFrame(0);
            confirmIcon.setPosition(infoPanel.getPosX() + infoPanel.getPaddingX() + infoPanel.getFullWidth() / 2
                    - confirmIcon.getWidth() / 2, infoPanel.getPosY() + infoPanel.getPaddingY());
            confirmIcon.paint(graphics);
            graphics.setColor(GameView.colorKhaki);
            graphics.drawLine(infoPanel.getPosX() + infoPanel.getPaddingX(),
                    this.descriptionBox.getY() + this.descriptionBox.getHeight(),
                    infoPanel.getPosX() + infoPanel.getFullWidth() - 2 * infoPanel.getPaddingX(),
                    this.descriptionBox.getY() + this.descriptionBox.getHeight());
        }

        if (screenState == 298 || screenState == 361 || screenState == 362 || screenState == 360) {
            this.descriptionBox.setPosition(this.descriptionBox.getX(), this.descriptionBox.getY());
            this.descriptionBox.paint(graphics);
        }

        // States 366, 367, 289, 290 and 296 cover the whole screen with the gradient.
        if (screenState == 366 || screenState == 367 || screenState == 289 || screenState == 290 || screenState == 296) {
            GameView.fillGradient(graphics, 0, 0, GameView.screenWidth, GameView.screenHeight, -13219756, -15590883,
                    GameView.screenHeight, GameView.screenHeight, true);
            this.popupBox.setColors(-1, -1);
        }

        GameView.resetSelectionColor();
        this.popupBox.setPosition(this.popupBox.getX(), this.popupBox.getY());
        this.popupBox.paint(graphics);
    }

    /**
     * Crystals that one difficulty tier of a stage would pay, read from that stage's entry in
     * levelList.getElixirs(). stage must be 0 to 20 for stage / 7 to index the tables.
     */
    public static int getStageReward(int stage, int tier) {
        rewardResult = 0;

        // Tier 0 pays only while the entry is 0. Tier 1 also pays at 3, and tier 2 also at 2.
        if (tier == 0 && GameView.levelList.getElixirs()[stage] == 0) {
            rewardResult = tier0Reward[stage / 7];
        }

        if (tier == 1 && (GameView.levelList.getElixirs()[stage] == 0
                || GameView.levelList.getElixirs()[stage] == 3)) {
            rewardResult = tier1Reward[stage / 7];
        }

        if (tier == 2 && (GameView.levelList.getElixirs()[stage] == 0
                || GameView.levelList.getElixirs()[stage] == 3 || GameView.levelList.getElixirs()[stage] == 2)) {
            rewardResult = tier2Reward[stage / 7];
        }

        // A tier that pays nothing falls back to minReward. For example, stage 9, tier 1, status 1
        // gives minReward[1] = 2, while status 3 gives tier1Reward[1] = 7.
        if (rewardResult == 0) {
            rewardResult += minReward[stage / 7];
        }

        return rewardResult;
    }

    /**
     * Draws the HUD layers by state. The keep bar and upgrade pips appear with the full HUD or
     * while placing. The compact gold strip appears when the HUD is hidden or while placing. The
     * full bottom panel with wave info, gold and edge badges appears with the HUD. The result
     * banner is drawn last.
     */
    private void paintBottomBar(Graphics graphics) {
        if (hudVisible || placingTower) {
            topPanel.setPosition(2, topIcons.getHeight() / 2);
            topPanel.paint(graphics);
            // Uses the image's lower half only while stageStats.underAttack is set and frameCounter
            // % 16 is 12 to 15, so the bar blinks 4 frames out of 16.
            if (stageStats.underAttack && (!stageStats.underAttack
                    && (!this.inputHandler.isActive() || this.inputHandler.getStep() != 2)
                    || GameView.frameCounter % 16L >= 12L)) {
                // Bar width is health / maxHealth of the image, so health 30 of 120 on a 200 px
                // image draws 50 px. maxHealth must be non-zero.
                graphics.drawRegion(waveProgressImage, 0, waveProgressImage.getHeight() / 2,
                        waveProgressImage.getWidth() * stageStats.health / stageStats.maxHealth,
                        waveProgressImage.getHeight() / 2, Sprite.TRANS_NONE, topPanel.getWidth() / 4 - 2,
                        topIcons.getHeight() / 2 + topPanel.getHeight() / 2 + 1, 0);
            } else {
                graphics.drawRegion(waveProgressImage, 0, 0,
                        waveProgressImage.getWidth() * stageStats.health / stageStats.maxHealth,
                        waveProgressImage.getHeight() / 2, Sprite.TRANS_NONE, topPanel.getWidth() / 4 - 2,
                        topIcons.getHeight() / 2 + topPanel.getHeight() / 2 + 1, 0);
            }

            // Loaded lazily on the first HUD paint.
            if (Tower2.upgrades == null) {
                Tower2.upgrades = GameCore.getInstance().getElixirs();
            }

            // Pips 0 to 3 each light when either of a pair of upgrades is unlocked (0/1, 4/5, 2/3,
            // 6/7). Pips 4 to 7 follow upgrades 8, 11, 9 and 10. Each one needs campaignMode.
            for (int icon = 0; icon < 8; ++icon) {
                switch (icon) {
                    case 0:
                        if (!Tower2.upgrades[0].isUnlocked() && !Tower2.upgrades[1].isUnlocked() || !campaignMode) {
                            topIcons.setFrame(8);
                            break;
                        }
                        topIcons.setFrame(icon);
                        break;
                    case 1:
                        if (!Tower2.upgrades[4].isUnlocked() && !Tower2.upgrades[5].isUnlocked() || !campaignMode) {
                            topIcons.setFrame(8);
                            break;
                        }
                        topIcons.setFrame(icon);
                        break;
                    case 2:
                        if (!Tower2.upgrades[2].isUnlocked() && !Tower2.upgrades[3].isUnlocked() || !campaignMode) {
                            topIcons.setFrame(8);
                            break;
                        }
                        topIcons.setFrame(icon);
                        break;
                    case 3:
                        if (!Tower2.upgrades[6].isUnlocked() && !Tower2.upgrades[7].isUnlocked() || !campaignMode) {
                            topIcons.setFrame(8);
                            break;
                        }
                        topIcons.setFrame(icon);
                        break;
                    case 4:
                        if (Tower2.upgrades[8].isUnlocked() && campaignMode) {
                            topIcons.setFrame(icon);
                            break;
                        }
                        topIcons.setFrame(8);
                        break;
                    case 5:
                        if (Tower2.upgrades[11].isUnlocked() && campaignMode) {
                            topIcons.setFrame(icon);
                            break;
                        }
                        topIcons.setFrame(8);
                        break;
                    case 6:
                        if (Tower2.upgrades[9].isUnlocked() && campaignMode) {
                            topIcons.setFrame(icon);
                            break;
                        }
                        topIcons.setFrame(8);
                        break;
                    case 7:
                        if (Tower2.upgrades[10].isUnlocked() && campaignMode) {
                            topIcons.setFrame(icon);
                            break;
                        }
                        topIcons.setFrame(8);
                        break;
                    default:
                        break;
                }

                // Pips overlap by one pixel and start a third of the bar's width in.
                topIcons.setPosition(waveProgressImage.getWidth() / 3 + (topIcons.getWidth() - 1) * icon, 1);
                topIcons.paint(graphics);
            }
        }

        // The compact strip is shown when the full HUD is hidden, and also while placing.
        if (!hudVisible || placingTower) {
            bottomBarCenter.setPosition(GameView.centerX - bottomBarCenter.getWidth() / 2,
                    GameView.screenHeight - (bottomBarCenter.getHeight() << 3) / 7);
            bottomBarCenter.paint(graphics);
            // For a locked card the strip shows the crystal balance with a warning icon instead of
            // gold.
            if (this.selectedSlot == 3 && !GameCore.getInstance().getTowers()[1].isOwned()
                    || this.selectedSlot == 4 && !GameCore.getInstance().getTowers()[0].isOwned()
                    || this.selectedSlot == 5 && !GameCore.getInstance().getTowers()[2].isOwned()) {
                warningSprite.setPosition(GameView.centerX - bottomBarCenter.getWidth() * 3 / 10,
                        GameView.screenHeight - bottomBarCenter.getHeight() * 9 / 14 - warningSprite.getHeight() / 2);
                warningSprite.paint(graphics);
                graphics.setColor(GameView.colorOrange);
                GameView.spriteCache.drawNumber(graphics, Upgrades.getBalance(),
                        GameView.centerX + bottomBarCenter.getWidth() * 15 / 100,
                        GameView.screenHeight - bottomBarCenter.getHeight() * 9 / 14,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                buttonSprite.setFrame(2);
                buttonSprite.setPosition(GameView.centerX - bottomBarCenter.getWidth() * 3 / 10,
                        GameView.screenHeight - bottomBarCenter.getHeight() * 9 / 14 - buttonSprite.getHeight() / 2);
                buttonSprite.paint(graphics);
                graphics.setColor(GameView.colorOrange);
                GameView.spriteCache.drawNumber(graphics, gold,
                        GameView.centerX + bottomBarCenter.getWidth() * 15 / 100,
                        GameView.screenHeight - bottomBarCenter.getHeight() * 9 / 14,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (hudVisible) {
            bottomPanel.setPosition(0, GameView.screenHeight - bottomPanel.getHeight());
            bottomPanel.paint(graphics);
            buttonSprite.setFrame(1);
            buttonSprite.setPosition(buttonSprite.getWidth() / 6,
                    GameView.screenHeight - (buttonSprite.getHeight() << 2) / 3);
            buttonSprite.paint(graphics);
            sideIcon.setPosition(GameView.screenWidth / 7,
                    GameView.screenHeight - sideIcon.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
            sideIcon.paint(graphics);
            // Wave counter, shown only while waves remain after the current one. Survival shows
            // waveIndex + 1, and the campaign shows the remaining count, so waveSize 10 and
            // waveIndex 3 show 6. The arrow is mirrored in survival.
            if (EnemyList.waveSize - EnemyList.waveIndex - 1 > 0) {
                graphics.setColor(GameView.colorOrange);
                if (gameMode == 1) {
                    GameView.spriteCache.drawNumber(graphics, EnemyList.waveIndex + 1,
                            GameView.screenWidth * 20 / 100, GameView.screenHeight - buttonSprite.getHeight() * 5 / 6,
                            Graphics.HCENTER | Graphics.VCENTER);
                    buttonSprite.setTransform(Sprite.TRANS_MIRROR);
                } else {
                    GameView.spriteCache.drawNumber(graphics, EnemyList.waveSize - EnemyList.waveIndex - 1,
                            GameView.screenWidth * 20 / 100, GameView.screenHeight - buttonSprite.getHeight() * 5 / 6,
                            Graphics.HCENTER | Graphics.VCENTER);
                    buttonSprite.setTransform(Sprite.TRANS_NONE);
                }

                buttonSprite.setFrame(0);
                buttonSprite.setPosition(GameView.screenWidth * 25 / 100,
                        GameView.screenHeight - (buttonSprite.getHeight() << 2) / 3);
                buttonSprite.paint(graphics);
            }

            // The preview starts at the next wave when one is pending and the current wave is not
            // the last.
            int nextWave = EnemyList.waveIndex;
            if (waveManager.hasNextWave() && EnemyList.waveIndex != EnemyList.waveSize - 1) {
                ++nextWave;
            }

            // Up to two upcoming waves are shown. Types 7 and 8 map to boss frames 21 and 20,
            // which end the preview.
            for (int offset = 0; offset < 2; ++offset) {
                if (nextWave + offset < EnemyList.waveSize) {
                    int iconFrame;
                    switch (EnemyList.typeAt(nextWave + offset)) {
                        case 0:
                            iconFrame = 3;
                            break;
                        case 1:
                            iconFrame = 4;
                            break;
                        case 2:
                            iconFrame = 1;
                            break;
                        case 3:
                            iconFrame = 2;
                            break;
                        case 4:
                            iconFrame = 5;
                            break;
                        case 5:
                            iconFrame = 0;
                            break;
                        case 6:
                            iconFrame = 6;
                            break;
                        case 7:
                            iconFrame = 21;
                            break;
                        case 8:
                            iconFrame = 20;
                            break;
                        default:
                            iconFrame = -1;
                            break;
                    }

                    if (iconFrame >= 0 && iconFrame < 20) {
                        waveIcons.setFrame(iconFrame);
                        waveIcons.setPosition(GameView.screenWidth * 37 / 100 + waveIcons.getWidth() * offset * 9 / 8,
                                GameView.screenHeight - waveIcons.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
                        waveIcons.paint(graphics);
                    }

                    // frames from 20 up are boss waves
                    if (iconFrame >= 20) {
                        // A boss only shows in the first slot, using its frame minus 20 on
                        // bossIcons. It is centred when no waves follow.
                        if (offset != 1) {
                            iconFrame -= 20;
                            bossIcons.setFrame(iconFrame);
                            if (EnemyList.waveSize - EnemyList.waveIndex - 1 > 0) {
                                bossIcons.setPosition(GameView.screenWidth * 37 / 100,
                                        GameView.screenHeight - waveIcons.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
                            } else {
                                bossIcons.setPosition(GameView.screenWidth / 2 - (bossIcons.getWidth() << 2) / 6,
                                        GameView.screenHeight - waveIcons.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
                            }
                            bossIcons.paint(graphics);
                        }
                        break;
                    }
                }
            }

            sideIcon.setPosition(GameView.screenWidth * 68 / 100,
                    GameView.screenHeight - sideIcon.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
            sideIcon.paint(graphics);
            buttonSprite.setFrame(2);
            buttonSprite.setPosition(GameView.screenWidth * 72 / 100,
                    GameView.screenHeight - (buttonSprite.getHeight() << 2) / 3);
            buttonSprite.paint(graphics);
            graphics.setColor(GameView.colorOrange);
            GameView.spriteCache.drawNumber(graphics, gold, GameView.screenWidth * 90 / 100,
                    GameView.screenHeight - buttonSprite.getHeight() * 5 / 6, Graphics.HCENTER | Graphics.VCENTER);
            // Each edge badge shows its counter when above 0, with the number placed on the
            // badge's centre.
            this.iconHalfWidth = badgeSprite.getWidth() / 2;
            this.iconHalfHeight = badgeSprite.getHeight() / 2 - 2;
            if (topCount > 0) {
                badgeSprite.setTransform(Sprite.TRANS_ROT180);
                badgeSprite.setPosition(topPanel.getWidth() - badgeSprite.getWidth() / 4,
                        topPanel.getHeight() / 2 - badgeSprite.getHeight() / 2 + topIcons.getHeight() + 2);
                badgeSprite.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, topCount,
                        topPanel.getWidth() - badgeSprite.getWidth() / 4 + this.iconHalfWidth,
                        topPanel.getHeight() / 2 + topIcons.getHeight() + badgeSprite.getHeight() / 10,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            if (bottomCount > 0) {
                badgeSprite.setTransform(Sprite.TRANS_NONE);
                badgeSprite.setPosition(GameView.centerX - badgeSprite.getWidth() / 2,
                        GameView.screenHeight - badgeSprite.getHeight() - bottomPanel.getHeight());
                badgeSprite.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, bottomCount,
                        GameView.centerX - badgeSprite.getWidth() / 2 + this.iconHalfWidth,
                        GameView.screenHeight - badgeSprite.getHeight() - bottomPanel.getHeight() + this.iconHalfHeight,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            if (leftCount > 0) {
                badgeSprite.setTransform(Sprite.TRANS_NONE);
                badgeSprite.setPosition(0, (GameView.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2);
                badgeSprite.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, leftCount, 0 + this.iconHalfWidth,
                        (GameView.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2 + this.iconHalfHeight,
                        Graphics.HCENTER | Graphics.VCENTER);
            }

            if (rightCount > 0) {
                badgeSprite.setTransform(Sprite.TRANS_MIRROR);
                badgeSprite.setPosition(GameView.screenWidth - badgeSprite.getWidth(),
                        (GameView.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2);
                badgeSprite.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, rightCount,
                        GameView.screenWidth - badgeSprite.getWidth() + this.iconHalfWidth,
                        (GameView.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2 + this.iconHalfHeight,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // Triangle wave over 20 ticks, going from 10 down to 0 and back. roundTimer 5 and 15 both
        // give 5.
        int bounce = Math.abs(roundTimer % 20 - 10);
        graphics.setFont(GameView.getDefaultFont());
        // The banner shows only after lives reach 0, and until the results open at 16 *
        // roundLength.
        if (GameView.economy.getLives() <= 0 && roundTimer <= 16 * roundLength) {
            if (victory) {
                winBanner.setPosition(GameView.centerX - winBanner.getWidth() / 2,
                        GameView.centerY - bottomPanel.getHeight() / 2 - winBanner.getHeight() / 2 + bounce);
                winBanner.paint(graphics);
                graphics.drawString(Engine.texts[164], GameView.centerX, GameView.centerY - bottomPanel.getHeight() / 2
                        + winBanner.getHeight() / 5 + bounce - GameView.fontHeight / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }

            if (defeat) {
                loseBanner.setPosition(GameView.centerX - loseBanner.getWidth() / 2,
                        GameView.centerY - bottomPanel.getHeight() / 2 - loseBanner.getHeight() / 2 + bounce);
                loseBanner.paint(graphics);
                graphics.drawString(Engine.texts[165], GameView.centerX, GameView.centerY - bottomPanel.getHeight() / 2
                        + (loseBanner.getHeight() << 1) / 15 + bounce - GameView.fontHeight / 2,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public final void paint(Graphics graphics) {
        // The full HUD shows only with no menu or popup open and the input handler either hidden
        // or in step 2 or later.
        if (!buildMode && !upgradeMode && !placingTower && (!actionMode || this.inputHandler.isActive())
                && (!this.inputHandler.isActive() || this.inputHandler.getStep() >= 2) && !popupShown) {
            // The full HUD needs no menu, placement or popup. While the input handler runs, it
            // also needs step 2 or later.
            hudVisible = true;
        } else {
            hudVisible = false;
        }

        // Consumes refreshPending, so a popup change made by static code is laid out before
        // drawing.
        if (refreshPending) {
            this.refreshInfoText();
            refreshPending = false;
        }

        // The results screen replaces the map entirely.
        if (stageOver) {
            backdrop.setPosition(0, 0);
            backdrop.paint(graphics);
            infoPanel.paintFull(graphics);
            // Results rows start one digit height above the panel, or at the top edge on screens
            // 480 px tall or less.
            int top = infoPanel.getPosY() - GameView.spriteCache.sprite.getHeight();
            if (GameView.screenHeight <= 480) {
                top = 0;
            }

            graphics.setFont(GameView.getDefaultFont());
            // These popups also paint the input handler's overlay.
            if (screenState == 361 || screenState == 362 || screenState == 360 || screenState == 356) {
                this.inputHandler.paintOverlay(graphics);
            }

            // Without a popup, the results show the title, the stage or wave line, the stat rows
            // and both soft keys.
            if (!popupShown) {
                graphics.setColor(GameView.colorBrown);
                if (gameMode == 1) {
                    this.sceneHost.getBitmapFont().drawText(graphics, Engine.texts[273], GameView.centerX,
                            GameView.spriteCache.sprite.getHeight() + top, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Engine.texts[274] + " " + (EnemyList.waveIndex + 1), GameView.centerX,
                            (GameView.spriteCache.sprite.getHeight() << 1) + 10 + top, Graphics.TOP | Graphics.HCENTER);
                } else {
                    if (stageOver) {
                        if (victory) {
                            this.sceneHost.getBitmapFont().drawText(graphics, Engine.texts[164], GameView.centerX,
                                    GameView.spriteCache.sprite.getHeight() + top, Graphics.TOP | Graphics.HCENTER);
                        }

                        if (defeat) {
                            this.sceneHost.getBitmapFont().drawText(graphics, Engine.texts[165], GameView.centerX,
                                    GameView.spriteCache.sprite.getHeight() + top, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    graphics.drawString(Engine.texts[271] + " " + (stageIndex + 1), GameView.centerX,
                            (GameView.spriteCache.sprite.getHeight() << 1) + 10 + top, Graphics.TOP | Graphics.HCENTER);
                }

                // Results rows are one digit height plus 8 px tall. Rows 3 to 10 hold time, gold,
                // base health %, kills, towers placed, awards, crystal reward and final score, with
                // bands drawn behind rows 3, 5, 7, 9 and 10.
                this.panelX = infoPanel.getPosX() + infoPanel.getFullWidth() / 8;
                // Row height is one digit plus 8 px. Rows 3 to 10 are counted from top.
                this.rowHeight = GameView.spriteCache.sprite.getHeight() + 8;
                graphics.setColor(GameView.colorKhaki);
                graphics.drawLine(this.panelX, this.rowHeight * 3 - 3 + top, this.panelX + infoPanel.getFullWidth() * 6 / 8,
                        this.rowHeight * 3 - 3 + top);
                graphics.setColor(GameView.colorBeige);
                graphics.fillRect(this.panelX, this.rowHeight * 3 + top, infoPanel.getFullWidth() * 6 / 8, this.rowHeight);
                graphics.fillRect(this.panelX, this.rowHeight * 5 + top, infoPanel.getFullWidth() * 6 / 8, this.rowHeight);
                graphics.fillRect(this.panelX, this.rowHeight * 7 + top, infoPanel.getFullWidth() * 6 / 8, this.rowHeight);
                graphics.setColor(GameView.colorBlue);
                graphics.fillRect(this.panelX, this.rowHeight * 9 + top, infoPanel.getFullWidth() * 6 / 8, this.rowHeight - 1);
                graphics.setColor(GameView.colorAmber);
                graphics.fillRect(this.panelX, this.rowHeight * 10 + top, infoPanel.getFullWidth() * 6 / 8, this.rowHeight - 1);
                this.panelX = infoPanel.getPosX() + infoPanel.getFullWidth() / 8 + 5 + buttonSprite.getWidth() / 2 - 2;
                statIcons.setFrame(0);
                statIcons.setPosition(this.panelX - statIcons.getWidth() / 2, this.rowHeight * 3 + top);
                statIcons.paint(graphics);
                buttonSprite.setFrame(2);
                buttonSprite.setPosition(this.panelX - buttonSprite.getWidth() / 2, (this.rowHeight << 2) + top);
                buttonSprite.paint(graphics);
                infoIcon.setFrame(0);
                infoIcon.setPosition(this.panelX - infoIcon.getWidth() / 2, this.rowHeight * 5 + 1 + top);
                infoIcon.paint(graphics);
                statIcons.setFrame(1);
                statIcons.setPosition(this.panelX - statIcons.getWidth() / 2, this.rowHeight * 6 + top);
                statIcons.paint(graphics);
                statIcons.setFrame(2);
                statIcons.setPosition(this.panelX - statIcons.getWidth() / 2, this.rowHeight * 7 + top);
                statIcons.paint(graphics);
                statIcons.setFrame(3);
                statIcons.setPosition(this.panelX - statIcons.getWidth() / 2, (this.rowHeight << 3) + top);
                statIcons.paint(graphics);
                warningSprite.setFrame(0);
                warningSprite.setPosition(this.panelX - warningSprite.getWidth() / 2 + 1,
                        this.rowHeight * 9 + warningSprite.getHeight() / 4 + top);
                warningSprite.paint(graphics);
                statIcons.setFrame(4);
                statIcons.setPosition(this.panelX - statIcons.getWidth() / 2, this.rowHeight * 10 + top);
                statIcons.paint(graphics);
                this.panelX = infoPanel.getPosX() + infoPanel.getFullWidth() * 7 / 8 - 5;
                // Printed as m:ss, so elapsedTime 125000 prints 2:05.
                GameView.spriteCache.drawText(graphics, elapsedTime / 60000 + ":" + elapsedTime / 1000 % 60 / 10
                        + elapsedTime / 1000 % 10, this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + this.rowHeight * 3 + top,
                        Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, gold, this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + (this.rowHeight << 2) + top,
                        Graphics.TOP | Graphics.RIGHT);
                // Keep health as a percent, so 45 of 60 prints 75%.
                GameView.spriteCache.drawText(graphics, stageStats.health * 100 / stageStats.maxHealth + "%", this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + this.rowHeight * 5 + top,
                        Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, kills, this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + this.rowHeight * 6 + top,
                        Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, towersPlaced, this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + this.rowHeight * 7 + top,
                        Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, GameView.economy.awards, this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + (this.rowHeight << 3) + top,
                        Graphics.TOP | Graphics.RIGHT);
                GameView.sharedCache.drawText(graphics, "+" + crystalReward, this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + this.rowHeight * 9 + top,
                        Graphics.TOP | Graphics.RIGHT);
                GameView.sharedCache.drawNumber(graphics, finalScore, this.panelX,
                        (this.rowHeight - GameView.spriteCache.sprite.getHeight()) / 2 + this.rowHeight * 10 + top,
                        Graphics.TOP | Graphics.RIGHT);
                GameView.softKeys.setFrame(0);
                GameView.softKeys.setPosition(1, GameView.screenHeight - GameView.softKeys.getHeight() - 1);
                GameView.softKeys.paint(graphics);
                GameView.softKeys.setFrame(3);
                GameView.softKeys.setPosition(GameView.screenWidth - GameView.softKeys.getWidth(),
                        GameView.screenHeight - GameView.softKeys.getHeight());
                GameView.softKeys.paint(graphics);
                return;
            }
            // With a popup, the right soft key is drawn except for states 289, 290, 296, 356 and
            // 360 to 362.
            this.paintInfoPanel(graphics);
            if (screenState != 290 && screenState != 289 && screenState != 361 && screenState != 362
                    && screenState != 360 && screenState != 356 && screenState != 296) {
                GameView.softKeys.setFrame(1);
                GameView.softKeys.setPosition(GameView.screenWidth - GameView.softKeys.getWidth(),
                        GameView.screenHeight - GameView.softKeys.getHeight());
                GameView.softKeys.paint(graphics);
            }
        } else {
            // Draw order: map, towers, path finder, waves, keep, then each manager's afterPaint,
            // the markers and the shots. The placed tower, wave tops, shots again and effects go
            // above, then the HUD and menus.
            this.paintMap(graphics);
            towerManager.paint(graphics);
            pathFinder.paint(graphics);
            waveManager.paint(graphics);
            stageStats.draw(graphics);
            pathFinder.afterPaint();
            waveManager.afterPaint();
            towerManager.afterPaint();
            markerManager.drawMarkers();
            shotPool.paint(graphics);
            if (placingTower) {
                // tower being placed blinks
                if (this.blinkFrame < 4) {
                    this.activeTower.paintTower(graphics);
                }
                this.blinkFrame++;
                this.blinkFrame %= 8;
            }
            waveManager.paintTop();
            shotPool.paint(graphics);
            effectPool.render(graphics);
            this.paintBottomBar(graphics);
            if (buildMode) {
                this.paintBuildMenu(graphics);
            } else if (upgradeMode) {
                this.paintUpgradeMenu(graphics);
            }
            // The economy overlay is hidden while tutorialLock holds.
            if (hudVisible && !tutorialLock) {
                GameView.economy.paint(graphics);
            }
            // While the input handler runs, it is painted on top and the cleanup below waits.
            if (this.inputHandler.isActive()) {
                if (!this.inputHandler.isStepPrepared()) {
                    // On its first frame, step 2 puts the cursor just right of the base and marks
                    // it as target. Step 3 clears the target and places the cursor near the
                    // bottom middle.
                    if (this.inputHandler.getStep() == 2) {
                        cursorCol = stageStats.column + 1;
                        cursorRow = stageStats.row;
                        stageStats.underAttack = true;
                    } else if (this.inputHandler.getStep() == 3) {
                        stageStats.underAttack = false;
                        cursorCol = mapWidth / 2 - 1;
                        cursorRow = mapHeight - 4;
                    }
                    this.inputHandler.setStepPrepared(true);
                }
                this.inputHandler.paint(graphics);
                return;
            }
            // Once the handler is no longer showing, closes any menus it left open. The step-prepared
            // flag makes this run one time only.
            if (!this.inputHandler.isStepPrepared()) {
                this.inputHandler.setStepPrepared(true);
                actionMode = false;
                tutorialLock = false;
                buildMode = false;
            }
        }
    }

    /**
     * Activation always goes through. A request to deactivate is dropped when actionMode is on in
     * GameView mode 2 while a menu, placement, popup, tutorialLock or substate 72 is active.
     */
    public final void setActive(boolean active) {
        if (active || !actionMode || GameView.getMode() != 2 || !buildMode && !upgradeMode && !placingTower
                && !popupShown && GameView.getSubState() != 72 && !tutorialLock) {
            actionMode = active;
        }
    }

    /**
     * Writes the command through the host as both the value and the record slot it goes to.
     */
    public final void sendCommand(int command) {
        this.host.writeInt(command, command);
    }

    public static int getTickCount() {
        return tickCount;
    }

    /**
     * One game tick, in 62 ms steps. The camera part eases mapOffset toward a target that keeps
     * the cursor in view. The world part runs only with no menu holding actionMode and no results,
     * and it opens the results 80 ticks after a result once lives are 0.
     */
    public final void update() {
        // The camera follows with no menu, while placing, or under tutorialLock, but never on the
        // results.
        if ((!actionMode || placingTower || tutorialLock) && !stageOver) {
            // Centres the cursor's column. For example, column 5, row 10 and centerX 120 aim at
            // -(200 - 180) + 100 = 80.
            this.targetCameraX = -(cursorCol * 40 - cursorRow * 18) + GameView.centerX - 20;
            // Screens taller than 320 px keep the cursor at two thirds of the height, and smaller
            // ones at four fifths.
            if (GameView.screenHeight > 320) {
                this.targetCameraY = -(cursorRow * 36) + (GameView.screenHeight << 1) / 3 - 54;
            } else {
                this.targetCameraY = -(cursorRow * 36) + (GameView.screenHeight << 2) / 5 - 54 + 4;
            }

            // mapOffsetY is capped at 179 and floored so the last row stays above four fifths of
            // the bottom panel.
            if (this.targetCameraY > 179) {
                this.targetCameraY = 179;
            }

            if (this.targetCameraY < -36 * mapHeight - (bottomPanel.getHeight() << 2) / 5 + GameView.screenHeight - 1) {
                this.targetCameraY = -36 * mapHeight - (bottomPanel.getHeight() << 2) / 5 + GameView.screenHeight - 1;
            }

            // Horizontal clamps shift with the cursor row's 18 px skew, keeping the map's edges on
            // screen.
            if (this.targetCameraX > cursorRow * 18) {
                this.targetCameraX = cursorRow * 18;
            }

            if (this.targetCameraX < cursorRow * 18 - 18 - mapWidth * 40 + GameView.screenWidth) {
                this.targetCameraX = cursorRow * 18 - 18 - mapWidth * 40 + GameView.screenWidth;
            }

            // Each tick moves half the remaining distance, at most 18 px. A gap of 50 px moves 18,
            // and a gap of 10 px moves 5.
            if (mapOffsetY < this.targetCameraY) {
                if ((this.targetCameraY - mapOffsetY) / 2 > 18) {
                    mapOffsetY += 18;
                } else {
                    mapOffsetY += (this.targetCameraY - mapOffsetY) / 2;
                }
            }

            if (mapOffsetY > this.targetCameraY) {
                if ((this.targetCameraY - mapOffsetY) / 2 < -18) {
                    mapOffsetY -= 18;
                } else {
                    mapOffsetY += (this.targetCameraY - mapOffsetY) / 2;
                }
            }

            // slow horizontal scrolling while still moving vertically
            this.cameraSpeedDiv = 1;
            if (mapOffsetY > this.targetCameraY + 1 || mapOffsetY < this.targetCameraY - 1) {
                this.cameraSpeedDiv = 2;
            }

            // The step is at most 20 px, or 10 while cameraSpeedDiv is 2.
            if (mapOffsetX < this.targetCameraX) {
                if ((this.targetCameraX - mapOffsetX) / 2 > 20 / this.cameraSpeedDiv) {
                    mapOffsetX += 20 / this.cameraSpeedDiv;
                } else {
                    mapOffsetX += (this.targetCameraX - mapOffsetX) / 2;
                }
            }

            if (mapOffsetX > this.targetCameraX) {
                if ((this.targetCameraX - mapOffsetX) / 2 < -20 / this.cameraSpeedDiv) {
                    mapOffsetX -= 20 / this.cameraSpeedDiv;
                } else {
                    mapOffsetX += (this.targetCameraX - mapOffsetX) / 2;
                }
            }
        }

        // World logic runs only with no menu and no results, so an open menu pauses the battle.
        if (!actionMode && !stageOver) {
            if (gameMode == 1) {
                survivalClock.tick();
            }

            // pathFinder runs first, then the keep, the waves and the effects.
            pathFinder.update();
            stageStats.update();
            waveManager.update();
            effectPool.update();
            // Victory is checked first, so on a tick where both hold only victory is set. Each
            // branch frees the other banner's sprite id before creating its own.
            if (!victory && waveManager.isWaveComplete()) {
                victory = true;
                if (winBanner == null) {
                    GameView.releaseSprite(145);
                    loseBanner = null;
                    winBanner = GameView.createSprite(144);
                }
            } else if (!defeat && stageStats.health <= 0) {
                // Every defeat counts toward the popup 298 rule in onKey.
                defeat = true;
                ++lossCount;
                if (loseBanner == null) {
                    GameView.releaseSprite(144);
                    winBanner = null;
                    loseBanner = GameView.createSprite(145);
                }
            }

            // roundTimer advances only while lives are 0 and a result exists, thanks to &&. The
            // 80th such tick opens the results.
            if (GameView.economy.getLives() <= 0 && (victory || defeat) && ++roundTimer == 16 * roundLength
                    && !stageOver) {
                stageOver = true;
                GameView.economy.start();
                if (gameMode == 0) {
                    // Campaign score example: health 80/100 -> 800, 30 kills -> 300, 2 awards ->
                    // 200, 5 towers -> 250.
                    finalScore = stageStats.health * 1000 / stageStats.maxHealth + kills * 10
                            + GameView.economy.awards * 100 + towersPlaced * 50;
                    // Gold term: themeIndex 15, 16 and 17 divide gold * 5 by 3, 2 and 1, so 90
                    // gold at theme 15 adds 150.
                    finalScore = finalScore + gold * 5 / (4 - (themeIndex + 1 - 15));
                    // Time bonus for finishing under 300 s: 120 s gives 180 * 5 / 3 = 300.
                    finalScore = finalScore + Math.max(300 - elapsedTime / 1000, 0) * 5 / 3;
                    // A win adds 100 per stage number, so stage index 4 adds 500.
                    if (victory) {
                        finalScore += (stageIndex + 1) * 100;
                    }
                } else {
                    // Survival score. For example, waveIndex 12, 200000 ms, 3 towers and 40 gold
                    // give 1200 + 400 + 150 + 200 = 1950.
                    finalScore = EnemyList.waveIndex * 100 + (elapsedTime << 1) / 1000 + towersPlaced * 50 + gold * 5;
                }

                // Difficulty multiplier: 1950 at 150 % becomes 2925.
                finalScore = finalScore * scorePercent / 100;
                if (gameMode == 0) {
                    int reward;
                    // Unlike getStageReward, the tiers add up to the difficulty. At difficulty 2
                    // with entry 0 in stages 0 to 6 a win pays 4 + 5 + 6 = 15. Entry 3 pays 11,
                    // entry 2 pays 6, and anything else falls back to minReward.
                    if (victory) {
                        rewardResult = 0;
                        if (difficulty >= 0 && GameView.levelList.getElixirs()[stageIndex] == 0) {
                            rewardResult += tier0Reward[stageIndex / 7];
                        }

                        if (difficulty > 0 && (GameView.levelList.getElixirs()[stageIndex] == 0
                                || GameView.levelList.getElixirs()[stageIndex] == 3)) {
                            rewardResult += tier1Reward[stageIndex / 7];
                        }

                        if (difficulty >= 2 && (GameView.levelList.getElixirs()[stageIndex] == 0
                                || GameView.levelList.getElixirs()[stageIndex] == 3
                                || GameView.levelList.getElixirs()[stageIndex] == 2)) {
                            rewardResult += tier2Reward[stageIndex / 7];
                        }

                        if (rewardResult == 0) {
                            rewardResult += minReward[stageIndex / 7];
                        }

                        reward = rewardResult;
                    } else {
                        // A defeat pays rewardOnLoss for the stage's group.
                        reward = rewardOnLoss[stageIndex / 7];
                    }
                    crystalReward = reward;
                } else if ((crystalReward = EnemyList.waveIndex / 10) > 5) {
                    crystalReward = 5;
                }

                Upgrades.addCrystals(crystalReward);
                // The score goes to the shop screen, per stage in the campaign or as one survival
                // entry.
                if (gameMode == 0) {
                    this.sceneHost.getShopScreen().recordScore(stageIndex, finalScore);
                } else {
                    this.sceneHost.getShopScreen().recordEndless(finalScore);
                }

                if (victory) {
                    // Winning stage 6 or 13 claims campaign 0 or 1.
                    if (stageIndex == 6) {
                        GameCore.getInstance().getCampaigns()[0].claim();
                    } else if (stageIndex == 13) {
                        GameCore.getInstance().getCampaigns()[1].claim();
                    }

                    // The value passed falls with difficulty: 3, 2, 1. These are among the entry
                    // values the reward checks test.
                    if (difficulty == 0) {
                        GameView.levelList.unlockAndSetLevel(stageIndex, 3);
                    } else if (difficulty == 1) {
                        GameView.levelList.unlockAndSetLevel(stageIndex, 2);
                    } else {
                        GameView.levelList.unlockAndSetLevel(stageIndex, 1);
                    }
                }
            }

            // economy.tick runs every 16 ticks, and on every tick once there is a result.
            if (tickCount % 16 == 0 || victory || defeat) {
                GameView.economy.tick();
            }
            ++tickCount;
            elapsedTime += 62;
        }
    }

    /**
     * Touch release. With a menu or placement open, a soft-key hit sends back (90), and menu hits
     * change the card or option or send confirm (89). Otherwise a release ending a drag of more
     * than a cell is ignored. A tap on the cursor's cell confirms (91), and a tap elsewhere moves
     * the cursor.
     */
    public final void pointerReleased(int x, int y) {
        if (buildMode || upgradeMode || placingTower) {
            if (GameView.hitsSoftKey(x, y)) {
                this.onKey(90, 0);
                return;
            }
            // During placement, taps fall through to the map handling below.
            if (!placingTower) {
                if (buildMode && !popupShown) {
                    // Taps in the confirm button's band: on the button they confirm, and one
                    // button width to its left or right steps the card with wrap.
                    if (y > confirmButton.getY() && y < confirmButton.getY() + confirmButton.getHeight()) {
                        if (x > confirmButton.getX() && x < confirmButton.getX() + confirmButton.getWidth()) {
                            this.onKey(89, 0);
                            return;
                        }
                        if (x > confirmButton.getX() - confirmButton.getWidth() && x < confirmButton.getX()) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 5;
                                return;
                            }
                        } else if (x > confirmButton.getX() + confirmButton.getWidth()
                                && x < confirmButton.getX() + 2 * confirmButton.getWidth()) {
                            this.selectedSlot++;
                            if (this.selectedSlot > 5) {
                                this.selectedSlot = 0;
                                return;
                            }
                        }
                    }
                } else if (upgradeMode && y > optionButton.getY() && y < optionButton.getY() + optionButton.getHeight()) {
                    // Upgrade menu: the right button is sell and the left one, 10 px away, is
                    // upgrade. A tap selects an option, and a tap on the option already selected
                    // confirms it.
                    if (x > optionButton.getX() && x < optionButton.getX() + optionButton.getWidth()) {
                        if (this.upgradeOption == 1) {
                            this.onKey(89, 0);
                            return;
                        }
                        this.upgradeOption = 1;
                        return;
                    }
                    if (x > optionButton.getX() - optionButton.getWidth() - 10 && x < optionButton.getX() - 10) {
                        if (this.upgradeOption == 0) {
                            this.onKey(89, 0);
                            return;
                        }
                        this.upgradeOption = 0;
                    }
                }
                return;
            }
        }

        if (popupShown) {
            this.popupBox.pointerReleased();
        }

        // A drag that moved the cursor resets the drag origin here. More than one cell in either
        // axis ends the release.
        if (this.scrollPending) {
            this.dragStartX = x;
            this.dragStartY = y;
            this.scrollPending = false;
            if (Math.abs(this.dragDx) > 1 || Math.abs(this.dragDy) > 1) {
                return;
            }
        }

        // Map taps work only with no menu, or while placing, and never on the results.
        if (!buildMode && !upgradeMode && (!actionMode || placingTower) && !stageOver) {
            // Inverse of the tile formula: row = (y - mapOffsetY) / 36 and col = (x - mapOffsetX +
            // row * 18) / 40. With x 130, y 180 and offsets 10 and 0 this gives row 5 and col (120
            // + 90) / 40 = 5.
            int row = (y - mapOffsetY) / 36;
            int col;
            if ((col = (x - mapOffsetX + row * 18) / 40) < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
                col = -1;
                row = -1;
            }

            int[] cell = {col, row};
            // Rows above the keep's row are ignored, the same as with the cursor keys.
            if (cell[0] != -1 && cell[1] >= stageStats.row) {
                if (cursorCol == cell[0] && cursorRow == cell[1]) {
                    this.onKey(91, 0);
                } else {
                    cursorCol = cell[0];
                    cursorRow = cell[1];
                    if (placingTower) {
                        this.activeTower.setGridPosition(cursorCol, cursorRow);
                    }
                }
            }
        }

        // The input handler also receives the release.
        if (this.inputHandler.isActive()) {
            this.inputHandler.pointerReleased(x, y);
        }
    }

    public final void pointerPressed(int x, int y) {
        // Starts a drag origin when no menu is open, or while placing.
        if (!buildMode && !upgradeMode && (!actionMode || placingTower)) {
            this.dragStartX = x;
            this.dragStartY = y;
            this.dragDx = 0;
            this.dragDy = 0;
            this.scrollPending = false;
        }

        if (popupShown) {
            this.popupBox.pointerPressed(x, y);
        }

        if (this.inputHandler.isActive()) {
            this.inputHandler.pointerPressed(x, y);
        }
    }

    /**
     * Each 36 px of vertical or 40 px of horizontal drag moves the cursor one cell. The origin
     * shifts 18 px sideways per row, so diagonal drags follow the skewed grid. With no menu,
     * dragging down moves the cursor up, and the eased camera then moves the map with the finger.
     * While placing, the cursor follows the finger instead.
     */
    public final void pointerDragged(int x, int y) {
        if (!buildMode && !upgradeMode && !actionMode) {
            while (y > this.dragStartY + 36) {
                this.dragStartY += 36;
                this.dragStartX -= 18;
                // At the keep's row the cursor stops, but the origin still advances, so the extra
                // drag is used up.
                if (cursorRow > stageStats.row) {
                    --cursorRow;
                    --this.dragDy;
                    this.scrollPending = true;
                }
            }

            while (y < this.dragStartY - 36) {
                this.dragStartY -= 36;
                this.dragStartX += 18;
                if (cursorRow < mapHeight - 1) {
                    ++cursorRow;
                    ++this.dragDy;
                    this.scrollPending = true;
                }
            }

            while (x > this.dragStartX + 40) {
                this.dragStartX += 40;
                if (cursorCol > 0) {
                    --cursorCol;
                    --this.dragDx;
                    this.scrollPending = true;
                }
            }

            while (x < this.dragStartX - 40) {
                this.dragStartX -= 40;
                if (cursorCol < mapWidth - 1) {
                    ++cursorCol;
                    ++this.dragDx;
                    this.scrollPending = true;
                }
            }
        } else if (placingTower) {
            while (y > this.dragStartY + 36) {
                this.dragStartY += 36;
                this.dragStartX -= 18;
                if (cursorRow < mapHeight - 1) {
                    ++cursorRow;
                    ++this.dragDy;
                    this.scrollPending = true;
                }
            }

            while (y < this.dragStartY - 36) {
                this.dragStartY -= 36;
                this.dragStartX += 18;
                if (cursorRow > stageStats.row) {
                    --cursorRow;
                    --this.dragDy;
                    this.scrollPending = true;
                }
            }

            while (x > this.dragStartX + 40) {
                this.dragStartX += 40;
                if (cursorCol < mapWidth - 1) {
                    ++cursorCol;
                    ++this.dragDx;
                    this.scrollPending = true;
                }
            }

            while (x < this.dragStartX - 40) {
                this.dragStartX -= 40;
                if (cursorCol > 0) {
                    --cursorCol;
                    --this.dragDx;
                    this.scrollPending = true;
                }
            }

            // The preview tower follows the cursor.
            this.activeTower.setGridPosition(cursorCol, cursorRow);
        }

        if (popupShown) {
            this.popupBox.pointerDragged(x, y);
        }

        if (this.inputHandler.isActive()) {
            this.inputHandler.pointerDragged(x, y);
        }
    }

    public static void resetCounters() {
        topCount = 0;
        bottomCount = 0;
        leftCount = 0;
        rightCount = 0;
    }

    /**
     * Resets per-stage counters, the cursor, previewTower and the managers. stageStats must
     * already be set, since its row places the cursor, and infoPanel must exist. lossCount,
     * victory and defeat are left alone; startStage clears the latter two.
     */
    public static void resetState() {
        hudVisible = true;
        tickCount = 0;
        elapsedTime = 0;
        stageLeft = false;
        kills = 0;
        towersPlaced = 0;
        roundTimer = 0;
        placingTower = false;
        buildMode = false;
        upgradeMode = false;
        cursorCol = 1;
        cursorRow = stageStats.row;
        // A fresh scratch tower is used for the menu gauges and prices.
        previewTower = new Tower2(0, 0, 0, false);
        repeatCounter = 0;
        flashTimer = 0;
        resetCounters();
        PathFinder.reset();
        waveManager.reset();
        TowerManager.reset();
        MarkerManager.clearAll();
        EntityRenderer.reset();
        EffectPool.clear();
        GameView.economy.awards = 0;
        infoPanel.releaseSprites();
        popupShown = false;
        screenState = 0;
    }

    /**
     * Releases the sprites of every theme except the given one, and clears the theme sprite fields when
     * theme is 0 or differs from the loaded set. Sprites listed in two sets are released whenever
     * either set is unloaded; loadAssets loads them again right after.
     */
    public static void unloadAssets(int theme) {
        if (theme != 15) {
            GameView.releaseSprite(199);
            GameView.releaseSprite(160);
            GameView.releaseSprite(149);
            GameView.releaseSprite(215);
            GameView.releaseSprite(170);
            GameView.releaseSprite(204);
            GameView.releaseSprite(216);
            GameView.releaseSprite(206);
            GameView.releaseSprite(187);
            GameView.releaseSprite(236);
            GameView.releaseSprite(243);
            GameView.releaseSprite(239);
            GameView.releaseSprite(249);
            GameView.releaseSprite(248);
            GameView.releaseSprite(250);
            GameView.releaseSprite(253);
        }

        if (theme != 16) {
            GameView.releaseSprite(201);
            GameView.releaseSprite(162);
            GameView.releaseSprite(147);
            GameView.releaseSprite(214);
            GameView.releaseSprite(173);
            GameView.releaseSprite(193);
            GameView.releaseSprite(208);
            GameView.releaseSprite(197);
            GameView.releaseSprite(198);
            GameView.releaseSprite(231);
            GameView.releaseSprite(209);
            GameView.releaseSprite(239);
            GameView.releaseSprite(249);
            GameView.releaseSprite(248);
            GameView.releaseSprite(250);
            GameView.releaseSprite(255);
        }

        if (theme != 17) {
            GameView.releaseSprite(200);
            GameView.releaseSprite(161);
            GameView.releaseSprite(148);
            GameView.releaseSprite(213);
            GameView.releaseSprite(169);
            GameView.releaseSprite(210);
            GameView.releaseSprite(219);
            GameView.releaseSprite(230);
            GameView.releaseSprite(180);
            GameView.releaseSprite(233);
            GameView.releaseSprite(217);
            GameView.releaseSprite(247);
            GameView.releaseSprite(235);
            GameView.releaseSprite(244);
            GameView.releaseSprite(237);
            GameView.releaseSprite(254);
            GameView.releaseSprite(245);
        }

        // loadAssets calls this before updating loadedSpriteSet, so a theme change is seen here
        // and the theme fields are cleared before reloading.
        if (theme == 0 || loadedSpriteSet != theme) {
            gridTile = null;
            towerOverlay = null;
            themeScenery = null;
            themeEdge = null;
            themeDecor = null;
            themeDecorAlt = null;
            for (int index = 0; index < 11; ++index) {
                towerFrames[index] = null;
            }
        }
    }

    /**
     * Loads the tile, overlay, scenery and eleven tower sprites for theme 15, 16 or 17. Any other
     * theme only unloads.
     */
    public static void loadAssets(int theme) {
        unloadAssets(theme);
        // Stored after unloading, so the next unload can detect a change.
        loadedSpriteSet = theme;
        if (theme == 15) {
            gridTile = GameView.createSprite(199);
            towerOverlay = GameView.createSprite(160);
            themeScenery = GameView.createSprite(149);
            themeEdge = GameView.createSprite(215);
            // Progress is added twice per loaded theme, 10 at a time.
            GameView.addProgress(10);
            towerFrames[0] = GameView.createSprite(170);
            towerFrames[1] = GameView.createSprite(204);
            towerFrames[2] = GameView.createSprite(216);
            towerFrames[3] = GameView.createSprite(206);
            towerFrames[4] = GameView.createSprite(187);
            towerFrames[5] = GameView.createSprite(236);
            towerFrames[6] = GameView.createSprite(243);
            towerFrames[7] = GameView.createSprite(239);
            towerFrames[8] = GameView.createSprite(249);
            towerFrames[9] = GameView.createSprite(248);
            towerFrames[10] = GameView.createSprite(250);
            themeDecor = GameView.createSprite(253);
            GameView.addProgress(10);
            return;
        }
        if (theme == 16) {
            gridTile = GameView.createSprite(201);
            towerOverlay = GameView.createSprite(162);
            themeScenery = GameView.createSprite(147);
            themeEdge = GameView.createSprite(214);
            GameView.addProgress(10);
            towerFrames[0] = GameView.createSprite(173);
            towerFrames[1] = GameView.createSprite(193);
            towerFrames[2] = GameView.createSprite(208);
            towerFrames[3] = GameView.createSprite(197);
            towerFrames[4] = GameView.createSprite(198);
            towerFrames[5] = GameView.createSprite(231);
            towerFrames[6] = GameView.createSprite(209);
            towerFrames[7] = GameView.createSprite(239);
            towerFrames[8] = GameView.createSprite(249);
            towerFrames[9] = GameView.createSprite(248);
            towerFrames[10] = GameView.createSprite(250);
            themeDecor = GameView.createSprite(255);
            GameView.addProgress(10);
            return;
        }
        if (theme == 17) {
            gridTile = GameView.createSprite(200);
            towerOverlay = GameView.createSprite(161);
            themeScenery = GameView.createSprite(148);
            themeEdge = GameView.createSprite(213);
            GameView.addProgress(10);
            towerFrames[0] = GameView.createSprite(169);
            towerFrames[1] = GameView.createSprite(210);
            towerFrames[2] = GameView.createSprite(219);
            towerFrames[3] = GameView.createSprite(230);
            towerFrames[4] = GameView.createSprite(180);
            towerFrames[5] = GameView.createSprite(233);
            towerFrames[6] = GameView.createSprite(217);
            towerFrames[7] = GameView.createSprite(247);
            towerFrames[8] = GameView.createSprite(235);
            towerFrames[9] = GameView.createSprite(244);
            towerFrames[10] = GameView.createSprite(237);
            themeDecor = GameView.createSprite(254);
            themeDecorAlt = GameView.createSprite(245);
            GameView.addProgress(10);
        }
    }

    public static int getStage() {
        return stageIndex;
    }

    public static int getMode() {
        return gameMode;
    }

    public static int getDifficulty() {
        return difficulty;
    }

    /**
     * Sets up a stage. It records the mode and stats slot, creates the message boxes and info
     * panel once, clears flags and counters, loads the map and theme, and places the cursor and
     * camera. It may open popup 339 in survival when any upgrade is unlocked, or 356 in the
     * campaign when gold was added during setup. inputHandler and, for the campaign, menuHandler
     * must be set first.
     */
    public final void startStage(int mode, int stage, int difficultyLevel) {
        gameMode = mode;
        stageIndex = stage;
        difficulty = difficultyLevel;
        if (gameMode == 0) {
            // The stats slot is mode * 3 + difficulty, with stage + 1 in the campaign or stage +
            // 20 in survival. Survival theme 16 at difficulty 2 uses 5 and 36.
            Stats.setSlot(gameMode * 3 + difficulty, stageIndex + 1);
        } else {
            Stats.setSlot(gameMode * 3 + difficulty, stageIndex + 20);
        }

        // The boxes are made once per instance and reused across stages.
        if (this.popupBox == null) {
            this.popupBox = new MessageBox(Engine.screenWidth, Engine.screenHeight, 129);
            ProgressBar.applyStyle(this.popupBox);
        }

        if (this.descriptionBox == null) {
            this.descriptionBox = new MessageBox(Engine.screenWidth, Engine.screenHeight, 129);
        }

        if (infoPanel == null) {
            infoPanel = new ProgressBar();
            ProgressBar.applyStyle(this.popupBox);
        }

        // An active input handler starts the stage with input held (actionMode and tutorialLock)
        // and restarts it.
        if (this.inputHandler.isActive()) {
            actionMode = true;
            tutorialLock = true;
            this.inputHandler.reset();
        } else {
            actionMode = false;
        }

        GameCore core;
        PlayerProfile profile;
        // The keep gets the profile's bonus percent, or 0 without a profile.
        if ((profile = (core = GameCore.getInstance()).getProfile()) != null) {
            stageStats.setType(core.getPet(), profile.getBonusPercent());
        } else {
            stageStats.setType(core.getPet(), 0);
        }

        // Result and popup flags are cleared before resetState.
        victory = false;
        defeat = false;
        continueChosen = false;
        restoreFlag = false;
        pendingState = 0;
        // resetState runs after stageStats is set up and before the map loads. The cursor is
        // placed again below once the map size is known.
        resetState();
        infoPanel.loadSprites();
        // The info panel is centred on screens taller than 480 px. On smaller ones the summary
        // text starts at the top edge (see paint), so the panel is centred across at the top.
        if (GameView.screenHeight > 480) {
            infoPanel.setPosition((GameView.screenWidth - infoPanel.getFullWidth()) / 2,
                    (GameView.screenHeight - infoPanel.getFullHeight()) / 2);
        } else {
            infoPanel.setPosition((GameView.screenWidth - infoPanel.getFullWidth()) / 2, 0);
        }

        // Score multiplier: 100 %, 120 % or 150 %.
        if (difficulty == 0) {
            scorePercent = 100;
        } else if (difficulty == 1) {
            scorePercent = 120;
        } else {
            scorePercent = 150;
        }

        if (gameMode == 0) {
            campaignMode = true;
            // Stages 0 to 6 use theme 15, 7 to 13 theme 16 and 14 to 20 theme 17. Any other index
            // loads theme3.m with -1 and 500 gold.
            if (stage + 1 > 0 && stage + 1 <= 7) {
                MapLoader.load("/com/lannolor/fantasydefense/map" + (stage + 1) + ".m", 15);
            } else if (stage + 1 >= 8 && stage + 1 <= 14) {
                MapLoader.load("/com/lannolor/fantasydefense/map" + (stage + 1) + ".m", 16);
            } else if (stage + 1 >= 15 && stage + 1 <= 21) {
                MapLoader.load("/com/lannolor/fantasydefense/map" + (stage + 1) + ".m", 17);
            } else {
                MapLoader.load("/com/lannolor/fantasydefense/theme3.m", -1);
                gold = 500;
            }
        } else if (gameMode == 1) {
            // survival maps are played in turn
            if (this.survivalMap == 1) {
                this.survivalMap = 2;
            } else if (this.survivalMap == 2) {
                this.survivalMap = 3;
            } else {
                this.survivalMap = 1;
            }

            // In survival, stage is the theme id itself.
            if (stage == 15) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + this.survivalMap + ".m", 15);
            } else if (stage == 16) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + this.survivalMap + ".m", 16);
            } else if (stage == 17) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + this.survivalMap + ".m", 17);
            }

            survivalClock.reset();
            gold = 400;
        }

        // The cursor starts mid-width, four rows from the bottom, or at row 0 on shorter maps.
        cursorCol = mapWidth / 2;
        if ((cursorRow = mapHeight - 4) < 0) {
            cursorRow = 0;
        }

        // The camera starts centred on the cursor's column at y 72, and update eases it from
        // there.
        mapOffsetX = -(cursorCol * 40) + GameView.centerX - 20;
        mapOffsetY = 72;
        // Cleared before the calls below. If addGold runs during them it stores its amount here,
        // and a campaign stage then opens popup 356.
        bonusAmount = 0;
        if (gameMode == 0) {
            this.menuHandler.dismissPending();
        }

        Session.getInstance().beginBattle();
        this.sceneHost.onBattleStart();
        // In survival, owning any of upgrades 0 to 10 opens popup 339 over the results, and its
        // answer sets campaignMode.
        if (gameMode == 1) {
            if (Tower2.upgrades == null) {
                Tower2.upgrades = GameCore.getInstance().getElixirs();
            }

            int unlocked = 0;
            for (int index = 0; index < 11; ++index) {
                if (Tower2.upgrades[index].isUnlocked()) {
                    unlocked = 1;
                }
            }

            if (unlocked != 0) {
                stageOver = true;
                popupShown = true;
                screenState = 339;
                this.refreshInfoText();
            }
            return;
        }
        // Bonus gold opens popup 356 and shows the input handler's overlay when it is not already
        // running.
        if (bonusAmount > 0) {
            stageOver = true;
            popupShown = true;
            screenState = 356;
            if (!this.inputHandler.isActive()) {
                this.inputHandler.show();
            }

            this.refreshInfoText();
        }
    }

    /**
     * Also records the amount for popup 356.
     */
    public static void addGold(int amount) {
        gold += amount;
        bonusAmount = amount;
    }

    public static void setGold(int value) {
        gold = value;
    }

    public final boolean hasLeftStage() {
        return stageLeft;
    }

    /**
     * True while play runs normally: no tower being placed and no result yet.
     */
    public final boolean isIdle() {
        if (!placingTower && !victory && !defeat) {
            return true;
        }
        return false;
    }

    /**
     * Draws the header frame with a caller's message box inside it, starting at the left arrow.
     */
    public final void paintWithPrompt(Graphics graphics, MessageBox prompt) {
        this.paintTopBar(graphics);
        prompt.setPosition(leftArrowX(), GameView.screenHeight / 50 + topPlate.getHeight());
        prompt.paint(graphics);
    }

    /**
     * Sizes the box to span both arrows and the height between the plate and arrowY(). Call it
     * before paintWithPrompt.
     */
    public final void layoutPrompt(MessageBox prompt) {
        prompt.setSize(rightArrowX() - leftArrowX() + topArrow.getWidth(),
                arrowY() - GameView.screenHeight / 50 - topPlate.getHeight());
    }

    /*
     * Battle screen: isometric map, tower build and upgrade menus, HUD and the
     * end-of-level summary.
     *
     * The members from here to the end are that screen as the 320x240 keypad build lays it out,
     * on a 28 x 26 px grid. They run nowhere: the members above are the live screen.
     */

    public static EnemyList waveSpawner = new EnemyList();
    /**
     * Markers of this grid, drawn each frame by paintLandscape.
     */
    public static MarkerManager unitManager = new MarkerManager();
    public static EffectPool projectileManager = new EffectPool();
    public static EntityRenderer particleSystem = new EntityRenderer();
    private static SurvivalClock levelClock = new SurvivalClock();
    /**
     * Keep state for this grid: health, row, column and the underAttack blink flag.
     */
    public static Tower levelState = new Tower();

    // -------------------------------------------------------------------------
    // Sprites
    // -------------------------------------------------------------------------

    /** Ground tile drawn under the playfield. */
    public static Sprite baseTile;
    /** Marker at the player's cursor tile. */
    public static Sprite cursorSprite;
    /** Tile overlays painted on the map. */
    public static Sprite overlaySprite;
    /** Upgrade level star in the tower menu. */
    public static Sprite starSprite;
    /** First card of the build menu. */
    public static Sprite rowSprite;
    /**
     * Build cards 1 to 5. card1's width sets the card spacing.
     */
    public static Sprite card1;
    public static Sprite card2;
    public static Sprite card3;
    public static Sprite card4;
    public static Sprite card5;
    public static Sprite selectedIcon;
    public static Sprite icon1;
    public static Sprite panelBg;
    public static Sprite hudBg;
    public static Sprite pauseIcon;
    public static Sprite speedIcon;
    public static Sprite bossIcon;
    public static Sprite waveIcon;
    public static Sprite goldIcon;
    public static Sprite hpIcon;
    public static Sprite icon2;
    public static Sprite iconBg;
    public static Sprite wideBar;
    public static Sprite sideBar;
    public static Sprite fireEffect;
    public static Sprite buttonLeft;
    public static Sprite buttonRight;
    public static Sprite digitSprite;
    /** Lower-left HUD panel. */
    public static Sprite leftPanel;
    /** Incoming-enemy counter badge. */
    public static Sprite edgeBadge;
    /**
     * Price, wave and gold icon, with its frame (0, 1 or 2) set before each use.
     */
    public static Sprite arrowSprite;
    /**
     * Warning icon for locked cards, also used in the results' crystal row.
     */
    public static Sprite statusB;
    public static Sprite lifeIcon;
    /** Health bar of the keep. */
    public static Image barImage;
    public static Sprite bonusIcon;
    /** Icon of special wave kinds. */
    public static Sprite bigUnitIcon;
    /**
     * Wave preview icon for frames below 20. bigUnitIcon takes boss frames minus 20.
     */
    public static Sprite unitIcon;
    public static Sprite topBar;
    /**
     * Eight upgrade pips. Frame 8 is the unlit pip.
     */
    public static Sprite potionIcons;
    /** Background of the summary screen. */
    public static Sprite summaryBg;
    /**
     * Header plate and arrows used by paintHeader and the gear position helpers.
     */
    public static Sprite gearSprite;
    public static Sprite gearSmall;
    /**
     * Type badge of the stats panel. pointerSprite shows the tower type inside it.
     */
    public static Sprite frameSprite;
    public static Sprite pointerSprite;
    public static Sprite labelSprite;
    /**
     * Background slot behind each stat gauge.
     */
    public static Sprite sliderBody;
    public static Sprite bottomBar;
    /**
     * Info card behind the title and price line of both menus.
     */
    public static Sprite statusA;
    /**
     * Build menu confirm button. Frame 1 marks a cell that canPreview rejects.
     */
    public static Sprite goSprite;
    public static Sprite dotSprite;
    /** Upgrade and sell buttons of the tower menu. */
    public static Sprite arrowBlock;
    public static Sprite arrowSmall;
    public static Sprite mapBg;
    public static Sprite closeIcon;
    public static Sprite titleSprite;
    public static Sprite achievementShadow;
    public static Sprite panelSprite;
    /**
     * Created on the first popup 298 and kept.
     */
    public static Sprite rewardSprite;
    public static Sprite awardIcon;
    public static Sprite iceIcon;
    public static Sprite arrowSide;
    public static Sprite cornerSprite;
    public static Sprite unitSlotA;
    public static Sprite unitSlotB;
    public static Sprite unitSlotC;
    public static Sprite unitSlotD;
    public static Sprite unitSlotE;
    public static Sprite fireIcon;
    public static Sprite bombIcon;
    public static Sprite poisonIcon;
    public static Sprite lightIcon;
    public static Sprite boltIcon;
    public static Sprite windIcon;
    /**
     * Eleven theme sprites filled by loadThemeSprites for themes 15 to 17.
     */
    public static Sprite[] unitFrames = new Sprite[11];

    /**
     * Panel behind the results and their popups. It is created once by startLevel.
     */
    private static ProgressBar progressBar;
    /**
     * Upper message box for popups 298 and 360 to 362.
     */
    private MessageBox detailBox;
    /**
     * Main popup box. layoutPopup rebuilds it on each pendingCode change.
     */
    private MessageBox menuBox;
    /**
     * World ticks since reset(). economy.tick runs on multiples of 16.
     */
    private static int frameCount;
    /**
     * Play time in ms, plus 62 per tick.
     */
    private static int elapsedMs;
    /**
     * Set by the real close in closeSummary and reported by isExiting.
     */
    private static boolean exiting;
    /**
     * Cycles 1, 2, 3 on each survival start, choosing the survivalN.m file.
     */
    private int survivalMapIndex;
    /**
     * Crystal pack chosen by layoutPopup, read by onPaymentResult and popup 366.
     */
    private int packIndex;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------
    public static boolean menuActive = false;
    /** True while the build panel is open. */
    public static boolean buildMenuOpen = false;
    /** True while the per-tower upgrade panel is open. */
    public static boolean towerMenuOpen = false;
    /** True while the end-of-level summary is shown. */
    public static boolean overlayOpen = false;
    /** True while the player moves a new tower to its cell. */
    public static boolean placing = false;
    /**
     * Set by startLevel while the tutorial runs. It keeps the camera following and hides the
     * economy overlay until paintLandscape clears it.
     */
    private static boolean suppressDraw = false;
    /**
     * Range and splash copied when placement starts, for the arcs.
     */
    private static int placingRange;
    private static int placingSecondaryRange;
    /** True while the HUD is shown. */
    public static boolean bottomVisible = false;
    /**
     * Set when popup 298 is confirmed.
     */
    public static boolean retreatRequested = false;
    public static boolean hasPopup = false;
    /**
     * Carries the retry flag through the popup 298 detour.
     */
    private static boolean restartOnClose = false;
    /** Text id of the open popup. */
    public static int pendingCode;
    /**
     * Defeats counted across levels. The third one routes the results through popup 298.
     */
    private static int defeatCount = 0;
    /**
     * Set when a key reaches the running tutorial. The next closeSummary then detours through
     * popup 298.
     */
    private static boolean keyQueued;
    /**
     * True on campaign levels and after confirming popup 339. It lights the HUD pips and is passed
     * to placeTower.
     */
    public static boolean campaignLevel = false;
    private GameView view;
    /**
     * Amount from the last addGoldLandscape, shown by popup 356.
     */
    private static int addedGold;
    /**
     * Read only by the campaign score, where 15, 16 and 17 divide the gold term by 3, 2 and 1.
     */
    public static int themeId;
    /**
     * Screen position of tile (0, 0). Tile (c, r) is drawn at c * 28 - r * 13 + cameraX, r * 26 +
     * cameraY.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Cursor cell, clamped like cursorCol and cursorRow.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Frames left to show cursor frame 1 after a refused action.
     */
    private static int blockedTicks = 0;
    private static int holdCounter;
    private int firstRow;
    private int lastRow;
    private int firstColumn;
    private int lastColumn;
    /**
     * Edge badge counters, drawn when above 0.
     */
    public static int countTop;
    public static int countBottom;
    public static int countLeft;
    public static int countRight;
    /**
     * Receives keys first and paints last while isActive is true. It must be set before
     * startLevel.
     */
    private Controller tutorial;
    private StageSelectScreen stageSelect;
    /** Currently selected tower type. */
    private int towerId = 20;
    /** Tower under the cursor, if any. */
    private Tower2 selectedTower;
    /**
     * Popup queued for the results' confirm key. Only 360 to 362 are used.
     */
    private static int deferredCode;
    /**
     * Layout gap: 6 px normally, and 10 px while the results are painted.
     */
    private static int pad = 6;
    /**
     * Vertical anchor of the current menu layout.
     */
    private static int panelY;
    /**
     * Build card 0 to 5 with wrap. Also the card whose unlock is priced.
     */
    private int menuIndex = 0;
    /**
     * 0 selects upgrade and 1 selects sell, clamped.
     */
    private int subIndex = 0;
    private int columnX = 0;
    private int rowH = 0;
    /**
     * Kills this level, worth 10 campaign score points each.
     */
    public static int killCount;
    private static int towersBuilt;
    private static int levelScore;
    /**
     * Score multiplier in percent from difficulty.
     */
    public static int levelScorePercent = 100;
    /**
     * Crystals paid at the end of the level, shown on the results.
     */
    private static int crystalBonus;
    /**
     * Reward tables indexed by stage / 7, for stage groups 0 to 6, 7 to 13 and 14 to 20.
     */
    private static int[] weightsLow = {4, 5, 7};
    private static int[] weightsMid = {5, 7, 10};
    private static int[] weightsHigh = {6, 9, 13};
    private static int[] weightsMin = {1, 2, 3};
    private static int[] weightsZero = {0, 0, 0};
    /**
     * Scratch total shared by getStageRewardLandscape and updateLandscape.
     */
    private static int pickWeight;
    private int halfW;
    private int halfH;
    public static boolean retryFlag;
    /**
     * Ticks counted after a result while lives are 0. The results open at 16 * timerMultiplier =
     * 16.
     */
    private static int timer;
    private static int timerMultiplier = 1;
    /**
     * Blink counter 0 to 7 for the tower being placed.
     */
    private int animFrame = 0;
    private int targetCamX;
    private int targetCamY;
    /**
     * 2 while the camera still moves vertically, which halves the horizontal step.
     */
    private int panDivisor = 1;
    /**
     * Theme of the last loadThemeSprites, compared on release.
     */
    private static int loadedTheme = 0;

    /**
     * The keypad build's constructor, kept as a method: it takes the same host and canvas as
     * BattleScreen(Host, GameView), which sets host and sceneHost instead.
     */
    public final void attachLandscape(Host host, GameView view) {
        this.view = view;
        this.host = host;
    }

    /**
     * Result 1 selects popup 289 and, outside the results, levels the pack chosen by layoutPopup
     * and retries the unlock of card menuIndex. Any other result selects 290.
     */
    public final void onPaymentResult(int result) {
        if (result == 1) {
            hasPopup = true;
            pendingCode = 289;
            layoutPopup();
            if (!overlayOpen) {
                // packIndex comes from layoutPopup. Values outside 0..3 credit nothing.
                switch (packIndex) {
                    case 0: GameCore.getInstance().getCrystalPacks()[0].setLevel(2); break;
                    case 1: GameCore.getInstance().getCrystalPacks()[1].setLevel(2); break;
                    case 2: GameCore.getInstance().getCrystalPacks()[2].setLevel(2); break;
                    case 3: GameCore.getInstance().getCrystalPacks()[3].setLevel(2); break;
                }
                tryUnlockTower(menuIndex);
                return;
            }
        } else {
            hasPopup = true;
            pendingCode = 290;
            layoutPopup();
        }
    }

    /**
     * Must be set before startLevel, onKeyLandscape, paintLandscape or updateLandscape.
     */
    public final void setTutorial(Controller controller) {
        this.tutorial = controller;
    }

    /**
     * Must be set before a campaign startLevel, which calls applyPendingReward on it.
     */
    public final void setStageSelect(StageSelectScreen stageSelect) {
        this.stageSelect = stageSelect;
    }

    /**
     * Key repeat throttle for cursor movement.
     *
     * @return true if the cursor must not move for this key event
     */
    private static boolean skipMove(int keyAction) {
        blockedTicks = 0;
        boolean skip = false;
        // A held key moves on the press, then on the 6th repeat and every 3rd repeat after that.
        if (keyAction == 2) {
            if (holdCounter > 0) {
                holdCounter--;
                skip = true;
            } else {
                holdCounter = 2;
            }
        } else if (keyAction == 1) {
            holdCounter = 0;
            skip = true;
        } else if (keyAction == 0) {
            holdCounter = 5;
        }
        return skip;
    }

    /**
     * Unlocks the locked tower behind the given build card: card 3 unlocks upgrades[1], card 4 upgrades[0],
     * card 5 upgrades[2]. The result comes from purchase(2). Returns false for any other card or one
     * already unlocked.
     */
    private static boolean tryUnlockTower(int card) {
        if (card == 3 && !GameCore.getInstance().getTowers()[1].isOwned()) {
            return GameCore.getInstance().getTowers()[1].purchase(2);
        } else if (card == 4 && !GameCore.getInstance().getTowers()[0].isOwned()) {
            return GameCore.getInstance().getTowers()[0].purchase(2);
        } else if (card == 5 && !GameCore.getInstance().getTowers()[2].isOwned()) {
            return GameCore.getInstance().getTowers()[2].purchase(2);
        } else {
            return false;
        }
    }

    /**
     * Static, so it cannot lay out the popup itself. It sets refreshPending, and the next
     * paintLandscape() calls layoutPopup.
     */
    private static void closeSummary(boolean retry) {
        // The first close after a tutorial key detours into popup 298 and stores the retry flag.
        // The following call closes for real.
        if (keyQueued && pendingCode != 298) {
            keyQueued = false;
            defeatCount = 0;
            hasPopup = true;
            pendingCode = 298;
            refreshPending = true;
            restartOnClose = retry;
            return;
        }
        overlayOpen = false;
        exiting = true;
        retryFlag = retry;
        // A retry stored by the 298 detour wins over the retry argument of the final call.
        if (restartOnClose) {
            retryFlag = true;
        }
        hasPopup = false;
    }

    /**
     * Only 360, 361 and 362 are used, in place of popup 297.
     */
    public static void setDeferredPopup(int code) {
        deferredCode = code;
    }

    /**
     * @param key  virtual keycode
     * @param keyAction 0 = press, 1 = release, 2 = repeat
     */
    public final void onKeyLandscape(int key, int keyAction) {
        // While the tutorial runs it takes every key, unless a popup is up over the results.
        if (tutorial.isActive() && (!hasPopup || !overlayOpen)) {
            keyQueued = true;
            if (keyAction == 0) {
                tutorial.handleKey(key);
            }
            return;
        }
        // No input while a purchase request is running.
        if (pendingCode == 296) {
            return;
        }
        // Only presses change state. Repeats and releases reach only the cursor code below.
        if (keyAction == 0) {
            // 90 backs out, and 89 and 91 confirm.
            if (key != 91 && key != 89) {
                if (key == 90) {
                    // On the results, back either steps back in the popup chain or leaves.
                    if (overlayOpen) {
                        if (pendingCode == 356) return;
                        if (pendingCode == 367) {
                            pendingCode = 297;
                            layoutPopup();
                            return;
                        }
                        // Declining popup 339 leaves campaignLevel false. The HUD pips and
                        // placeTower read that flag; confirming sets it true.
                        if (pendingCode == 339) {
                            hasPopup = false;
                            overlayOpen = false;
                            campaignLevel = false;
                            pendingCode = 0;
                            return;
                        }
                        // In survival, the first back opens 298 and the second closes with the
                        // stored flag.
                        if (gameMode == 1) {
                            if (pendingCode != 298) {
                                if (!hasPopup) {
                                    restartOnClose = true;
                                } else {
                                    restartOnClose = false;
                                }
                                hasPopup = true;
                                pendingCode = 298;
                                layoutPopup();
                                return;
                            }
                            closeSummary(restartOnClose);
                            return;
                        }
                        // In the campaign, back closes the results unless popup 289, 290 or 360 to
                        // 362 is open.
                        if (pendingCode != 290 && pendingCode != 289 && pendingCode != 361 && pendingCode != 362 && pendingCode != 360) {
                            closeSummary(!hasPopup);
                        }
                    } else if (hasPopup) {
                        // Back closes a popup, except 289 and 290.
                        if (pendingCode != 290 && pendingCode != 289) {
                            hasPopup = false;
                        }
                    } else if (!buildMenuOpen && !towerMenuOpen) {
                        // Back during placement returns to the build menu.
                        if (placing) {
                            placing = false;
                            buildMenuOpen = true;
                        }
                    } else {
                        // Back closes the open menu and resumes the world.
                        menuActive = false;
                        buildMenuOpen = false;
                        towerMenuOpen = false;
                    }
                }
            } else {
                // On the results, confirm either leaves or opens the next popup.
                if (overlayOpen) {
                    // A campaign defeat leaves directly, but the third one first shows popup 298.
                    if (defeat && gameMode == 0 && pendingCode != 298) {
                        if (defeatCount >= 3) {
                            defeatCount = 0;
                            hasPopup = true;
                            pendingCode = 298;
                            layoutPopup();
                            return;
                        }
                        if (pendingCode != 298) {
                            closeSummary(false);
                            return;
                        }
                    } else if (!hasPopup) {
                        int deferredShown;
                        // A tutorial popup deferred through setDeferredPopup takes precedence over
                        // popup 297 and shows the tutorial overlay while it is shown.
                        if (deferredCode != 361 && deferredCode != 362 && deferredCode != 360) {
                            deferredShown = 0;
                        } else {
                            tutorial.show();
                            hasPopup = true;
                            pendingCode = deferredCode;
                            layoutPopup();
                            deferredShown = 1;
                        }
                        if (deferredShown == 1) return;
                        hasPopup = true;
                        pendingCode = 297;
                        layoutPopup();
                        return;
                    }
                }
                // Confirm inside a popup advances the chain according to pendingCode, like onKey
                // does with screenState.
                if (hasPopup) {
                    switch (pendingCode) {
                        // A failed unlock moves on to 276, which offers a pack.
                        case 275:
                            if (!tryUnlockTower(menuIndex)) {
                                pendingCode = 276;
                                layoutPopup();
                                return;
                            }
                            // fall through
                        case 334:
                        case 335:
                            hasPopup = false;
                            break;
                        // 276 leads to 366, whose layout sets packIndex.
                        case 276:
                            pendingCode = 366;
                            layoutPopup();
                            return;
                        // 289 and 290 leave when shown over the results, and otherwise just close.
                        case 289:
                        case 290:
                            if (overlayOpen) {
                                closeSummary(false);
                                return;
                            }
                            hasPopup = false;
                            return;
                        // 297 leads to 367, which submits the score.
                        case 297:
                            pendingCode = 367;
                            layoutPopup();
                            return;
                        // 298 closes with retreatRequested set.
                        case 298:
                            retreatRequested = true;
                            closeSummary(false);
                            return;
                        // Confirming 339 plays the level with campaignLevel true.
                        case 339:
                            hasPopup = false;
                            overlayOpen = false;
                            campaignLevel = true;
                            pendingCode = 0;
                            return;
                        case 356:
                            hasPopup = false;
                            overlayOpen = false;
                            pendingCode = 0;
                            // The overlay is closed only if the tutorial is not running; otherwise control
                            // reaches the shared return below.
                            if (!tutorial.isActive()) {
                                tutorial.close();
                                return;
                            }
                            break;
                        // After a queued tutorial popup, 297 follows and the tutorial overlay
                        // closes.
                        case 360:
                        case 361:
                        case 362:
                            hasPopup = true;
                            pendingCode = 297;
                            layoutPopup();
                            tutorial.close();
                            return;
                        case 366: {
                            // Switches to 296, which blocks all keys until onPaymentResult
                            // replaces it. packIndex must already have been set by layoutPopup
                            // for 366.
                            pendingCode = 296;
                            layoutPopup();
                            ItemInfo[] items;
                            if ((items = view.getItemInfos()) != null && items.length > 0) {
                                int level = Integer.parseInt(view.getItemInfos()[packIndex].getName());
                                view.getStats().formatCost(items[level].getName(), view.getStats().getSelectedSlot());
                                switch (packIndex) {
                                    case 0: Stats.setValue(2, level); return;
                                    case 1: Stats.setValue(2, level); return;
                                    case 2: Stats.setValue(2, level); return;
                                    case 3: Stats.setValue(2, level); break;
                                }
                            }
                            return;
                        }
                        // 367 blocks keys with 296 and submits levelScore, with argument 1 in the
                        // campaign and 2 in survival.
                        case 367: {
                            pendingCode = 296;
                            layoutPopup();
                            int score = levelScore;
                            if (gameMode == 0) {
                                view.getStats().submitScore(score, 1, view.getStats().getSelectedSlot());
                                break;
                            }
                            view.getStats().submitScore(score, 2, view.getStats().getSelectedSlot());
                            return;
                        }
                    }
                    return;
                }
                // Placement tries the cell, and a refusal flashes the cursor for 5 frames.
                if (placing) {
                    towerId = 20 + menuIndex;
                    if (pathFinder.placeTower(cursorX, cursorY, towerId, campaignLevel)) {
                        placing = false;
                        menuActive = false;
                        towersBuilt++;
                    } else {
                        blockedTicks = 5;
                    }
                } else if (!PathFinder.isBuildable(cursorX, cursorY) && !buildMenuOpen) {
                    // On an unbuildable cell, confirm opens the tower menu, then upgrades or
                    // sells.
                    selectedTower = pathFinder.findTower(cursorX, cursorY);
                    if (selectedTower == null) {
                        blockedTicks = 5;
                    } else if (!victory && !defeat) {
                        if (!buildMenuOpen && !towerMenuOpen) {
                            towerMenuOpen = true;
                            menuActive = true;
                            subIndex = 0;
                        } else if (towerMenuOpen) {
                            if (subIndex == 0) {
                                if (selectedTower.upgrade()) {
                                    towerMenuOpen = false;
                                    menuActive = false;
                                } else {
                                    hasPopup = true;
                                    if (selectedTower.level >= 3) {
                                        pendingCode = 335;
                                    } else {
                                        pendingCode = 334;
                                    }
                                    layoutPopup();
                                }
                            } else {
                                pathFinder.sellTower(cursorX, cursorY);
                                towerMenuOpen = false;
                                menuActive = false;
                            }
                        }
                    }
                } else if (buildMenuOpen) {
                    // The build menu previews the selected type. Locked types open 275, cells
                    // rejected by canPreview open 334, and otherwise placement starts.
                    towerId = 20 + menuIndex;
                    selectedTower = pathFinder.previewTower(cursorX, cursorY, towerId, true);
                    if (pathFinder.canPreview(cursorX, cursorY, towerId, true)) {
                        boolean locked =
                                (towerId == 24 && !GameCore.getInstance().getTowers()[0].isOwned()) ||
                                (towerId == 23 && !GameCore.getInstance().getTowers()[1].isOwned()) ||
                                (towerId == 25 && !GameCore.getInstance().getTowers()[2].isOwned());
                        if (locked) {
                            hasPopup = true;
                            pendingCode = 275;
                            layoutPopup();
                        } else {
                            buildMenuOpen = false;
                            placing = true;
                            placingRange = selectedTower.range;
                            placingSecondaryRange = selectedTower.splashRange;
                        }
                    } else {
                        hasPopup = true;
                        pendingCode = 334;
                        layoutPopup();
                    }
                } else if (!victory && !defeat) {
                    // Confirm on a free cell opens the build menu on card 1.
                    menuIndex = 1;
                    menuActive = true;
                    buildMenuOpen = true;
                }
            }
        }
        // 86 and 88 cycle the build cards with wrap.
        if (menuActive && buildMenuOpen && !hasPopup && keyAction == 0) {
            switch (key) {
                case 86:
                    menuIndex++;
                    if (menuIndex > 5) menuIndex = 0;
                    break;
                case 88:
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = 5;
                    break;
            }
        }
        // In the tower menu they pick upgrade or sell, clamped.
        if (menuActive && towerMenuOpen && keyAction == 0) {
            switch (key) {
                case 86:
                    subIndex++;
                    if (subIndex > 1) subIndex = 1;
                    break;
                case 88:
                    subIndex--;
                    if (subIndex < 0) subIndex = 0;
                    break;
            }
        }
        // Runs after the state changes, so a popup opened by this press also gets the key.
        if (hasPopup && keyAction == 0) {
            menuBox.handleKey(key);
        }
        // Cursor keys move the map cursor only with no menu, or while placing.
        if (menuActive && !placing) {
            return;
        }
        switch (key) {
            case 85:
                if (!skipMove(keyAction)) {
                    cursorY--;
                    // The cursor never goes above levelState.row.
                    if (cursorY < levelState.row) {
                        cursorY = levelState.row;
                    }
                }
                break;
            case 86:
                if (!skipMove(keyAction)) {
                    cursorX++;
                    if (cursorX >= mapWidth) cursorX = mapWidth - 1;
                }
                break;
            case 87:
                if (!skipMove(keyAction)) {
                    cursorY++;
                    if (cursorY >= mapHeight) cursorY = mapHeight - 1;
                }
                break;
            case 88:
                if (!skipMove(keyAction)) {
                    cursorX--;
                    if (cursorX < 0) cursorX = 0;
                }
                break;
            default:
                break;
        }
        // The preview tower follows the cursor.
        if (placing) {
            selectedTower.setGridPosition(cursorX, cursorY);
        }
    }

    /** Paints the visible part of the isometric map, the cursor and range arcs. */
    private void paintMapLandscape(Graphics graphics) {
        // Rows are 26 px tall. cameraY -52 on a 240 px screen paints rows 2 to 11, clipped to
        // mapHeight.
        firstRow = -cameraY / 26;
        if (firstRow < 0) {
            firstRow = 0;
        }
        lastRow = (-cameraY + GameView.screenHeight) / 26 + 1;
        if (lastRow > mapHeight) {
            lastRow = mapHeight;
        }
        for (int row = firstRow; row < lastRow; row++) {
            // Columns are 28 px apart and each row is shifted 13 px, so the bounds are recomputed
            // per row with one spare column each side.
            firstColumn = (-cameraX + row * 13) / 28 - 1;
            if (firstColumn < 0) firstColumn = 0;
            lastColumn = (-cameraX + row * 13 + GameView.screenWidth) / 28 + 1;
            if (lastColumn > mapWidth) lastColumn = mapWidth;
            for (int col = firstColumn; col < lastColumn; col++) {
                baseTile.setPosition(col * 28 - row * 13 + cameraX, row * 26 + cameraY);
                baseTile.setFrame((col + row) % 2);
                baseTile.paint(graphics);
                if (tileMap.getTile(col, row) >= 0) {
                    overlaySprite.setPosition(col * 28 - row * 13 + cameraX, row * 26 + cameraY);
                    overlaySprite.setFrame(tileMap.getTile(col, row));
                    overlaySprite.paint(graphics);
                }
            }
        }
        // Frame 1 shows while blockedTicks counts down.
        cursorSprite.setPosition(cursorX * 28 - cursorY * 13 + cameraX, cursorY * 26 + cameraY);
        if (blockedTicks <= 0) {
            cursorSprite.setFrame(0);
        } else {
            cursorSprite.setFrame(1);
            blockedTicks--;
        }
        cursorSprite.paint(graphics);
        // Arcs appear over a -2 cell or for the tower being placed.
        if (tileMap.getTile(cursorX, cursorY) == -2 || placing) {
            int range, splash;
            if (!placing) {
                range = pathFinder.getRadius(cursorX, cursorY);
                splash = pathFinder.getSplashRadius(cursorX, cursorY);
            } else {
                range = placingRange;
                splash = placingSecondaryRange;
            }
            if (range > 0) {
                graphics.setColor(GameView.colorLightYellow);
                // The ellipse is centred 20 px right of and 13 px below the tile origin, with its
                // height scaled 26 / 28. Range 56 gives a 112 x 104 box.
                graphics.drawArc(cursorX * 28 + 14 + 6 - cursorY * 13 + cameraX - range, cursorY * 26 + 13 + cameraY - range * 26 / 28, range << 1, (range << 1) * 26 / 28, 0, 360);
            }
            if (splash > 0) {
                graphics.setColor(-16776961);
                graphics.drawArc(cursorX * 28 + 14 + 6 - cursorY * 13 + cameraX - splash, cursorY * 26 + 13 + cameraY - splash * 26 / 28, splash << 1, (splash << 1) * 26 / 28, 0, 360);
            }
        }
    }

    /**
     * Paints the four stat gauges of the previewed tower.
     *
     * @param upgrading true in the tower menu, where the next level is shown too
     */
    private void paintStats(Graphics graphics, int x, int y, int width, int height, boolean upgrading) {
        // With pad 6 the rows are (height - 12) / 5 apart, and the gauges start pad * 5 = 30 px
        // in.
        int spacing = (height - (pad << 1)) / 5;
        for (int row = 0; row < 4; row++) {
            sliderBody.setPosition(x + pad * 5 - (sliderBody.getWidth() - gaugeImage.getWidth()) / 2, y + pad / 2 + row * spacing - (sliderBody.getHeight() - gaugeImage.getHeight() / 2) / 2);
            sliderBody.paint(graphics);
        }
        // Next-star preview. level is raised on the shared previewTower only long enough to read
        // the next level's stats, then restored at the end of the block. The current-level bars
        // below are painted over these afterwards.
        if (upgrading && previewTower.level < 3) {
            previewTower.level = previewTower.level + 1;
            previewTower.initStats(false);
            graphics.setColor(-256);
            int damagePct;
            // A value of 50 or more fills the gauge. Example: damage 30 gives 60 %.
            if ((damagePct = previewTower.damage * 100 / 50) > 100) damagePct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - damagePct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * damagePct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 0, 0);
            int tallDamagePct;
            if ((tallDamagePct = previewTower.tallDamage * 100 / 50) > 100) tallDamagePct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - tallDamagePct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * tallDamagePct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 1, 0);
            int rangePct;
            // Range fills the gauge at 84 here.
            if ((rangePct = previewTower.range * 100 / 84) > 100) rangePct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - rangePct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * rangePct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 2, 0);
            int speedPct;
            if ((speedPct = (36 - previewTower.fireInterval) * 100 / 36) > 100) speedPct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - speedPct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * speedPct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 3, 0);
            previewTower.level = previewTower.level - 1;
        }
        if (!upgrading) {
            towerId = 20 + menuIndex;
            previewTower.type = towerId;
            previewTower.level = 1;
        }
        // Runs after level has been restored, so the bars below show the current level.
        previewTower.initStats(false);
        graphics.setColor(-16711936);
        int damagePct;
        if ((damagePct = previewTower.damage * 100 / 50) > 100) damagePct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * damagePct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 0, 0);
        int tallDamagePct;
        if ((tallDamagePct = previewTower.tallDamage * 100 / 50) > 100) tallDamagePct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * tallDamagePct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 1, 0);
        int rangePct;
        if ((rangePct = previewTower.range * 100 / 84) > 100) rangePct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * rangePct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 2, 0);
        int speedPct;
        if ((speedPct = (36 - previewTower.fireInterval) * 100 / 36) > 100) speedPct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * speedPct / 100, gaugeImage.getHeight() / 2, Sprite.TRANS_NONE, x + pad * 5, y + pad / 2 + spacing * 3, 0);
        // Row icons at x + 12, one frame per gauge.
        for (int row = 0; row < 4; row++) {
            dotSprite.setFrame(row);
            dotSprite.setPosition(x + (pad << 1), y + row * spacing);
            dotSprite.paint(graphics);
        }
        // Badge at the top right. Types 22 to 25 choose its icon, and other types leave it empty.
        frameSprite.setPosition(x + width - frameSprite.getWidth(), y);
        frameSprite.paint(graphics);
        pointerSprite.setPosition(frameSprite.getX() + (frameSprite.getWidth() - pointerSprite.getWidth()) / 2 + 1, frameSprite.getY() + (frameSprite.getHeight() - pointerSprite.getHeight()) / 2 + 1);
        switch (previewTower.type) {
            case 22:
                pointerSprite.setFrame(1);
                pointerSprite.paint(graphics);
                break;
            case 23:
                pointerSprite.setFrame(3);
                pointerSprite.paint(graphics);
                break;
            case 24:
                pointerSprite.setPosition(pointerSprite.getX(), pointerSprite.getY() - 1);
                pointerSprite.setFrame(2);
                pointerSprite.paint(graphics);
                break;
            case 25:
                pointerSprite.setPosition(pointerSprite.getX() + 1, pointerSprite.getY());
                pointerSprite.setFrame(0);
                pointerSprite.paint(graphics);
                break;
        }
        labelSprite.setPosition(x + width - (frameSprite.getWidth() + labelSprite.getWidth()) / 2, y + frameSprite.getHeight() * 33 / 32);
        labelSprite.paint(graphics);
    }

    /**
     * Paints the title and price line of the build or tower menu.
     *
     * @param upgrading true for the tower menu, false for the build menu
     */
    private void paintCostRow(Graphics graphics, boolean upgrading) {
        graphics.setColor(GameView.colorBrown);
        graphics.setFont(GameView.getDefaultFont());
        // Tower menu: option 1 shows text 179 and the refund. Otherwise it shows text 178 and the
        // next level's cost below level 3, or text 340 alone.
        if (upgrading) {
            arrowSprite.setPosition(GameView.centerX + statusA.getWidth() / 4 - arrowSprite.getWidth(), panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - arrowSprite.getHeight()) / 2);
            arrowSprite.setFrame(2);
            if (subIndex == 1) {
                graphics.drawString(Engine.texts[179], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - GameView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                GameView.spriteCache.drawNumber(graphics, previewTower.getSellRefund(), GameView.centerX + statusA.getWidth() / 3, panelY + rowSprite.getHeight() + pad + statusA.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                arrowSprite.paint(graphics);
            } else if (previewTower.level < 3) {
                graphics.drawString(Engine.texts[178], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - GameView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
                GameView.spriteCache.drawNumber(graphics, previewTower.getUpgradeCost(previewTower.level + 1), GameView.centerX + statusA.getWidth() / 3, panelY + rowSprite.getHeight() + pad + statusA.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                arrowSprite.paint(graphics);
            } else {
                graphics.drawString(Engine.texts[340], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - GameView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Types 20 to 25 map to texts 166 to 171.
            graphics.drawString(Engine.texts[166 + previewTower.type - 20], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + pad + (statusA.getHeight() - GameView.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            // Only cards 3, 4 and 5 can be locked. They map to upgrades[1], [0] and [2]
            // in that order; the same mapping appears in tryUnlockTower and onKeyLandscape.
            if ((menuIndex == 3 && !GameCore.getInstance().getTowers()[1].isOwned()) || (menuIndex == 4 && !GameCore.getInstance().getTowers()[0].isOwned()) || (menuIndex == 5 && !GameCore.getInstance().getTowers()[2].isOwned())) {
                statusB.setPosition(GameView.centerX + statusA.getWidth() / 4 - statusB.getWidth(), panelY + pad + (statusA.getHeight() - statusB.getHeight()) / 2);
                statusB.paint(graphics);
                switch (menuIndex) {
                    case 3:
                        GameView.spriteCache.drawNumber(graphics, GameCore.getInstance().getTowers()[1].getCost(), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 4:
                        GameView.spriteCache.drawNumber(graphics, GameCore.getInstance().getTowers()[0].getCost(), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 5:
                        GameView.spriteCache.drawNumber(graphics, GameCore.getInstance().getTowers()[2].getCost(), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                }
            } else {
                arrowSprite.setPosition(GameView.centerX + statusA.getWidth() / 4 - arrowSprite.getWidth(), panelY + pad + (statusA.getHeight() - arrowSprite.getHeight()) / 2);
                arrowSprite.setFrame(2);
                arrowSprite.paint(graphics);
                // Cost at previewTower.level, which paintStats has just set to 1 for the build
                // menu.
                GameView.spriteCache.drawNumber(graphics, previewTower.getUpgradeCost(previewTower.level), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /** Paints the ornamented header frame shared by the menus. */
    private void paintHeader(Graphics graphics) {
        // The strip runs between the two arrows, under the plate.
        graphics.setColor(GameView.colorDarkOrange);
        graphics.fillRect(GameView.centerX - (gearSprite.getWidth() << 2) / 10 + (gearSmall.getWidth() << 1) / 3, GameView.screenHeight / 50 + gearSprite.getHeight() / 2, (gearSprite.getWidth() << 3) / 10 - (gearSmall.getWidth() << 2) / 3, gearSmall.getHeight());
        gearSmall.setTransform(Sprite.TRANS_NONE);
        gearSmall.setPosition(leftGearX(), GameView.screenHeight / 50 + 1);
        gearSmall.paint(graphics);
        gearSmall.setTransform(Sprite.TRANS_ROT180);
        gearSmall.setPosition(rightGearX(), GameView.screenHeight / 50 + 1);
        gearSmall.paint(graphics);
        gearSprite.setTransform(Sprite.TRANS_NONE);
        gearSprite.setPosition(GameView.centerX - gearSprite.getWidth() / 2, GameView.screenHeight / 50);
        gearSprite.paint(graphics);
        gearSprite.setTransform(Sprite.TRANS_ROT180);
        gearSprite.setPosition(GameView.centerX - gearSprite.getWidth() / 2, gearY());
        gearSprite.paint(graphics);
    }

    /**
     * Left arrow x is the centre minus 40 % of the plate, minus a third of the arrow. A plate of
     * 150, an arrow of 24 and centerX 160 give 92.
     */
    private static int leftGearX() {
        return GameView.centerX - (gearSprite.getWidth() << 2) / 10 - gearSmall.getWidth() / 3;
    }
    /**
     * Right arrow x: the same example gives 160 + 60 - 16 = 204.
     */
    private static int rightGearX() {
        return GameView.centerX + (gearSprite.getWidth() << 2) / 10 - (gearSmall.getWidth() << 1) / 3;
    }
    /**
     * Y of the rotated lower plate, which is also the bottom bound used by layoutHeaderBox.
     */
    private static int gearY() {
        return gearSmall.getHeight() - gearSprite.getHeight() * 3 / 10;
    }

    /**
     * Lays out the build menu below the header: the go button, three cards around menuIndex with
     * padlocks, and the info card, then the stats and price or the popup.
     */
    private void paintBuildMenuLandscape(Graphics graphics) {
        panelY = GameView.screenHeight / 50 + 1 + gearSprite.getHeight() * 9 / 10 + rowSprite.getHeight();
        paintHeader(graphics);
        goSprite.setFrame(0);
        // towerId is the value from onKeyLandscape or the previous frame's paintStats.
        if (!pathFinder.canPreview(cursorX, cursorY, towerId, true)) {
            goSprite.setFrame(1);
        }
        // Locked types always show frame 0, whatever canPreview says.
        if ((towerId == 24 && !GameCore.getInstance().getTowers()[0].isOwned()) || (towerId == 23 && !GameCore.getInstance().getTowers()[1].isOwned()) || (towerId == 25 && !GameCore.getInstance().getTowers()[2].isOwned())) {
            goSprite.setFrame(0);
        }
        goSprite.setPosition(GameView.screenWidth / 2 - goSprite.getWidth() / 2, panelY - goSprite.getHeight() * 9 / 11 + 2);
        goSprite.paint(graphics);
        // Cards sit 6 px lower, and 2 more px are added after the loop.
        panelY += 6;
        // Neighbours wrap, so menuIndex 5 draws cards 4, 5 and 0.
        for (int card = menuIndex - 1; card <= menuIndex + 1; card++) {
            switch ((card + 6) % 6) {
                case 0:
                    rowSprite.setFrame(0);
                    rowSprite.setTransform(Sprite.TRANS_NONE);
                    rowSprite.setPosition(GameView.screenWidth / 2 - rowSprite.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) - 8, panelY - rowSprite.getHeight());
                    rowSprite.paint(graphics);
                    break;
                case 1:
                    card1.setFrame(0);
                    card1.setTransform(Sprite.TRANS_NONE);
                    card1.setPosition(GameView.screenWidth / 2 - card1.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad), panelY - card1.getHeight() + 1);
                    card1.paint(graphics);
                    break;
                case 2:
                    card2.setFrame(0);
                    card2.setTransform(Sprite.TRANS_NONE);
                    card2.setPosition(GameView.screenWidth / 2 - card2.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) - 5, panelY - card2.getHeight());
                    card2.paint(graphics);
                    break;
                case 3:
                    card3.setFrame(0);
                    card3.setTransform(Sprite.TRANS_NONE);
                    card3.setPosition(GameView.screenWidth / 2 - card3.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) - 3, panelY - card3.getHeight() + 7);
                    card3.paint(graphics);
                    if (!GameCore.getInstance().getTowers()[1].isOwned()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) + lockSprite.getWidth() / 2, panelY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 4:
                    card4.setFrame(0);
                    card4.setTransform(Sprite.TRANS_NONE);
                    card4.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad), panelY - card4.getHeight());
                    card4.paint(graphics);
                    if (!GameCore.getInstance().getTowers()[0].isOwned()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) + lockSprite.getWidth() / 2, panelY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 5:
                    card5.setFrame(0);
                    card5.setTransform(Sprite.TRANS_NONE);
                    card5.setPosition(GameView.screenWidth / 2 - card5.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad), panelY - card5.getHeight());
                    card5.paint(graphics);
                    if (!GameCore.getInstance().getTowers()[2].isOwned()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) + lockSprite.getWidth() / 2, panelY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
            }
        }
        panelY += 2;
        statusA.setPosition(GameView.centerX - statusA.getWidth() / 2, panelY + pad);
        statusA.paint(graphics);
        // Without a popup, the stats run first, so the price reads the level-1 preview.
        if (!hasPopup) {
            paintStats(graphics, GameView.screenWidth / 2 - (rowSprite.getWidth() << 1), panelY + statusA.getHeight() + (pad << 1), rowSprite.getWidth() * 3 + (pad << 2), gearSmall.getHeight() / 2, false);
            paintCostRow(graphics, false);
            return;
        } else {
            paintCostRow(graphics, false);
            paintPopup(graphics);
            return;
        }
    }

    /**
     * Draws the upgrade and sell buttons, star pips and info card for the tower under the cursor,
     * then its stats and price or the popup.
     */
    private void paintTowerMenu(Graphics graphics) {
        panelY = GameView.screenHeight / 50 + 1 + gearSprite.getHeight() * 7 / 10;
        paintHeader(graphics);
        // Looked up again every frame.
        selectedTower = pathFinder.findTower(cursorX, cursorY);
        // Upgrade button frame 0 when affordable below level 3, frame 2 otherwise, and frame 1
        // when sell is selected. The sell button swaps frames 0 and 1.
        if (subIndex == 0) {
            arrowBlock.setFrame(2);
            if (selectedTower != null && selectedTower.level < 3 && selectedTower.getUpgradeCost(selectedTower.level + 1) <= gold) {
                arrowBlock.setFrame(0);
            }
        } else {
            arrowBlock.setFrame(1);
        }
        arrowBlock.setPosition(GameView.screenWidth / 2 - arrowBlock.getWidth() - pad / 2, panelY);
        arrowBlock.paint(graphics);
        if (subIndex == 0) {
            arrowBlock.setFrame(1);
        } else {
            arrowBlock.setFrame(0);
        }
        arrowBlock.setPosition(GameView.screenWidth / 2 + pad / 2, panelY);
        arrowBlock.paint(graphics);
        // With no tower under the cursor, one star is shown.
        int starCount;
        if (selectedTower != null) {
            starCount = selectedTower.level;
        } else {
            starCount = 1;
        }
        // Stars stack: the first is centred, level 2 adds one below, and level 3 adds one above.
        starSprite.setFrame(0);
        starSprite.setPosition(GameView.screenWidth / 2 - pad / 2 - arrowBlock.getWidth() / 2 - starSprite.getWidth() / 2, panelY + arrowBlock.getHeight() / 2 - starSprite.getHeight() / 2);
        starSprite.paint(graphics);
        if (starCount >= 2) {
            starSprite.setPosition(GameView.screenWidth / 2 - pad / 2 - arrowBlock.getWidth() / 2 - starSprite.getWidth() / 2, panelY + arrowBlock.getHeight() / 2);
            starSprite.paint(graphics);
        }
        if (starCount == 3) {
            starSprite.setPosition(GameView.screenWidth / 2 - pad / 2 - arrowBlock.getWidth() / 2 - starSprite.getWidth() / 2, panelY + arrowBlock.getHeight() / 2 - starSprite.getHeight());
            starSprite.paint(graphics);
        }
        arrowSprite.setFrame(2);
        arrowSprite.setPosition(GameView.screenWidth / 2 + pad / 2 + arrowBlock.getWidth() / 2 - arrowSprite.getWidth() / 2, panelY + arrowBlock.getHeight() / 2 - arrowSprite.getHeight() / 2);
        arrowSprite.paint(graphics);
        statusA.setPosition(GameView.centerX - statusA.getWidth() / 2, panelY + rowSprite.getHeight() + pad);
        statusA.paint(graphics);
        // The preview takes the type and level of the tower under the cursor so the gauges and
        // prices describe that tower; with no tower there it keeps the last one.
        if (selectedTower != null) {
            previewTower.type = selectedTower.type;
            previewTower.level = selectedTower.level;
        }
        if (!hasPopup) {
            paintStats(graphics, GameView.screenWidth / 2 - (rowSprite.getWidth() << 1), panelY + rowSprite.getHeight() + statusA.getHeight() + (pad << 1), rowSprite.getWidth() * 3 + (pad << 2), gearSmall.getHeight() / 2, true);
            paintCostRow(graphics, true);
            return;
        } else {
            paintCostRow(graphics, true);
            paintPopup(graphics);
            return;
        }
    }

    /** Lays out the message boxes for the popup selected by {@link #pendingCode}. */
    private void layoutPopup() {
        // Default bounds below the info card. The results and several codes override them.
        panelY = GameView.screenHeight / 50 + 1 + gearSprite.getHeight() * 9 / 10 + rowSprite.getHeight();
        menuBox.setPosition(GameView.screenWidth / 2 - rowSprite.getWidth() * 3 / 2, panelY + statusA.getHeight() + (pad << 1) + 2);
        menuBox.setSize(rowSprite.getWidth() * 3, (gearSmall.getHeight() << 1) / 5);
        // Over the results, the popup fills the panel inside its padding.
        if (overlayOpen) {
            menuBox.setPosition(progressBar.getPosX() + progressBar.getPaddingX(), progressBar.getPosY() + progressBar.getPaddingY());
            menuBox.setSize(progressBar.getFullWidth() - 2 * progressBar.getPaddingX(), progressBar.getFullHeight() - 2 * progressBar.getPaddingY());
        }
        // Popups about buying an unlock show the price of a pack. price is the missing unlock cost for
        // cards 3..5 and 0 for any other card.
        if (pendingCode == 276 || pendingCode == 366 || (pendingCode == 289 && !overlayOpen)) {
            int card = menuIndex;
            int price = 0;
            if (card == 3) {
                price = GameCore.getInstance().getTowers()[1].getCost();
            } else if (card == 4) {
                price = GameCore.getInstance().getTowers()[0].getCost();
            } else if (card == 5) {
                price = GameCore.getInstance().getTowers()[2].getCost();
            }
            int packAmount = 0;
            packIndex = -1;
            Upgrades[] packs = GameCore.getInstance().getCrystalPacks();
            // Smallest pack that covers the missing amount.
            for (int index = 0; index < packs.length; index++) {
                // Example: balance 20, unlock cost 100 and packs of 50, 100 and 200 pick index 1,
                // since 100 + 20 >= 100. When no pack covers the cost, the last pack is offered.
                // onPaymentResult and case 366 read packIndex later.
                if (packs[index].getAmount() + Upgrades.getBalance() >= price) {
                    packAmount = packs[index].getAmount();
                    packIndex = index;
                    break;
                }
            }
            if (packIndex == -1) {
                packAmount = packs[packs.length - 1].getAmount();
                packIndex = packs.length - 1;
            }
            // The price string comes from the chosen pack item's name and the currency.
            String costText = view.getStats().getPrice(view.getItemInfos()[packIndex].getName()) + " " + view.getStats().getCurrency();
            // 276 chains its own text, the pack amount in text 183 and the cost in text 288.
            if (pendingCode == 276) {
                menuBox.setText(Engine.texts[pendingCode] + " " + Engine.replace(Engine.texts[183], "[X]", "" + packAmount) + " " + Engine.replace(Engine.texts[288], "[COST]", costText), null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else if (pendingCode == 289 && !overlayOpen) {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                menuBox.setText(Engine.replace(Engine.texts[pendingCode], "[COST]", costText) + " " + Engine.texts[287], null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                menuBox.setText(Engine.replace(Engine.texts[pendingCode], "[COST]", costText), null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            }
        } else if (pendingCode == 297 || pendingCode == 367 || pendingCode == 289) {
            // Score popups use the score price. 367 shows text 366's wording.
            String costText = view.getStats().getScorePrice() + " " + view.getStats().getCurrency();
            if (pendingCode == 297) {
                menuBox.setText(Engine.replace(Engine.texts[pendingCode], "[X]", "" + levelScore) + " " + Engine.replace(Engine.texts[288], "[COST]", costText), null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else if (pendingCode == 289) {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                menuBox.setText(Engine.replace(Engine.texts[pendingCode], "[COST]", costText), null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            } else {
                menuBox.setText(Engine.replace(Engine.texts[366], "[COST]", costText), null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            }
        } else if (pendingCode == 298) {
            // Created on first use.
            if (rewardSprite == null) {
                rewardSprite = GameView.createSprite(27);
            }
            detailBox.setPosition(progressBar.getPosX() + progressBar.getPaddingX(), progressBar.getPosY() + progressBar.getPaddingY() + (progressBar.getFullHeight() << 2) / 10);
            detailBox.setSize(progressBar.getFullWidth() - 2 * progressBar.getPaddingX(), progressBar.getFullHeight() / 4 - progressBar.getPaddingY() + 4);
            menuBox.setPosition(progressBar.getPosX() + progressBar.getPaddingX(), progressBar.getPosY() + progressBar.getPaddingY() + (progressBar.getFullHeight() << 1) / 3);
            menuBox.setSize(progressBar.getFullWidth() - 2 * progressBar.getPaddingX(), progressBar.getFullHeight() / 3 - progressBar.getPaddingY());
            detailBox.setText(Engine.texts[298], null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
            menuBox.setText(Engine.texts[299], null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
        } else if (pendingCode == 356) {
            // Fills the [x] slot with the gold added during startLevel.
            menuBox.setText(Engine.replace(Engine.texts[pendingCode], "[x]", "" + addedGold), null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
        } else {
            // 360 to 362 put text 363 above their own text. 290 and 296 go full screen at 80 %
            // width.
            if (pendingCode == 361 || pendingCode == 362 || pendingCode == 360) {
                detailBox.setPosition(progressBar.getPosX() + progressBar.getPaddingX(), progressBar.getPosY() + progressBar.getPaddingY());
                detailBox.setSize(progressBar.getFullWidth() - 2 * progressBar.getPaddingX(), progressBar.getFullHeight() / 3 - progressBar.getPaddingY());
                detailBox.setText(Engine.texts[363], null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
                menuBox.setPosition(detailBox.getX(), detailBox.getY() + detailBox.getHeight());
                menuBox.setSize(detailBox.getWidth(), progressBar.getFullHeight() - detailBox.getHeight() - 2 * progressBar.getPaddingY());
            } else if (pendingCode == 290 || pendingCode == 296) {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
            }
            menuBox.setText(Engine.texts[pendingCode], null, Label.FONT, GameView.getDefaultFont(), null, Graphics.HCENTER);
        }
        // Colours are reset on every call. paintPopup recolours full-screen codes.
        detailBox.setColors(GameView.colorDarkBrown, GameView.colorDarkBrown);
        menuBox.setColors(GameView.colorBrown, GameView.colorBrown);
    }

    /**
     * Paints the popup laid out by layoutPopup. For 298 it adds rewardSprite and a divider, the
     * detail box is drawn for 298 and 360 to 362, and full-screen codes get a gradient backdrop.
     * rewardSprite exists here because layoutPopup created it for 298.
     */
    private void paintPopup(Graphics graphics) {
        if (pendingCode == 298) {
            rewardSprite.setFrame(0);
            rewardSprite.setPosition(progressBar.getPosX() + progressBar.getPaddingX() + progressBar.getFullWidth() / 2 - rewardSprite.getWidth() / 2, progressBar.getPosY() + progressBar.getPaddingY());
            rewardSprite.paint(graphics);
            graphics.setColor(GameView.colorKhaki);
            graphics.drawLine(progressBar.getPosX() + progressBar.getPaddingX(), detailBox.getY() + detailBox.getHeight(), progressBar.getPosX() + progressBar.getFullWidth() - 2 * progressBar.getPaddingX(), detailBox.getY() + detailBox.getHeight());
        }
        if (pendingCode == 298 || pendingCode == 361 || pendingCode == 362 || pendingCode == 360) {
            detailBox.setPosition(detailBox.getX(), detailBox.getY());
            detailBox.paint(graphics);
        }
        // Codes 366, 367, 289, 290 and 296 cover the whole screen.
        if (pendingCode == 366 || pendingCode == 367 || pendingCode == 289 || pendingCode == 290 || pendingCode == 296) {
            GameView.fillGradient(graphics, 0, 0, GameView.screenWidth, GameView.screenHeight, -13219756, -15590883, GameView.screenHeight, GameView.screenHeight, true);
            menuBox.setColors(-1, -1);
        }
        GameView.resetSelectionColor();
        menuBox.setPosition(menuBox.getX(), menuBox.getY());
        menuBox.paint(graphics);
    }

    /**
     * Weight a stage can still award for one difficulty tier. stage must be 0..20 because of stage
     * / 7. Tier 0 counts only tile state 0, tier 1 also counts 3, and tier 2 also counts 2.
     * Otherwise the group minimum applies. Example: stage 9, tier 1, state 3 gives
     * weightsMid[1] = 7; state 1 gives weightsMin[1] = 2.
     */
    public static int getStageRewardLandscape(int stage, int tier) {
        pickWeight = 0;
        if (tier == 0) {
            if (GameView.levelList.getElixirs()[stage] == 0) {
                pickWeight = weightsLow[stage / 7];
            }
        }
        if (tier == 1) {
            if (GameView.levelList.getElixirs()[stage] == 0 || GameView.levelList.getElixirs()[stage] == 3) {
                pickWeight = weightsMid[stage / 7];
            }
        }
        if (tier == 2) {
            if (GameView.levelList.getElixirs()[stage] == 0 || GameView.levelList.getElixirs()[stage] == 3 || GameView.levelList.getElixirs()[stage] == 2) {
                pickWeight = weightsHigh[stage / 7];
            }
        }
        if (pickWeight == 0) {
            pickWeight += weightsMin[stage / 7];
        }
        return pickWeight;
    }

    /**
     * Draws the HUD: the keep bar and pips with the HUD or while placing, the gold strip when
     * hidden or while placing, and the bottom panel with waves, gold and edge badges when visible.
     */
    private void paintHud(Graphics graphics) {
        if (bottomVisible || placing) {
            topBar.setPosition(0, potionIcons.getHeight() / 2 + 2);
            topBar.paint(graphics);
            // The inner !underAttack never holds here, so this is true only while underAttack is set and
            // in the last 4 of every 16 animation clocks. That makes the keep's bar blink between
            // the halves of barImage. levelState.maxHealth must be non-zero.
            if (levelState.underAttack && (!levelState.underAttack && (!tutorial.isActive() || tutorial.getStep() != 2) || GameView.frameCounter % 16L >= 12L)) {
                graphics.drawRegion(barImage, 0, barImage.getHeight() / 2, barImage.getWidth() * levelState.health / levelState.maxHealth, barImage.getHeight() / 2, Sprite.TRANS_NONE, topBar.getWidth() / 4 - 2, potionIcons.getHeight() / 2 + topBar.getHeight() / 2 + 1, 0);
            } else {
                graphics.drawRegion(barImage, 0, 0, barImage.getWidth() * levelState.health / levelState.maxHealth, barImage.getHeight() / 2, Sprite.TRANS_NONE, topBar.getWidth() / 4 - 2, potionIcons.getHeight() / 2 + topBar.getHeight() / 2 + 1, 0);
            }

            // The upgrades are loaded from the repository the first time they are needed.
            if (Tower2.upgrades == null)
                Tower2.upgrades = GameCore.getInstance().getElixirs();
            for (int pip = 0; pip < 8; pip++) {
                switch (pip) {
                    case 0:
                        // Frame 8 is the unlit pip. The first four pips light when either of two
                        // upgrades is owned, the last four each follow one unlock, and all stay
                        // unlit unless campaignLevel is set.
                        if (!Tower2.upgrades[0].isUnlocked() && !Tower2.upgrades[1].isUnlocked() || !campaignLevel) {
                            potionIcons.setFrame(8);
                            break;
                        }
                        potionIcons.setFrame(pip);
                        break;
                    case 1:
                        if (!Tower2.upgrades[4].isUnlocked() && !Tower2.upgrades[5].isUnlocked() || !campaignLevel) {
                            potionIcons.setFrame(8);
                            break;
                        }
                        potionIcons.setFrame(pip);
                        break;
                    case 2:
                        if (!Tower2.upgrades[2].isUnlocked() && !Tower2.upgrades[3].isUnlocked() || !campaignLevel) {
                            potionIcons.setFrame(8);
                            break;
                        }
                        potionIcons.setFrame(pip);
                        break;
                    case 3:
                        if (!Tower2.upgrades[6].isUnlocked() && !Tower2.upgrades[7].isUnlocked() || !campaignLevel) {
                            potionIcons.setFrame(8);
                            break;
                        }
                        potionIcons.setFrame(pip);
                        break;
                    case 4:
                        if (Tower2.upgrades[8].isUnlocked() && campaignLevel) {
                            potionIcons.setFrame(pip);
                            break;
                        }
                        potionIcons.setFrame(8);
                        break;
                    case 5:
                        if (Tower2.upgrades[11].isUnlocked() && campaignLevel) {
                            potionIcons.setFrame(pip);
                            break;
                        }
                        potionIcons.setFrame(8);
                        break;
                    case 6:
                        if (Tower2.upgrades[9].isUnlocked() && campaignLevel) {
                            potionIcons.setFrame(pip);
                            break;
                        }
                        potionIcons.setFrame(8);
                        break;
                    case 7:
                        if (Tower2.upgrades[10].isUnlocked() && campaignLevel) {
                            potionIcons.setFrame(pip);
                            break;
                        }
                        potionIcons.setFrame(8);
                        break;
                }
                potionIcons.setPosition(barImage.getWidth() / 3 + (potionIcons.getWidth() - 1) * pip, 1);
                potionIcons.paint(graphics);
            }
        }
        // For a locked card, the strip shows the crystal balance instead of gold.
        if (!bottomVisible || placing) {
            bottomBar.setPosition(GameView.centerX - bottomBar.getWidth() / 2, GameView.screenHeight - (bottomBar.getHeight() << 3) / 7);
            bottomBar.paint(graphics);
            if ((menuIndex == 3 && !GameCore.getInstance().getTowers()[1].isOwned()) || (menuIndex == 4 && !GameCore.getInstance().getTowers()[0].isOwned()) || (menuIndex == 5 && !GameCore.getInstance().getTowers()[2].isOwned())) {
                statusB.setPosition(GameView.centerX - bottomBar.getWidth() * 3 / 10, GameView.screenHeight - bottomBar.getHeight() * 9 / 14 - statusB.getHeight() / 2);
                statusB.paint(graphics);
                graphics.setColor(GameView.colorOrange);
                GameView.spriteCache.drawNumber(graphics, Upgrades.getBalance(), GameView.centerX + bottomBar.getWidth() * 15 / 100, GameView.screenHeight - bottomBar.getHeight() * 9 / 14, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(GameView.centerX - bottomBar.getWidth() * 3 / 10, GameView.screenHeight - bottomBar.getHeight() * 9 / 14 - arrowSprite.getHeight() / 2);
                arrowSprite.paint(graphics);
                graphics.setColor(GameView.colorOrange);
                GameView.spriteCache.drawNumber(graphics, gold, GameView.centerX + bottomBar.getWidth() * 15 / 100, GameView.screenHeight - bottomBar.getHeight() * 9 / 14, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Bottom panel shown only with the full HUD.
        if (bottomVisible) {
            leftPanel.setPosition(0, GameView.screenHeight - leftPanel.getHeight());
            leftPanel.paint(graphics);
            arrowSprite.setFrame(1);
            arrowSprite.setPosition(arrowSprite.getWidth() / 6, GameView.screenHeight - (arrowSprite.getHeight() << 2) / 3);
            arrowSprite.paint(graphics);
            bonusIcon.setPosition(GameView.screenWidth / 9 + 1, GameView.screenHeight - bonusIcon.getHeight() / 2 - arrowSprite.getHeight() * 5 / 6);
            bonusIcon.paint(graphics);

            // The wave counter appears only while waves remain. Survival shows waveIndex + 1 and
            // the campaign shows the remaining count.
            if (EnemyList.waveSize - EnemyList.waveIndex - 1 > 0) {
                graphics.setColor(GameView.colorOrange);
                if (gameMode == 1) {
                    GameView.spriteCache.drawNumber(graphics, EnemyList.waveIndex + 1, GameView.screenWidth * 18 / 100, GameView.screenHeight - arrowSprite.getHeight() * 5 / 6, Graphics.HCENTER | Graphics.VCENTER);
                    arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                } else {
                    GameView.spriteCache.drawNumber(graphics, EnemyList.waveSize - EnemyList.waveIndex - 1, GameView.screenWidth * 18 / 100, GameView.screenHeight - arrowSprite.getHeight() * 5 / 6, Graphics.HCENTER | Graphics.VCENTER);
                    arrowSprite.setTransform(Sprite.TRANS_NONE);
                }
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(GameView.screenWidth * 23 / 100, GameView.screenHeight - (arrowSprite.getHeight() << 2) / 3);
                arrowSprite.paint(graphics);
            }
            // The preview starts at the next wave when one is pending and this is not the last.
            int waveIndex = EnemyList.waveIndex;
            if (waveSpawner.hasNextWave() && EnemyList.waveIndex != EnemyList.waveSize - 1) {
                waveIndex++;
            }
            // Up to two upcoming waves, stopping at a boss (types 7 and 8).
            for (int slot = 0; slot < 2; slot++) {
                if (waveIndex + slot < EnemyList.waveSize) {
                    int kind = EnemyList.typeAt(waveIndex + slot);
                    int frame;
                    switch (kind) {
                        case 0: frame = 3; break;
                        case 1: frame = 4; break;
                        case 2: frame = 1; break;
                        case 3: frame = 2; break;
                        case 4: frame = 5; break;
                        case 5: frame = 0; break;
                        case 6: frame = 6; break;
                        case 7: frame = 21; break;
                        case 8: frame = 20; break;
                        default: frame = -1; break;
                    }
                    if (frame >= 0 && frame < 20) {
                        unitIcon.setFrame(frame);
                        unitIcon.setPosition(GameView.screenWidth * 33 / 100 + unitIcon.getWidth() * slot * 9 / 8, GameView.screenHeight - unitIcon.getHeight() / 2 - arrowSprite.getHeight() * 5 / 6);
                        unitIcon.paint(graphics);
                    }
                    // A boss shows only in the first slot, on bigUnitIcon.
                    if (frame >= 20) {
                        if (slot != 1) {
                            frame -= 20;
                            bigUnitIcon.setFrame(frame);
                            if (EnemyList.waveSize - EnemyList.waveIndex - 1 > 0) {
                                bigUnitIcon.setPosition(GameView.screenWidth * 37 / 100, GameView.screenHeight - unitIcon.getHeight() / 2 - arrowSprite.getHeight() * 5 / 6);
                            } else {
                                bigUnitIcon.setPosition(GameView.screenWidth / 2 - (bigUnitIcon.getWidth() << 2) / 6, GameView.screenHeight - unitIcon.getHeight() / 2 - arrowSprite.getHeight() * 5 / 6);
                            }
                            bigUnitIcon.paint(graphics);
                        }
                        break;
                    }
                }
            }

            bonusIcon.setPosition(GameView.screenWidth * 68 / 100, GameView.screenHeight - bonusIcon.getHeight() / 2 - arrowSprite.getHeight() * 5 / 6);
            bonusIcon.paint(graphics);
            arrowSprite.setFrame(2);
            arrowSprite.setPosition(GameView.screenWidth * 72 / 100, GameView.screenHeight - (arrowSprite.getHeight() << 2) / 3);
            arrowSprite.paint(graphics);
            graphics.setColor(GameView.colorOrange);
            GameView.spriteCache.drawNumber(graphics, gold, GameView.screenWidth * 90 / 100, GameView.screenHeight - arrowSprite.getHeight() * 5 / 6, Graphics.HCENTER | Graphics.VCENTER);
            // Each edge badge shows its count when above 0.
            halfW = edgeBadge.getWidth() / 2;
            halfH = edgeBadge.getHeight() / 2 - 2;
            if (countTop > 0) {
                edgeBadge.setTransform(Sprite.TRANS_ROT180);
                edgeBadge.setPosition(topBar.getWidth() - edgeBadge.getWidth() / 4, topBar.getHeight() / 2 - edgeBadge.getHeight() / 2 + potionIcons.getHeight() + 2);
                edgeBadge.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, countTop, topBar.getWidth() - edgeBadge.getWidth() / 4 + halfW, topBar.getHeight() / 2 + potionIcons.getHeight() + edgeBadge.getHeight() / 10, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (countBottom > 0) {
                edgeBadge.setTransform(Sprite.TRANS_NONE);
                edgeBadge.setPosition(GameView.centerX - edgeBadge.getWidth() / 2, GameView.screenHeight - edgeBadge.getHeight() - leftPanel.getHeight());
                edgeBadge.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, countBottom, GameView.centerX - edgeBadge.getWidth() / 2 + halfW, GameView.screenHeight - edgeBadge.getHeight() - leftPanel.getHeight() + halfH, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (countLeft > 0) {
                edgeBadge.setTransform(Sprite.TRANS_NONE);
                edgeBadge.setPosition(0, (GameView.screenHeight << 1) / 3 - edgeBadge.getHeight() / 2);
                edgeBadge.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, countLeft, 0 + halfW, (GameView.screenHeight << 1) / 3 - edgeBadge.getHeight() / 2 + halfH, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (countRight > 0) {
                edgeBadge.setTransform(Sprite.TRANS_MIRROR);
                edgeBadge.setPosition(GameView.screenWidth - edgeBadge.getWidth(), (GameView.screenHeight << 1) / 3 - edgeBadge.getHeight() / 2);
                edgeBadge.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, countRight, GameView.screenWidth - edgeBadge.getWidth() + halfW, (GameView.screenHeight << 1) / 3 - edgeBadge.getHeight() / 2 + halfH, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int pulse;
        Math.abs(pulse = timer % 20 - 10);
        graphics.setFont(GameView.getDefaultFont());
        GameView.economy.getLives();
    }

    /**
     * Per-frame draw: decides bottomVisible, lays out a pending popup, then paints the results or
     * the map scene with the HUD, menus and tutorial.
     */
    public final void paintLandscape(Graphics graphics) {
        // The HUD hides during any menu, placement or popup, and while the tutorial is before step
        // 2.
        if (buildMenuOpen || towerMenuOpen || placing || menuActive && !tutorial.isActive() || tutorial.isActive() && tutorial.getStep() < 2 || hasPopup) {
            bottomVisible = false;
        } else {
            bottomVisible = true;
        }
        // Consumes refreshPending set by closeSummary.
        if (refreshPending) {
            layoutPopup();
            refreshPending = false;
        }
        if (overlayOpen) {
            // End-of-level summary
            pad = 10;
            summaryBg.setPosition(0, 0);
            summaryBg.paint(graphics);
            progressBar.paintFull(graphics);
            // Summary rows start one digit height above the panel.
            int top = progressBar.getPosY() - GameView.spriteCache.sprite.getHeight();
            graphics.setFont(GameView.getDefaultFont());
            if (pendingCode == 361 || pendingCode == 362 || pendingCode == 360 || pendingCode == 356) {
                tutorial.paintOverlay(graphics);
            }
            // Without a popup, the results show the title, the stage or wave line, the stat rows
            // and both soft keys.
            if (!hasPopup) {
                graphics.setColor(GameView.colorBrown);
                if (gameMode == 1) {
                    view.getBitmapFont().drawText(graphics, Engine.texts[273], GameView.centerX, GameView.spriteCache.sprite.getHeight() + top, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(Engine.texts[274] + " " + (EnemyList.waveIndex + 1), GameView.centerX, (GameView.spriteCache.sprite.getHeight() << 1) + pad + top, Graphics.TOP | Graphics.HCENTER);
                } else {
                    if (overlayOpen) {
                        if (victory) {
                            view.getBitmapFont().drawText(graphics, Engine.texts[164], GameView.centerX, GameView.spriteCache.sprite.getHeight() + top, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (defeat) {
                            view.getBitmapFont().drawText(graphics, Engine.texts[165], GameView.centerX, GameView.spriteCache.sprite.getHeight() + top, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    graphics.drawString(Engine.texts[271] + " " + (stageIndex + 1), GameView.centerX, (GameView.spriteCache.sprite.getHeight() << 1) + pad + top, Graphics.TOP | Graphics.HCENTER);
                }
                columnX = progressBar.getPosX() + progressBar.getFullWidth() / 8;
                // With pad 10, rows are one digit plus 8 px tall. top is raised 3 px.
                rowH = GameView.spriteCache.sprite.getHeight() + (pad << 3) / 10;
                top -= 3;
                graphics.setColor(GameView.colorKhaki);
                graphics.drawLine(columnX, rowH * 3 - 3 + top, columnX + progressBar.getFullWidth() * 6 / 8, rowH * 3 - 3 + top);
                graphics.setColor(GameView.colorBeige);
                graphics.fillRect(columnX, rowH * 3 + top, progressBar.getFullWidth() * 6 / 8, rowH);
                graphics.fillRect(columnX, rowH * 5 + top, progressBar.getFullWidth() * 6 / 8, rowH);
                graphics.fillRect(columnX, rowH * 7 + top, progressBar.getFullWidth() * 6 / 8, rowH);
                graphics.setColor(GameView.colorBlue);
                graphics.fillRect(columnX, rowH * 9 + top, progressBar.getFullWidth() * 6 / 8, rowH - 1);
                graphics.setColor(GameView.colorAmber);
                graphics.fillRect(columnX, rowH * 10 + top, progressBar.getFullWidth() * 6 / 8, rowH - 1);
                columnX = progressBar.getPosX() + progressBar.getFullWidth() / 8 + pad / 2 + arrowSprite.getWidth() / 2 - 2;
                statIcons.setFrame(0);
                statIcons.setPosition(columnX - statIcons.getWidth() / 2, rowH * 3 + top);
                statIcons.paint(graphics);
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(columnX - arrowSprite.getWidth() / 2, (rowH << 2) + top);
                arrowSprite.paint(graphics);
                lifeIcon.setFrame(0);
                lifeIcon.setPosition(columnX - lifeIcon.getWidth() / 2, rowH * 5 + 1 + top);
                lifeIcon.paint(graphics);
                statIcons.setFrame(1);
                statIcons.setPosition(columnX - statIcons.getWidth() / 2, rowH * 6 + top);
                statIcons.paint(graphics);
                statIcons.setFrame(2);
                statIcons.setPosition(columnX - statIcons.getWidth() / 2, rowH * 7 + top);
                statIcons.paint(graphics);
                statIcons.setFrame(3);
                statIcons.setPosition(columnX - statIcons.getWidth() / 2, (rowH << 3) + top);
                statIcons.paint(graphics);
                statusB.setFrame(0);
                statusB.setPosition(columnX - statusB.getWidth() / 2 + 1, rowH * 9 + statusB.getHeight() / 4 + top);
                statusB.paint(graphics);
                statIcons.setFrame(4);
                statIcons.setPosition(columnX - statIcons.getWidth() / 2, rowH * 10 - 1 + top);
                statIcons.paint(graphics);
                columnX = progressBar.getPosX() + progressBar.getFullWidth() * 7 / 8 - pad / 2;
                // Printed as m:ss, so 95000 ms prints 1:35.
                GameView.spriteCache.drawText(graphics, elapsedMs / 60000 + ":" + elapsedMs / 1000 % 60 / 10 + elapsedMs / 1000 % 10, columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + rowH * 3 + top, Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, gold, columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + (rowH << 2) + top, Graphics.TOP | Graphics.RIGHT);
                // Keep health as a percent, so 30 of 40 prints 75%.
                GameView.spriteCache.drawText(graphics, levelState.health * 100 / levelState.maxHealth + "%", columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + rowH * 5 + top, Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, killCount, columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + rowH * 6 + top, Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, towersBuilt, columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + rowH * 7 + top, Graphics.TOP | Graphics.RIGHT);
                GameView.spriteCache.drawNumber(graphics, GameView.economy.awards, columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + (rowH << 3) + top, Graphics.TOP | Graphics.RIGHT);
                GameView.sharedCache.drawText(graphics, "+" + crystalBonus, columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + rowH * 9 + top, Graphics.TOP | Graphics.RIGHT);
                GameView.sharedCache.drawNumber(graphics, levelScore, columnX, (rowH - GameView.spriteCache.sprite.getHeight()) / 2 + rowH * 10 + top, Graphics.TOP | Graphics.RIGHT);
                GameView.softKeys.setFrame(0);
                GameView.softKeys.setPosition(1, GameView.screenHeight - GameView.softKeys.getHeight() - 1);
                GameView.softKeys.paint(graphics);
                GameView.softKeys.setFrame(3);
                GameView.softKeys.setPosition(GameView.screenWidth - GameView.softKeys.getWidth(), GameView.screenHeight - GameView.softKeys.getHeight());
                GameView.softKeys.paint(graphics);
                // pad returns to 6 on both exits of the results branch.
                pad = 6;
                return;
            }
            paintPopup(graphics);
            // The right soft key is drawn except for codes 289, 290, 296, 356 and 360 to 362.
            if (pendingCode != 290 && pendingCode != 289 && pendingCode != 361 && pendingCode != 362 && pendingCode != 360 && pendingCode != 356 && pendingCode != 296) {
                GameView.softKeys.setFrame(1);
                GameView.softKeys.setPosition(GameView.screenWidth - GameView.softKeys.getWidth(), GameView.screenHeight - GameView.softKeys.getHeight());
                GameView.softKeys.paint(graphics);
            }
            pad = 6;
        } else {
            // Same draw order as paint: map, managers, afterPaint passes, the blinking tower, then
            // effects, HUD and menus.
            paintMapLandscape(graphics);
            towerManager.paint(graphics);
            pathFinder.paint(graphics);
            waveSpawner.paint(graphics);
            levelState.draw(graphics);
            pathFinder.afterPaint();
            waveSpawner.afterPaint();
            towerManager.afterPaint();
            unitManager.drawMarkers();
            particleSystem.paint(graphics);
            if (placing) {
                // Blink the tower being placed.
                if (animFrame < 4) {
                    this.selectedTower.paintTower(graphics);
                }
                animFrame++;
                animFrame %= 8;
            }
            waveSpawner.paintTop();
            particleSystem.paint(graphics);
            projectileManager.render(graphics);
            paintHud(graphics);
            if (buildMenuOpen) {
                paintBuildMenuLandscape(graphics);
            } else if (towerMenuOpen) {
                paintTowerMenu(graphics);
            }
            // The economy overlay stays hidden while suppressDraw holds.
            if (bottomVisible && !suppressDraw) {
                GameView.economy.paint(graphics);
            }
            if (tutorial.isActive()) {
                // On the first frame of tutorial step 2 the cursor moves next to the keep and the
                // keep blinks. Step 3 stops the blink and moves the cursor near the bottom middle.
                if (!tutorial.isStepPrepared()) {
                    if (tutorial.getStep() == 2) {
                        cursorX = levelState.column + 1;
                        cursorY = levelState.row;
                        levelState.underAttack = true;
                    } else if (tutorial.getStep() == 3) {
                        levelState.underAttack = false;
                        cursorX = mapWidth / 2 - 1;
                        cursorY = mapHeight - 4;
                    }
                    tutorial.setStepPrepared(true);
                }
                tutorial.paint(graphics);
                return;
            }
            // Once the tutorial stops, this runs once and releases the menus it held.
            if (!tutorial.isStepPrepared()) {
                tutorial.setStepPrepared(true);
                menuActive = false;
                suppressDraw = false;
                buildMenuOpen = false;
            }
        }
    }

    public final void setMenuActive(boolean active) {
        // Activation always goes through. Deactivation is dropped in GameView mode 2 while a menu,
        // placement, popup, suppressDraw or substate 72 is active.
        if (active || !menuActive || GameView.getMode() != 2 || !buildMenuOpen && !towerMenuOpen && !placing && !hasPopup && GameView.getSubState() != 72 && !suppressDraw) {
            menuActive = active;
        }
    }

    /**
     * Writes the command as both the value and the record slot.
     */
    public final void sendCommandLandscape(int command) {
        host.writeInt(command, command);
    }

    public static int getFrameCount() {
        return frameCount;
    }

    /** Per-tick update: camera follow, game objects, and the end of the level. */
    public final void updateLandscape() {
        // The camera follows with no menu, while placing, or under suppressDraw, but not on the
        // results.
        if ((!menuActive || placing || suppressDraw) && !overlayOpen) {
            // Centres the cursor's column. Column 6, row 4 and centerX 160 aim at -(168 - 52) +
            // 146 = 30.
            targetCamX = -(cursorX * 28 - cursorY * 13) + GameView.centerX - 14;
            // The cursor is kept three fifths down the screen.
            targetCamY = -(cursorY * 26) + GameView.screenHeight * 3 / 5 - 13;
            // cameraY is capped at 129 and floored so the last row stays above four fifths of
            // leftPanel.
            if (targetCamY > 129) {
                targetCamY = 129;
            }
            if (targetCamY < -26 * mapHeight - (leftPanel.getHeight() << 2) / 5 + GameView.screenHeight - 1) {
                targetCamY = -26 * mapHeight - (leftPanel.getHeight() << 2) / 5 + GameView.screenHeight - 1;
            }
            // Horizontal clamps shift with the row's 13 px skew.
            if (targetCamX > cursorY * 13) {
                targetCamX = cursorY * 13;
            }
            if (targetCamX < cursorY * 13 - 13 - mapWidth * 28 + GameView.screenWidth) {
                targetCamX = cursorY * 13 - 13 - mapWidth * 28 + GameView.screenWidth;
            }
            // Each tick moves half the gap, at most 13 px vertically. A 40 px gap moves 13.
            if (cameraY < targetCamY) {
                if ((targetCamY - cameraY) / 2 > 13) {
                    cameraY += 13;
                } else {
                    cameraY += (targetCamY - cameraY) / 2;
                }
            }
            if (cameraY > targetCamY) {
                if ((targetCamY - cameraY) / 2 < -13) {
                    cameraY -= 13;
                } else {
                    cameraY += (targetCamY - cameraY) / 2;
                }
            }
            // Slow the horizontal pan while still scrolling vertically.
            panDivisor = 1;
            if (cameraY > targetCamY + 1 || cameraY < targetCamY - 1) {
                panDivisor = 2;
            }
            if (cameraX < targetCamX) {
                // Horizontal step is capped at 14 px, or 7 px while panDivisor is 2.
                if ((targetCamX - cameraX) / 2 > 14 / panDivisor) {
                    cameraX += 14 / panDivisor;
                } else {
                    cameraX += (targetCamX - cameraX) / 2;
                }
            }
            if (cameraX > targetCamX) {
                if ((targetCamX - cameraX) / 2 < -14 / panDivisor) {
                    cameraX -= 14 / panDivisor;
                } else {
                    cameraX += (targetCamX - cameraX) / 2;
                }
            }
        }
        // World ticks run only with no menu and no results.
        if (!menuActive && !overlayOpen) {
            if (gameMode == 1) {
                levelClock.tick();
            }
            pathFinder.update();
            levelState.update();
            waveSpawner.update();
            projectileManager.update();
            // Victory is checked before defeat, so one tick never sets both.
            if (!victory && waveSpawner.isWaveComplete()) {
                victory = true;
            } else if (!defeat && levelState.health <= 0) {
                defeat = true;
                defeatCount++;
            }
            // The timer advances only while lives are 0 and a result exists. The 16th such tick
            // opens the results.
            if (GameView.economy.getLives() <= 0 && (victory || defeat) && ++timer == 16 * timerMultiplier && !overlayOpen) {
                overlayOpen = true;
                GameView.economy.start();
                if (gameMode == 0) {
                    // Campaign score, before the difficulty multiplier. Example: hp 80 of 100
                    // gives 800, 40 kills give 400, economy awards 2 gives 200, 6 towers give 300.
                    // The next lines add leftover gold, the time bonus and the win bonus.
                    levelScore = levelState.health * 1000 / levelState.maxHealth + killCount * 10 + GameView.economy.awards * 100 + towersBuilt * 50;
                    // Gold term: themeId 15 divides gold * 5 by 3, so 60 gold adds 100.
                    levelScore = levelScore + gold * 5 / (4 - (themeId + 1 - 15));
                    // Time bonus below 300 s: 90 s gives 210 * 5 / 3 = 350.
                    levelScore = levelScore + Math.max(300 - elapsedMs / 1000, 0) * 5 / 3;
                    // A win adds 100 per stage number.
                    if (victory) {
                        levelScore += (stageIndex + 1) * 100;
                    }
                } else {
                    // Survival score. For example, waveIndex 8, 100000 ms, 2 towers and 10 gold
                    // give 800 + 200 + 100 + 50 = 1150.
                    levelScore = EnemyList.waveIndex * 100 + (elapsedMs << 1) / 1000 + towersBuilt * 50 + gold * 5;
                }
                // The difficulty multiplier makes 1150 at 120 % into 1380.
                levelScore = levelScore * levelScorePercent / 100;
                if (gameMode == 0) {
                    int stage = stageIndex;
                    int level = difficulty;
                    int reward;
                    // The tiers add up to the difficulty. At difficulty 1 with entry 0 in stages 7
                    // to 13 a win pays 5 + 7 = 12, entry 3 pays 7, and other entries pay the
                    // minimum of 2.
                    if (victory) {
                        pickWeight = 0;
                        if (level >= 0 && GameView.levelList.getElixirs()[stage] == 0) {
                            pickWeight += weightsLow[stage / 7];
                        }
                        if (level > 0 && (GameView.levelList.getElixirs()[stage] == 0 || GameView.levelList.getElixirs()[stage] == 3)) {
                            pickWeight += weightsMid[stage / 7];
                        }
                        if (level >= 2 && (GameView.levelList.getElixirs()[stage] == 0 || GameView.levelList.getElixirs()[stage] == 3 || GameView.levelList.getElixirs()[stage] == 2)) {
                            pickWeight += weightsHigh[stage / 7];
                        }
                        if (pickWeight == 0) {
                            pickWeight += weightsMin[stage / 7];
                        }
                        reward = pickWeight;
                    } else {
                        reward = weightsZero[stage / 7];
                    }
                    crystalBonus = reward;
                } else {
                    // Survival pays one crystal per 10 waves, capped at 5.
                    crystalBonus = EnemyList.waveIndex / 10;
                    if (crystalBonus > 5) {
                        crystalBonus = 5;
                    }
                }
                Upgrades.addCrystals(crystalBonus);
                if (gameMode == 0) {
                    view.getShopScreen().recordScore(stageIndex, levelScore);
                } else {
                    view.getShopScreen().recordEndless(levelScore);
                }
                // Winning stage 6 or 13 claims campaign 0 or 1, and the level value passed falls
                // with difficulty.
                if (victory) {
                    if (stageIndex == 6) {
                        GameCore.getInstance().getCampaigns()[0].claim();
                    } else if (stageIndex == 13) {
                        GameCore.getInstance().getCampaigns()[1].claim();
                    }
                    if (difficulty == 0) {
                        GameView.levelList.unlockAndSetLevel(stageIndex, 3);
                    } else if (difficulty == 1) {
                        GameView.levelList.unlockAndSetLevel(stageIndex, 2);
                    } else {
                        GameView.levelList.unlockAndSetLevel(stageIndex, 1);
                    }
                }
            }
            // economy.tick every 16 ticks, and on every tick after a result.
            if (frameCount % 16 == 0 || victory || defeat) {
                GameView.economy.tick();
            }
            frameCount++;
            elapsedMs += 62;
            return;
        }
    }

    public static void resetCounts() {
        countTop = 0;
        countBottom = 0;
        countLeft = 0;
        countRight = 0;
    }

    /**
     * levelState must be initialised before this call, because the cursor row is read from
     * levelState.row. progressBar must exist, since it is reset here.
     */
    public static void reset() {
        bottomVisible = true;
        frameCount = 0;
        elapsedMs = 0;
        exiting = false;
        killCount = 0;
        towersBuilt = 0;
        timer = 0;
        placing = false;
        buildMenuOpen = false;
        towerMenuOpen = false;
        cursorX = 1;
        // The cursor starts on the keep's row, one column in.
        cursorY = levelState.row;
        previewTower = new Tower2(0, 0, 0, false);
        holdCounter = 0;
        blockedTicks = 0;
        resetCounts();
        PathFinder.reset();
        waveSpawner.reset();
        TowerManager.reset();
        MarkerManager.clearAll();
        EntityRenderer.reset();
        EffectPool.clear();
        GameView.economy.awards = 0;
        // The results panel's sprites are released here and loaded again by startLevel.
        progressBar.releaseSprites();
        hasPopup = false;
        pendingCode = 0;
    }

    /**
     * Drops the cached sprites of the themes other than the given one.
     *
     * @param theme theme id (15..17)
     */
    public static void releaseThemeSprites(int theme) {
        if (theme != 15) {
            GameView.releaseSprite(199);
            GameView.releaseSprite(160);
            GameView.releaseSprite(149);
            GameView.releaseSprite(215);
            GameView.releaseSprite(170);
            GameView.releaseSprite(204);
            GameView.releaseSprite(216);
            GameView.releaseSprite(206);
            GameView.releaseSprite(187);
            GameView.releaseSprite(236);
            GameView.releaseSprite(243);
            GameView.releaseSprite(239);
            GameView.releaseSprite(249);
            GameView.releaseSprite(248);
            GameView.releaseSprite(250);
            GameView.releaseSprite(253);
        }
        if (theme != 16) {
            GameView.releaseSprite(201);
            GameView.releaseSprite(162);
            GameView.releaseSprite(147);
            GameView.releaseSprite(214);
            GameView.releaseSprite(173);
            GameView.releaseSprite(193);
            GameView.releaseSprite(208);
            GameView.releaseSprite(197);
            GameView.releaseSprite(198);
            GameView.releaseSprite(231);
            GameView.releaseSprite(209);
            GameView.releaseSprite(239);
            GameView.releaseSprite(249);
            GameView.releaseSprite(248);
            GameView.releaseSprite(250);
            GameView.releaseSprite(255);
        }
        if (theme != 17) {
            GameView.releaseSprite(200);
            GameView.releaseSprite(161);
            GameView.releaseSprite(148);
            GameView.releaseSprite(213);
            GameView.releaseSprite(169);
            GameView.releaseSprite(210);
            GameView.releaseSprite(219);
            GameView.releaseSprite(230);
            GameView.releaseSprite(180);
            GameView.releaseSprite(233);
            GameView.releaseSprite(217);
            GameView.releaseSprite(247);
            GameView.releaseSprite(235);
            GameView.releaseSprite(244);
            GameView.releaseSprite(237);
            GameView.releaseSprite(254);
            GameView.releaseSprite(245);
        }
        // The theme fields are cleared when the theme changes, or when 0 is passed.
        if (theme == 0 || loadedTheme != theme) {
            baseTile = null;
            overlaySprite = null;
            awardIcon = null;
            iceIcon = null;
            icon2 = null;
            iconBg = null;
            for (int i = 0; i < 11; i++) {
                unitFrames[i] = null;
            }
        }
    }

    /**
     * Loads the sprites of the given theme.
     *
     * @param theme theme id (15..17)
     */
    public static void loadThemeSprites(int theme) {
        // Must run before loadedTheme is overwritten so the theme change is detected. A theme other
        // than 15..17 leaves the theme sprites unloaded.
        releaseThemeSprites(theme);
        loadedTheme = theme;
        // Themes 15 to 17 load their own tile, overlay, decor and eleven unit sprites. Four ids
        // appear in both the 15 and 16 lists.
        if (theme == 15) {
            baseTile = GameView.createSprite(199);
            overlaySprite = GameView.createSprite(160);
            awardIcon = GameView.createSprite(149);
            iceIcon = GameView.createSprite(215);
            GameView.addProgress(10);
            unitFrames[0] = GameView.createSprite(170);
            unitFrames[1] = GameView.createSprite(204);
            unitFrames[2] = GameView.createSprite(216);
            unitFrames[3] = GameView.createSprite(206);
            unitFrames[4] = GameView.createSprite(187);
            unitFrames[5] = GameView.createSprite(236);
            unitFrames[6] = GameView.createSprite(243);
            unitFrames[7] = GameView.createSprite(239);
            unitFrames[8] = GameView.createSprite(249);
            unitFrames[9] = GameView.createSprite(248);
            unitFrames[10] = GameView.createSprite(250);
            icon2 = GameView.createSprite(253);
            GameView.addProgress(10);
        } else if (theme == 16) {
            baseTile = GameView.createSprite(201);
            overlaySprite = GameView.createSprite(162);
            awardIcon = GameView.createSprite(147);
            iceIcon = GameView.createSprite(214);
            GameView.addProgress(10);
            unitFrames[0] = GameView.createSprite(173);
            unitFrames[1] = GameView.createSprite(193);
            unitFrames[2] = GameView.createSprite(208);
            unitFrames[3] = GameView.createSprite(197);
            unitFrames[4] = GameView.createSprite(198);
            unitFrames[5] = GameView.createSprite(231);
            unitFrames[6] = GameView.createSprite(209);
            unitFrames[7] = GameView.createSprite(239);
            unitFrames[8] = GameView.createSprite(249);
            unitFrames[9] = GameView.createSprite(248);
            unitFrames[10] = GameView.createSprite(250);
            icon2 = GameView.createSprite(255);
            GameView.addProgress(10);
        } else if (theme == 17) {
            baseTile = GameView.createSprite(200);
            overlaySprite = GameView.createSprite(161);
            awardIcon = GameView.createSprite(148);
            iceIcon = GameView.createSprite(213);
            GameView.addProgress(10);
            unitFrames[0] = GameView.createSprite(169);
            unitFrames[1] = GameView.createSprite(210);
            unitFrames[2] = GameView.createSprite(219);
            unitFrames[3] = GameView.createSprite(230);
            unitFrames[4] = GameView.createSprite(180);
            unitFrames[5] = GameView.createSprite(233);
            unitFrames[6] = GameView.createSprite(217);
            unitFrames[7] = GameView.createSprite(247);
            unitFrames[8] = GameView.createSprite(235);
            unitFrames[9] = GameView.createSprite(244);
            unitFrames[10] = GameView.createSprite(237);
            icon2 = GameView.createSprite(254);
            iconBg = GameView.createSprite(245);
            GameView.addProgress(10);
        }
    }

    public static int getStageIndex() {
        return stageIndex;
    }

    public static int getGameMode() {
        return gameMode;
    }

    public static int getDifficultyLandscape() {
        return difficulty;
    }

    /**
     * Starts a level.
     *
     * @param mode  0 = campaign, 1 = survival
     * @param stage campaign stage index, or theme id in survival
     * @param diff  difficulty
     */
    public final void startLevel(int mode, int stage, int diff) {
        gameMode = mode;
        stageIndex = stage;
        difficulty = diff;
        // The stats slot is mode * 3 + difficulty, with stage + 1 or stage + 20.
        if (gameMode == 0) {
            Stats.setSlot(gameMode * 3 + difficulty, stageIndex + 1);
        } else {
            Stats.setSlot(gameMode * 3 + difficulty, stageIndex + 20);
        }
        // The message boxes and panel are created once per instance.
        if (menuBox == null) {
            menuBox = new MessageBox(Engine.screenWidth, Engine.screenHeight, 129);
            ProgressBar.applyStyle(menuBox);
        }
        if (detailBox == null) {
            detailBox = new MessageBox(Engine.screenWidth, Engine.screenHeight, 129);
        }
        if (progressBar == null) {
            progressBar = new ProgressBar();
            ProgressBar.applyStyle(menuBox);
        }
        // While the tutorial runs, input is held in the menu state until paintLandscape() releases it.
        if (tutorial.isActive()) {
            menuActive = true;
            suppressDraw = true;
            tutorial.reset();
        } else {
            menuActive = false;
        }
        PlayerProfile profile;
        GameCore core;
        // The keep gets the profile's bonus percent, or 0 without a profile.
        if ((profile = (core = GameCore.getInstance()).getProfile()) != null) {
            levelState.setType(core.getPet(), profile.getBonusPercent());
        } else {
            levelState.setType(core.getPet(), 0);
        }
        victory = false;
        defeat = false;
        retreatRequested = false;
        restartOnClose = false;
        deferredCode = 0;
        // Ordering: the victory and defeat flags are cleared and levelState is initialised before
        // reset(), which reads levelState.row. The map is loaded afterwards.
        reset();
        // The panel is centred on the screen. The second setPosition sets the final place.
        progressBar.loadSprites();
        progressBar.setPosition((GameView.screenWidth - progressBar.getFullWidth()) / 2, progressBar.getPosY());
        progressBar.setPosition((GameView.screenWidth - progressBar.getFullWidth()) / 2, (GameView.screenHeight - progressBar.getFullHeight()) / 2);
        // Score multiplier: 100 %, 120 % or 150 %.
        if (difficulty == 0) {
            levelScorePercent = 100;
        } else if (difficulty == 1) {
            levelScorePercent = 120;
        } else {
            levelScorePercent = 150;
        }
        if (gameMode == 0) {
            campaignLevel = true;
            // Stages 0 to 6 use theme 15, 7 to 13 theme 16 and 14 to 20 theme 17. Other stages
            // load theme3.m with 500 gold.
            if (stage + 1 > 0 && stage + 1 <= 7) {
                MapLoader.load("/com/lannolor/fantasydefense/map" + (stage + 1) + ".m", 15);
            } else if (stage + 1 >= 8 && stage + 1 <= 14) {
                MapLoader.load("/com/lannolor/fantasydefense/map" + (stage + 1) + ".m", 16);
            } else if (stage + 1 >= 15 && stage + 1 <= 21) {
                MapLoader.load("/com/lannolor/fantasydefense/map" + (stage + 1) + ".m", 17);
            } else {
                MapLoader.load("/com/lannolor/fantasydefense/theme3.m", -1);
                gold = 500;
            }
        } else if (gameMode == 1) {
            // Survival maps rotate on each start.
            if (survivalMapIndex == 1) {
                survivalMapIndex = 2;
            } else if (survivalMapIndex == 2) {
                survivalMapIndex = 3;
            } else {
                survivalMapIndex = 1;
            }
            // In survival, stage is the theme id.
            if (stage == 15) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + survivalMapIndex + ".m", 15);
            } else if (stage == 16) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + survivalMapIndex + ".m", 16);
            } else if (stage == 17) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + survivalMapIndex + ".m", 17);
            }
            levelClock.reset();
            gold = 400;
        }
        // The cursor starts mid-width, four rows from the bottom, or at row 0.
        cursorX = mapWidth / 2;
        cursorY = mapHeight - 4;
        if (cursorY < 0) {
            cursorY = 0;
        }
        // The camera is centred on the cursor's column at y 52, and updateLandscape eases it from
        // there.
        cameraX = -(cursorX * 28) + GameView.centerX - 14;
        cameraY = 52;
        // Cleared before the calls below. If addGoldLandscape runs during them, it stores its amount here,
        // and the campaign then opens popup 356 showing that amount.
        addedGold = 0;
        if (gameMode == 0) {
            stageSelect.applyPendingReward();
        }
        // The session and the view are told that a battle begins.
        Session.getInstance().beginBattle();
        view.onBattleStart();
        if (gameMode == 1) {
            if (Tower2.upgrades == null) {
                Tower2.upgrades = GameCore.getInstance().getElixirs();
            }
            boolean any = false;
            for (int i = 0; i < 11; i++) {
                if (Tower2.upgrades[i].isUnlocked()) {
                    any = true;
                }
            }
            // In survival, owning any of upgrades 0..10 opens popup 339 over the summary. Its
            // answer sets campaignLevel.
            if (any) {
                overlayOpen = true;
                hasPopup = true;
                pendingCode = 339;
                layoutPopup();
            }
            return;
        }
        if (addedGold > 0) {
            overlayOpen = true;
            hasPopup = true;
            pendingCode = 356;
            if (!tutorial.isActive()) {
                tutorial.show();
            }
            layoutPopup();
        }
    }

    /**
     * Also stores the amount for popup 356.
     */
    public static void addGoldLandscape(int amount) {
        gold += amount;
        addedGold = amount;
    }

    public static void setGoldLandscape(int value) {
        gold = value;
    }

    /**
     * True after closeSummary's real close.
     */
    public final boolean isExiting() {
        return exiting;
    }

    /**
     * True while no tower is being placed and no result exists.
     */
    public final boolean isIdleLandscape() {
        if (!placing && !victory && !defeat) {
            return true;
        }
        return false;
    }

    /**
     * Draws the header with the caller's box inside, starting at the left arrow.
     */
    public final void paintHeader(Graphics graphics, MessageBox box) {
        paintHeader(graphics);
        box.setPosition(leftGearX(), GameView.screenHeight / 50 + gearSprite.getHeight());
        box.paint(graphics);
    }

    /**
     * Sizes the box to span both arrows and the height down to gearY(). Call it before paintHeader
     * with a box.
     */
    public final void layoutHeaderBox(MessageBox box) {
        box.setSize(rightGearX() - leftGearX() + gearSmall.getWidth(), gearY() - GameView.screenHeight / 50 - gearSprite.getHeight());
    }
}
