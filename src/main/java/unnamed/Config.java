package unnamed;

/**
 * Switches read across the screens.
 */
public class Config {

    /**
     * True while a purchase asked for from the tower screen waits for its result, so the result
     * goes to that screen's dialog.
     */
    public static boolean purchaseActive;
}
