/*
 * Checks the daily reward and level unlocking rules on one game, started once for the whole class
 * after wiping the device. For the daily reward, dayAfter writes a claim time and a day number
 * into record slots 46 and 47 and builds a fresh DefenseScreen that loads them. shownDay then
 * opens that screen and reads the day it saved back from slot 47. The last test drives the level
 * list directly and reads the level strings in slots 7 and 8. Saved data carries from test to
 * test, so the elixir test clears GameCore when it is done.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Device;
import com.lannolor.agave.RecordStorage;
import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.BattleTest;
import com.lannolor.fantasydefense.CampaignPathTest;
import com.lannolor.fantasydefense.GameView;

/**
 * The rules under the campaign path: the daily reward's day counter and fixed rewards, and which
 * level a won level opens.
 */
public class CampaignRulesTest {

    /**
     * Milliseconds in 24 hours; claim times are set whole days back from now with it.
     */
    private static final long DAY = 86400000L;

    /**
     * Shared by every test and set up once, so whatever one test writes to the record store is
     * still there in the next.
     */
    private static GameView game;

    @BeforeClass
    public static void newGame() {
        Device.wipe();
        game = CampaignPathTest.start();
    }

    /** Saves the claim time and the day, then lets a daily reward screen read and advance them. */
    private static DefenseScreen dayAfter(long claimTime, int day) {
        RecordStorage store = game.getRecordStore();
        // The claim time is stored as a decimal string and the day as an int. Both must be written
        // before the screen is built, because loadLastPlayed and loadMode read them from the
        // store.
        store.writeString(Long.toString(claimTime), 46);
        store.writeInt(day, 47);
        DefenseScreen screen = new DefenseScreen(game);
        screen.loadLastPlayed();
        screen.loadMode();
        return screen;
    }

    /** The day the screen shows, as it saves it on opening. */
    private static int shownDay(DefenseScreen screen) {
        // startMode saves the day the screen shows to slot 47, and releaseResources closes the
        // screen, so the value read back is what the player would see.
        screen.startMode();
        screen.releaseResources();
        return game.getRecordStore().readInt(47);
    }

    @Test
    public void theDayCounterFollowsTheCalendar() {
        // Cases traced below: claimed one day ago on day 3 moves to 4; one day ago on day 7 wraps
        // to 1; two days ago resets to 1; claimed just now does not advance.
        long now = System.currentTimeMillis();
        DefenseScreen screen = dayAfter(now - DAY, 3);
        assertTrue(screen.advanceDayIfNeeded());
        assertEquals(4, shownDay(screen));
        // A second call on the same screen returns false, so the day is not advanced twice.
        assertFalse(screen.advanceDayIfNeeded());

        screen = dayAfter(now - DAY, 7);
        assertTrue(screen.advanceDayIfNeeded());
        assertEquals(1, shownDay(screen));

        screen = dayAfter(now - 2 * DAY, 5);
        assertTrue(screen.advanceDayIfNeeded());
        assertEquals(1, shownDay(screen));

        assertFalse(dayAfter(now, 5).advanceDayIfNeeded());
    }

    @Test
    public void daysOneToSixGiveTheirFixedReward() {
        // Gold expected for days 1 to 6; the zero days give an elixir instead.
        int[] gold = {20, 0, 40, 0, 60, 0};
        for (int day = 1; day <= 6; day++) {
            // The saved day is the one before the day under test; day 1 follows day 7, so for day
            // 1 the counter wraps from 7.
            DefenseScreen screen = dayAfter(System.currentTimeMillis() - DAY, day == 1 ? 7 : day - 1);
            assertTrue(screen.advanceDayIfNeeded());
            // Snapshot taken before the screen opens, so any elixir owned afterwards but not here
            // is that day's reward.
            boolean[] owned = owned();
            screen.startMode();
            screen.handleKey(91);
            screen.handleKey(91);
            // Gold is zeroed just before dismissPending, so the check below counts only gold
            // credited from then on, not the earlier balance.
            BattleScreen.setGold(0);
            screen.dismissPending();
            screen.releaseResources();
            assertEquals("day " + day, gold[day - 1], BattleScreen.gold);
            boolean[] now = owned();
            int gained = -1;
            for (int i = 0; i < now.length; i++) {
                // At most one elixir may turn owned on a day; a second one fails the assertion on
                // gained.
                if (now[i] && !owned[i]) {
                    assertEquals("day " + day, -1, gained);
                    gained = i;
                }
            }
            // Days 2 and 4 give one of the weaker elixirs (1, 3, 5, 7), day 6 a stronger one.
            if (day == 2 || day == 4) {
                assertEquals("day " + day, 1, gained % 2);
            } else if (day == 6) {
                assertEquals("day " + day, 0, gained % 2);
            } else {
                assertEquals("day " + day, -1, gained);
            }
        }
    }

