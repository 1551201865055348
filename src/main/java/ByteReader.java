/**
 * Abstract byte reader whose subclasses implement read from an offset; setValue does nothing by
 * default.
 */
public abstract class ByteReader {

	public void setValue(short value) {}
	
	public abstract int read(byte foreignData[], int offset);
}
