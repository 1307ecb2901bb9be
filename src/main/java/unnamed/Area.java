package unnamed;

/**
 * A rectangle of the screen that a shop page lays its sprites out in.
 */
public final class Area {

    private final int left;
    private final int y;
    private final int width;
    private final int height;

    Area(int left, int y, int width, int height) {
        this.left = left;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
}
