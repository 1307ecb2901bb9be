/*
 * Tests MessageBox's word wrapping and its key scrolling, both with the small system font.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.lannolor.agave.Device;

public class MessageBoxTest {

    @Test
    public void textWrapsAtSpacesAndLineBreaksAndCutsLongWords() {
        Device.start();
        Font font = Font.getFont(0, 0, 8);
        int width = font.stringWidth("tower tower");
        // The width fits "tower tower" exactly. The third "tower" must start a new line, and the
        // line break ends it. "towertowertower" is wider than the width, so it has to be cut.
        String[] lines = MessageBox.wrap("tower tower tower\nwall towertowertower", width, font);
        assertEquals("tower tower", lines[0]);
        assertEquals("tower", lines[1]);
        assertEquals("wall", lines[2]);
        StringBuffer rest = new StringBuffer();
        // Every piece of the cut word fits the width, and joined they give the word back with no
        // character lost or added.
        for (int i = 3; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            rest.append(lines[i]);
        }
        assertTrue(lines.length > 4);
        assertEquals("towertowertower", rest.toString());
    }

    @Test
    public void aTextTallerThanTheBoxScrollsToItsEndAndBack() {
        Device.game();
        Font font = Font.getFont(0, 0, 8);
        // The box is three text lines tall, and the next assertion checks that the ten words need
        // more rows than that.
        MessageBox box = new MessageBox(60, font.getHeight() * 3, 129);
        box.setPosition(10, 20);
        box.setText("one two three four five six seven eight nine ten", null, 1, font, null,
                Graphics.TOP | Graphics.LEFT);
        int lines = box.getRows().length;
        assertTrue(lines > 3);
        assertEquals(0, box.getScrollOffset());
        // Key 87 is pressed once per row, which is more than the scroll needs, so the offset must
        // stop at the end instead of running on.
        for (int i = 0; i < lines; i++) {
            box.handleKey(87);
        }
        Row last = box.getRow(lines - 1);
        // At the end, the last row's bottom, shifted by the offset, sits 2 pixels above the box's
        // bottom edge at y 20 plus its height.
        assertEquals(20 + box.getHeight() - 2, last.getY() + last.getHeight() + box.getScrollOffset());
        int end = box.getScrollOffset();
        // One press of 85 moves the offset back by exactly one font height.
        box.handleKey(85);
        assertEquals(end + font.getHeight(), box.getScrollOffset());
        // Again more presses are sent than needed, and the offset stops at 0.
        for (int i = 0; i < lines; i++) {
            box.handleKey(85);
        }
        assertEquals(0, box.getScrollOffset());
    }
}
