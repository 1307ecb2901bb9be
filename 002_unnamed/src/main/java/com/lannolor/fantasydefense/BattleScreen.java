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
import unnamed.LevelInfo;
import unnamed.MapLoader;
import unnamed.MarkerManager;
import unnamed.MessageBox;
import unnamed.PathFinder;
import unnamed.PlayerProfile;
import unnamed.ProgressStore;
import unnamed.SaveSlots;
import unnamed.SessionManager;
import unnamed.ShotPool;
import unnamed.SurvivalClock;
import unnamed.TileMap;
import unnamed.Tower;
import unnamed.Tower2;
import unnamed.TowerManager;

/**
 * One battle stage: map, cursor, build and upgrade menus, HUD and the results screen. Nearly all
 * state is static, so only one stage runs at a time and startStage must reset it before each
 * stage.
 */
public final class BattleScreen implements Screen {
    public static TileMap tileMap = new TileMap();

    private static PathFinder pathFinder = new PathFinder();

    public static EnemyList waveManager = new EnemyList();

    public static TowerManager towerManager = new TowerManager();

    public static MarkerManager markerManager = new MarkerManager();

    public static EffectPool effectPool = new EffectPool();

    public static ShotPool shotPool = new ShotPool();

    private static SurvivalClock survivalClock = new SurvivalClock();

    public static Tower stageStats = new Tower();

    public static Sprite gridTile;

    public static Sprite playerCursor;

    public static Sprite towerOverlay;

    public static Sprite pipSprite;

    public static Sprite towerIcon0;

    public static Sprite towerIcon1;

    public static Sprite towerIcon2;

    public static Sprite towerIcon3;

    public static Sprite towerIcon4;

    public static Sprite towerIcon5;

    public static Sprite lockSprite;

    public static Sprite extraSprite1;

    public static Sprite extraSprite2;

    public static Sprite extraSprite3;

    public static Sprite extraSprite4;

    public static Sprite extraSprite5;

    public static Sprite extraSprite6;

    public static Sprite extraSprite7;

    public static Sprite extraSprite8;

    public static Sprite extraSprite9;

    public static Sprite extraSprite10;

    public static Sprite themeDecor;

    public static Sprite themeDecorAlt;

    public static Sprite extraSprite11;

    public static Sprite extraSprite12;

    public static Sprite extraSprite13;

    public static Sprite extraSprite14;

    public static Sprite extraSprite15;

    public static Sprite extraSprite16;

    public static Sprite bottomPanel;

    public static Sprite badgeSprite;

    public static Sprite buttonSprite;

    public static Sprite statIcons;

    public static Sprite warningSprite;

    public static Sprite infoIcon;

    public static Image waveProgressImage;

    public static Sprite sideIcon;

    public static Sprite bossIcons;

    public static Sprite waveIcons;

    public static Sprite topPanel;

    public static Sprite topIcons;

    public static Sprite backdrop;

    public static Sprite topPlate;

    public static Sprite topArrow;

    public static Sprite counterBadge;

    public static Sprite counterIcon;

    public static Sprite tagSprite;

    public static Image gaugeImage;

    public static Sprite slotSprite;

    public static Sprite bottomBarCenter;

    public static Sprite infoCard;

    public static Sprite waveButton;

    public static Sprite statRowIcon;

    public static Sprite optionButton;

    public static Sprite extraSprite17;

    public static Sprite extraSprite18;

    public static Sprite extraSprite19;

    public static Sprite extraSprite20;

    public static Sprite extraSprite21;

    public static Sprite extraSprite22;

    public static Sprite winBanner;

    public static Sprite loseBanner;

    public static Sprite confirmIcon;

    public static Sprite themeScenery;

    public static Sprite themeEdge;

    public static Sprite extraSprite23;

    public static Sprite extraSprite24;

    public static Sprite extraSprite25;

    public static Sprite extraSprite26;

    public static Sprite extraSprite27;

    public static Sprite extraSprite28;

    public static Sprite extraSprite29;

    public static Sprite extraSprite30;

    public static Sprite extraSprite31;

    public static Sprite extraSprite32;

    public static Sprite extraSprite33;

    public static Sprite extraSprite34;

    public static Sprite extraSprite35;

    public static Sprite[] towerFrames = new Sprite[11];

    private static InfoPanel infoPanel;

    private MessageBox descriptionBox;
    private MessageBox popupBox;

    private static int tickCount;

    private static int elapsedTime;

    private static boolean paused;

    private static int stageIndex;

    public static int gameMode;

    public static int difficulty;
    private int survivalMap;

    private int selectedPack;
    public static boolean actionMode = false;

    public static boolean buildMode = false;

    public static boolean upgradeMode = false;

    public static boolean stageOver = false;

    public static boolean placingTower = false;

    private static boolean tutorialLock = false;

    private static int previewRange;

    private static int previewSplash;

    public static boolean hudVisible = false;

    public static boolean continueChosen = false;

    public static boolean popupShown = false;

    private static boolean restoreFlag = false;

    public static int screenState;

    private static int lossCount = 0;

    private static boolean transitioning;

    public static boolean campaignMode = false;

    private Host host;

    private GameScreen sceneHost;

    public static int gold;

    private static int bonusAmount;

    public static int themeIndex;

    public static int mapOffsetX;

    public static int mapOffsetY;

    private static int cursorCol;

    private static int cursorRow;

    public static int mapWidth;

    public static int mapHeight;

    private static int flashTimer = 0;

    private static int repeatCounter;

    private int visibleRowStart;

    private int visibleRowEnd;

    private int visibleColStart;

    private int visibleColEnd;

    public static int topCount;

    public static int bottomCount;

    public static int leftCount;

    public static int rightCount;

    private InputHandler inputHandler;

    private DefenseScreen menuHandler;

    private int buildSlot = 20;

    private Tower2 activeTower;

    private static Tower2 previewTower;

    private static int pendingState;

    private static int infoY;

    private int selectedSlot = 0;

    private int upgradeOption = 0;

    private static boolean refreshPending = false;

    private int panelX = 0;

    private int rowHeight = 0;

    public static int kills;

    private static int towersPlaced;

    private static int finalScore;

    public static int scorePercent = 100;

    private static int crystalReward;

    private static int[] costBase = {4, 5, 7};

    private static int[] costMid = {5, 7, 10};

    private static int[] costHigh = {6, 9, 13};

    private static int[] costLow = {1, 2, 3};

    private static int[] rewardOnLoss = {0, 0, 0};

    private static int rewardResult;

    private int iconHalfWidth;

    private int iconHalfHeight;

    public static boolean victory;

    public static boolean defeat;

    public static boolean pendingReturn;

    private static int roundTimer;

    private static int roundLength = 5;

    private int blinkFrame = 0;

    private int targetCameraX;

    private int targetCameraY;

    private int cameraSpeedDiv = 1;

    private int dragStartX;

    private int dragStartY;

    private int dragDx = 0;

    private int dragDy = 0;

    private boolean scrollPending = false;

    private static int loadedSpriteSet = 0;

    public BattleScreen(Host host, GameScreen sceneHost) {
        this.sceneHost = sceneHost;
        this.host = host;
    }

