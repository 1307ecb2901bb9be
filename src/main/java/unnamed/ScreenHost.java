package unnamed;

/**
 * What the canvas is to the screens it owns: no code calls it through this type; the screens
 * hold the canvas itself.
 */
public interface ScreenHost {
}