    @Test
    public void daySevenWithEveryElixirOwnedStandsItsRewardsOnTheQuestionMarksBaseline() throws Exception {
        LevelInfo[] elixirs = GameCore.getInstance().getElixirs();
        for (int i = 0; i < 8; i++) {
            elixirs[i].unlock();
        }
        // With day 6 saved and one day passed, the screen moves to day 7.
        DefenseScreen screen = dayAfter(System.currentTimeMillis() - DAY, 6);
        assertTrue(screen.advanceDayIfNeeded());
        screen.startMode();
        // the elixirs turned into gold and crystals, all lower than the question mark
        Sprite label = (Sprite) BattleTest.get(DefenseScreen.class, screen, "labelSprite");
        Sprite[] track = (Sprite[]) BattleTest.get(DefenseScreen.class, screen, "trackSprites");
        int[][] rewards = (int[][]) BattleTest.get(DefenseScreen.class, screen, "trackRewards");
        for (int i = 0; i < track.length; i++) {
            if (rewards[i][0] == 1) {
                assertEquals(label.getY() + label.getHeight(), track[i].getY() + track[i].getHeight());
            }
        }
        screen.releaseResources();
        // Clears the game data so that the eight elixirs unlocked above do not carry into other
        // tests on this shared game.
        GameCore.getInstance().clear();
    }

    /**
     * Owned flags of the eight elixirs, by index.
     */
    private static boolean[] owned() {
        LevelInfo[] elixirs = GameCore.getInstance().getElixirs();
        boolean[] owned = new boolean[8];
        for (int i = 0; i < owned.length; i++) {
            owned[i] = elixirs[i].isUnlocked();
        }
        return owned;
    }

    @Test
    public void aWonLevelOpensOnlyTheLevelAfterTheLastOpenOne() {
        UpgradeScreen list = GameView.levelList;
        RecordStorage store = game.getRecordStore();
        // Slot 7 holds one character per level, '1' when it is open; slot 8 holds one digit per
        // level for its result. Both strings are 21 characters long.
        list.resetProgress();
        list.restoreSelection();
        // Winning level index 0 with 2 opens index 1 and stores 2 at index 0.
        list.unlockAndSetLevel(0, 2);
        assertEquals("110000000000000000000", store.readString(7));
        assertEquals("200000000000000000000", store.readString(8));

        // Winning the first level again keeps the best result and opens nothing more.
        list.unlockAndSetLevel(0, 1);
        list.unlockAndSetLevel(0, 3);
        assertEquals("110000000000000000000", store.readString(7));
        assertEquals("100000000000000000000", store.readString(8));

        // With level 2 the last open one, winning level 1 opens nothing; winning level 2 opens 3.
        list.restoreSelection();
        list.unlockAndSetLevel(0, 1);
        assertEquals("110000000000000000000", store.readString(7));
        // Winning index 1 with 3 opens index 2 and stores 3 at index 1.
        list.unlockAndSetLevel(1, 3);
        assertEquals("111000000000000000000", store.readString(7));
        assertEquals("130000000000000000000", store.readString(8));

        // The last level of a campaign opens the first of the next.
        for (int level = 2; level < 7; level++) {
            list.restoreSelection();
            list.unlockAndSetLevel(level, 3);
        }
        assertEquals("111111110000000000000", store.readString(7));
    }
}
