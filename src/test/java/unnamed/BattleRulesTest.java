/*
 * Checks the battle rules by building enemies and towers directly and reading BattleScreen's and
 * EnemyList's static fields, after the @Before method has put the game into a level 1 battle
 * through BattleTest's helpers. Map cells are 40 wide and 36 tall, and each row is shifted 18 to
 * the left. A cell (col, row) lies at x = col*40 - row*18 and y = row*36, and the tests go back
 * with row = y/36 and col = (x + row*18)/40. Statics such as gold, campaignMode, Tower2.upgrades
 * and EnemyList.enemies are set by each test that needs them.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.BattleTest;

/**
 * The rules the battle rests on: the maps' paths, where a tower may stand, what towers cost and
 * pay back, the damage over time and the end of the waves. Each test runs in a level 1 battle.
 */
public class BattleRulesTest {
    /**
     * Whose tick drives the whole battle in the wave test.
     */
    private Engine game;

    @Before
    public void levelOne() throws Exception {
        game = BattleTest.mainMenu();
        BattleTest.battle(game, 0, 0, 0);
    }

    /**
     * The effect timers are private fields of Enemy, read by name through BattleTest.getInt.
     */
    private static int timer(Enemy enemy, String name) throws Exception {
        return BattleTest.getInt(Enemy.class, enemy, name);
    }

    @Test
    public void everyMapLeadsItsPathsFromTheirEntriesToTheKeepAndLeavesCellsToBuildOn() throws Exception {
        // Twenty-five maps: map1 to map21, three survival maps and theme3.
        Vector maps = new Vector();
        for (int i = 1; i <= 21; i++) {
            maps.addElement("map" + i);
        }
        maps.addElement("survival1");
        maps.addElement("survival2");
        maps.addElement("survival3");
        maps.addElement("theme3");
        for (int m = 0; m < maps.size(); m++) {
            String name = (String) maps.elementAt(m);
            // Loading the map fills BattleScreen.tileMap, mapWidth, mapHeight and stageStats,
            // which all the checks below read.
            MapLoader.load("/com/lannolor/fantasydefense/" + name + ".m", -1);
            TileMap map = BattleScreen.tileMap;
            assertTrue(name, map.size() > 0);
            // Counts the buildable cells from the stage's top row, stageStats.row, downward; every
            // map must leave at least 20.
            int free = 0;
            for (int row = BattleScreen.stageStats.row; row < BattleScreen.mapHeight; row++) {
                for (int col = 0; col < BattleScreen.mapWidth; col++) {
                    free += PathFinder.isBuildable(col, row) ? 1 : 0;
                }
            }
            assertTrue(name, free >= 20);
            for (int p = 0; p < map.size(); p++) {
                BattleScreen.stageStats.setType(0, 0);
                Enemy enemy = new Enemy(p, 0, 0);
                // it stands on its entry from the start
                assertEquals(name, (map.getCol(p, 0) - 1) * 40 - (map.getRow(p, 0) - 1) * 18, enemy.screenX);
                assertEquals(name, (map.getRow(p, 0) - 1) * 36, enemy.screenY);
                // Runs up to 3000 updates, stopping once remainingDistance reaches 0. Each update
                // must return true and keep the enemy inside the map's rows and columns.
                for (int i = 0; i < 3000 && enemy.remainingDistance > 0; i++) {
                    assertTrue(enemy.update());
                    int row = enemy.screenY / 36;
                    int col = (enemy.screenX + row * 18) / 40;
                    assertTrue(name, row >= BattleScreen.stageStats.row && row < BattleScreen.mapHeight);
                    assertTrue(name, col >= 0 && col < BattleScreen.mapWidth);
                }
                // it stops before the keep's gate and takes the keep's health
                assertEquals(name, BattleScreen.stageStats.row * 36, enemy.screenY);
                int col = (enemy.screenX + BattleScreen.stageStats.row * 18) / 40;
                assertTrue(name + " " + col, col >= BattleScreen.stageStats.column
                        && col <= BattleScreen.stageStats.column + 4);
                // Two more updates let it strike the keep, so health drops below maxHealth.
                enemy.update();
                enemy.update();
                assertTrue(name, BattleScreen.stageStats.health < BattleScreen.stageStats.maxHealth);
            }
        }
    }

