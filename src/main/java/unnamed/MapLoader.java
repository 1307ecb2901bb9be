package unnamed;

import java.io.InputStream;
import java.util.Vector;

import com.lannolor.agave.ResourceLoader;
import com.lannolor.fantasydefense.BattleScreen;

/**
 * Reads a battle map and sets the stage up from it: map size and theme, the theme's sprites, the
 * tiles, the paths and their entry markers, the props, the keep's place, the starting gold and the
 * waves.
 *
 * A map file is plain text, one entry per line; empty lines and lines starting with # are skipped:
 * <pre>
 * size COLUMNS ROWS
 * theme 15|16|17              the theme used when load is given no theme (-1)
 * gold AMOUNT                 the starting gold
 * keep COLUMN ROW             the keep's front cell; the cursor stays on this row and below
 * midrow ROW                  path entries on this row and below stand 1 px lower (default:
 *                             half the rows)
 * row CELLS                   one line per map row, from the top, one character per cell:
 *                             . free ground, # nothing may be built, 0..9 a road frame
 * path COLUMN ROW DC DR ...   the start cell counted from 1, then moves of DC columns or DR rows;
 *                             the walk ends one cell short of the last move's end, at the keep
 * prop COLUMN ROW CODE        a decoration: codes 30..40, 50..60 or 70..80 for themes 15, 16, 17
 * wave TYPE COUNT INTERVAL    COUNT enemies of TYPE, one every INTERVAL ticks
 * </pre>
 * The cells of the paths become road (frame 0) where the rows leave them free, and the cells of
 * the props may not be built on. A map that cannot be read leaves an empty field in the theme.
 */
public final class MapLoader {
    private static final int DEFAULT_COLUMNS = 10;
    private static final int DEFAULT_ROWS = 18;

