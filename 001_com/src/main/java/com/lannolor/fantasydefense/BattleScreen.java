package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Host;
import com.lannolor.agave.Texts;
import unnamed.Upgrades;
import unnamed.MessageBox;
import unnamed.ItemInfo;
import unnamed.StageSelectScreen;
import unnamed.Session;
import unnamed.TileMap;
import unnamed.WaveSpawner;
import unnamed.ProjectileManager;
import unnamed.Stats;
import unnamed.EffectPool;
import unnamed.MusicPlayer;
import unnamed.UnitManager;
import unnamed.Tower;
import unnamed.PathFinder;
import unnamed.LevelInfo;
import unnamed.MapLoader;
import unnamed.StageRepository;
import unnamed.LevelState;
import unnamed.ParticleSystem;

/**
 * Battle screen: isometric map, tower build and upgrade menus, HUD and the
 * end-of-level summary.
 */
public final class BattleScreen implements Drawable {

    public static TileMap tileMap = new TileMap();
    private static PathFinder pathFinder = new PathFinder();
    public static WaveSpawner waveSpawner = new WaveSpawner();
    public static EffectPool effectPool = new EffectPool();
    public static UnitManager unitManager = new UnitManager();
    public static ProjectileManager projectileManager = new ProjectileManager();
    public static ParticleSystem particleSystem = new ParticleSystem();
    private static MusicPlayer musicPlayer = new MusicPlayer();
    public static LevelState levelState = new LevelState();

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
    public static Sprite card1;
    public static Sprite card2;
    public static Sprite card3;
    public static Sprite card4;
    public static Sprite card5;
    /** Padlock overlay on locked build cards. */
    public static Sprite lockSprite;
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
    public static Sprite sideIcon;
    public static Sprite buttonLeft;
    public static Sprite buttonRight;
    public static Sprite digitSprite;
    /** Lower-left HUD panel. */
    public static Sprite leftPanel;
    /** Incoming-enemy counter badge. */
    public static Sprite closeGlyph;
    public static Sprite arrowSprite;
    /** Row icons of the summary screen. */
    public static Sprite statIcons;
    public static Sprite statusB;
    public static Sprite lifeIcon;
    /** Health bar of the keep. */
    public static Image barImage;
    public static Sprite bonusIcon;
    /** Icon of special wave kinds. */
    public static Sprite bigUnitIcon;
    public static Sprite unitIcon;
    public static Sprite topBar;
    public static Sprite pipSprite;
    /** Background of the summary screen. */
    public static Sprite summaryBg;
    public static Sprite gearSprite;
    public static Sprite gearSmall;
    public static Sprite frameSprite;
    public static Sprite pointerSprite;
    public static Sprite labelSprite;
    /** Stat gauge; upper half green, lower half yellow. */
    public static Image gaugeImage;
    public static Sprite sliderBody;
    public static Sprite bottomBar;
    public static Sprite statusA;
    public static Sprite goSprite;
    public static Sprite dotSprite;
    /** Upgrade and sell buttons of the tower menu. */
    public static Sprite arrowBlock;
    public static Sprite arrowSmall;
    public static Sprite mapBg;
    public static Sprite closeIcon;
    public static Sprite titleSprite;
    public static Sprite bottomPanel;
    public static Sprite panelSprite;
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
    public static Sprite[] unitFrames = new Sprite[11];

    private static ProgressBar progressBar;
    private MessageBox detailBox;
    private MessageBox menuBox;
    /**
     * Counts update ticks; the economy ticks every 16th one.
     */
    private static int frameCount;
    /**
     * Level time in ms, advanced 62 per update tick.
     */
    private static int elapsedMs;
    private static boolean exiting;
    private static int stageIndex;
    public static int gameMode;
    public static int difficulty;
    private int survivalMapIndex;
    private int upgradeIndex;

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
    private static boolean suppressDraw = false;
    private static int placingRange;
    private static int placingSecondaryRange;
    /** True while the HUD is shown. */
    public static boolean bottomVisible = false;
    public static boolean retreatRequested = false;
    public static boolean hasPopup = false;
    private static boolean restartOnClose = false;
    /** Text id of the open popup. */
    public static int pendingCode;
    /**
     * Lost campaign levels since the last popup 298 shown for defeats.
     */
    private static int defeatCount = 0;
    private static boolean keyQueued;
    public static boolean campaignLevel = false;
    private Host host;
    private GameView view;
    public static int gold;
    private static int pendingUpgrade;
    public static int themeId;
    public static int cameraX;
    public static int cameraY;
    private static int cursorX;
    private static int cursorY;
    /** Map width in tiles. */
    public static int mapWidth;
    /** Map height in tiles. */
    public static int mapHeight;
    /**
     * Paints left that show the rejected-cursor frame.
     */
    private static int blockedTicks = 0;
    /**
     * Repeat events still to skip; see skipMove.
     */
    private static int holdCounter;
    private int firstRow;
    private int lastRow;
    private int firstColumn;
    private int lastColumn;
    public static int bonusTopLeft;
    public static int bonusTop;
    public static int bonusBottom;
    public static int bonusRight;
    private Tutorial tutorial;
    private StageSelectScreen stageSelect;
    /** Currently selected tower type. */
    private int towerId = 20;
    /** Tower under the cursor, if any. */
    private Tower selectedTower;
    /**
     * Shared scratch tower for the menu gauges and prices. Its towerId and stars are rewritten
     * every frame.
     */
    private static Tower previewTower;
    /**
     * Tutorial popup (360..362) shown before the score offer when the summary is confirmed.
     */
    private static int deferredCode;
    /**
     * UI spacing: 6 on the map and 10 while the summary is painted.
     */
    private static int pad = 6;
    private static int panelY;
    private int menuIndex = 0;
    private int subIndex = 0;
    /**
     * Set by static code that needs layoutPopup; consumed by the next paint.
     */
    private static boolean refreshPending = false;
    private int columnX = 0;
    private int rowH = 0;
    public static int killCount;
    private static int towersBuilt;
    private static int rewardAmount;
    public static int rewardPercent = 100;
    private static int bonusGold;
    /**
     * Per-tier bonus weights indexed by stage group (stage / 7).
     */
    private static int[] weightsLow = {4, 5, 7};
    private static int[] weightsMid = {5, 7, 10};
    private static int[] weightsHigh = {6, 9, 13};
    private static int[] weightsMin = {1, 2, 3};
    private static int[] weightsZero = {0, 0, 0};
    private static int pickWeight;
    private int halfW;
    private int halfH;
    /** True when the final wave was cleared. */
    public static boolean victory;
    /** True when the keep's hit points reached zero. */
    public static boolean defeat;
    public static boolean retryFlag;
    private static int timer;
    /**
     * Multiplies the 16-tick delay before the summary opens.
     */
    private static int timerMultiplier = 1;
    private int animFrame = 0;
    private int camX;
    private int camY;
    private int zoom = 1;
    private static int loadedTheme = 0;

    public BattleScreen(Host host, GameView view) {
        this.view = view;
        this.host = host;
    }

