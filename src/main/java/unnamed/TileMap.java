package unnamed;

import java.util.Vector;

/**
 * The battle map: a grid of tile values and the paths the enemies walk. A tile value of 0 or more
 * is the frame of the road drawn over the ground; FREE is ground a tower may be built on, TOWER a
 * cell a tower stands on, and BLOCKED a cell nothing may be built on (the keep, rocks, trees).
 */
public final class TileMap {
    public static final int FREE = -1;
    public static final int TOWER = -2;
    public static final int BLOCKED = -3;

    private int columns;
    private int rows;
    private int[] tiles = new int[0];
    /**
     * One int[] per path: the start cell as column, row counted from 1, then one move per entry
     * as column step, row step. Only one step of a move is non-zero.
     */
    private Vector paths = new Vector();

    /**
     * Makes an empty map of the given size: every cell FREE and no paths.
     */
    public final void setSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        this.tiles = new int[columns * rows];
        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = FREE;
        }
        this.paths.removeAllElements();
    }

    /**
     * The tile value of a cell. Cells outside the map are BLOCKED.
     */
    public final int getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= this.columns || row >= this.rows) {
            return BLOCKED;
        }
        return this.tiles[row * this.columns + col];
    }

    /**
     * Sets the tile value of a cell; cells outside the map are ignored.
     */
    public final void setTile(int col, int row, int value) {
        if (col < 0 || row < 0 || col >= this.columns || row >= this.rows) {
            return;
        }
        this.tiles[row * this.columns + col] = value;
    }

    /**
     * Adds a path: start column and row counted from 1, then column and row steps in pairs.
     */
    public final void addPath(int[] steps) {
        this.paths.addElement(steps);
    }

    /**
     * The number of paths.
     */
    public final int size() {
        return this.paths.size();
    }

    /**
     * The number of entries of a path, the start cell included.
     */
    public final int getLength(int path) {
        return ((int[]) this.paths.elementAt(path)).length / 2;
    }

    /**
     * Entry 0 gives the start column counted from 1; every later entry gives a column step. An
     * entry past the end of the path reads as no step: an enemy that has walked its whole path
     * asks for the entry after the last one.
     */
    public final int getCol(int path, int index) {
        int[] steps = (int[]) this.paths.elementAt(path);
        return index >= 0 && index * 2 < steps.length ? steps[index * 2] : 0;
    }

    /**
     * Entry 0 gives the start row counted from 1; every later entry gives a row step. An entry
     * past the end of the path reads as no step.
     */
    public final int getRow(int path, int index) {
        int[] steps = (int[]) this.paths.elementAt(path);
        return index >= 0 && index * 2 + 1 < steps.length ? steps[index * 2 + 1] : 0;
    }
}
