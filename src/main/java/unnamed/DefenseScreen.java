/*
 * Runs a seven-day login reward screen. advanceDayIfNeeded compares the stored last-played time
 * with yesterday's and today's calendar dates and picks the day: it advances after a play
 * yesterday, restarts at 1 after a longer gap, and changes nothing for a second visit the same
 * day. startMode expects dayMode and lastPlayedMillis to be set already, by the load methods,
 * setStartMode, resetToFirstDay or advanceDayIfNeeded. It saves both to record store slots 46 and
 * 47, picks the reward, loads sprites and lays them out. Key presses, paint calls and, on day 7,
 * update step animPhase and the decelerating spin. releaseResources unloads the same sprite ids
 * that startMode loaded for the current dayMode.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.ProgressBar;
import com.lannolor.fantasydefense.SpriteTextPainter;
import com.lannolor.fantasydefense.BattleScreen;

/**
 * Daily bonus screen. Days 1-6 present a fixed reward, day 7 spins a track of rewards.
 * The screen is driven by animPhase, pendingConfirm and dayMode.
 */
public final class DefenseScreen {

  /**
   * Gap in pixels after each track sprite. startMode sets it to the banner width on day 7 before
   * layoutTrack sums the slot widths. It is static, so every instance shares it.
   */
  private static int spriteSpacing;

  private GameView game;

  /**
   * Epoch milliseconds of the last counted visit, stored as a decimal string in record slot 46.
   */
  private long lastPlayedMillis;

  /**
   * Day 1 to 7, stored in record slot 47. Only 7 runs the spin, and values outside 1 to 7 fall to
   * the empty default branches.
   */
  private int dayMode;

  private int[] modeOneConfig;

  private int[] modeTwoConfig;

  private int[] modeThreeConfig;

  private int[] modeFourConfig;

  private int[] modeFiveConfig;

  private int[] modeSixConfig;

  /**
   * Template rows for day 7. startMode works on copies, so these rows keep their original values
   * between spins.
   */
  private int[][] spinRewards;

  /**
   * Day-7 rows in shuffled track order. Index i matches trackSprites[i].
   */
  private int[][] trackRewards;

  private Random random;

  /**
   * On days 1 to 6 this is set by the first confirm key. On day 7 it is set when the spin ends.
   * While it is true, update stops scrolling, and dismissPending pays a type-1 amount once.
   */
  private boolean pendingConfirm;

  /**
   * 1 and 2 carry an amount in selectedValue, 3 and 4 an elixir index.
   */
  private int selectedType;

  private int selectedValue;

  private GameCore gameCore;

  /**
   * Indexed by the elixir indices that appear in rewards and in the locked-elixir lists.
   */
  private LevelInfo[] elixirs;

  private Sprite previewSprite;

  private boolean spinStarted;

  /**
   * Index into trackRewards and trackSprites of the reward the spin lands on.
   */
  private int winningSlot;

  private Sprite[] trackSprites;

  /**
   * Leftmost pixel column of the track. A sprite pushed past trackEndX reappears at the same
   * distance after this column.
   */
  private int trackStartX;

  /**
   * Last pixel column of the track, inclusive, equal to trackStartX + trackWidth - 1.
   */
  private int trackEndX;

  private int trackTop;

  /**
   * Sum of all slot widths plus spacing. A wrap moves a sprite back by exactly this amount.
   */
  private int trackWidth;

  private int trackHeight;

  /**
   * Index of the sprite straddling trackEndX, or -1 when none does.
   */
  private int wrappedIndex;

  /**
   * Left edge of a centered band half the screen wide. The centre of this band is where the
   * winning reward stops.
   */
  private int panelLeft;

  private int panelWidth;

  /**
   * Number of update calls since the spin began. Once it passes scrollLimit, the spin ends.
   */
  private int spinTicks;

  /**
   * scrollPosition of the previous tick, so that each tick moves only by the difference.
   */
  private int lastOffset;

  /**
   * Total scroll of a full spin, scrollPosition(100) = (29800 - 15000) / 10 = 1480.
   */
  private int spinDistance;

  private int scrollLimit;

  /**
   * On days 1 to 6 this goes from 1 to 2. On day 7 it runs from 1 to 4: keys move it 1 to 2 and 3
   * to 4, and paintStaticRow moves it 2 to 3.
   */
  private int animPhase;

  /**
   * Frame counter for day-7 phase 2, checked modulo 8 in paintStaticRow.
   */
  private int phaseTicks;

  private MessageBox messageBox;

  private ProgressBar infoPanel;

  private Sprite bottomBar;

  private Sprite bottomTile;

  private Sprite sideTile;

  private Sprite topBar;

  private Sprite titlePlate;

  private Sprite sideCap;

  private Sprite bannerSprite;

  private Sprite labelSprite;

  private Sprite panelSprite;

  private Sprite overlaySprite;

  private Sprite leftCorner;

  private Sprite rightCorner;

  private Sprite cardSprite;

  private Sprite buttonSprite;

  private Sprite footerSprite;

  private Sprite tileSprite;

  private Sprite arrowSprite;

  private Sprite digitSprite;

  /**
   * Draws the "+amount" text with digitSprite, which startMode assigns to it.
   */
  private SpriteTextPainter floatingText;

  private int labelY;

  /**
   * Upward bob offset of the label, one nineteenth of its height.
   */
  private int labelLift;

  private int stripArrowGap;

  private int centerArrowX;

  private int staticArrowGap;

  private int introArrowGap;

  /**
   * Left x of a row six tiles wide, centered on the panel.
   */
  private int cardSlotX;

  private int panelInsetY;

  private int arrowStep;

  private int innerArrowX;

  private int cardArrowGap;

  /**
   * Top of the tile row on day 7, at 83/163 of the top bar height.
   */
  private int stripY;

  /**
   * Top y of the arrow row, derived from the tile row by computeRowY.
   */
  private int arrowRowY;

  private int headerY;

  /**
   * One third of the bitmap font line height, used as spacing between text lines.
   */
  private int lineGap;

  /**
   * Builds only the parts that do not depend on the day. Sprites and layout wait for startMode,
   * because they depend on dayMode.
   */
  public DefenseScreen(GameView game) {
    this.game = game;

    this.random = new Random();

    this.infoPanel = new ProgressBar();

    this.gameCore = GameCore.getInstance();

    this.elixirs = this.gameCore.getElixirs();

    // Each config is {type, amount}. For types 3 and 4 the amount is used only when no locked
    // elixir is left.
    this.modeOneConfig = new int[]{1, 20};

    this.modeTwoConfig = new int[]{3, 40};

    this.modeThreeConfig = new int[]{1, 40};

    this.modeFourConfig = new int[]{3, 60};

    this.modeFiveConfig = new int[]{1, 60};

    this.modeSixConfig = new int[]{4, 60};

    // Each row is either {type, amount} or {4, elixir index, amount used once that elixir is
    // unlocked}.
    this.spinRewards = new int[][]{
      {2, 75},
      {1, 75},
      {4, 0, 75},
      {4, 6, 75},
      {4, 2, 75},
      {4, 4, 75}
    };

    // Sized to spinRewards so that every template row gets exactly one track slot and one sprite.
    this.trackRewards = new int[this.spinRewards.length][];

    this.trackSprites = new Sprite[this.spinRewards.length];

    this.messageBox = new MessageBox(Engine.screenWidth, Engine.screenHeight, 129);

    ProgressBar.applyStyle(this.messageBox);

    this.floatingText = new SpriteTextPainter();

    GameView.releaseSprite(225);

    this.floatingText.sprite = null;
  }