    @Test
    public void aTowerIsRefusedOnTheRoadAPropAnotherTowerOffTheMapOrShortOfGold() throws Exception {
        PathFinder towers = BattleTest.towers();
        // Exactly the build price of type 20. The four refused placements must leave all 40, and
        // the accepted one spends it all.
        BattleScreen.gold = 40;
        assertFalse(towers.placeTower(6, 13, 20, true));
        assertFalse(towers.placeTower(5, 15, 20, true));
        assertFalse(towers.placeTower(3, 6, 20, true));
        assertFalse(towers.placeTower(10, 14, 20, true));
        assertEquals(40, BattleScreen.gold);
        assertTrue(towers.placeTower(4, 14, 20, true));
        assertEquals(0, BattleScreen.gold);
        BattleScreen.gold = 50;
        // With 50 gold the occupied cell is still refused, and type 24 costs 90, more than the 50
        // held.
        assertFalse(towers.placeTower(4, 14, 20, true));
        assertFalse(towers.placeTower(4, 15, 24, true));
        assertEquals(50, BattleScreen.gold);
    }

    @Test
    public void eachLevelCostsTheBuildPriceThenHalfThenAllOfItAndSellingPaysHalfOfAllPaid() {
        // Build prices of types 20 to 25, in order.
        int[] prices = {40, 60, 50, 70, 90, 80};
        for (int i = 0; i < prices.length; i++) {
            Tower2 tower = new Tower2(4, 14, 20 + i, false);
            assertEquals(prices[i], tower.getUpgradeCost(1));
            assertEquals(prices[i] / 2, tower.getUpgradeCost(2));
            assertEquals(prices[i], tower.getUpgradeCost(3));
            assertEquals(prices[i] / 2, tower.getSellRefund());
            // One gold short of the first two upgrades together. For price 40 that is 59: the
            // upgrade to level 2 costs 20 and leaves 39, too little for the next one at 40.
            BattleScreen.gold = prices[i] * 3 / 2 - 1;
            assertTrue(tower.upgrade());
            assertEquals(2, tower.level);
            // The refund is half of all that was paid: at level 2 (40 + 20) / 2 = 30, and at level
            // 3 (80 + 20) / 2 = 50.
            assertEquals((prices[i] + prices[i] / 2) / 2, tower.getSellRefund());
            assertFalse(tower.upgrade());
            BattleScreen.gold = prices[i];
            assertTrue(tower.upgrade());
            assertEquals(0, BattleScreen.gold);
            assertEquals((prices[i] * 2 + prices[i] / 2) / 2, tower.getSellRefund());
            // Level 3 is the top level, so even 1000 gold buys no further upgrade.
            BattleScreen.gold = 1000;
            assertFalse(tower.upgrade());
            assertEquals(3, tower.level);
        }
    }

    @Test
    public void fireRateElixirsSpeedTowersUpOnceAtEveryLevel() {
        // With elixir 3 unlocked in campaign mode, the archer's interval is 85 percent of its
        // base: 12*85/100 = 10 at levels 1 and 2, and 8*85/100 = 6 at level 3.
        Tower2.upgrades = GameCore.getInstance().getElixirs();
        Tower2.upgrades[3].unlock();
        BattleScreen.campaignMode = true;
        Tower2 archer = new Tower2(4, 14, 21, true);
        assertEquals(12 * 85 / 100, archer.fireInterval);
        BattleScreen.gold = 1000;
        archer.upgrade();
        assertEquals(12 * 85 / 100, archer.fireInterval);
        archer.upgrade();
        assertEquals(8 * 85 / 100, archer.fireInterval);
    }

