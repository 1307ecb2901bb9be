/*
 * Draws a static map prop whose id picks a sprite from BattleScreen.towerFrames, with the current
 * theme choosing the base that is subtracted from the id. The constructor turns column and row
 * into a screen position and sizes the prop from that sprite. draw adds the map offset and
 * per-type nudges, and type 73 also draws three rising puffs. isVisible tests the prop's box
 * against the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import com.lannolor.fantasydefense.BattleScreen;
import com.lannolor.fantasydefense.GameView;

public final class Prop extends Creature {

    private boolean isWide;
    /**
     * Scratch values shared by all props and reset at the start of each draw.
     */
    private static int offsetX, offsetY;


    public Prop(int col, int row, int id) {
        screenX = ((col * 40) - (row * 18));
        screenY = (row * 36);
        this.type = id;
        // Themes 15, 16 and 17 subtract 30, 50 and 70 from the id, so id 57 under theme 16 reads
        // towerFrames[7]. Under any other theme, width and height are not set here.
        if(BattleScreen.themeIndex == 15) {
            width = BattleScreen.towerFrames[id - 30].getWidth();
            height = BattleScreen.towerFrames[id - 30].getHeight(); }
        else if(BattleScreen.themeIndex == 16) {
            width = BattleScreen.towerFrames[id - 50].getWidth();
            height = BattleScreen.towerFrames[id - 50].getHeight(); }
        else if(BattleScreen.themeIndex == 17) {
            width = BattleScreen.towerFrames[id - 70].getWidth();
            height = BattleScreen.towerFrames[id - 70].getHeight(); }
        // The wide ids are 7 to 10 above each theme's base.
        if(id == 37 || id == 38 || id == 39 || id == 40
        || id == 77 || id == 78 || id == 79 || id == 80
        || id == 57 || id == 58 || id == 59 || id == 60) isWide = true;
        else isWide = false;
    }
    public final void draw(Graphics graphics) {
        offsetX = 0; offsetY = 0;
        // Types 34, 35 and 36 stay on the tile line, and all other types sit 18 px lower.
        if(type != 35 && type != 36 && type != 34) offsetY = 18;
        // A prop 40 px wide in this list shifts 12 px left, and type 53 at the same width shifts 8
        // px right.
        if(type == 74 || type == 54 || type == 52 || type == 56 || type == 76) offsetX -= (width * 3) / 10;
        if(type == 53) offsetX += (width * 2) / 10;
        if(BattleScreen.themeIndex == 15) {
            BattleScreen.towerFrames[type - 30].setPosition(screenX + offsetX + BattleScreen.mapOffsetX + 9, screenY + offsetY + BattleScreen.mapOffsetY - height + 18);
            BattleScreen.towerFrames[type - 30].setFrame(0);
            BattleScreen.towerFrames[type - 30].paint(graphics); }
        else if(BattleScreen.themeIndex == 16) {
            BattleScreen.towerFrames[type - 50].setPosition(screenX + offsetX + BattleScreen.mapOffsetX + 9, screenY + offsetY + BattleScreen.mapOffsetY - height + 18);
            BattleScreen.towerFrames[type - 50].setFrame(0);
            BattleScreen.towerFrames[type - 50].paint(graphics); }
        else if(BattleScreen.themeIndex == 17) {
            BattleScreen.towerFrames[type - 70].setPosition(screenX + offsetX + BattleScreen.mapOffsetX + 9, screenY + offsetY + BattleScreen.mapOffsetY - height + 18);
            BattleScreen.towerFrames[type - 70].setFrame(0);
            BattleScreen.towerFrames[type - 70].paint(graphics); }
        if(type == 73) {
            // three staggered puffs rising from the prop
            int cloudFrame = BattleScreen.getTickCount() % 16;
            BattleScreen.themeDecorAlt.setFrame(Math.max(0, (cloudFrame - 3) / 4));
            // This puff drifts left as it rises. The second puff goes straight up, and the third
            // drifts right.
            BattleScreen.themeDecorAlt.setPosition(screenX + BattleScreen.mapOffsetX + 9 + ((width * 3) / 4) - ((BattleScreen.themeDecorAlt.getHeight() * cloudFrame) / 12), screenY + BattleScreen.mapOffsetY + 18 - ((BattleScreen.themeDecorAlt.getHeight() * cloudFrame) / 5));
            BattleScreen.themeDecorAlt.paint(graphics);
            // The second and third puffs run 4 and 10 steps ahead of the first. At tick 20 the
            // three values are 4, 8 and 14, giving frames 0, 1 and 2.
            cloudFrame = (cloudFrame + 4) % 16;
            BattleScreen.themeDecorAlt.setFrame(Math.max(0, (cloudFrame - 3) / 4));
            BattleScreen.themeDecorAlt.setPosition(screenX + BattleScreen.mapOffsetX + 9 + (width / 2), screenY + BattleScreen.mapOffsetY + 18 - ((BattleScreen.themeDecorAlt.getHeight() * cloudFrame) / 6));
            BattleScreen.themeDecorAlt.paint(graphics);
            cloudFrame = (cloudFrame + 6) % 16;
            BattleScreen.themeDecorAlt.setFrame(Math.max(0, (cloudFrame - 3) / 4));
            BattleScreen.themeDecorAlt.setPosition(screenX + BattleScreen.mapOffsetX + 9 + (width / 4) + ((BattleScreen.themeDecorAlt.getHeight() * cloudFrame) / 16), screenY + BattleScreen.mapOffsetY + 18 - ((BattleScreen.themeDecorAlt.getHeight() * cloudFrame) / 7));
            BattleScreen.themeDecorAlt.paint(graphics);
        }
    }
    public final boolean isWide() { return isWide; }
    public final boolean isVisible() {
        // Tests the sprite box against the screen. Horizontally it runs from 9 px right of screenX
        // to that point plus width; vertically it runs from height above screenY + 18 down to
        // screenY + 36.
        if(screenX + BattleScreen.mapOffsetX + width + 9 >= 0
        && screenY + BattleScreen.mapOffsetY + 36 >= 0
        && screenX + BattleScreen.mapOffsetX + 9 <= GameView.screenWidth
        && screenY + BattleScreen.mapOffsetY - height + 18 <= GameView.screenHeight) return true;
        else return false;
    }
}
