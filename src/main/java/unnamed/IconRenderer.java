package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

/**
 * Paints the player's crystal balance in a window at the top right corner of the screen.
 */
public final class IconRenderer {

    private IconRenderer() {
    }

    /**
     * The window sprite goes to the top right corner, the crystal icon into its left end and the
     * balance right-aligned after it. Both sprites are moved.
     */
    public static void drawIcon(Graphics graphics, Sprite window, Sprite crystal) {
        int margin = window.getHeight() / 8;
        window.setPosition(Engine.screenWidth - window.getWidth() - margin, margin);
        window.paint(graphics);
        crystal.setPosition(window.getX() + window.getHeight() / 4,
                window.getY() + (window.getHeight() - crystal.getHeight()) / 2);
        crystal.paint(graphics);
        // RIGHT puts the last digit's right edge at x, VCENTER centres the digits on y.
        GameView.spriteCache.drawNumber(graphics, Upgrades.getBalance(),
                window.getX() + window.getWidth() - window.getHeight() / 4,
                window.getY() + window.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
    }
}
