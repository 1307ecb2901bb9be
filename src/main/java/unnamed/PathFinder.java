package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.lannolor.fantasydefense.BattleScreen;

/**
 * The towers on the battle map: building, finding, selling, and running them each tick. A cell
 * with a tower on it holds TileMap.TOWER, so the map shows the tower's range there.
 */
public final class PathFinder {
    /**
     * Static and shared, like the other battle lists; reset empties it at the start of a stage.
     */
    private static Vector towers = new Vector();
    /**
     * A tower of the last type asked about, kept only to read that type's price.
     */
    private static Tower2 priceProbe;
    private Tower2 current;

    public static void reset() {
        towers.removeAllElements();
        priceProbe = null;
    }

    /**
     * True for a free cell of the map where a tower may be built.
     */
    public static boolean isBuildable(int col, int row) {
        return BattleScreen.tileMap.getTile(col, row) == TileMap.FREE;
    }

    /**
     * True when a tower of the given type may be built at (col, row): the cell is free and the
     * gold pays its build price.
     */
    public final boolean canPreview(int col, int row, int type, boolean boosted) {
        if (priceProbe == null || priceProbe.type != type) {
            priceProbe = new Tower2(0, 0, type, false);
        }
        return isBuildable(col, row) && priceProbe.getUpgradeCost(1) <= BattleScreen.gold;
    }

    /**
     * A new tower of the given type at (col, row) that is not built: it shows what building
     * would give and follows the cursor while the player places it.
     */
    public final Tower2 previewTower(int col, int row, int type, boolean boosted) {
        return new Tower2(col, row, type, boosted);
    }

    /**
     * Builds a tower at (col, row) and pays its build price. Returns false, and builds nothing,
     * where canPreview says no.
     */
    public final boolean placeTower(int col, int row, int type, boolean boosted) {
        if (!this.canPreview(col, row, type, boosted)) {
            return false;
        }
        this.current = new Tower2(col, row, type, boosted);
        BattleScreen.gold -= this.current.getUpgradeCost(1);
        towers.addElement(this.current);
        BattleScreen.tileMap.setTile(col, row, TileMap.TOWER);
        return true;
    }

    /**
     * The tower standing at (col, row), or null.
     */
    public final Tower2 findTower(int col, int row) {
        for (int i = 0; i < towers.size(); ++i) {
            this.current = (Tower2) towers.elementAt(i);
            if (this.current.col == col && this.current.row == row) {
                return this.current;
            }
        }
        return null;
    }

    /**
     * Sells the tower at (col, row) for its refund and frees the cell.
     */
    public final void sellTower(int col, int row) {
        Tower2 tower = this.findTower(col, row);
        if (tower == null) {
            return;
        }
        BattleScreen.gold += tower.getSellRefund();
        towers.removeElement(tower);
        BattleScreen.tileMap.setTile(col, row, TileMap.FREE);
    }

    /**
     * The range of the tower at (col, row), or 0 where none stands.
     */
    public final int getRadius(int col, int row) {
        Tower2 tower = this.findTower(col, row);
        return tower == null ? 0 : tower.range;
    }

    /**
     * The splash range of the tower at (col, row), or 0 where none stands.
     */
    public final int getSplashRadius(int col, int row) {
        Tower2 tower = this.findTower(col, row);
        return tower == null ? 0 : tower.splashRange;
    }

    /**
     * Lets every tower aim and fire.
     */
    public final void update() {
        for (int i = 0; i < towers.size(); ++i) {
            ((Tower2) towers.elementAt(i)).updateAndAttack();
        }
    }

    /**
     * Paints the bases of the towers near the screen, under everything that stands on the map.
     */
    public final void paint(Graphics graphics) {
        for (int i = 0; i < towers.size(); ++i) {
            this.current = (Tower2) towers.elementAt(i);
            if (this.current.isOnScreenWithMargin()) {
                this.current.paintBase(graphics);
            }
        }
    }

    /**
     * Queues the towers on screen for the paint queue.
     */
    public final void afterPaint() {
        for (int i = 0; i < towers.size(); ++i) {
            this.current = (Tower2) towers.elementAt(i);
            if (this.current.isOnScreen()) {
                EntityRenderer.render(this.current);
            }
        }
    }
}
