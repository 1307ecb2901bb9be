package unnamed;

import com.lannolor.agave.Engine;

/**
 * The pending purchase of a crystal pack on the shop's crystals page: the online service reports
 * its outcome here, and the page tells it to the player.
 */
public final class PurchaseDialog {

    /** The page that asked, the pack it asked for and the price it showed. */
    private Screen page;

    private int pack;

    private String price;

    /**
     * A pack is asked of the online service: its answer is awaited here (Config.purchaseActive).
     */
    final void open(Screen page, int pack, String price) {
        this.page = page;
        this.pack = pack;
        this.price = price;
        Config.purchaseActive = true;
    }

    /**
     * The outcome of the purchase as the online service reports it, 1 when it was paid: then the
     * pack's crystals are added (texts[289]); otherwise none are and the page says it failed
     * (texts[290]).
     */
    public final void setResult(int result) {
        Config.purchaseActive = false;
        if (result == 1) {
            GameCore.getInstance().getCrystalPacks()[this.pack].setLevel(2);
            this.page.showMessage(Engine.replace(Engine.texts[289], "[COST]", this.price));
        } else {
            this.page.showMessage(Engine.texts[290]);
        }
    }
}
