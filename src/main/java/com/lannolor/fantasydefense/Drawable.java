package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;

/**
 * The battle screen as GameView drives it in state 18: it starts a stage, takes the keys, runs
 * one tick per update and paints itself. GameView asks it whether the battle is idle enough for
 * the pause menu and whether the player has left the stage.
 */
public interface Drawable {

    /**
     * Starts a stage.
     *
     * @param mode       0 = campaign, 1 = survival
     * @param stage      campaign stage index, or theme id in survival
     * @param difficulty 0, 1 or 2
     */
    void startStage(int mode, int stage, int difficulty);

    /**
     * @param keyCode   virtual key code
     * @param keyAction 0 = press, 1 = release, 2 = repeat
     */
    void onKey(int keyCode, int keyAction);

    /** One game tick. */
    void update();

    void paint(Graphics graphics);

    /** True while the battle may be interrupted by the pause menu. */
    boolean isIdle();

    /** True once the player has left the stage. */
    boolean hasLeftStage();

    /** Halts (true) or resumes (false) the battle; a resume may be refused while a menu is open. */
    void setActive(boolean active);

    /** Hands a command value to the record store the screen was built with. */
    void sendCommand(int command);
}
