package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Daily reward screen: days 1 to 6 give a fixed reward, and day 7 spins a wheel of rewards. day
 * and lastClaimTime persist in record slots 46 and 47.
 */
public final class StageSelectScreen {
    private static int rewardSpacing;
    private com.lannolor.fantasydefense.GameView game;
    private long lastClaimTime;
    private int day;
    /**
     * {type, amount}. Types 3 and 4 draw a level from the repository instead, with the amount as
     * fallback gold.
     */
    private int[] rewardDay1;
    private int[] rewardDay2;
    private int[] rewardDay3;
    private int[] rewardDay4;
    private int[] rewardDay5;
    private int[] rewardDay6;
    /**
     * Wheel entries: {type, amount} for types 1 and 2, and {4, level index, gold if already
     * unlocked} for type 4.
     */
    private int[][] rewardPool;
    private int[][] wheelRewards;
    private Random random;
    private boolean rewardPending;
    private int rewardType;
    private int rewardValue;
    private GameCore repository;
    private LevelInfo[] levels;
    private Sprite rewardSprite;
    private boolean spinning;
    private int selectedIndex;
    private Sprite[] wheelSprites;
    private int stripLeft;
    private int stripRight;
    private int stripTop;
    private int stripWidth;
    private int stripHeight;
    private int wrapIndex;
    private int targetLeft;
    private int targetWidth;
    private int spinTick;
    private int spinOffset;
    private int spinDistance;
    private int spinDuration;
    private int state;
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
        this.wheelRewards = new int[this.rewardPool.length][];
        this.wheelSprites = new Sprite[this.rewardPool.length];
        this.messageBox = new MessageBox(com.lannolor.agave.Engine.screenWidth, com.lannolor.agave.Engine.screenHeight, 129);
        com.lannolor.fantasydefense.ProgressBar.applyStyle(this.messageBox);
        this.textPainter = new com.lannolor.fantasydefense.SpriteTextPainter();
        com.lannolor.fantasydefense.GameView.releaseSprite(225);
        this.textPainter.sprite = null;
    }

    public static String twoDaysAgo() {
        // 172800000 ms is 48 hours, so this date is neither yesterday nor today, and checkNewDay
        // restarts the streak at day 1.
        return Long.toString(System.currentTimeMillis() - 172800000L);
    }

    public final void loadTime() {
        // Long.parseLong throws NumberFormatException if the stored string is not a number.
        this.lastClaimTime = Long.parseLong(this.game.getRecordStore().readString(46));
    }

    public final void loadDay() {
        this.day = this.game.getRecordStore().readInt(47);
    }

    public final void enter() {
        // Claim time and day go to record slots 46 and 47 as soon as the screen opens, before any
        // key press. Reloaded on the same date, they make checkNewDay return false.
        this.game.getRecordStore().writeString(Long.toString(this.lastClaimTime), 46);
        this.game.getRecordStore().writeInt(this.day, 47);
        this.rewardPending = false;
        // day is expected in 1..7. Any other value leaves state, sprites and layout untouched, and
        // paint3 and release then do nothing.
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
                // Works on copies, so turning unlocked levels into gold leaves rewardPool intact
                // for later visits.
                int[][] iArr = new int[this.rewardPool.length][];
                while (i < iArr.length) {
                    iArr[i] = new int[this.rewardPool[i].length];
                    System.arraycopy(this.rewardPool[i], 0, iArr[i], 0, this.rewardPool[i].length);
                    i++;
                }
                // level rewards that are already unlocked become gold rewards
                for (int i2 = 0; i2 < iArr.length; i2++) {
                    if (iArr[i2][0] == 4 && this.levels[iArr[i2][1]].isUnlocked()) {
                        iArr[i2][0] = 1;
                        iArr[i2][1] = iArr[i2][2];
                    }
                }
                Vector vector = new Vector(this.rewardPool.length);
                for (int i3 = 0; i3 < iArr.length; i3++) {
                    vector.addElement(iArr[i3]);
                }
                // Draws without replacement, giving a random order. Both sides have
                // rewardPool.length entries, so the vector ends empty.
                for (int i4 = 0; i4 < this.wheelRewards.length; i4++) {
                    int abs = Math.abs(this.random.nextInt()) % vector.size();
                    this.wheelRewards[i4] = (int[]) vector.elementAt(abs);
                    vector.removeElementAt(abs);
                }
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
                this.panelSprite = com.lannolor.fantasydefense.GameView.createSprite(21);
                this.backgroundSprite = com.lannolor.fantasydefense.GameView.createSprite(1);
                this.leftKeySprite = com.lannolor.fantasydefense.GameView.createSprite(11);
                this.rightKeySprite = com.lannolor.fantasydefense.GameView.createSprite(10);
                this.ribbonSprite = com.lannolor.fantasydefense.GameView.createSprite(89);
                this.titleBarSprite = com.lannolor.fantasydefense.GameView.createSprite(9);
                this.footerSprite = com.lannolor.fantasydefense.GameView.createSprite(19);
                this.rewardSprite = createRewardSprite(this.rewardType, this.rewardValue);
                break;
            case 7:
                loadWheelSprites();
                break;
        }
        this.tileSprite = com.lannolor.fantasydefense.GameView.createSprite(103);
        this.markerSprite = com.lannolor.fantasydefense.GameView.createSprite(136);
        this.glyphSprite = com.lannolor.fantasydefense.GameView.createSprite(226);
        this.textPainter.sprite = this.glyphSprite;
        // A negative quarter line pulls a second text line up: lineHeight 20 gives -5.
        this.lineOffset = -this.game.getBitmapFont().getLineHeight() / 4;
        switch (this.day) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                layoutSimple();
                // Counts the days left until day 7: day 2 shows 5.
                showMessage(com.lannolor.agave.Engine.replace(com.lannolor.agave.Engine.texts[313], "[x]", Integer.toString(7 - this.day)) + " " + com.lannolor.agave.Engine.texts[312]);
                break;
            case 6:
                layoutSimple();
                showMessage(com.lannolor.agave.Engine.texts[314] + " " + com.lannolor.agave.Engine.texts[312]);
                break;
            case 7:
                // highlightSprite is loaded by loadWheelSprites in the switch above. rewardSpacing
                // must be set before layoutWheel sums the strip width.
                rewardSpacing = this.highlightSprite.getWidth();
                layoutWheel();
                showMessage(com.lannolor.agave.Engine.texts[315]);
                break;
        }
        if (this.day == 7) {
            // The result is picked here, before the spin; the animation only has to land on it.
            this.selectedIndex = Math.abs(this.random.nextInt()) % this.wheelRewards.length;
            this.rewardType = this.wheelRewards[this.selectedIndex][0];
            this.rewardValue = this.wheelRewards[this.selectedIndex][1];
            Sprite sprite = this.wheelSprites[this.selectedIndex];
            this.spinTick = 0;
            this.spinOffset = 0;
            this.spinDuration = 100;
            this.spinDistance = computeOffset(this.spinDuration);
            int x = sprite.getX() + (sprite.getWidth() / 2);
            int i5 = this.targetLeft + (this.targetWidth / 2);
            // Distance the chosen sprite's centre must travel rightwards to reach the target
            // centre. A centre already past the target goes round the strip: stripWidth 300,
            // centre 180 and target 120 give 240.
            int i6 = x > i5 ? this.stripWidth - (x - i5) : i5 - x;
            // start offset so that the spin stops with the chosen reward under the target
            int i7 = i6 - (this.spinDistance % this.stripWidth);
            // i6 is never negative and the remainder is below stripWidth, so one addition makes
            // the shift non-negative.
            if (i7 < 0) {
                i7 += this.stripWidth;
            }
            scroll(i7);
        }
    }

    private void pickReward(int[] iArr) {
        this.rewardType = iArr[0];
        if (this.rewardType == 3) {
            pickFromCandidates(this.repository.getLockedWeakElixirs(), iArr);
        } else if (this.rewardType == 4) {
            pickFromCandidates(this.repository.getLockedStrongElixirs(), iArr);
        } else {
            this.rewardValue = iArr[1];
        }
    }

    /**
     * An empty candidate list falls back to gold of the day's amount: day 2, {3, 40}, with no
     * odd-level candidates gives 40 gold.
     */
    private void pickFromCandidates(int[] iArr, int[] iArr2) {
        if (iArr.length == 0) {
            this.rewardType = 1;
            this.rewardValue = iArr2[1];
            return;
        }
        this.rewardValue = iArr[Math.abs(this.random.nextInt()) % iArr.length];
    }

    /**
     * Types 1 and 2 ignore i2. Type 3 has sprites only for values 1, 3, 5 and 7, and type 4 only
     * for 0, 2, 4 and 6. Any other pair returns null.
     */
    private static Sprite createRewardSprite(int i, int i2) {
        switch (i) {
            case 1:
                Sprite createSprite = com.lannolor.fantasydefense.GameView.createSprite(224);
                createSprite.setFrame(2);
                return createSprite;
            case 2:
                Sprite createSprite2 = com.lannolor.fantasydefense.GameView.createSprite(132);
                createSprite2.setFrame(0);
                return createSprite2;
            case 3:
                switch (i2) {
                    case 1:
                        Sprite createSprite3 = com.lannolor.fantasydefense.GameView.createSprite(84);
                        createSprite3.setFrame(0);
                        return createSprite3;
                    case 2:
                    case 4:
                    case 6:
                    default:
                        return null;
                    case 3:
                        Sprite createSprite4 = com.lannolor.fantasydefense.GameView.createSprite(79);
                        createSprite4.setFrame(0);
                        return createSprite4;
                    case 5:
                        Sprite createSprite5 = com.lannolor.fantasydefense.GameView.createSprite(86);
                        createSprite5.setFrame(0);
                        return createSprite5;
                    case 7:
                        Sprite createSprite6 = com.lannolor.fantasydefense.GameView.createSprite(87);
                        createSprite6.setFrame(0);
                        return createSprite6;
                }
            case 4:
                switch (i2) {
                    case 0:
                        Sprite createSprite7 = com.lannolor.fantasydefense.GameView.createSprite(56);
                        createSprite7.setFrame(0);
                        return createSprite7;
                    case 1:
                    case 3:
                    case 5:
                    default:
                        return null;
                    case 2:
                        Sprite createSprite8 = com.lannolor.fantasydefense.GameView.createSprite(49);
                        createSprite8.setFrame(0);
                        return createSprite8;
                    case 4:
                        Sprite createSprite9 = com.lannolor.fantasydefense.GameView.createSprite(48);
                        createSprite9.setFrame(0);
                        return createSprite9;
                    case 6:
                        Sprite createSprite10 = com.lannolor.fantasydefense.GameView.createSprite(62);
                        createSprite10.setFrame(0);
                        return createSprite10;
                }
            default:
                return null;
        }
    }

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

    private void layoutSimple() {
        this.backgroundSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.backgroundSprite.getWidth()) / 2, (com.lannolor.agave.Engine.screenHeight - this.backgroundSprite.getHeight()) / 2);
        com.lannolor.fantasydefense.GameView.placeAtTop(this.titleBarSprite);
        this.panelSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.panelSprite.getWidth()) / 2, (com.lannolor.agave.Engine.screenHeight * 9) / 40);
        com.lannolor.fantasydefense.GameView.placeAtBottom(this.footerSprite);
        this.leftKeySprite.setPosition(0, com.lannolor.agave.Engine.screenHeight - this.leftKeySprite.getHeight());
        this.rightKeySprite.setPosition(com.lannolor.agave.Engine.screenWidth - this.rightKeySprite.getWidth(), com.lannolor.agave.Engine.screenHeight - this.rightKeySprite.getHeight());
        this.rewardSprite.setPosition(this.panelSprite.getX() + ((this.panelSprite.getWidth() - this.rewardSprite.getWidth()) / 2), (this.panelSprite.getY() + ((this.panelSprite.getHeight() * 19) / 22)) - this.rewardSprite.getHeight());
        this.textY = this.panelSprite.getY() + this.panelSprite.getHeight() + (com.lannolor.agave.Engine.screenHeight / 26);
        this.messageBox.setSize((com.lannolor.agave.Engine.screenWidth * 17) / 24, (com.lannolor.agave.Engine.screenHeight * 3) / 16);
        this.messageBox.setPosition((com.lannolor.agave.Engine.screenWidth - this.messageBox.getWidth()) / 2, this.textY + this.game.getBitmapFont().getLineHeight() + this.lineOffset);
        this.tileRowX = this.panelSprite.getX() + ((this.panelSprite.getWidth() - (this.tileSprite.getWidth() * 6)) / 2);
        this.tileRowY = this.panelSprite.getY() + (this.panelSprite.getHeight() / 8);
        this.panelMarkerGap = markerGap(this.tileSprite.getWidth() * 6, 6, 6);
        // Left marker of the centre pair, half a gap and one marker width left of the panel
        // centre. paint3 mirrors the others outward from here.
        this.panelMarkerX = ((this.panelSprite.getX() + (this.panelSprite.getWidth() / 2)) - (this.panelMarkerGap / 2)) - this.markerSprite.getWidth();
        this.markerY = markerYFor(this.tileRowY);
        this.ribbonMarkerGap = markerGap(this.ribbonSprite.getWidth(), 3, 4);
    }

    /**
     * Space left by i2 markers within width i, split into i3 gaps. Width 240 with 15 markers of 8
     * and 16 gaps gives (240 - 120) / 16 = 7.
     */
    private int markerGap(int i, int i2, int i3) {
        return (i - (i2 * this.markerSprite.getWidth())) / i3;
    }

    /**
     * The marker sits on top of the row, overlapping it by 2/13 of its own height.
     */
    private int markerYFor(int i) {
        return (i - this.markerSprite.getHeight()) + ((this.markerSprite.getHeight() << 1) / 13);
    }

    private void layoutWheel() {
        this.stripWidth = 0;
        for (int i = 0; i < this.wheelSprites.length; i++) {
            this.stripWidth += this.wheelSprites[i].getWidth() + rewardSpacing;
        }
        this.stripLeft = (com.lannolor.agave.Engine.screenWidth - this.stripWidth) / 2;
        this.wrapIndex = -1;
        this.rowY = (this.headerSprite.getHeight() * 83) / 163;
        int i2 = 0;
        for (int i3 = 0; i3 < this.wheelSprites.length; i3++) {
            if (i2 < this.wheelSprites[i3].getHeight()) {
                i2 = this.wheelSprites[i3].getHeight();
            }
        }
        if (i2 < this.arrowSprite.getHeight()) {
            // If no reward is taller than the arrow, the strip takes the height of the level-4
            // reward sprite, loaded just to measure and freed again.
            i2 = createRewardSprite(4, 4).getHeight();
            releaseRewardSprite(4, 4);
        }
        this.stripHeight = i2;
        this.stripTop = this.rowY + ((this.tileSprite.getHeight() - this.stripHeight) / 2);
        int i4 = this.stripLeft;
        for (int i5 = 0; i5 < this.wheelSprites.length; i5++) {
            int y = (this.stripTop + this.stripHeight) - this.wheelSprites[i5].getHeight();
            // Type 2 sprites are lifted by 3/14 of their height above the common bottom line.
            if (this.wheelRewards[i5][0] == 2) {
                y -= (this.wheelSprites[i5].getHeight() * 3) / 14;
            }
            this.wheelSprites[i5].setPosition(i4, y);
            i4 += this.wheelSprites[i5].getWidth() + rewardSpacing;
        }
        // The strip covers stripLeft..stripRight, exactly stripWidth pixels, including the spacing
        // after the last sprite.
        this.stripRight = i4 - 1;
        // The target is the middle half of the screen: width 240 gives targetLeft 60 and a centre
        // at 120.
        this.targetWidth = com.lannolor.agave.Engine.screenWidth / 2;
        this.targetLeft = (com.lannolor.agave.Engine.screenWidth - this.targetWidth) / 2;
        int height = (this.headerLogoSprite.getHeight() * 11) / 24;
        this.headerLogoSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.headerLogoSprite.getWidth()) / 2, this.headerSprite.getHeight() - height);
        this.progressBar.setPosition((com.lannolor.agave.Engine.screenWidth - this.progressBar.getFullWidth()) / 2, this.headerSprite.getHeight());
        this.separatorSprite.setPosition(0, this.progressBar.getPosY() + this.progressBar.getShortHeight());
        this.arrowY = this.stripTop + ((this.stripHeight - this.arrowSprite.getHeight()) / 2);
        this.arrowBob = this.arrowSprite.getHeight() / 19;
        this.arrowSprite.setPosition((com.lannolor.agave.Engine.screenWidth - this.arrowSprite.getWidth()) / 2, this.arrowY);
        this.markerY = markerYFor(this.rowY);
        int height2 = (this.headerSprite.getHeight() << 3) / 119;
        int height3 = (this.headerSprite.getHeight() * 50) / 119;
        // Centres two text lines (2 * lineHeight + lineOffset) between 8/119 and 50/119 of the
        // header height. Header 119 and lineHeight 16 give lineOffset -4, a block of 28, and textY
        // (42 - 28) / 2 + 8 = 15.
        this.textY = ((((height3 - height2) - ((this.game.getBitmapFont().getLineHeight() << 1) + this.lineOffset)) / 2) + height2);
        this.messageBox.setSize(this.progressBar.getInnerWidth() - (2 * this.progressBar.getCapWidth()), this.progressBar.getOneSegmentHeight() - (2 * this.progressBar.getBodyHeight()));
        this.messageBox.setPosition(this.progressBar.getInnerLeft() + this.progressBar.getCapWidth(), this.progressBar.getBodyTop() + this.progressBar.getBodyHeight());
        // 15 markers across the screen: the centre one plus 7 on each side in paintIdleRow.
        this.wideMarkerGap = markerGap(com.lannolor.agave.Engine.screenWidth, 15, 16);
        this.centerMarkerX = (com.lannolor.agave.Engine.screenWidth - this.markerSprite.getWidth()) / 2;
        this.openMarkerGap = markerGap(this.tileSprite.getWidth() * 5, 5, 4);
        this.closedMarkerGap = markerGap(this.tileSprite.getWidth() * 3, 5, 4);
    }

    public final void release() {
        // Sprites are freed by the current day, so day must not change between enter and release,
        // or the other set is freed. Sprites 103, 136 and 226 were loaded for every day and are
        // freed in both branches.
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
    private static void releaseRewardSprite(int i, int i2) {
        // A level reward frees the sprite for its value and every one listed after it. Type 4 with
        // value 2 frees 49, 48 and 62; type 3 with value 1 frees 84, 79, 86 and 87. Types 1 and 2
        // reach the second switch with their amount as i2, and the amounts used here (20 to 75)
        // match none of its cases.
        switch (i) {
            case 1:
                com.lannolor.agave.Engine.releaseSprite(224);
                com.lannolor.agave.Engine.releaseSprite(132);
                break;
            case 2:
                com.lannolor.agave.Engine.releaseSprite(132);
                break;
            case 3:
                break;
            case 4:
                switch (i2) {
                    case 0:
                        com.lannolor.agave.Engine.releaseSprite(56);
                    case 2:
                        com.lannolor.agave.Engine.releaseSprite(49);
                    case 4:
                        com.lannolor.agave.Engine.releaseSprite(48);
                        break;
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
        switch (i2) {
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

    private void showMessage(String str) {
        this.messageBox.setText(str, null, 1, com.lannolor.fantasydefense.GameView.getDefaultFont(), null, 3);
    }

    public final void setDay(int i) {
        // A claim dated 24 hours back means a following checkNewDay normally sees yesterday and
        // advances to i % 7 + 1.
        this.lastClaimTime = System.currentTimeMillis() - 86400000L;
        this.day = i;
    }

    public final boolean checkNewDay() {
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis - 86400000L);
        Date date2 = new Date(this.lastClaimTime);
        calendar.setTime(date);
        int i = calendar.get(5);
        int i2 = calendar.get(2);
        int i3 = calendar.get(1);
        calendar.setTime(date2);
        int i4 = calendar.get(5);
        int i5 = calendar.get(2);
        int i6 = calendar.get(1);
        // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR, read in the default time
        // zone. A last claim dated yesterday continues the streak. The day cycles 1..7, and 7 goes
        // back to 1 (7 % 7 + 1).
        if (i == i4 && i2 == i5 && i3 == i6) {
            this.lastClaimTime = currentTimeMillis;
            this.day = (this.day % 7) + 1;
            return true;
        }
        calendar.setTime(new Date(currentTimeMillis));
        int i7 = calendar.get(5);
        int i8 = calendar.get(2);
        int i9 = calendar.get(1);
        // A claim already made today gives no reward and changes nothing.
        if (i7 == i4 && i8 == i5 && i9 == i6) {
            return false;
        }
        // Any other gap restarts at day 1, including a claim two or more days old or dated in the
        // future.
        this.lastClaimTime = currentTimeMillis;
        this.day = 1;
        return true;
    }

    public final void onKey(int i) {
        switch (i) {
            case 50:
            case 56:
            case 85:
            case 87:
                this.messageBox.handleKey(i);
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
                        // State 2 ignores the key and advances on its own in paintOpeningRow.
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
                // Days 1 to 6: the first confirm reveals the reward and marks it pending, and the
                // second claims it.
                switch (this.state) {
                    case 1:
                        this.state++;
                        this.rewardPending = true;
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

    private void claimReward() {
        // Ignored while the wheel is still spinning, since rewardPending is set only when the spin
        // ends.
        if (this.rewardPending) {
            // Gold (type 1) stays pending after this call and is paid out by applyPendingReward.
            // Points and level unlocks are applied here and cleared.
            if (this.rewardType != 3 && this.rewardType != 4) {
                if (this.rewardType == 2) {
                    Upgrades.addCrystals(this.rewardValue);
                    this.rewardPending = false;
                }
            } else {
                this.levels[this.rewardValue].unlock();
                this.rewardPending = false;
            }
            com.lannolor.fantasydefense.GameView.changeState(17, 204, 1, false);
        }
    }

    public final void paint3(Graphics graphics) {
        switch (this.day) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                switch (this.state) {
                    case 1:
                        com.lannolor.fantasydefense.GameView.drawGradient(graphics, -11143954, -793179, -5057986, com.lannolor.agave.Engine.screenHeight);
                        this.panelSprite.paint(graphics);
                        int i = this.tileRowX;
                        int i2 = 0;
                        while (i2 < 6) {
                            this.tileSprite.setTransform(0);
                            this.tileSprite.setPosition(i, this.tileRowY);
                            this.tileSprite.paint(graphics);
                            i2++;
                            i += this.tileSprite.getWidth();
                        }
                        int i3 = 0;
                        while (i3 < 3) {
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(0);
                            this.markerSprite.setPosition((this.panelMarkerX - (i3 * this.markerSprite.getWidth())) - (i3 * this.panelMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(2);
                            this.markerSprite.setPosition(this.panelMarkerX + ((i3 + 1) * this.markerSprite.getWidth()) + ((i3 + 1) * this.panelMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                            i3++;
                        }
                        break;
                    case 2:
                        this.backgroundSprite.paint(graphics);
                        this.panelSprite.paint(graphics);
                        this.ribbonSprite.setTransform(0);
                        this.ribbonSprite.setPosition(this.tileRowX, this.tileRowY);
                        this.ribbonSprite.paint(graphics);
                        int x = this.ribbonSprite.getX() + this.ribbonMarkerGap;
                        int i4 = 0;
                        while (i4 < 3) {
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(0);
                            this.markerSprite.setPosition(x + (i4 * this.markerSprite.getWidth()) + (i4 * this.ribbonMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                            i4++;
                        }
                        this.ribbonSprite.setTransform(2);
                        this.ribbonSprite.setPosition(((this.panelSprite.getX() + this.panelSprite.getWidth()) - (this.tileRowX - this.panelSprite.getX())) - this.ribbonSprite.getWidth(), this.tileRowY);
                        this.ribbonSprite.paint(graphics);
                        int width = ((this.ribbonSprite.getX() + this.ribbonSprite.getWidth()) - this.markerSprite.getWidth()) - this.ribbonMarkerGap;
                        for (int i6 = 0; i6 < 3; i6++) {
                            this.markerSprite.setFrame(0);
                            this.markerSprite.setTransform(2);
                            this.markerSprite.setPosition((width - (i6 * this.markerSprite.getWidth())) - (i6 * this.ribbonMarkerGap), this.markerY);
                            this.markerSprite.paint(graphics);
                        }
                        Sprite sprite = this.rewardSprite;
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
                this.footerSprite.paint(graphics);
                this.leftKeySprite.paint(graphics);
                this.rightKeySprite.paint(graphics);
                this.titleBarSprite.paint(graphics);
                this.game.drawCenteredText(graphics, com.lannolor.agave.Engine.texts[317], this.titleBarSprite.getY(), this.titleBarSprite.getHeight());
                this.game.getBitmapFont().drawText(graphics, com.lannolor.agave.Engine.texts[320] + " " + this.day, com.lannolor.agave.Engine.screenWidth / 2, this.textY, 17);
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

    private void paintRewardAmount(Graphics graphics, Sprite sprite, int i) {
        sprite.paint(graphics);
        int x = sprite.getX() + (sprite.getWidth() / 2);
        int height = this.day == 7 ? this.headerSprite.getY() + ((this.headerSprite.getHeight() * 104) / 163) : this.panelSprite.getY() + ((this.panelSprite.getHeight() * 34) / 88);
        // Anchor 17 is Graphics.HCENTER | TOP. The text row is fixed by the day, not by the
        // sprite.
        this.textPainter.drawText(graphics, "+" + i, x, height, 17);
    }

    private void paintMenu(Graphics graphics) {
        // setTransform moves a Sprite about its reference pixel, so the position is set after it.
        // The mirrored copy fills the left half and the plain one the right half, meeting at the
        // centre.
        this.headerSprite.setTransform(2);
        this.headerSprite.setPosition((com.lannolor.agave.Engine.screenWidth - (this.headerSprite.getWidth() << 1)) / 2, 0);
        this.headerSprite.paint(graphics);
        this.headerSprite.setTransform(0);
        this.headerSprite.setPosition(com.lannolor.agave.Engine.screenWidth / 2, 0);
        this.headerSprite.paint(graphics);
        this.game.getBitmapFont().drawText(graphics, com.lannolor.agave.Engine.texts[320] + " " + this.day, com.lannolor.agave.Engine.screenWidth / 2, this.textY, 17);
        this.game.getBitmapFont().drawText(graphics, com.lannolor.agave.Engine.texts[318], com.lannolor.agave.Engine.screenWidth / 2, this.textY + this.game.getBitmapFont().getLineHeight() + this.lineOffset, 17);
        for (int height = this.headerSprite.getHeight(); height - this.middleTileSprite.getHeight() < this.separatorSprite.getY(); height += this.middleTileSprite.getHeight()) {
            this.middleTileSprite.setPosition(0, height);
            this.middleTileSprite.paint(graphics);
        }
        this.progressBar.paintTopOnly(graphics);
        this.headerLogoSprite.paint(graphics);
        this.separatorSprite.paint(graphics);
        for (int i = 0; i < com.lannolor.agave.Engine.screenWidth; i += this.bottomTileSprite.getWidth()) {
            this.bottomTileSprite.setPosition(i, this.separatorSprite.getY() + this.separatorSprite.getHeight());
            this.bottomTileSprite.paint(graphics);
        }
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
                if (this.rewardPending) {
                    this.highlightSprite.setTransform(2);
                    this.highlightSprite.setPosition((com.lannolor.agave.Engine.screenWidth - (2 * this.highlightSprite.getWidth())) / 2, this.rowY);
                    this.highlightSprite.paint(graphics);
                    this.highlightSprite.setTransform(0);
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

    private void paintIdleRow(Graphics graphics) {
        try {
            int i2 = 0;
            while (i2 < com.lannolor.agave.Engine.screenWidth) {
                this.tileSprite.setTransform(0);
                this.tileSprite.setPosition(i2, this.rowY);
                this.tileSprite.paint(graphics);
                i2 += this.tileSprite.getWidth();
            }
            this.markerSprite.setFrame(1);
            this.markerSprite.setPosition(this.centerMarkerX, this.markerY);
            this.markerSprite.paint(graphics);
            int i3 = 0;
            while (i3 < 7) {
                this.markerSprite.setTransform(0);
                this.markerSprite.setFrame(0);
                this.markerSprite.setPosition((this.centerMarkerX - ((i3 + 1) * this.markerSprite.getWidth())) - ((i3 + 1) * this.wideMarkerGap), this.markerY);
                this.markerSprite.paint(graphics);
                this.markerSprite.setTransform(2);
                this.markerSprite.setFrame(0);
                this.markerSprite.setPosition(this.centerMarkerX + ((i3 + 1) * this.markerSprite.getWidth()) + ((i3 + 1) * this.wideMarkerGap), this.markerY);
                this.markerSprite.paint(graphics);
                i3++;
            }
        } catch (Exception e) {
            graphics.setColor(-16777216);
            graphics.drawString(e.getMessage(), 0, 20, 20);
        }
    }

    // arrow bobs up and down every four frames
    private void paintArrow(Graphics graphics) {
        if (com.lannolor.agave.Engine.frameCounter % 8L < 4L) {
            this.arrowSprite.setPosition(this.arrowSprite.getX(), this.arrowY);
        } else {
            this.arrowSprite.setPosition(this.arrowSprite.getX(), this.arrowY - this.arrowBob);
        }
        this.arrowSprite.paint(graphics);
    }

    private void paintOpeningRow(Graphics graphics) {
        for (int i4 = 0; i4 < 3; i4++) {
            this.tileSprite.setTransform(0);
            this.tileSprite.setPosition(i4 * this.tileSprite.getWidth(), this.rowY);
            this.tileSprite.paint(graphics);
            this.tileSprite.setTransform(2);
            this.tileSprite.setPosition(com.lannolor.agave.Engine.screenWidth - ((i4 + 1) * this.tileSprite.getWidth()), this.rowY);
            this.tileSprite.paint(graphics);
        }
        this.sideSprite.setTransform(0);
        this.sideSprite.setPosition(3 * this.tileSprite.getWidth(), this.rowY);
        this.sideSprite.paint(graphics);
        this.sideSprite.setTransform(2);
        this.sideSprite.setPosition((com.lannolor.agave.Engine.screenWidth - (3 * this.tileSprite.getWidth())) - this.sideSprite.getWidth(), this.rowY);
        this.sideSprite.paint(graphics);
        for (int i5 = 0; i5 < 5; i5++) {
            this.markerSprite.setTransform(0);
            this.markerSprite.setFrame(0);
            this.markerSprite.setPosition((i5 * this.markerSprite.getWidth()) + (i5 * this.openMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
            this.markerSprite.setTransform(2);
            this.markerSprite.setFrame(0);
            this.markerSprite.setPosition((com.lannolor.agave.Engine.screenWidth - ((i5 + 1) * this.markerSprite.getWidth())) - (i5 * this.openMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
        }
        // animCounter starts at 1 in enter, so the opening row shows for 8 paints before state 3.
        if (this.animCounter % 8 == 0) {
            this.state++;
            showMessage(com.lannolor.agave.Engine.texts[316]);
        }
        this.animCounter++;
    }

    private void paintClosedRow(Graphics graphics) {
        for (int i6 = 0; i6 < 3; i6++) {
            this.tileSprite.setTransform(0);
            this.tileSprite.setPosition(i6 * this.tileSprite.getWidth(), this.rowY);
            this.tileSprite.paint(graphics);
            this.tileSprite.setTransform(2);
            this.tileSprite.setPosition(com.lannolor.agave.Engine.screenWidth - ((i6 + 1) * this.tileSprite.getWidth()), this.rowY);
            this.tileSprite.paint(graphics);
        }
        for (int i7 = 0; i7 < 5; i7++) {
            this.markerSprite.setTransform(0);
            this.markerSprite.setFrame(0);
            this.markerSprite.setPosition((i7 * this.markerSprite.getWidth()) + (i7 * this.closedMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
            this.markerSprite.setTransform(2);
            this.markerSprite.setFrame(0);
            this.markerSprite.setPosition((com.lannolor.agave.Engine.screenWidth - ((i7 + 1) * this.markerSprite.getWidth())) - (i7 * this.closedMarkerGap), this.markerY);
            this.markerSprite.paint(graphics);
        }
    }

    private void paintWheel(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Drawing is limited to the strip's rows; the caller's clip is put back at the end.
        graphics.setClip(0, this.stripTop, com.lannolor.agave.Engine.screenWidth, this.stripHeight);
        for (int i8 = 0; i8 < this.wheelRewards.length; i8++) {
            if (this.wheelRewards[i8][0] == 1) {
                paintRewardAmount(graphics, this.wheelSprites[i8], this.wheelRewards[i8][1]);
            } else if (this.wheelRewards[i8][0] == 2) {
                paintRewardAmount(graphics, this.wheelSprites[i8], this.wheelRewards[i8][1]);
            } else {
                this.wheelSprites[i8].paint(graphics);
            }
        }
        // the sprite crossing the right end is drawn a second time at the left end
        if (this.wrapIndex != -1) {
            Sprite sprite = this.wheelSprites[this.wrapIndex];
            int x = sprite.getX();
            int y = sprite.getY();
            int overhang = rightEdge(sprite) - this.stripRight;
            // Draws the part past stripRight again at stripLeft. Width 40 and overhang 6 start the
            // copy 34 pixels left of stripLeft, so its last 6 columns fill stripLeft..stripLeft+5.
            // The position is restored afterwards, because scroll works from the real one.
            sprite.setPosition((this.stripLeft - sprite.getWidth()) + overhang, y);
            sprite.paint(graphics);
            sprite.setPosition(x, y);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static int rightEdge(Sprite sprite) {
        return sprite.getX() + sprite.getWidth() - 1;
    }

    public final void applyPendingReward() {
        if (this.rewardPending) {
            // Only gold is paid here. For other types the flag is just cleared, as claimReward has
            // already applied them.
            switch (this.rewardType) {
                case 1:
                    com.lannolor.fantasydefense.BattleScreen.addGold(this.rewardValue);
                    break;
            }
            this.rewardPending = false;
        }
    }

    public final void resetToDayOne() {
        String time = twoDaysAgo();
        this.lastClaimTime = Long.parseLong(time);
        this.day = 1;
        this.game.getRecordStore().writeString(time, 46);
        this.game.getRecordStore().writeInt(this.day, 47);
    }

    public final void tick() {
        if (!this.rewardPending && this.spinning) {
            // Moves by how far the curve grew since the previous tick; the first call moves 0, as
            // computeOffset(0) is 0.
            int computeOffset = computeOffset(this.spinTick);
            int i = computeOffset - this.spinOffset;
            this.spinOffset = computeOffset;
            this.spinTick++;
            scroll(i);
        }
    }

    private void scroll(int i) {
        this.wrapIndex = -1;
        // Checked before moving, so the step from the tick that pushed spinTick past spinDuration
        // is dropped. Setting rewardPending here stops tick and lets the confirm key claim.
        if (this.spinTick > this.spinDuration) {
            this.rewardPending = true;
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
        for (int i2 = 0; i2 < this.wheelSprites.length; i2++) {
            int x = this.wheelSprites[i2].getX() + i;
            if (x > this.stripRight) {
                // Same as x - stripWidth, since stripRight is stripLeft + stripWidth - 1. Example:
                // stripLeft 10 and stripWidth 300 give stripRight 309, and x 312 becomes 12. Only
                // one wrap happens per call, so a shift must stay below stripWidth. Per-tick steps
                // are at most 29.
                x = this.stripLeft + (x - this.stripRight - 1);
            }
            this.wheelSprites[i2].setPosition(x, this.wheelSprites[i2].getY());
            // Keeps the first sprite left straddling the right end. Only one can straddle, since
            // the sprites sit side by side in a loop exactly stripWidth long.
            if (this.wrapIndex == -1 && rightEdge(this.wheelSprites[i2]) > this.stripRight) {
                this.wrapIndex = i2;
            }
        }
    }

    // decelerating spin: total distance covered after the given number of ticks
    private static int computeOffset(int ticks) {
        // Integer arithmetic, evaluated as (298t - (3t²)/2) / 10. The curve rises ever more
        // slowly: t=1 gives 29, t=50 gives 1115, and both t=99 and t=100 give 1480. Per-tick steps
        // therefore shrink from about 29 pixels to 0, and the strip comes to rest at spinDuration
        // 100.
        return (ticks * 298 - 3 * (ticks * ticks) / 2) / 10;
    }
}