  /**
   * Gives a time 48 hours back. resetToFirstDay stores it, so advanceDayIfNeeded normally finds a
   * date that is neither yesterday nor today and restarts at day 1.
   */
  public static String timeStampTwoDaysAgo() {
    return Long.toString(System.currentTimeMillis() - 172800000L);
  }

  /**
   * Load the last-played timestamp slot.
   */
  public final void loadLastPlayed() {
    // The slot holds a decimal string. Long.parseLong throws NumberFormatException if it holds
    // anything else.
    this.lastPlayedMillis = Long.parseLong(this.game.getRecordStore().readString(46));
  }

  /**
   * Load the day-mode index slot.
   */
  public final void loadMode() {
    this.dayMode = this.game.getRecordStore().readInt(47);
  }

  /**
   * Saves the current state and prepares the reward, sprites and layout for the current day.
   */
  public final void startMode() {
    // Persists the day that advanceDayIfNeeded or setStartMode decided, so a restart reloads the
    // same state through loadLastPlayed and loadMode.
    this.game.getRecordStore().writeString(Long.toString(this.lastPlayedMillis), 46);

    this.game.getRecordStore().writeInt(this.dayMode, 47);

    this.pendingConfirm = false;

    // Days 1 to 6 start in phase 1 here. Day 7 sets phase 1 in its own case, together with
    // phaseTicks.
    if (this.dayMode != 7) {
      this.animPhase = 1;
    }

    switch (this.dayMode) {
      case 1:
        this.setupFromConfig(this.modeOneConfig);
        break;
      case 2:
        this.setupFromConfig(this.modeTwoConfig);
        break;
      case 3:
        this.setupFromConfig(this.modeThreeConfig);
        break;
      case 4:
        this.setupFromConfig(this.modeFourConfig);
        break;
      case 5:
        this.setupFromConfig(this.modeFiveConfig);
        break;
      case 6:
        this.setupFromConfig(this.modeSixConfig);
        break;
      case 7: {
        this.animPhase = 1;

        // Starting at 1 keeps the modulo-8 check in paintStaticRow from firing on the first frame
        // of phase 2.
        this.phaseTicks = 1;

        // The rows are copied so the substitution below leaves spinRewards unchanged for the next
        // day 7.
        int[][] rows = new int[this.spinRewards.length][];
        for (int i = 0; i < rows.length; i++) {
          rows[i] = new int[this.spinRewards[i].length];

          System.arraycopy(this.spinRewards[i], 0, rows[i], 0, this.spinRewards[i].length);
        }
        // Rewards for elixirs that are already unlocked turn into their fallback amount
        for (int i = 0; i < rows.length; i++) {
          // A row {4, elixir, amount} whose elixir is already unlocked becomes a type-1 reward of
          // that amount. For example, {4, 6, 75} gives 75.
          if (rows[i][0] == 4 && this.elixirs[rows[i][1]].isUnlocked()) {
            rows[i][0] = 1;
            rows[i][1] = rows[i][2];
          }
        }
        Vector candidates = new Vector(this.spinRewards.length);
        for (int i = 0; i < rows.length; i++) {
          candidates.addElement(rows[i]);
        }
        // Shuffle the rewards onto the track
        for (int i = 0; i < this.trackRewards.length; i++) {
          // Each pick is removed, so every row lands on the track exactly once. trackRewards has
          // one slot per row, so the vector never runs empty.
          int pick = Math.abs(this.random.nextInt()) % candidates.size();
          this.trackRewards[i] = (int[]) candidates.elementAt(pick);
          candidates.removeElementAt(pick);
        }
        this.spinStarted = false;
        break;
      }
      default:
        break;
    }

    // Sprite loading needs selectedType and selectedValue, so it comes after the reward choice
    // above.
    switch (this.dayMode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        this.panelSprite = GameView.createSprite(21);

        this.overlaySprite = GameView.createSprite(1);

        this.leftCorner = GameView.createSprite(11);

        this.rightCorner = GameView.createSprite(10);

        this.cardSprite = GameView.createSprite(89);

        this.buttonSprite = GameView.createSprite(9);

        this.footerSprite = GameView.createSprite(19);

        // Depends on selectedType and selectedValue from setupFromConfig above.
        this.previewSprite = createRewardSprite(this.selectedType, this.selectedValue);
        break;
      case 7:
        this.loadSprites();
        break;
      default:
        break;
    }

    // These three sprites load for every dayMode. releaseResources releases ids 103, 136 and 226
    // in both of its branches.
    this.tileSprite = GameView.createSprite(103);

    this.arrowSprite = GameView.createSprite(136);

    this.digitSprite = GameView.createSprite(226);

    // The floating +amount text uses sprite 226. The constructor unloads the painter's own sprite
    // 225, and releaseResources drops this reference again.
    this.floatingText.sprite = this.digitSprite;

    this.lineGap = this.game.getBitmapFont().getLineHeight() / 3;

    // Days 1 to 5 insert the number of days left until day 7 into texts[313]. Day 2, for example,
    // inserts "5".
    switch (this.dayMode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        this.layoutPanel();
        this.showMessage(new StringBuffer()
            .append(Engine.replace(Engine.texts[313], "[x]", Integer.toString(7 - this.dayMode)))
            .append(" ")
            .append(Engine.texts[312])
            .toString());
        break;
      case 6:
        this.layoutPanel();
        this.showMessage(new StringBuffer()
            .append(Engine.texts[314])
            .append(" ")
            .append(Engine.texts[312])
            .toString());
        break;
      case 7:
        // layoutTrack adds spriteSpacing to each slot width, so it must be set first. bannerSprite
        // comes from loadSprites above.
        spriteSpacing = this.bannerSprite.getWidth();

        this.layoutTrack();

        this.showMessage(Engine.texts[315]);
        break;
      default:
        break;
    }

    // The winner is chosen after layoutTrack, because its pre-shift needs the target sprite's
    // laid-out x.
    if (this.dayMode == 7) {
      this.winningSlot = Math.abs(this.random.nextInt()) % this.trackRewards.length;

      this.selectedType = this.trackRewards[this.winningSlot][0];

      this.selectedValue = this.trackRewards[this.winningSlot][1];

      Sprite target = this.trackSprites[this.winningSlot];

      this.spinTicks = 0;

      this.lastOffset = 0;

      this.scrollLimit = 100;

      this.spinDistance = scrollPosition(this.scrollLimit);

      // Pre-shift the track so the winning reward stops in the middle after the spin
      int targetCenter = target.getX() + target.getWidth() / 2;
      int panelCenter = this.panelLeft + this.panelWidth / 2;
      int offset;
      // The offset brings the target centre to the panel centre after scrolling spinDistance more.
      // Example: trackWidth 600, target centre 300, panel centre 120 gives 600 - 180 = 420, then
      // 420 - 1480 % 600 = 140. The total scroll is 140 + 1480 = 1620 = 2 * 600 + 420, so the
      // centre ends at 720 - 600 = 120.
      if ((offset = (targetCenter > panelCenter ? this.trackWidth - (targetCenter - panelCenter) : panelCenter - targetCenter)
          - this.spinDistance % this.trackWidth) < 0) {
        offset += this.trackWidth;
      }
      // spinTicks is still 0, so scrollTrack moves instead of ending the spin. offset stays below
      // trackWidth, which the single wrap in scrollTrack can handle.
      this.scrollTrack(offset);
    }
  }

