package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import com.lannolor.fantasydefense.BattleScreen;

public final class Turret extends Creature {
    public int posX, posY;
    public int range;
    public int cost;
    public boolean fastMode;
    public int duration;
    public int progress = 0;
    public int cooldown;
    public Turret(int posX, int posY, int range, int cost, int duration, int id, boolean fastMode) {
        this.posX = posX;
        this.posY = posY;
        this.range = range;
        this.cost = cost;
        this.id = id;
        this.fastMode = fastMode;
        // Fast mode stretches the duration by 1.5 using integer division. For example, 10 becomes
        // 15 and 7 becomes 10.
        if(!fastMode) this.duration = duration;
        else this.duration = (duration * 3) / 2;
        // Width and height come from the sprite each id draws with. Ids with no case keep 0.
        switch (this.id) {
            case 1:
            case 2:
            case 8:
            case 9:
                width = BattleScreen.arrowSprite.getWidth();
                height = BattleScreen.arrowSprite.getHeight(); break;
            case 3:
                width = BattleScreen.fireballSprite.getWidth();
                height = BattleScreen.fireballSprite.getHeight(); break;
            case 4:
                width = BattleScreen.iceSprite.getWidth();
                height = BattleScreen.iceSprite.getHeight(); break;
            case 5:
                width = BattleScreen.lightningSprite.getWidth();
                height = BattleScreen.lightningSprite.getHeight(); break;
            case 6:
                width = BattleScreen.poisonSprite.getWidth();
                height = BattleScreen.poisonSprite.getHeight(); break;
            case 7:
                width = BattleScreen.cannonSprite.getWidth();
                height = BattleScreen.cannonSprite.getHeight(); break;
            case 14:
                width = BattleScreen.laserSprite.getWidth();
                height = BattleScreen.laserSprite.getHeight(); break;
        }
    }

    public final void draw(Graphics graphics) {
        // Nothing is drawn while the cooldown is positive.
        if(cooldown > 0) return;
        switch(id) {
            case 1:
                // Ids 1, 2, 8 and 9 share one arrow sprite, so its transform must be set on every
                // draw.
                BattleScreen.arrowSprite.setTransform(Sprite.TRANS_NONE);
                // Centres the sprite on screenX and screenY.
                BattleScreen.arrowSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.arrowSprite.paint(graphics); break;
            case 2:
                BattleScreen.arrowSprite.setTransform(Sprite.TRANS_MIRROR);
                BattleScreen.arrowSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.arrowSprite.paint(graphics); break;
            case 3:
                // Spreads frames 0–2 across the duration. With a duration of 30, progress 30 gives
                // 89/30 = 2. Progress 0 gives -1/30, which truncates to 0.
                BattleScreen.fireballSprite.setFrame(((progress * 3) - 1) / duration);
                BattleScreen.fireballSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.fireballSprite.paint(graphics); break;
            case 4:
                // Only the last third shows frame 1. With a duration of 30, progress 30 gives
                // 179/30 - 4 = 1. The clamp holds earlier ticks at 0.
                BattleScreen.iceSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.iceSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.iceSprite.paint(graphics); break;
            case 5:
                // With a duration of 30, progress 30 gives 359/30 - 9 = 2. Frames 1–2 appear only
                // near the end.
                BattleScreen.lightningSprite.setFrame(Math.max(((progress * 12) - 1) / duration - 9, 0));
                BattleScreen.lightningSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.lightningSprite.paint(graphics); break;
            case 6:
                BattleScreen.poisonSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.poisonSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.poisonSprite.paint(graphics); break;
            case 7:
                BattleScreen.cannonSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.cannonSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.cannonSprite.paint(graphics); break;
            case 8:
                BattleScreen.arrowSprite.setTransform(Sprite.TRANS_ROT180);
                BattleScreen.arrowSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.arrowSprite.paint(graphics); break;
            case 9:
                BattleScreen.arrowSprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
                BattleScreen.arrowSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.arrowSprite.paint(graphics); break;
            case 14:
                // Frame 0 shows for the first two ticks, and later ticks never drop below 1. With
                // a duration of 30, progress 30 gives 179/30 - 2 = 3.
                if(progress <= 1) BattleScreen.laserSprite.setFrame(0);
                else BattleScreen.laserSprite.setFrame(Math.max(((progress * 6) - 1) / duration - 2, 1));
                BattleScreen.laserSprite.setPosition(screenX - (width >> 1) + BattleScreen.scrollX, screenY - (height >> 1) + BattleScreen.scrollY);
                BattleScreen.laserSprite.paint(graphics); break;
        }
    }
}
