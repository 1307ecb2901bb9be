package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.agave.RecordStorage;
import unnamed.MessageBox;

/**
 * The tutorial. One object is shared by the level list, the tower screens and the battle: while it
 * is active it takes their keys and is painted over them, and the battle reads its step to place
 * the cursor. Its saved state is the three values in record slots 43, 44 and 45, which a first run
 * sets to 1 and a progress reset (clear) sets to 1 again.
 * Slot 43 is the lesson of the first campaign level: while it is 1, that level, opened from the
 * level list through the difficulty screen, starts with the lesson. The lesson is four messages
 * over the halted battle (texts 419 to 422), each taken away with fire: the road, the gold, the
 * keep (step 2, the cursor beside it and its health bar blinking) and building (step 3, the cursor
 * on a free tile). Then the battle goes on, slot 43 becomes 0 and a tip is deferred to the level's
 * summary, which shows it when fire is pressed on a won level (a lost one offers the shop at
 * once): 360 when the keep is whole, 361 when it kept a third of its health or more, else 362.
 * Slots 44 and 45 are read and reset with it; no screen asks for them.
 */
public final class Controller {
    private GameView game;

    /**
     * Record slots 43 to 45, in that order.
     */
    private int[] savedState = new int[3];

    private int step;

    /**
     * Set once the battle has done the one-time work of the current step (placing the cursor).
     * Cleared by reset and by each new step so that the work runs again, and once more when the
     * lesson ends so that the battle closes what the lesson held open.
     */
    private boolean stepPrepared;

    /**
     * Set by show while a popup of the summary (356, 360 to 362) is open and the tutorial is not
     * running; cleared by close when that popup goes.
     */
    private boolean overlayShown;

    /**
     * Set when the lesson ends, until show picks the summary's tip.
     */
    private boolean tipDeferred;

    /**
     * The message of the current step, the guide beside the summary popups and the arrow over the
     * cursor; made on first use.
     */
    private MessageBox box;

    /** The step whose text the box holds, or -1. */
    private int boxStep = -1;

    private Sprite guide;

    private Sprite arrow;

    public Controller(GameView game) {
        this.game = game;
    }

    /**
     * Starts with the overlay hidden and no tip waiting.
     */
    public final void init() {
        this.boxStep = -1;
        this.overlayShown = false;
        this.tipDeferred = false;
        this.step = 0;
        this.stepPrepared = false;
    }

    /**
     * Reads slots 43 to 45.
     */
    public final void load() {
        RecordStorage store = this.game.getRecordStore();
        for (int i = 0; i < this.savedState.length; ++i) {
            this.savedState[i] = store.readInt(43 + i);
        }
    }

    /**
     * Goes back to the first step. The battle calls it when a level starts while the tutorial is
     * active.
     */
    public final void reset() {
        this.step = 0;
        this.stepPrepared = false;
    }

    /**
     * Part of a full progress reset: writes the first-run values back to slots 43 to 45, so that
     * the lesson is given again.
     */
    public final void clear() {
        RecordStorage store = this.game.getRecordStore();
        for (int i = 0; i < this.savedState.length; ++i) {
            store.writeInt(1, 43 + i);
        }
        this.load();
        this.init();
    }

    /**
     * True while the lesson runs: in the battle (sub-state 71) of the first campaign level entered
     * from the difficulty screen (251), until its last step, while slot 43 is 1.
     */
    public final boolean isActive() {
        return this.savedState[0] == 1 && Engine.getSubState() == 71 && Engine.getPreviousSubState() == 251
                && BattleScreen.getMode() == 0 && BattleScreen.getStage() == 0;
    }

    /**
     * Called by the level list each time it opens while the tutorial is active. The lesson is
     * given in the battle only, so there is nothing to do.
     */
    public final void update() {
    }