    /**
     * Soft key 1 opens popup 289, any other soft key opens 290. Outside the results screen, key 1
     * also sets level 2 on the tower store picked by selectedPack and tries to buy the upgrade for
     * the selected slot.
     */
    public final void onSoftKey(int key) {
        if (key == 1) {
            popupShown = true;
            screenState = 289;
            // This must run before the switch below: with state 289 and no stage over,
            // refreshInfoText is what recomputes selectedPack from the current price.
            this.refreshInfoText();
            if (!stageOver) {
                // selectedPack is always 0 to packs.length-1 after refreshInfoText; values above 3
                // change no store.
                switch (this.selectedPack) {
                    case 0:
                        GameCore.get().getTowerStores()[0].setLevel(2);
                        break;
                    case 1:
                        GameCore.get().getTowerStores()[1].setLevel(2);
                        break;
                    case 2:
                        GameCore.get().getTowerStores()[2].setLevel(2);
                        break;
                    case 3:
                        GameCore.get().getTowerStores()[3].setLevel(2);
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

    public final void setInputHandler(InputHandler inputHandler) {
        this.inputHandler = inputHandler;
    }

    public final void setMenuHandler(DefenseScreen menuHandler) {
        this.menuHandler = menuHandler;
    }

    /**
     * Throttles held cursor keys. keyAction 0 is a press, 1 a release and 2 a repeat. A true
     * result means the caller skips this move. A press moves once and arms 5 skipped repeats.
     * After that, every third repeat moves: repeats 1-5 skip, 6 moves, 7-8 skip, 9 moves. Every
     * call also stops the cursor flash.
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
            // A release never moves the cursor and disarms the repeat count.
            repeatCounter = 0;
            allowed = true;
        } else if (keyAction == 0) {
            repeatCounter = 5;
        }

        return allowed;
    }

    /**
     * Slots 3, 4 and 5 are locked towers tied to upgrades 1, 0 and 2, in that order. Returns false
     * for any other slot and for an upgrade already owned, so it only reports a purchase that was
     * attempted and succeeded.
     */
    private static boolean tryPurchase(int slot) {
        if (slot == 3 && !GameCore.get().getUpgrades()[1].isOwned()) {
            return GameCore.get().getUpgrades()[1].purchase(2);
        }
        if (slot == 4 && !GameCore.get().getUpgrades()[0].isOwned()) {
            return GameCore.get().getUpgrades()[0].purchase(2);
        }
        if (slot == 5 && !GameCore.get().getUpgrades()[2].isOwned()) {
            return GameCore.get().getUpgrades()[2].purchase(2);
        }
        return false;
    }

    /**
     * Leaves the results screen, with one detour. If a key reached the input handler while it was
     * showing (transitioning), the first call shows confirmation popup 298 instead and stores
     * returnFlag for the real exit.
     */
    private static void exitState(boolean returnFlag) {
        if (transitioning && screenState != 298) {
            transitioning = false;
            lossCount = 0;
            popupShown = true;
            screenState = 298;
            // This method is static and cannot call refreshInfoText, so paint does the refresh on
            // the next frame.
            refreshPending = true;
            restoreFlag = returnFlag;
            return;
        }
        // Real exit: the screen reports paused and pendingReturn to its host. A flag stored by the
        // detour above wins over a false returnFlag.
        stageOver = false;
        paused = true;
        pendingReturn = returnFlag;
        if (restoreFlag) {
            pendingReturn = true;
        }
        popupShown = false;
    }

    public static void setPendingState(int state) {
        pendingState = state;
    }

    /**
     * Key codes as this method uses them: 85, 86, 87 and 88 move the cursor up, right, down and
     * left, and 86/88 also step menu choices. 89 and 91 confirm, 90 goes back. Only keyAction 0
     * triggers menu actions; 1 and 2 only feed cursor repeat.
     */
    public final void onKey(int keyCode, int keyAction) {
        // While the input handler is showing, keys go only to it, except when a popup is open on
        // the results screen. Setting transitioning makes the next exitState ask for confirmation
        // first.
        if (this.inputHandler.isShowing() && (!popupShown || !stageOver)) {
            transitioning = true;
            if (keyAction == 0) {
                this.inputHandler.handleKey(keyCode);
            }
            return;
        }
        // State 296 is set just before a save or purchase call, and every key is ignored while it
        // is set.
        if (screenState == 296) {
            return;
        }
        if (keyAction == 0) {
            if (keyCode != 91 && keyCode != 89) {
                if (keyCode == 90) {
                    // Back on the results screen: 356 cannot be dismissed, 367 steps back to 297,
                    // and 339 chooses to play without campaign upgrades.
                    if (stageOver) {
                        if (screenState == 356) {
                            return;
                        }
                        if (screenState == 367) {
                            screenState = 297;
                            this.refreshInfoText();
                            return;
                        }
                        if (screenState == 339) {
                            popupShown = false;
                            stageOver = false;
                            campaignMode = false;
                            screenState = 0;
                            return;
                        }
                        // Survival mode always asks through popup 298 before leaving. The second
                        // back press, already on 298, exits. restoreFlag records whether a popup
                        // was open when the question came up.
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
                        // Back leaves the results screen except from the purchase popups (289,
                        // 290) and the input-handler popups (360-362).
                        if (screenState != 290 && screenState != 289 && screenState != 361 && screenState != 362
                                && screenState != 360) {
                            exitState(!popupShown);
                        }
                    } else if (popupShown) {
                        if (screenState != 290 && screenState != 289) {
                            popupShown = false;
                        }
                    } else if (!buildMode && !upgradeMode) {
                        // Back while placing returns to the build menu. Back with no menu open
                        // does nothing.
                        if (placingTower) {
                            placingTower = false;
                            buildMode = true;
                        }
                    } else {
                        actionMode = false;
                        buildMode = false;
                        upgradeMode = false;
                    }
                }
            } else {
                if (stageOver) {
                    // Campaign defeat: every third recorded loss (lossCount from update) shows
                    // popup 298 before leaving. Other losses leave at once.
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
                        // First confirm on the results screen with no popup: a queued 360-362
                        // popup is shown through the input handler, otherwise the score popup 297.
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
                if (popupShown) {
                    switch (screenState) {
                        // Popup state machine for confirm. Most states double as indexes into
                        // Engine.texts through refreshInfoText.
                        case 275:
                            // No break after this if: a successful purchase falls through into the
                            // close branch below. A failed one moves on to offer a pack (276).
                            if (!tryPurchase(this.selectedSlot)) {
                                screenState = 276;
                                this.refreshInfoText();
                                return;
                            }
                        case 334:
                        case 335:
                            popupShown = false;
                            break;
                        // Purchase chain: 275 (buy the locked tower) -> 276 (pack offer) -> 366
                        // (price confirmation) -> 296 (store call).
                        case 276:
                            screenState = 366;
                            this.refreshInfoText();
                            return;
                        case 289:
                        case 290:
                            if (stageOver) {
                                exitState(false);
                                return;
                            }
                            popupShown = false;
                            return;
                        // Score chain: 297 -> 367 -> 296 (score submitted).
                        case 297:
                            screenState = 367;
                            this.refreshInfoText();
                            return;
                        case 298:
                            continueChosen = true;
                            exitState(false);
                            return;
                        // Confirm on 339 plays with campaign upgrades. Back on the same popup
                        // clears campaignMode.
                        case 339:
                            popupShown = false;
                            stageOver = false;
                            campaignMode = true;
                            screenState = 0;
                            return;
                        case 356:
                            popupShown = false;
                            stageOver = false;
                            screenState = 0;
                            // Closes the input handler only when it is not showing; otherwise the
                            // popup just closes.
                            if (!this.inputHandler.isShowing()) {
                                this.inputHandler.close();
                                return;
                            }
                            break;
                        case 360:
                        case 361:
                        case 362:
                            popupShown = true;
                            screenState = 297;
                            this.refreshInfoText();
                            this.inputHandler.close();
                            return;
                        // State 296 goes up first so no key can fire a second store call while
                        // this one runs.
                        case 366: {
                            screenState = 296;
                            this.refreshInfoText();
                            LevelInfo[] levels;
                            if ((levels = this.sceneHost.getLevels()) != null && levels.length > 0) {
                                // The chosen pack's level name must parse as an int and be a valid
                                // index into the same levels array. Otherwise parseInt throws or
                                // the lookup below goes out of bounds.
                                int level = Integer.parseInt(this.sceneHost.getLevels()[this.selectedPack].getName());
                                this.sceneHost.getPlayerStats().assignLevel(levels[level].getName(),
                                        this.sceneHost.getPlayerStats().getSelectedSlot());
                                // All four packs call the same save-slot select. A selectedPack
                                // outside 0-3 assigns the level without selecting a slot.
                                switch (this.selectedPack) {
                                    case 0:
                                        SaveSlots.select(2, level);
                                        return;
                                    case 1:
                                        SaveSlots.select(2, level);
                                        return;
                                    case 2:
                                        SaveSlots.select(2, level);
                                        return;
                                    case 3:
                                        SaveSlots.select(2, level);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return;
                        }
                        case 367: {
                            screenState = 296;
                            this.refreshInfoText();
                            int score = finalScore;
                            // Campaign scores are assigned with category 1, survival scores with
                            // category 2.
                            if (gameMode == 0) {
                                this.sceneHost.getPlayerStats().assignSlot(score, 1,
                                        this.sceneHost.getPlayerStats().getSelectedSlot());
                                break;
                            }
                            this.sceneHost.getPlayerStats().assignSlot(score, 2,
                                    this.sceneHost.getPlayerStats().getSelectedSlot());
                            return;
                        }
                        default:
                            break;
                    }
                    // While a popup is open, confirm never reaches the map actions below.
                    return;
                }
                if (placingTower) {
                    // Tower ids are 20 + slot, so slots 0-5 map to ids 20-25.
                    this.buildSlot = 20 + this.selectedSlot;
                    // The tower is placed at the cursor. A refused spot flashes the cursor for 5
                    // frames and stays in placing mode.
                    if (pathFinder.placeTower(cursorCol, cursorRow, this.buildSlot, campaignMode)) {
                        placingTower = false;
                        actionMode = false;
                        ++towersPlaced;
                    } else {
                        flashTimer = 5;
                    }
                } else if (!PathFinder.isBuildable(cursorCol, cursorRow) && !buildMode) {
                    this.activeTower = pathFinder.findTower(cursorCol, cursorRow);
                    if (this.activeTower == null) {
                        flashTimer = 5;
                    } else if (!victory && !defeat) {
                        if (!buildMode && !upgradeMode) {
                            upgradeMode = true;
                            actionMode = true;
                            this.upgradeOption = 0;
                        } else if (upgradeMode) {
                            if (this.upgradeOption == 0) {
                                if (this.activeTower.upgrade()) {
                                    upgradeMode = false;
                                    actionMode = false;
                                } else {
                                    popupShown = true;
                                    // A refused upgrade shows 335 at level 3 or more and 334 below
                                    // it.
                                    if (this.activeTower.level >= 3) {
                                        screenState = 335;
                                    } else {
                                        screenState = 334;
                                    }
                                    this.refreshInfoText();
                                }
                            } else {
                                pathFinder.sellTower(cursorCol, cursorRow);
                                upgradeMode = false;
                                actionMode = false;
                            }
                        }
                    }
                } else if (buildMode) {
                    this.buildSlot = 20 + this.selectedSlot;
                    // The previewed tower becomes activeTower and is painted and moved while
                    // placing. Its range and splash are kept so paintMap can draw them.
                    this.activeTower = pathFinder.previewTower(cursorCol, cursorRow, this.buildSlot, true);
                    if (pathFinder.canPreview(cursorCol, cursorRow, this.buildSlot, true)) {
                        // Locked towers (ids 23, 24, 25 tied to upgrades 1, 0, 2) open purchase
                        // popup 275 instead of entering placement.
                        if (this.buildSlot == 24 && !GameCore.get().getUpgrades()[0].isOwned()
                                || this.buildSlot == 23 && !GameCore.get().getUpgrades()[1].isOwned()
                                || this.buildSlot == 25 && !GameCore.get().getUpgrades()[2].isOwned()) {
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
                    this.selectedSlot = 1;
                    actionMode = true;
                    buildMode = true;
                }
            }
        }

        // In the build menu, right and left cycle through slots 0-5 and wrap: 5 -> 0 and 0 -> 5.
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

        // The upgrade menu has only options 0 (upgrade) and 1 (sell), clamped without wrap.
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

        if (popupShown && keyAction == 0) {
            this.popupBox.handleKey(keyCode);
        }

        // With a menu open the keys above only change choices. The cursor moves only with no menu
        // open or while placing.
        if (actionMode && !placingTower) {
            return;
        }

        // The cursor stays inside columns 0 to mapWidth-1 and rows stageStats.row to mapHeight-1.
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

        // The tower being placed follows the cursor on every key.
        if (placingTower) {
            this.activeTower.setGridPosition(cursorCol, cursorRow);
        }
    }

    /**
     * Cell (col,row) is drawn at x = col*40 - row*18 + mapOffsetX, y = row*36 + mapOffsetY. Each
     * row is shifted 18 px left of the one above. Only cells that can fall on screen are drawn.
     */
    private void paintMap(Graphics graphics) {
        // First visible row. For example, mapOffsetY = -100 gives row 2, and a positive offset
        // clamps to 0.
        this.visibleRowStart = -mapOffsetY / 36;
        if (this.visibleRowStart < 0) {
            this.visibleRowStart = 0;
        }

        this.visibleRowEnd = (-mapOffsetY + GameScreen.screenHeight) / 36 + 1;
        if (this.visibleRowEnd > mapHeight) {
            this.visibleRowEnd = mapHeight;
        }

        for (int row = this.visibleRowStart; row < this.visibleRowEnd; ++row) {
            // Inverse of the x formula per row, with one column of margin each side. For example,
            // mapOffsetX = -100 on row 5 gives (100 + 90) / 40 - 1 = 3.
            this.visibleColStart = (-mapOffsetX + row * 18) / 40 - 1;
            if (this.visibleColStart < 0) {
                this.visibleColStart = 0;
            }

            this.visibleColEnd = (-mapOffsetX + row * 18 + GameScreen.screenWidth) / 40 + 1;
            if (this.visibleColEnd > mapWidth) {
                this.visibleColEnd = mapWidth;
            }

            for (int col = this.visibleColStart; col < this.visibleColEnd; ++col) {
                gridTile.setPosition(col * 40 - row * 18 + mapOffsetX, row * 36 + mapOffsetY);
                // Base tiles alternate frames 0 and 1 by the parity of col + row, giving a
                // checkerboard.
                gridTile.setFrame((col + row) % 2);
                gridTile.paint(graphics);
                // A tile value of 0 or more is the overlay frame to draw. Negative values draw no
                // overlay.
                if (tileMap.getTile(col, row) >= 0) {
                    towerOverlay.setPosition(col * 40 - row * 18 + mapOffsetX, row * 36 + mapOffsetY);
                    towerOverlay.setFrame(tileMap.getTile(col, row));
                    towerOverlay.paint(graphics);
                }
            }
        }

        playerCursor.setPosition(cursorCol * 40 - cursorRow * 18 + mapOffsetX, cursorRow * 36 + mapOffsetY);
        // flashTimer counts down one per painted frame, so a refused action shows cursor frame 1
        // for 5 frames.
        if (flashTimer <= 0) {
            playerCursor.setFrame(0);
        } else {
            playerCursor.setFrame(1);
            --flashTimer;
        }

        playerCursor.paint(graphics);
        // Range rings show for a tile value of -2, or while placing, using the stored preview
        // values.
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
                graphics.setColor(GameScreen.colorSplash);
                // Ellipse centred 29 px right of and 18 px below the cell's top-left corner. Its
                // height is scaled by 36/40 to match row pitch against column pitch. For example,
                // range 40 draws an 80 x 72 ellipse.
                graphics.drawArc(cursorCol * 40 + 20 + 9 - cursorRow * 18 + mapOffsetX - range,
                        cursorRow * 36 + 18 + mapOffsetY - range * 36 / 40, range << 1, (range << 1) * 36 / 40, 0, 360);
            }

            if (splash > 0) {
                graphics.setColor(-16776961);
                graphics.drawArc(cursorCol * 40 + 20 + 9 - cursorRow * 18 + mapOffsetX - splash,
                        cursorRow * 36 + 18 + mapOffsetY - splash * 36 / 40, splash << 1, (splash << 1) * 36 / 40, 0,
                        360);
            }
        }
    }

    /**
     * Draws the four stat gauges (damage, alt damage, range, speed) for previewTower, plus its
     * counter badge. The gauge image's upper half draws current stats and its lower half
     * next-level stats. Percentages are capped at 100 only.
     */
    private void paintStatsPanel(Graphics graphics, int x, int y, int width, int height, boolean upgrading) {
        // Gauge rows are spaced by a fifth of the height after 20 px of margin. For example,
        // height 120 gives rows 20 px apart.
        int rowStep = (height - 20) / 5;

        for (int row = 0; row < 4; ++row) {
            slotSprite.setPosition(x + 50 - (slotSprite.getWidth() - gaugeImage.getWidth()) / 2,
                    y + 5 + row * rowStep - (slotSprite.getHeight() - gaugeImage.getHeight() / 2) / 2);
            slotSprite.paint(graphics);
        }

        // Next-level bars are drawn first, so the current bars drawn later cover them and only the
        // gain stays visible.
        if (upgrading && previewTower.level < 3) {
            // next level's stats, drawn behind the current ones
            previewTower.level = previewTower.level + 1;
            // The level was raised just above only to compute these stats. It is lowered back
            // below before the current-level pass calls initStats again.
            previewTower.initStats(false);
            graphics.setColor(-256);
            int damagePercent;
            // Damage and alt damage are scaled against 50. For example, damage 20 -> 40%, and 70
            // -> capped at 100%.
            if ((damagePercent = previewTower.damage * 100 / 50) > 100) {
                damagePercent = 100;
            }
            // Copies the right-hand part of the lower half, so the bar ends flush with the image's
            // right edge.
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - damagePercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * damagePercent / 100,
                    gaugeImage.getHeight() / 2, 0, x + 50, y + 5 + rowStep * 0, 0);
            int altPercent;
            if ((altPercent = previewTower.altDamage * 100 / 50) > 100) {
                altPercent = 100;
            }
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - altPercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * altPercent / 100,
                    gaugeImage.getHeight() / 2, 0, x + 50, y + 5 + rowStep * 1, 0);
            int rangePercent;
            // Range is scaled against 120. For example, range 60 -> 50%.
            if ((rangePercent = previewTower.range * 100 / 120) > 100) {
                rangePercent = 100;
            }
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - rangePercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * rangePercent / 100,
                    gaugeImage.getHeight() / 2, 0, x + 50, y + 5 + rowStep * 2, 0);
            int speedPercent;
            // Speed falls as fireInterval grows: 36 is 0%. For example, fireInterval 9 -> 27 * 100
            // / 36 = 75%.
            if ((speedPercent = (36 - previewTower.fireInterval) * 100 / 36) > 100) {
                speedPercent = 100;
            }
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - speedPercent) / 100,
                    gaugeImage.getHeight() / 2, gaugeImage.getWidth() * speedPercent / 100,
                    gaugeImage.getHeight() / 2, 0, x + 50, y + 5 + rowStep * 3, 0);
            previewTower.level = previewTower.level - 1;
        }

        // In the build menu the preview is always the selected slot at level 1. The upgrade menu
        // sets slot and level beforehand instead.
        if (!upgrading) {
            this.buildSlot = 20 + this.selectedSlot;
            previewTower.slot = this.buildSlot;
            previewTower.level = 1;
        }

        previewTower.initStats(false);
        graphics.setColor(-16711936);
        int damagePercent;
        if ((damagePercent = previewTower.damage * 100 / 50) > 100) {
            damagePercent = 100;
        }
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * damagePercent / 100, gaugeImage.getHeight() / 2,
                0, x + 50, y + 5 + rowStep * 0, 0);
        int altPercent;
        if ((altPercent = previewTower.altDamage * 100 / 50) > 100) {
            altPercent = 100;
        }
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * altPercent / 100, gaugeImage.getHeight() / 2,
                0, x + 50, y + 5 + rowStep * 1, 0);
        int rangePercent;
        if ((rangePercent = previewTower.range * 100 / 120) > 100) {
            rangePercent = 100;
        }
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * rangePercent / 100, gaugeImage.getHeight() / 2,
                0, x + 50, y + 5 + rowStep * 2, 0);
        int speedPercent;
        if ((speedPercent = (36 - previewTower.fireInterval) * 100 / 36) > 100) {
            speedPercent = 100;
        }
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * speedPercent / 100, gaugeImage.getHeight() / 2,
                0, x + 50, y + 5 + rowStep * 3, 0);

        for (int row = 0; row < 4; ++row) {
            statRowIcon.setFrame(row);
            statRowIcon.setPosition(x + 20, y + row * rowStep);
            statRowIcon.paint(graphics);
        }

        counterBadge.setPosition(x + width - counterBadge.getWidth(), y);
        counterBadge.paint(graphics);
        counterIcon.setPosition(counterBadge.getX() + (counterBadge.getWidth() - counterIcon.getWidth()) / 2 + 1,
                counterBadge.getY() + (counterBadge.getHeight() - counterIcon.getHeight()) / 2 + 1);
        // Towers 22-25 have a counter icon, each with a small pixel nudge. Towers 20 and 21 show
        // none.
        switch (previewTower.slot) {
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
     * Text line of the info card. The upgrade menu shows the sell value (option 1), the next-level
     * cost below level 3, or just a label at level 3. The build menu shows the tower name and
     * either its cost or, when locked, its unlock price.
     */
    private void paintTowerInfo(Graphics graphics, boolean upgrading) {
        graphics.setColor(GameScreen.colorLabel);
        graphics.setFont(GameScreen.getFont());
        if (upgrading) {
            buttonSprite.setPosition(GameScreen.centerX + infoCard.getWidth() / 4 - buttonSprite.getWidth(),
                    infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - buttonSprite.getHeight()) / 2);
            buttonSprite.setFrame(2);
            if (this.upgradeOption == 1) {
                graphics.drawString(Engine.texts[179], GameScreen.centerX - infoCard.getWidth() * 7 / 18,
                        infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - GameScreen.fontHeight) / 2, 20);
                GameScreen.spriteFont.drawNumber(graphics, previewTower.getSellValue(),
                        GameScreen.centerX + infoCard.getWidth() / 3,
                        infoY + towerIcon0.getHeight() + 10 + infoCard.getHeight() / 2, 3);
                buttonSprite.paint(graphics);
                return;
            }
            if (previewTower.level < 3) {
                graphics.drawString(Engine.texts[178], GameScreen.centerX - infoCard.getWidth() * 7 / 18,
                        infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - GameScreen.fontHeight) / 2, 20);
                GameScreen.spriteFont.drawNumber(graphics, previewTower.getUpgradeCost(previewTower.level + 1),
                        GameScreen.centerX + infoCard.getWidth() / 3,
                        infoY + towerIcon0.getHeight() + 10 + infoCard.getHeight() / 2, 3);
                buttonSprite.paint(graphics);
                return;
            }
            graphics.drawString(Engine.texts[340], GameScreen.centerX - infoCard.getWidth() * 7 / 18,
                    infoY + towerIcon0.getHeight() + 10 + (infoCard.getHeight() - GameScreen.fontHeight) / 2, 20);
            return;
        }
        // Tower names sit at Engine.texts 166-171 for ids 20-25.
        graphics.drawString(Engine.texts[166 + previewTower.slot - 20], GameScreen.centerX - infoCard.getWidth() * 7 / 18,
                infoY + 10 + (infoCard.getHeight() - GameScreen.fontHeight) / 2, 20);
        // Locked slots show the unlock price of the matching upgrade, with the warning icon in
        // place of the coin button.
        if (this.selectedSlot == 3 && !GameCore.get().getUpgrades()[1].isOwned()
                || this.selectedSlot == 4 && !GameCore.get().getUpgrades()[0].isOwned()
                || this.selectedSlot == 5 && !GameCore.get().getUpgrades()[2].isOwned()) {
            warningSprite.setPosition(GameScreen.centerX + infoCard.getWidth() / 4 - warningSprite.getWidth(),
                    infoY + 10 + (infoCard.getHeight() - warningSprite.getHeight()) / 2);
            warningSprite.paint(graphics);
            switch (this.selectedSlot) {
                case 3:
                    GameScreen.spriteFont.drawNumber(graphics, GameCore.get().getUpgrades()[1].getCost(),
                            GameScreen.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2, 3);
                    return;
                case 4:
                    GameScreen.spriteFont.drawNumber(graphics, GameCore.get().getUpgrades()[0].getCost(),
                            GameScreen.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2, 3);
                    return;
                case 5:
                    GameScreen.spriteFont.drawNumber(graphics, GameCore.get().getUpgrades()[2].getCost(),
                            GameScreen.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2, 3);
                    break;
                default:
                    break;
            }
            return;
        }
        buttonSprite.setPosition(GameScreen.centerX + infoCard.getWidth() / 4 - buttonSprite.getWidth(),
                infoY + 10 + (infoCard.getHeight() - buttonSprite.getHeight()) / 2);
        buttonSprite.setFrame(2);
        buttonSprite.paint(graphics);
        GameScreen.spriteFont.drawNumber(graphics, previewTower.getUpgradeCost(previewTower.level),
                GameScreen.centerX + infoCard.getWidth() / 3, infoY + 10 + infoCard.getHeight() / 2, 3);
    }

    /**
     * Top bar: a shadow strip between the two arrows, the left arrow as is and the right arrow
     * rotated 180 degrees (transform 3), then the plate drawn once normally and once rotated below
     * it.
     */
    private void paintTopBar(Graphics graphics) {
        graphics.setColor(GameScreen.colorShadow);
        graphics.fillRect(GameScreen.centerX - (topPlate.getWidth() << 2) / 10 + (topArrow.getWidth() << 1) / 3,
                GameScreen.screenHeight / 50 + topPlate.getHeight() / 2,
                (topPlate.getWidth() << 3) / 10 - (topArrow.getWidth() << 2) / 3, topArrow.getHeight());
        topArrow.setTransform(0);
        topArrow.setPosition(leftArrowX(), GameScreen.screenHeight / 50 + 1);
        topArrow.paint(graphics);
        topArrow.setTransform(3);
        topArrow.setPosition(rightArrowX(), GameScreen.screenHeight / 50 + 1);
        topArrow.paint(graphics);
        topPlate.setTransform(0);
        topPlate.setPosition(GameScreen.centerX - topPlate.getWidth() / 2, GameScreen.screenHeight / 50);
        topPlate.paint(graphics);
        topPlate.setTransform(3);
        topPlate.setPosition(GameScreen.centerX - topPlate.getWidth() / 2, arrowY());
        topPlate.paint(graphics);
    }

    /**
     * These three positions are shared with paintWithPrompt and layoutPrompt, so prompts fit
     * exactly between the arrows.
     */
    private static int leftArrowX() {
        return GameScreen.centerX - (topPlate.getWidth() << 2) / 10 - topArrow.getWidth() / 3;
    }

    private static int rightArrowX() {
        return GameScreen.centerX + (topPlate.getWidth() << 2) / 10 - (topArrow.getWidth() << 1) / 3;
    }

    private static int arrowY() {
        return topArrow.getHeight() - topPlate.getHeight() * 3 / 10;
    }

    /**
     * Build menu: tower carousel over the confirm button, info card, then either the stats panel
     * or the open popup.
     */
    private void paintBuildMenu(Graphics graphics) {
        infoY = GameScreen.screenHeight / 50 + 1 + topPlate.getHeight() * 9 / 10 + towerIcon0.getHeight();
        this.paintTopBar(graphics);
        waveButton.setFrame(0);
        // Frame 1 marks a tower that cannot go here.
        if (!pathFinder.canPreview(cursorCol, cursorRow, this.buildSlot, true)) {
            waveButton.setFrame(1);
        }

        // Locked towers keep frame 0, because confirming them opens the purchase popup instead of
        // failing.
        if (this.buildSlot == 24 && !GameCore.get().getUpgrades()[0].isOwned()
                || this.buildSlot == 23 && !GameCore.get().getUpgrades()[1].isOwned()
                || this.buildSlot == 25 && !GameCore.get().getUpgrades()[2].isOwned()) {
            waveButton.setFrame(0);
        }

        waveButton.setPosition(GameScreen.screenWidth / 2 - waveButton.getWidth() / 2,
                infoY - waveButton.getHeight() * 10 / 11);
        waveButton.paint(graphics);
        // Icons sit 2 px higher than the card baseline. infoY is restored after the loop.
        infoY -= 2;

        // Shows the neighbours of the selected slot with wrap-around. For example, selectedSlot 0
        // draws slots -1, 0, 1 as icons 5, 0, 1. Each icon has its own pixel nudge.
        for (int slot = this.selectedSlot - 1; slot <= this.selectedSlot + 1; ++slot) {
            switch ((slot + 6) % 6) {
                case 0:
                    towerIcon0.setFrame(0);
                    towerIcon0.setTransform(0);
                    towerIcon0.setPosition(GameScreen.screenWidth / 2 - towerIcon0.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) - 8, infoY - towerIcon0.getHeight());
                    towerIcon0.paint(graphics);
                    break;
                case 1:
                    towerIcon1.setFrame(0);
                    towerIcon1.setTransform(0);
                    towerIcon1.setPosition(GameScreen.screenWidth / 2 - towerIcon1.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10), infoY - towerIcon1.getHeight() + 1);
                    towerIcon1.paint(graphics);
                    break;
                case 2:
                    towerIcon2.setFrame(0);
                    towerIcon2.setTransform(0);
                    towerIcon2.setPosition(GameScreen.screenWidth / 2 - towerIcon2.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) - 5, infoY - towerIcon2.getHeight());
                    towerIcon2.paint(graphics);
                    break;
                case 3:
                    towerIcon3.setFrame(0);
                    towerIcon3.setTransform(0);
                    towerIcon3.setPosition(GameScreen.screenWidth / 2 - towerIcon3.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) - 3,
                            infoY - towerIcon3.getHeight() + 7);
                    towerIcon3.paint(graphics);
                    // Lock marks on slots 3, 4 and 5 follow upgrades 1, 0 and 2, the same mapping
                    // as tryPurchase.
                    if (!GameCore.get().getUpgrades()[1].isOwned()) {
                        lockSprite.setPosition(GameScreen.screenWidth / 2 - towerIcon4.getWidth() / 2
                                + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) + lockSprite.getWidth() / 2,
                                infoY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 4:
                    towerIcon4.setFrame(0);
                    towerIcon4.setTransform(0);
                    towerIcon4.setPosition(GameScreen.screenWidth / 2 - towerIcon4.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10), infoY - towerIcon4.getHeight());
                    towerIcon4.paint(graphics);
                    if (!GameCore.get().getUpgrades()[0].isOwned()) {
                        lockSprite.setPosition(GameScreen.screenWidth / 2 - towerIcon4.getWidth() / 2
                                + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10) + lockSprite.getWidth() / 2,
                                infoY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 5:
                    towerIcon5.setFrame(0);
                    towerIcon5.setTransform(0);
                    towerIcon5.setPosition(GameScreen.screenWidth / 2 - towerIcon5.getWidth() / 2
                            + (slot - this.selectedSlot) * (towerIcon1.getWidth() + 10), infoY - towerIcon5.getHeight());
                    towerIcon5.paint(graphics);
                    if (!GameCore.get().getUpgrades()[2].isOwned()) {
                        lockSprite.setPosition(GameScreen.screenWidth / 2 - towerIcon4.getWidth() / 2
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
        infoCard.setPosition(GameScreen.centerX - infoCard.getWidth() / 2, infoY + 10);
        infoCard.paint(graphics);
        // With a popup open, the popup takes the stats panel's place.
        if (!popupShown) {
            this.paintStatsPanel(graphics, GameScreen.screenWidth / 2 - (towerIcon0.getWidth() << 1),
                    infoY + infoCard.getHeight() + 20, towerIcon0.getWidth() * 3 + 40, topArrow.getHeight() / 2, false);
            this.paintTowerInfo(graphics, false);
            return;
        }
        this.paintTowerInfo(graphics, false);
        this.paintInfoPanel(graphics);
    }

    /**
     * Upgrade menu for the tower under the cursor: upgrade and sell buttons, level pips, info card
     * and stats with the next-level preview.
     */
    private void paintUpgradeMenu(Graphics graphics) {
        infoY = GameScreen.screenHeight / 50 + 1 + topPlate.getHeight() * 7 / 10;
        this.paintTopBar(graphics);
        // Looked up again on every frame, so the menu always shows whatever tower stands under the
        // cursor.
        this.activeTower = pathFinder.findTower(cursorCol, cursorRow);
        // The upgrade button shows frame 0 only while the tower is below level 3 and the looked-up
        // cost fits in gold. Otherwise it shows frame 2.
        if (this.upgradeOption == 0) {
            optionButton.setFrame(2);
            if (this.activeTower.level < 3 && this.activeTower.getUpgradeCost(stageIndex + 1) <= gold) {
                optionButton.setFrame(0);
            }
        } else {
            optionButton.setFrame(1);
        }

        optionButton.setPosition(GameScreen.screenWidth / 2 - optionButton.getWidth() - 5, infoY);
        optionButton.paint(graphics);
        if (this.upgradeOption == 0) {
            optionButton.setFrame(1);
        } else {
            optionButton.setFrame(0);
        }

        optionButton.setPosition(GameScreen.screenWidth / 2 + 5, infoY);
        optionButton.paint(graphics);
        int level;
        if (this.activeTower != null) {
            level = this.activeTower.level;
        } else {
            level = 1;
        }

        // One pip per level, up to three: the first always, the second from level 2 and the third
        // at level 3.
        pipSprite.setFrame(0);
        pipSprite.setPosition(GameScreen.screenWidth / 2 - 5 - optionButton.getWidth() / 2 - pipSprite.getWidth() / 2,
                infoY + optionButton.getHeight() / 2 - pipSprite.getHeight() / 2);
        pipSprite.paint(graphics);
        if (level >= 2) {
            pipSprite.setPosition(GameScreen.screenWidth / 2 - 5 - optionButton.getWidth() / 2 - pipSprite.getWidth() / 2,
                    infoY + optionButton.getHeight() / 2);
            pipSprite.paint(graphics);
        }

        if (level == 3) {
            pipSprite.setPosition(GameScreen.screenWidth / 2 - 5 - optionButton.getWidth() / 2 - pipSprite.getWidth() / 2,
                    infoY + optionButton.getHeight() / 2 - pipSprite.getHeight());
            pipSprite.paint(graphics);
        }

        buttonSprite.setFrame(2);
        buttonSprite.setPosition(GameScreen.screenWidth / 2 + 5 + optionButton.getWidth() / 2 - buttonSprite.getWidth() / 2,
                infoY + optionButton.getHeight() / 2 - buttonSprite.getHeight() / 2);
        buttonSprite.paint(graphics);
        infoCard.setPosition(GameScreen.centerX - infoCard.getWidth() / 2, infoY + towerIcon0.getHeight() + 10);
        infoCard.paint(graphics);
        // previewTower mirrors the real tower so paintStatsPanel and paintTowerInfo show its
        // stats.
        previewTower.slot = this.activeTower.slot;
        previewTower.level = this.activeTower.level;
        if (!popupShown) {
            this.paintStatsPanel(graphics, GameScreen.screenWidth / 2 - (towerIcon0.getWidth() << 1),
                    infoY + towerIcon0.getHeight() + infoCard.getHeight() + 20, towerIcon0.getWidth() * 3 + 40,
                    topArrow.getHeight() / 2, true);
            this.paintTowerInfo(graphics, true);
            return;
        }
        this.paintTowerInfo(graphics, true);
        this.paintInfoPanel(graphics);
    }

    /**
     * Lays out and fills the popup boxes for the current screenState. For most states the text is
     * Engine.texts[screenState], with [X], [x] or [COST] filled in. Colours are reset at the end
     * for every state.
     */
    private void refreshInfoText() {
        infoY = GameScreen.screenHeight / 50 + 1 + topPlate.getHeight() * 9 / 10 + towerIcon0.getHeight();
        this.popupBox.setPosition(GameScreen.screenWidth / 2 - towerIcon0.getWidth() * 3 / 2,
                infoY + infoCard.getHeight() + 20);
        this.popupBox.setSize(towerIcon0.getWidth() * 3, topArrow.getHeight() / 4);
        // On the results screen the popup fills the info panel's inner area instead of sitting
        // under the info card.
        if (stageOver) {
            this.popupBox.setPosition(infoPanel.getX() + infoPanel.getPadX(), infoPanel.getY() + infoPanel.getPadY());
            this.popupBox.setSize(infoPanel.getWidth() - 2 * infoPanel.getPadX(),
                    infoPanel.getHeight() - 2 * infoPanel.getPadY());
        }
        // Pack offers: the price to cover is the locked tower's unlock price, or 0 for other
        // slots.
        if (screenState == 276 || screenState == 366 || screenState == 289 && !stageOver) {
            int slot;
            int price = (slot = this.selectedSlot) == 3 ? GameCore.get().getUpgrades()[1].getCost()
                    : slot == 4 ? GameCore.get().getUpgrades()[0].getCost()
                    : slot == 5 ? GameCore.get().getUpgrades()[2].getCost() : 0;
            int packAmount = 0;
            // smallest pack that covers the missing amount
            this.selectedPack = -1;
            ProgressStore[] packs = GameCore.get().getTowerStores();
            // Picks the first pack whose amount plus the current bonus reaches the price. For
            // example, price 10, bonus 3 and amounts 5, 10, 20 give pack 1 (3 + 10 = 13). The
            // stores must not be empty.
            for (int index = 0; index < packs.length; index++) {
                if (packs[index].getAmount() + ProgressStore.getBonus() >= price) {
                    packAmount = packs[index].getAmount();
                    this.selectedPack = index;
                    break;
                }
            }
            // When no pack covers the price, the last pack is offered.
            if (this.selectedPack == -1) {
                packAmount = packs[packs.length - 1].getAmount();
                this.selectedPack = packs.length - 1;
            }
            // The level list must have an entry for every pack index, since the price is looked up
            // by the chosen pack.
            String cost = this.sceneHost.getPlayerStats().getPrice(this.sceneHost.getLevels()[this.selectedPack].getName())
                    + " " + this.sceneHost.getPlayerStats().getCurrency();
            if (screenState == 276) {
                this.popupBox.setText(Engine.texts[screenState] + " "
                        + Engine.replace(Engine.texts[183], "[X]", "" + packAmount) + " "
                        + Engine.replace(Engine.texts[288], "[COST]", cost), null, 1, GameScreen.getFont(), null, 1);
            } else if (screenState == 289 && !stageOver) {
                this.popupBox.setPosition(GameScreen.screenWidth / 10, 0);
                this.popupBox.setSize((GameScreen.screenWidth << 3) / 10, GameScreen.screenHeight);
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[COST]", cost) + " "
                        + Engine.texts[287], null, 1, GameScreen.getFont(), null, 1);
            } else {
                this.popupBox.setPosition(GameScreen.screenWidth / 10, 0);
                this.popupBox.setSize((GameScreen.screenWidth << 3) / 10, GameScreen.screenHeight);
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[COST]", cost), null, 1,
                        GameScreen.getFont(), null, 1);
            }
        } else if (screenState != 297 && screenState != 367 && screenState != 289) {
            // 298 splits the panel: a confirmation icon on top, a description band from 4/10 of
            // the height, and the question from 2/3. The icon sprite loads on first use only.
            if (screenState == 298) {
                if (confirmIcon == null) {
                    confirmIcon = GameScreen.loadSprite(18);
                }
                this.descriptionBox.setPosition(infoPanel.getX() + infoPanel.getPadX(),
                        infoPanel.getY() + infoPanel.getPadY() + (infoPanel.getHeight() << 2) / 10);
                this.descriptionBox.setSize(infoPanel.getWidth() - 2 * infoPanel.getPadX(),
                        infoPanel.getHeight() / 4 - infoPanel.getPadY());
                this.popupBox.setPosition(infoPanel.getX() + infoPanel.getPadX(),
                        infoPanel.getY() + infoPanel.getPadY() + (infoPanel.getHeight() << 1) / 3);
                this.popupBox.setSize(infoPanel.getWidth() - 2 * infoPanel.getPadX(),
                        infoPanel.getHeight() / 3 - infoPanel.getPadY());
                this.descriptionBox.setText(Engine.texts[298], null, 1, GameScreen.getFont(), null, 1);
                this.popupBox.setText(Engine.texts[299], null, 1, GameScreen.getFont(), null, 1);
            } else if (screenState == 356) {
                // 356 reports the gold amount from the last addGold call.
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[x]", "" + bonusAmount), null, 1,
                        GameScreen.getFont(), null, 1);
            } else {
                if (screenState != 361 && screenState != 362 && screenState != 360) {
                    if (screenState == 290 || screenState == 296) {
                        this.popupBox.setPosition(GameScreen.screenWidth / 10, 0);
                        this.popupBox.setSize((GameScreen.screenWidth << 3) / 10, GameScreen.screenHeight);
                    }
                } else {
                    // 360-362 put the shared text 363 in the top third and the state text below
                    // it.
                    this.descriptionBox.setPosition(infoPanel.getX() + infoPanel.getPadX(),
                            infoPanel.getY() + infoPanel.getPadY());
                    this.descriptionBox.setSize(infoPanel.getWidth() - 2 * infoPanel.getPadX(),
                            infoPanel.getHeight() / 3 - infoPanel.getPadY());
                    this.descriptionBox.setText(Engine.texts[363], null, 1, GameScreen.getFont(), null, 1);
                    this.popupBox.setPosition(this.descriptionBox.getX(),
                            this.descriptionBox.getY() + this.descriptionBox.getHeight());
                    this.popupBox.setSize(this.descriptionBox.getWidth(),
                            infoPanel.getHeight() - this.descriptionBox.getHeight() - 2 * infoPanel.getPadY());
                }
                this.popupBox.setText(Engine.texts[screenState], null, 1, GameScreen.getFont(), null, 1);
            }
        } else {
            // 297, 367 and the results-screen 289 quote the default price instead of a pack price.
            String cost = this.sceneHost.getPlayerStats().getDefaultPrice() + " "
                    + this.sceneHost.getPlayerStats().getCurrency();
            if (screenState == 297) {
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[X]", "" + finalScore) + " "
                        + Engine.replace(Engine.texts[288], "[COST]", cost), null, 1, GameScreen.getFont(), null, 1);
            } else if (screenState == 289) {
                this.popupBox.setPosition(GameScreen.screenWidth / 10, 0);
                this.popupBox.setSize((GameScreen.screenWidth << 3) / 10, GameScreen.screenHeight);
                this.popupBox.setText(Engine.replace(Engine.texts[screenState], "[COST]", cost), null, 1,
                        GameScreen.getFont(), null, 1);
            } else {
                this.popupBox.setText(Engine.replace(Engine.texts[366], "[COST]", cost), null, 1,
                        GameScreen.getFont(), null, 1);
            }
        }
        this.descriptionBox.setColors(GameScreen.colorTitle, GameScreen.colorTitle);
        this.popupBox.setColors(GameScreen.colorLabel, GameScreen.colorLabel);
    }

    /**
     * Draws the open popup. 298 adds its icon and a divider under the description. The store
     * popups get a full-screen panel behind them with their own text colours.
     */
    private void paintInfoPanel(Graphics graphics) {
        if (screenState == 298) {
            confirmIcon.setFrame(0);
            confirmIcon.setPosition(infoPanel.getX() + infoPanel.getPadX() + infoPanel.getWidth() / 2
                    - confirmIcon.getWidth() / 2, infoPanel.getY() + infoPanel.getPadY());
            confirmIcon.paint(graphics);
            graphics.setColor(GameScreen.colorLine);
            graphics.drawLine(infoPanel.getX() + infoPanel.getPadX(),
                    this.descriptionBox.getY() + this.descriptionBox.getHeight(),
                    infoPanel.getX() + infoPanel.getWidth() - 2 * infoPanel.getPadX(),
                    this.descriptionBox.getY() + this.descriptionBox.getHeight());
        }

        if (screenState == 298 || screenState == 361 || screenState == 362 || screenState == 360) {
            this.descriptionBox.setPosition(this.descriptionBox.getX(), this.descriptionBox.getY());
            this.descriptionBox.paint(graphics);
        }

        if (screenState == 366 || screenState == 367 || screenState == 289 || screenState == 290 || screenState == 296) {
            GameScreen.drawPanel(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, -13219756, -15590883,
                    GameScreen.screenHeight, GameScreen.screenHeight, true);
            this.popupBox.setColors(-1, -1);
        }

        GameScreen.endFrame();
        this.popupBox.setPosition(this.popupBox.getX(), this.popupBox.getY());
        this.popupBox.paint(graphics);
    }

    /**
     * Crystal reward for one completion tier of a stage: 0, 1 or 2. Stages come in groups of 7:
     * stages 0-6 use index 0, 7-13 index 1 and 14-20 index 2. Unlike the end-of-stage sum in
     * update, this returns one tier's value only.
     */
    public static int getStageReward(int stage, int tier) {
        rewardResult = 0;

        // Each tier pays only while the stage's status is one it still rewards. Tier 0 needs
        // status 0, tier 1 status 0 or 3, tier 2 status 0, 3 or 2.
        if (tier == 0 && GameScreen.registry.getStatuses()[stage] == 0) {
            rewardResult = costBase[stage / 7];
        }

        if (tier == 1 && (GameScreen.registry.getStatuses()[stage] == 0
                || GameScreen.registry.getStatuses()[stage] == 3)) {
            rewardResult = costMid[stage / 7];
        }

        if (tier == 2 && (GameScreen.registry.getStatuses()[stage] == 0
                || GameScreen.registry.getStatuses()[stage] == 3 || GameScreen.registry.getStatuses()[stage] == 2)) {
            rewardResult = costHigh[stage / 7];
        }

        // A tier that pays nothing falls back to costLow. For example, stage 9, tier 1, status 1
        // gives costLow[1] = 2, while status 3 gives costMid[1] = 7.
        if (rewardResult == 0) {
            rewardResult += costLow[stage / 7];
        }

        return rewardResult;
    }

    /**
     * HUD drawn over the map: base health bar and upgrade icons at the top, a gold or bonus
     * counter or the full bottom panel at the bottom, off-screen counters on the edges, and the
     * win or lose banner.
     */
    private void paintBottomBar(Graphics graphics) {
        if (hudVisible || placingTower) {
            topPanel.setPosition(2, topIcons.getHeight() / 2);
            topPanel.paint(graphics);
            // Uses the image's lower half only while stageStats.hasTarget is set and frameCounter
            // % 16 is 12 to 15, so the bar blinks 4 frames out of 16.
            if (stageStats.hasTarget && (!stageStats.hasTarget
                    && (!this.inputHandler.isShowing() || this.inputHandler.getState() != 2)
                    || GameScreen.frameCounter % 16L >= 12L)) {
                // Bar width follows health. For example, health 30 of 120 draws a quarter of the
                // image.
                graphics.drawRegion(waveProgressImage, 0, waveProgressImage.getHeight() / 2,
                        waveProgressImage.getWidth() * stageStats.health / stageStats.maxHealth,
                        waveProgressImage.getHeight() / 2, 0, topPanel.getWidth() / 4 - 2,
                        topIcons.getHeight() / 2 + topPanel.getHeight() / 2 + 1, 0);
            } else {
                graphics.drawRegion(waveProgressImage, 0, 0,
                        waveProgressImage.getWidth() * stageStats.health / stageStats.maxHealth,
                        waveProgressImage.getHeight() / 2, 0, topPanel.getWidth() / 4 - 2,
                        topIcons.getHeight() / 2 + topPanel.getHeight() / 2 + 1, 0);
            }

            if (Tower2.upgrades == null) {
                Tower2.upgrades = GameCore.get().getPlayerUpgrades();
            }

            // Icons 0-3 light up when either of a pair of upgrades is unlocked, icons 4-7 for a
            // single upgrade each. All show frame 8 (unlit) outside campaignMode.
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

                topIcons.setPosition(waveProgressImage.getWidth() / 3 + (topIcons.getWidth() - 1) * icon, 1);
                topIcons.paint(graphics);
            }
        }

        // Without the full HUD, the bottom center shows gold, or the bonus when the selected slot
        // is locked.
        if (!hudVisible || placingTower) {
            bottomBarCenter.setPosition(GameScreen.centerX - bottomBarCenter.getWidth() / 2,
                    GameScreen.screenHeight - (bottomBarCenter.getHeight() << 3) / 7);
            bottomBarCenter.paint(graphics);
            if (this.selectedSlot == 3 && !GameCore.get().getUpgrades()[1].isOwned()
                    || this.selectedSlot == 4 && !GameCore.get().getUpgrades()[0].isOwned()
                    || this.selectedSlot == 5 && !GameCore.get().getUpgrades()[2].isOwned()) {
                warningSprite.setPosition(GameScreen.centerX - bottomBarCenter.getWidth() * 3 / 10,
                        GameScreen.screenHeight - bottomBarCenter.getHeight() * 9 / 14 - warningSprite.getHeight() / 2);
                warningSprite.paint(graphics);
                graphics.setColor(GameScreen.colorHud);
                GameScreen.spriteFont.drawNumber(graphics, ProgressStore.getBonus(),
                        GameScreen.centerX + bottomBarCenter.getWidth() * 15 / 100,
                        GameScreen.screenHeight - bottomBarCenter.getHeight() * 9 / 14, 3);
            } else {
                buttonSprite.setFrame(2);
                buttonSprite.setPosition(GameScreen.centerX - bottomBarCenter.getWidth() * 3 / 10,
                        GameScreen.screenHeight - bottomBarCenter.getHeight() * 9 / 14 - buttonSprite.getHeight() / 2);
                buttonSprite.paint(graphics);
                graphics.setColor(GameScreen.colorHud);
                GameScreen.spriteFont.drawNumber(graphics, gold,
                        GameScreen.centerX + bottomBarCenter.getWidth() * 15 / 100,
                        GameScreen.screenHeight - bottomBarCenter.getHeight() * 9 / 14, 3);
            }
        }

        if (hudVisible) {
            bottomPanel.setPosition(0, GameScreen.screenHeight - bottomPanel.getHeight());
            bottomPanel.paint(graphics);
            buttonSprite.setFrame(1);
            buttonSprite.setPosition(buttonSprite.getWidth() / 6,
                    GameScreen.screenHeight - (buttonSprite.getHeight() << 2) / 3);
            buttonSprite.paint(graphics);
            sideIcon.setPosition(GameScreen.screenWidth / 7,
                    GameScreen.screenHeight - sideIcon.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
            sideIcon.paint(graphics);
            // Only while waves remain after the current one. Survival shows the current wave
            // number with the button mirrored; campaign shows the waves left. For example,
            // waveSize 10 and waveIndex 3 show 6.
            if (EnemyList.waveSize - EnemyList.waveIndex - 1 > 0) {
                graphics.setColor(GameScreen.colorHud);
                if (gameMode == 1) {
                    GameScreen.spriteFont.drawNumber(graphics, EnemyList.waveIndex + 1,
                            GameScreen.screenWidth * 20 / 100, GameScreen.screenHeight - buttonSprite.getHeight() * 5 / 6, 3);
                    buttonSprite.setTransform(2);
                } else {
                    GameScreen.spriteFont.drawNumber(graphics, EnemyList.waveSize - EnemyList.waveIndex - 1,
                            GameScreen.screenWidth * 20 / 100, GameScreen.screenHeight - buttonSprite.getHeight() * 5 / 6, 3);
                    buttonSprite.setTransform(0);
                }

                buttonSprite.setFrame(0);
                buttonSprite.setPosition(GameScreen.screenWidth * 25 / 100,
                        GameScreen.screenHeight - (buttonSprite.getHeight() << 2) / 3);
                buttonSprite.paint(graphics);
            }

            // Preview starts at the next wave when one is queued, unless the current wave is the
            // last.
            int nextWave = EnemyList.waveIndex;
            if (waveManager.hasNextWave() && EnemyList.waveIndex != EnemyList.waveSize - 1) {
                ++nextWave;
            }

            // Shows up to two upcoming waves. Enemy types 7 and 8 map to boss frames 20 and 21.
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
                        waveIcons.setPosition(GameScreen.screenWidth * 37 / 100 + waveIcons.getWidth() * offset * 9 / 8,
                                GameScreen.screenHeight - waveIcons.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
                        waveIcons.paint(graphics);
                    }

                    // frames from 20 up are boss waves
                    if (iconFrame >= 20) {
                        // A boss only draws in the first position. It is centred further left when
                        // no waves follow it.
                        if (offset != 1) {
                            iconFrame -= 20;
                            bossIcons.setFrame(iconFrame);
                            if (EnemyList.waveSize - EnemyList.waveIndex - 1 > 0) {
                                bossIcons.setPosition(GameScreen.screenWidth * 37 / 100,
                                        GameScreen.screenHeight - waveIcons.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
                            } else {
                                bossIcons.setPosition(GameScreen.screenWidth / 2 - (bossIcons.getWidth() << 2) / 6,
                                        GameScreen.screenHeight - waveIcons.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
                            }
                            bossIcons.paint(graphics);
                        }
                        // The preview stops at a boss, so nothing after one is shown.
                        break;
                    }
                }
            }

            sideIcon.setPosition(GameScreen.screenWidth * 68 / 100,
                    GameScreen.screenHeight - sideIcon.getHeight() / 2 - buttonSprite.getHeight() * 5 / 6);
            sideIcon.paint(graphics);
            buttonSprite.setFrame(2);
            buttonSprite.setPosition(GameScreen.screenWidth * 72 / 100,
                    GameScreen.screenHeight - (buttonSprite.getHeight() << 2) / 3);
            buttonSprite.paint(graphics);
            graphics.setColor(GameScreen.colorHud);
            GameScreen.spriteFont.drawNumber(graphics, gold, GameScreen.screenWidth * 90 / 100,
                    GameScreen.screenHeight - buttonSprite.getHeight() * 5 / 6, 3);
            this.iconHalfWidth = badgeSprite.getWidth() / 2;
            this.iconHalfHeight = badgeSprite.getHeight() / 2 - 2;
            // Each counter badge is drawn only when its count is above 0. The badge's transform
            // flips it to face its edge.
            if (topCount > 0) {
                badgeSprite.setTransform(3);
                badgeSprite.setPosition(topPanel.getWidth() - badgeSprite.getWidth() / 4,
                        topPanel.getHeight() / 2 - badgeSprite.getHeight() / 2 + topIcons.getHeight() + 2);
                badgeSprite.paint(graphics);
                GameScreen.spriteFont.drawNumber(graphics, topCount,
                        topPanel.getWidth() - badgeSprite.getWidth() / 4 + this.iconHalfWidth,
                        topPanel.getHeight() / 2 + topIcons.getHeight() + badgeSprite.getHeight() / 10, 3);
            }

            if (bottomCount > 0) {
                badgeSprite.setTransform(0);
                badgeSprite.setPosition(GameScreen.centerX - badgeSprite.getWidth() / 2,
                        GameScreen.screenHeight - badgeSprite.getHeight() - bottomPanel.getHeight());
                badgeSprite.paint(graphics);
                GameScreen.spriteFont.drawNumber(graphics, bottomCount,
                        GameScreen.centerX - badgeSprite.getWidth() / 2 + this.iconHalfWidth,
                        GameScreen.screenHeight - badgeSprite.getHeight() - bottomPanel.getHeight() + this.iconHalfHeight, 3);
            }

            if (leftCount > 0) {
                badgeSprite.setTransform(0);
                badgeSprite.setPosition(0, (GameScreen.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2);
                badgeSprite.paint(graphics);
                GameScreen.spriteFont.drawNumber(graphics, leftCount, 0 + this.iconHalfWidth,
                        (GameScreen.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2 + this.iconHalfHeight, 3);
            }

            if (rightCount > 0) {
                badgeSprite.setTransform(2);
                badgeSprite.setPosition(GameScreen.screenWidth - badgeSprite.getWidth(),
                        (GameScreen.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2);
                badgeSprite.paint(graphics);
                GameScreen.spriteFont.drawNumber(graphics, rightCount,
                        GameScreen.screenWidth - badgeSprite.getWidth() + this.iconHalfWidth,
                        (GameScreen.screenHeight << 1) / 3 - badgeSprite.getHeight() / 2 + this.iconHalfHeight, 3);
            }
        }

        // Triangle wave between 0 and 10 with a period of 20 ticks, e.g. roundTimer 0 -> 10, 5 ->
        // 5, 10 -> 0, 15 -> 5.
        int bounce = Math.abs(roundTimer % 20 - 10);
        graphics.setFont(GameScreen.getFont());
        // Banners show during the 16 * roundLength ticks (80 at roundLength 5) that update counts
        // before opening the results screen.
        if (GameScreen.economy.getLives() <= 0 && roundTimer <= 16 * roundLength) {
            if (victory) {
                winBanner.setPosition(GameScreen.centerX - winBanner.getWidth() / 2,
                        GameScreen.centerY - bottomPanel.getHeight() / 2 - winBanner.getHeight() / 2 + bounce);
                winBanner.paint(graphics);
                graphics.drawString(Engine.texts[164], GameScreen.centerX, GameScreen.centerY - bottomPanel.getHeight() / 2
                        + winBanner.getHeight() / 5 + bounce - GameScreen.fontHeight / 2, 17);
            }

            if (defeat) {
                loseBanner.setPosition(GameScreen.centerX - loseBanner.getWidth() / 2,
                        GameScreen.centerY - bottomPanel.getHeight() / 2 - loseBanner.getHeight() / 2 + bounce);
                loseBanner.paint(graphics);
                graphics.drawString(Engine.texts[165], GameScreen.centerX, GameScreen.centerY - bottomPanel.getHeight() / 2
                        + (loseBanner.getHeight() << 1) / 15 + bounce - GameScreen.fontHeight / 2, 17);
            }
        }
    }

    /**
     * Paints either the results screen or the battlefield with the menus and HUD over it.
     */
    public final void paint(Graphics graphics) {
        // The full HUD shows only with no menu or popup open and the input handler either hidden
        // or in state 2 or later.
        if (!buildMode && !upgradeMode && !placingTower && (!actionMode || this.inputHandler.isShowing())
                && (!this.inputHandler.isShowing() || this.inputHandler.getState() >= 2) && !popupShown) {
            hudVisible = true;
        } else {
            hudVisible = false;
        }

        // Finishes a refresh that the static exitState could not do itself.
        if (refreshPending) {
            this.refreshInfoText();
            refreshPending = false;
        }

        if (stageOver) {
            backdrop.setPosition(0, 0);
            backdrop.paint(graphics);
            infoPanel.paint(graphics);
            int top = infoPanel.getY() - GameScreen.spriteFont.digitSprite.getHeight();
            // Screens 480 px tall or less start the results text at the top edge.
            if (GameScreen.screenHeight <= 480) {
                top = 0;
            }

            graphics.setFont(GameScreen.getFont());
            if (screenState == 361 || screenState == 362 || screenState == 360 || screenState == 356) {
                this.inputHandler.paintOverlay(graphics);
            }

            if (!popupShown) {
                graphics.setColor(GameScreen.colorLabel);
                if (gameMode == 1) {
                    this.sceneHost.getMessages().drawMessage(graphics, Engine.texts[273], GameScreen.centerX,
                            GameScreen.spriteFont.digitSprite.getHeight() + top, 17);
                    graphics.drawString(Engine.texts[274] + " " + (EnemyList.waveIndex + 1), GameScreen.centerX,
                            (GameScreen.spriteFont.digitSprite.getHeight() << 1) + 10 + top, 17);
                } else {
                    if (stageOver) {
                        if (victory) {
                            this.sceneHost.getMessages().drawMessage(graphics, Engine.texts[164], GameScreen.centerX,
                                    GameScreen.spriteFont.digitSprite.getHeight() + top, 17);
                        }

                        if (defeat) {
                            this.sceneHost.getMessages().drawMessage(graphics, Engine.texts[165], GameScreen.centerX,
                                    GameScreen.spriteFont.digitSprite.getHeight() + top, 17);
                        }
                    }

                    graphics.drawString(Engine.texts[271] + " " + (stageIndex + 1), GameScreen.centerX,
                            (GameScreen.spriteFont.digitSprite.getHeight() << 1) + 10 + top, 17);
                }

                // Results rows are one digit height plus 8 px tall. Rows 3 to 10 hold time, gold,
                // base health %, kills, towers placed, coins, crystal reward and final score, with
                // bands drawn behind rows 3, 5, 7, 9 and 10.
                this.panelX = infoPanel.getX() + infoPanel.getWidth() / 8;
                this.rowHeight = GameScreen.spriteFont.digitSprite.getHeight() + 8;
                graphics.setColor(GameScreen.colorLine);
                graphics.drawLine(this.panelX, this.rowHeight * 3 - 3 + top, this.panelX + infoPanel.getWidth() * 6 / 8,
                        this.rowHeight * 3 - 3 + top);
                graphics.setColor(GameScreen.colorBarBack);
                graphics.fillRect(this.panelX, this.rowHeight * 3 + top, infoPanel.getWidth() * 6 / 8, this.rowHeight);
                graphics.fillRect(this.panelX, this.rowHeight * 5 + top, infoPanel.getWidth() * 6 / 8, this.rowHeight);
                graphics.fillRect(this.panelX, this.rowHeight * 7 + top, infoPanel.getWidth() * 6 / 8, this.rowHeight);
                graphics.setColor(GameScreen.colorBarA);
                graphics.fillRect(this.panelX, this.rowHeight * 9 + top, infoPanel.getWidth() * 6 / 8, this.rowHeight - 1);
                graphics.setColor(GameScreen.colorBarB);
                graphics.fillRect(this.panelX, this.rowHeight * 10 + top, infoPanel.getWidth() * 6 / 8, this.rowHeight - 1);
                this.panelX = infoPanel.getX() + infoPanel.getWidth() / 8 + 5 + buttonSprite.getWidth() / 2 - 2;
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
                this.panelX = infoPanel.getX() + infoPanel.getWidth() * 7 / 8 - 5;
                // elapsedTime is in ms and is shown as m:ss, e.g. 125000 -> "2:05". Minutes are
                // not wrapped at 60.
                GameScreen.spriteFont.drawText(graphics, elapsedTime / 60000 + ":" + elapsedTime / 1000 % 60 / 10
                        + elapsedTime / 1000 % 10, this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + this.rowHeight * 3 + top, 24);
                GameScreen.spriteFont.drawNumber(graphics, gold, this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + (this.rowHeight << 2) + top, 24);
                GameScreen.spriteFont.drawText(graphics, stageStats.health * 100 / stageStats.maxHealth + "%", this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + this.rowHeight * 5 + top, 24);
                GameScreen.spriteFont.drawNumber(graphics, kills, this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + this.rowHeight * 6 + top, 24);
                GameScreen.spriteFont.drawNumber(graphics, towersPlaced, this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + this.rowHeight * 7 + top, 24);
                GameScreen.spriteFont.drawNumber(graphics, GameScreen.economy.coins, this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + (this.rowHeight << 3) + top, 24);
                GameScreen.numberFont.drawText(graphics, "+" + crystalReward, this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + this.rowHeight * 9 + top, 24);
                GameScreen.numberFont.drawNumber(graphics, finalScore, this.panelX,
                        (this.rowHeight - GameScreen.spriteFont.digitSprite.getHeight()) / 2 + this.rowHeight * 10 + top, 24);
                GameScreen.commandBar.setFrame(0);
                GameScreen.commandBar.setPosition(1, GameScreen.screenHeight - GameScreen.commandBar.getHeight() - 1);
                GameScreen.commandBar.paint(graphics);
                GameScreen.commandBar.setFrame(3);
                GameScreen.commandBar.setPosition(GameScreen.screenWidth - GameScreen.commandBar.getWidth(),
                        GameScreen.screenHeight - GameScreen.commandBar.getHeight());
                GameScreen.commandBar.paint(graphics);
                return;
            }
            this.paintInfoPanel(graphics);
            if (screenState != 290 && screenState != 289 && screenState != 361 && screenState != 362
                    && screenState != 360 && screenState != 356 && screenState != 296) {
                GameScreen.commandBar.setFrame(1);
                GameScreen.commandBar.setPosition(GameScreen.screenWidth - GameScreen.commandBar.getWidth(),
                        GameScreen.screenHeight - GameScreen.commandBar.getHeight());
                GameScreen.commandBar.paint(graphics);
            }
        } else {
            // Layer order matters: map, towers, path layer, enemies and base, then their
            // afterPaint hooks, shots and effects, then HUD and menus on top.
            this.paintMap(graphics);
            towerManager.paint(graphics);
            pathFinder.paint(graphics);
            waveManager.paint(graphics);
            stageStats.paint(graphics);
            pathFinder.afterPaint();
            waveManager.afterPaint();
            towerManager.afterPaint();
            markerManager.afterPaint();
            shotPool.paint(graphics);
            if (placingTower) {
                // tower being placed blinks
                if (this.blinkFrame < 4) {
                    this.activeTower.paint(graphics);
                }
                // blinkFrame runs 0-7 and the tower draws on 0-3: four frames on, four off.
                this.blinkFrame++;
                this.blinkFrame %= 8;
            }
            waveManager.paintTop();
            shotPool.paint(graphics);
            effectPool.paint(graphics);
            this.paintBottomBar(graphics);
            if (buildMode) {
                this.paintBuildMenu(graphics);
            } else if (upgradeMode) {
                this.paintUpgradeMenu(graphics);
            }
            if (hudVisible && !tutorialLock) {
                GameScreen.economy.paint(graphics);
            }
            // While the input handler shows, it is painted last over everything and the rest of
            // this method is skipped.
            if (this.inputHandler.isShowing()) {
                if (!this.inputHandler.isStarted()) {
                    // On its first frame, state 2 puts the cursor just right of the base and marks
                    // it as target. State 3 clears the target and places the cursor near the
                    // bottom middle.
                    if (this.inputHandler.getState() == 2) {
                        cursorCol = stageStats.col + 1;
                        cursorRow = stageStats.row;
                        stageStats.hasTarget = true;
                    } else if (this.inputHandler.getState() == 3) {
                        stageStats.hasTarget = false;
                        cursorCol = mapWidth / 2 - 1;
                        cursorRow = mapHeight - 4;
                    }
                    this.inputHandler.setStarted(true);
                }
                this.inputHandler.paint(graphics);
                return;
            }
            // Once the handler is no longer showing, closes any menus it left open. The started
            // flag makes this run one time only.
            if (!this.inputHandler.isStarted()) {
                this.inputHandler.setStarted(true);
                actionMode = false;
                tutorialLock = false;
                buildMode = false;
            }
        }
    }

    /**
     * Activating always applies. In state 2, a request to deactivate is ignored while a menu,
     * placement, popup or tutorial is open, or when the last key was 72.
     */
    public final void setActive(boolean active) {
        if (active || !actionMode || GameScreen.getState() != 2 || !buildMode && !upgradeMode && !placingTower
                && !popupShown && GameScreen.lastKey() != 72 && !tutorialLock) {
            actionMode = active;
        }
    }

    /**
     * Feeds the command back through the host as both key code and key action.
     */
    public final void sendCommand(int command) {
        this.host.dispatchKey(command, command);
    }

    public static int getTickCount() {
        return tickCount;
    }

    /**
     * One game tick: eases the camera toward the cursor, then advances the battle unless a menu is
     * open or the stage has ended.
     */
    public final void update() {
        if ((!actionMode || placingTower || tutorialLock) && !stageOver) {
            // Keeps the cursor cell horizontally centred; 20 is half a cell's width.
            this.targetCameraX = -(cursorCol * 40 - cursorRow * 18) + GameScreen.centerX - 20;
            // The cursor row sits at 2/3 of the screen height, or lower (about 4/5) on screens 320
            // px or shorter.
            if (GameScreen.screenHeight > 320) {
                this.targetCameraY = -(cursorRow * 36) + (GameScreen.screenHeight << 1) / 3 - 54;
            } else {
                this.targetCameraY = -(cursorRow * 36) + (GameScreen.screenHeight << 2) / 5 - 54 + 4;
            }

            // Vertical clamps: the camera never scrolls past 179 at the top, and the last row
            // stays above 4/5 of the bottom panel.
            if (this.targetCameraY > 179) {
                this.targetCameraY = 179;
            }

            if (this.targetCameraY < -36 * mapHeight - (bottomPanel.getHeight() << 2) / 5 + GameScreen.screenHeight - 1) {
                this.targetCameraY = -36 * mapHeight - (bottomPanel.getHeight() << 2) / 5 + GameScreen.screenHeight - 1;
            }

            // Horizontal clamps depend on the cursor row because each row is shifted 18 px.
            if (this.targetCameraX > cursorRow * 18) {
                this.targetCameraX = cursorRow * 18;
            }

            if (this.targetCameraX < cursorRow * 18 - 18 - mapWidth * 40 + GameScreen.screenWidth) {
                this.targetCameraX = cursorRow * 18 - 18 - mapWidth * 40 + GameScreen.screenWidth;
            }

            // Moves half the remaining distance per tick, at most 18 px vertically. For example,
            // 100 px away moves 18; 10 px away moves 5. Halving stops 1 px short, which the ±1
            // test below allows for.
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

            // Horizontal steps are capped at 20 px, or 10 px while vertical easing is still more
            // than 1 px off.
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

        // Battle logic runs only with no menu open, so opening a menu halts the battle.
        if (!actionMode && !stageOver) {
            if (gameMode == 1) {
                survivalClock.tick();
            }

            pathFinder.update();
            stageStats.update();
            waveManager.update();
            effectPool.update();
            // Victory is checked first and set only once. The win banner replaces the lose
            // banner's sprite.
            if (!victory && waveManager.isWaveComplete()) {
                victory = true;
                if (winBanner == null) {
                    GameScreen.releaseSprite(155);
                    loseBanner = null;
                    winBanner = GameScreen.loadSprite(154);
                }
            } else if (!defeat && stageStats.health <= 0) {
                // Each defeat is counted in lossCount, which onKey uses to ask before leaving on
                // every third loss.
                defeat = true;
                ++lossCount;
                if (loseBanner == null) {
                    GameScreen.releaseSprite(154);
                    winBanner = null;
                    loseBanner = GameScreen.loadSprite(155);
                }
            }

            // After the stage is decided and lives reach 0, roundTimer counts 16 * roundLength
            // ticks (80) before the results screen opens. The equality test makes this block run
            // only once.
            if (GameScreen.economy.getLives() <= 0 && (victory || defeat) && ++roundTimer == 16 * roundLength
                    && !stageOver) {
                stageOver = true;
                GameScreen.economy.start();
                if (gameMode == 0) {
                    // Campaign score example: health 80/100 -> 800, 30 kills -> 300, 2 coins ->
                    // 200, 5 towers -> 250.
                    finalScore = stageStats.health * 1000 / stageStats.maxHealth + kills * 10
                            + GameScreen.economy.coins * 100 + towersPlaced * 50;
                    // Gold bonus divisor is 4 - (themeIndex - 14). For example, themeIndex 15
                    // gives divisor 3, so 90 gold adds 150.
                    finalScore = finalScore + gold * 5 / (4 - (themeIndex + 1 - 15));
                    // Time bonus for finishing under 300 s. For example, 120 s adds 180 * 5 / 3 =
                    // 300.
                    finalScore = finalScore + Math.max(300 - elapsedTime / 1000, 0) * 5 / 3;
                    if (victory) {
                        finalScore += (stageIndex + 1) * 100;
                    }
                } else {
                    // Survival score example: wave index 12 -> 1200, 60000 ms -> 120, 4 towers ->
                    // 200, 100 gold -> 500.
                    finalScore = EnemyList.waveIndex * 100 + (elapsedTime << 1) / 1000 + towersPlaced * 50 + gold * 5;
                }

                // Difficulty multiplier set in startStage: 100, 120 or 150 percent. For example,
                // 1000 at difficulty 2 becomes 1500.
                finalScore = finalScore * scorePercent / 100;
                if (gameMode == 0) {
                    int reward;
                    // Unlike getStageReward, a win adds up every tier up to the played difficulty.
                    // For example, a stage with status 0 in the first group at difficulty 2 gives
                    // 4 + 5 + 6 = 15.
                    if (victory) {
                        rewardResult = 0;
                        if (difficulty >= 0 && GameScreen.registry.getStatuses()[stageIndex] == 0) {
                            rewardResult += costBase[stageIndex / 7];
                        }

                        if (difficulty > 0 && (GameScreen.registry.getStatuses()[stageIndex] == 0
                                || GameScreen.registry.getStatuses()[stageIndex] == 3)) {
                            rewardResult += costMid[stageIndex / 7];
                        }

                        if (difficulty >= 2 && (GameScreen.registry.getStatuses()[stageIndex] == 0
                                || GameScreen.registry.getStatuses()[stageIndex] == 3
                                || GameScreen.registry.getStatuses()[stageIndex] == 2)) {
                            rewardResult += costHigh[stageIndex / 7];
                        }

                        if (rewardResult == 0) {
                            rewardResult += costLow[stageIndex / 7];
                        }

                        reward = rewardResult;
                    } else {
                        // A loss pays rewardOnLoss, which is 0 for every group.
                        reward = rewardOnLoss[stageIndex / 7];
                    }
                    crystalReward = reward;
                } else if ((crystalReward = EnemyList.waveIndex / 10) > 5) {
                    crystalReward = 5;
                }

                ProgressStore.setBonus(crystalReward);
                if (gameMode == 0) {
                    this.sceneHost.getScoreboard().recordStage(stageIndex, finalScore);
                } else {
                    this.sceneHost.getScoreboard().recordEndless(finalScore);
                }

                if (victory) {
                    // Winning the seventh and the fourteenth stage claims achievements 0 and 1.
                    if (stageIndex == 6) {
                        GameCore.get().getAchievements()[0].claim();
                    } else if (stageIndex == 13) {
                        GameCore.get().getAchievements()[1].claim();
                    }

                    // The value stored for the stage falls with difficulty: 3, 2, then 1 for
                    // difficulty 2 and above.
                    if (difficulty == 0) {
                        GameScreen.registry.setStars(stageIndex, 3);
                    } else if (difficulty == 1) {
                        GameScreen.registry.setStars(stageIndex, 2);
                    } else {
                        GameScreen.registry.setStars(stageIndex, 1);
                    }
                }
            }

            // The economy ticks every 16th tick, and on every tick once the stage is decided.
            if (tickCount % 16 == 0 || victory || defeat) {
                GameScreen.economy.tick();
            }
            ++tickCount;
            // Each tick adds 62 ms, so 16 ticks count as 992 ms of shown time.
            elapsedTime += 62;
        }
    }

    /**
     * Touch release. Inside a menu it maps to the same codes onKey handles. Outside menus a tap
     * moves the cursor, and a tap on the cursor cell confirms.
     */
    public final void pointerReleased(int x, int y) {
        if (buildMode || upgradeMode || placingTower) {
            // A tap on a soft key acts as back (90).
            if (GameScreen.hitsSoftKey(x, y)) {
                this.onKey(90, 0);
                return;
            }
            if (!placingTower) {
                if (buildMode && !popupShown) {
                    // The confirm button confirms (89). A tap one button-width to its left or
                    // right steps the slot the same way keys 88 and 86 do.
                    if (y > waveButton.getY() && y < waveButton.getY() + waveButton.getHeight()) {
                        if (x > waveButton.getX() && x < waveButton.getX() + waveButton.getWidth()) {
                            this.onKey(89, 0);
                            return;
                        }
                        if (x > waveButton.getX() - waveButton.getWidth() && x < waveButton.getX()) {
                            this.selectedSlot--;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 5;
                                return;
                            }
                        } else if (x > waveButton.getX() + waveButton.getWidth()
                                && x < waveButton.getX() + 2 * waveButton.getWidth()) {
                            this.selectedSlot++;
                            if (this.selectedSlot > 5) {
                                this.selectedSlot = 0;
                                return;
                            }
                        }
                    }
                } else if (upgradeMode && y > optionButton.getY() && y < optionButton.getY() + optionButton.getHeight()) {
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
                // Menu taps never fall through to the map.
                return;
            }
        }

        if (popupShown) {
            this.popupBox.pointerReleased();
        }

        // A release that ends a drag of more than one cell on either axis is not a tap.
        if (this.scrollPending) {
            this.dragStartX = x;
            this.dragStartY = y;
            this.scrollPending = false;
            if (Math.abs(this.dragDx) > 1 || Math.abs(this.dragDy) > 1) {
                return;
            }
        }

        if (!buildMode && !upgradeMode && (!actionMode || placingTower) && !stageOver) {
            // Inverse of paintMap's projection. Cells outside the map, or above stageStats.row,
            // are ignored.
            int row = (y - mapOffsetY) / 36;
            int col;
            if ((col = (x - mapOffsetX + row * 18) / 40) < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
                col = -1;
                row = -1;
            }

            int[] cell = {col, row};
            if (cell[0] != -1 && cell[1] >= stageStats.row) {
                // A tap on the cell under the cursor confirms (91). Any other cell only moves the
                // cursor there.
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

        if (this.inputHandler.isShowing()) {
            this.inputHandler.pointerReleased(x, y);
        }
    }

    /**
     * Starts a possible drag from this point.
     */
    public final void pointerPressed(int x, int y) {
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

        if (this.inputHandler.isShowing()) {
            this.inputHandler.pointerPressed(x, y);
        }
    }

    /**
     * Each 36 px of vertical or 40 px of horizontal drag moves the cursor one cell. Vertical steps
     * also shift the anchor 18 px to follow the row slant.
     */
    public final void pointerDragged(int x, int y) {
        if (!buildMode && !upgradeMode && !actionMode) {
            // Free cursor: the cursor moves against the finger, as if dragging the map. Dragging
            // down moves up a row.
            while (y > this.dragStartY + 36) {
                this.dragStartY += 36;
                this.dragStartX -= 18;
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
            // While placing, the cursor and tower follow the finger instead.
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

            this.activeTower.setGridPosition(cursorCol, cursorRow);
        }

        if (popupShown) {
            this.popupBox.pointerDragged(x, y);
        }

        if (this.inputHandler.isShowing()) {
            this.inputHandler.pointerDragged(x, y);
        }
    }

    /**
     * Clears the four edge counters shown as badges in the HUD.
     */
    public static void resetCounters() {
        topCount = 0;
        bottomCount = 0;
        leftCount = 0;
        rightCount = 0;
    }

    /**
     * Per-stage reset. infoPanel must already exist, and stageStats must already be set up,
     * because the cursor row is read from it.
     */
    public static void resetState() {
        hudVisible = true;
        tickCount = 0;
        elapsedTime = 0;
        paused = false;
        kills = 0;
        towersPlaced = 0;
        roundTimer = 0;
        placingTower = false;
        buildMode = false;
        upgradeMode = false;
        cursorCol = 1;
        cursorRow = stageStats.row;
        previewTower = new Tower2(0, 0, 0, false);
        repeatCounter = 0;
        flashTimer = 0;
        resetCounters();
        PathFinder.reset();
        waveManager.reset();
        TowerManager.reset();
        MarkerManager.reset();
        ShotPool.reset();
        EffectPool.reset();
        GameScreen.economy.coins = 0;
        infoPanel.clearState();
        popupShown = false;
        screenState = 0;
    }

    /**
     * Releases the sprites of every theme except mode's, and clears the theme sprite fields when
     * mode is 0 or differs from the loaded set. Sprites listed in two sets are released whenever
     * either set is unloaded; loadAssets loads them again right after.
     */
    public static void unloadAssets(int mode) {
        if (mode != 15) {
            GameScreen.releaseSprite(191);
            GameScreen.releaseSprite(158);
            GameScreen.releaseSprite(144);
            GameScreen.releaseSprite(211);
            GameScreen.releaseSprite(166);
            GameScreen.releaseSprite(197);
            GameScreen.releaseSprite(214);
            GameScreen.releaseSprite(201);
            GameScreen.releaseSprite(185);
            GameScreen.releaseSprite(232);
            GameScreen.releaseSprite(239);
            GameScreen.releaseSprite(236);
            GameScreen.releaseSprite(238);
            GameScreen.releaseSprite(246);
            GameScreen.releaseSprite(248);
            GameScreen.releaseSprite(252);
        }

        if (mode != 16) {
            GameScreen.releaseSprite(193);
            GameScreen.releaseSprite(160);
            GameScreen.releaseSprite(143);
            GameScreen.releaseSprite(210);
            GameScreen.releaseSprite(169);
            GameScreen.releaseSprite(190);
            GameScreen.releaseSprite(203);
            GameScreen.releaseSprite(195);
            GameScreen.releaseSprite(196);
            GameScreen.releaseSprite(235);
            GameScreen.releaseSprite(204);
            GameScreen.releaseSprite(236);
            GameScreen.releaseSprite(238);
            GameScreen.releaseSprite(246);
            GameScreen.releaseSprite(248);
            GameScreen.releaseSprite(254);
        }

        if (mode != 17) {
            GameScreen.releaseSprite(192);
            GameScreen.releaseSprite(159);
            GameScreen.releaseSprite(145);
            GameScreen.releaseSprite(209);
            GameScreen.releaseSprite(164);
            GameScreen.releaseSprite(206);
            GameScreen.releaseSprite(219);
            GameScreen.releaseSprite(225);
            GameScreen.releaseSprite(179);
            GameScreen.releaseSprite(233);
            GameScreen.releaseSprite(217);
            GameScreen.releaseSprite(231);
            GameScreen.releaseSprite(243);
            GameScreen.releaseSprite(241);
            GameScreen.releaseSprite(247);
            GameScreen.releaseSprite(253);
        }

        // The old set is still recorded in loadedSpriteSet here, so switching themes clears the
        // fields before the new sprites are loaded.
        if (mode == 0 || loadedSpriteSet != mode) {
            gridTile = null;
            towerOverlay = null;
            themeScenery = null;
            themeEdge = null;
            themeDecor = null;
            for (int index = 0; index < 11; ++index) {
                towerFrames[index] = null;
            }
        }
    }

    /**
     * Loads the tile, overlay, scenery and eleven tower sprites for theme 15, 16 or 17. Any other
     * mode only unloads.
     */
    public static void loadAssets(int mode) {
        unloadAssets(mode);
        loadedSpriteSet = mode;
        if (mode == 15) {
            gridTile = GameScreen.loadSprite(191);
            towerOverlay = GameScreen.loadSprite(158);
            themeScenery = GameScreen.loadSprite(144);
            themeEdge = GameScreen.loadSprite(211);
            GameScreen.prepareBank(10);
            towerFrames[0] = GameScreen.loadSprite(166);
            towerFrames[1] = GameScreen.loadSprite(197);
            towerFrames[2] = GameScreen.loadSprite(214);
            towerFrames[3] = GameScreen.loadSprite(201);
            towerFrames[4] = GameScreen.loadSprite(185);
            towerFrames[5] = GameScreen.loadSprite(232);
            towerFrames[6] = GameScreen.loadSprite(239);
            towerFrames[7] = GameScreen.loadSprite(236);
            towerFrames[8] = GameScreen.loadSprite(238);
            towerFrames[9] = GameScreen.loadSprite(246);
            towerFrames[10] = GameScreen.loadSprite(248);
            themeDecor = GameScreen.loadSprite(252);
            GameScreen.prepareBank(10);
            return;
        }
        if (mode == 16) {
            gridTile = GameScreen.loadSprite(193);
            towerOverlay = GameScreen.loadSprite(160);
            themeScenery = GameScreen.loadSprite(143);
            themeEdge = GameScreen.loadSprite(210);
            GameScreen.prepareBank(10);
            towerFrames[0] = GameScreen.loadSprite(169);
            towerFrames[1] = GameScreen.loadSprite(190);
            towerFrames[2] = GameScreen.loadSprite(203);
            towerFrames[3] = GameScreen.loadSprite(195);
            towerFrames[4] = GameScreen.loadSprite(196);
            towerFrames[5] = GameScreen.loadSprite(235);
            towerFrames[6] = GameScreen.loadSprite(204);
            towerFrames[7] = GameScreen.loadSprite(236);
            towerFrames[8] = GameScreen.loadSprite(238);
            towerFrames[9] = GameScreen.loadSprite(246);
            towerFrames[10] = GameScreen.loadSprite(248);
            themeDecor = GameScreen.loadSprite(254);
            GameScreen.prepareBank(10);
            return;
        }
        if (mode == 17) {
            gridTile = GameScreen.loadSprite(192);
            towerOverlay = GameScreen.loadSprite(159);
            themeScenery = GameScreen.loadSprite(145);
            themeEdge = GameScreen.loadSprite(209);
            GameScreen.prepareBank(10);
            towerFrames[0] = GameScreen.loadSprite(164);
            towerFrames[1] = GameScreen.loadSprite(206);
            towerFrames[2] = GameScreen.loadSprite(219);
            towerFrames[3] = GameScreen.loadSprite(225);
            towerFrames[4] = GameScreen.loadSprite(179);
            towerFrames[5] = GameScreen.loadSprite(233);
            towerFrames[6] = GameScreen.loadSprite(217);
            towerFrames[7] = GameScreen.loadSprite(231);
            towerFrames[8] = GameScreen.loadSprite(243);
            towerFrames[9] = GameScreen.loadSprite(241);
            towerFrames[10] = GameScreen.loadSprite(247);
            themeDecor = GameScreen.loadSprite(253);
            themeDecorAlt = GameScreen.loadSprite(245);
            GameScreen.prepareBank(10);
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
     * Starts a stage. Order matters: message boxes and infoPanel must exist and stageStats be set
     * up before resetState runs, and the map must be loaded before the cursor is placed from
     * mapWidth and mapHeight.
     */
    public final void startStage(int mode, int stage, int difficultyLevel) {
        gameMode = mode;
        stageIndex = stage;
        difficulty = difficultyLevel;
        // Save slot index is mode * 3 + difficulty. Campaign stores stage + 1, survival stage +
        // 20.
        if (gameMode == 0) {
            SaveSlots.assign(gameMode * 3 + difficulty, stageIndex + 1);
        } else {
            SaveSlots.assign(gameMode * 3 + difficulty, stageIndex + 20);
        }

        // The message boxes and the info panel are built on the first stage and reused afterwards.
        if (this.popupBox == null) {
            this.popupBox = new MessageBox(Engine.canvasWidth, Engine.canvasHeight, 132);
            InfoPanel.attach(this.popupBox);
        }

        if (this.descriptionBox == null) {
            this.descriptionBox = new MessageBox(Engine.canvasWidth, Engine.canvasHeight, 132);
        }

        if (infoPanel == null) {
            infoPanel = new InfoPanel();
            InfoPanel.attach(this.popupBox);
        }

        // A showing input handler starts the stage with menus blocked (actionMode) and
        // tutorialLock set.
        if (this.inputHandler.isShowing()) {
            actionMode = true;
            tutorialLock = true;
            this.inputHandler.reset();
        } else {
            actionMode = false;
        }

        GameCore core;
        PlayerProfile profile;
        if ((profile = (core = GameCore.get()).getProfile()) != null) {
            stageStats.setup(core.getSavedLevel(), profile.getSavedValue());
        } else {
            stageStats.setup(core.getSavedLevel(), 0);
        }

        victory = false;
        defeat = false;
        continueChosen = false;
        restoreFlag = false;
        pendingState = 0;
        resetState();
        infoPanel.reset();
        // The info panel is only centred on screens taller than 480 px.
        if (GameScreen.screenHeight > 480) {
            infoPanel.setPosition((GameScreen.screenWidth - infoPanel.getPanelWidth()) / 2,
                    (GameScreen.screenHeight - infoPanel.getPanelHeight()) / 2);
        }

        // Score multiplier by difficulty: 0 -> 100%, 1 -> 120%, 2 and above -> 150%.
        if (difficulty == 0) {
            scorePercent = 100;
        } else if (difficulty == 1) {
            scorePercent = 120;
        } else {
            scorePercent = 150;
        }

        if (gameMode == 0) {
            campaignMode = true;
            // Campaign maps come in groups of 7 per theme: stages 1-7 use theme 15, 8-14 theme 16,
            // 15-21 theme 17. Any other stage loads the fixed theme3 map with 500 gold.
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
                // The first survival stage has survivalMap 0 and gets map 1.
                this.survivalMap = 2;
            } else if (this.survivalMap == 2) {
                this.survivalMap = 3;
            } else {
                this.survivalMap = 1;
            }

            // Only stage values 15, 16 and 17 load a survival map, in that theme.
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

        // Cursor starts in the middle column, 4 rows above the bottom, or at row 0 on maps shorter
        // than that.
        cursorCol = mapWidth / 2;
        if ((cursorRow = mapHeight - 4) < 0) {
            cursorRow = 0;
        }

        mapOffsetX = -(cursorCol * 40) + GameScreen.centerX - 20;
        mapOffsetY = 72;
        // Cleared before the calls below, so a later addGold leaves the amount that popup 356
        // reports.
        bonusAmount = 0;
        if (gameMode == 0) {
            this.menuHandler.reset();
        }

        SessionManager.get().beginBattle();
        this.sceneHost.resetHud();
        // In survival, any unlocked upgrade among the first 11 opens popup 339, asking whether to
        // play with campaign upgrades.
        if (gameMode == 1) {
            if (Tower2.upgrades == null) {
                Tower2.upgrades = GameCore.get().getPlayerUpgrades();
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
        // Campaign: gold granted during setup opens popup 356 through the input handler.
        if (bonusAmount > 0) {
            stageOver = true;
            popupShown = true;
            screenState = 356;
            if (!this.inputHandler.isShowing()) {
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

    public final boolean isPaused() {
        return paused;
    }

    /**
     * True unless a tower is being placed or the stage is won or lost.
     */
    public final boolean isIdle() {
        if (!placingTower && !victory && !defeat) {
            return true;
        }
        return false;
    }

    /**
     * Draws a prompt inside the top bar, aligned with the left arrow and just under the plate.
     */
    public final void paintWithPrompt(Graphics graphics, MessageBox prompt) {
        this.paintTopBar(graphics);
        prompt.setPosition(leftArrowX(), GameScreen.screenHeight / 50 + topPlate.getHeight());
        prompt.paint(graphics);
    }

    /**
     * Sizes a prompt to span from the left arrow to the right arrow's far edge.
     */
    public final void layoutPrompt(MessageBox prompt) {
        prompt.setSize(rightArrowX() - leftArrowX() + topArrow.getWidth(),
                arrowY() - GameScreen.screenHeight / 50 - topPlate.getHeight());
    }
}
