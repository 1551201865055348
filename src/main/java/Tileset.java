/**
 * The cell art of the board: the cell size at 0, then the frames.
 */
public final class Tileset extends Context {
}
