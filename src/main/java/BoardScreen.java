/*
 * Shows the board's cells as a horizontal carousel of items, with a vertical action list beneath
 * it. render builds one CellSlot per column from resources, keeps only the slots the host board
 * lists (in the board's order), and lays out both lists. handleEvent refills the action list when
 * the selected carousel item fires. onCommand copies the selected cell into the host board, posts
 * the chosen action and sets dirty. activate then loads board again from resource 1; render and
 * handleEvent both read board.
 */
import java.util.Vector;

public final class BoardScreen extends Panel
{
	private BoardScreen(byte k, boolean t)
	{
		super(k, 5 );

	}

	public BoardScreen(byte k)
	{
		this(k, true);
	}

	public final boolean onCommand(int c)
	{
		boolean handled = false;
		Context u = context;
		Sprite w1 = (Sprite)Engine.getResource(14, u);
		Sprite w2 = (Sprite)Engine.getResource(15, u);
		// Fires on command 96 or on either action entry's id; c != 0 stops an entry whose id
		// handleEvent left at 0 from matching a zero command.
		if (c != 0 && (c == 96 || c == w1.commandId || c == w2.commandId))
		{
			Label l2 = cells3[board.selectedIndex].position;
			Label l = Engine.globals.host.board.current;
			// The selected slot's position is copied into the host board's current label before
			// the action is posted.
			Engine.assignLabel(l2, l);
			Sprite w = (Sprite)Engine.getResource(12, u);
			if (w.itemCount > 0)
			{
				w1 = Engine.getItem(w.selectedIndex, w);
				// Makes the next activate fetch board again.
				dirty = true;
				Engine.postCommand(w1.commandId, Engine.globals.host);
			}
		}
		else handled = super.onCommand(c);
		return handled;

	}

	public final boolean handleEvent(Component sender, int msg, int par)
	{

		boolean handled = super.handleEvent(sender, msg, par);
		// Acts only after super has handled the event, and only when sender is the currently
		// selected carousel item.
		if (msg == -127 && par == 1)
		{
			int idx = board.selectedIndex;
			if (idx != -1 && sender == Engine.getItem(idx, board))
			{
				CellSlot s = cells3[idx];
				Context u = context;

				LabelView l_dst = (LabelView)Engine.getResource(10, u);
				Engine.setText(new Label(s.spawn), l_dst);

				l_dst = (LabelView)Engine.getResource(11, u);
				Engine.setText(new Label(s.target), l_dst);

				Sprite w = (Sprite)Engine.getResource(12, u);
				Sprite w1 = (Sprite)Engine.getResource(14, u);
				Sprite w2 = (Sprite)Engine.getResource(15, u);
				Board l = Engine.globals.host.board;

				// Both entries are removed at index 0 because each removal shifts the list;
				// attached tells which of them are in list 12.
				if (w1.attached)
				{
					Engine.removeItem(w, 0);
				}
				if (w2.attached)
				{
					Engine.removeItem(w, 0);
				}

				Label l_ref = s.position;
				byte b = 0;
				// The first entry gets command 'c' only when phase is non-zero, the board is
				// playable and the slot is a primary match; otherwise its id stays 0 and it is not
				// inserted.
				if (l.phase != 0)
				{
					if (Engine.isPlayable(l) && Engine.isPrimaryMatch(l_ref, l))
					{
						b = 'c';
						Engine.signal();
					}

				}

				short mode = w1.commandId = b;
				b = 0;
				if (mode != 0)
				{
					b = 1;
					Engine.insertItem(w, w1, 0);
				}

				l_ref = s.position;
				mode = 0;
				// The second entry gets 'd' on a playable secondary match, else 'N' unless phase
				// is 2; phase 0 leaves it at 0.
				if (l.phase != 0)
				{
					if (Engine.isPlayable(l) && Engine.isSecondaryMatch(l_ref, l))
					{
						Engine.signal();
						mode = (byte)'d';
					}

					else if (l.phase != 2)
					{
						mode = (byte)'N';
					}

				}

				mode = w2.commandId = mode;
				if (mode != 0)
				{
					// goes after the first entry when that one was inserted
					Engine.insertItem(w, w2, b);
				}

				if (w.itemCount > 0)
				{
					// The first entry starts selected and the second starts unselected. slots[0]
					// is shown only when at least one entry exists.
					Engine.selectItem(0, false, w);

					w2 = Engine.getItem(0, w);
					Engine.setItemState(true, false, w2);
					if (w.itemCount > 1)
					{
						w1 = Engine.getItem(1, w);
						Engine.setItemState(false, false, w1);
					}

					Engine.refresh(w);
					Engine.setVisible(true, slots[0]);
				}

				else
				{
					Engine.setVisible(false, slots[0]);
				}

			}

		}

		return handled;
	}

