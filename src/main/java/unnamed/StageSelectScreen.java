/*
 * Runs a seven-day login reward screen. checkNewDay compares the stored claim time with
 * yesterday's and today's calendar dates and either advances the day counter, restarts it at 1, or
 * reports nothing new; enter then writes that state to record slots 46 and 47 before building the
 * screen. Days 1 to 6 show one fixed reward from the rewardDay arrays. Day 7 shows a horizontal
 * wheel of shuffled rewardPool entries, which tick scrolls to a randomly chosen one. onKey steps
 * the state field through the screen, and claimReward or applyPendingReward pays the reward. enter
 * must run before paint, onKey and tick, and release frees the sprite ids enter loaded, chosen by
 * the same day value.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class StageSelectScreen {
    /**
     * Horizontal gap after each wheel sprite. enter sets it to the highlight sprite's width before
     * layoutWheel reads it. It is static, so every instance shares it.
     */
    private static int rewardSpacing;
    private com.lannolor.fantasydefense.GameView game;
    /**
     * Time of the last counted claim in milliseconds since the epoch, kept as a decimal string in
     * record slot 46.
     */
    private long lastClaimTime;
    /**
     * Position in the seven-day cycle, 1 to 7, kept in record slot 47.
     */
    private int day;
    /**
     * Each rewardDay array is {type, amount}. For types 3 and 4 the amount is only the gold paid
     * when pickFromCandidates finds no candidate.
     */
    private int[] rewardDay1;
    private int[] rewardDay2;
    private int[] rewardDay3;
    private int[] rewardDay4;
    private int[] rewardDay5;
    private int[] rewardDay6;
    /**
     * Day 7 entries: {type, value}, or for type 4 {4, level index, gold amount}, where the gold is
     * used if that level is already unlocked. enter works on copies, so this table never changes.
     */
    private int[][] rewardPool;
    /**
     * Shuffled wheel order built by enter, parallel to wheelSprites: index i holds the reward that
     * wheelSprites[i] draws.
     */
    private int[][] wheelRewards;
    private Random random;
    /**
     * True once a reward has been revealed and not yet paid. While it is true, tick stops moving
     * the wheel and claimReward acts.
     */
    private boolean rewardPending;
    /**
     * 1 is gold, 2 crystals, 3 or 4 a level unlock whose index into levels is rewardValue. This
     * decides how the reward is shown and how it is paid.
     */
    private int rewardType;
    /**
     * Gold or crystal amount for types 1 and 2, level index for types 3 and 4.
     */
    private int rewardValue;
    private GameCore repository;
    private LevelInfo[] levels;
    private Sprite rewardSprite;
    private boolean spinning;
    /**
     * Index of the wheel entry the spin must stop on, chosen at random in enter.
     */
    private int selectedIndex;
    private Sprite[] wheelSprites;
    /**
     * stripLeft and stripRight are the inclusive pixel bounds of the wheel strip, so stripRight
     * equals stripLeft + stripWidth - 1. A sprite that passes stripRight re-enters at stripLeft.
     */
    private int stripLeft;
    private int stripRight;
    private int stripTop;
    private int stripWidth;
    private int stripHeight;
    /**
     * Index of the first sprite whose right edge lay past stripRight after the last scroll, or -1.
     * paintWheel draws a wrapped copy of this sprite.
     */
    private int wrapIndex;
    /**
     * targetLeft and targetWidth span the middle half of the screen. The spin aims the chosen
     * sprite's centre at this span's centre.
     */
    private int targetLeft;
    private int targetWidth;
    /**
     * Ticks elapsed in the spin. The spin ends once this exceeds spinDuration.
     */
    private int spinTick;
    /**
     * Value computeOffset returned on the previous tick, so each tick moves only the difference.
     */
    private int spinOffset;
    /**
     * computeOffset(spinDuration), the total distance the spin itself scrolls.
     */
    private int spinDistance;
    private int spinDuration;
    /**
     * Screen phase. Days 1 to 6 use 1 (panel only) and 2 (reward shown). Day 7 uses 1 idle, 2
     * opening, 3 ready to spin, and 4 spinning or stopped.
     */
    private int state;
    /**
     * Frame count for the day 7 opening. enter starts it at 1.
     */
    private int animCounter;
    private MessageBox messageBox;
    private com.lannolor.fantasydefense.ProgressBar progressBar;
    private Sprite separatorSprite;
    private Sprite bottomTileSprite;
    private Sprite middleTileSprite;
    private Sprite headerSprite;
    private Sprite headerLogoSprite;
    private Sprite sideSprite;
    private Sprite highlightSprite;
    private Sprite arrowSprite;
    private Sprite panelSprite;
    private Sprite backgroundSprite;
    private Sprite leftKeySprite;
    private Sprite rightKeySprite;
    private Sprite ribbonSprite;
    private Sprite titleBarSprite;
    private Sprite footerSprite;
    private Sprite tileSprite;
    private Sprite markerSprite;
    private Sprite glyphSprite;
    private com.lannolor.fantasydefense.SpriteTextPainter textPainter;
    /**
     * Resting y of the arrow. paintArrow lifts it by arrowBob on alternate four-frame spans.
     */
    private int arrowY;
    private int arrowBob;
    private int wideMarkerGap;
    private int centerMarkerX;
    private int openMarkerGap;
    private int closedMarkerGap;
    private int tileRowX;
    private int tileRowY;
    private int panelMarkerGap;
    private int panelMarkerX;
    private int ribbonMarkerGap;
    private int rowY;
    private int markerY;
    private int textY;
    /**
     * Extra vertical offset between stacked text lines, a negative quarter of the font's line
     * height. A line height of 16 gives -4.
     */
    private int lineOffset;

    public StageSelectScreen(com.lannolor.fantasydefense.GameView game) {
        this.game = game;
        this.random = new Random();
        this.progressBar = new com.lannolor.fantasydefense.ProgressBar();
        this.repository = GameCore.getInstance();
        this.levels = this.repository.getElixirs();
        this.rewardDay1 = new int[]{1, 20};
        this.rewardDay2 = new int[]{3, 40};
        this.rewardDay3 = new int[]{1, 40};
        this.rewardDay4 = new int[]{3, 60};
        this.rewardDay5 = new int[]{1, 60};
        this.rewardDay6 = new int[]{4, 60};
        this.rewardPool = new int[][]{new int[]{2, 75}, new int[]{1, 75}, new int[]{4, 0, 75}, new int[]{4, 6, 75}, new int[]{4, 2, 75}, new int[]{4, 4, 75}};
        // Sized to the pool because enter fills one slot per pool entry.
        this.wheelRewards = new int[this.rewardPool.length][];
        this.wheelSprites = new Sprite[this.rewardPool.length];
        this.messageBox = new MessageBox(com.lannolor.agave.Engine.screenWidth, com.lannolor.agave.Engine.screenHeight, 129);
        com.lannolor.fantasydefense.ProgressBar.applyStyle(this.messageBox);
        this.textPainter = new com.lannolor.fantasydefense.SpriteTextPainter();
        // releaseSprite is called for id 225 and the painter's sprite is cleared here. enter later
        // attaches glyph sprite 226.
        com.lannolor.fantasydefense.GameView.releaseSprite(225);
        this.textPainter.sprite = null;
    }

    /**
     * Current time minus 48 hours (172800000 ms) as a decimal string. This is a claim two calendar
     * days back, which normally matches neither yesterday nor today in checkNewDay, so the cycle
     * restarts at day 1.
     */
    public static String twoDaysAgo() {
        return Long.toString(System.currentTimeMillis() - 172800000L);
    }

    public final void loadTime() {
        // Long.parseLong throws NumberFormatException if slot 46 does not hold a decimal number.
        this.lastClaimTime = Long.parseLong(this.game.getRecordStore().readString(46));
    }

    public final void loadDay() {
        this.day = this.game.getRecordStore().readInt(47);
    }

    public final void enter() {
        // Saves the values that checkNewDay or setDay may have changed, so loadTime and loadDay
        // read them back after a restart.
        this.game.getRecordStore().writeString(Long.toString(this.lastClaimTime), 46);
        this.game.getRecordStore().writeInt(this.day, 47);
        this.rewardPending = false;
        // day is expected in 1..7. Any other value leaves state, sprites and layout untouched, and
        // paint and release then do nothing.
        if (this.day != 7) {
            this.state = 1;
        }
        switch (this.day) {
            case 1:
                pickReward(this.rewardDay1);
                break;
            case 2:
                pickReward(this.rewardDay2);
                break;
            case 3:
                pickReward(this.rewardDay3);
                break;
            case 4:
                pickReward(this.rewardDay4);
                break;
            case 5:
                pickReward(this.rewardDay5);
                break;
            case 6:
                pickReward(this.rewardDay6);
                break;
            case 7:
                this.state = 1;
                this.animCounter = 1;
                int i = 0;
                // Copies each entry array so that the gold fallback rewrite below leaves
                // rewardPool intact for the next day 7.
                int[][] entries = new int[this.rewardPool.length][];
                while (i < entries.length) {
                    entries[i] = new int[this.rewardPool[i].length];
                    System.arraycopy(this.rewardPool[i], 0, entries[i], 0, this.rewardPool[i].length);
                    i++;
                }
                // level rewards that are already unlocked become gold rewards
                for (int j = 0; j < entries.length; j++) {
                    if (entries[j][0] == 4 && this.levels[entries[j][1]].isUnlocked()) {
                        entries[j][0] = 1;
                        // The third element, the gold amount, moves into the value slot: {4, 2,
                        // 75} becomes {1, 75, 75}.
                        entries[j][1] = entries[j][2];
                    }
                }
                Vector remaining = new Vector(this.rewardPool.length);
                for (int j = 0; j < entries.length; j++) {
                    remaining.addElement(entries[j]);
                }
                // Draws without replacement, giving a random order. Both sides have
                // rewardPool.length entries, so remaining ends empty.
                for (int j = 0; j < this.wheelRewards.length; j++) {
                    int pick = Math.abs(this.random.nextInt()) % remaining.size();
                    this.wheelRewards[j] = (int[]) remaining.elementAt(pick);
                    remaining.removeElementAt(pick);
                }
                // The wheel stays still until onKey in state 3 sets spinning.
                this.spinning = false;
                break;
        }
        switch (this.day) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Only days 1 to 6 load this panel set. release frees the same ids when day is
                // still 1 to 6.
                this.panelSprite = com.lannolor.fantasydefense.GameView.createSprite(21);
                this.backgroundSprite = com.lannolor.fantasydefense.GameView.createSprite(1);
                this.leftKeySprite = com.lannolor.fantasydefense.GameView.createSprite(11);
                this.rightKeySprite = com.lannolor.fantasydefense.GameView.createSprite(10);
                this.ribbonSprite = com.lannolor.fantasydefense.GameView.createSprite(89);
                this.titleBarSprite = com.lannolor.fantasydefense.GameView.createSprite(9);
                this.footerSprite = com.lannolor.fantasydefense.GameView.createSprite(19);
                // Uses rewardType and rewardValue as pickReward left them, so a fallback to gold
                // gets the gold sprite.
                this.rewardSprite = createRewardSprite(this.rewardType, this.rewardValue);
                break;
            case 7:
                loadWheelSprites();
                break;
        }
        // These three sprites are loaded for every day and are freed in both branches of release.
        this.tileSprite = com.lannolor.fantasydefense.GameView.createSprite(103);
        this.markerSprite = com.lannolor.fantasydefense.GameView.createSprite(136);
        this.glyphSprite = com.lannolor.fantasydefense.GameView.createSprite(226);
        this.textPainter.sprite = this.glyphSprite;
        // Negation happens before division, so the quotient truncates toward zero: a line height
        // of 18 also gives -4.
        this.lineOffset = -this.game.getBitmapFont().getLineHeight() / 4;
        switch (this.day) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                layoutSimple();
                // On day 3, [x] is replaced with 4, the number of days left until day 7.
                showMessage(com.lannolor.agave.Engine.replace(com.lannolor.agave.Engine.texts[313], "[x]", Integer.toString(7 - this.day)) + " " + com.lannolor.agave.Engine.texts[312]);
                break;
            case 6:
                layoutSimple();
                showMessage(com.lannolor.agave.Engine.texts[314] + " " + com.lannolor.agave.Engine.texts[312]);
                break;
            case 7:
                // This must come before layoutWheel, which spaces the strip by rewardSpacing.
                // highlightSprite exists here only because loadWheelSprites ran above.
                rewardSpacing = this.highlightSprite.getWidth();
                layoutWheel();
                showMessage(com.lannolor.agave.Engine.texts[315]);
                break;
        }
        if (this.day == 7) {
            // The choice is made after layout so the chosen sprite's laid-out position can be
            // measured below.
            this.selectedIndex = Math.abs(this.random.nextInt()) % this.wheelRewards.length;
            this.rewardType = this.wheelRewards[this.selectedIndex][0];
            this.rewardValue = this.wheelRewards[this.selectedIndex][1];
            Sprite chosen = this.wheelSprites[this.selectedIndex];
            this.spinTick = 0;
            this.spinOffset = 0;
            this.spinDuration = 100;
            this.spinDistance = computeOffset(this.spinDuration);
            int chosenCenter = chosen.getX() + (chosen.getWidth() / 2);
            int targetCenter = this.targetLeft + (this.targetWidth / 2);
            // Distance a rightward scroll must move the chosen centre to reach the target centre.
            // A centre right of the target has to wrap: with stripWidth 300, chosen centre 200 and
            // target 160 the distance is 300 - 40 = 260.
            int distance = chosenCenter > targetCenter ? this.stripWidth - (chosenCenter - targetCenter) : targetCenter - chosenCenter;
            // start offset so that the spin stops with the chosen reward under the target
            int startShift = distance - (this.spinDistance % this.stripWidth);
            // distance is never negative and the remainder is below stripWidth, so one addition makes
            // the shift non-negative.
            if (startShift < 0) {
                startShift += this.stripWidth;
            }
            // Example: stripWidth 300, spinDistance 1480 (remainder 280) and distance 100 give
            // startShift -180, raised to 120. Then 120 + 1480 = 1600 = 5 × 300 + 100, so the spin
            // ends on the target.
            scroll(startShift);
        }
    }

    /**
     * Sets rewardType and rewardValue from a {type, amount} pair. Types 3 and 4 take the value
     * from the repository's locked weak or strong candidates instead of from the array.
     */
    private void pickReward(int[] reward) {
        this.rewardType = reward[0];
        if (this.rewardType == 3) {
            pickFromCandidates(this.repository.getLockedWeakElixirs(), reward);
        } else if (this.rewardType == 4) {
            pickFromCandidates(this.repository.getLockedStrongElixirs(), reward);
        } else {
            this.rewardValue = reward[1];
        }
    }

    /**
     * Picks one candidate at random as rewardValue, which claimReward later uses as an index into
     * levels. With no candidates the reward becomes reward[1] gold, so a day with nothing left to
     * unlock still pays.
     */
    private void pickFromCandidates(int[] candidates, int[] reward) {
        if (candidates.length == 0) {
            this.rewardType = 1;
            this.rewardValue = reward[1];
            return;
        }
        this.rewardValue = candidates[Math.abs(this.random.nextInt()) % candidates.length];
    }

    /**
     * Types 1 and 2 ignore value. Type 3 has sprites only for values 1, 3, 5 and 7, and type 4 only
     * for 0, 2, 4 and 6. Any other pair returns null.
     */
    private static Sprite createRewardSprite(int type, int value) {
        switch (type) {
            case 1:
                Sprite goldSprite = com.lannolor.fantasydefense.GameView.createSprite(224);
                goldSprite.setFrame(2);
                return goldSprite;
            case 2:
                Sprite bonusSprite = com.lannolor.fantasydefense.GameView.createSprite(132);
                bonusSprite.setFrame(0);
                return bonusSprite;
            case 3:
                // Every inner case returns, so control never falls from type 3 into type 4.
                switch (value) {
                    case 1:
                        Sprite level1Sprite = com.lannolor.fantasydefense.GameView.createSprite(84);
                        level1Sprite.setFrame(0);
                        return level1Sprite;
                    case 2:
                    case 4:
                    case 6:
                    default:
                        return null;
                    case 3:
                        Sprite level3Sprite = com.lannolor.fantasydefense.GameView.createSprite(79);
                        level3Sprite.setFrame(0);
                        return level3Sprite;
                    case 5:
                        Sprite level5Sprite = com.lannolor.fantasydefense.GameView.createSprite(86);
                        level5Sprite.setFrame(0);
                        return level5Sprite;
                    case 7:
                        Sprite level7Sprite = com.lannolor.fantasydefense.GameView.createSprite(87);
                        level7Sprite.setFrame(0);
                        return level7Sprite;
                }
            case 4:
                switch (value) {
                    case 0:
                        Sprite level0Sprite = com.lannolor.fantasydefense.GameView.createSprite(56);
                        level0Sprite.setFrame(0);
                        return level0Sprite;
                    case 1:
                    case 3:
                    case 5:
                    default:
                        return null;
                    case 2:
                        Sprite level2Sprite = com.lannolor.fantasydefense.GameView.createSprite(49);
                        level2Sprite.setFrame(0);
                        return level2Sprite;
                    case 4:
                        Sprite level4Sprite = com.lannolor.fantasydefense.GameView.createSprite(48);
                        level4Sprite.setFrame(0);
                        return level4Sprite;
                    case 6:
                        Sprite level6Sprite = com.lannolor.fantasydefense.GameView.createSprite(62);
                        level6Sprite.setFrame(0);
                        return level6Sprite;
                }
            default:
                return null;
        }
    }

    /**
     * Loads the day 7 sprite set and one reward sprite per wheel slot. enter must have filled
     * wheelRewards first, since each sprite is built from its entry.
     */
    private void loadWheelSprites() {
        this.progressBar.loadSprites();
        this.separatorSprite = com.lannolor.fantasydefense.GameView.createSprite(12);
        this.bottomTileSprite = com.lannolor.fantasydefense.GameView.createSprite(111);
        this.middleTileSprite = com.lannolor.fantasydefense.GameView.createSprite(28);
        this.headerSprite = com.lannolor.fantasydefense.GameView.createSprite(4);
        this.headerLogoSprite = com.lannolor.fantasydefense.GameView.createSprite(92);
        this.sideSprite = com.lannolor.fantasydefense.GameView.createSprite(45);
        this.highlightSprite = com.lannolor.fantasydefense.GameView.createSprite(91);
        this.arrowSprite = com.lannolor.fantasydefense.GameView.createSprite(110);
        for (int i = 0; i < this.wheelRewards.length; i++) {
            this.wheelSprites[i] = createRewardSprite(this.wheelRewards[i][0], this.wheelRewards[i][1]);
        }
    }

    /**
     * Positions the day 1 to 6 screen. It needs the sprites and lineOffset that enter set up.
     */
    private void layoutSimple() {
        this.backgroundSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.backgroundSprite.getWidth()) / 2, (com.lannolor.agave.Engine.screenHeight - this.backgroundSprite.getHeight()) / 2);
        com.lannolor.fantasydefense.GameView.placeAtTop(this.titleBarSprite);
        // The panel top sits at 9/40 of the screen height: 72 on a 320-pixel screen.
        this.panelSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.panelSprite.getWidth()) / 2, (com.lannolor.agave.Engine.screenHeight * 9) / 40);
        com.lannolor.fantasydefense.GameView.placeAtBottom(this.footerSprite);
        this.leftKeySprite.setPosition(0, com.lannolor.agave.Engine.screenHeight - this.leftKeySprite.getHeight());
        this.rightKeySprite.setPosition(com.lannolor.agave.Engine.screenWidth - this.rightKeySprite.getWidth(), com.lannolor.agave.Engine.screenHeight - this.rightKeySprite.getHeight());
        // Centres the reward horizontally on the panel, with its bottom at 19/22 of the panel
        // height.
        this.rewardSprite.setPosition(this.panelSprite.getX() + ((this.panelSprite.getWidth() - this.rewardSprite.getWidth()) / 2), (this.panelSprite.getY() + ((this.panelSprite.getHeight() * 19) / 22)) - this.rewardSprite.getHeight());
        this.textY = this.panelSprite.getY() + this.panelSprite.getHeight() + (com.lannolor.agave.Engine.screenHeight / 26);
        // On a 240 by 320 screen the box is 170 by 60.
        this.messageBox.setSize((com.lannolor.agave.Engine.screenWidth * 17) / 24, (com.lannolor.agave.Engine.screenHeight * 3) / 16);
        this.messageBox.setPosition((com.lannolor.agave.Engine.screenWidth - this.messageBox.getWidth()) / 2, this.textY + this.game.getBitmapFont().getLineHeight() + this.lineOffset);
        // Left edge of a row of six tiles centred on the panel.
        this.tileRowX = this.panelSprite.getX() + ((this.panelSprite.getWidth() - (this.tileSprite.getWidth() * 6)) / 2);
        this.tileRowY = this.panelSprite.getY() + (this.panelSprite.getHeight() / 8);
        this.panelMarkerGap = markerGap(this.tileSprite.getWidth() * 6, 6, 6);
        // Left marker of the centre pair, half a gap and one marker width left of the panel
        // centre. paint mirrors the others outward from here.
        this.panelMarkerX = ((this.panelSprite.getX() + (this.panelSprite.getWidth() / 2)) - (this.panelMarkerGap / 2)) - this.markerSprite.getWidth();
        this.markerY = markerYFor(this.tileRowY);
        // Three markers with four gaps, one gap at each end. A 60-pixel ribbon and 8-pixel markers
        // give (60 - 24) / 4 = 9, and the third marker paint draws then ends one gap before the
        // ribbon's right edge.
        this.ribbonMarkerGap = markerGap(this.ribbonSprite.getWidth(), 3, 4);
    }

    /**
     * Space left within width by the given number of markers, split into gaps. Width 240 with
     * 15 markers of 8 and 16 gaps gives (240 - 120) / 16 = 7.
     */
    private int markerGap(int width, int markers, int gaps) {
        return (width - (markers * this.markerSprite.getWidth())) / gaps;
    }

    /**
     * Y for a marker resting on a row. The marker hangs above rowTop and overlaps the row by 2/13
     * of its height, so a 13-pixel marker gets rowTop - 11.
     */
    private int markerYFor(int rowTop) {
        return (rowTop - this.markerSprite.getHeight()) + ((this.markerSprite.getHeight() << 1) / 13);
    }

    /**
     * Lays out the day 7 screen: the wheel sprites in a row centred on the screen, then the arrow,
     * header logo, progress bar, text rows and marker gaps. It needs wheelSprites, rewardSpacing
     * and the sprites from loadWheelSprites and enter.
     */
    private void layoutWheel() {
        this.stripWidth = 0;
        for (int i = 0; i < this.wheelSprites.length; i++) {
            this.stripWidth += this.wheelSprites[i].getWidth() + rewardSpacing;
        }
        // stripWidth counts one trailing gap per sprite, so after wrapping the last and first
        // sprites are spaced like the rest.
        this.stripLeft = (com.lannolor.agave.Engine.screenWidth - this.stripWidth) / 2;
        this.wrapIndex = -1;
        // The row top sits at 83/163 of the header height: 83 for a 163-pixel header.
        this.rowY = (this.headerSprite.getHeight() * 83) / 163;
        int tallest = 0;
        for (int i = 0; i < this.wheelSprites.length; i++) {
            if (tallest < this.wheelSprites[i].getHeight()) {
                tallest = this.wheelSprites[i].getHeight();
            }
        }
        // If every wheel sprite is shorter than the arrow, the strip height comes from the type 4,
        // value 4 sprite, which is created only to be measured. releaseRewardSprite(4, 4) then
        // frees ids 48 and 62.
        if (tallest < this.arrowSprite.getHeight()) {
            tallest = createRewardSprite(4, 4).getHeight();
            releaseRewardSprite(4, 4);
        }
        this.stripHeight = tallest;
        // Centres the strip vertically within one tile height below rowY.
        this.stripTop = this.rowY + ((this.tileSprite.getHeight() - this.stripHeight) / 2);
        int x = this.stripLeft;
        for (int i = 0; i < this.wheelSprites.length; i++) {
            // Bottom-aligns each sprite to the strip. Crystal rewards (type 2) sit higher by 3/14
            // of their own height.
            int y = (this.stripTop + this.stripHeight) - this.wheelSprites[i].getHeight();
            if (this.wheelRewards[i][0] == 2) {
                y -= (this.wheelSprites[i].getHeight() * 3) / 14;
            }
            this.wheelSprites[i].setPosition(x, y);
            x += this.wheelSprites[i].getWidth() + rewardSpacing;
        }
        // x has advanced by stripWidth, so this is the strip's last pixel column.
        this.stripRight = x - 1;
        this.targetWidth = com.lannolor.agave.Engine.screenWidth / 2;
        this.targetLeft = (com.lannolor.agave.Engine.screenWidth - this.targetWidth) / 2;
        // The logo overlaps the header's bottom by 11/24 of its own height.
        int logoOverlap = (this.headerLogoSprite.getHeight() * 11) / 24;
        this.headerLogoSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.headerLogoSprite.getWidth()) / 2, this.headerSprite.getHeight() - logoOverlap);
        this.progressBar.setPosition((com.lannolor.agave.Engine.screenWidth - this.progressBar.getFullWidth()) / 2, this.headerSprite.getHeight());
        this.separatorSprite.setPosition(0, this.progressBar.getPosY() + this.progressBar.getShortHeight());
        // The arrow is centred vertically on the strip and horizontally on the screen.
        this.arrowY = this.stripTop + ((this.stripHeight - this.arrowSprite.getHeight()) / 2);
        this.arrowBob = this.arrowSprite.getHeight() / 19;
        this.arrowSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.arrowSprite.getWidth()) / 2, this.arrowY);
        this.markerY = markerYFor(this.rowY);
        int textTop = (this.headerSprite.getHeight() << 3) / 119;
        int textBottom = (this.headerSprite.getHeight() * 50) / 119;
        // Centres two text lines, the day label and the line paintMenu draws below it, between
        // 8/119 and 50/119 of the header height. The pair is two line heights plus lineOffset
        // tall.
        this.textY = ((((textBottom - textTop) - ((this.game.getBitmapFont().getLineHeight() << 1) + this.lineOffset)) / 2) + textTop);
        // Fits the message box inside the progress bar, inset by the cap width on the left and
        // right and by the body height at the top and bottom.
        this.messageBox.setSize(this.progressBar.getInnerWidth() - (2 * this.progressBar.getCapWidth()), this.progressBar.getOneSegmentHeight() - (2 * this.progressBar.getBodyHeight()));
        this.messageBox.setPosition(this.progressBar.getInnerLeft() + this.progressBar.getCapWidth(), this.progressBar.getBodyTop() + this.progressBar.getBodyHeight());
        // Fifteen markers across the screen for paintIdleRow: the centre one plus seven on each
        // side.
        this.wideMarkerGap = markerGap(com.lannolor.agave.Engine.screenWidth, 15, 16);
        this.centerMarkerX = (com.lannolor.agave.Engine.screenWidth - this.markerSprite.getWidth()) / 2;
        // paintOpeningRow spreads five markers over five tile widths from each screen edge, while
        // paintClosedRow packs five into three tile widths.
        this.openMarkerGap = markerGap(this.tileSprite.getWidth() * 5, 5, 4);
        this.closedMarkerGap = markerGap(this.tileSprite.getWidth() * 3, 5, 4);
    }

    /**
     * Frees the sprites enter loaded for the current day and clears their fields. day must still
     * hold the value enter used, because it picks which ids are freed; a day outside 1 to 7 frees
     * nothing.
     */
    public final void release() {
        switch (this.day) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                com.lannolor.agave.Engine.releaseSprite(21);
                com.lannolor.agave.Engine.releaseSprite(1);
                com.lannolor.agave.Engine.releaseSprite(11);
                com.lannolor.agave.Engine.releaseSprite(10);
                com.lannolor.agave.Engine.releaseSprite(89);
                com.lannolor.agave.Engine.releaseSprite(9);
                com.lannolor.agave.Engine.releaseSprite(103);
                com.lannolor.agave.Engine.releaseSprite(136);
                com.lannolor.agave.Engine.releaseSprite(19);
                com.lannolor.agave.Engine.releaseSprite(226);
                this.panelSprite = null;
                this.backgroundSprite = null;
                this.leftKeySprite = null;
                this.rightKeySprite = null;
                this.ribbonSprite = null;
                this.titleBarSprite = null;
                this.tileSprite = null;
                this.markerSprite = null;
                this.footerSprite = null;
                this.glyphSprite = null;
                this.textPainter.sprite = null;
                // rewardType and rewardValue select the ids freed, so they must match what enter
                // used to create rewardSprite.
                releaseRewardSprite(this.rewardType, this.rewardValue);
                this.rewardSprite = null;
                return;
            case 7:
                this.progressBar.releaseSprites();
                com.lannolor.agave.Engine.releaseSprite(12);
                com.lannolor.agave.Engine.releaseSprite(111);
                com.lannolor.agave.Engine.releaseSprite(28);
                com.lannolor.agave.Engine.releaseSprite(4);
                com.lannolor.agave.Engine.releaseSprite(92);
                com.lannolor.agave.Engine.releaseSprite(103);
                com.lannolor.agave.Engine.releaseSprite(136);
                com.lannolor.agave.Engine.releaseSprite(91);
                com.lannolor.agave.Engine.releaseSprite(45);
                com.lannolor.agave.Engine.releaseSprite(110);
                com.lannolor.agave.Engine.releaseSprite(226);
                this.separatorSprite = null;
                this.bottomTileSprite = null;
                this.middleTileSprite = null;
                this.headerSprite = null;
                this.headerLogoSprite = null;
                this.tileSprite = null;
                this.sideSprite = null;
                this.markerSprite = null;
                this.highlightSprite = null;
                this.arrowSprite = null;
                this.glyphSprite = null;
                this.textPainter.sprite = null;
                // Each wheel entry frees its own sprite ids; several entries can name the same id.
                for (int i = 0; i < this.wheelRewards.length; i++) {
                    releaseRewardSprite(this.wheelRewards[i][0], this.wheelRewards[i][1]);
                    this.wheelSprites[i] = null;
                }
                return;
            default:
                return;
        }
    }

    // several cases fall through into the following ones
    private static void releaseRewardSprite(int type, int value) {
        // A level reward frees the sprite for its value and every one listed after it. Type 4 with
        // value 2 frees 49, 48 and 62; type 3 with value 1 frees 84, 79, 86 and 87. Types 1 and 2
        // reach the second switch with their amount as value, and the amounts used here (20 to 75)
        // match none of its cases.
        switch (type) {
            // Gold frees both its own id 224 and 132, the id crystals use.
            case 1:
                com.lannolor.agave.Engine.releaseSprite(224);
                com.lannolor.agave.Engine.releaseSprite(132);
                break;
            case 2:
                com.lannolor.agave.Engine.releaseSprite(132);
                break;
            // Type 3 frees nothing here and goes straight to the value switch.
            case 3:
                break;
            case 4:
                switch (value) {
                    case 0:
                        com.lannolor.agave.Engine.releaseSprite(56);
                    case 2:
                        com.lannolor.agave.Engine.releaseSprite(49);
                    case 4:
                        com.lannolor.agave.Engine.releaseSprite(48);
                        break;
                    // Value 6 frees only 62, after the inner switch. Values outside 0, 2, 4 and 6
                    // return without freeing anything.
                    case 6:
                        break;
                    default:
                        return;
                }
                com.lannolor.agave.Engine.releaseSprite(62);
                return;
            default:
                return;
        }
        switch (value) {
            case 1:
                com.lannolor.agave.Engine.releaseSprite(84);
            case 3:
                com.lannolor.agave.Engine.releaseSprite(79);
            case 5:
                com.lannolor.agave.Engine.releaseSprite(86);
            case 7:
                com.lannolor.agave.Engine.releaseSprite(87);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the message box text, centred both ways, in the default font.
     */
    private void showMessage(String text) {
        this.messageBox.setText(text, null, Label.FONT, com.lannolor.fantasydefense.GameView.getDefaultFont(), null, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void setDay(int day) {
        // A claim dated 24 hours back means a following checkNewDay normally sees yesterday and
        // advances to day % 7 + 1.
        this.lastClaimTime = System.currentTimeMillis() - 86400000L;
        this.day = day;
    }

    /**
     * Advances the streak at most once per calendar day. It returns true and updates lastClaimTime
     * and day when a new reward is due, and false when the last claim was today. Dates are
     * compared by day, month and year, not by elapsed time; nothing is saved until enter runs.
     */
    public final boolean checkNewDay() {
        Calendar calendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        Date yesterday = new Date(now - 86400000L);
        Date lastClaim = new Date(this.lastClaimTime);
        calendar.setTime(yesterday);
        int yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int yesterdayMonth = calendar.get(Calendar.MONTH);
        int yesterdayYear = calendar.get(Calendar.YEAR);
        calendar.setTime(lastClaim);
        int claimDay = calendar.get(Calendar.DAY_OF_MONTH);
        int claimMonth = calendar.get(Calendar.MONTH);
        int claimYear = calendar.get(Calendar.YEAR);
        // The fields are read in the default time zone. A last claim dated yesterday continues the
        // streak. The day cycles 1..7, and 7 goes back to 1 (7 % 7 + 1).
        if (yesterdayDay == claimDay && yesterdayMonth == claimMonth && yesterdayYear == claimYear) {
            // A claim at 23:50 yesterday followed by a check at 00:10 today counts as the next
            // day, although only 20 minutes have passed.
            this.lastClaimTime = now;
            this.day = (this.day % 7) + 1;
            return true;
        }
        calendar.setTime(new Date(now));
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        int todayMonth = calendar.get(Calendar.MONTH);
        int todayYear = calendar.get(Calendar.YEAR);
        // Already claimed today, so nothing changes.
        if (todayDay == claimDay && todayMonth == claimMonth && todayYear == claimYear) {
            return false;
        }
        // A claim older than yesterday, or dated after today, restarts the cycle at day 1.
        this.lastClaimTime = now;
        this.day = 1;
        return true;
    }

    /**
     * Keys 50, 56, 85 and 87 go to the message box, and 53, 89 and 91 advance the screen. On day
     * 7: state 1 goes to 2, state 2 ignores the key while paintOpeningRow advances it, state 3
     * goes to 4 and starts the spin, and state 4 claims once the spin has set rewardPending. On
     * days 1 to 6, state 1 reveals the reward and state 2 claims it.
     */
    public final void onKey(int keyCode) {
        switch (keyCode) {
            case 50:
            case 56:
            case 85:
            case 87:
                this.messageBox.handleKey(keyCode);
                return;
            case 53:
            case 89:
            case 91:
                if (this.day == 7) {
                    switch (this.state) {
                        case 1:
                            this.state++;
                            showMessage(com.lannolor.agave.Engine.texts[316]);
                            return;
                        case 2:
                        default:
                            return;
                        case 3:
                            this.state++;
                            this.spinning = true;
                            showMessage(com.lannolor.agave.Engine.texts[319]);
                            return;
                        case 4:
                            claimReward();
                            return;
                    }
                }
                switch (this.state) {
                    case 1:
                        this.state++;
                        // Marks the revealed reward as unpaid; claimReward and applyPendingReward
                        // check this flag.
                        this.rewardPending = true;
                        // A crystal reward (type 2) keeps the current message.
                        switch (this.rewardType) {
                            case 1:
                                showMessage(com.lannolor.agave.Engine.replace(com.lannolor.agave.Engine.texts[309], "[X]", Integer.toString(this.rewardValue)));
                                return;
                            case 2:
                            default:
                                return;
                            case 3:
                                showMessage(com.lannolor.agave.Engine.texts[310]);
                                return;
                            case 4:
                                showMessage(com.lannolor.agave.Engine.texts[311]);
                                return;
                        }
                    case 2:
                        claimReward();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Pays level and crystal rewards at once and clears rewardPending. Gold leaves the flag set,
     * so applyPendingReward can add the gold later. Any pending reward then calls changeState;
     * before a reward is revealed the method does nothing.
     */
    private void claimReward() {
        if (this.rewardPending) {
            if (this.rewardType != 3 && this.rewardType != 4) {
                if (this.rewardType == 2) {
                    Upgrades.addCrystals(this.rewardValue);
                    this.rewardPending = false;
                }
            } else {
                // Here rewardValue is a level index, from pickFromCandidates or from a wheel
                // entry's second element.
                this.levels[this.rewardValue].unlock();
                this.rewardPending = false;
            }
            com.lannolor.fantasydefense.GameView.changeState(17, 204, 1, false);
        }
    }

    /**
     * Draws the current day's screen: days 1 to 6 by state here, day 7 through paintMenu.
     */
    public final void paint(Graphics graphics) {
        switch (this.day) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                switch (this.state) {
                    case 1:
                        // State 1 draws the panel over a gradient, six tiles across it, and three
                        // marker pairs mirrored about its centre.
                        com.lannolor.fantasydefense.GameView.drawGradient(graphics, -11143954, -793179, -5057986, com.lannolor.agave.Engine.screenHeight);
                        this.panelSprite.paint(graphics);
                        int tileX = this.tileRowX;
                        int tile = 0;
                        while (tile < 6) {
                            this.tileSprite.setTransform(Sprite.TRANS_NONE);
                            this.tileSprite.setPosition(tileX, this.tileRowY);
                            this.tileSprite.paint(graphics);
                            tile++;
                            tileX += this.tileSprite.getWidth();
                        }
                        int pair = 0;
                        while (pair < 3) {
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(Sprite.TRANS_NONE);
                            // Pair 0 sits at panelMarkerX. Each further pair steps outward by one
                            // marker width plus one gap, and the right marker of each pair is
                            // mirrored.
                            this.markerSprite.setPosition((this.panelMarkerX - (pair * this.markerSprite.getWidth())) - (pair * this.panelMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(Sprite.TRANS_MIRROR);
                            this.markerSprite.setPosition(this.panelMarkerX + ((pair + 1) * this.markerSprite.getWidth()) + ((pair + 1) * this.panelMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                            pair++;
                        }
                        break;
                    case 2:
                        // State 2 draws the reward framed by a ribbon on each side, each ribbon
                        // carrying three markers.
                        this.backgroundSprite.paint(graphics);
                        this.panelSprite.paint(graphics);
                        this.ribbonSprite.setTransform(Sprite.TRANS_NONE);
                        this.ribbonSprite.setPosition(this.tileRowX, this.tileRowY);
                        this.ribbonSprite.paint(graphics);
                        int leftMarkerX = this.ribbonSprite.getX() + this.ribbonMarkerGap;
                        int marker = 0;
                        while (marker < 3) {
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(Sprite.TRANS_NONE);
                            this.markerSprite.setPosition(leftMarkerX + (marker * this.markerSprite.getWidth()) + (marker * this.ribbonMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                            marker++;
                        }
                        this.ribbonSprite.setTransform(Sprite.TRANS_MIRROR);
                        // The mirrored ribbon is set as far in from the panel's right edge as the
                        // first ribbon is from its left edge.
                        this.ribbonSprite.setPosition(((this.panelSprite.getX() + this.panelSprite.getWidth()) - (this.tileRowX - this.panelSprite.getX())) - this.ribbonSprite.getWidth(), this.tileRowY);
                        this.ribbonSprite.paint(graphics);
                        // The rightmost marker sits one gap in from the mirrored ribbon's right
                        // edge, and the loop works leftward from there.
                        int rightMarkerX = ((this.ribbonSprite.getX() + this.ribbonSprite.getWidth()) - this.markerSprite.getWidth()) - this.ribbonMarkerGap;
                        for (int i = 0; i < 3; i++) {
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(Sprite.TRANS_MIRROR);
                            this.markerSprite.setPosition((rightMarkerX - (i * this.markerSprite.getWidth())) - (i * this.ribbonMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                        }
                        Sprite sprite = this.rewardSprite;
                        // Gold and crystal rewards draw their amount; level rewards draw only
                        // their sprite.
                        switch (this.rewardType) {
                            case 1:
                                paintRewardAmount(graphics, sprite, this.rewardValue);
                                break;
                            case 2:
                                paintRewardAmount(graphics, sprite, this.rewardValue);
                                break;
                            case 3:
                            case 4:
                                sprite.paint(graphics);
                                break;
                        }
                        break;
                }
                // Drawn over both states: footer, soft keys, title bar and title, the day label at
                // textY, and finally the message box on top.
                this.footerSprite.paint(graphics);
                this.leftKeySprite.paint(graphics);
                this.rightKeySprite.paint(graphics);
                this.titleBarSprite.paint(graphics);
                this.game.drawCenteredText(graphics, com.lannolor.agave.Engine.texts[317], this.titleBarSprite.getY(), this.titleBarSprite.getHeight());
                this.game.getBitmapFont().drawText(graphics, com.lannolor.agave.Engine.texts[320] + " " + this.day, com.lannolor.agave.Engine.screenWidth / 2, this.textY, Graphics.HCENTER | Graphics.TOP);
                com.lannolor.fantasydefense.GameView.resetSelectionColor();
                this.messageBox.setPosition(this.messageBox.getX(), this.messageBox.getY());
                this.messageBox.paint(graphics);
                return;
            case 7:
                paintMenu(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the sprite, then "+amount" centred on the sprite's horizontal middle.
     */
    private void paintRewardAmount(Graphics graphics, Sprite sprite, int amount) {
        sprite.paint(graphics);
        int x = sprite.getX() + (sprite.getWidth() / 2);
        // Day 7 places the number at 104/163 of the header height; days 1 to 6 place it at 34/88
        // of the panel height.
        int amountY = this.day == 7 ? this.headerSprite.getY() + ((this.headerSprite.getHeight() * 104) / 163) : this.panelSprite.getY() + ((this.panelSprite.getHeight() * 34) / 88);
        // The text row is fixed by the day, not by the sprite.
        this.textPainter.drawText(graphics, "+" + amount, x, amountY, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws the day 7 screen back to front: two header halves, the two text lines, filler tiles
     * down to the separator, the progress bar top, the logo, the separator and a bottom tile row.
     * The row for the current state follows, and the message box is drawn last.
     */
    private void paintMenu(Graphics graphics) {
        this.headerSprite.setTransform(Sprite.TRANS_MIRROR);
        // The mirrored copy ends at the screen centre and the plain copy starts there, so the two
        // form one header.
        this.headerSprite.setPosition((com.lannolor.agave.Engine.screenWidth - (this.headerSprite.getWidth() << 1)) / 2, 0);
        this.headerSprite.paint(graphics);
        this.headerSprite.setTransform(Sprite.TRANS_NONE);
        this.headerSprite.setPosition(com.lannolor.agave.Engine.screenWidth / 2, 0);
        this.headerSprite.paint(graphics);
        this.game.getBitmapFont().drawText(graphics, com.lannolor.agave.Engine.texts[320] + " " + this.day, com.lannolor.agave.Engine.screenWidth / 2, this.textY, Graphics.HCENTER | Graphics.TOP);
        this.game.getBitmapFont().drawText(graphics, com.lannolor.agave.Engine.texts[318], com.lannolor.agave.Engine.screenWidth / 2, this.textY + this.game.getBitmapFont().getLineHeight() + this.lineOffset, Graphics.HCENTER | Graphics.TOP);
        // Keeps adding tiles while the previous tile started above the separator, so the gap is
        // covered even when its height is not a multiple of the tile height. The separator is
        // painted afterwards.
        for (int y = this.headerSprite.getHeight(); y - this.middleTileSprite.getHeight() < this.separatorSprite.getY(); y += this.middleTileSprite.getHeight()) {
            this.middleTileSprite.setPosition(0, y);
            this.middleTileSprite.paint(graphics);
        }
        this.progressBar.paintTopOnly(graphics);
        this.headerLogoSprite.paint(graphics);
        this.separatorSprite.paint(graphics);
        for (int x = 0; x < com.lannolor.agave.Engine.screenWidth; x += this.bottomTileSprite.getWidth()) {
            this.bottomTileSprite.setPosition(x, this.separatorSprite.getY() + this.separatorSprite.getHeight());
            this.bottomTileSprite.paint(graphics);
        }
        // State 1 draws a full tile row, state 2 the opening animation under the arrow, state 3
        // the side tiles under the arrow, and state 4 the wheel between the side tiles.
        switch (this.state) {
            case 1:
                paintIdleRow(graphics);
                break;
            case 2:
                paintArrow(graphics);
                paintOpeningRow(graphics);
                break;
            case 3:
                paintArrow(graphics);
                paintClosedRow(graphics);
                break;
            case 4:
                // Once the spin has stopped and revealed a reward, a mirrored highlight pair is
                // centred behind the wheel row.
                if (this.rewardPending) {
                    this.highlightSprite.setTransform(Sprite.TRANS_MIRROR);
                    this.highlightSprite.setPosition((com.lannolor.agave.Engine.screenWidth - (2 * this.highlightSprite.getWidth())) / 2, this.rowY);
                    this.highlightSprite.paint(graphics);
                    this.highlightSprite.setTransform(Sprite.TRANS_NONE);
                    this.highlightSprite.setPosition(com.lannolor.agave.Engine.screenWidth / 2, this.rowY);
                    this.highlightSprite.paint(graphics);
                }
                paintWheel(graphics);
                paintClosedRow(graphics);
                break;
        }
        com.lannolor.fantasydefense.GameView.resetSelectionColor();
        this.messageBox.setPosition(this.messageBox.getX(), this.messageBox.getY());
        this.messageBox.paint(graphics);
    }

    /**
     * Fills the row with tiles across the whole screen and draws 15 markers: the centre one in
     * frame 1 and seven on each side, mirrored on the right. If any exception occurs, its message
     * is drawn as text near the top left instead.
     */
    private void paintIdleRow(Graphics graphics) {
        try {
            int x = 0;
            while (x < com.lannolor.agave.Engine.screenWidth) {
                this.tileSprite.setTransform(Sprite.TRANS_NONE);
                this.tileSprite.setPosition(x, this.rowY);
                this.tileSprite.paint(graphics);
                x += this.tileSprite.getWidth();
            }
            this.markerSprite.setFrame(1);
            this.markerSprite.setPosition(this.centerMarkerX, this.markerY);
            this.markerSprite.paint(graphics);
            int i = 0;
            while (i < 7) {
                this.markerSprite.setTransform(Sprite.TRANS_NONE);
                this.markerSprite.setFrame(0);
                this.markerSprite.setPosition((this.centerMarkerX - ((i + 1) * this.markerSprite.getWidth())) - ((i + 1) * this.wideMarkerGap), this.markerY);
                this.markerSprite.paint(graphics);
                this.markerSprite.setTransform(Sprite.TRANS_MIRROR);
                this.markerSprite.setFrame(0);
                this.markerSprite.setPosition(this.centerMarkerX + ((i + 1) * this.markerSprite.getWidth()) + ((i + 1) * this.wideMarkerGap), this.markerY);
                this.markerSprite.paint(graphics);
                i++;
            }
        } catch (Exception e) {
            graphics.setColor(-16777216);
            graphics.drawString(e.getMessage(), 0, 20, Graphics.TOP | Graphics.LEFT);
        }
    }

    // arrow bobs up and down every four frames
    private void paintArrow(Graphics graphics) {
        // frameCounter values 0 to 3 modulo 8 leave the arrow at rest; values 4 to 7 lift it by
        // arrowBob.
        if (com.lannolor.agave.Engine.frameCounter % 8L < 4L) {
            this.arrowSprite.setPosition(this.arrowSprite.getX(), this.arrowY);
        } else {
            this.arrowSprite.setPosition(this.arrowSprite.getX(), this.arrowY - this.arrowBob);
        }
        this.arrowSprite.paint(graphics);
    }

    /**
     * Draws three tiles at each edge, the side sprites just inside them, and five markers from
     * each edge. Painting drives the animation: the eighth call since enter (animCounter 8) moves
     * state to 3, so the opening lasts eight frames.
     */
    private void paintOpeningRow(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            this.tileSprite.setTransform(Sprite.TRANS_NONE);
            this.tileSprite.setPosition(i * this.tileSprite.getWidth(), this.rowY);
            this.tileSprite.paint(graphics);
            this.tileSprite.setTransform(Sprite.TRANS_MIRROR);
            this.tileSprite.setPosition(com.lannolor.agave.Engine.screenWidth - ((i + 1) * this.tileSprite.getWidth()), this.rowY);
            this.tileSprite.paint(graphics);
        }
        this.sideSprite.setTransform(Sprite.TRANS_NONE);
        this.sideSprite.setPosition(3 * this.tileSprite.getWidth(), this.rowY);
        this.sideSprite.paint(graphics);
        this.sideSprite.setTransform(Sprite.TRANS_MIRROR);
        this.sideSprite.setPosition((com.lannolor.agave.Engine.screenWidth - (3 * this.tileSprite.getWidth())) - this.sideSprite.getWidth(), this.rowY);
        this.sideSprite.paint(graphics);
        for (int i = 0; i < 5; i++) {
            this.markerSprite.setTransform(Sprite.TRANS_NONE);
            this.markerSprite.setFrame(0);
            // Left markers start at x 0; right markers mirror them from the screen's right edge.
            this.markerSprite.setPosition((i * this.markerSprite.getWidth()) + (i * this.openMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
            this.markerSprite.setTransform(Sprite.TRANS_MIRROR);
            this.markerSprite.setFrame(0);
            this.markerSprite.setPosition((com.lannolor.agave.Engine.screenWidth - ((i + 1) * this.markerSprite.getWidth())) - (i * this.openMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
        }
        if (this.animCounter % 8 == 0) {
            this.state++;
            showMessage(com.lannolor.agave.Engine.texts[316]);
        }
        this.animCounter++;
    }

    /**
     * Draws the same edge tiles as paintOpeningRow without the side sprites, with five markers per
     * side packed into three tile widths.
     */
    private void paintClosedRow(Graphics graphics) {
        for (int i = 0; i < 3; i++) {
            this.tileSprite.setTransform(Sprite.TRANS_NONE);
            this.tileSprite.setPosition(i * this.tileSprite.getWidth(), this.rowY);
            this.tileSprite.paint(graphics);
            this.tileSprite.setTransform(Sprite.TRANS_MIRROR);
            this.tileSprite.setPosition(com.lannolor.agave.Engine.screenWidth - ((i + 1) * this.tileSprite.getWidth()), this.rowY);
            this.tileSprite.paint(graphics);
        }
        for (int i = 0; i < 5; i++) {
            this.markerSprite.setTransform(Sprite.TRANS_NONE);
            this.markerSprite.setFrame(0);
            this.markerSprite.setPosition((i * this.markerSprite.getWidth()) + (i * this.closedMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
            this.markerSprite.setTransform(Sprite.TRANS_MIRROR);
            this.markerSprite.setFrame(0);
            this.markerSprite.setPosition((com.lannolor.agave.Engine.screenWidth - ((i + 1) * this.markerSprite.getWidth())) - (i * this.closedMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
        }
    }

    /**
     * Clips drawing to the strip's rows, draws every wheel sprite (with amounts for gold and
     * crystals), adds the wrapped copy, and then restores the caller's clip.
     */
    private void paintWheel(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, this.stripTop, com.lannolor.agave.Engine.screenWidth, this.stripHeight);
        for (int i = 0; i < this.wheelRewards.length; i++) {
            if (this.wheelRewards[i][0] == 1) {
                paintRewardAmount(graphics, this.wheelSprites[i], this.wheelRewards[i][1]);
            } else if (this.wheelRewards[i][0] == 2) {
                paintRewardAmount(graphics, this.wheelSprites[i], this.wheelRewards[i][1]);
            } else {
                this.wheelSprites[i].paint(graphics);
            }
        }
        // the sprite crossing the right end is drawn a second time at the left end
        if (this.wrapIndex != -1) {
            Sprite sprite = this.wheelSprites[this.wrapIndex];
            int x = sprite.getX();
            int y = sprite.getY();
            int overhang = rightEdge(sprite) - this.stripRight;
            // Puts the copy's left edge at stripLeft - width + overhang, which is the position
            // scroll would wrap it to. A 10-wide sprite at stripRight - 4 has overhang 5, so its
            // copy starts at stripLeft - 5.
            sprite.setPosition((this.stripLeft - sprite.getWidth()) + overhang, y);
            sprite.paint(graphics);
            // Restores the real position so that scroll keeps moving the original sprite.
            sprite.setPosition(x, y);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Last pixel column the sprite covers, inclusive.
     */
    private static int rightEdge(Sprite sprite) {
        return sprite.getX() + sprite.getWidth() - 1;
    }

    /**
     * Pays a pending gold reward through BattleScreen.addGold; any other pending type is only
     * cleared. rewardPending is cleared either way.
     */
    public final void applyPendingReward() {
        if (this.rewardPending) {
            switch (this.rewardType) {
                case 1:
                    com.lannolor.fantasydefense.BattleScreen.addGold(this.rewardValue);
                    break;
            }
            this.rewardPending = false;
        }
    }

    /**
     * Stores a claim time two days back and day 1, both in memory and in slots 46 and 47, so the
     * next checkNewDay restarts at day 1.
     */
    public final void resetToDayOne() {
        String time = twoDaysAgo();
        this.lastClaimTime = Long.parseLong(time);
        this.day = 1;
        this.game.getRecordStore().writeString(time, 46);
        this.game.getRecordStore().writeInt(this.day, 47);
    }

    /**
     * Advances the spin one step while spinning is set and no reward has been revealed. Steps
     * shrink as computeOffset levels off. The tick after spinTick passes spinDuration reveals the
     * reward instead of moving the strip.
     */
    public final void tick() {
        if (!this.rewardPending && this.spinning) {
            int offset = computeOffset(this.spinTick);
            // Difference between successive offsets. The first tick moves 29 pixels, and the steps
            // shrink toward 0 near the end.
            int step = offset - this.spinOffset;
            this.spinOffset = offset;
            this.spinTick++;
            scroll(step);
        }
    }

    /**
     * Moves every wheel sprite right by shift, wraps any that pass stripRight back to stripLeft,
     * and records the first sprite crossing the right end. Once spinTick exceeds spinDuration it
     * instead sets rewardPending, shows the result message, and moves nothing.
     */
    private void scroll(int shift) {
        this.wrapIndex = -1;
        if (this.spinTick > this.spinDuration) {
            this.rewardPending = true;
            // Gold and crystal results name their amount, type 4 has its own text, and other types
            // leave the message unchanged.
            switch (this.rewardType) {
                case 1:
                    showMessage(com.lannolor.agave.Engine.replace(com.lannolor.agave.Engine.texts[354], "[x]", Integer.toString(this.rewardValue)));
                    return;
                case 2:
                    showMessage(com.lannolor.agave.Engine.replace(com.lannolor.agave.Engine.texts[353], "[x]", Integer.toString(this.rewardValue)));
                    return;
                case 4:
                    showMessage(com.lannolor.agave.Engine.texts[355]);
                    return;
                default:
                    return;
            }
        }
        for (int i = 0; i < this.wheelSprites.length; i++) {
            int x = this.wheelSprites[i].getX() + shift;
            if (x > this.stripRight) {
                // x = stripRight + 1 maps to stripLeft. This single wrap is enough only while
                // shift is smaller than stripWidth.
                x = this.stripLeft + (x - this.stripRight - 1);
            }
            this.wheelSprites[i].setPosition(x, this.wheelSprites[i].getY());
            // Only the first crossing sprite is kept, because paintWheel draws one wrapped copy.
            if (this.wrapIndex == -1 && rightEdge(this.wheelSprites[i]) > this.stripRight) {
                this.wrapIndex = i;
            }
        }
    }

    // decelerating spin: total distance covered after the given number of ticks
    private static int computeOffset(int ticks) {
        // Integer form of 29.8t - 0.15t²: 29 at tick 1, 283 at tick 10, and 1480 at both tick 99
        // and tick 100. The final step, which scroll drops, would therefore have moved 0, and the
        // strip travels exactly spinDistance.
        return (ticks * 298 - 3 * (ticks * ticks) / 2) / 10;
    }
}
