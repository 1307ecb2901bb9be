package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The paint queue of the battle map. Towers, enemies, props and markers are handed in with render
 * while a frame is being built; paint then draws them from the top of the map down, so that what
 * stands lower on the screen covers what stands behind it, and empties the queue.
 */
public final class EntityRenderer {
    /**
     * Kept sorted by screenY; entities on the same line keep the order they came in.
     */
    private static Vector queue = new Vector();
    private Creature current;

    public static void reset() {
        queue.removeAllElements();
    }

    /**
     * Queues an entity to be drawn by the next paint.
     */
    public static void render(Creature creature) {
        int at = queue.size();
        while (at > 0 && ((Creature) queue.elementAt(at - 1)).screenY > creature.screenY) {
            --at;
        }
        queue.insertElementAt(creature, at);
    }

    /**
     * Draws every queued entity with its own paint method and empties the queue.
     */
    public final void paint(Graphics graphics) {
        for (int i = 0; i < queue.size(); ++i) {
            this.current = (Creature) queue.elementAt(i);
            if (this.current instanceof Enemy) {
                ((Enemy) this.current).paintUnit(graphics);
            } else if (this.current instanceof Tower2) {
                ((Tower2) this.current).paintTower(graphics);
            } else if (this.current instanceof Prop) {
                ((Prop) this.current).draw(graphics);
            } else if (this.current instanceof Marker) {
                ((Marker) this.current).draw(graphics);
            }
        }
        queue.removeAllElements();
        this.current = null;
    }
}
