/*
 * Keeps one static list of Marker objects that all instances share. spawnMarkers adds one marker
 * per tileMap entry, drawMarkers renders those that reach the screen, and clearAll empties the
 * list. Spawning again without clearing adds a second marker for each entry.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;
import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.GameView;

public final class MarkerManager {
    private static Vector markers = new Vector();
    private Marker current;
    public static void clearAll() { markers.removeAllElements(); }

    public final void spawnMarkers() {
        for(int i = 0; i < BattleScreen.tileMap.size(); ++i) {
            // Row and column are each reduced by 1 before use. Rows whose index is less than
            // midRow get outOfGrass false, and the rest get true.
            if(BattleScreen.tileMap.getRow(i, 0) - 1 < BattleScreen.midRow) addMarker(BattleScreen.tileMap.getCol(i, 0) - 1, BattleScreen.tileMap.getRow(i, 0) - 1, false);
            else addMarker(BattleScreen.tileMap.getCol(i, 0) - 1, BattleScreen.tileMap.getRow(i, 0) - 1, true);
        }
    }
    /**
     * current ends up holding whichever marker was added or drawn most recently.
     */
    private void addMarker(int tileX, int tileY, boolean outOfGrass) { markers.addElement(current = new Marker(tileX, tileY, outOfGrass)); }
    public final void drawMarkers() {
        for(Enumeration enumeration = markers.elements(); enumeration.hasMoreElements();) {
            current = (Marker) enumeration.nextElement();
            // render only markers that overlap the screen
            if(current.screenX + BattleScreen.mapOffsetX + (current.width >> 1) + 29 >= 0
            && current.screenY + BattleScreen.mapOffsetY + 18 >= 0
            && current.screenX + BattleScreen.mapOffsetX - (current.width >> 1) + 29 <= GameView.screenWidth
            && current.screenY + BattleScreen.mapOffsetY - current.height + 18 <= GameView.screenHeight) EntityRenderer.render(current);
        }
    }
}
