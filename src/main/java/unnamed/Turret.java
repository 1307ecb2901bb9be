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
        // Width and height come from the sprite each id draws with. Ids with no case keep 0.
        switch (this.type) {
            case 1:
            case 2:
            case 8:
            case 9:
                width = BattleScreen.extraSprite17.getWidth();
                height = BattleScreen.extraSprite17.getHeight(); break;
            case 3:
                width = BattleScreen.extraSprite26.getWidth();
                height = BattleScreen.extraSprite26.getHeight(); break;
            case 4:
                width = BattleScreen.extraSprite28.getWidth();
                height = BattleScreen.extraSprite28.getHeight(); break;
            case 5:
                width = BattleScreen.extraSprite32.getWidth();
                height = BattleScreen.extraSprite32.getHeight(); break;
            case 6:
                width = BattleScreen.extraSprite33.getWidth();
                height = BattleScreen.extraSprite33.getHeight(); break;
            case 7:
                width = BattleScreen.extraSprite34.getWidth();
                height = BattleScreen.extraSprite34.getHeight(); break;
            case 14:
                width = BattleScreen.extraSprite27.getWidth();
                height = BattleScreen.extraSprite27.getHeight(); break;
        }
    }

    public final void draw(Graphics graphics) {
        // Nothing is drawn while the cooldown is positive.
        if(cooldown > 0) return;
        switch(type) {
            case 1:
                // Ids 1, 2, 8 and 9 share one arrow sprite, so its transform must be set on every
                // draw.
                BattleScreen.extraSprite17.setTransform(Sprite.TRANS_NONE);
                // Centres the sprite on screenX and screenY.
                BattleScreen.extraSprite17.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite17.paint(graphics); break;
            case 2:
                BattleScreen.extraSprite17.setTransform(Sprite.TRANS_MIRROR);
                BattleScreen.extraSprite17.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite17.paint(graphics); break;
            case 3:
                // Spreads frames 0–2 across the duration. With a duration of 30, progress 30 gives
                // 89/30 = 2. Progress 0 gives -1/30, which truncates to 0.
                BattleScreen.extraSprite26.setFrame(((progress * 3) - 1) / duration);
                BattleScreen.extraSprite26.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite26.paint(graphics); break;
            case 4:
                // Only the last third shows frame 1. With a duration of 30, progress 30 gives
                // 179/30 - 4 = 1. The clamp holds earlier ticks at 0.
                BattleScreen.extraSprite28.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.extraSprite28.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite28.paint(graphics); break;
            case 5:
                // With a duration of 30, progress 30 gives 359/30 - 9 = 2. Frames 1–2 appear only
                // near the end.
                BattleScreen.extraSprite32.setFrame(Math.max(((progress * 12) - 1) / duration - 9, 0));
                BattleScreen.extraSprite32.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite32.paint(graphics); break;
            case 6:
                BattleScreen.extraSprite33.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.extraSprite33.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite33.paint(graphics); break;
            case 7:
                BattleScreen.extraSprite34.setFrame(Math.max(((progress * 6) - 1) / duration - 4, 0));
                BattleScreen.extraSprite34.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite34.paint(graphics); break;
            case 8:
                BattleScreen.extraSprite17.setTransform(Sprite.TRANS_ROT180);
                BattleScreen.extraSprite17.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite17.paint(graphics); break;
            case 9:
                BattleScreen.extraSprite17.setTransform(Sprite.TRANS_MIRROR_ROT180);
                BattleScreen.extraSprite17.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite17.paint(graphics); break;
            case 14:
                // Frame 0 shows for the first two ticks, and later ticks never drop below 1. With
                // a duration of 30, progress 30 gives 179/30 - 2 = 3.
                if(progress <= 1) BattleScreen.extraSprite27.setFrame(0);
                else BattleScreen.extraSprite27.setFrame(Math.max(((progress * 6) - 1) / duration - 2, 1));
                BattleScreen.extraSprite27.setPosition(screenX - (width >> 1) + BattleScreen.mapOffsetX, screenY - (height >> 1) + BattleScreen.mapOffsetY);
                BattleScreen.extraSprite27.paint(graphics); break;
        }
    }
}