  private void setupFromConfig(int[] config) {
    this.selectedType = config[0];

    // Types 3 and 4 take a random locked elixir instead of the amount. When none is left, they
    // fall back to type 1 with config[1], so {3, 40} with every elixir unlocked yields 40.
    if (this.selectedType == 3) {
      this.pickRandomTarget(this.gameCore.getLockedWeakElixirs(), config);

      return;
    }

    if (this.selectedType == 4) {
      this.pickRandomTarget(this.gameCore.getLockedStrongElixirs(), config);

      return;
    }

    this.selectedValue = config[1];
  }

  /**
   * candidates holds elixir indices. On success selectedType stays 3 or 4 and the chosen index
   * becomes selectedValue, which createRewardSprite and confirmSelection then use.
   */
  private void pickRandomTarget(int[] candidates, int[] config) {
    if (candidates.length == 0) {
      this.selectedType = 1;

      this.selectedValue = config[1];

      return;
    }

    this.selectedValue = candidates[Math.abs(this.random.nextInt()) % candidates.length];
  }

  /**
   * Types 1 and 2 use one sprite for any amount. Type 3 has sprites only for elixirs 1, 3, 5 and
   * 7, and type 4 only for 0, 2, 4 and 6. Any other value returns null, which the layout and paint
   * code cannot handle.
   */
  private static Sprite createRewardSprite(int type, int index) {
    switch (type) {
      case 1: {
        Sprite sprite;
        (sprite = GameView.createSprite(224)).setFrame(2);

        return sprite;
      }
      case 2: {
        Sprite sprite;
        (sprite = GameView.createSprite(132)).setFrame(0);

        return sprite;
      }
      case 3:
        switch (index) {
          case 1: {
            Sprite sprite;
            (sprite = GameView.createSprite(84)).setFrame(0);

            return sprite;
          }
          case 3: {
            Sprite sprite;
            (sprite = GameView.createSprite(79)).setFrame(0);

            return sprite;
          }
          case 5: {
            Sprite sprite;
            (sprite = GameView.createSprite(86)).setFrame(0);

            return sprite;
          }
          case 7: {
            Sprite sprite;
            (sprite = GameView.createSprite(87)).setFrame(0);

            return sprite;
          }
          default:
            return null;
        }
      case 4:
        switch (index) {
          case 0: {
            Sprite sprite;
            (sprite = GameView.createSprite(56)).setFrame(0);

            return sprite;
          }
          case 2: {
            Sprite sprite;
            (sprite = GameView.createSprite(49)).setFrame(0);

            return sprite;
          }
          case 4: {
            Sprite sprite;
            (sprite = GameView.createSprite(48)).setFrame(0);

            return sprite;
          }
          case 6: {
            Sprite sprite;
            (sprite = GameView.createSprite(62)).setFrame(0);

            return sprite;
          }
          default:
            return null;
        }
      default:
        break;
    }
    return null;
  }

  private void loadSprites() {

    // The info panel loads its own sprites. releaseResources undoes this with releaseSprites.
    this.infoPanel.loadSprites();

    this.bottomBar = GameView.createSprite(12);

    this.bottomTile = GameView.createSprite(111);

    this.sideTile = GameView.createSprite(28);

    this.topBar = GameView.createSprite(4);

    this.titlePlate = GameView.createSprite(92);

    this.sideCap = GameView.createSprite(45);

    this.bannerSprite = GameView.createSprite(91);

    this.labelSprite = GameView.createSprite(110);

    // One sprite per track slot, in the same order as trackRewards.
    for (int i = 0; i < this.trackRewards.length; i++) {
      this.trackSprites[i] = createRewardSprite(this.trackRewards[i][0], this.trackRewards[i][1]);
    }
  }

  private void layoutPanel() {

    this.overlaySprite.setPosition((Engine.screenWidth - this.overlaySprite.getWidth()) / 2,
      (Engine.screenHeight - this.overlaySprite.getHeight()) / 2);

    GameView.placeAtTop(this.buttonSprite);

    // The panel top sits at 9/40 of the screen height, for example 72 on a screen 320 high.
    this.panelSprite.setPosition((Engine.screenWidth - this.panelSprite.getWidth()) / 2, Engine.screenHeight * 9 / 40);

    GameView.placeAtBottom(this.footerSprite);

    this.leftCorner.setPosition(0, Engine.screenHeight - this.leftCorner.getHeight());

    this.rightCorner.setPosition(Engine.screenWidth - this.rightCorner.getWidth(), Engine.screenHeight - this.rightCorner.getHeight());

    // The preview is centered horizontally on the panel, with its bottom at 19/22 of the panel
    // height.
    this.previewSprite.setPosition(
      this.panelSprite.getX() + (this.panelSprite.getWidth() - this.previewSprite.getWidth()) / 2,
      this.panelSprite.getY() + this.panelSprite.getHeight() * 19 / 22 - this.previewSprite.getHeight());

    this.headerY = this.panelSprite.getY() + this.panelSprite.getHeight() + Engine.screenHeight / 26;

    // On a 240 by 320 screen this gives a box of 170 by 60.
    this.messageBox.setSize(Engine.screenWidth * 17 / 24, Engine.screenHeight * 3 / 16);

    this.messageBox.setPosition((Engine.screenWidth - this.messageBox.getWidth()) / 2,
      this.headerY + this.game.getBitmapFont().getLineHeight() + this.lineGap);

    this.cardSlotX = this.panelSprite.getX() + (this.panelSprite.getWidth() - 6 * this.tileSprite.getWidth()) / 2;

    this.panelInsetY = this.panelSprite.getY() + this.panelSprite.getHeight() / 8;

    // Spacing between the six arrows laid over six tiles. paintScreen uses it for the gap between
    // neighbouring arrows.
    this.arrowStep = spacingFor(6 * this.tileSprite.getWidth(), 6, 6);

    // X of the left arrow nearest the centre. With the mirrored arrow drawn at innerArrowX +
    // arrowWidth + arrowStep, the pair sits symmetric about the panel centre with arrowStep
    // between them.
    this.innerArrowX = this.panelSprite.getX() + this.panelSprite.getWidth() / 2 - this.arrowStep / 2 - this.arrowSprite.getWidth();

    this.arrowRowY = computeRowY(this.panelInsetY);

    // Three arrows with four equal gaps across one card width.
    this.cardArrowGap = spacingFor(this.cardSprite.getWidth(), 3, 4);
  }

