package unnamed;

import com.lannolor.agave.ResourceLoader;

/**
 * Keeps the loader that the game's resources are read through, for the classes that read them
 * later.
 */
public class Prefs {

    /** The loader given at start, or null before init. */
    public static ResourceLoader loader;

    /**
     * Keeps the loader; the canvas calls it once, before anything is read.
     */
    public static void init(ResourceLoader resourceLoader) {
        loader = resourceLoader;
    }
}
