package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The decoration layer of the battle map: the rocks, trees, flowers and lava pools the map file
 * places. Flat props lie on the ground and are painted straight after the map; the others stand
 * up and go through the paint queue with the towers and enemies.
 */
public final class TowerManager {
    /**
     * Static and shared, like the other battle lists; reset empties it before a map is loaded.
     */
    private static Vector props = new Vector();
    private Prop current;

    public static void reset() {
        props.removeAllElements();
    }

    /**
     * Adds a prop with the given code at cell (col, row). The theme's prop sprites must be
     * loaded.
     */
    public static void addProp(int col, int row, int code) {
        props.addElement(new Prop(col, row, code));
    }

    /**
     * Paints the flat props that are on screen.
     */
    public final void paint(Graphics graphics) {
        for (int i = 0; i < props.size(); ++i) {
            this.current = (Prop) props.elementAt(i);
            if (this.current.isWide() && this.current.isVisible()) {
                this.current.draw(graphics);
            }
        }
    }

    /**
     * Queues the standing props that are on screen.
     */
    public final void afterPaint() {
        for (int i = 0; i < props.size(); ++i) {
            this.current = (Prop) props.elementAt(i);
            if (!this.current.isWide() && this.current.isVisible()) {
                EntityRenderer.render(this.current);
            }
        }
    }
}