    @Test
    public void slowHalvesTheStepPoisonAndBurnTakeTheirStrengthOverThreeTicksEach() throws Exception {
        Enemy slowed = new Enemy(0, 0, 0);
        Enemy plain = new Enemy(0, 0, 0);
        // Enemies of type 2 ignore the slow: witch, though slowed, keeps the same pace as
        // witchPlain.
        Enemy witch = new Enemy(0, 2, 0);
        Enemy witchPlain = new Enemy(0, 2, 0);
        int start = plain.remainingDistance;
        slowed.applySlow(72);
        witch.applySlow(72);
        for (int i = 0; i < 21; i++) {
            slowed.update();
            plain.update();
            witch.update();
            witchPlain.update();
        }
        // an orc steps 15, slowed 15 / 2 = 7
        assertEquals((start - plain.remainingDistance) * 7 / 15, start - slowed.remainingDistance);
        assertEquals(witchPlain.remainingDistance, witch.remainingDistance);

        Enemy poisoned = new Enemy(0, 0, 0);
        Enemy demon = new Enemy(0, 3, 0);
        Enemy burnt = new Enemy(0, 3, 0);
        int orc = poisoned.health;
        int demonHealth = demon.health;
        // Poison of strength 8 takes exactly 8 from an orc over the 30 updates, and nothing from a
        // type-3 enemy, which burn of the same strength still hurts by 8.
        poisoned.applyPoison(8);
        demon.applyPoison(8);
        burnt.applyBurn(8);
        for (int i = 0; i < 30; i++) {
            poisoned.update();
            demon.update();
            burnt.update();
        }
        assertEquals(orc - 8, poisoned.health);
        assertEquals(demonHealth, demon.health);
        assertEquals(demonHealth - 8, burnt.health);

        // the towers: the elf burns, the warlock poisons, the sorcerer slows, the paladin's aura
        // hurts flyers around it
        BattleScreen.campaignMode = false;
        Tower2.upgrades = GameCore.getInstance().getElixirs();
        // Each tower type pairs with the timer its attack must start. The loop stops once that
        // timer is above 0, or after 200 attacks; the paladin has no timer and runs all 200.
        int[] types = {24, 25, 22, 23};
        String[] effects = {"burnTimer", "poisonTimer", "slowTimer", null};
        for (int t = 0; t < types.length; t++) {
            Tower2 tower = new Tower2(4, 14, types[t], false);
            // The paladin is tested against a type-1 enemy, the flyer type used below, and the
            // others against type 0. Each target stands one cell, 40, to the tower's right.
            Enemy target = new Enemy(0, t == 3 ? 1 : 0, 0);
            target.screenX = tower.screenX + 40;
            target.screenY = tower.screenY;
            EnemyList.enemies.removeAllElements();
            EnemyList.enemies.addElement(target);
            int health = target.health;
            for (int i = 0; i < 200 && (effects[t] == null || timer(target, effects[t]) == 0); i++) {
                tower.updateAndAttack();
            }
            assertTrue(target.health < health);
            if (effects[t] != null) {
                assertTrue(effects[t], timer(target, effects[t]) > 0);
            }
        }
        Tower2 paladin = new Tower2(4, 14, 23, false);
        Enemy flyer = new Enemy(0, 1, 0);
        Enemy flyerOut = new Enemy(0, 1, 0);
        // One flyer stands just inside splashRange on the right and the other just outside it on
        // the left. Four attacks take 1 each from the inside flyer's 150 and leave the outside one
        // untouched.
        flyer.screenX = paladin.screenX + paladin.splashRange - 1;
        flyer.screenY = paladin.screenY;
        flyerOut.screenX = paladin.screenX - paladin.splashRange - 1;
        flyerOut.screenY = paladin.screenY;
        EnemyList.enemies.removeAllElements();
        EnemyList.enemies.addElement(flyer);
        EnemyList.enemies.addElement(flyerOut);
        for (int i = 0; i < 4; i++) {
            paladin.updateAndAttack();
        }
        assertEquals(150 - 4, flyer.health);
        assertEquals(150, flyerOut.health);
    }

    @Test
    public void theStageIsWonWhenTheLastWaveIsSentAndItsLastEnemyIsDead() throws Exception {
        // The second entry of each wave's array is summed; at the end kills must equal that sum.
        Vector waves = (Vector) BattleTest.get(EnemyList.class, null, "waves");
        int total = 0;
        for (int i = 0; i < waves.size(); i++) {
            total += ((int[]) waves.elementAt(i))[1];
        }
        // On every tick each live enemy takes 100000 damage, so every enemy dies as soon as it is
        // sent. The loop stops at victory, or after 20000 ticks.
        for (int i = 0; i < 20000 && !BattleScreen.victory; i++) {
            for (int e = 0; e < EnemyList.enemies.size(); e++) {
                ((Enemy) EnemyList.enemies.elementAt(e)).takeDamage(100000);
            }
            game.tick();
        }
        assertTrue(BattleScreen.victory);
        assertFalse(BattleScreen.defeat);
        // Victory comes with the last wave index reached (waveSize - 1), every enemy counted as
        // killed and the list empty.
        assertEquals(EnemyList.waveSize - 1, EnemyList.waveIndex);
        assertEquals(total, BattleScreen.kills);
        assertTrue(EnemyList.enemies.isEmpty());
    }
}
