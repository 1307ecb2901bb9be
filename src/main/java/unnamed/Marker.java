/*
 * Draws an animated portal sprite at a map tile. The tile coordinates become a screen position
 * once, at construction, and the map scroll offset is added at each draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import com.lannolor.fantasydefense.BattleScreen;

public final class Marker extends Creature {
    private int tileX;
    public Marker(int tileX, int tileY, boolean outOfGrass) {
        this.tileX = tileX;
        // Each column moves 40 px right, and each row moves 18 px left and 36 px down. For
        // example, tileX 2 and tileY 1 give (62, 35).
        screenX = ((tileX * 40) - (tileY * 18));
        screenY = ((tileY * 36) - 1);
        // A marker outside the grass sits one pixel lower.
        if(outOfGrass) screenY++;
        width = BattleScreen.portalSprite.getWidth();
        height = BattleScreen.portalSprite.getHeight();
    }
    public final void draw(Graphics graphics) {
        // The portal sprite is shared, so its transform is set on every draw. Markers in the last
        // column or beyond face the other way.
        if(tileX >= BattleScreen.mapWidth - 1) BattleScreen.portalSprite.setTransform(Sprite.TRANS_MIRROR);
        else BattleScreen.portalSprite.setTransform(Sprite.TRANS_NONE);
        BattleScreen.portalSprite.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - height + 18);
        // Cycles through four frames and holds each for two ticks, so tick 9 gives 4 % 4 = frame
        // 0.
        BattleScreen.portalSprite.setFrame((BattleScreen.getTickCount() / 2) % 4);
        BattleScreen.portalSprite.paint(graphics);
    }
}
