package com.lannolor.fantasydefense;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.lannolor.agave.Device;
import com.lannolor.agave.Engine;

import unnamed.EnemyList;
import unnamed.Enemy;
import unnamed.GameCore;
import unnamed.PathFinder;
import unnamed.TileMap;
import unnamed.Tower2;
import unnamed.Upgrades;

/**
 * The battle as a player meets it: a level starts on its map, towers are built, upgraded and sold,
 * the waves walk to the keep and any open menu halts the battle.
 */
public class BattleTest {
    private static final int UP = 85, RIGHT = 86, DOWN = 87, LEFT = 88, BACK = 90, FIRE = 91;

    private Engine game;

    @Before
    public void toTheMainMenu() {
        game = mainMenu();
    }

    /** A new phone, through the first-run screens to the main menu. */
    public static Engine mainMenu() {
        Device.wipe();
        return Device.toMainMenu(Device.game());
    }

    /** Starts a stage as GameView's startGame does once the menus have chosen it. */
    public static void battle(Engine game, int mode, int level, int difficulty) throws Exception {
        setField(GameView.class, game, "gameMode", mode);
        setField(GameView.class, game, "levelIndex", level);
        setField(GameView.class, game, "difficulty", difficulty);
        Engine.changeState(18, 71, 3, true);
        assertTrue(Device.until(game, 18, 71, 5000));
        game.tick();
        ((GameView) game).paintScreen(Image.createImage(320, 240).getGraphics());
    }

    private void battle(int mode, int level, int difficulty) throws Exception {
        battle(game, mode, level, difficulty);
    }

    private void paint() {
        ((GameView) game).paintScreen(Image.createImage(320, 240).getGraphics());
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    private void tap(int x, int y) throws Exception {
        Device.pointer(game, 0, x, y);
        Device.pointer(game, 1, x, y);
    }

    private static int cursorCol() throws Exception {
        return getInt(BattleScreen.class, null, "cursorCol");
    }

    private static int cursorRow() throws Exception {
        return getInt(BattleScreen.class, null, "cursorRow");
    }

    public static PathFinder towers() throws Exception {
        return (PathFinder) get(BattleScreen.class, null, "pathFinder");
    }

    /** The number after "gold" in a map file. */
    private int mapGold(String name) throws Exception {
        java.io.InputStream in = getClass().getResourceAsStream("/com/lannolor/fantasydefense/" + name);
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c != -1; c = in.read()) {
            text.append((char) c);
        }
        String s = text.toString();
        int at = s.indexOf("\ngold ") + 6;
        return Integer.parseInt(s.substring(at, s.indexOf('\n', at)).trim());
    }