    /**
     * Result of a purchase: 1 is success and anything else is failure. A successful pack bought
     * outside the summary is credited and the selected card's unlock is retried at once. Over the
     * summary, only the result popup is shown.
     */
    public final void onPaymentResult(int x) {
        if (x == 1) {
            hasPopup = true;
            pendingCode = 289;
            layoutPopup();
            if (!overlayOpen) {
                // upgradeIndex comes from layoutPopup. Values outside 0..3 credit nothing.
                switch (upgradeIndex) {
                    case 0: StageRepository.getInstance().getUpgrades()[0].purchase(2); break;
                    case 1: StageRepository.getInstance().getUpgrades()[1].purchase(2); break;
                    case 2: StageRepository.getInstance().getUpgrades()[2].purchase(2); break;
                    case 3: StageRepository.getInstance().getUpgrades()[3].purchase(2); break;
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

    public final void setTutorial(Tutorial controller) {
        this.tutorial = controller;
    }

    public final void setStageSelect(StageSelectScreen stageSelect) {
        this.stageSelect = stageSelect;
    }

    /**
     * Key repeat throttle for cursor movement.
     *
     * @return true if the cursor must not move for this key event
     */
    private static boolean skipMove(int x) {
        blockedTicks = 0;
        boolean lo = false;
        if (x == 2) {
            if (holdCounter > 0) {
                holdCounter--;
                lo = true;
            } else {
                holdCounter = 2;
            }
        } else if (x == 1) {
            holdCounter = 0;
            lo = true;
        } else if (x == 0) {
            holdCounter = 5;
        }
        return lo;
    }

    /**
     * Unlocks the locked tower behind build card x: card 3 unlocks towers[1], card 4 towers[0],
     * card 5 towers[2]. The result comes from unlock(2). Returns false for any other card or one
     * already unlocked.
     */
    private static boolean tryUnlockTower(int x) {
        if (x == 3 && !StageRepository.getInstance().getTowers()[1].isUnlocked()) {
            return StageRepository.getInstance().getTowers()[1].unlock(2);
        } else if (x == 4 && !StageRepository.getInstance().getTowers()[0].isUnlocked()) {
            return StageRepository.getInstance().getTowers()[0].unlock(2);
        } else if (x == 5 && !StageRepository.getInstance().getTowers()[2].isUnlocked()) {
            return StageRepository.getInstance().getTowers()[2].unlock(2);
        } else {
            return false;
        }
    }

    /**
     * Static, so it cannot lay out the popup itself. It sets refreshPending, and the next paint()
     * calls layoutPopup.
     */
    private static void closeSummary(boolean flag) {
        // Any key taken by the tutorial during the level sets keyQueued. The first close then
        // shows popup 298 once and stores the requested retry in restartOnClose, so the later
        // close still honours it.
        if (keyQueued && pendingCode != 298) {
            keyQueued = false;
            defeatCount = 0;
            hasPopup = true;
            pendingCode = 298;
            refreshPending = true;
            restartOnClose = flag;
            return;
        }
        overlayOpen = false;
        exiting = true;
        retryFlag = flag;
        // A retry stored by the 298 detour wins over the flag of the final call.
        if (restartOnClose) {
            retryFlag = true;
        }
        hasPopup = false;
    }

    public static void setDeferredPopup(int x) {
        deferredCode = x;
    }

    /**
     * @param key  virtual keycode
     * @param mode 0 = press, 1 = release, 2 = repeat
     */
    public final void onKey(int key, int mode) {
        // While the tutorial runs, keys go only to it (presses only), unless a popup is shown over
        // the summary. keyQueued records this for closeSummary.
        if (tutorial.isActive() && (!hasPopup || !overlayOpen)) {
            keyQueued = true;
            if (mode == 0) {
                tutorial.onKey(key);
            }
            return;
        }
        // No input while a purchase request is running.
        if (pendingCode == 296) {
            return;
        }
        if (mode == 0) {
            if (key != 91 && key != 89) {
                if (key == 90) {
                    if (overlayOpen) {
                        // Popup 356 cannot be dismissed with key 90; key 90 on 367 steps back to
                        // 297.
                        if (pendingCode == 356) return;
                        if (pendingCode == 367) {
                            pendingCode = 297;
                            layoutPopup();
                            return;
                        }
                        // Declining popup 339 leaves campaignLevel false. The HUD pips and
                        // tryPlace read that flag; confirming sets it true.
                        if (pendingCode == 339) {
                            hasPopup = false;
                            overlayOpen = false;
                            campaignLevel = false;
                            pendingCode = 0;
                            return;
                        }
                        // Survival: the first key 90 shows popup 298, which retries on close if no
                        // popup was up before. The second key 90 closes the summary.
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
                        // Campaign: closing is blocked while a purchase result or tutorial popup
                        // is up. Closing with no popup requests a retry.
                        if (pendingCode != 290 && pendingCode != 289 && pendingCode != 361 && pendingCode != 362 && pendingCode != 360) {
                            closeSummary(!hasPopup);
                        }
                    } else if (hasPopup) {
                        // Purchase result popups 289 and 290 stay until confirmed.
                        if (pendingCode != 290 && pendingCode != 289) {
                            hasPopup = false;
                        }
                    } else if (!buildMenuOpen && !towerMenuOpen) {
                        // Key 90 while placing returns to the build menu instead of closing
                        // everything.
                        if (placing) {
                            placing = false;
                            buildMenuOpen = true;
                        }
                    } else {
                        menuActive = false;
                        buildMenuOpen = false;
                        towerMenuOpen = false;
                    }
                }
            } else {
                if (overlayOpen) {
                    // After a campaign loss, every third defeat shows popup 298 before the summary
                    // can close.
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
                        BattleScreen self = this;
                        int code;
                        // A tutorial popup deferred through setDeferredPopup takes precedence over
                        // popup 297 and suspends the tutorial while it is shown.
                        if (deferredCode != 361 && deferredCode != 362 && deferredCode != 360) {
                            code = 0;
                        } else {
                            self.tutorial.suspend();
                            hasPopup = true;
                            pendingCode = deferredCode;
                            self.layoutPopup();
                            code = 1;
                        }
                        if (code == 1) return;
                        hasPopup = true;
                        pendingCode = 297;
                        layoutPopup();
                        return;
                    }
                }
                if (hasPopup) {
                    switch (pendingCode) {
                        // Falls through so that a successful unlock simply closes the popup. On
                        // failure the player is offered popup 276, then 366, which starts a
                        // purchase.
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
                        case 276:
                            pendingCode = 366;
                            layoutPopup();
                            return;
                        case 289:
                        case 290:
                            // Confirming a purchase result over the summary also closes the
                            // summary without a retry.
                            if (overlayOpen) {
                                closeSummary(false);
                                return;
                            }
                            hasPopup = false;
                            return;
                        case 297:
                            pendingCode = 367;
                            layoutPopup();
                            return;
                        case 298:
                            retreatRequested = true;
                            closeSummary(false);
                            return;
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
                            // The tutorial is resumed only if it is not running; otherwise control
                            // reaches the shared return below.
                            if (!tutorial.isActive()) {
                                tutorial.resume();
                                return;
                            }
                            break;
                        case 360:
                        case 361:
                        case 362:
                            hasPopup = true;
                            pendingCode = 297;
                            layoutPopup();
                            tutorial.resume();
                            return;
                        case 366: {
                            // Switches to 296, which blocks all keys until onPaymentResult
                            // replaces it. upgradeIndex must already have been set by layoutPopup
                            // for 366.
                            pendingCode = 296;
                            layoutPopup();
                            BattleScreen self = this;
                            ItemInfo[] items;
                            if ((items = view.getMidiSequences()) != null && items.length > 0) {
                                // The chosen item's name is parsed as an integer and used as an
                                // index into the same array. A name that is not a number throws
                                // NumberFormatException.
                                int parseInt = Integer.parseInt(self.view.getMidiSequences()[self.upgradeIndex].getName());
                                self.view.getSoundPlayer().formatCost(items[parseInt].getName(), self.view.getSoundPlayer().getVolume());
                                switch (self.upgradeIndex) {
                                    case 0: Stats.setValue(2, parseInt); return;
                                    case 1: Stats.setValue(2, parseInt); return;
                                    case 2: Stats.setValue(2, parseInt); return;
                                    case 3: Stats.setValue(2, parseInt); break;
                                }
                            }
                            return;
                        }
                        case 367: {
                            // Score submission uses channel 1 in the campaign and 2 in survival.
                            // Keys stay blocked by 296 until a result arrives.
                            pendingCode = 296;
                            layoutPopup();
                            int score = rewardAmount;
                            BattleScreen self = this;
                            if (gameMode == 0) {
                                self.view.getSoundPlayer().submitScore(score, 1, self.view.getSoundPlayer().getVolume());
                                break;
                            }
                            self.view.getSoundPlayer().submitScore(score, 2, self.view.getSoundPlayer().getVolume());
                            return;
                        }
                    }
                    return;
                }
                if (placing) {
                    // Tower type ids are 20 plus the build card index, giving 20..25.
                    towerId = 20 + menuIndex;
                    boolean built;
                    if (built = pathFinder.tryPlace(cursorX, cursorY, towerId, campaignLevel)) {
                        placing = false;
                        menuActive = false;
                        towersBuilt++;
                    } else {
                        // A rejected placement keeps the ghost tower and flashes the blocked
                        // cursor for 5 paints.
                        blockedTicks = 5;
                    }
                } else if (!PathFinder.isFree(cursorX, cursorY) && !buildMenuOpen) {
                    selectedTower = pathFinder.getTowerAt(cursorX, cursorY);
                    if (selectedTower == null) {
                        blockedTicks = 5;
                    } else if (!victory && !defeat) {
                        if (!buildMenuOpen && !towerMenuOpen) {
                            towerMenuOpen = true;
                            menuActive = true;
                            subIndex = 0;
                        } else if (towerMenuOpen) {
                            if (subIndex == 0) {
                                boolean upgraded;
                                if (upgraded = selectedTower.tryUpgrade()) {
                                    towerMenuOpen = false;
                                    menuActive = false;
                                } else {
                                    hasPopup = true;
                                    // The upgrade is refused either at the 3-star cap (335) or for
                                    // another reason (334).
                                    if (selectedTower.stars >= 3) {
                                        pendingCode = 335;
                                    } else {
                                        pendingCode = 334;
                                    }
                                    layoutPopup();
                                }
                            } else {
                                // subIndex 1 sells the tower under the cursor.
                                pathFinder.removeTower(cursorX, cursorY);
                                towerMenuOpen = false;
                                menuActive = false;
                            }
                        }
                    }
                } else if (buildMenuOpen) {
                    towerId = 20 + menuIndex;
                    // The preview object becomes selectedTower. Its ranges are copied for the
                    // placement arcs and it is moved with the cursor until placed.
                    selectedTower = pathFinder.previewTower(cursorX, cursorY, towerId, true);
                    if (pathFinder.canPlace(cursorX, cursorY, towerId, true)) {
                        boolean locked =
                                (towerId == 24 && !StageRepository.getInstance().getTowers()[0].isUnlocked()) ||
                                (towerId == 23 && !StageRepository.getInstance().getTowers()[1].isUnlocked()) ||
                                (towerId == 25 && !StageRepository.getInstance().getTowers()[2].isUnlocked());
                        if (locked) {
                            hasPopup = true;
                            pendingCode = 275;
                            layoutPopup();
                        } else {
                            buildMenuOpen = false;
                            placing = true;
                            placingRange = selectedTower.range;
                            placingSecondaryRange = selectedTower.secondaryRange;
                        }
                    } else {
                        hasPopup = true;
                        pendingCode = 334;
                        layoutPopup();
                    }
                } else if (!victory && !defeat) {
                    // The build menu always opens on card 1.
                    menuIndex = 1;
                    menuActive = true;
                    buildMenuOpen = true;
                }
            }
        }
        // Cards cycle through 0..5 and wrap at both ends.
        if (menuActive && buildMenuOpen && !hasPopup && mode == 0) {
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
        // The tower menu has two fixed options, 0 (upgrade) and 1 (sell), clamped without wrap.
        if (menuActive && towerMenuOpen && mode == 0) {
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
        // Every press is forwarded to the open popup, including the press that just opened it.
        if (hasPopup && mode == 0) {
            menuBox.onKey(key);
        }
        // While a menu holds input, the arrow keys only move the selection. During placement they
        // move the cursor and the ghost tower.
        if (menuActive && !placing) {
            return;
        }
        switch (key) {
            case 85:
                if (!skipMove(mode)) {
                    cursorY--;
                    // The cursor never goes above levelState.topRow.
                    if (cursorY < levelState.topRow) {
                        cursorY = levelState.topRow;
                    }
                }
                break;
            case 86:
                if (!skipMove(mode)) {
                    cursorX++;
                    if (cursorX >= mapWidth) cursorX = mapWidth - 1;
                }
                break;
            case 87:
                if (!skipMove(mode)) {
                    cursorY++;
                    if (cursorY >= mapHeight) cursorY = mapHeight - 1;
                }
                break;
            case 88:
                if (!skipMove(mode)) {
                    cursorX--;
                    if (cursorX < 0) cursorX = 0;
                }
                break;
            default:
                break;
        }
        if (placing) {
            selectedTower.setCell(cursorX, cursorY);
        }
    }

    /** Paints the visible part of the isometric map, the cursor and range arcs. */
    private void paintMap(Graphics graphics) {
        // Visible rows are derived from the camera offset and 26 px row height. Example: cameraY
        // -52 with a 320 px screen gives rows 2 up to (52 + 320) / 26 + 1 = 15, clamped to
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
            // Inverse of the screen x formula col * 28 - row * 13 + cameraX, widened by one tile
            // on each side so partly visible tiles are drawn.
            firstColumn = (-cameraX + row * 13) / 28 - 1;
            if (firstColumn < 0) firstColumn = 0;
            lastColumn = (-cameraX + row * 13 + GameView.screenWidth) / 28 + 1;
            if (lastColumn > mapWidth) lastColumn = mapWidth;
            for (int col = firstColumn; col < lastColumn; col++) {
                // Isometric placement: each column is 28 px to the right and each row 26 px down
                // and 13 px left. Example: col 3, row 2 with a zero camera lands at (58, 52).
                baseTile.setPosition(col * 28 - row * 13 + cameraX, row * 26 + cameraY);
                // Alternating frames give the ground a checkerboard.
                baseTile.setFrame((col + row) % 2);
                baseTile.paint(graphics);
                // Non-negative tile values are overlay frame numbers. Negative values draw no
                // overlay.
                if (tileMap.tileAt(col, row) >= 0) {
                    overlaySprite.setPosition(col * 28 - row * 13 + cameraX, row * 26 + cameraY);
                    overlaySprite.setFrame(tileMap.tileAt(col, row));
                    overlaySprite.paint(graphics);
                }
            }
        }
        cursorSprite.setPosition(cursorX * 28 - cursorY * 13 + cameraX, cursorY * 26 + cameraY);
        // blockedTicks > 0 shows the second cursor frame for that many paints after a rejected
        // action.
        if (blockedTicks <= 0) {
            cursorSprite.setFrame(0);
        } else {
            cursorSprite.setFrame(1);
            blockedTicks--;
        }
        cursorSprite.paint(graphics);
        // Range arcs appear over tiles with value -2, or for the tower being placed, which uses
        // the ranges saved when placement began.
        if (tileMap.tileAt(cursorX, cursorY) == -2 || placing) {
            int radiusA, radiusB;
            if (!placing) {
                radiusA = pathFinder.getRangeAt(cursorX, cursorY);
                radiusB = pathFinder.getSecondaryRangeAt(cursorX, cursorY);
            } else {
                radiusA = placingRange;
                radiusB = placingSecondaryRange;
            }
            if (radiusA > 0) {
                graphics.setColor(GameView.arcColor);
                // The circle is squashed by 26/28 to match the row-to-column ratio of the grid.
                // Example: range 56 draws a 112 x 104 ellipse centred on the cursor tile.
                graphics.drawArc(cursorX * 28 + 14 + 6 - cursorY * 13 + cameraX - radiusA, cursorY * 26 + 13 + cameraY - radiusA * 26 / 28, radiusA << 1, (radiusA << 1) * 26 / 28, 0, 360);
            }
            if (radiusB > 0) {
                graphics.setColor(-16776961);
                graphics.drawArc(cursorX * 28 + 14 + 6 - cursorY * 13 + cameraX - radiusB, cursorY * 26 + 13 + cameraY - radiusB * 26 / 28, radiusB << 1, (radiusB << 1) * 26 / 28, 0, 360);
            }
        }
    }

    /**
     * Paints the four stat gauges of the previewed tower.
     *
     * @param active true in the tower menu, where the next level is shown too
     */
    private void paintStats(Graphics graphics, int x, int y, int width, int height, boolean active) {
        // Four gauge rows share the height left after the top and bottom padding, split into five
        // steps.
        int spacing = (height - (pad << 1)) / 5;
        for (int row = 0; row < 4; row++) {
            sliderBody.setPosition(x + pad * 5 - (sliderBody.getWidth() - gaugeImage.getWidth()) / 2, y + pad / 2 + row * spacing - (sliderBody.getHeight() - gaugeImage.getHeight() / 2) / 2);
            sliderBody.paint(graphics);
        }
        // Next-star preview. stars is raised on the shared previewTower only long enough to read
        // the next level's stats, then restored at the end of the block. The current-level bars
        // below are painted over these afterwards.
        if (active && previewTower.stars < 3) {
            previewTower.stars = previewTower.stars + 1;
            previewTower.updateStats(false);
            graphics.setColor(-256);
            int rateAPct;
            // A value of 50 or more fills the gauge. Example: rateA 30 gives 60 %.
            if ((rateAPct = previewTower.rateA * 100 / 50) > 100) rateAPct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - rateAPct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * rateAPct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 0, 0);
            int rateBPct;
            if ((rateBPct = previewTower.rateB * 100 / 50) > 100) rateBPct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - rateBPct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * rateBPct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 1, 0);
            int rangePct;
            // Range is scaled against 84. Example: range 42 gives 50 %.
            if ((rangePct = previewTower.range * 100 / 84) > 100) rangePct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - rangePct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * rangePct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 2, 0);
            int speedPct;
            // Lower cooldown means a fuller bar. Example: cooldown 9 gives (36 - 9) * 100 / 36 =
            // 75 %.
            if ((speedPct = (36 - previewTower.cooldown) * 100 / 36) > 100) speedPct = 100;
            graphics.drawRegion(gaugeImage, gaugeImage.getWidth() * (100 - speedPct) / 100, gaugeImage.getHeight() / 2, gaugeImage.getWidth() * speedPct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 3, 0);
            previewTower.stars = previewTower.stars - 1;
        }
        // In the build menu the preview shows the selected card's type at one star. paintCostRow
        // reads the same previewTower afterwards.
        if (!active) {
            towerId = 20 + menuIndex;
            previewTower.towerId = towerId;
            previewTower.stars = 1;
        }
        // Runs after stars has been restored, so the bars below show the current level.
        previewTower.updateStats(false);
        graphics.setColor(-16711936);
        int rateAPct;
        if ((rateAPct = previewTower.rateA * 100 / 50) > 100) rateAPct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * rateAPct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 0, 0);
        int rateBPct;
        if ((rateBPct = previewTower.rateB * 100 / 50) > 100) rateBPct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * rateBPct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 1, 0);
        int rangePct;
        if ((rangePct = previewTower.range * 100 / 84) > 100) rangePct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * rangePct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 2, 0);
        int speedPct;
        if ((speedPct = (36 - previewTower.cooldown) * 100 / 36) > 100) speedPct = 100;
        graphics.drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth() * speedPct / 100, gaugeImage.getHeight() / 2, 0, x + pad * 5, y + pad / 2 + spacing * 3, 0);
        for (int row = 0; row < 4; row++) {
            dotSprite.setFrame(row);
            dotSprite.setPosition(x + (pad << 1), y + row * spacing);
            dotSprite.paint(graphics);
        }
        frameSprite.setPosition(x + width - frameSprite.getWidth(), y);
        frameSprite.paint(graphics);
        pointerSprite.setPosition(frameSprite.getX() + (frameSprite.getWidth() - pointerSprite.getWidth()) / 2 + 1, frameSprite.getY() + (frameSprite.getHeight() - pointerSprite.getHeight()) / 2 + 1);
        switch (previewTower.towerId) {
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
     * @param upper true for the tower menu, false for the build menu
     */
    private void paintCostRow(Graphics graphics, boolean upper) {
        graphics.setColor(GameView.textColor);
        graphics.setFont(GameView.getDefaultFont());
        if (upper) {
            arrowSprite.setPosition(GameView.centerX + statusA.getWidth() / 4 - arrowSprite.getWidth(), panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - arrowSprite.getHeight()) / 2);
            arrowSprite.setFrame(2);
            // subIndex 1 is the sell option and shows the refund. subIndex 0 shows the next star's
            // price, or a text of its own at 3 stars.
            if (subIndex == 1) {
                graphics.drawString(Texts.strings[179], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - GameView.fontHeight) / 2, 20);
                GameView.spriteCache.drawNumber(graphics, previewTower.getSellValue(), GameView.centerX + statusA.getWidth() / 3, panelY + rowSprite.getHeight() + pad + statusA.getHeight() / 2, 3);
                arrowSprite.paint(graphics);
            } else if (previewTower.stars < 3) {
                graphics.drawString(Texts.strings[178], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - GameView.fontHeight) / 2, 20);
                GameView.spriteCache.drawNumber(graphics, previewTower.getCost(previewTower.stars + 1), GameView.centerX + statusA.getWidth() / 3, panelY + rowSprite.getHeight() + pad + statusA.getHeight() / 2, 3);
                arrowSprite.paint(graphics);
            } else {
                graphics.drawString(Texts.strings[340], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + rowSprite.getHeight() + pad + (statusA.getHeight() - GameView.fontHeight) / 2, 20);
            }
        } else {
            // Tower names are consecutive strings indexed by type: type 20 uses string 166, type
            // 25 uses 171.
            graphics.drawString(Texts.strings[166 + previewTower.towerId - 20], GameView.centerX - statusA.getWidth() * 7 / 18, panelY + pad + (statusA.getHeight() - GameView.fontHeight) / 2, 20);
            // Only cards 3, 4 and 5 can be locked. They map to towers[1], towers[0] and towers[2]
            // in that order; the same mapping appears in tryUnlockTower and onKey.
            if ((menuIndex == 3 && !StageRepository.getInstance().getTowers()[1].isUnlocked()) || (menuIndex == 4 && !StageRepository.getInstance().getTowers()[0].isUnlocked()) || (menuIndex == 5 && !StageRepository.getInstance().getTowers()[2].isUnlocked())) {
                statusB.setPosition(GameView.centerX + statusA.getWidth() / 4 - statusB.getWidth(), panelY + pad + (statusA.getHeight() - statusB.getHeight()) / 2);
                statusB.paint(graphics);
                switch (menuIndex) {
                    case 3:
                        GameView.spriteCache.drawNumber(graphics, StageRepository.getInstance().getTowers()[1].getUnlockCost(), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, 3);
                        break;
                    case 4:
                        GameView.spriteCache.drawNumber(graphics, StageRepository.getInstance().getTowers()[0].getUnlockCost(), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, 3);
                        break;
                    case 5:
                        GameView.spriteCache.drawNumber(graphics, StageRepository.getInstance().getTowers()[2].getUnlockCost(), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, 3);
                        break;
                }
            } else {
                arrowSprite.setPosition(GameView.centerX + statusA.getWidth() / 4 - arrowSprite.getWidth(), panelY + pad + (statusA.getHeight() - arrowSprite.getHeight()) / 2);
                arrowSprite.setFrame(2);
                arrowSprite.paint(graphics);
                // Cost at previewTower.stars, which paintStats has just set to 1 for the build
                // menu.
                GameView.spriteCache.drawNumber(graphics, previewTower.getCost(previewTower.stars), GameView.centerX + statusA.getWidth() / 3, panelY + pad + statusA.getHeight() / 2, 3);
            }
        }
    }

    /** Paints the ornamented header frame shared by the menus. */
    private void paintHeader(Graphics graphics) {
        graphics.setColor(GameView.bgColor);
        graphics.fillRect(GameView.centerX - (gearSprite.getWidth() << 2) / 10 + (gearSmall.getWidth() << 1) / 3, GameView.screenHeight / 50 + gearSprite.getHeight() / 2, (gearSprite.getWidth() << 3) / 10 - (gearSmall.getWidth() << 2) / 3, gearSmall.getHeight());
        gearSmall.setTransform(0);
        gearSmall.setPosition(leftGearX(), GameView.screenHeight / 50 + 1);
        gearSmall.paint(graphics);
        gearSmall.setTransform(3);
        gearSmall.setPosition(rightGearX(), GameView.screenHeight / 50 + 1);
        gearSmall.paint(graphics);
        gearSprite.setTransform(0);
        gearSprite.setPosition(GameView.centerX - gearSprite.getWidth() / 2, GameView.screenHeight / 50);
        gearSprite.paint(graphics);
        gearSprite.setTransform(3);
        gearSprite.setPosition(GameView.centerX - gearSprite.getWidth() / 2, gearY());
        gearSprite.paint(graphics);
    }

    private static int leftGearX() {
        return GameView.centerX - (gearSprite.getWidth() << 2) / 10 - gearSmall.getWidth() / 3;
    }
    private static int rightGearX() {
        return GameView.centerX + (gearSprite.getWidth() << 2) / 10 - (gearSmall.getWidth() << 1) / 3;
    }
    private static int gearY() {
        return gearSmall.getHeight() - gearSprite.getHeight() * 3 / 10;
    }

    private void paintBuildMenu(Graphics graphics) {
        panelY = GameView.screenHeight / 50 + 1 + gearSprite.getHeight() * 9 / 10 + rowSprite.getHeight();
        paintHeader(graphics);
        goSprite.setFrame(0);
        if (!pathFinder.canPlace(cursorX, cursorY, towerId, true)) {
            goSprite.setFrame(1);
        }
        // Locked types always show frame 0, whatever canPlace says.
        if ((towerId == 24 && !StageRepository.getInstance().getTowers()[0].isUnlocked()) || (towerId == 23 && !StageRepository.getInstance().getTowers()[1].isUnlocked()) || (towerId == 25 && !StageRepository.getInstance().getTowers()[2].isUnlocked())) {
            goSprite.setFrame(0);
        }
        goSprite.setPosition(GameView.screenWidth / 2 - goSprite.getWidth() / 2, panelY - goSprite.getHeight() * 9 / 11 + 2);
        goSprite.paint(graphics);
        panelY += 6;
        // Shows the selected card with one neighbour on each side. (card + 6) % 6 wraps the
        // neighbours, so with menuIndex 0 the cards are 5, 0 and 1.
        for (int card = menuIndex - 1; card <= menuIndex + 1; card++) {
            switch ((card + 6) % 6) {
                case 0:
                    rowSprite.setFrame(0);
                    rowSprite.setTransform(0);
                    rowSprite.setPosition(GameView.screenWidth / 2 - rowSprite.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) - 8, panelY - rowSprite.getHeight());
                    rowSprite.paint(graphics);
                    break;
                case 1:
                    card1.setFrame(0);
                    card1.setTransform(0);
                    card1.setPosition(GameView.screenWidth / 2 - card1.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad), panelY - card1.getHeight() + 1);
                    card1.paint(graphics);
                    break;
                case 2:
                    card2.setFrame(0);
                    card2.setTransform(0);
                    card2.setPosition(GameView.screenWidth / 2 - card2.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) - 5, panelY - card2.getHeight());
                    card2.paint(graphics);
                    break;
                case 3:
                    card3.setFrame(0);
                    card3.setTransform(0);
                    card3.setPosition(GameView.screenWidth / 2 - card3.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) - 3, panelY - card3.getHeight() + 7);
                    card3.paint(graphics);
                    if (!StageRepository.getInstance().getTowers()[1].isUnlocked()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) + lockSprite.getWidth() / 2, panelY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 4:
                    card4.setFrame(0);
                    card4.setTransform(0);
                    card4.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad), panelY - card4.getHeight());
                    card4.paint(graphics);
                    if (!StageRepository.getInstance().getTowers()[0].isUnlocked()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) + lockSprite.getWidth() / 2, panelY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
                case 5:
                    card5.setFrame(0);
                    card5.setTransform(0);
                    card5.setPosition(GameView.screenWidth / 2 - card5.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad), panelY - card5.getHeight());
                    card5.paint(graphics);
                    if (!StageRepository.getInstance().getTowers()[2].isUnlocked()) {
                        lockSprite.setPosition(GameView.screenWidth / 2 - card4.getWidth() / 2 + (card - menuIndex) * (card1.getWidth() + pad) + lockSprite.getWidth() / 2, panelY - lockSprite.getHeight());
                        lockSprite.paint(graphics);
                    }
                    break;
            }
        }
        panelY += 2;
        statusA.setPosition(GameView.centerX - statusA.getWidth() / 2, panelY + pad);
        statusA.paint(graphics);
        // With a popup open paintStats is skipped, so paintCostRow uses the previewTower state
        // from the last frame. Keys cannot change the card while a popup is up, so that state
        // still matches.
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

    private void paintTowerMenu(Graphics graphics) {
        panelY = GameView.screenHeight / 50 + 1 + gearSprite.getHeight() * 7 / 10;
        paintHeader(graphics);
        selectedTower = pathFinder.getTowerAt(cursorX, cursorY);
        if (subIndex == 0) {
            arrowBlock.setFrame(2);
            if (selectedTower.stars < 3 && selectedTower.getCost(selectedTower.stars + 1) <= gold) {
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
        int starCount;
        if (selectedTower != null) {
            starCount = selectedTower.stars;
        } else {
            starCount = 1;
        }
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
        // The preview takes the type and stars of the tower under the cursor so the gauges and
        // prices describe that tower.
        previewTower.towerId = selectedTower.towerId;
        previewTower.stars = selectedTower.stars;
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
        panelY = GameView.screenHeight / 50 + 1 + gearSprite.getHeight() * 9 / 10 + rowSprite.getHeight();
        menuBox.setPosition(GameView.screenWidth / 2 - rowSprite.getWidth() * 3 / 2, panelY + statusA.getHeight() + (pad << 1) + 2);
        menuBox.setSize(rowSprite.getWidth() * 3, (gearSmall.getHeight() << 1) / 5);
        // Over the summary, popups fill the progress bar's inner area instead of the menu slot.
        if (overlayOpen) {
            menuBox.setPosition(progressBar.getX() + progressBar.getPaddingX(), progressBar.getY() + progressBar.getPaddingY());
            menuBox.setSize(progressBar.getWidth() - 2 * progressBar.getPaddingX(), progressBar.getHeight() - 2 * progressBar.getPaddingY());
        }
        // Popups about buying an unlock show the price of a pack. r is the missing unlock cost for
        // cards 3..5 and 0 for any other card.
        if (pendingCode == 276 || pendingCode == 366 || (pendingCode == 289 && !overlayOpen)) {
            int i1 = menuIndex;
            int r = 0;
            if (i1 == 3) {
                r = StageRepository.getInstance().getTowers()[1].getUnlockCost();
            } else if (i1 == 4) {
                r = StageRepository.getInstance().getTowers()[0].getUnlockCost();
            } else if (i1 == 5) {
                r = StageRepository.getInstance().getTowers()[2].getUnlockCost();
            }
            int m = 0;
            upgradeIndex = -1;
            Upgrades[] upgrades = StageRepository.getInstance().getUpgrades();
            // Smallest pack that covers the missing amount.
            for (int i4 = 0; i4 < upgrades.length; i4++) {
                // Example: balance 20, unlock cost 100 and packs of 50, 100 and 200 pick index 1,
                // since 100 + 20 >= 100. When no pack covers the cost, the last pack is offered.
                // onPaymentResult and case 366 read upgradeIndex later.
                if (upgrades[i4].getAmount() + Upgrades.getBalance() >= r) {
                    m = upgrades[i4].getAmount();
                    upgradeIndex = i4;
                    break;
                }
            }
            if (upgradeIndex == -1) {
                m = upgrades[upgrades.length - 1].getAmount();
                upgradeIndex = upgrades.length - 1;
            }
            String costText = new StringBuffer().append(view.getSoundPlayer().formatPrice(view.getMidiSequences()[upgradeIndex].getName())).append(" ").append(view.getSoundPlayer().getCurrency()).toString();
            if (pendingCode == 276) {
                menuBox.setText(new StringBuffer().append(Texts.strings[pendingCode]).append(" ").append(Texts.replace(Texts.strings[183], "[X]", new StringBuffer().append("").append(m).toString())).append(" ").append(Texts.replace(Texts.strings[288], "[COST]", costText)).toString(), null, 1, GameView.getDefaultFont(), null, 1);
            } else if (pendingCode == 289 && !overlayOpen) {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                menuBox.setText(new StringBuffer().append(Texts.replace(Texts.strings[pendingCode], "[COST]", costText)).append(" ").append(Texts.strings[287]).toString(), null, 1, GameView.getDefaultFont(), null, 1);
            } else {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                menuBox.setText(Texts.replace(Texts.strings[pendingCode], "[COST]", costText), null, 1, GameView.getDefaultFont(), null, 1);
            }
        } else if (pendingCode == 297 || pendingCode == 367 || pendingCode == 289) {
            String costText = new StringBuffer().append(view.getSoundPlayer().getScorePrice()).append(" ").append(view.getSoundPlayer().getCurrency()).toString();
            if (pendingCode == 297) {
                menuBox.setText(new StringBuffer().append(Texts.replace(Texts.strings[pendingCode], "[X]", new StringBuffer().append("").append(rewardAmount).toString())).append(" ").append(Texts.replace(Texts.strings[288], "[COST]", costText)).toString(), null, 1, GameView.getDefaultFont(), null, 1);
            } else if (pendingCode == 289) {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
                menuBox.setText(Texts.replace(Texts.strings[pendingCode], "[COST]", costText), null, 1, GameView.getDefaultFont(), null, 1);
            } else {
                menuBox.setText(Texts.replace(Texts.strings[366], "[COST]", costText), null, 1, GameView.getDefaultFont(), null, 1);
            }
        } else if (pendingCode == 298) {
            // Created on first use.
            if (rewardSprite == null) {
                rewardSprite = GameView.createSprite(27);
            }
            // Popup 298 stacks a title box from 40 % of the bar's height and a body box from 2/3
            // of it.
            detailBox.setPosition(progressBar.getX() + progressBar.getPaddingX(), progressBar.getY() + progressBar.getPaddingY() + (progressBar.getHeight() << 2) / 10);
            detailBox.setSize(progressBar.getWidth() - 2 * progressBar.getPaddingX(), progressBar.getHeight() / 4 - progressBar.getPaddingY() + 4);
            menuBox.setPosition(progressBar.getX() + progressBar.getPaddingX(), progressBar.getY() + progressBar.getPaddingY() + (progressBar.getHeight() << 1) / 3);
            menuBox.setSize(progressBar.getWidth() - 2 * progressBar.getPaddingX(), progressBar.getHeight() / 3 - progressBar.getPaddingY());
            detailBox.setText(Texts.strings[298], null, 1, GameView.getDefaultFont(), null, 1);
            menuBox.setText(Texts.strings[299], null, 1, GameView.getDefaultFont(), null, 1);
        } else if (pendingCode == 356) {
            menuBox.setText(Texts.replace(Texts.strings[pendingCode], "[x]", new StringBuffer().append("").append(pendingUpgrade).toString()), null, 1, GameView.getDefaultFont(), null, 1);
        } else {
            // Tutorial popups put the shared heading in detailBox, with the message directly below
            // it.
            if (pendingCode == 361 || pendingCode == 362 || pendingCode == 360) {
                detailBox.setPosition(progressBar.getX() + progressBar.getPaddingX(), progressBar.getY() + progressBar.getPaddingY());
                detailBox.setSize(progressBar.getWidth() - 2 * progressBar.getPaddingX(), progressBar.getHeight() / 3 - progressBar.getPaddingY());
                detailBox.setText(Texts.strings[363], null, 1, GameView.getDefaultFont(), null, 1);
                menuBox.setPosition(detailBox.getX(), detailBox.getY() + detailBox.getHeight());
                menuBox.setSize(detailBox.getWidth(), progressBar.getHeight() - detailBox.getHeight() - 2 * progressBar.getPaddingY());
            } else if (pendingCode == 290 || pendingCode == 296) {
                menuBox.setPosition(GameView.screenWidth / 10, 0);
                menuBox.setSize((GameView.screenWidth << 3) / 10, GameView.screenHeight);
            }
            menuBox.setText(Texts.strings[pendingCode], null, 1, GameView.getDefaultFont(), null, 1);
        }
        detailBox.setColors(GameView.titleColor, GameView.titleColor);
        menuBox.setColors(GameView.textColor, GameView.textColor);
    }

    private void paintPopup(Graphics graphics) {
        if (pendingCode == 298) {
            rewardSprite.setFrame(0);
            rewardSprite.setPosition(progressBar.getX() + progressBar.getPaddingX() + progressBar.getWidth() / 2 - rewardSprite.getWidth() / 2, progressBar.getY() + progressBar.getPaddingY());
            rewardSprite.paint(graphics);
            graphics.setColor(GameView.lineColor);
            graphics.drawLine(progressBar.getX() + progressBar.getPaddingX(), detailBox.getY() + detailBox.getHeight(), progressBar.getX() + progressBar.getWidth() - 2 * progressBar.getPaddingX(), detailBox.getY() + detailBox.getHeight());
        }
        // detailBox is painted only for popups that layoutPopup gave a detail text.
        if (pendingCode == 298 || pendingCode == 361 || pendingCode == 362 || pendingCode == 360) {
            detailBox.setPosition(detailBox.getX(), detailBox.getY());
            detailBox.paint(graphics);
        }
        // Purchase, payment and score popups are drawn full screen over a panel in their own
        // colours.
        if (pendingCode == 366 || pendingCode == 367 || pendingCode == 289 || pendingCode == 290 || pendingCode == 296) {
            GameView.drawPanel(graphics, 0, 0, GameView.screenWidth, GameView.screenHeight, -13219756, -15590883, GameView.screenHeight, GameView.screenHeight, true);
            menuBox.setColors(-1, -1);
        }
        GameView.resetSelectionColor();
        menuBox.setPosition(menuBox.getX(), menuBox.getY());
        menuBox.paint(graphics);
    }

    /**
     * Weight a stage can still award for one difficulty tier. index must be 0..20 because of index
     * / 7. Tier 0 counts only tile state 0, tier 1 also counts 3, and tier 2 also counts 2.
     * Otherwise the group minimum applies. Example: index 9, pressType 1, state 3 gives
     * weightsMid[1] = 7; state 1 gives weightsMin[1] = 2.
     */
    public static int getStageReward(int index, int pressType) {
        pickWeight = 0;
        if (pressType == 0) {
            if (GameView.gameLogic.getTileStates()[index] == 0) {
                pickWeight = weightsLow[index / 7];
            }
        }
        if (pressType == 1) {
            if (GameView.gameLogic.getTileStates()[index] == 0 || GameView.gameLogic.getTileStates()[index] == 3) {
                pickWeight = weightsMid[index / 7];
            }
        }
        if (pressType == 2) {
            if (GameView.gameLogic.getTileStates()[index] == 0 || GameView.gameLogic.getTileStates()[index] == 3 || GameView.gameLogic.getTileStates()[index] == 2) {
                pickWeight = weightsHigh[index / 7];
            }
        }
        if (pickWeight == 0) {
            pickWeight += weightsMin[index / 7];
        }
        return pickWeight;
    }

    private void paintHud(Graphics graphics) {
        if (bottomVisible || placing) {
            topBar.setPosition(0, pipSprite.getHeight() / 2 + 2);
            topBar.paint(graphics);
            // The inner !highlighted never holds here, so this is true only while highlighted and
            // in the last 4 of every 16 animation clocks. That makes the keep's bar blink between
            // the halves of barImage. levelState.maxHp must be non-zero.
            if (levelState.highlighted && (!levelState.highlighted && (!tutorial.isActive() || tutorial.getStep() != 2) || GameView.animClock % 16L >= 12L)) {
                graphics.drawRegion(barImage, 0, barImage.getHeight() / 2, barImage.getWidth() * levelState.hp / levelState.maxHp, barImage.getHeight() / 2, 0, topBar.getWidth() / 4 - 2, pipSprite.getHeight() / 2 + topBar.getHeight() / 2 + 1, 0);
            } else {
                graphics.drawRegion(barImage, 0, 0, barImage.getWidth() * levelState.hp / levelState.maxHp, barImage.getHeight() / 2, 0, topBar.getWidth() / 4 - 2, pipSprite.getHeight() / 2 + topBar.getHeight() / 2 + 1, 0);
            }

            // The unlocks are loaded from the repository the first time they are needed.
            if (Tower.unlocks == null)
                Tower.unlocks = StageRepository.getInstance().getUnlocks();
            for (int pip = 0; pip < 8; pip++) {
                switch (pip) {
                    case 0:
                        // Frame 8 is the unlit pip. The first four pips light when either of two
                        // unlocks is owned, the last four each follow one unlock, and all stay
                        // unlit unless campaignLevel is set.
                        if (!Tower.unlocks[0].isOwned() && !Tower.unlocks[1].isOwned() || !campaignLevel) {
                            pipSprite.setFrame(8);
                            break;
                        }
                        pipSprite.setFrame(pip);
                        break;
                    case 1:
                        if (!Tower.unlocks[4].isOwned() && !Tower.unlocks[5].isOwned() || !campaignLevel) {
                            pipSprite.setFrame(8);
                            break;
                        }
                        pipSprite.setFrame(pip);
                        break;
                    case 2:
                        if (!Tower.unlocks[2].isOwned() && !Tower.unlocks[3].isOwned() || !campaignLevel) {
                            pipSprite.setFrame(8);
                            break;
                        }
                        pipSprite.setFrame(pip);
                        break;
                    case 3:
                        if (!Tower.unlocks[6].isOwned() && !Tower.unlocks[7].isOwned() || !campaignLevel) {
                            pipSprite.setFrame(8);
                            break;
                        }
                        pipSprite.setFrame(pip);
                        break;
                    case 4:
                        if (Tower.unlocks[8].isOwned() && campaignLevel) {
                            pipSprite.setFrame(pip);
                            break;
                        }
                        pipSprite.setFrame(8);
                        break;
                    case 5:
                        if (Tower.unlocks[11].isOwned() && campaignLevel) {
                            pipSprite.setFrame(pip);
                            break;
                        }
                        pipSprite.setFrame(8);
                        break;
                    case 6:
                        if (Tower.unlocks[9].isOwned() && campaignLevel) {
                            pipSprite.setFrame(pip);
                            break;
                        }
                        pipSprite.setFrame(8);
                        break;
                    case 7:
                        if (Tower.unlocks[10].isOwned() && campaignLevel) {
                            pipSprite.setFrame(pip);
                            break;
                        }
                        pipSprite.setFrame(8);
                        break;
                }
                pipSprite.setPosition(barImage.getWidth() / 3 + (pipSprite.getWidth() - 1) * pip, 1);
                pipSprite.paint(graphics);
            }
        }
        if (!bottomVisible || placing) {
            bottomBar.setPosition(GameView.centerX - bottomBar.getWidth() / 2, GameView.screenHeight - (bottomBar.getHeight() << 3) / 7);
            bottomBar.paint(graphics);
            if ((menuIndex == 3 && !StageRepository.getInstance().getTowers()[1].isUnlocked()) || (menuIndex == 4 && !StageRepository.getInstance().getTowers()[0].isUnlocked()) || (menuIndex == 5 && !StageRepository.getInstance().getTowers()[2].isUnlocked())) {
                statusB.setPosition(GameView.centerX - bottomBar.getWidth() * 3 / 10, GameView.screenHeight - bottomBar.getHeight() * 9 / 14 - statusB.getHeight() / 2);
                statusB.paint(graphics);
                graphics.setColor(GameView.highlightColor);
                GameView.spriteCache.drawNumber(graphics, Upgrades.getBalance(), GameView.centerX + bottomBar.getWidth() * 15 / 100, GameView.screenHeight - bottomBar.getHeight() * 9 / 14, 3);
            } else {
                arrowSprite.setFrame(2);
                arrowSprite.setPosition(GameView.centerX - bottomBar.getWidth() * 3 / 10, GameView.screenHeight - bottomBar.getHeight() * 9 / 14 - arrowSprite.getHeight() / 2);
                arrowSprite.paint(graphics);
                graphics.setColor(GameView.highlightColor);
                GameView.spriteCache.drawNumber(graphics, gold, GameView.centerX + bottomBar.getWidth() * 15 / 100, GameView.screenHeight - bottomBar.getHeight() * 9 / 14, 3);
            }
        }
        if (bottomVisible) {
            leftPanel.setPosition(0, GameView.screenHeight - leftPanel.getHeight());
            leftPanel.paint(graphics);
            arrowSprite.setFrame(1);
            arrowSprite.setPosition(arrowSprite.getWidth() / 6, GameView.screenHeight - (arrowSprite.getHeight() << 2) / 3);
            arrowSprite.paint(graphics);
            bonusIcon.setPosition(GameView.screenWidth / 9 + 1, GameView.screenHeight - bonusIcon.getHeight() / 2 - arrowSprite.getHeight() * 5 / 6);
            bonusIcon.paint(graphics);

            // Waves left after the current one. In survival the current wave number (1-based) is
            // shown instead, with the arrow mirrored.
            if (WaveSpawner.waveCount - WaveSpawner.currentWave - 1 > 0) {
                graphics.setColor(GameView.highlightColor);
                if (gameMode == 1) {
                    GameView.spriteCache.drawNumber(graphics, WaveSpawner.currentWave + 1, GameView.screenWidth * 18 / 100, GameView.screenHeight - arrowSprite.getHeight() * 5 / 6, 3);
                    arrowSprite.setTransform(2);
                } else {
                    GameView.spriteCache.drawNumber(graphics, WaveSpawner.waveCount - WaveSpawner.currentWave - 1, GameView.screenWidth * 18 / 100, GameView.screenHeight - arrowSprite.getHeight() * 5 / 6, 3);
                    arrowSprite.setTransform(0);
                }
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(GameView.screenWidth * 23 / 100, GameView.screenHeight - (arrowSprite.getHeight() << 2) / 3);
                arrowSprite.paint(graphics);
            }
            int waveIndex = WaveSpawner.currentWave;
            // While a wave spawns, the preview skips ahead to the following waves, except on the
            // last wave.
            if (waveSpawner.isSpawning() && WaveSpawner.currentWave != WaveSpawner.waveCount - 1) {
                waveIndex++;
            }
            for (int slot = 0; slot < 2; slot++) {
                if (waveIndex + slot < WaveSpawner.waveCount) {
                    int kind = WaveSpawner.getWaveType(waveIndex + slot);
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
                    // Frames below 20 are ordinary unit icons, kinds 7 and 8 map to frames 0 and 1
                    // of bigUnitIcon, and unknown kinds draw nothing.
                    if (frame >= 0 && frame < 20) {
                        unitIcon.setFrame(frame);
                        unitIcon.setPosition(GameView.screenWidth * 33 / 100 + unitIcon.getWidth() * slot * 9 / 8, GameView.screenHeight - unitIcon.getHeight() / 2 - arrowSprite.getHeight() * 5 / 6);
                        unitIcon.paint(graphics);
                    }
                    // A special wave is drawn only in the first slot. It also ends the preview, so
                    // nothing is drawn after it.
                    if (frame >= 20) {
                        if (slot != 1) {
                            frame -= 20;
                            bigUnitIcon.setFrame(frame);
                            if (WaveSpawner.waveCount - WaveSpawner.currentWave - 1 > 0) {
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
            graphics.setColor(GameView.highlightColor);
            GameView.spriteCache.drawNumber(graphics, gold, GameView.screenWidth * 90 / 100, GameView.screenHeight - arrowSprite.getHeight() * 5 / 6, 3);
            halfW = closeGlyph.getWidth() / 2;
            halfH = closeGlyph.getHeight() / 2 - 2;
            // Each counter badge is drawn only while its count is positive. Rotation and mirroring
            // point it toward its screen edge.
            if (bonusTopLeft > 0) {
                closeGlyph.setTransform(3);
                closeGlyph.setPosition(topBar.getWidth() - closeGlyph.getWidth() / 4, topBar.getHeight() / 2 - closeGlyph.getHeight() / 2 + pipSprite.getHeight() + 2);
                closeGlyph.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, bonusTopLeft, topBar.getWidth() - closeGlyph.getWidth() / 4 + halfW, topBar.getHeight() / 2 + pipSprite.getHeight() + closeGlyph.getHeight() / 10, 3);
            }
            if (bonusTop > 0) {
                closeGlyph.setTransform(0);
                closeGlyph.setPosition(GameView.centerX - closeGlyph.getWidth() / 2, GameView.screenHeight - closeGlyph.getHeight() - leftPanel.getHeight());
                closeGlyph.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, bonusTop, GameView.centerX - closeGlyph.getWidth() / 2 + halfW, GameView.screenHeight - closeGlyph.getHeight() - leftPanel.getHeight() + halfH, 3);
            }
            if (bonusBottom > 0) {
                closeGlyph.setTransform(0);
                closeGlyph.setPosition(0, (GameView.screenHeight << 1) / 3 - closeGlyph.getHeight() / 2);
                closeGlyph.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, bonusBottom, 0 + halfW, (GameView.screenHeight << 1) / 3 - closeGlyph.getHeight() / 2 + halfH, 3);
            }
            if (bonusRight > 0) {
                closeGlyph.setTransform(2);
                closeGlyph.setPosition(GameView.screenWidth - closeGlyph.getWidth(), (GameView.screenHeight << 1) / 3 - closeGlyph.getHeight() / 2);
                closeGlyph.paint(graphics);
                GameView.spriteCache.drawNumber(graphics, bonusRight, GameView.screenWidth - closeGlyph.getWidth() + halfW, (GameView.screenHeight << 1) / 3 - closeGlyph.getHeight() / 2 + halfH, 3);
            }
        }
        int pulse;
        Math.abs(pulse = timer % 20 - 10);
        graphics.setFont(GameView.getDefaultFont());
        GameView.economy.getActiveCount();
    }

    public final void paint(Graphics graphics) {
        // The HUD is hidden while any menu, placement, popup or early tutorial step is up. It is
        // recomputed on every paint.
        if (buildMenuOpen || towerMenuOpen || placing || menuActive && !tutorial.isActive() || tutorial.isActive() && tutorial.getStep() < 2 || hasPopup) {
            bottomVisible = false;
        } else {
            bottomVisible = true;
        }
        // Deferred layout requested by static code such as closeSummary.
        if (refreshPending) {
            layoutPopup();
            refreshPending = false;
        }
        if (overlayOpen) {
            // End-of-level summary
            pad = 10;
            summaryBg.setPosition(0, 0);
            summaryBg.paint(graphics);
            progressBar.paint(graphics);
            int top = progressBar.getY() - GameView.spriteCache.font.getHeight();
            graphics.setFont(GameView.getDefaultFont());
            if (pendingCode == 361 || pendingCode == 362 || pendingCode == 360 || pendingCode == 356) {
                tutorial.paintMessage(graphics);
            }
            if (!hasPopup) {
                graphics.setColor(GameView.textColor);
                if (gameMode == 1) {
                    view.getTitleFont().drawText(graphics, Texts.strings[273], GameView.centerX, GameView.spriteCache.font.getHeight() + top, 17);
                    graphics.drawString(Texts.strings[274] + " " + (WaveSpawner.currentWave + 1), GameView.centerX, (GameView.spriteCache.font.getHeight() << 1) + pad + top, 17);
                } else {
                    if (overlayOpen) {
                        if (victory) {
                            view.getTitleFont().drawText(graphics, Texts.strings[164], GameView.centerX, GameView.spriteCache.font.getHeight() + top, 17);
                        }
                        if (defeat) {
                            view.getTitleFont().drawText(graphics, Texts.strings[165], GameView.centerX, GameView.spriteCache.font.getHeight() + top, 17);
                        }
                    }
                    graphics.drawString(Texts.strings[271] + " " + (stageIndex + 1), GameView.centerX, (GameView.spriteCache.font.getHeight() << 1) + pad + top, 17);
                }
                columnX = progressBar.getX() + progressBar.getWidth() / 8;
                rowH = GameView.spriteCache.font.getHeight() + (pad << 3) / 10;
                top -= 3;
                graphics.setColor(GameView.lineColor);
                graphics.drawLine(columnX, rowH * 3 - 3 + top, columnX + progressBar.getWidth() * 6 / 8, rowH * 3 - 3 + top);
                graphics.setColor(GameView.rowColor);
                graphics.fillRect(columnX, rowH * 3 + top, progressBar.getWidth() * 6 / 8, rowH);
                graphics.fillRect(columnX, rowH * 5 + top, progressBar.getWidth() * 6 / 8, rowH);
                graphics.fillRect(columnX, rowH * 7 + top, progressBar.getWidth() * 6 / 8, rowH);
                graphics.setColor(GameView.bonusRowColor);
                graphics.fillRect(columnX, rowH * 9 + top, progressBar.getWidth() * 6 / 8, rowH - 1);
                graphics.setColor(GameView.scoreRowColor);
                graphics.fillRect(columnX, rowH * 10 + top, progressBar.getWidth() * 6 / 8, rowH - 1);
                columnX = progressBar.getX() + progressBar.getWidth() / 8 + pad / 2 + arrowSprite.getWidth() / 2 - 2;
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
                columnX = progressBar.getX() + progressBar.getWidth() * 7 / 8 - pad / 2;
                // Elapsed time as m:ss. Example: 125000 ms shows 2:05.
                GameView.spriteCache.drawText(graphics, elapsedMs / 60000 + ":" + elapsedMs / 1000 % 60 / 10 + elapsedMs / 1000 % 10, columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + rowH * 3 + top, 24);
                GameView.spriteCache.drawNumber(graphics, gold, columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + (rowH << 2) + top, 24);
                // Remaining keep health as a whole percentage. Example: hp 45 of 60 shows 75%.
                GameView.spriteCache.drawText(graphics, levelState.hp * 100 / levelState.maxHp + "%", columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + rowH * 5 + top, 24);
                GameView.spriteCache.drawNumber(graphics, killCount, columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + rowH * 6 + top, 24);
                GameView.spriteCache.drawNumber(graphics, towersBuilt, columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + rowH * 7 + top, 24);
                GameView.spriteCache.drawNumber(graphics, GameView.economy.gold, columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + (rowH << 3) + top, 24);
                GameView.scoreFont.drawText(graphics, "+" + bonusGold, columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + rowH * 9 + top, 24);
                GameView.scoreFont.drawNumber(graphics, rewardAmount, columnX, (rowH - GameView.spriteCache.font.getHeight()) / 2 + rowH * 10 + top, 24);
                GameView.softKey.setFrame(0);
                GameView.softKey.setPosition(1, GameView.screenHeight - GameView.softKey.getHeight() - 1);
                GameView.softKey.paint(graphics);
                GameView.softKey.setFrame(3);
                GameView.softKey.setPosition(GameView.screenWidth - GameView.softKey.getWidth(), GameView.screenHeight - GameView.softKey.getHeight());
                GameView.softKey.paint(graphics);
                pad = 6;
                return;
            }
            paintPopup(graphics);
            if (pendingCode != 290 && pendingCode != 289 && pendingCode != 361 && pendingCode != 362 && pendingCode != 360 && pendingCode != 356 && pendingCode != 296) {
                GameView.softKey.setFrame(1);
                GameView.softKey.setPosition(GameView.screenWidth - GameView.softKey.getWidth(), GameView.screenHeight - GameView.softKey.getHeight());
                GameView.softKey.paint(graphics);
            }
            pad = 6;
        } else {
            paintMap(graphics);
            effectPool.paint(graphics);
            pathFinder.paint(graphics);
            waveSpawner.paint(graphics);
            levelState.paint(graphics);
            pathFinder.animate();
            waveSpawner.animate();
            effectPool.animate();
            unitManager.animate();
            particleSystem.paint(graphics);
            if (placing) {
                // Blink the tower being placed.
                if (animFrame < 4) {
                    this.selectedTower.paint(graphics);
                }
                animFrame++;
                animFrame %= 8;
            }
            waveSpawner.flush();
            particleSystem.paint(graphics);
            projectileManager.paint(graphics);
            paintHud(graphics);
            if (buildMenuOpen) {
                paintBuildMenu(graphics);
            } else if (towerMenuOpen) {
                paintTowerMenu(graphics);
            }
            if (bottomVisible && !suppressDraw) {
                GameView.economy.paint(graphics);
            }
            if (tutorial.isActive()) {
                // Each tutorial step positions the cursor once. Step 2 moves it beside the keep on
                // the top row and highlights the keep; step 3 clears the highlight and moves it to
                // the bottom centre.
                if (!tutorial.isStepPrepared()) {
                    if (tutorial.getStep() == 2) {
                        cursorX = levelState.keepColumn + 1;
                        cursorY = levelState.topRow;
                        levelState.highlighted = true;
                    } else if (tutorial.getStep() == 3) {
                        levelState.highlighted = false;
                        cursorX = mapWidth / 2 - 1;
                        cursorY = mapHeight - 4;
                    }
                    tutorial.setStepPrepared(true);
                }
                tutorial.paint(graphics);
                return;
            }
            // Once the tutorial ends, the input lock set in startLevel is lifted on one frame
            // only.
            if (!tutorial.isStepPrepared()) {
                tutorial.setStepPrepared(true);
                menuActive = false;
                suppressDraw = false;
                buildMenuOpen = false;
            }
        }
    }

    public final void setMenuActive(boolean menuFlag) {
        // Setting menuActive always takes effect. Clearing it is ignored in screen mode 2 while a
        // menu, placement, popup, key 72 or the tutorial lock still needs it.
        if (menuFlag || !menuActive || GameView.getScreenMode() != 2 || !buildMenuOpen && !towerMenuOpen && !placing && !hasPopup && GameView.getLastKey() != 72 && !suppressDraw) {
            menuActive = menuFlag;
        }
    }

    public final void setHostCursor(int x) {
        host.setCursor(x, x);
    }

    public static int getFrameCount() {
        return frameCount;
    }

    /** Per-tick update: camera follow, game objects, and the end of the level. */
    public final void update() {
        // The camera follows only while no menu holds input, or while a tower is being placed or
        // the tutorial lock is on. It never moves under the summary.
        if ((!menuActive || placing || suppressDraw) && !overlayOpen) {
            BattleScreen self = this;
            // Target camera that puts the cursor tile's centre (half of 28 px) at the horizontal
            // screen centre. It accounts for the 13 px shift per row of the isometric grid.
            camX = -(cursorX * 28 - cursorY * 13) + GameView.centerX - 14;
            // Vertical target puts the cursor row at 3/5 of the screen height, offset by half a 26
            // px row.
            self.camY = -(cursorY * 26) + GameView.screenHeight * 3 / 5 - 13;
            // Never scroll down past 129 px, which keeps a top margin above row 0.
            if (self.camY > 129) {
                self.camY = 129;
            }
            // Lower limit keeps the last map row above about 4/5 of the lower-left panel's height.
            if (self.camY < -26 * mapHeight - (leftPanel.getHeight() << 2) / 5 + GameView.screenHeight - 1) {
                self.camY = -26 * mapHeight - (leftPanel.getHeight() << 2) / 5 + GameView.screenHeight - 1;
            }
            // Horizontal limits depend on cursorY because every row is shifted 13 px left. A fixed
            // bound would cut off the left or right edge of skewed rows.
            if (self.camX > cursorY * 13) {
                self.camX = cursorY * 13;
            }
            if (self.camX < cursorY * 13 - 13 - mapWidth * 28 + GameView.screenWidth) {
                self.camX = cursorY * 13 - 13 - mapWidth * 28 + GameView.screenWidth;
            }
            if (cameraY < self.camY) {
                // Ease toward the target by half the remaining gap, at most 13 px per tick.
                // Example: a gap of 60 moves 13, a gap of 10 moves 5. Integer halving leaves a 1
                // px gap unclosed.
                if ((self.camY - cameraY) / 2 > 13) {
                    cameraY += 13;
                } else {
                    cameraY += (self.camY - cameraY) / 2;
                }
            }
            if (cameraY > self.camY) {
                if ((self.camY - cameraY) / 2 < -13) {
                    cameraY -= 13;
                } else {
                    cameraY += (self.camY - cameraY) / 2;
                }
            }
            // Slow the horizontal pan while still scrolling vertically.
            self.zoom = 1;
            // The ±1 tolerance matches the 1 px gap that halving cannot close. Without it the
            // horizontal pan would stay at half speed forever.
            if (cameraY > self.camY + 1 || cameraY < self.camY - 1) {
                self.zoom = 2;
            }
            if (cameraX < self.camX) {
                // Horizontal step is capped at 14 px, or 7 px while zoom is 2.
                if ((self.camX - cameraX) / 2 > 14 / self.zoom) {
                    cameraX += 14 / self.zoom;
                } else {
                    cameraX += (self.camX - cameraX) / 2;
                }
            }
            if (cameraX > self.camX) {
                if ((self.camX - cameraX) / 2 < -14 / self.zoom) {
                    cameraX -= 14 / self.zoom;
                } else {
                    cameraX += (self.camX - cameraX) / 2;
                }
            }
        }
        // Game objects advance only while no menu is active and the summary is closed. Opening any
        // menu therefore pauses the level.
        if (!menuActive && !overlayOpen) {
            if (gameMode == 1) {
                musicPlayer.update();
            }
            pathFinder.update();
            levelState.update();
            waveSpawner.update();
            projectileManager.update();
            // Victory is tested first. On a tick where the last wave finished and hp also reached
            // zero, only victory is set and defeatCount is not raised.
            if (!victory && waveSpawner.isFinished()) {
                victory = true;
            } else if (!defeat && levelState.hp <= 0) {
                defeat = true;
                // Counts lost levels across restarts. The confirm handler turns every third defeat
                // into popup 298 and resets the count.
                defeatCount++;
            }
            // The summary opens only once the economy reports no active entries and the level has
            // been won or lost. Because of short-circuit evaluation, timer counts only the ticks
            // where both of those hold. The == test then fires exactly once, after 16 *
            // timerMultiplier such ticks (16 ticks, about one second at 62 ms each), and only
            // reset() clears timer.
            if (GameView.economy.getActiveCount() <= 0 && (victory || defeat) && ++timer == 16 * timerMultiplier && !overlayOpen) {
                overlayOpen = true;
                GameView.economy.settle();
                if (gameMode == 0) {
                    // Campaign score, before the difficulty multiplier. Example: hp 80 of 100
                    // gives 800, 40 kills give 400, economy gold 2 gives 200, 6 towers give 300.
                    // The next lines add leftover gold, the time bonus and the win bonus.
                    rewardAmount = levelState.hp * 1000 / levelState.maxHp + killCount * 10 + GameView.economy.gold * 100 + towersBuilt * 50;
                    // Leftover gold is worth 5 points per coin divided by 4 - (themeId - 14): 3
                    // for theme 15, 2 for 16, 1 for 17. themeId must stay within 15..17, because
                    // 18 would divide by zero. Example: 300 gold on theme 15 adds 1500 / 3 = 500.
                    rewardAmount = rewardAmount + gold * 5 / (4 - (themeId + 1 - 15));
                    // Time bonus of 5/3 point per second under 300 s, with whole seconds taken
                    // from elapsedMs. Example: 180 s adds (300 - 180) * 5 / 3 = 200; 300 s or more
                    // adds nothing.
                    rewardAmount = rewardAmount + Math.max(300 - elapsedMs / 1000, 0) * 5 / 3;
                    if (victory) {
                        // Win bonus grows with the stage. Stage index 2 adds 300, which completes
                        // the example at 800 + 400 + 200 + 300 + 500 + 200 + 300 = 2700.
                        rewardAmount += (stageIndex + 1) * 100;
                    }
                } else {
                    // Survival score. Example: wave 12, 90000 ms, 8 towers and 250 gold give 1200
                    // + 180 + 400 + 1250 = 3030. The elapsed term is 2 points per second.
                    rewardAmount = WaveSpawner.currentWave * 100 + (elapsedMs << 1) / 1000 + towersBuilt * 50 + gold * 5;
                }
                // Difficulty multiplier set in startLevel (100, 120 or 150), applied with integer
                // division. Example: 2700 at difficulty 1 gives 2700 * 120 / 100 = 3240.
                rewardAmount = rewardAmount * rewardPercent / 100;
                if (gameMode == 0) {
                    int stage = stageIndex;
                    int level = difficulty;
                    boolean won = victory;
                    int reward;
                    if (won) {
                        // Bonus weights add up across difficulty levels, but only while the
                        // stage's tile state allows each tier. Example: stage 3 in state 0 at
                        // difficulty 2 gives 4 + 5 + 6 = 15. At difficulty 0 it gives 4.
                        pickWeight = 0;
                        if (level >= 0 && GameView.gameLogic.getTileStates()[stage] == 0) {
                            pickWeight += weightsLow[stage / 7];
                        }
                        if (level > 0 && (GameView.gameLogic.getTileStates()[stage] == 0 || GameView.gameLogic.getTileStates()[stage] == 3)) {
                            pickWeight += weightsMid[stage / 7];
                        }
                        if (level >= 2 && (GameView.gameLogic.getTileStates()[stage] == 0 || GameView.gameLogic.getTileStates()[stage] == 3 || GameView.gameLogic.getTileStates()[stage] == 2)) {
                            pickWeight += weightsHigh[stage / 7];
                        }
                        // A win whose state rules out every tier still earns the group minimum: 1,
                        // 2 or 3 for stage groups 0..6, 7..13 and 14..20.
                        if (pickWeight == 0) {
                            pickWeight += weightsMin[stage / 7];
                        }
                        reward = pickWeight;
                    } else {
                        // A loss earns the weightsZero entry, which is 0 for every group. stage /
                        // 7 must still be a valid index, so stage must be 0..20.
                        reward = weightsZero[stage / 7];
                    }
                    bonusGold = reward;
                } else {
                    // Survival bonus is one point per ten waves, capped at 5. Example: wave 37
                    // gives 3, wave 80 gives 5.
                    bonusGold = WaveSpawner.currentWave / 10;
                    if (bonusGold > 5) {
                        bonusGold = 5;
                    }
                }
                // Runs once per level, together with the summary opening, so the bonus is credited
                // exactly once.
                Upgrades.addBalance(bonusGold);
                if (gameMode == 0) {
                    view.getShopScreen().recordScore(stageIndex, rewardAmount);
                } else {
                    view.getShopScreen().recordGold(rewardAmount);
                }
                if (victory) {
                    // Stage indices 6 and 13 are the last stages of the first two groups of seven
                    // used by the weight tables.
                    if (stageIndex == 6) {
                        StageRepository.getInstance().getHeroes()[0].activate();
                    } else if (stageIndex == 13) {
                        StageRepository.getInstance().getHeroes()[1].activate();
                    }
                    // Difficulty 0 records 3, difficulty 1 records 2, and any other difficulty
                    // records 1.
                    if (difficulty == 0) {
                        GameView.gameLogic.recordResult(stageIndex, 3);
                    } else if (difficulty == 1) {
                        GameView.gameLogic.recordResult(stageIndex, 2);
                    } else {
                        GameView.gameLogic.recordResult(stageIndex, 1);
                    }
                }
            }
            // The economy ticks every 16th frame (about once a second) during play, and on every
            // tick once the level has ended.
            if (frameCount % 16 == 0 || victory || defeat) {
                GameView.economy.tick();
            }
            frameCount++;
            // Each update counts as 62 ms, so 16 updates add 992 ms. All times shown in the
            // summary derive from this count, not from a clock.
            elapsedMs += 62;
            return;
        }
    }

    public static void resetBonuses() {
        bonusTopLeft = 0;
        bonusTop = 0;
        bonusBottom = 0;
        bonusRight = 0;
    }

    /**
     * levelState must be initialised before this call, because the cursor row is read from
     * levelState.topRow. progressBar must exist, since it is reset here.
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
        cursorY = levelState.topRow;
        // A fresh preview each level, so star changes made by the menus do not carry over.
        previewTower = new Tower(0, 0, 0, false);
        holdCounter = 0;
        blockedTicks = 0;
        resetBonuses();
        PathFinder.reset();
        waveSpawner.reset();
        EffectPool.reset();
        UnitManager.reset();
        ParticleSystem.reset();
        ProjectileManager.reset();
        GameView.economy.gold = 0;
        progressBar.reset();
        hasPopup = false;
        pendingCode = 0;
    }

    /**
     * Drops the cached sprites of the themes other than the given one.
     *
     * @param slot theme id (15..17)
     */
    public static void releaseThemeSprites(int slot) {
        if (slot != 15) {
            GameView.preloadSprite(199);
            GameView.preloadSprite(160);
            GameView.preloadSprite(149);
            GameView.preloadSprite(215);
            GameView.preloadSprite(170);
            GameView.preloadSprite(204);
            GameView.preloadSprite(216);
            GameView.preloadSprite(206);
            GameView.preloadSprite(187);
            GameView.preloadSprite(236);
            GameView.preloadSprite(243);
            GameView.preloadSprite(239);
            GameView.preloadSprite(249);
            GameView.preloadSprite(248);
            GameView.preloadSprite(250);
            GameView.preloadSprite(253);
        }
        if (slot != 16) {
            GameView.preloadSprite(201);
            GameView.preloadSprite(162);
            GameView.preloadSprite(147);
            GameView.preloadSprite(214);
            GameView.preloadSprite(173);
            GameView.preloadSprite(193);
            GameView.preloadSprite(208);
            GameView.preloadSprite(197);
            GameView.preloadSprite(198);
            GameView.preloadSprite(231);
            GameView.preloadSprite(209);
            GameView.preloadSprite(239);
            GameView.preloadSprite(249);
            GameView.preloadSprite(248);
            GameView.preloadSprite(250);
            GameView.preloadSprite(255);
        }
        if (slot != 17) {
            GameView.preloadSprite(200);
            GameView.preloadSprite(161);
            GameView.preloadSprite(148);
            GameView.preloadSprite(213);
            GameView.preloadSprite(169);
            GameView.preloadSprite(210);
            GameView.preloadSprite(219);
            GameView.preloadSprite(230);
            GameView.preloadSprite(180);
            GameView.preloadSprite(233);
            GameView.preloadSprite(217);
            GameView.preloadSprite(247);
            GameView.preloadSprite(235);
            GameView.preloadSprite(244);
            GameView.preloadSprite(237);
            GameView.preloadSprite(254);
        }
        // The loaded sprite fields are dropped on an explicit 0 or a theme change.
        // loadThemeSprites calls this before updating loadedTheme, so the test compares with the
        // previous theme.
        if (slot == 0 || loadedTheme != slot) {
            baseTile = null;
            overlaySprite = null;
            awardIcon = null;
            iceIcon = null;
            icon2 = null;
            for (int i = 0; i < 11; i++) {
                unitFrames[i] = null;
            }
        }
    }

    /**
     * Loads the sprites of the given theme.
     *
     * @param slot theme id (15..17)
     */
    public static void loadThemeSprites(int slot) {
        // Must run before loadedTheme is overwritten so the theme change is detected. A slot other
        // than 15..17 leaves the theme sprites unloaded.
        releaseThemeSprites(slot);
        loadedTheme = slot;
        if (slot == 15) {
            baseTile = GameView.createSprite(199);
            overlaySprite = GameView.createSprite(160);
            awardIcon = GameView.createSprite(149);
            iceIcon = GameView.createSprite(215);
            GameView.setBatch(10);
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
            GameView.setBatch(10);
        } else if (slot == 16) {
            baseTile = GameView.createSprite(201);
            overlaySprite = GameView.createSprite(162);
            awardIcon = GameView.createSprite(147);
            iceIcon = GameView.createSprite(214);
            GameView.setBatch(10);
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
            GameView.setBatch(10);
        } else if (slot == 17) {
            baseTile = GameView.createSprite(200);
            overlaySprite = GameView.createSprite(161);
            awardIcon = GameView.createSprite(148);
            iceIcon = GameView.createSprite(213);
            GameView.setBatch(10);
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
            GameView.setBatch(10);
        }
    }

    public static int getStageIndex() {
        return stageIndex;
    }

    public static int getGameMode() {
        return gameMode;
    }

    public static int getDifficulty() {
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
        if (gameMode == 0) {
            // One slot per mode and difficulty: mode * 3 + difficulty. The value is the 1-based
            // stage in the campaign, or theme + 20 (35..37) in survival.
            Stats.setSlot(gameMode * 3 + difficulty, stageIndex + 1);
        } else {
            Stats.setSlot(gameMode * 3 + difficulty, stageIndex + 20);
        }
        if (menuBox == null) {
            // The boxes and bar are created once and reused by later levels.
            menuBox = new MessageBox(Texts.boxSkin, Texts.boxFont, 129);
            ProgressBar.attach(menuBox);
        }
        if (detailBox == null) {
            detailBox = new MessageBox(Texts.boxSkin, Texts.boxFont, 129);
        }
        if (progressBar == null) {
            progressBar = new ProgressBar();
            ProgressBar.attach(menuBox);
        }
        // While the tutorial runs, input is held in the menu state until paint() releases it.
        if (tutorial.isActive()) {
            menuActive = true;
            suppressDraw = true;
            tutorial.start();
        } else {
            menuActive = false;
        }
        LevelInfo info;
        StageRepository repo;
        // Level data is optional. Without it the keep gets no bonus hit points.
        if ((info = (repo = StageRepository.getInstance()).getCurrentLevel()) != null) {
            levelState.init(repo.getPlayerLevel(), info.getBonusHp());
        } else {
            levelState.init(repo.getPlayerLevel(), 0);
        }
        victory = false;
        defeat = false;
        retreatRequested = false;
        restartOnClose = false;
        deferredCode = 0;
        // Ordering: the victory and defeat flags are cleared and levelState is initialised before
        // reset(), which reads levelState.topRow. The map is loaded afterwards.
        reset();
        progressBar.prepare();
        progressBar.setPosition((GameView.screenWidth - progressBar.getOuterWidth()) / 2, progressBar.getCurrentY());
        // Only the second position call takes effect; it centres the bar on the screen.
        progressBar.setPosition((GameView.screenWidth - progressBar.getOuterWidth()) / 2, (GameView.screenHeight - progressBar.getOuterHeight()) / 2);
        // Difficulty 0 pays 100 %, 1 pays 120 %, and higher pays 150 %.
        if (difficulty == 0) {
            rewardPercent = 100;
        } else if (difficulty == 1) {
            rewardPercent = 120;
        } else {
            rewardPercent = 150;
        }
        if (gameMode == 0) {
            campaignLevel = true;
            // Campaign stages map to themes in groups of seven: 1..7 use theme 15, 8..14 use 16,
            // and 15..21 use 17. Any other stage loads the fallback map with 500 gold.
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
            if (stage == 15) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + survivalMapIndex + ".m", 15);
            } else if (stage == 16) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + survivalMapIndex + ".m", 16);
            } else if (stage == 17) {
                MapLoader.load("/com/lannolor/fantasydefense/survival" + survivalMapIndex + ".m", 17);
            }
            musicPlayer.start();
            gold = 400;
        }
        cursorX = mapWidth / 2;
        cursorY = mapHeight - 4;
        // Maps shorter than four rows would otherwise start the cursor above row 0.
        if (cursorY < 0) {
            cursorY = 0;
        }
        // The camera starts centred on the cursor column, 52 px (two rows) down.
        cameraX = -(cursorX * 28) + GameView.centerX - 14;
        cameraY = 52;
        // Cleared before the calls below. If addGold runs during them, it stores its amount here,
        // and the campaign then opens popup 356 showing that amount.
        pendingUpgrade = 0;
        if (gameMode == 0) {
            stageSelect.prepare();
        }
        Session.getInstance().begin();
        view.onBattleStart();
        if (gameMode == 1) {
            if (Tower.unlocks == null) {
                Tower.unlocks = StageRepository.getInstance().getUnlocks();
            }
            boolean any = false;
            for (int i = 0; i < 11; i++) {
                if (Tower.unlocks[i].isOwned()) {
                    any = true;
                }
            }
            // In survival, owning any of unlocks 0..10 opens popup 339 over the summary. Its
            // answer sets campaignLevel.
            if (any) {
                overlayOpen = true;
                hasPopup = true;
                pendingCode = 339;
                layoutPopup();
            }
            return;
        }
        if (pendingUpgrade > 0) {
            overlayOpen = true;
            hasPopup = true;
            pendingCode = 356;
            if (!tutorial.isActive()) {
                tutorial.suspend();
            }
            layoutPopup();
        }
    }

    /**
     * Also records the amount so startLevel can announce it in popup 356.
     */
    public static void addGold(int amount) {
        gold += amount;
        pendingUpgrade = amount;
    }

    public static void setGold(int value) {
        gold = value;
    }

    public final boolean isExiting() {
        return exiting;
    }

    /**
     * True only when no tower is being placed and the level has neither been won nor lost.
     */
    public final boolean isIdle() {
        if (!placing && !victory && !defeat) {
            return true;
        }
        return false;
    }

    public final void paintHeader(Graphics graphics, MessageBox box) {
        paintHeader(graphics);
        MessageBox box2 = box;
        BattleScreen self = this;
        box2.setPosition(leftGearX(), GameView.screenHeight / 50 + gearSprite.getHeight());
        box.paint(graphics);
    }

    /**
     * Sized to span the gap between the small gears, below the large header gear.
     */
    public final void layoutHeaderBox(MessageBox box) {
        box.setSize(rightGearX() - leftGearX() + gearSmall.getWidth(), gearY() - GameView.screenHeight / 50 - gearSprite.getHeight());
    }
}
