package unnamed;

/**
 * Told when a shop page confirms one of its options.
 */
public interface ActionListener {

    /**
     * The page's option number, counted from 1.
     */
    void onAction(int option);
}
