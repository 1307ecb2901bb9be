package unnamed;

/**
 * The pending purchase of the shop pages: the online service reports its outcome here.
 */
public final class PurchaseDialog {

    /** The last outcome reported, 1 paid; 0 while none came. */
    private int result;

    /**
     * The outcome of the purchase as the online service reports it, 1 when it was paid.
     */
    public final void setResult(int result) {
        this.result = result;
    }
}
