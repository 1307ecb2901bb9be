/*
 * Shows a row of three menu slots drawn from one sprite, which has a normal and a highlighted
 * frame for each slot. Confirming a slot changes the GameView state with a value tied to that
 * slot. The hint for the same slot passes that value to ScreenManager.host.getItemTitle, so
 * onConfirm and showHint must keep the same value for each slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

public final class OptionBar extends Screen {

    private Sprite sprite;
    private int index = 0;

    private int[] x;
    private int y;

    public OptionBar() {
        super(3);
    }

    protected final void loadSprite() {
        sprite = GameView.createSprite(8);
    }

    protected final void layoutSlots() {
        int contentWidth = (sprite.getWidth() * sprite.getFrameSequenceLength()) / 2;
        int gapCount = (sprite.getFrameSequenceLength() / 2) - 1;
        // The gap term is zero, so the slots touch. For example, a sprite 60 px wide with 6 frames
        // gives rowWidth 180, startX 30 on a 240 px screen, and slots at 30, 90 and 150.
        int rowWidth = contentWidth + (gapCount * 0);
        int startX = (Engine.screenWidth - rowWidth) / 2;
        // The bottom of the slots meets the vertical middle of the area.
        y = getArea().getY() + ((getArea().getHeight() / 2) - sprite.getHeight());

        x = new int[3];
        for(int i = 0; i < x.length; ++i)
            x[i] = startX + (i * sprite.getWidth());
    }

    public final void release() {
        Engine.releaseSprite(8);
        sprite = null;
    }

    protected final void paintButtons(Graphics graphics) {
        for(int i = 0; i < 3; ++i) { if(getIndex() != i) paintSlot(graphics, i << 1); }
        // The selected slot's highlighted frame is painted after the others, so it lands on top.
        paintSlot(graphics, (getIndex() << 1) + 1);
    }

    protected final void paintOverlay(Graphics graphics) {
        paintInfoPanel(graphics);
    }

    private void paintSlot(Graphics graphics, int frame) {
        sprite.setFrame(frame);
        sprite.setPosition(x[frame / 2], y);
        sprite.paint(graphics);
    }

    protected final void onConfirm() {
        switch(getIndex()) {
            case 0: GameView.changeState(17, 244, 1, false); break;
            case 1: GameView.changeState(17, 246, 1, false); break;
            case 2: GameView.changeState(17, 245, 1, false); break;
        }
    }

    protected final void onBack() { GameView.changeState(17, 217, 2, false); }

    protected final void showHint() {
        switch(getIndex()) {
            case 0: showText(Engine.texts[131], ScreenManager.host.getItemTitle(244)); break;
            case 1: showText(Engine.texts[133], ScreenManager.host.getItemTitle(246)); break;
            case 2: showText(Engine.texts[132], ScreenManager.host.getItemTitle(245)); break;
        }
    }

    public final void handlePress(int x, int y) {
        if(handleSoftKeyBar(x, y)) return;

        // Slots are tested in the order 2, 0, 1, and the first hit stops the search.
        if(checkSlot(x, y, sprite, this.x[2], this.y, 2)) return;
        if(checkSlot(x, y, sprite, this.x[0], this.y, 0)) return;
        if(checkSlot(x, y, sprite, this.x[1], this.y, 1)) return;
    }
}
