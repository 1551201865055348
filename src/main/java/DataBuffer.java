/**
 * Holds one byte array, null until assigned.
 */
public final class DataBuffer {
	public byte[] data = null;
}
