/*
 * Paints text and numbers with one sprite. Its frames 0 to 9 are the digits and frames 10 to 12
 * are '+', '%' and ':', with one fixed-width cell per character. Both draw methods turn the anchor
 * flags into pixel offsets, then move and paint the same sprite once per character. measureNumber
 * returns the width that drawNumber covers.
 */
package com.lannolor.fantasydefense;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteTextPainter {
    /**
     * Shared by every call, and each draw leaves its frame and position at the last character
     * painted.
     */
    public Sprite sprite;

    public SpriteTextPainter() {
        sprite = GameView.createSprite(225);
    }
    
    /** Width of a number in pixels (the number of digits times the frame width) */
    public final int measureNumber(int number) {
        number = Math.abs(number);
        int digits = 0;

        int rest;
        // The loop body is empty because the header does the digit count; the digits == 0 test
        // makes zero count as one digit, so 305 gives 3 and 0 gives 1.
        for(rest = number; rest > 0 || digits == 0; rest /= 10, ++digits) {
            ;
        }

        return sprite.getWidth() * digits;
    }
    
    /** Draws text at the given position; the flags set the alignment */
    public final void drawText(Graphics graphics, String str, int x, int y, int anchor) {
        int textWidth = str.length();
        textWidth *= sprite.getWidth();
        // Left-aligned text starts at x.
        int offsetX = textWidth - sprite.getWidth();
        if ((anchor & Graphics.HCENTER) != 0) {
            offsetX = -(textWidth / 2);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            // With this offset the last character ends at x.
            offsetX = -sprite.getWidth();
        }

        int offsetY = 0;
        if ((anchor & Graphics.VCENTER) != 0) {
            offsetY = -(sprite.getHeight() / 2);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            offsetY = -sprite.getHeight();
        }

        for(int index = 0; index < str.length(); ++index) {
            if (str.charAt(index) == '+') {
                this.sprite.setFrame(10);
            } else if (str.charAt(index) == '%') {
                this.sprite.setFrame(11);
            } else if (str.charAt(index) == ':') {
                this.sprite.setFrame(12);
            } else {
                // Any other character must be a single decimal digit, or parseInt throws
                // NumberFormatException.
                this.sprite.setFrame(Integer.parseInt(String.valueOf(str.charAt(index))));
            }

            if ((anchor & Graphics.HCENTER) != 0) {
                this.sprite.setPosition(x + index * this.sprite.getWidth() + offsetX, y + offsetY);
                this.sprite.paint(graphics);
            } else {
                // With the default offset this reduces to x + index * width, so the first
                // character starts at x.
                this.sprite.setPosition(x + index * this.sprite.getWidth() - (str.length() - 1) * this.sprite.getWidth() + offsetX, y + offsetY);
                this.sprite.paint(graphics);
            }
        }

    }
    
    /** Draws a number at the given position; the flags set the alignment */
    public final void drawNumber(Graphics graphics, int number, int x, int y, int anchor) {
        // The sign is dropped, so only the magnitude is drawn.
        number = Math.abs(number);
        int digits = 0;

        int rest;
        for(rest = number; rest > 0 || digits == 0; rest /= 10, ++digits) {
            ;
        }

        int numberWidth = (digits - 1) * this.sprite.getWidth();
        int offsetX;
        if ((anchor & Graphics.HCENTER) != 0) {
            // With three digits of width 8, offsetX is 8 - 4 = 4, so the cells sit at x+4, x-4 and
            // x-12, spanning x-12 to x+12, centred on x.
            offsetX = numberWidth / 2 - this.sprite.getWidth() / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            offsetX = -this.sprite.getWidth();
        } else {
            // The least significant digit goes in the rightmost cell, so the most significant one
            // lands at x.
            offsetX = numberWidth;
        }

        int offsetY = 0;
        if ((anchor & Graphics.VCENTER) != 0) {
            offsetY = -(this.sprite.getHeight() / 2);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            offsetY = -this.sprite.getHeight();
        }

        // digits are drawn from the least significant one, right to left
        for(int index = 0; number > 0 || index == 0; ++index) {
            this.sprite.setFrame(number % 10);
            this.sprite.setPosition(x - index * this.sprite.getWidth() + offsetX, y + offsetY);
            this.sprite.paint(graphics);
            number /= 10;
        }

    }
}
