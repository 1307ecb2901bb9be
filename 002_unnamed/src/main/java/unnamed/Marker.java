package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import com.lannolor.fantasydefense.BattleScreen;

public final class Marker extends Creature {
    private int index;
    public Marker(int index, int tileY, boolean outOfGrass) {
        this.index = index;
        // Each column moves 40 px right, and each row moves 18 px left and 36 px down. For
        // example, index 2 and tileY 1 give (62, 35).
        screenX = ((index * 40) - (tileY * 18));
        screenY = ((tileY * 36) - 1);
        if(outOfGrass) screenY++;
        width = BattleScreen.markerSprite.getWidth();
        height = BattleScreen.markerSprite.getHeight();
    }
    public final void draw(Graphics graphics) {
        // Markers in the last column are drawn mirrored.
        if(index >= BattleScreen.mapWidth - 1) BattleScreen.markerSprite.setTransform(Sprite.TRANS_MIRROR);
        else BattleScreen.markerSprite.setTransform(Sprite.TRANS_NONE);
        BattleScreen.markerSprite.setPosition(screenX + BattleScreen.scrollX - (width >> 1) + 29, screenY + BattleScreen.scrollY - height + 18);
        // Advances one frame every 2 score ticks and cycles through 4 frames.
        BattleScreen.markerSprite.setFrame((BattleScreen.getScore() / 2) % 4);
        BattleScreen.markerSprite.paint(graphics);
    }
}
