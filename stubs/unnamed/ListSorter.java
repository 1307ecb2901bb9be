package unnamed;

/**
 * Orders the items of the online service by the number their name holds. A name that is not a
 * number counts as 0. It serves only the online portal client {@link Stats} and lies in stubs/
 * with it.
 */
public class ListSorter {

    /**
     * Negative when a's number is lower than b's, 0 when they are the same, positive when it is
     * higher; GameView sorts with it so the highest comes first.
     */
    public int compare(ItemInfo a, ItemInfo b) {
        return amountOf(a) - amountOf(b);
    }

    private static int amountOf(ItemInfo item) {
        try {
            return Integer.parseInt(item.getName().trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
