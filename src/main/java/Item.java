/**
 * What a game state of type 3 or more holds; nothing reads into it.
 */
public final class Item {
}
