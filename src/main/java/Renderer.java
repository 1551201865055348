/**
 * Component that draws one loaded frame across its bounds. The constructor casts Engine.get(0,
 * context) to Integer, narrows it to short, passes it twice to Engine.setSize, then loads frame 0
 * for paint.
 */
public final class Renderer extends Component {

	public Frame resource;
	public Context context;

	public final void paint(Canvas clip) {
		Engine.drawFrame(0, clip, x, y, width, height, false, false, resource);
	}

	public Renderer(Context context) {
		this.context = context;
		int size = (Integer) Engine.get(0, context);
		Engine.setSize((short) size, (short) size, this);
		resource = Engine.loadFrame(this.context, (byte) 0);
	}
}
