package unnamed;

/**
 * Base of everything that stands or moves on the battle map: enemies, towers, shots in flight,
 * decorations and path-entry markers. The fields are in map space; a cell's box starts at
 * col * 40 - row * 18, row * 36 and its centre lies 29 px right of and 18 px below that.
 */
public abstract class Creature {
    /**
     * Map-space position of the entity's cell box.
     */
    public int screenX;
    public int screenY;
    /**
     * Size of one frame of the entity's sprite.
     */
    public int width;
    public int height;
    /**
     * What kind of entity this is: enemy type 0..8, tower type 20..25, shot kind or prop code.
     */
    public int type;
}