    public static void load(String resourcePath, int theme) {
        int columns = DEFAULT_COLUMNS;
        int rows = DEFAULT_ROWS;
        int mapTheme = 0;
        int gold = -1;
        int keepColumn = BattleScreen.stageStats.column;
        int keepRow = BattleScreen.stageStats.row;
        int midRow = -1;
        Vector rowLines = new Vector();
        Vector paths = new Vector();
        Vector props = new Vector();
        Vector waves = new Vector();
        try {
            InputStream in = new ResourceLoader().open(resourcePath);
            if (in == null) {
                throw new Exception("no map " + resourcePath);
            }
            StringBuffer text = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            Vector lines = split(text.toString(), '\n');
            for (int i = 0; i < lines.size(); ++i) {
                Vector words = split(((String) lines.elementAt(i)).trim(), ' ');
                if (words.isEmpty() || ((String) words.elementAt(0)).startsWith("#")) {
                    continue;
                }
                String key = (String) words.elementAt(0);
                if (key.equals("row")) {
                    rowLines.addElement(words.size() > 1 ? (String) words.elementAt(1) : "");
                    continue;
                }
                int[] values = new int[words.size() - 1];
                for (int j = 0; j < values.length; ++j) {
                    values[j] = Integer.parseInt((String) words.elementAt(j + 1));
                }
                if (key.equals("size")) {
                    columns = values[0];
                    rows = values[1];
                    if (columns < 1 || rows < 1) {
                        throw new Exception("bad size");
                    }
                } else if (key.equals("theme")) {
                    mapTheme = values[0];
                } else if (key.equals("gold")) {
                    gold = values[0];
                } else if (key.equals("keep")) {
                    keepColumn = values[0];
                    keepRow = values[1];
                } else if (key.equals("midrow")) {
                    midRow = values[0];
                } else if (key.equals("path")) {
                    // A path needs its start and at least one move.
                    if (values.length >= 4 && values.length % 2 == 0) {
                        paths.addElement(values);
                    }
                } else if (key.equals("prop")) {
                    props.addElement(values);
                } else if (key.equals("wave")) {
                    waves.addElement(values);
                }
            }
        } catch (Exception e) {
            System.out.println("map " + resourcePath + " not loaded: " + e);
            columns = DEFAULT_COLUMNS;
            rows = DEFAULT_ROWS;
            midRow = -1;
            rowLines.removeAllElements();
            paths.removeAllElements();
            props.removeAllElements();
            waves.removeAllElements();
        }

        if (theme >= 15 && theme <= 17) {
            mapTheme = theme;
        } else if (mapTheme < 15 || mapTheme > 17) {
            mapTheme = 15;
        }
        BattleScreen.themeIndex = mapTheme;
        BattleScreen.loadAssets(mapTheme);
        BattleScreen.mapWidth = columns;
        BattleScreen.mapHeight = rows;
        BattleScreen.stageStats.column = keepColumn;
        BattleScreen.stageStats.row = keepRow;
        BattleScreen.midRow = midRow >= 0 ? midRow : rows / 2;
        if (gold >= 0) {
            BattleScreen.gold = gold;
        }

        TileMap map = BattleScreen.tileMap;
        map.setSize(columns, rows);
        for (int row = 0; row < rowLines.size(); ++row) {
            String cells = (String) rowLines.elementAt(row);
            for (int col = 0; col < cells.length(); ++col) {
                char cell = cells.charAt(col);
                if (cell == '#') {
                    map.setTile(col, row, TileMap.BLOCKED);
                } else if (cell >= '0' && cell <= '9') {
                    map.setTile(col, row, cell - '0');
                }
            }
        }
        for (int i = 0; i < paths.size(); ++i) {
            int[] steps = (int[]) paths.elementAt(i);
            map.addPath(steps);
            int col = steps[0] - 1;
            int row = steps[1] - 1;
            markRoad(map, col, row);
            for (int j = 2; j < steps.length; j += 2) {
                // Like the enemies, a move goes along its column step when that is not 0.
                int stepCol = steps[j] > 0 ? 1 : (steps[j] < 0 ? -1 : 0);
                int stepRow = stepCol != 0 ? 0 : (steps[j + 1] > 0 ? 1 : (steps[j + 1] < 0 ? -1 : 0));
                for (int k = stepCol != 0 ? Math.abs(steps[j]) : Math.abs(steps[j + 1]); k > 0; --k) {
                    col += stepCol;
                    row += stepRow;
                    markRoad(map, col, row);
                }
            }
        }
        // Each theme has eleven prop sprites, for the codes from its base on.
        int propBase = 30 + (mapTheme - 15) * 20;
        for (int i = 0; i < props.size(); ++i) {
            int[] prop = (int[]) props.elementAt(i);
            if (prop.length >= 3 && prop[2] >= propBase && prop[2] <= propBase + 10) {
                TowerManager.addProp(prop[0], prop[1], prop[2]);
                map.setTile(prop[0], prop[1], TileMap.BLOCKED);
            }
        }
        for (int i = 0; i < waves.size(); ++i) {
            int[] wave = (int[]) waves.elementAt(i);
            if (wave.length >= 3 && wave[0] >= 0 && wave[0] <= 8 && wave[1] > 0) {
                EnemyList.addWave(wave[0], wave[1], wave[2]);
            }
        }
        BattleScreen.markerManager.spawnMarkers();
    }

    /**
     * Lays road on a free cell.
     */
    private static void markRoad(TileMap map, int col, int row) {
        if (map.getTile(col, row) == TileMap.FREE) {
            map.setTile(col, row, 0);
        }
    }

    /**
     * The non-empty pieces of text between the separators; a carriage return counts as space.
     */
    private static Vector split(String text, char separator) {
        Vector pieces = new Vector();
        StringBuffer piece = new StringBuffer();
        for (int i = 0; i <= text.length(); ++i) {
            char c = i < text.length() ? text.charAt(i) : separator;
            if (c == separator || (separator == ' ' && (c == '\t' || c == '\r'))) {
                if (piece.length() > 0) {
                    pieces.addElement(piece.toString());
                    piece.setLength(0);
                }
            } else if (c != '\r') {
                piece.append(c);
            }
        }
        return pieces;
    }
}
