package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;

/**
 * A scrollable box of rows: a text wrapped to the box width, a list with one selected row, or a
 * table. Rows are laid out from the box's top (or centred or bottom-aligned when they are shorter
 * than the box); the scroll offset is applied only when painting. When the rows do not fit,
 * scroll arrows (or, with frame sprites, a scroll bar) are drawn just right of the box.
 */
public class MessageBox {
    /** Colour of the bar behind the selected row of a list, shared by every box. */
    public static int highlightColor = 0xff8f4400;

    /** Modes: wrapped text (keys scroll), list (keys move the selection), table (keys scroll). */
    private static final int TEXT = 1;
    private static final int LIST = 2;
    private static final int TABLE = 3;

    private int x;
    private int y;
    private int width;
    private int height;
    private int padding = 2;
    private int lineSpacing;
    private int align = Graphics.TOP;
    private int mode = TEXT;
    private Row[] rows = new Row[0];
    private int[] ids;
    private int selected = -1;
    /** Added to every row's Y when painting; 0 at the top, negative when scrolled down. */
    private int scrollOffset;
    private int color = 0xff000000;
    private int selectedColor = 0xff000000;
    private int background;
    private boolean hasBackground;
    private Sprite arrowSprite;
    private Sprite upSprite;
    private Sprite middleSprite;
    private Sprite downSprite;
    private boolean dragging;
    private int dragY;

    public MessageBox(int width, int height, int arrowSpriteId) {
        this.width = width;
        this.height = height;
        arrowSprite = Engine.createSprite(arrowSpriteId);
    }

    /**
     * Splits text into lines no wider than width in the font: at spaces, at line breaks, and
     * inside a word that is wider than the box.
     */
    public static String[] wrap(String text, int width, Font font) {
        return wrap(text, width, font, null);
    }

