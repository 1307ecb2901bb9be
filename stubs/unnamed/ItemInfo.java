package unnamed;

/**
 * A purchasable item of the online portal: one crystal pack. Part of the stand-in for the online
 * portal client (see {@link Stats}). The name is a number: the battle screen parses it and uses it
 * as an index into the same list of items.
 */
public final class ItemInfo {
    private final String name;
    private final String price;

    public ItemInfo(String name, String price) {
        this.name = name;
        this.price = price;
    }

    /**
     * Name of the item: a number, "0" to "3".
     */
    public String getName() {
        return name;
    }

    /**
     * Price of the item, without the currency.
     */
    public String getPrice() {
        return price;
    }
}
