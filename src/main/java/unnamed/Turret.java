/*
 * Draws a projectile or impact effect on the battle map, picking one of BattleScreen's shared
 * sprites by type. The constructor stores the start and end points, stretches the duration in arc
 * mode, and takes width and height from the sprite for its type. draw centers that sprite on
 * screenX and screenY plus the map offset and, for animated types, picks a frame from progress
 * measured against duration. Nothing is drawn while cooldown is above zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import com.lannolor.fantasydefense.BattleScreen;

public final class Turret extends Creature {
    public int startX, startY;
    public int endX;
    public int endY;
    public boolean arc;
    public int duration;
    /**
     * draw reads this against duration to choose animation frames.
     */
    public int progress = 0;
    public int cooldown;
    public Turret(int startX, int startY, int endX, int endY, int duration, int type, boolean arc) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.type = type;
        this.arc = arc;
        // Arc mode stretches the duration by 1.5 using integer division. For example, 10 becomes
        // 15 and 7 becomes 10.
        if(!arc) this.duration = duration;
        else this.duration = (duration * 3) / 2;
        // Types 1, 2, 8 and 9 share the arrow sprite. A type outside the listed cases keeps
        // whatever width and height it already had.
        switch (this.type) {
            case 1:
            case 2:
            case 8:
            case 9:
                width = BattleScreen.arrowShotSprite.getWidth();
                height = BattleScreen.arrowShotSprite.getHeight(); break;
            case 3:
                width = BattleScreen.wyvernFxSprite.getWidth();
                height = BattleScreen.wyvernFxSprite.getHeight(); break;
            case 4:
                width = BattleScreen.hydraFxSprite.getWidth();
                height = BattleScreen.hydraFxSprite.getHeight(); break;
            case 5:
                width = BattleScreen.catapultFxSprite.getWidth();
                height = BattleScreen.catapultFxSprite.getHeight(); break;
            case 6:
                width = BattleScreen.ballistaFxSprite.getWidth();
                height = BattleScreen.ballistaFxSprite.getHeight(); break;
            case 7:
                width = BattleScreen.cannonFxSprite.getWidth();
                height = BattleScreen.cannonFxSprite.getHeight(); break;
            case 14:
                width = BattleScreen.dragonFxSprite.getWidth();
                height = BattleScreen.dragonFxSprite.getHeight(); break;
        }
    }

    public final void draw(Graphics graphics) {
        if(cooldown > 0) return;
        switch(type) {
            // The four arrow types differ only in transform: none, mirror, 180° rotation, and
            // mirror plus 180° rotation.
            case 1:
                BattleScreen.arrowShotSprite.setTransform(Sprite.TRANS_NONE);
                BattleScreen.arrowShotSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.arrowShotSprite.paint(graphics); break;
            case 2:
                BattleScreen.arrowShotSprite.setTransform(Sprite.TRANS_MIRROR);
                BattleScreen.arrowShotSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.arrowShotSprite.paint(graphics); break;
            case 3:
                // Steps through frames 0 to 2. With duration 12, progress 4 gives 11 / 12 = 0,
                // progress 8 gives 23 / 12 = 1 and progress 12 gives 35 / 12 = 2.
                BattleScreen.wyvernFxSprite.setFrame(((progress * 3) - 1) / duration);
                BattleScreen.wyvernFxSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.wyvernFxSprite.paint(graphics); break;
            case 4:
                // Holds frame 0 until (6 × progress - 1) / duration reaches 5, then shows frame 1.
                // Types 6 and 7 use the same timing. With duration 12, progress 10 gives 59 / 12 -
                // 4 = 0 and progress 11 gives 65 / 12 - 4 = 1.
                BattleScreen.hydraFxSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.hydraFxSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.hydraFxSprite.paint(graphics); break;
            case 5:
                // Shows frames 0 to 2 near the end. With duration 12, progress 10 gives 119 / 12 -
                // 9 = 0, progress 11 gives 131 / 12 - 9 = 1 and progress 12 gives 143 / 12 - 9 =
                // 2.
                BattleScreen.catapultFxSprite.setFrame(Math.max(((progress * 12) - 1) / duration - 9, 0));
                BattleScreen.catapultFxSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.catapultFxSprite.paint(graphics); break;
            case 6:
                BattleScreen.ballistaFxSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.ballistaFxSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.ballistaFxSprite.paint(graphics); break;
            case 7:
                BattleScreen.cannonFxSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.cannonFxSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.cannonFxSprite.paint(graphics); break;
            case 8:
                BattleScreen.arrowShotSprite.setTransform(Sprite.TRANS_ROT180);
                BattleScreen.arrowShotSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.arrowShotSprite.paint(graphics); break;
            case 9:
                BattleScreen.arrowShotSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                BattleScreen.arrowShotSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.arrowShotSprite.paint(graphics); break;
            case 14:
                // Progress 0 and 1 show frame 0, and later steps start at frame 1 and rise to 3.
                // With duration 12, progress 6 gives max(35 / 12 - 2, 1) = 1 and progress 12 gives
                // 71 / 12 - 2 = 3.
                if(progress <= 1) BattleScreen.dragonFxSprite.setFrame(0);
                else BattleScreen.dragonFxSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 2, 1));
                BattleScreen.dragonFxSprite.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.dragonFxSprite.paint(graphics); break;
        }
    }
}