    public static Object get(Class type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static int getInt(Class type, Object owner, String name) throws Exception {
        return ((Integer) get(type, owner, name)).intValue();
    }

    public static void setField(Class type, Object owner, String name, int value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(owner, value);
    }

    @Test
    public void aLevelStartsOnItsMapWithItsGoldKeepAndMarkers() throws Exception {
        // level 1, a later level of each theme, and a bonus stage of the second theme
        int[][] stages = {{0, 0, 15}, {0, 4, 15}, {0, 10, 16}, {0, 17, 17}, {1, 16, 16}};
        for (int i = 0; i < stages.length; i++) {
            battle(stages[i][0], stages[i][1], 0);
            assertEquals(stages[i][2], BattleScreen.themeIndex);
            assertEquals(stages[i][0] == 0 ? mapGold("map" + (stages[i][1] + 1) + ".m") : 400, BattleScreen.gold);
            assertTrue(BattleScreen.tileMap.size() > 0);
            assertEquals(BattleScreen.tileMap.size(), ((Vector) get(unnamed.MarkerManager.class, null, "markers")).size());
            assertEquals(BattleScreen.stageStats.maxHealth, BattleScreen.stageStats.health);
            assertEquals(7, BattleScreen.stageStats.row);
            assertFalse(BattleScreen.popupShown);
        }
    }

    @Test
    public void theCameraFollowsTheCursorMovedByKeysTapsAndDrags() throws Exception {
        battle(0, 0, 0);
        int col = cursorCol();
        int row = cursorRow();
        Device.press(game, LEFT);
        Device.press(game, DOWN);
        assertEquals(col - 1, cursorCol());
        assertEquals(row + 1, cursorRow());
        ticks(40);
        // the cursor's cell is centred across the screen, at four fifths of its height (easing
        // stops a pixel short)
        assertEquals(140, cellX(cursorCol(), cursorRow()), 1);
        assertEquals(240 * 4 / 5 - 50, cellY(cursorRow()), 1);

        // a tap on the cell to the left moves the cursor there, a tap on the cursor confirms
        tap(cellX(col - 2, row + 1) + 20, cellY(row + 1) + 18);
        assertEquals(col - 2, cursorCol());
        ticks(40);
        tap(cellX(cursorCol(), cursorRow()) + 20, cellY(cursorRow()) + 18);
        assertTrue(BattleScreen.buildMode);
        Device.press(game, BACK);
        assertFalse(BattleScreen.buildMode);

        // dragging the map two cells to the right moves the cursor two cells to the left
        Device.pointer(game, 0, 100, 120);
        Device.pointer(game, 2, 185, 120);
        Device.pointer(game, 1, 185, 120);
        assertEquals(col - 4, cursorCol());
        assertFalse(BattleScreen.buildMode);
    }

    private static int cellX(int col, int row) {
        return col * 40 - row * 18 + BattleScreen.mapOffsetX;
    }

    private static int cellY(int row) {
        return row * 36 + BattleScreen.mapOffsetY;
    }

    @Test
    public void buildingOpensTheMenuUnlocksAndPlacesATowerForItsCost() throws Exception {
        battle(0, 0, 0);
        int gold = BattleScreen.gold;
        Device.press(game, FIRE);
        assertTrue(BattleScreen.buildMode && BattleScreen.actionMode);
        // the menu shows each of the six towers in turn, from the archer on
        for (int slot = 1; slot < 7; slot++) {
            paint();
            Tower2 shown = (Tower2) get(BattleScreen.class, null, "previewTower");
            assertEquals(20 + slot % 6, shown.type);
            Device.press(game, RIGHT);
        }
        // the paladin is locked: its price in crystals is asked for, and paid once there are enough
        Device.press(game, RIGHT);
        Device.press(game, RIGHT);
        Device.press(game, FIRE);
        assertEquals(275, BattleScreen.screenState);
        Device.press(game, FIRE);
        assertEquals(276, BattleScreen.screenState);
        paint();
        Device.press(game, BACK);
        assertFalse(BattleScreen.popupShown);
        int price = GameCore.getInstance().getTowers()[1].getCost();
        Upgrades.addCrystals(price);
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        assertFalse(BattleScreen.popupShown);
        assertTrue(GameCore.getInstance().getTowers()[1].isOwned());
        assertEquals(0, Upgrades.getBalance());

        // placing shows the ghost with its ranges; a road cell is refused, a free one takes it
        Device.press(game, FIRE);
        assertTrue(BattleScreen.placingTower);
        assertTrue(getInt(BattleScreen.class, null, "previewRange") > 0);
        assertTrue(getInt(BattleScreen.class, null, "previewSplash") > 0);
        paint();
        Device.press(game, UP);
        assertTrue(BattleScreen.tileMap.getTile(cursorCol(), cursorRow()) >= 0);
        Device.press(game, FIRE);
        assertTrue(BattleScreen.placingTower);
        assertEquals(gold, BattleScreen.gold);
        Device.press(game, DOWN);
        Device.press(game, FIRE);
        assertFalse(BattleScreen.placingTower || BattleScreen.actionMode);
        assertEquals(23, towers().findTower(cursorCol(), cursorRow()).type);
        assertEquals(gold - 70, BattleScreen.gold);

        // short of gold, the build menu refuses
        Device.press(game, LEFT);
        BattleScreen.gold = 30;
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        assertEquals(334, BattleScreen.screenState);
        assertFalse(BattleScreen.placingTower);
    }

    @Test
    public void aTowerUpgradesToThreeStarsAndSellsForItsRefund() throws Exception {
        battle(0, 0, 0);
        BattleScreen.gold = 1000;
        Device.press(game, FIRE);
        Device.press(game, LEFT);
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        Tower2 tower = towers().findTower(cursorCol(), cursorRow());
        assertEquals(20, tower.type);
        assertEquals(TileMap.TOWER, BattleScreen.tileMap.getTile(cursorCol(), cursorRow()));
        assertEquals(960, BattleScreen.gold);
        // paused and resumed with the tower's menu open, the cursor may leave the tower
        Device.press(game, FIRE);
        game.pause();
        Device.press(game, 89);
        Device.press(game, LEFT);
        paint();
        Device.press(game, RIGHT);
        Device.press(game, BACK);
        for (int level = 2; level <= 3; level++) {
            Device.press(game, FIRE);
            assertTrue(BattleScreen.upgradeMode);
            paint();
            Device.press(game, FIRE);
            assertEquals(level, tower.level);
        }
        assertEquals(960 - 20 - 40, BattleScreen.gold);
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        assertEquals(335, BattleScreen.screenState);
        Device.press(game, FIRE);
        // sell: the refund is half of all that was paid
        Device.press(game, RIGHT);
        paint();
        Device.press(game, FIRE);
        assertEquals(900 + 50, BattleScreen.gold);
        assertTrue(PathFinder.isBuildable(cursorCol(), cursorRow()));
        assertNull(towers().findTower(cursorCol(), cursorRow()));

        // a new tower with gold short of its upgrade is refused with 334
        Device.press(game, FIRE);
        Device.press(game, LEFT);
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        BattleScreen.gold = 10;
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        assertEquals(334, BattleScreen.screenState);
        assertEquals(1, towers().findTower(cursorCol(), cursorRow()).level);
    }

    @Test
    public void wavesWalkToTheKeepAndAreShotByTowersPetAndSiegeWeapon() throws Exception {
        Upgrades.addCrystals(GameCore.getInstance().getPetCost(1));
        assertTrue(GameCore.getInstance().purchasePet(1));
        GameCore.getInstance().getSiegeWeapons()[0].unlock();
        battle(0, 0, 0);
        int gold = BattleScreen.gold;
        // a defender beside the road
        Device.press(game, FIRE);
        Device.press(game, LEFT);
        Device.press(game, FIRE);
        Device.press(game, FIRE);
        gold -= 40;
        while (EnemyList.enemies.isEmpty()) {
            game.tick();
        }
        Enemy first = (Enemy) EnemyList.enemies.elementAt(0);
        assertEquals(EnemyList.typeAt(0), first.type);
        // it comes out of the path's entry, on the bottom row
        assertEquals((BattleScreen.tileMap.getRow(0, 0) - 1) * 36, first.screenY);
        int full = first.health;
        int hp = BattleScreen.stageStats.health;
        int kills = BattleScreen.kills;
        boolean shotByTower = false;
        boolean shotByKeep = false;
        for (int i = 0; i < 3000 && BattleScreen.kills == kills; i++) {
            int before = first.health;
            game.tick();
            if (i % 10 == 0) {
                paint();
            }
            if (first.health < before && first.screenY > 10 * 36) {
                shotByTower = true;
            }
            if (first.health < before && first.screenY <= 8 * 36) {
                shotByKeep = true;
            }
        }
        assertTrue(shotByTower && shotByKeep);
        assertTrue(first.health <= 0 && full > 0);
        assertEquals(kills + 1, BattleScreen.kills);
        assertTrue(BattleScreen.gold >= gold + first.getReward());
        assertTrue(BattleScreen.stageStats.health <= hp);

        // with no keep weapon or tower in reach, an enemy at the keep takes the keep's health
        GameCore.getInstance().clear();
        battle(0, 0, 0);
        for (int i = 0; i < 2000 && BattleScreen.stageStats.health == BattleScreen.stageStats.maxHealth; i++) {
            game.tick();
        }
        assertTrue(BattleScreen.stageStats.health < BattleScreen.stageStats.maxHealth);
        assertTrue(BattleScreen.stageStats.underAttack);
    }

    @Test
    public void anOpenMenuHaltsTheBattleAndClosingItGoesOn() throws Exception {
        battle(0, 0, 0);
        while (EnemyList.enemies.isEmpty()) {
            game.tick();
        }
        Enemy enemy = (Enemy) EnemyList.enemies.elementAt(0);
        Device.press(game, FIRE);
        assertTrue(BattleScreen.buildMode);
        int y = enemy.screenY;
        int tick = BattleScreen.getTickCount();
        ticks(50);
        assertEquals(y, enemy.screenY);
        assertEquals(tick, BattleScreen.getTickCount());
        Device.press(game, BACK);
        ticks(50);
        assertTrue(enemy.screenY != y);
        assertTrue(BattleScreen.getTickCount() > tick);
    }
}
