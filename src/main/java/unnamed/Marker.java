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
        if(outOfGrass) screenY++;
        width = BattleScreen.extraSprite35.getWidth();
        height = BattleScreen.extraSprite35.getHeight();
    }
    public final void draw(Graphics graphics) {
        // Markers in the last column are drawn mirrored.
        if(tileX >= BattleScreen.mapWidth - 1) BattleScreen.extraSprite35.setTransform(Sprite.TRANS_MIRROR);
        else BattleScreen.extraSprite35.setTransform(Sprite.TRANS_NONE);
        BattleScreen.extraSprite35.setPosition(screenX + BattleScreen.mapOffsetX - (width >> 1) + 29, screenY + BattleScreen.mapOffsetY - height + 18);
        // Advances one frame every 2 score ticks and cycles through 4 frames.
        BattleScreen.extraSprite35.setFrame((BattleScreen.getTickCount() / 2) % 4);
        BattleScreen.extraSprite35.paint(graphics);
    }
}
