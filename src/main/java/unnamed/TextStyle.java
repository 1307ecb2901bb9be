package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lannolor.agave.ResourceLoader;

/**
 * A bitmap text style: one font image holding the glyphs side by side, from the space character
 * up, with one width per glyph, and the language it is drawn for. Characters the image does not
 * hold advance by the width of the space.
 */
public final class TextStyle {
    /** First character code held by the font image. */
    private static final int FIRST_CHAR = 32;

    private static ResourceLoader loader;

    private final Image image;
    private final int[] widths;
    private final int[] offsets;
    private final int spacing;
    private int language;

    private TextStyle(Image image, int[] widths, int spacing) {
        this.image = image;
        this.widths = widths == null ? new int[0] : widths;
        this.spacing = spacing;
        // offsets[i] is the X of glyph i in the image: the sum of the widths before it.
        offsets = new int[this.widths.length];
        for (int i = 1; i < offsets.length; i++) {
            offsets[i] = offsets[i - 1] + this.widths[i - 1];
        }
    }

    /** Keeps the loader through which styles reach their resources. */
    public static void init(ResourceLoader resourceLoader) {
        loader = resourceLoader;
    }

    /**
     * A style of the font image and its glyph widths; spacing is added after every glyph (-1
     * draws the glyphs one pixel closer).
     */
    public static TextStyle create(Image image, int[] widths, int spacing) {
        return new TextStyle(image, widths, spacing);
    }

    public final void setLanguage(int language) {
        this.language = language;
    }

    public final int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    private int glyph(char c) {
        int i = c - FIRST_CHAR;
        return i >= 0 && i < widths.length ? i : -1;
    }

    private int advance(char c) {
        int i = glyph(c);
        if (i < 0) {
            i = widths.length > 0 ? 0 : -1;
        }
        return i < 0 ? 0 : widths[i] + spacing;
    }

    public final int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    /**
     * Draws s at x, y. The anchor's HCENTER and RIGHT bits place it horizontally and VCENTER and
     * BOTTOM vertically; the others draw from the top left.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            int index = glyph(s.charAt(i));
            if (index >= 0 && widths[index] > 0 && offsets[index] + widths[index] <= image.getWidth()) {
                g.drawRegion(image, offsets[index], 0, widths[index], image.getHeight(), 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += advance(s.charAt(i));
        }
    }
}
