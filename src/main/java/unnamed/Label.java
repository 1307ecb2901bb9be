package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A cell with one line of text, drawn in a system font or, without one, with a TextStyle.
 * Colour slot 1 is used for normal rows and slot 2 for the selected row.
 */
public class Label extends Component {
    /** Font type that draws with the Font; any other type draws with the TextStyle. */
    public static final int FONT = 1;

    private String text;
    private final int fontType;
    private final Font font;
    private final TextStyle style;
    private int color = 0xff000000;
    private int selectedColor = 0xff000000;

    public Label(String text, int fontType, Font font, TextStyle style, int widthPercent) {
        super(widthPercent);
        this.text = text == null ? "" : text;
        this.fontType = fontType;
        this.font = font;
        this.style = style;
    }

    /**
     * Sets the colour of slot 1 (normal) or slot 2 (selected).
     */
    public final void setColor(int color, int slot) {
        if (slot == 2) {
            selectedColor = color;
        } else {
            this.color = color;
        }
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** The label text. */
    public String toString() {
        return text;
    }

    public int getHeight() {
        if (usesFont()) {
            return font.getHeight();
        }
        return style != null ? style.getHeight() : 0;
    }

    /** The width of s as this label draws it. */
    protected int textWidth(String s) {
        if (usesFont()) {
            return font.stringWidth(s);
        }
        return style != null ? style.stringWidth(s) : 0;
    }

    /** Draws s with its top left corner at x, y. */
    protected void drawText(Graphics g, String s, int x, int y, boolean selected) {
        if (usesFont()) {
            g.setFont(font);
            g.setColor(selected ? selectedColor : color);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (style != null) {
            style.drawString(g, s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private boolean usesFont() {
        return font != null && (fontType == FONT || style == null);
    }

    public final void paint(Graphics g, int x, int y, int width, int height, boolean selected) {
        int h = getHeight();
        int top = y + (height - h) / 2;
        if (isChecked()) {
            // The check mark is a filled square of half the line height, before the text.
            g.setColor(selected ? selectedColor : color);
            g.fillRect(x, top + h / 4, h / 2, h / 2);
            x += h / 2 + 2;
            width -= h / 2 + 2;
        }
        int w = textWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x += (width - w) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width - w;
        }
        drawText(g, text, x, top, selected);
    }
}