  /**
   * Spare width left after arrowCount arrows, split into gapCount gaps and rounded down. Example:
   * six tiles of 20 and six arrows of 12 give (120 - 72) / 6 = 8.
   */
  private int spacingFor(int totalWidth, int arrowCount, int gapCount) {
    return (totalWidth - arrowCount * this.arrowSprite.getWidth()) / gapCount;
  }

  /**
   * The arrow bottom lands 2/13 of its height below rowY. With an arrow 26 high, the result is
   * rowY - 26 + 4.
   */
  private int computeRowY(int rowY) {
    return rowY - this.arrowSprite.getHeight() + (this.arrowSprite.getHeight() << 1) / 13;
  }

  /**
   * Lays out the day-7 track, title plate, info panel, bottom bar and message box. It needs
   * loadSprites and spriteSpacing first.
   */
  private void layoutTrack() {

    // The spacing after the last slot is included, so a wrapped sprite keeps the same gap to its
    // new neighbour.
    this.trackWidth = 0;

    for (int i = 0; i < this.trackSprites.length; i++) {
      this.trackWidth += this.trackSprites[i].getWidth() + spriteSpacing;
    }
    // Centers the track. A track wider than the screen gets a negative start and is cut off by the
    // screen edges.
    this.trackStartX = (Engine.screenWidth - this.trackWidth) / 2;

    this.wrappedIndex = -1;

    this.stripY = this.topBar.getHeight() * 83 / 163;

    int tallest = 0;

    for (int i = 0; i < this.trackSprites.length; i++) {
      if (tallest < this.trackSprites[i].getHeight()) {
        tallest = this.trackSprites[i].getHeight();
      }
    }
    if (tallest < this.labelSprite.getHeight()) {
      tallest = this.labelSprite.getHeight();
    }
    // The band is as tall as the tallest reward or the label. paintTrack clips to this band.
    this.trackHeight = tallest;

    this.trackTop = this.stripY + (this.tileSprite.getHeight() - this.trackHeight) / 2;

    int x = this.trackStartX;

    for (int i = 0; i < this.trackSprites.length; i++) {
      // Bottom-aligns each sprite in the band. A type-2 sprite is lifted by 3/14 of its own
      // height, for example 6 pixels for one 28 high.
      int y = this.trackTop + this.trackHeight - this.trackSprites[i].getHeight();

      if (this.trackRewards[i][0] == 2) {
        y -= this.trackSprites[i].getHeight() * 3 / 14;
      }
      this.trackSprites[i].setPosition(x, y);

      x += this.trackSprites[i].getWidth() + spriteSpacing;
    }
    this.trackEndX = x - 1;

    // The spin target band is half the screen wide and centered.
    this.panelWidth = Engine.screenWidth / 2;

    this.panelLeft = (Engine.screenWidth - this.panelWidth) / 2;

    // The plate overlaps the top bar by 11/24 of its own height.
    int plateOverlap = this.titlePlate.getHeight() * 11 / 24;

    this.titlePlate.setPosition((Engine.screenWidth - this.titlePlate.getWidth()) / 2,
      this.topBar.getHeight() - plateOverlap);

    this.infoPanel.setPosition((Engine.screenWidth - this.infoPanel.getFullWidth()) / 2, this.topBar.getHeight());

    // By default the bottom bar sits directly under the info panel.
    this.bottomBar.setPosition(0, this.infoPanel.getPosY() + this.infoPanel.getShortHeight());

    // On screens taller than 320, the bottom bar is pinned just above the bottom tiles at the
    // screen foot, and the info panel is re-centered in the space above it.
    if (Engine.screenHeight > 320) {
      this.bottomBar.setPosition(0,
        Engine.screenHeight - this.bottomTile.getHeight() - this.bottomBar.getHeight());

      this.infoPanel.setPosition((Engine.screenWidth - this.infoPanel.getFullWidth()) / 2,
        this.topBar.getHeight() + (this.bottomBar.getY() - this.topBar.getHeight() - this.infoPanel.getShortHeight()) / 2);
    }
    this.labelY = this.trackTop + (this.trackHeight - this.labelSprite.getHeight()) / 2;

    this.labelLift = this.labelSprite.getHeight() / 19;

    this.labelSprite.setPosition((Engine.screenWidth - this.labelSprite.getWidth()) / 2, this.labelY);

    this.arrowRowY = computeRowY(this.stripY);

    int headerTop = this.topBar.getHeight() * 7 / 163;
    int headerBottom = this.topBar.getHeight() * 69 / 163;
    // Centers two text lines and lineGap in the band from 7/163 to 69/163 of the top bar height.
    // paintSpinDay draws exactly those two lines.
    this.headerY = headerTop +
      (headerBottom - headerTop - ((this.game.getBitmapFont().getLineHeight() << 1) + this.lineGap)) / 2;

    // Fits the message box inside the info panel's body, inset by the cap width on each side.
    this.messageBox.setSize(this.infoPanel.getInnerWidth() - 2 * this.infoPanel.getCapWidth(),
      this.infoPanel.getOneSegmentHeight() - 2 * this.infoPanel.getBodyHeight());

    this.messageBox.setPosition(this.infoPanel.getInnerLeft() + this.infoPanel.getCapWidth(),
      this.infoPanel.getBodyTop() + this.infoPanel.getBodyHeight());

    // Fifteen arrows and sixteen gaps across the screen, matching the center arrow plus seven per
    // side in paintArrowStrip. A width of 240 with an arrow of 8 gives 7.
    this.stripArrowGap = spacingFor(Engine.screenWidth, 15, 16);

    this.centerArrowX = (Engine.screenWidth - this.arrowSprite.getWidth()) / 2;

    // Five arrows with four gaps across five tiles, used by paintStaticRow.
    this.staticArrowGap = spacingFor(5 * this.tileSprite.getWidth(), 5, 4);

    // Five arrows with four gaps across only three tiles, used by paintIntroRow. The result can be
    // smaller than staticArrowGap, or negative.
    this.introArrowGap = spacingFor(3 * this.tileSprite.getWidth(), 5, 4);
  }

