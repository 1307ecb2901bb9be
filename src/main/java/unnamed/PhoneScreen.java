package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Engine;
import com.lannolor.agave.RecordStorage;
import com.lannolor.fantasydefense.GameView;

/**
 * The player's phone number, as the online service knows it, and the panel of play-menu item 206
 * that GameView opens over menu 32. While visible it takes every key: the number keys type the
 * number, clear deletes its last digit, the left soft key or fire keeps it and asks for it to be
 * sent, the right soft key closes the panel. The number is kept in record slot 57, the registered
 * flag in slot 58 and a request still to send in slot 59; GameView sends the request to the online
 * service's client when the game-mode menu 207 opens.
 */
public final class PhoneScreen {
    private GameView game;
    private ShopScreen shopScreen;
    private String number;
    private boolean registered;
    /**
     * Set by item 206 while the panel cannot open; GameView sends it when menu 207 opens.
     */
    private boolean requested;
    private boolean visible;
    /**
     * The number as typed on the panel; it becomes the number when it is kept.
     */
    private String typed;
    /**
     * The help line of the panel, cut into the lines that fit the box.
     */
    private String[] help;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;

    public PhoneScreen(GameView game, ShopScreen shopScreen) {
        this.game = game;
        this.shopScreen = shopScreen;
        this.number = "";
    }

    /**
     * Reads slots 57 to 59.
     */
    public final void init() {
        RecordStorage store = this.game.getRecordStore();
        this.setNumber(store.readString(57));
        this.registered = store.readInt(58) == 1;
        this.requested = store.readInt(59) == 1;
        this.visible = false;
    }

    public final void save() {
        RecordStorage store = this.game.getRecordStore();
        store.writeString(this.number, 57);
        store.writeInt(this.registered ? 1 : 0, 58);
        store.writeInt(this.requested ? 1 : 0, 59);
    }

    /**
     * GameView adds the game-mode entry 207 to the play menu only when this is true. No
     * registration is needed to play, so it always is.
     */
    public final boolean isEnabled() {
        return true;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    /**
     * True while a native screen of this panel covers the canvas, so that GameView does not pause.
     * The panel shows none.
     */
    public final boolean isBlocked() {
        return false;
    }

    public final boolean isRegistered() {
        return this.registered;
    }

    public final void setActive(boolean active) {
        this.visible = active;
    }

    /**
     * Shows the panel with the number kept so far, ready to be typed on.
     */
    public final void open() {
        this.visible = true;
        this.typed = this.number;
    }

    /**
     * A plain box in the middle of the menu area, three quarters of the screen wide: the title of
     * item 206, the help line (texts[418]) and the number, each line of the default font high.
     */
    public final void layout() {
        Font font = GameView.getDefaultFont();
        this.boxWidth = Engine.screenWidth * 3 / 4;
        this.help = MessageBox.wrap(Engine.texts[418], this.boxWidth - font.getHeight(), font);
        this.boxHeight = font.getHeight() * (this.help.length + 4);
        this.boxX = (Engine.screenWidth - this.boxWidth) / 2;
        this.boxY = (Engine.screenHeight - this.boxHeight) / 2;
    }

    /**
     * The number keys (48 to 57) add a digit, up to 15; clear (95) deletes the last one. The left
     * soft key or fire (89, 91) keeps the number typed and, when there is one, asks for it to be
     * sent; it and the right soft key (90) hide the panel.
     */
    public final void handleKey(int key) {
        if (key >= 48 && key <= 57) {
            if (this.typed.length() < 15) {
                this.typed = this.typed + (char) key;
            }
        } else if (key == 95) {
            if (this.typed.length() > 0) {
                this.typed = this.typed.substring(0, this.typed.length() - 1);
            }
        } else if (key == 89 || key == 91) {
            this.number = this.typed;
            this.visible = false;
            this.setRequested(this.number.length() > 0);
        } else if (key == 90) {
            this.visible = false;
        }
    }

    /**
     * The box with the title of item 206, the help line and the number being typed.
     */
    public final void paint(Graphics graphics) {
        Font font = GameView.getDefaultFont();
        int x = Engine.screenWidth / 2;
        graphics.setColor(-330561);
        graphics.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        graphics.setColor(-7388160);
        graphics.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
        graphics.setFont(font);
        graphics.drawString(Engine.texts[108], x, this.boxY + font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < this.help.length; ++i) {
            graphics.drawString(this.help[i], x, this.boxY + font.getHeight() * (i + 2) - font.getHeight() / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setColor(-16777216);
        graphics.drawString(this.typed + "_", x, this.boxY + font.getHeight() * (this.help.length + 2),
                Graphics.TOP | Graphics.HCENTER);
    }

    public final void setRequested(boolean requested) {
        this.requested = requested;
        this.save();
    }

    public final boolean hasPending() {
        return this.requested;
    }

    /**
     * Sends the pending request: the number goes to the online service's client, and the player
     * counts as registered.
     */
    public final void send() {
        this.game.getStats().setNumber(this.number);
        this.registered = true;
        this.requested = false;
        this.save();
    }

    /**
     * Options item 46, after its prompt (82) is confirmed: forgets the number and resets all saved
     * progress.
     */
    public final void clear() {
        this.number = "";
        this.registered = false;
        this.requested = false;
        this.visible = false;
        this.save();
        this.game.resetProgress();
    }

    /**
     * Never null; "" while no number is known.
     */
    public final String getNumber() {
        return this.number;
    }

    public final void setNumber(String number) {
        this.number = number == null ? "" : number;
    }
}
