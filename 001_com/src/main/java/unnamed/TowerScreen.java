package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.Controller;
import com.lannolor.fantasydefense.GameView;

/**
 * The shop (GameView sub-states 217 and 239 to 246). 217 is the hub with one icon per shop
 * page, 239 sells the campaigns, 243 is the castle page that leads to 244 to 246. A page that
 * has no screen of its own shows only its title, and back leads to the page it came from.
 */
public final class TowerScreen implements ActionListener {

    private final GameView game;

    /** The level list, which opens the first level of a campaign once it is bought. */
    private final UpgradeScreen levelList;

    /** The tutorial. */
    private final Controller tutorial;

    private final Screen hub;

    private final Screen campaigns;

    private final Screen castle;

    /** The page on show, or null for a page without a screen of its own. */
    private Screen page;

    /** The sub-state on show. */
    private int state;

    /** True while the player is changing what the keep carries. */
    private boolean editing;

    private final PurchaseDialog dialog;

    public TowerScreen(GameView game, UpgradeScreen levelList, Controller tutorial) {
        this.game = game;
        this.levelList = levelList;
        this.tutorial = tutorial;
        this.hub = new ButtonRow();
        this.campaigns = new ActionPanel(GameCore.getInstance().getAchievements(), this);
        this.castle = new OptionBar();
        this.dialog = new PurchaseDialog();
    }

    /** Nothing to prepare before load: the pages load their sprites when they open. */
    public final void init() {
    }

    /** The shop keeps nothing of its own in the record store; GameCore holds what is bought. */
    public final void load() {
    }

    /** Every page starts again on its first option. */
    public final void reset() {
        this.hub.reset();
        this.campaigns.reset();
        this.castle.reset();
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
    }

    public final void open(int state) {
        this.state = state;
        switch (state) {
            case 217:
                this.page = this.hub;
                break;
            case 239:
                this.page = this.campaigns;
                break;
            case 243:
                this.page = this.castle;
                break;
            default:
                this.page = null;
                break;
        }
        if (this.page != null) {
            this.page.open();
        }
    }

    public final void close(int state) {
        if (this.page != null) {
            this.page.close();
            this.page = null;
        }
    }

    public final void paint(Graphics graphics) {
        this.game.paintMenuBackground(graphics);
        this.game.drawStatusText(graphics, Engine.screenHeight / 12);
        if (this.page != null) {
            this.page.paint(graphics);
        }
        GameView.paintLeftSoftKey(graphics);
        GameView.paintRightSoftKey(graphics);
    }

    public final void handleKey(int key) {
        if (this.page != null) {
            this.page.handleKey(key);
            return;
        }
        switch (key) {
            case Engine.KEY_SOFT_RIGHT:
            case Engine.KEY_CLEAR:
                // 244 to 246 belong to the castle page, every other page to the hub.
                GameView.changeState(17, this.state >= 244 ? 243 : 217, 2, false);
                break;
            default:
                break;
        }
    }

    /** A fresh start: every page back on its first option. */
    public final void clear() {
        this.reset();
        this.editing = false;
    }

    public final PurchaseDialog getDialog() {
        return this.dialog;
    }

    /**
     * The campaign page confirmed campaign 1 or 2 (level list pages 1 and 2): it is bought with
     * crystals and its first level opens.
     */
    public final void onAction(int option) {
        if (GameCore.getInstance().getAchievements()[option - 1].purchase(1)) {
            this.levelList.unlockPage(option);
        }
    }
}
