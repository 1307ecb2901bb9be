/*
 * Shows a two-slot choice screen on top of the Screen base class. loadSprite creates four sprites,
 * and layoutSlots centers the two button slots and places a label and two banners. The paint
 * methods draw the slots, the info panel, the banner for the selected slot and that option's cost.
 * Confirming sends the selected slot to an ActionListener only when its option is enabled, and
 * onBack leaves through GameView.changeState. Sprites must be loaded before layoutSlots reads
 * their sizes, and release frees the same four sprite ids and drops the references.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.GameView;

public final class ActionPanel extends Screen {
    private Sprite icon, label;
    private Sprite firstBanner;
    private Sprite secondBanner;
    private ActionListener listener;
    private MenuOption[] options;

    private int gap;
    private int[] x;
    private int y;

    public ActionPanel(MenuOption[] options, ActionListener listener) {
        super(2);
        this.options = options;
        this.listener = listener;
    }

    protected final void loadSprite() {
        label = GameView.createSprite(125);
        icon = GameView.createSprite(7);
        firstBanner = GameView.createSprite(18);
        secondBanner = GameView.createSprite(17);
    }
    protected final void layoutSlots() {
        // Icon frames come in pairs, one pair per slot, so frameSequenceLength / 2 is the slot
        // count. For example, an icon 50 px wide with 4 frames gives gap 10 and contentWidth 100 +
        // 10 = 110, so on a 240 px screen startX is 65 and the slots sit at 65 and 125.
        gap = icon.getWidth() / 5;
        int contentWidth = (icon.getWidth() *
                icon.getFrameSequenceLength()) / 2 +
                ((icon.getFrameSequenceLength() / 2) - 1) * gap;
        int startX = (Engine.screenWidth - contentWidth) / 2;
        // Places the icons so that their bottom edge meets the vertical middle of the area.
        y = getArea().getY() + ((getArea().getHeight() / 2) - icon.getHeight());

        x = new int[2];
        for(int i = 0; i < x.length; ++i)
            x[i] = startX + (i * (icon.getWidth() + gap));

        // The label is right-aligned to the bounds, and its bottom sits on getBottomY, the same
        // bottom line the paintOverlay text uses.
        int startColumn = getBounds().getLeft() + getBounds().getWidth() - label.getWidth();
        label.setPosition(startColumn, getBottomY() - label.getHeight());

        layoutLabels();

        // Both campaign banners share one position, standing on the info panel. paintOverlay
        // shows only the one that matches the current index.
        firstBanner.setPosition((Engine.screenWidth - firstBanner.getWidth()) / 2, getArea().getY() + getArea().getHeight() - firstBanner.getHeight());
        secondBanner.setPosition((Engine.screenWidth - secondBanner.getWidth()) / 2, getArea().getY() + getArea().getHeight() - secondBanner.getHeight());
    }
    protected final void refresh() {
        layoutLabels();
        showHint();
    }

    public final void release() {
        Engine.releaseSprite(7); Engine.releaseSprite(125); Engine.releaseSprite(18); Engine.releaseSprite(17);
        icon = label = null;
        firstBanner = null; secondBanner = null;
    }

    protected final void paintButtons(Graphics graphics) {
        // Slot i uses frame 2i normally and frame 2i + 1 when selected. The selected slot is
        // painted last, so it lands over the others.
        for(int i = 0; i < 2; ++i) { if(getIndex() != i) paintButton(graphics, i << 1); }
        paintButton(graphics, (getIndex() << 1) + 1);
        paintOption(graphics, icon, options[0], x[0]);
        paintOption(graphics, icon, options[1], x[1]);
        paintLabel(graphics, icon, options[0], x[0]);
        paintLabel(graphics, icon, options[1], x[1]);
    }
    private void paintButton(Graphics graphics, int frame) {
        icon.setFrame(frame);
        // frame / 2 turns either frame of a pair back into its slot index, so frames 2 and 3 both
        // use x[1].
        icon.setPosition(x[frame / 2], y);
        icon.paint(graphics);
    }
    protected final void paintOverlay(Graphics graphics) {
        paintInfoPanel(graphics);

        switch(getIndex()) {
            case 0: firstBanner.paint(graphics); break;
            case 1: secondBanner.paint(graphics); break;
        }

        paintCost(graphics, options[getIndex()].getCount(), options[getIndex()].getCost());
        label.paint(graphics);
        graphics.setFont(GameView.getDefaultFont());
        // The text ends at the label's left edge and is right-aligned on the same bottom line as
        // the label.
        graphics.drawString("7 x ", label.getX(), getBottomY(), Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected final void onConfirm() {
        if(isEnabled(options[getIndex()])) {
            // The option sent is the index plus 1. It stays -1 only if the index is outside 0–1.
            // Nothing is sent while the option is disabled.
            int option = -1;
            switch(getIndex()) {
                case 0: option = 1; break;
                case 1: option = 2; break;
            }
            listener.onAction(option);
        }
    }
    protected final void onBack() { GameView.changeState(17, 217, 2, false); }

    protected final void onSelect(int slot) { showCost(slot, 2); }
    protected final void showHint() {
        switch(getIndex()) {
            case 0: showText("", Engine.texts[201]); break;
            case 1: showText("", Engine.texts[202]); break;
        }
        // options is read at getIndex(), so the index must be 0 or 1 here.
        showLevelCount(options[getIndex()].getCount());
    }

    public final void handlePress(int x, int y) {
        // Soft keys are tested before the slots. The parameters x and y are the touch point, while
        // this.x and this.y hold the slot positions.
        if(handleSoftKeyBar(x, y)) return;

        if(checkSlot(x, y, icon, this.x[0], this.y, 0)) return;
        if(checkSlot(x, y, icon, this.x[1], this.y, 1)) return;
    }
}
