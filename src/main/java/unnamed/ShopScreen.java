package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Engine;
import com.lannolor.agave.RecordStorage;
import com.lannolor.fantasydefense.GameView;
import com.lannolor.fantasydefense.ProgressBar;

/**
 * Main-menu screen 33 and the keeper of the best scores. The battle reports every score here: the
 * best per campaign level and the best survival score are kept, and the difficulty screen (251)
 * shows them as the level's reward line. The screen lists them on a panel, one row per level and a
 * last row for survival; the arrow keys scroll. Slot 9 holds the 21 level scores as one String of
 * numbers split by ',', slot 10 the survival score.
 */
public final class ShopScreen {
    private GameView game;
    private int[] levelScores;
    private int endlessScore;
    private ProgressBar panel;
    private Font font;
    /**
     * First row shown at the top of the list.
     */
    private int firstRow;
    private int listTop;
    private int rowHeight;
    private int visibleRows;
    private int rowLeft;
    private int rowRight;

    public ShopScreen(GameView game) {
        this.game = game;
        this.levelScores = new int[21];
        this.font = GameView.getDefaultFont();
    }

    /**
     * First-run values: every score 0.
     */
    public static void writeDefaults(RecordStorage store) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 21; ++i) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append('0');
        }
        store.writeString(buffer.toString(), 9);
        store.writeInt(0, 10);
    }

    /**
     * Reads slots 9 and 10. A missing or short list leaves the other scores at 0.
     */
    public final void load() {
        RecordStorage store = this.game.getRecordStore();
        String text = store.readString(9);
        int index = 0;
        int start = 0;
        for (int i = 0; i < this.levelScores.length; ++i) {
            this.levelScores[i] = 0;
        }
        if (text != null) {
            while (index < this.levelScores.length && start < text.length()) {
                int end = text.indexOf(',', start);
                if (end < 0) {
                    end = text.length();
                }
                try {
                    this.levelScores[index] = Integer.parseInt(text.substring(start, end).trim());
                } catch (NumberFormatException e) {
                    this.levelScores[index] = 0;
                }
                ++index;
                start = end + 1;
            }
        }
        this.endlessScore = store.readInt(10);
    }

    private void save() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < this.levelScores.length; ++i) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(this.levelScores[i]);
        }
        this.game.getRecordStore().writeString(buffer.toString(), 9);
        this.game.getRecordStore().writeInt(this.endlessScore, 10);
    }

    /**
     * Keeps score as the best of a campaign level when it beats the one saved.
     */
    public final void recordScore(int stage, int score) {
        if (stage >= 0 && stage < this.levelScores.length && score > this.levelScores[stage]) {
            this.levelScores[stage] = score;
            this.save();
        }
    }

    /**
     * Keeps score as the best survival score when it beats the one saved.
     */
    public final void recordEndless(int score) {
        if (score > this.endlessScore) {
            this.endlessScore = score;
            this.save();
        }
    }

    /**
     * Best score of campaign level (0 to 20), shown on the difficulty screen.
     */
    public final int getLevelReward(int level) {
        if (level < 0 || level >= this.levelScores.length) {
            return 0;
        }
        return this.levelScores[level];
    }

    /**
     * Best survival score, shown on the difficulty screen in survival mode.
     */
    public final int getBonusReward() {
        return this.endlessScore;
    }

    /**
     * Reads the scores again (after the stats screens changed the player's number).
     */
    public final void refresh() {
        this.load();
    }

    /**
     * Part of a data reset: every score back to 0.
     */
    public final void reset() {
        writeDefaults(this.game.getRecordStore());
        this.load();
    }

    public final void open() {
        this.panel = new ProgressBar();
        this.panel.loadSprites();
        this.firstRow = 0;
    }

    /**
     * Centres the panel and fits as many rows below the title as the panel holds.
     */
    public final void layout() {
        this.panel.centerOnScreen();
        this.rowLeft = ProgressBar.leftBound;
        this.rowRight = ProgressBar.rightBound;
        this.measureRows();
    }

    public final void setFont(Font font) {
        this.font = font;
        this.measureRows();
    }

    private void measureRows() {
        if (this.panel == null) {
            return;
        }
        this.rowHeight = this.font.getHeight() + 2;
        this.listTop = this.game.panelTextTop(this.panel) + (this.game.getBitmapFont().getLineHeight() * 3) / 2;
        int bottom = this.panel.getPosY() + this.panel.getFullHeight() - this.panel.getBodyHeight();
        this.visibleRows = (bottom - this.listTop) / this.rowHeight;
        if (this.visibleRows < 1) {
            this.visibleRows = 1;
        }
        this.scrollBy(0);
    }

    public final void close() {
        if (this.panel != null) {
            this.panel.releaseSprites();
            this.panel = null;
        }
    }

    /**
     * Rows 0 to 20 are the campaign levels, row 21 survival.
     */
    private int rowCount() {
        return this.levelScores.length + 1;
    }

    private void scrollBy(int rows) {
        this.firstRow += rows;
        if (this.firstRow > this.rowCount() - this.visibleRows) {
            this.firstRow = this.rowCount() - this.visibleRows;
        }
        if (this.firstRow < 0) {
            this.firstRow = 0;
        }
    }

    /**
     * Up and down scroll one row, left and right one page. Back is handled by GameView.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 50:
            case 85:
                this.scrollBy(-1);
                break;
            case 56:
            case 87:
                this.scrollBy(1);
                break;
            case 52:
            case 88:
                this.scrollBy(-this.visibleRows);
                break;
            case 54:
            case 86:
                this.scrollBy(this.visibleRows);
                break;
            default:
                break;
        }
    }

    /**
     * Panel, title (GameView's status text) and the visible rows: name on the left, score on the
     * right.
     */
    public final void paint(Graphics graphics) {
        if (this.panel == null) {
            return;
        }
        this.panel.paintFull(graphics);
        this.game.drawStatusText(graphics, this.game.panelTextTop(this.panel));
        graphics.setFont(this.font);
        graphics.setColor(-7388160);
        int last = Math.min(this.firstRow + this.visibleRows, this.rowCount());
        for (int row = this.firstRow; row < last; ++row) {
            int y = this.listTop + (row - this.firstRow) * this.rowHeight;
            String name;
            int score;
            if (row < this.levelScores.length) {
                name = Engine.texts[271] + " " + (row + 1);
                score = this.levelScores[row];
            } else {
                name = Engine.texts[105];
                score = this.endlessScore;
            }
            graphics.drawString(name, this.rowLeft, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(score), this.rowRight, y, Graphics.TOP | Graphics.RIGHT);
        }
    }
}
