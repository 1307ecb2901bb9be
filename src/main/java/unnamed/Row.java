package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of a MessageBox: cells side by side, each as wide as its share of the row width.
 * The box sets the row's Y when it lays out its rows; it does not include the scroll offset.
 */
public final class Row {
    private final int width;
    private final Component[] components;
    private int y;

    public Row(int width, Component[] components) {
        this.width = width;
        this.components = components;
    }

    public final Component[] getComponents() {
        return components;
    }

    public final Component getComponent(int index) {
        return components[index];
    }

    public final int getY() {
        return y;
    }

    final void setY(int y) {
        this.y = y;
    }

    /** The height of the tallest cell. */
    public final int getHeight() {
        int h = 0;
        for (int i = 0; i < components.length; i++) {
            h = Math.max(h, components[i].getHeight());
        }
        return h;
    }

    /** Checks or unchecks every cell of the row. */
    public final void setChecked(boolean checked) {
        for (int i = 0; i < components.length; i++) {
            components[i].setChecked(checked);
        }
    }

    /**
     * Paints the cells from left to right at x, y; the last cell takes what the rounding left.
     */
    final void paint(Graphics g, int x, int y, boolean selected) {
        int h = getHeight();
        int left = x;
        for (int i = 0; i < components.length; i++) {
            int w = i == components.length - 1 ? x + width - left : width * components[i].widthPercent / 100;
            components[i].paint(g, left, y, w, h, selected);
            left += w;
        }
    }
}