	public int cellCount;

	public CellSlot[] cells3 = null;

	public final void render()
	{
		Context ctx = context;

		int cols = ((Integer)Engine.getResource(8, ctx)).intValue();
		// Cell i reads position, target, image and frame from resources 16+i, 19+i, 22+i and 25+i,
		// so cell 1 uses 17, 20, 23 and 26.
		cells3 = new CellSlot[cols];
		cellCount = (cols);

		Label shared = new Label();
		for (int i = 0; i < cellCount; i++)
		{
			Label position = (Label)Engine.getResource(16 + i, ctx);
			Label unusedA = shared;
			Label target = (Label)Engine.getResource(19 + i, ctx);
			Label image = (Label)Engine.getResource(22 + i, ctx);
			Label unusedB = shared;
			Frame frame = ((LabelView)Engine.getResource(25 + i, ctx)).frame;

			cells3[ i] = new CellSlot(position, unusedA, image, unusedB, target, frame );
		}
		Board l1 = Engine.globals.host.board;
		Vector l_list = l1.labels;
		int count2 = l1.labelCount;
		CellSlot [] cells2 = new CellSlot[cellCount];
		int i = 0;
		Label l;
		CellSlot m;
		// keep the slots in the order the board lists them
		for (int j = 0; j < count2; j++)
		{
			l = (Label)l_list.elementAt(j);
			// findSlot returns the slot matching board label l, or null; unmatched labels are
			// skipped, so i ends as the number of matched slots.
			m = Engine.findSlot(cells3, cellCount, l, this);
			if (m != null)
			{
				cells2[i++] = m;
			}
		}

		for (int k = 0; k < cellCount; k++)
		{
			l = cells3[k].position;

			m = Engine.findSlot(cells2, cellCount, l, this);
			if (m == null)
			{
				cells3[k] = null;
			}
		}

		cells3 = null;
		// After this the slots follow board order and cellCount counts only matches: three columns
		// with two matched labels gives cellCount 2.
		cells3 = cells2;  
		cellCount = i; 

		Sprite w = board;

		CellSlot[] cells3 = this.cells3;
		int count = cellCount;

		int numNew, numOld;

		numOld = w.itemCount;
		numNew = Math.max(count, numOld);
		LabelView l2ref = null;
		int numRemoved = 0;
		// Updates the frame of the first count items and trims extra items from the end: with 3
		// old items and count 1, indexes 2 and then 1 are removed.
		for (i = 0; i < numNew; i++)
		{
			if (i < count)
			{
				l2ref = (LabelView)Engine.getChild(0, Engine.getItem(i, w));
				Engine.setFrame(cells3[i].image, l2ref);
			}

			else
			{
				Engine.removeItem(w, numOld - numRemoved - 1);
				numRemoved++;
			}

		}

		w.itemCount = count;

		Sprite w2 = (Sprite)Engine.getResource(12, ctx);
		Sprite w_L =  (Sprite)Engine.getChild(0, w2);
		Sprite r1 = (Sprite)Engine.getChild(1, w2);
		Sprite r_L = (Sprite)Engine.getChild(0, r1);
		Sprite r_R = (Sprite)Engine.getChild(1, r1);
		short b = w2.width;

		short y = w2.height;
		int isDim_2 = y;
		short y1 = r1.height;
		w2.nextArrow = r_R;
		w2.prevArrow = r_L;
		w2.content = w_L;
		int count3 = w2.itemCount;
		short h_L = count3 > 0 ? Engine.getItem(0, w2).height : 0;
		int y2 = 0;
		// Rows sit h_L apart with no gap, since y2 is 0.
		if (count3 * h_L + (count3 - 1) * y2 > y)
		{
			// the list does not fit: cut it to whole rows above the arrows
			int rowStep = h_L + y2;
			// Height 100, arrow bar 20 and rows 25 give (100-20)/25*25 = 75 visible pixels, and
			// the arrow bar moves to y 80.
			isDim_2 = (y - y1) / rowStep * rowStep;
			Engine.setPosition(r1.x, (short)(y - y1), r1);
		}

		Engine.setSize((short)b, (short)isDim_2, w_L);

		int y3 = 0;
		for (i = 0; i < count3; i++)
		{
			Sprite w1 = Engine.getItem(i, w2);
			// Only visible items take a row, so hidden ones leave no gap.
			if (w1.visible)
			{
				Engine.setPosition((short)0, (short)y3, w1);
				Engine.addChild(w_L, (Component)w1);
				y3 += h_L + 0;
			}

		}

		Engine.refresh(w2);
		Engine.selectItem(0, false, w2);

		Sprite r2 = (Sprite)Engine.getChild(0, w);
		Component x = Engine.getItem(0, w);

		b = w.width;
		isDim_2 = w.height;
		short w_x = x.width;
		h_L = x.height;
		short t_x = x.y;

		// Centers one item in the carousel: width 120 and item width 80 give left 20, with the
		// arrows just outside at left minus arrow width and left plus 80.
		int left = (b - w_x) / 2;

		Sprite x_L = (Sprite)Engine.getChild(1, w);
		Sprite y_L = (Sprite)Engine.getChild(0, x_L);
		Sprite y_R = (Sprite)Engine.getChild(1, x_L);
		short a_w = y_L.width;

		// Centers the arrows vertically on the item row.
		int t_y = t_x + (h_L - y_L.height) / 2;

		w.nextArrow = y_R;
		w.prevArrow = y_L;
		Engine.setSize((short)b, (short)isDim_2, x_L);
		Engine.setPosition((short)0,  (short)0, x_L);

		Engine.setPosition((short)(left - a_w), (short)t_y, y_L);
		Engine.setPosition((short)(left + w_x), (short)t_y, y_R);
		Engine.setPosition((short)left, (short)0, r2);
		Engine.setSize((short)w_x, (short)h_L, r2);
		
		w.content = r2;
		int x3 = w.itemCount;
		int x2 = 0;
		for (i = 0; i < x3; i++)
		{
			Sprite w0 = Engine.getItem(i, w);
			Engine.addChild(r2, (Component)w0);
			Engine.setPosition((short)x2,  (short)t_x, w0);
			x2 += w_x;
			Component y_t = Engine.getChild(0, w0);
			// Labels with flag 3 are centered vertically within the row height.
			if (y_t instanceof LabelView && Engine.hasFlag(((LabelView)y_t).flags, (byte)3))
			{
				Component label = (LabelView)Engine.getChild(0, w0);
				Engine.setPosition(label.x, (short)((h_L - label.height) / 2), label);
			}

		}

		Engine.refresh(w);
		Engine.selectItem(0, false, w);

		// Focus goes to the action list if it has entries, otherwise to the carousel.
		if (w2.itemCount > 0)
		{
			target = w2;
		}
		else
		{
			target = w;
		}

		Engine.setFocus(target, Engine.globals.host);

		super.render();
	}

	public Sprite board;
	public boolean dirty;

	public final void activate()
	{
		super.activate();
		// board is fetched on the first activation and again after onCommand sets dirty.
		if (board == null || dirty)
		{
			board = (Sprite)Engine.getResource(1, context);
			dirty = false;
		}

	}


	public final void free()
	{
		// Clears every slot reference, then resets cells3 and cellCount before the parent frees.
		if (cells3 != null )
		{
			for (int i = 0; i < cellCount; i++)
			{
				cells3[i] = null;
			}
		}

		cells3 = null;
		cellCount = 0;
		super.free();
	}
}
