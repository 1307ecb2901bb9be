package unnamed;

/**
 * What the canvas is to the platform: no code calls it through this type.
 */
public interface Controllable {
}
