/**
 * Waits until the summed deltaTime reaches duration. After that, each call moves target left one
 * pixel for every whole 30 time units, and the remainder stays in elapsed.
 */
public final class DelayedAction extends Handler
{
	public DelayedAction(int interval)
	{
		super();
		this.frames = (null);
		duration = interval;
	}

	public final void handleInput(int time, int deltaTime)
	{
		elapsed += deltaTime;
		if (finished == false)
		{
			if (elapsed >= duration)
			{
				elapsed = 0;
				finished = (true);
			}

			return;
		}

		int dt = 30;
		short mx = 0;
		// Elapsed 75 moves 2 pixels and leaves 15 for the next call.
		while (elapsed >= dt)
		{
			mx--;
			elapsed -= dt;
		}

		Engine.moveBy(target, mx, (short)0);
		short r = -1;
		int i = 0;
		for (i = 0; i < Engine.childCount(target); i++)
		{
			short[] bounds = Engine.boundsOf(Engine.imageOf(Engine.getChild(i, target)));
			short l = (short)(bounds[0] + bounds[2] - 1);
			if (l > r)
			{
				r = l;
			}

		}

		// everything has left on the left side: start again from the right
		if (r < 0)
		{
			r = (short)(target.width + 5 + Engine.getOffset(target));
			Engine.moveBy(target, r, (short)0);
		}

		return;
	}

	public Sprite target;
	public boolean finished;
	public int elapsed;
	public int duration;
	public short[][] frames;

}
