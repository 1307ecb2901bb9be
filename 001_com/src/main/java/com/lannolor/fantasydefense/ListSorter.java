package com.lannolor.fantasydefense;

import unnamed.ItemInfo;

/**
 * Orders the items of the online service by the amount their name gives (a crystal pack's name
 * is its number of crystals). A name that is not a number counts as 0.
 */
public class ListSorter {

    /**
     * Negative when a gives less than b, 0 when they give the same, positive when a gives more;
     * GameView sorts with it so the largest pack comes first.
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
