/*
 * Keeps one shared list of moving shot effects. add and addDelayed append Turret entries, update
 * moves each entry along a straight or arced line and drops it once its progress reaches its
 * duration, and render paints the entries near the visible map. The list is static, so every
 * instance and caller share the same shots, while current and index are per-instance loop cursors.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.Interpolator;

// Shot effects: manages the shots in flight
public final class EffectPool {
    private static Vector effects = new Vector();
    private Turret current;
    private int index;

    public static void clear() {
        effects.removeAllElements();
    }

    /**
     * Duration is always 4 and the arc is always off, whatever is passed in.
     */
    public static void add(int x1, int y1, int x2, int y2, int duration, int type, boolean arc) {
        effects.addElement(new Turret(x1, y1, x2, y2, 4, type, false));
    }

    /**
     * delay is stored as cooldown, and update holds the entry still until cooldown counts down to
     * zero. Delay 8 holds it for 7 updates and first moves it on the 8th; delay 0 moves it on the
     * first update.
     */
    public static void addDelayed(int x1, int y1, int x2, int y2, int duration, int type, int delay, boolean arc) {
        effects.addElement(new Turret(x1, y1, x2, y2, duration, type, arc));
        ((Turret)effects.lastElement()).cooldown = delay;
    }

    public final void update() {
        for(this.index = 0; this.index < effects.size(); ++this.index) {
            this.current = (Turret)effects.elementAt(this.index);
            int[] ipos;
            if (this.current.cooldown > 0) {
                --this.current.cooldown;
                if (this.current.cooldown != 0) {
                    continue;
                }
            }

            Interpolator.setSegment(this.current.startX, this.current.startY, this.current.endX, this.current.endY);
            ipos = Interpolator.interpolate(this.current.progress, this.current.duration);
            this.current.screenX = ipos[0];
            // With arc, the lift is (d/2 - |p - d/2|) * H * 2 / 3 / d, where H is the scenery
            // height: 0 at both ends and H/3 at the midpoint. For example, d = 12, H = 90 and p =
            // 6 give 30 pixels.
            if (!this.current.arc) {
                this.current.screenY = ipos[1];
            } else {
                // Parabolic path: highest at the midpoint
                this.current.screenY = ipos[1] - ((this.current.duration / 2 - Math.abs(this.current.progress - this.current.duration / 2)) * BattleScreen.themeScenery.getHeight() << 1) / 3 / this.current.duration;
                // Before the midpoint, progress gains 2 per update. With d = 12, the rise 0→2→4→6
                // takes 3 updates and the fall 6→12 takes 6.
                if (this.current.progress < this.current.duration / 2) {
                    ++this.current.progress;
                }
            }

            ++this.current.progress;
            if (this.current.progress >= this.current.duration) {
                // Decrementing after removal makes the loop revisit the slot that the next entry
                // shifted into.
                effects.removeElementAt(this.index);
                --this.index;
            }
        }
    }

    public final void render(Graphics graphics) {
        Enumeration e = effects.elements();

        while(e.hasMoreElements()) {
            this.current = (Turret)e.nextElement();
            // The point is shifted by the map offset and tested against the screen, with half the
            // sprite width plus 29 as the horizontal margin and the sprite height as the vertical
            // margin.
            if (this.current.screenX + BattleScreen.mapOffsetX + (this.current.width >> 1) + 29 >= 0 && this.current.screenY + BattleScreen.mapOffsetY >= 0 && this.current.screenX + BattleScreen.mapOffsetX - (this.current.width >> 1) + 29 <= GameView.screenWidth && this.current.screenY + BattleScreen.mapOffsetY - this.current.height <= GameView.screenHeight) {
                this.current.draw(graphics);
            }
        }

    }
}