  /**
   * Releases by dayMode, so dayMode must not change between startMode and this call. Otherwise the
   * wrong set of ids is released.
   */
  public final void releaseResources() {

    switch (this.dayMode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        Engine.releaseSprite(21);

        Engine.releaseSprite(1);

        Engine.releaseSprite(11);

        Engine.releaseSprite(10);

        Engine.releaseSprite(89);

        Engine.releaseSprite(9);

        Engine.releaseSprite(103);

        Engine.releaseSprite(136);

        Engine.releaseSprite(19);

        Engine.releaseSprite(226);

        this.panelSprite = null;

        this.overlaySprite = null;

        this.leftCorner = null;

        this.rightCorner = null;

        this.cardSprite = null;

        this.buttonSprite = null;

        this.tileSprite = null;

        this.arrowSprite = null;

        this.footerSprite = null;

        this.digitSprite = null;

        this.floatingText.sprite = null;

        // The preview id depends on the reward, so it is released through the same type and value
        // that created it.
        releaseRewardSprite(this.selectedType, this.selectedValue);

        this.previewSprite = null;

        return;
      case 7:
        this.infoPanel.releaseSprites();

        Engine.releaseSprite(12);

        Engine.releaseSprite(111);

        Engine.releaseSprite(28);

        Engine.releaseSprite(4);

        Engine.releaseSprite(92);

        Engine.releaseSprite(103);

        Engine.releaseSprite(136);

        Engine.releaseSprite(91);

        Engine.releaseSprite(45);

        Engine.releaseSprite(110);

        Engine.releaseSprite(226);

        this.bottomBar = null;

        this.bottomTile = null;

        this.sideTile = null;

        this.topBar = null;

        this.titlePlate = null;

        this.tileSprite = null;

        this.sideCap = null;

        this.arrowSprite = null;

        this.bannerSprite = null;

        this.labelSprite = null;

        this.digitSprite = null;

        this.floatingText.sprite = null;

        // Each slot's sprite id follows from its row, so the rows rather than the sprites decide
        // what to release.
        for (int i = 0; i < this.trackRewards.length; i++) {
          releaseRewardSprite(this.trackRewards[i][0], this.trackRewards[i][1]);

          this.trackSprites[i] = null;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Every case falls through. A matched case releases its own id and every id after it in the
   * chain, so type 4 with index 2 releases 49, 48 and 62. Type 1 and type 2 fall into the type-3
   * switch with the amount as the index.
   */
  private static void releaseRewardSprite(int type, int index) {
    switch (type) {
      case 1:
        Engine.releaseSprite(224);
        // fall through
      case 2:
        Engine.releaseSprite(132);
        // fall through
      case 3:
        switch (index) {
          case 1:
            Engine.releaseSprite(84);
            // fall through
          case 3:
            Engine.releaseSprite(79);
            // fall through
          case 5:
            Engine.releaseSprite(86);
            // fall through
          case 7:
            Engine.releaseSprite(87);
            break;
          default:
            break;
        }
        break;
      case 4:
        switch (index) {
          case 0:
            Engine.releaseSprite(56);
            // fall through
          case 2:
            Engine.releaseSprite(49);
            // fall through
          case 4:
            Engine.releaseSprite(48);
            // fall through
          case 6:
            Engine.releaseSprite(62);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  private void showMessage(String text) {
    this.messageBox.setText(text, null, 1, GameView.getDefaultFont(), null, 3);
  }

  /**
   * Stores a time exactly 24 hours back. A following advanceDayIfNeeded then normally sees
   * yesterday's date and moves on to day % 7 + 1.
   */
  public final void setStartMode(int day) {
    this.lastPlayedMillis = System.currentTimeMillis() - 86400000L;

    this.dayMode = day;
  }

  /**
   * Compares calendar dates in the default time zone, not elapsed hours. A play yesterday advances
   * the day, a play today returns false unchanged, and any other date, earlier or later, resets to
   * day 1. It returns true whenever it changed the state.
   */
  public final boolean advanceDayIfNeeded() {
    Calendar calendar = Calendar.getInstance();
    long now = System.currentTimeMillis();
    Date yesterday = new Date(now - 86400000L);
    Date lastPlayed = new Date(this.lastPlayedMillis);

    calendar.setTime(yesterday);
    int yesterdayDay = calendar.get(Calendar.DAY_OF_MONTH);
    int yesterdayMonth = calendar.get(Calendar.MONTH);
    int yesterdayYear = calendar.get(Calendar.YEAR);

    calendar.setTime(lastPlayed);
    int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
    int lastMonth = calendar.get(Calendar.MONTH);
    int lastYear = calendar.get(Calendar.YEAR);

    if (yesterdayDay == lastDay && yesterdayMonth == lastMonth && yesterdayYear == lastYear) {
      this.lastPlayedMillis = now;

      // Cycles 1 to 7 and back: day 3 becomes 4, and day 7 becomes 1.
      this.dayMode = this.dayMode % 7 + 1;

      return true;
    }
    // This point is reached only when the last play was not yesterday.
    calendar.setTime(new Date(now));

    int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
    int todayMonth = calendar.get(Calendar.MONTH);
    int todayYear = calendar.get(Calendar.YEAR);
    if (todayDay != lastDay || todayMonth != lastMonth || todayYear != lastYear) {
      this.lastPlayedMillis = now;

      this.dayMode = 1;

      return true;
    }
    return false;
  }

  public final void handleKey(int key) {
    switch (key) {
      // 50 and 56 are grouped with up and down and only scroll the message box.
      case 50:
      case 56:
      case Engine.KEY_UP:
      case Engine.KEY_DOWN: {
        this.messageBox.handleKey(key);

        break;
      }
      // 53, left soft key and fire act as confirm, and what they do depends on day and phase.
      case 53:
      case Engine.KEY_SOFT_LEFT:
      case Engine.KEY_FIRE: {
        // In day-7 phase 2 the key does nothing, because paintStaticRow advances that phase
        // itself. In phase 4 confirmSelection acts only after the spin has set pendingConfirm.
        if (this.dayMode == 7) {
          switch (this.animPhase) {
            case 1:
              this.animPhase++;

              this.showMessage(Engine.texts[316]);

              break;
            case 3:
              this.animPhase++;

              this.spinStarted = true;

              this.showMessage(Engine.texts[319]);

              break;
            case 4:
              this.confirmSelection();

              break;
            default:
              break;
          }  break;
        }

        // On days 1 to 6 the first press reveals the reward and arms pendingConfirm, and the
        // second grants it.
        switch (this.animPhase) {
          case 1:
            this.animPhase++;

            this.pendingConfirm = true;

            // Type 2 shows no message here.
            switch (this.selectedType) {
              case 1:
                this.showMessage(Engine.replace(Engine.texts[309], "[X]", Integer.toString(this.selectedValue)));

                break;
              case 3:
                this.showMessage(Engine.texts[310]);

                break;
              case 4:
                this.showMessage(Engine.texts[311]);

                break;
              default:
                break;
            }  break;
          case 2:
            this.confirmSelection();

            break;
          default:
            break;
        }  break;
      }
      default:
        break;
    }
  }

  public final void pointerPressed(int x, int y) {
    this.messageBox.pointerPressed(x, y);
  }

  public final void pointerReleased(int x, int y) {
    this.messageBox.pointerReleased();
  }

  public final void pointerDragged(int x, int y) {
    this.messageBox.pointerDragged(x, y);
  }

  /**
   * Elixirs and bonuses are granted here and clear pendingConfirm. A type-1 amount leaves the flag
   * set and is paid by dismissPending.
   */
  private void confirmSelection() {
    if (this.pendingConfirm) {

      if (this.selectedType == 3 || this.selectedType == 4) {

        this.elixirs[this.selectedValue].unlock();

        this.pendingConfirm = false;
      }
      if (this.selectedType == 2) {

        Upgrades.addCrystals(this.selectedValue);

        this.pendingConfirm = false;
      }
      // The state change happens whenever pendingConfirm was set, including type 1, where the flag
      // is still set for dismissPending to pay the gold.
      GameView.changeState(17, 204, 1, false);
    }
  }

  public final void paintScreen(Graphics graphics) {
    switch (this.dayMode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        // Phase 1 draws a six-tile row with three arrow pairs. Phase 2 draws two mirrored cards
        // with arrows and the revealed reward.
        switch (this.animPhase) {
          case 1: {
            GameView.drawGradient(graphics, -11143954, -793179, -5057986, Engine.screenHeight);

            this.panelSprite.paint(graphics);

            int tileX = this.cardSlotX;
            for (int i = 0; i < 6; i++) {
              this.tileSprite.setTransform(Sprite.TRANS_NONE);

              this.tileSprite.setPosition(tileX, this.panelInsetY);

              this.tileSprite.paint(graphics);

              tileX += this.tileSprite.getWidth();
            }
            for (int i = 0; i < 3; i++) {
              this.arrowSprite.setFrame(0);

              this.arrowSprite.setTransform(Sprite.TRANS_NONE);

              this.arrowSprite.setPosition(this.innerArrowX - i * this.arrowSprite.getWidth() - i * this.arrowStep, this.arrowRowY);

              this.arrowSprite.paint(graphics);

              this.arrowSprite.setFrame(0);

              this.arrowSprite.setTransform(Sprite.TRANS_MIRROR);

              this.arrowSprite.setPosition(this.innerArrowX + (i + 1) * this.arrowSprite.getWidth() + (i + 1) * this.arrowStep, this.arrowRowY);

              this.arrowSprite.paint(graphics);
            }
            break;
          }
          case 2: {
            this.overlaySprite.paint(graphics);

            this.panelSprite.paint(graphics);

            this.cardSprite.setTransform(Sprite.TRANS_NONE);

            this.cardSprite.setPosition(this.cardSlotX, this.panelInsetY);

            this.cardSprite.paint(graphics);

            int leftX = this.cardSprite.getX() + this.cardArrowGap;
            for (int i = 0; i < 3; i++) {
              this.arrowSprite.setFrame(0);

              this.arrowSprite.setTransform(Sprite.TRANS_NONE);

              this.arrowSprite.setPosition(leftX + i * this.arrowSprite.getWidth() + i * this.cardArrowGap, this.arrowRowY);

              this.arrowSprite.paint(graphics);
            }

            this.cardSprite.setTransform(Sprite.TRANS_MIRROR);

            // The mirrored card keeps the same inset from the panel's right edge as cardSlotX has
            // from the left edge.
            this.cardSprite.setPosition(this.panelSprite.getX() + this.panelSprite.getWidth()
                - (this.cardSlotX - this.panelSprite.getX()) - this.cardSprite.getWidth(), this.panelInsetY);

            this.cardSprite.paint(graphics);

            // X of the rightmost arrow inside the mirrored card. The loop steps leftward from it.
            int rightX = this.cardSprite.getX() + this.cardSprite.getWidth() - this.arrowSprite.getWidth() - this.cardArrowGap;
            for (int i = 0; i < 3; i++) {
              this.arrowSprite.setFrame(0);

              this.arrowSprite.setTransform(Sprite.TRANS_MIRROR);

              this.arrowSprite.setPosition(rightX - i * this.arrowSprite.getWidth() - i * this.cardArrowGap, this.arrowRowY);

              this.arrowSprite.paint(graphics);
            }

            // Amount rewards also draw "+amount". Elixir rewards draw the sprite alone.
            switch (this.selectedType) {
              case 1:
                this.paintRewardAmount(graphics, this.previewSprite, this.selectedValue);
                break;
              case 2:
                this.paintRewardAmount(graphics, this.previewSprite, this.selectedValue);
                break;
              case 3:
              case 4:
                this.previewSprite.paint(graphics);
                break;
              default:
                break;
            }
            break;
          }
          default:
            break;
        }

        // These are painted after the phase content, so they cover it.
        this.footerSprite.paint(graphics);

        this.leftCorner.paint(graphics);

        this.rightCorner.paint(graphics);

        this.buttonSprite.paint(graphics);

        this.game.drawCenteredText(graphics, Engine.texts[317], this.buttonSprite.getY(), this.buttonSprite.getHeight());

        this.game.getBitmapFont().drawText(graphics, Engine.texts[320] + " " + this.dayMode, Engine.screenWidth / 2, this.headerY, Graphics.TOP | Graphics.HCENTER);

        GameView.resetSelectionColor();

        this.messageBox.setPosition(this.messageBox.getX(), this.messageBox.getY());

        this.messageBox.paint(graphics);

        return;
      case 7:
        this.paintSpinDay(graphics);
        break;
      default:
        break;
    }
  }

  /**
   * The text is centered on the sprite's horizontal centre. Its y depends only on dayMode, so
   * every track reward puts its text on the same row.
   */
  private void paintRewardAmount(Graphics graphics, Sprite sprite, int amount) {
    sprite.paint(graphics);

    int textY;
    switch (this.dayMode) {
      case 7:
        textY = this.topBar.getY() + this.topBar.getHeight() * 104 / 163;

        break;
      default:
        textY = this.panelSprite.getY() + this.panelSprite.getHeight() * 34 / 88;

        break;
    }
    this.floatingText.drawText(graphics, "+" + amount, sprite.getX() + sprite.getWidth() / 2, textY, Graphics.TOP | Graphics.HCENTER);
  }

  private void paintSpinDay(Graphics graphics) {
    // The top bar is drawn mirrored on the left and plain on the right, and the two halves meet at
    // the screen centre.
    this.topBar.setTransform(Sprite.TRANS_MIRROR);

    this.topBar.setPosition((Engine.screenWidth - (this.topBar.getWidth() << 1)) / 2, 0);

    this.topBar.paint(graphics);

    this.topBar.setTransform(Sprite.TRANS_NONE);

    this.topBar.setPosition(Engine.screenWidth / 2, 0);

    this.topBar.paint(graphics);

    this.game.getBitmapFont().drawText(graphics, Engine.texts[320] + " " + this.dayMode, Engine.screenWidth / 2, this.headerY, Graphics.TOP | Graphics.HCENTER);

    this.game.getBitmapFont().drawText(graphics, Engine.texts[318], Engine.screenWidth / 2, this.headerY + this.game.getBitmapFont().getLineHeight() + this.lineGap, Graphics.TOP | Graphics.HCENTER);

    // Tiles stack down until one starts within a tile height past the bottom bar's top. The bottom
    // bar, painted later, covers the overhang.
    for (int y = this.topBar.getHeight(); y - this.sideTile.getHeight() < this.bottomBar.getY(); y += this.sideTile.getHeight()) {
      this.sideTile.setPosition(0, y);

      this.sideTile.paint(graphics);
    }
    this.infoPanel.paintTopOnly(graphics);

    this.titlePlate.paint(graphics);

    this.bottomBar.paint(graphics);

    for (int x = 0; x < Engine.screenWidth; x += this.bottomTile.getWidth()) {
      this.bottomTile.setPosition(x, this.bottomBar.getY() + this.bottomBar.getHeight());

      this.bottomTile.paint(graphics);
    }
    // Phase 1 waits for a key, phase 2 runs eight frames, phase 3 waits for the key that starts
    // the spin, and phase 4 shows the spinning track.
    switch (this.animPhase) {
      case 1:
        this.paintArrowStrip(graphics);

        break;
      case 2:
        this.paintBobbingLabel(graphics);

        this.paintStaticRow(graphics);

        break;
      case 3:
        this.paintBobbingLabel(graphics);

        this.paintIntroRow(graphics);

        break;
      case 4:
        // The banner appears only after the spin has ended, because scrollTrack sets
        // pendingConfirm at that point.
        if (this.pendingConfirm) {

          this.bannerSprite.setTransform(Sprite.TRANS_MIRROR);

          this.bannerSprite.setPosition((Engine.screenWidth - 2 * this.bannerSprite.getWidth()) / 2, this.stripY);

          this.bannerSprite.paint(graphics);

          this.bannerSprite.setTransform(Sprite.TRANS_NONE);

          this.bannerSprite.setPosition(Engine.screenWidth / 2, this.stripY);

          this.bannerSprite.paint(graphics);
        }
        this.paintTrack(graphics);

        this.paintIntroRow(graphics);

        break;
      default:
        break;
    }
    // The message box is painted last, so it lies over the track and the arrows.
    GameView.resetSelectionColor();

    this.messageBox.setPosition(this.messageBox.getX(), this.messageBox.getY());

    this.messageBox.paint(graphics);
  }

  private void paintArrowStrip(Graphics graphics) {
    try {
      for (int x = 0; x < Engine.screenWidth; x += this.tileSprite.getWidth()) {
        this.tileSprite.setTransform(Sprite.TRANS_NONE);

        this.tileSprite.setPosition(x, this.stripY);

        this.tileSprite.paint(graphics);
      }

      // Only the centre arrow uses frame 1. The seven pairs on each side use frame 0 and are
      // spaced by stripArrowGap.
      this.arrowSprite.setFrame(1);

      this.arrowSprite.setPosition(this.centerArrowX, this.arrowRowY);

      this.arrowSprite.paint(graphics);
      for (int i = 0; i < 7; i++) {
        this.arrowSprite.setTransform(Sprite.TRANS_NONE);

        this.arrowSprite.setFrame(0);

        this.arrowSprite.setPosition(this.centerArrowX - (i + 1) * this.arrowSprite.getWidth() - (i + 1) * this.stripArrowGap, this.arrowRowY);

        this.arrowSprite.paint(graphics);

        this.arrowSprite.setTransform(Sprite.TRANS_MIRROR);

        this.arrowSprite.setFrame(0);

        this.arrowSprite.setPosition(this.centerArrowX + (i + 1) * this.arrowSprite.getWidth() + (i + 1) * this.stripArrowGap, this.arrowRowY);

        this.arrowSprite.paint(graphics);
      }
      return;
    } catch (Exception e) {

      graphics.setColor(-16777216);

      graphics.drawString(e.getMessage(), 0, 20, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Engine.frameCounter drives the bob, so it keeps time with frames, not with this screen's
   * phase.
   */
  private void paintBobbingLabel(Graphics graphics) {
    // Bobs the label up by labelLift for four frames out of every eight.
    if (Engine.frameCounter % 8L < 4L) {
      this.labelSprite.setPosition(this.labelSprite.getX(), this.labelY);
    } else {
      this.labelSprite.setPosition(this.labelSprite.getX(), this.labelY - this.labelLift);
    }
    this.labelSprite.paint(graphics);
  }

  /**
   * Day-7 phase 2: three tiles per side, end caps after them, and five arrow pairs. The phase
   * advances from here.
   */
  private void paintStaticRow(Graphics graphics) {
    for (int i = 0; i < 3; i++) {
      this.tileSprite.setTransform(Sprite.TRANS_NONE);

      this.tileSprite.setPosition(i * this.tileSprite.getWidth(), this.stripY);

      this.tileSprite.paint(graphics);

      this.tileSprite.setTransform(Sprite.TRANS_MIRROR);

      this.tileSprite.setPosition(Engine.screenWidth - (i + 1) * this.tileSprite.getWidth(), this.stripY);

      this.tileSprite.paint(graphics);
    }

    this.sideCap.setTransform(Sprite.TRANS_NONE);

    this.sideCap.setPosition(3 * this.tileSprite.getWidth(), this.stripY);

    this.sideCap.paint(graphics);

    this.sideCap.setTransform(Sprite.TRANS_MIRROR);

    this.sideCap.setPosition(Engine.screenWidth - 3 * this.tileSprite.getWidth() - this.sideCap.getWidth(), this.stripY);

    this.sideCap.paint(graphics);
    for (int i = 0; i < 5; i++) {
      this.arrowSprite.setTransform(Sprite.TRANS_NONE);

      this.arrowSprite.setFrame(0);

      this.arrowSprite.setPosition(i * this.arrowSprite.getWidth() + i * this.staticArrowGap, this.arrowRowY);

      this.arrowSprite.paint(graphics);

      this.arrowSprite.setTransform(Sprite.TRANS_MIRROR);

      this.arrowSprite.setFrame(0);

      this.arrowSprite.setPosition(Engine.screenWidth - (i + 1) * this.arrowSprite.getWidth() - i * this.staticArrowGap, this.arrowRowY);

      this.arrowSprite.paint(graphics);
    }
    // Moves on to the next phase every eighth frame
    if (this.phaseTicks % 8 == 0) {

      // Because phaseTicks is counted after the check and starts at 1, the eighth call in phase 2
      // advances the phase. Phase 3 repeats message 316 from the key press.
      this.animPhase++;

      this.showMessage(Engine.texts[316]);
    }
    this.phaseTicks++;
  }

  /**
   * Same as the static row but without end caps, and with arrows spaced by introArrowGap.
   */
  private void paintIntroRow(Graphics graphics) {
    for (int i = 0; i < 3; i++) {
      this.tileSprite.setTransform(Sprite.TRANS_NONE);

      this.tileSprite.setPosition(i * this.tileSprite.getWidth(), this.stripY);

      this.tileSprite.paint(graphics);

      this.tileSprite.setTransform(Sprite.TRANS_MIRROR);

      this.tileSprite.setPosition(Engine.screenWidth - (i + 1) * this.tileSprite.getWidth(), this.stripY);

      this.tileSprite.paint(graphics);
    }
    for (int i = 0; i < 5; i++) {
      this.arrowSprite.setTransform(Sprite.TRANS_NONE);

      this.arrowSprite.setFrame(0);

      this.arrowSprite.setPosition(i * this.arrowSprite.getWidth() + i * this.introArrowGap, this.arrowRowY);

      this.arrowSprite.paint(graphics);

      this.arrowSprite.setTransform(Sprite.TRANS_MIRROR);

      this.arrowSprite.setFrame(0);

      this.arrowSprite.setPosition(Engine.screenWidth - (i + 1) * this.arrowSprite.getWidth() - i * this.introArrowGap, this.arrowRowY);

      this.arrowSprite.paint(graphics);
    }
  }

  private void paintTrack(Graphics graphics) {
    // The previous clip is saved and restored at the end, so the drawing after this call is not
    // cut to the track band.
    int clipX = graphics.getClipX();

    int clipY = graphics.getClipY();

    int clipWidth = graphics.getClipWidth();

    int clipHeight = graphics.getClipHeight();

    // Clipping to the track band hides any part of a sprite above or below the band.
    graphics.setClip(0, this.trackTop, Engine.screenWidth, this.trackHeight);
    for (int i = 0; i < this.trackRewards.length; i++) {
      // Amount rewards draw "+amount" as well. Type 4 rows show the sprite alone.
      if (this.trackRewards[i][0] == 1) {
        this.paintRewardAmount(graphics, this.trackSprites[i], this.trackRewards[i][1]);
      } else if (this.trackRewards[i][0] == 2) {
        this.paintRewardAmount(graphics, this.trackSprites[i], this.trackRewards[i][1]);
      } else {
        this.trackSprites[i].paint(graphics);
      }
    }
    // The sprite crossing the track end is drawn a second time at the track start
    if (this.wrappedIndex != -1) {
      Sprite wrapped = this.trackSprites[this.wrappedIndex];
      int x = wrapped.getX();
      int y = wrapped.getY();
      int overflow = rightEdge(wrapped) - this.trackEndX;

      // Example: a sprite 40 wide whose right edge is 10 past trackEndX is drawn from trackStartX
      // - 30. Its last 10 columns then fill the start of the track.
      wrapped.setPosition(this.trackStartX - wrapped.getWidth() + overflow, y);

      wrapped.paint(graphics);

      // The real position is restored so that scrollTrack keeps working from the sprite's actual
      // x.
      wrapped.setPosition(x, y);
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Returns the x of the last pixel column, inclusive, to match trackEndX.
   */
  private static int rightEdge(Sprite sprite) {
    return sprite.getX() + sprite.getWidth() - 1;
  }

  /**
   * Pays a type-1 amount into the battle gold at most once, since the flag is cleared afterwards.
   * For other types it only clears the flag.
   */
  public final void dismissPending() {
    if (this.pendingConfirm) {
      switch (this.selectedType) {
        case 1:
          BattleScreen.addGold(this.selectedValue);

          break;
        default:
          break;
      }

      this.pendingConfirm = false;
    }
  }

  /**
   * Writes the same slots as startMode, so a reload also starts from day 1.
   */
  public final void resetToFirstDay() {
    String timeStamp = timeStampTwoDaysAgo();
    this.lastPlayedMillis = Long.parseLong(timeStamp);

    this.dayMode = 1;

    this.game.getRecordStore().writeString(timeStamp, 46);

    this.game.getRecordStore().writeInt(this.dayMode, 47);
  }

  public final void update() {
    // Runs only during the spin. The key in phase 3 sets spinStarted, and the spin stops once
    // scrollTrack sets pendingConfirm. Each call moves by the difference of consecutive positions.
    // The call that raises spinTicks to 101 ends the spin before moving anything, so the total
    // moved is scrollPosition(99) = 1480, the same as spinDistance.
    if (!this.pendingConfirm && this.spinStarted) {
      int position;
      int delta = (position = scrollPosition(this.spinTicks)) - this.lastOffset;

      this.lastOffset = position;

      this.spinTicks++;

      this.scrollTrack(delta);
    }
  }

  private void scrollTrack(int delta) {
    this.wrappedIndex = -1;

    // Once spinTicks passes scrollLimit, the sprites are left where they are. Setting
    // pendingConfirm stops update from calling here again.
    if (this.spinTicks > this.scrollLimit) {

      this.pendingConfirm = true;

      // Messages show only for types 1, 2 and 4. spinRewards and its copies yield only these
      // types, because unlocked type-4 rows turn into type 1.
      switch (this.selectedType) {
        case 1:
          this.showMessage(Engine.replace(Engine.texts[354], "[x]", Integer.toString(this.selectedValue)));

          return;
        case 2:
          this.showMessage(Engine.replace(Engine.texts[353], "[x]", Integer.toString(this.selectedValue)));

          break;
        case 4:
          this.showMessage(Engine.texts[355]);

          return;
        default:
          break;
      }
      return;
    }
    // Moves every sprite by delta. This runs both for the single pre-shift from startMode and for
    // each spin tick.
    for (int i = 0; i < this.trackSprites.length; i++) {
      int x;
      if ((x = this.trackSprites[i].getX() + delta) > this.trackEndX) {
        // Subtracts trackWidth, since trackEndX + 1 - trackStartX equals it. With a start of 0, an
        // end of 599 and x = 610, x becomes 10. One wrap is enough because a tick moves at most
        // scrollPosition(1) = 29.
        x = this.trackStartX + (x - this.trackEndX - 1);
      }
      this.trackSprites[i].setPosition(x, this.trackSprites[i].getY());

      // Only the first sprite whose right edge passes the end is kept. paintTrack draws its
      // overflowing part again at the track start.
      if (this.wrappedIndex == -1 && rightEdge(this.trackSprites[i]) > this.trackEndX) {
        this.wrappedIndex = i;
      }
    }
  }

  // Decelerating spin: offset after the given number of ticks
  private static int scrollPosition(int ticks) {
    // Each tick adds about 29.8 - 0.3 * ticks, so the speed falls to zero near tick 99.
    // scrollPosition(10) = (2980 - 150) / 10 = 283. The curve peaks at 1480 for ticks 99 and 100
    // and then falls, with 101 giving 1479, so scrollLimit 100 stops the spin at the peak.
    return (ticks * 298 - 3 * (ticks * ticks) / 2) / 10;
  }
}