    /**
     * Paints the message of the current step over the halted battle, below the HUD's top bar, and
     * on steps 2 and 3 an arrow over the cursor.
     */
    public final void paint(Graphics graphics) {
        if (this.box == null) {
            this.box = new MessageBox(Engine.screenWidth - 16, GameView.getDefaultFont().getHeight() * 3 + 8, 129);
            this.box.setBackground(GameView.colorBeige);
        }
        if (this.boxStep != this.step) {
            this.boxStep = this.step;
            this.box.setPosition(8, Engine.screenHeight / 5);
            this.box.setText(Engine.texts[419 + this.step], null, 1, GameView.getDefaultFont(), null, 3);
            this.box.setColors(GameView.colorDarkBrown, GameView.colorDarkBrown);
        }
        this.box.paint(graphics);
        graphics.setColor(GameView.colorBrown);
        graphics.drawRect(this.box.getX(), this.box.getY(), this.box.getWidth() - 1, this.box.getHeight() - 1);
        if (this.step >= 2) {
            if (this.arrow == null) {
                this.arrow = GameView.createSprite(246);
            }
            this.arrow.setPosition(BattleScreen.playerCursor.getX() + (BattleScreen.playerCursor.getWidth()
                    - this.arrow.getWidth()) / 2, BattleScreen.playerCursor.getY() - this.arrow.getHeight()
                    - (int) (GameView.frameCounter / 2 % 4));
            this.arrow.paint(graphics);
        }
    }

    /**
     * Paints the guide at the bottom left, beside a summary popup (356, 360 to 362), while the
     * overlay is shown or the lesson runs.
     */
    public final void paintOverlay(Graphics graphics) {
        if (!this.overlayShown && !this.isActive()) {
            return;
        }
        if (this.guide == null) {
            this.guide = GameView.createSprite(13);
        }
        this.guide.setPosition(0, Engine.screenHeight - this.guide.getHeight());
        this.guide.paint(graphics);
    }

    /**
     * Takes a key press while the tutorial is active. Fire (53, 89, 91) goes on to the next step;
     * after the last one the lesson is over: slot 43 becomes 0 and the summary's tip is deferred.
     */
    public final void handleKey(int key) {
        if (key != 53 && key != Engine.KEY_SOFT_LEFT && key != Engine.KEY_FIRE) {
            return;
        }
        this.stepPrepared = false;
        if (this.step < 3) {
            ++this.step;
            return;
        }
        this.savedState[0] = 0;
        this.game.getRecordStore().writeInt(0, 43);
        this.tipDeferred = true;
        BattleScreen.setPendingState(360);
    }

    public final void pointerPressed(int x, int y) {
    }

    /**
     * A tap does what fire does, except on a summary popup, which takes the keys then too.
     */
    public final void pointerReleased(int x, int y) {
        if (BattleScreen.popupShown && BattleScreen.stageOver) {
            return;
        }
        this.handleKey(Engine.KEY_FIRE);
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Shows the overlay for a summary popup. The battle calls it only while the tutorial is not
     * active: for 356 when a level starts, and for a deferred tip just before the tip is opened,
     * which is when the tip is picked by the level's result.
     */
    public final void show() {
        this.overlayShown = true;
        if (this.tipDeferred && (BattleScreen.victory || BattleScreen.defeat)) {
            if (BattleScreen.stageStats.health >= BattleScreen.stageStats.maxHealth) {
                BattleScreen.setPendingState(360);
            } else if (BattleScreen.stageStats.health * 3 >= BattleScreen.stageStats.maxHealth) {
                BattleScreen.setPendingState(361);
            } else {
                BattleScreen.setPendingState(362);
            }
        }
        this.tipDeferred = false;
    }

    /**
     * Hides the overlay again when the popup closes.
     */
    public final void close() {
        this.overlayShown = false;
    }

    /**
     * The current step, from 0. The battle moves the cursor beside the keep on step 2 and near
     * the bottom of the map on step 3, and hides its HUD below step 2.
     */
    public final int getStep() {
        return this.step;
    }

    public final boolean isStepPrepared() {
        return this.stepPrepared;
    }

    public final void setStepPrepared(boolean stepPrepared) {
        this.stepPrepared = stepPrepared;
    }
}