    private static String[] wrap(String text, int width, Font font, TextStyle style) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                wrapParagraph(text.substring(start, end), width, font, style, lines);
                start = end + 1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, int width, Font font, TextStyle style, Vector lines) {
        String line = "";
        int i = 0;
        while (i < text.length()) {
            int end = text.indexOf(' ', i);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(i, end);
            i = end + 1;
            String joined = line.length() == 0 ? word : line + " " + word;
            if (measure(joined, font, style) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            while (word.length() > 1 && measure(word, font, style) > width) {
                int cut = word.length() - 1;
                while (cut > 1 && measure(word.substring(0, cut), font, style) > width) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        lines.addElement(line);
    }

    private static int measure(String s, Font font, TextStyle style) {
        if (font != null) {
            return font.stringWidth(s);
        }
        return style != null ? style.stringWidth(s) : s.length();
    }

    // ---- content ----

    /**
     * Shows text wrapped to the inner width, one Label per line. ids, when given, are the values
     * getSelectedId returns per row.
     */
    public final void setText(String text, int[] ids, int fontType, Font font, TextStyle style, int anchor) {
        String[] lines = wrap(text, getInnerWidth(), fontType == Label.FONT || style == null ? font : null, style);
        fill(lines, ids, fontType, font, style, anchor, TEXT);
    }

    /** Shows a list with one Label row per item; the first row is selected. */
    public final void setItems(String[] items, int[] ids, int fontType, Font font, TextStyle style, int anchor) {
        fill(items, ids, fontType, font, style, anchor, LIST);
    }

    private void fill(String[] lines, int[] ids, int fontType, Font font, TextStyle style, int anchor, int mode) {
        Row[] newRows = new Row[lines.length];
        for (int i = 0; i < lines.length; i++) {
            Label label = new Label(lines[i], fontType, font, style, 100);
            label.setAnchor(anchor);
            newRows[i] = new Row(getInnerWidth(), new Component[] {label});
        }
        setRows(newRows, mode);
        this.ids = ids;
    }

    /** Shows the rows; mode 1 is text, 2 a list with a selection, 3 a table. */
    public final void setRows(Row[] rows, int mode) {
        this.rows = rows == null ? new Row[0] : rows;
        this.mode = mode;
        ids = null;
        scrollOffset = 0;
        selected = this.rows.length > 0 ? 0 : -1;
        setColors(color, selectedColor);
        layout();
    }

    /** Replaces the text of one cell, when that cell is a Label. */
    public final void setItemText(int row, int column, String text) {
        if (row >= 0 && row < rows.length && rows[row].getComponent(column) instanceof Label) {
            ((Label) rows[row].getComponent(column)).setText(text);
        }
    }

    public final Row[] getRows() {
        return rows;
    }

    public final Row getRow(int index) {
        return rows[index];
    }

    // ---- selection ----

    /** The selected row (the first one until another is chosen), or -1 when the box is empty. */
    public final int getSelected() {
        return selected;
    }

    /** The id of the selected row, or the row itself when no ids were given. */
    public final int getSelectedId() {
        if (selected >= 0 && ids != null && selected < ids.length) {
            return ids[selected];
        }
        return selected;
    }

    /** Selects a row (clamped to the rows there are) and scrolls it into view. */
    public final void select(int index) {
        if (rows.length == 0) {
            return;
        }
        selected = Math.max(0, Math.min(index, rows.length - 1));
        showRow(selected);
    }

    public final void selectNext() {
        if (selected < rows.length - 1) {
            select(selected + 1);
        }
    }

    public final void selectPrevious() {
        if (selected > 0) {
            select(selected - 1);
        }
    }

    public final void scrollToStart() {
        scrollOffset = 0;
    }

    public final void scrollToEnd() {
        scrollOffset = -maxScroll();
    }

    /** Scrolls the content up by delta pixels (down for a negative delta), within its bounds. */
    public final void scroll(int delta) {
        scrollOffset -= delta;
        scrollOffset = Math.max(-maxScroll(), Math.min(0, scrollOffset));
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    private void showRow(int index) {
        int top = rows[index].getY() + scrollOffset;
        int bottom = top + rows[index].getHeight();
        if (top < y + padding) {
            scroll(top - (y + padding));
        } else if (bottom > y + height - padding) {
            scroll(bottom - (y + height - padding));
        }
    }

    // ---- input ----

    /**
     * Keys 50/85 (up) and 56/87 (down) move the selection of a list, or scroll text and tables
     * by one line. Other keys are ignored.
     */
    public void handleKey(int key) {
        int step = rows.length > 0 ? Math.max(1, rows[0].getHeight() + lineSpacing) : 1;
        switch (key) {
            case 50:
            case 85:
                if (mode == LIST) {
                    selectPrevious();
                } else {
                    scroll(-step);
                }
                break;
            case 56:
            case 87:
                if (mode == LIST) {
                    selectNext();
                } else {
                    scroll(step);
                }
                break;
            default:
                break;
        }
    }

    /** A press inside the box selects the list row under it and starts a drag. */
    public final void pointerPressed(int px, int py) {
        if (px < x || px >= x + width || py < y || py >= y + height) {
            return;
        }
        dragging = true;
        dragY = py;
        if (mode == LIST) {
            for (int i = 0; i < rows.length; i++) {
                int top = rows[i].getY() + scrollOffset;
                if (py >= top && py < top + rows[i].getHeight()) {
                    select(i);
                    break;
                }
            }
        }
    }

    /** Dragging scrolls the content with the pointer. */
    public final void pointerDragged(int px, int py) {
        if (dragging) {
            scroll(dragY - py);
            dragY = py;
        }
    }

    public final void pointerReleased() {
        dragging = false;
    }

    // ---- geometry ----

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        layout();
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The width left for the rows inside the padding. */
    public final int getInnerWidth() {
        return width - 2 * padding;
    }

    private int contentHeight() {
        int h = 0;
        for (int i = 0; i < rows.length; i++) {
            h += rows[i].getHeight() + (i > 0 ? lineSpacing : 0);
        }
        return h;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight() - (height - 2 * padding));
    }

    /** Places the rows one below the other, by the vertical alignment when they fit. */
    private void layout() {
        int top = y + padding;
        int free = height - 2 * padding - contentHeight();
        if (free > 0) {
            if ((align & Graphics.VCENTER) != 0) {
                top += free / 2;
            } else if ((align & Graphics.BOTTOM) != 0) {
                top += free;
            }
        }
        for (int i = 0; i < rows.length; i++) {
            rows[i].setY(top);
            top += rows[i].getHeight() + lineSpacing;
        }
        scroll(0);
    }

    // ---- style ----

    /** Colours of the Labels: normal rows and the selected row. */
    public final void setColors(int color, int selectedColor) {
        this.color = color;
        this.selectedColor = selectedColor;
        for (int i = 0; i < rows.length; i++) {
            Component[] cells = rows[i].getComponents();
            for (int j = 0; j < cells.length; j++) {
                if (cells[j] instanceof Label) {
                    ((Label) cells[j]).setColor(color, 1);
                    ((Label) cells[j]).setColor(selectedColor, 2);
                }
            }
        }
    }

    /** Fills the box with the colour before the rows are painted. */
    public final void setBackground(int color) {
        background = color;
        hasBackground = true;
    }

    /** Space between the box edge and the rows. */
    public final void setPadding(int padding) {
        this.padding = padding;
        layout();
    }

    /** Pixels added between rows; negative values draw the rows closer. */
    public final void setLineSpacing(int spacing) {
        lineSpacing = spacing;
        layout();
    }

    /** Vertical placement of rows that fit in the box: TOP, VCENTER or BOTTOM. */
    public final void setAlign(int align) {
        this.align = align;
        layout();
    }

    public final void setArrowSprite(int spriteId) {
        arrowSprite = Engine.createSprite(spriteId);
    }

    /** Sprites of a scroll bar: the up end, the tiled middle and the down end. */
    public final void setFrameSprites(int upId, int middleId, int downId) {
        upSprite = Engine.createSprite(upId);
        middleSprite = Engine.createSprite(middleId);
        downSprite = Engine.createSprite(downId);
    }

    // ---- paint ----

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (hasBackground) {
            g.setColor(background);
            g.fillRect(x, y, width, height);
        }
        paintCursor(g);
        g.clipRect(x, y, width, height);
        for (int i = 0; i < rows.length; i++) {
            int top = rows[i].getY() + scrollOffset;
            if (top + rows[i].getHeight() > y && top < y + height) {
                rows[i].paint(g, x + padding, top, mode == LIST && i == selected);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        paintScrollBar(g);
    }

    /**
     * Paints the cursor before the rows: a bar in highlightColor behind the selected row of a
     * list. Subclasses draw their own cursor here.
     */
    public void paintCursor(Graphics g) {
        if (mode != LIST || selected < 0) {
            return;
        }
        int top = Math.max(y, rows[selected].getY() + scrollOffset);
        int bottom = Math.min(y + height, rows[selected].getY() + scrollOffset + rows[selected].getHeight());
        if (bottom > top) {
            g.setColor(highlightColor);
            g.fillRect(x, top, width, bottom - top);
        }
    }

    private void paintScrollBar(Graphics g) {
        int max = maxScroll();
        if (max == 0) {
            return;
        }
        int left = x + width;
        if (upSprite != null) {
            int top = y + upSprite.getHeight();
            int bottom = y + height - downSprite.getHeight();
            upSprite.setPosition(left, y);
            upSprite.paint(g);
            downSprite.setPosition(left, bottom);
            downSprite.paint(g);
            for (int ty = top; ty + middleSprite.getHeight() <= bottom; ty += middleSprite.getHeight()) {
                middleSprite.setPosition(left, ty);
                middleSprite.paint(g);
            }
            // The thumb is as long as the visible share of the content.
            int track = bottom - top;
            int thumb = Math.max(3, track * (height - 2 * padding) / (max + height - 2 * padding));
            g.setColor(highlightColor);
            g.fillRect(left, top + (track - thumb) * -scrollOffset / max, middleSprite.getWidth(), thumb);
        } else {
            if (scrollOffset < 0) {
                arrowSprite.setTransform(Sprite.TRANS_NONE);
                arrowSprite.setPosition(left, y);
                arrowSprite.paint(g);
            }
            if (scrollOffset > -max) {
                // The down arrow is the up arrow flipped vertically.
                arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                arrowSprite.setPosition(left, y + height - arrowSprite.getHeight());
                arrowSprite.paint(g);
            }
        }
    }
}
