/**
 * The sampler of a sound channel; nothing reads into it.
 */
public final class Sample {
}
