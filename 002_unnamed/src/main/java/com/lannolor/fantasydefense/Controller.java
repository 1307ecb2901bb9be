package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.RecordStorage;

/**
 * The tutorial. One object is shared by the level list, the tower screens and the battle: while it
 * is active it takes their keys and is painted over them, and the battle reads its step to place
 * the cursor. Its saved state is the three values in record slots 43, 44 and 45, which a first run
 * sets to 1 and a progress reset (clear) sets to 1 again.
 * The tutorial's own steps are not written yet, so it never becomes active: it takes no key,
 * paints nothing and never holds up play.
 */
public final class Controller {
    private GameView game;

    /**
     * Record slots 43 to 45, in that order.
     */
    private int[] savedState = new int[3];

    private boolean active;

    private int step;

    /**
     * Set once the battle has done the one-time work of the current step (placing the cursor).
     * Cleared by reset so that the work runs again for a new step or a new level.
     */
    private boolean stepPrepared;

    /**
     * Set by show while a popup of the summary (356, 360 to 362) is open and the tutorial is not
     * running; cleared by close when that popup goes.
     */
    private boolean overlayShown;

    public Controller(GameView game) {
        this.game = game;
    }

    /**
     * Starts with the tutorial stopped and its overlay hidden.
     */
    public final void init() {
        this.active = false;
        this.overlayShown = false;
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
     * Part of a full progress reset: writes the first-run values back to slots 43 to 45 and stops
     * the tutorial.
     */
    public final void clear() {
        RecordStorage store = this.game.getRecordStore();
        for (int i = 0; i < this.savedState.length; ++i) {
            store.writeInt(1, 43 + i);
        }
        this.load();
        this.init();
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Called by the level list each time it opens while the tutorial is active.
     */
    public final void update() {
    }

    /**
     * Paints the tutorial over the screen that owns the keys. Only called while active.
     */
    public final void paint(Graphics graphics) {
    }

    /**
     * Paints the tutorial overlay beside a summary popup (356, 360 to 362).
     */
    public final void paintOverlay(Graphics graphics) {
    }

    /**
     * Takes a key press while the tutorial is active.
     */
    public final void handleKey(int key) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Shows the overlay for a summary popup. The battle calls it only while the tutorial is not
     * active.
     */
    public final void show() {
        this.overlayShown = true;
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
