/*
 * Renders text either with bitmap glyphs cut from one or two sprite sheets or, for languages
 * without a sheet, with a system font. loadLanguage picks the mode. It loads the primary sheet and
 * charset, adds a secondary set for the listed languages, and builds charIndex, which maps each
 * character to a glyph slot for measureText, charAdvance and drawText. These all share that state,
 * so loadLanguage must run first, directly or through the String constructor. Until then
 * renderMode is 0, and every call measures, reports and draws nothing.
 */
package com.lannolor.fantasydefense;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class BitmapFont
{
    private Image primaryImage = null;
    private Image secondaryImage = null;
    /**
     * Four ints per glyph in file order: source x, y, width and height within the sheet, as passed
     * to drawRegion. Slot 2 doubles as the advance, and slot 3 of glyph 0 as the line height.
     */
    private int[] primaryRegions;
    private int[] secondaryRegions;
    private int charSpacing;
    private short[] primaryCodes;
    private short[] secondaryCodes;
    /**
     * Indexed by char code: i+1 for primary glyph i, -(i+1) for secondary glyph i, 0 when the
     * character has no glyph. A code in both sets keeps the secondary entry, because that loop
     * runs second.
     */
    private byte[] charIndex;
    private Font font;
    private int renderMode;

    private static final int PLAIN = 1;
    private static final int BITMAP = 2;

    public BitmapFont(String languageCode)
    {
        loadLanguage(languageCode);
    }

    /**
     * Reads a big-endian resource: a short glyph count, then for each glyph its char code and four
     * region shorts. Type 0 fills the primary arrays and any other type the secondary ones. The
     * fields are assigned only after the whole read succeeds. Any failure, a missing resource
     * included, prints the trace and leaves the arrays as they were.
     */
    private void loadCharset(String charsetPath, int type)
    {
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(charsetPath));
            short charCount = in.readShort();
            int[] regions = new int[charCount*4];
            short[] codes = new short[charCount];
            for (int i = 0; i < charCount; i++)
            {
                codes[i] = in.readShort();
                regions[i*4+0] = in.readShort();
                regions[i*4+1] = in.readShort();
                regions[i*4+2] = in.readShort();
                regions[i*4+3] = in.readShort();
            }
            in.close();
            switch(type)
            {
            case 0: primaryRegions  = regions; primaryCodes   = codes; break;
            default:secondaryRegions= regions; secondaryCodes = codes; break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void releaseImages()
    {
        primaryImage = null; primaryRegions   = null;
        secondaryImage = null; secondaryRegions = null;
    }

    public final int measureText(String text)
    {
        int width = 0;
        char [] chars = text.toCharArray();
        int len = text.length();
        switch(renderMode)
        {
        case PLAIN:
        	width = font.charsWidth(chars, 0, len);
            break;
        case BITMAP:
        	for (int i = 0; i < len; i++)
            {
                // charSpacing is added after every character, the last included; with the bitmap
                // spacing of -1, glyphs 7 and 8 wide give 7-1+8-1 = 13.
                width += charAdvance(chars[i]) + charSpacing;
            }
        }
        
        return width;
    }

    /**
     * The glyph width (region slot 2) is the advance; a newline, and a character in neither set,
     * advance 0.
     */
    private int charAdvance(char ch)
    {
        if(ch == '\n' || charIndex[ch] == 0) return 0;
        if (charIndex[ch] > 0)
        {
            // Undoes the 1-based sign encoding: entry 3 reads slot 4*2+2 = 10 of the primary
            // regions, and entry -3 reads the same slot of the secondary ones.
            return primaryRegions[4*(charIndex[ch]-1)+2];
        }
        else
        {
            return secondaryRegions[4*(-charIndex[ch]-1)+2];
        }
    }

    public final int getLineHeight()
    {
    	switch(renderMode)
    	{
    	case PLAIN: return font.getHeight();
    	case BITMAP: return primaryRegions[3];
    	}
    	
    	return 0;
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
    	// Sheets are looked up by the uppercased character, so conversion comes before trimming.
    	// The width is taken from the trimmed string, so anchoring matches what is drawn.
    	if (renderMode == BITMAP) text = text.toUpperCase();
    	String str = text.trim();
    	int width = measureText(str);
    	// MIDP drawString rejects VCENTER, so y moves up by half the line height and the flag
    	// becomes TOP; both modes then use the adjusted anchor.
    	if ((anchor & Graphics.VCENTER) != 0) {
    		y -= (getLineHeight() >> 1);
    		anchor = anchor & (~Graphics.VCENTER);
    		anchor |= Graphics.TOP;
    	}

        switch (renderMode) {
        case PLAIN:
        	g.setFont(font);        	
        	g.setColor(0xff8f4400);
        	g.drawString(str, x, y, anchor); 
        	break;
        	
        case BITMAP:
        	// Glyphs are drawn from their top-left corner, so BASELINE and BOTTOM lift y by one
        	// line height.
        	if ((anchor & Graphics.BASELINE) != 0 || (anchor & Graphics.BOTTOM) != 0) {
        		y -= getLineHeight();
        	}
        	
        	// LEFT wins when set alongside another horizontal flag; otherwise HCENTER shifts x by
        	// half the width and RIGHT by all of it, e.g. width 40 centred at x 120 starts at 100.
        	if ((anchor & Graphics.LEFT) == 0) {
    			if ((anchor & Graphics.HCENTER) != 0) {
            		x -= (width >> 1);
            	} else if ((anchor & Graphics.RIGHT) != 0) {
            		x -= width;	
            	}
        	}     	

            for (int i = 0; i < str.length(); i++)
            {
                Image image;
                int[] region;
                byte index = charIndex[str.charAt(i)];
                if (index > 0)
                {
                	image = primaryImage;
                	region = primaryRegions;
                }
                else
                {
                	image = secondaryImage;
                	region = secondaryRegions;
                }
                int glyph = Math.abs(index) - 1;
                // A character in neither set is not drawn.
                if (index != 0) {
                    g.drawRegion(image, region[glyph*4+0], region[glyph*4+1],
                    		region[glyph*4+2], region[glyph*4+3], Sprite.TRANS_NONE, x, y, 0);
                }
                // The pen moves even for characters without a glyph, so each still costs
                // charSpacing, matching measureText.
                x += charAdvance(str.charAt(i));
                x += charSpacing;
            }
        	break;
        }
    }    
    
    public BitmapFont() {
    
	}

	public final void loadLanguage(String languageCode) {
    	
    	String primaryImageName = "g_fontbasic_158x66.png";
    	String primaryCharsetName = "g_fontbasic.ch";
    	String secondaryImageName  = null;
        String secondaryCharsetName = null;
        
        final String en = "en";
	    final String de = "de";
	    final String es = "es";
	    final String fr = "fr";
	    final String it = "it";
	    final String pt = "pt";    	
        
        // English uses the primary set alone and the five listed codes add a secondary set. Any
        // other code switches to a system font and returns before any bitmap file is read.
        if(!languageCode.equals(en))
        {
            if(languageCode.equals(de))
            {
                secondaryImageName = "g_fontde_50x22.png";
                secondaryCharsetName = "g_fontde.ch";
            }
            else if(languageCode.equals(es))
            {
                secondaryImageName = "g_fontes_85x22.png";
                secondaryCharsetName = "g_fontes.ch";
            }
            else if(languageCode.equals(fr))
            {
                secondaryImageName = "g_fontfr_149x22.png";
                secondaryCharsetName = "g_fontfr.ch";
            }
            else if(languageCode.equals(it))
            {
                secondaryImageName = "g_fontit_93x22.png";
                secondaryCharsetName = "g_fontit.ch";
            }
            else if(languageCode.equals(pt))
            {
                secondaryImageName = "g_fontpt_119x22.png";
                secondaryCharsetName = "g_fontpt.ch";
            }
            else
            {
            	releaseImages(); font = null;
            	int [] spec = GameView.fontSpec();
            	// fontSpec supplies face, style and size, in that order.
            	font = Font.getFont(spec[0], spec[1], spec[2]);
            	renderMode = PLAIN;
            	return;
            }
        }
        
        releaseImages();

        try
        {
            primaryImage = Image.createImage("/com/lannolor/fantasydefense/" + primaryImageName);
            loadCharset("/com/lannolor/fantasydefense/" + primaryCharsetName, 0);
            if(secondaryImageName != null)
            {
                secondaryImage = Image.createImage("/com/lannolor/fantasydefense/" + secondaryImageName);
                loadCharset("/com/lannolor/fantasydefense/" + secondaryCharsetName, 1);
            }
            else
            {
                // secondaryCodes is cleared here because releaseImages leaves the code arrays
                // alone.
                secondaryImage = null; secondaryRegions = null;
                secondaryCodes = null;
            }
            try
            {
                // Every char code in a charset, and every character drawn in bitmap mode, must be
                // below 500. A larger charset code throws, is caught below, and leaves the
                // remaining codes unmapped.
                charIndex = new byte[500];
                for(int i = 0;i < primaryCodes.length; i++)
                {
                    charIndex[primaryCodes[i]] = (byte)(i+1);
                }
                if (secondaryImageName != null)
                {
                    for(int i = 0; i < secondaryCodes.length; i++)
                    {
                        charIndex[secondaryCodes[i]] = (byte)(-i-1);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            } 
        }        
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // charSpacing -1 overlaps neighbouring glyphs by one pixel.
        renderMode = BITMAP;
        charSpacing = -1;

    }
}
