/**
 * What a game state of type 1 holds; nothing reads into it.
 */
public final class Animation {
}
