package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Engine;

/**
 * A one-line text banner with running dots after the text. In mode 1 it also shows a progress
 * bar below the text, filled to the progress value (0 to 100).
 */
public final class Banner {
    /** 0 shows the text alone, 1 adds the progress bar. */
    public int mode;

    private int x;
    private int y;
    private final int speed;
    private String text;
    private final int fontType;
    private final Font font;
    private final TextStyle style;
    private int anchor = Graphics.TOP | Graphics.LEFT;
    private int progress;
    private int ticks;

    /**
     * speed is the number of ticks each update adds; the dots advance every 8 ticks.
     */
    public Banner(int x, int y, int speed, String text, int fontType, Font font, TextStyle style) {
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.text = text == null ? "" : text;
        this.fontType = fontType;
        this.font = font;
        this.style = style;
    }

    /** Places the whole banner around its position: HCENTER and VCENTER centre it. */
    public final void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Starts the animation over with no progress. */
    public final void start() {
        ticks = 0;
        progress = 0;
    }

    public final void update() {
        ticks += speed;
    }

    /** Sets the progress (clamped to 0..100) and, when text is not null, a new text. */
    public final void setProgress(int value, String text) {
        progress = Math.max(0, Math.min(100, value));
        if (text != null) {
            this.text = text;
        }
    }

    private boolean usesFont() {
        return font != null && (fontType == Label.FONT || style == null);
    }

    public final void paint(Graphics g) {
        int lineHeight = usesFont() ? font.getHeight() : style != null ? style.getHeight() : 0;
        int textWidth = usesFont() ? font.stringWidth(text) : style != null ? style.stringWidth(text) : 0;
        int barWidth = Engine.screenWidth * 2 / 3;
        int barHeight = lineHeight / 2 + 2;
        int w = mode == 1 ? Math.max(textWidth, barWidth) : textWidth;
        int h = mode == 1 ? lineHeight * 2 + barHeight : lineHeight;
        int left = x;
        int top = y;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= h;
        }
        String dots = "...".substring(0, ticks / 8 % 4);
        int textX = left + (w - textWidth) / 2;
        if (usesFont()) {
            g.setFont(font);
            g.setColor(0xff000000);
            g.drawString(text + dots, textX, top, Graphics.TOP | Graphics.LEFT);
        } else if (style != null) {
            style.drawString(g, text + dots, textX, top, Graphics.TOP | Graphics.LEFT);
        }
        if (mode == 1) {
            int barX = left + (w - barWidth) / 2;
            int barY = top + lineHeight * 2;
            g.setColor(MessageBox.highlightColor);
            g.fillRect(barX, barY, barWidth * progress / 100, barHeight);
            g.setColor(0xff000000);
            g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        }
    }
}
