package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import com.lannolor.agave.Engine;
import com.lannolor.fantasydefense.Controller;
import com.lannolor.fantasydefense.GameView;

/**
 * The shop (GameView sub-states 217 and 239 to 246). 217 is the hub with one icon per shop
 * page; 239 sells the campaigns, 240 the units, 241 the elixirs, 242 the crystal packs, and 243
 * is the castle page that leads to its walls (244), siege weapons (245) and pets (246). Over
 * every page stand its title and the player's crystals.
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

    /** The pages 240 to 242 and 244 to 246. */
    private final Screen[] itemPages;

    /** The page on show. */
    private Screen page;

    /** True while the player is changing what the keep carries. */
    private boolean editing;

    private final PurchaseDialog dialog;

    /** The crystal balance window and its crystal. */
    private Sprite moneyWindow;

    private Sprite crystal;

    public TowerScreen(GameView game, UpgradeScreen levelList, Controller tutorial) {
        this.game = game;
        this.levelList = levelList;
        this.tutorial = tutorial;
        this.hub = new ButtonRow();
        this.campaigns = new ActionPanel(GameCore.getInstance().getCampaigns(), this);
        this.castle = new OptionBar();
        this.dialog = new PurchaseDialog();
        this.itemPages = new Screen[]{
            new ItemPage(240, new int[]{47, 46, 63}, this.dialog),
            new ItemPage(241, new int[]{56, 84, 49, 79, 48, 86, 62, 87, 77, 57, 61, 60}, this.dialog),
            new ItemPage(242, new int[]{100, 81, 43, 32}, this.dialog),
            new ItemPage(244, new int[]{82, 82, 82}, this.dialog),
            new ItemPage(245, new int[]{50, 44, 37}, this.dialog),
            new ItemPage(246, new int[]{22, 14, 15}, this.dialog)
        };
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
        for (int i = 0; i < this.itemPages.length; ++i) {
            this.itemPages[i].reset();
        }
    }

    public final void setEditing(boolean editing) {
        this.editing = editing;
    }

    public final void open(int state) {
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
                // 240 to 242 are item pages 0 to 2, 244 to 246 are 3 to 5.
                this.page = this.itemPages[state < 243 ? state - 240 : state - 241];
                break;
        }
        this.moneyWindow = GameView.createSprite(195);
        this.crystal = GameView.createSprite(132);
        this.page.open();
    }

    public final void close(int state) {
        this.page.close();
        this.page = null;
        Engine.releaseSprite(195);
        Engine.releaseSprite(132);
        this.moneyWindow = null;
        this.crystal = null;
    }

    public final void paint(Graphics graphics) {
        this.game.paintMenuBackground(graphics);
        this.game.drawStatusText(graphics, Engine.screenHeight / 12);
        this.page.paint(graphics);
        IconRenderer.drawIcon(graphics, this.moneyWindow, this.crystal);
        GameView.paintLeftSoftKey(graphics);
        GameView.paintRightSoftKey(graphics);
    }

    public final void handleKey(int key) {
        this.page.handleKey(key);
    }

    /** A touch goes to the page on show. */
    public final void handlePress(int x, int y) {
        this.page.handlePress(x, y);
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
     * crystals and its first level opens. Too few crystals: the page says so (texts[276]).
     */
    public final void onAction(int option) {
        if (GameCore.getInstance().getCampaigns()[option - 1].purchase(1)) {
            this.levelList.unlockPage(option);
        } else {
            this.campaigns.showMessage(Engine.texts[276]);
        }
    }

    /**
     * The level list's message "not enough crystals" was confirmed: the crystal packs open, and
     * back from them returns to the level list.
     */
    public final void openCrystalPacks() {
        GameView.changeState(17, 242, 1, false);
    }
}
