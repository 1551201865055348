/*
 * Advances a scroll position by each call's step, scaled by speed in 16.16 fixed point. In mode 0,
 * or when ranges is empty, the engine applies the scroll directly. Otherwise each listener i with
 * a (start, length) pair at ranges[2i] gets the part of the move that falls inside its range,
 * measured from start. Mode 0 handlers also remove null listeners when compactPending is set, even
 * while paused.
 */
import java.util.Vector;

public final class ScrollHandler extends Handler
{
	public ScrollHandler(int k)
	{
		super();
		mode = (byte)k;
		if (k != 0)
		{
			Engine.registerHandler(this);
			ranges = null;
		}

		else 
		{
			Engine.registerHandler(this);
		}

	}

	public final void handleInput(int time, int enable)
	{
		int increment = 0;

		if (!Engine.isPaused(this))
		{
			int delta = increment = enable;
			if (speed != 65536)
			{
				// Speed 32768 with step 3 gives 1.5: delta 1 and fraction 32768, which the next
				// call adds back.
				int scaled = (int)((long)(increment << 16) * speed >> 16);

				scaled += fraction;
				delta = scaled >> 16;
				fraction = scaled - (delta << 16);
			}

			increment = delta;
			delta += position;
			position = delta;
			int pos_ = position;
			enable = pos_;
			if (mode != 0)
			{
				if (ranges.length == 0)
				{
					Engine.applyScroll(pos_, increment, this);
				}
				else
				{


					for (int idx = 0; idx < listeners.size(); idx++)
					{
						Handler h_item = (Handler)listeners.elementAt(idx);

						if (h_item != null)
						{

							int range_start = ranges[idx * 2];
							int range_end = ranges[idx * 2 + 1];
							// Length 32767 marks an open-ended range; otherwise the end is start
							// plus length.
							enable = (range_end != 32767 ? range_start + range_end : 32767);
							int range_end2  = (int)(short)enable;
							int old_pos =  pos_ - increment;

							enable = pos_;
							if ((pos_ >= range_start && (old_pos <= range_end2 || range_end2 == 32767)) || (old_pos >= range_start && (pos_ <= range_end2 || range_end2 == 32767)))
							{
								if (range_start > old_pos)
								{
									old_pos = range_start;
								}

								if (range_end2 != 32767 && range_end2 < pos_)
								{
									enable = range_end2;
								}

								// For a range starting at 100 with length 50, a move from 140 to
								// 160 is clipped at 150, forwarding (50, 10).
								h_item.handleInput(enable - range_start, enable - old_pos);
							}

						}

					}

				}

			}

			else
			{
				Engine.applyScroll(pos_, increment, this);
			}

		}

		if (mode != 0)
		{
			return;
		}

		if (compactPending)
		{
			// fill each empty listener slot with the last listener
			int id = listeners.indexOf(null);
			for (; id != -1; )
			{
				listeners.setElementAt(listeners.elementAt(listeners.size() - 1), id);
				listeners.removeElementAt(listeners.size() - 1);

				id = listeners.indexOf(null);
			}

			compactPending = false;
			return;
		}
	}

	public int position;
	public byte mode;
	public short[] ranges;
	public Vector listeners;
	// speed per tick, 16bit upper, 16bit fraction
	public int speed;
	public boolean active;
	public boolean compactPending;
	public boolean finished;
	public int fraction;

}
