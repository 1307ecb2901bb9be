/*
 * Makes a Label whose height, text measuring and drawing all go through a BitmapFont rather than a
 * system font.
 */
package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;

import unnamed.Label;

/**
 * A Label drawn with the game's BitmapFont, which keeps its own colours.
 */
final class BitmapLabel extends Label {
    private final BitmapFont font;

    BitmapLabel(String text, BitmapFont font, int widthPercent) {
        super(text, 0, null, null, widthPercent);
        this.font = font;
    }

    /**
     * The height is one line of the bitmap font, whatever the text.
     */
    public final int getHeight() {
        return font.getLineHeight();
    }

    protected final int textWidth(String s) {
        return font.measureText(s);
    }

    protected final void drawText(Graphics g, String s, int x, int y, boolean selected) {
        // The selected flag is ignored, so selected and unselected text look the same; x and y are
        // the top-left corner.
        font.drawText(g, s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
