/**
 * The game context's menu slot; nothing reads into it.
 */
public final class Menu {
}
