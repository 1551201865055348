/**
 * The game context's input slot; nothing reads into it.
 */
public final class Input {
}
