package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One cell of a Row. The cell takes a share of the row width, given in percent, and paints its
 * content inside the box the row gives it.
 */
public abstract class Component {
    /** Share of the row width, in percent. */
    protected final int widthPercent;
    /** Placement of the content inside the cell: LEFT, HCENTER or RIGHT. */
    protected int anchor = Graphics.LEFT;
    private boolean checked;

    protected Component(int widthPercent) {
        this.widthPercent = widthPercent;
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    /** The checked flag of a choice list; a checked cell draws a mark before its content. */
    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** The height the content needs, in pixels. */
    public abstract int getHeight();

    /**
     * Paints the content in the cell box. selected is true for the selected row of a list.
     */
    public abstract void paint(Graphics g, int x, int y, int width, int height, boolean selected);
}
