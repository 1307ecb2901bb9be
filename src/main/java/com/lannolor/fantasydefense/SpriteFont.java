package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws digits and numbers with a sprite font.
 *
 * Uses sprite 222 as the digit font.
 * Frames 10, 11 and 12 hold the '+', '%' and ':' characters.
 */
public final class SpriteFont {
    /**
     * A single shared sprite is re-framed and moved for every glyph, so after any draw call it
     * holds the last glyph's frame and position.
     */
    public Sprite digitSprite;

    public SpriteFont() {
        digitSprite = GameView.createSprite(222);
    }

    /**
     * Counts the decimal digits of the absolute value, with at least one for zero; the sign is
     * ignored. With 9-pixel glyphs, 305 and -305 both give 27.
     */
    public final int textWidth(int value) {
        int rest = Math.abs(value);
        int digits = 0;
        while (rest > 0 || digits == 0) {
            digits++;
            rest /= 10;
        }
        return digits * digitSprite.getWidth();
    }

    /**
     * Every character must be a digit or '+', '%' or ':'. Anything else reaches Integer.parseInt
     * and throws NumberFormatException. With 9-pixel glyphs, HCENTER puts "12" at x-9 and x, while
     * RIGHT puts it at x-18 and x-9 so it ends at x, and LEFT at x and x+9.
     */
    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int totalWidth = text.length() * digitSprite.getWidth();
        int offX = totalWidth - digitSprite.getWidth();
        if ((anchor & Graphics.HCENTER) != 0) {
            offX = -totalWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            offX = -digitSprite.getWidth();
        }

        int offY = 0;
        // VCENTER lifts by half the glyph height and BOTTOM by the full height; otherwise y is the
        // top edge.
        if ((anchor & Graphics.VCENTER) != 0) {
            offY = -digitSprite.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            offY = -digitSprite.getHeight();
        }

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '+') {
                digitSprite.setFrame(10);
            } else if (text.charAt(i) == '%') {
                digitSprite.setFrame(11);
            } else if (text.charAt(i) == ':') {
                digitSprite.setFrame(12);
            } else {
                digitSprite.setFrame(Integer.parseInt(String.valueOf(text.charAt(i))));
            }

            if ((anchor & Graphics.HCENTER) != 0) {
                digitSprite.setPosition(x + i * digitSprite.getWidth() + offX, y + offY);
                digitSprite.paint(g);
            } else {
                digitSprite.setPosition(x + i * digitSprite.getWidth() - (text.length() - 1) * digitSprite.getWidth() + offX, y + offY);
                digitSprite.paint(g);
            }
        }
    }

    /**
     * The sign is dropped. With 9-pixel glyphs and a left anchor, 305 puts its hundreds digit at x
     * and its units digit at x+18. RIGHT puts the units digit at x-9, so the number ends at x.
     */
    public final void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        value = Math.abs(value);
        int digits = 0;
        int rest = value;
        while (rest > 0 || digits == 0) {
            digits++;
            rest /= 10;
        }
        // digits now counts the glyphs after the first, which gives the units digit's offset from
        // the leading one.
        digits--;
        int offX = digits * digitSprite.getWidth();
        if ((anchor & Graphics.HCENTER) != 0) {
            offX = offX / 2 - digitSprite.getWidth() / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            offX = -digitSprite.getWidth();
        }

        int offY = 0;
        if ((anchor & Graphics.VCENTER) != 0) {
            offY = -digitSprite.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            offY = -digitSprite.getHeight();
        }

        // Digits are drawn from the last one leftwards
        int i = 0;
        // The i == 0 test makes zero draw one "0" glyph.
        while (value > 0 || i == 0) {
            digitSprite.setFrame(value % 10);
            digitSprite.setPosition(x - i * digitSprite.getWidth() + offX, y + offY);
            digitSprite.paint(g);
            i++;
            value /= 10;
        }
    }

}
