/**
 * Draws a grid of 20 rows with 10 cells each. The grid constructor builds one child RowSprite per
 * row, each a strip of ten tiles with occupied flags. Rows are mode 1 and paint only their
 * occupied tiles inside the clip. A grid in mode 2 answers message 101 by filling tiles in order,
 * bottom row first, up to an interpolated count. The two constructors that take only a Context
 * load the sprite from it instead. The mode comes from the last constructor argument.
 */
public final class RowSprite extends Sprite
{
	/**
	 * This builds a grid of 20 rows with 10 cells each, and row t shows board row t+20. stamp adds a
	 * 6-pixel margin on each side. For example, cellSize 8 gives 80x160, or 92x172 with stamp.
	 */
	public RowSprite(Field m, Context u, boolean stamp, int t)
	{
		super(2);
		mode = (byte)t;
		rows = (new RowSprite[20]);

		grid = m;
		lastTick = 0;
		// Cell size in pixels comes from resource 0 of the context; each row reads the same value
		// into step.
		cellSize = ((Integer)Engine.getResource(0, u)).intValue();

		int rowwidth = 10 * cellSize;
		int padding = 0;
		if (stamp)
		{
			padding = 6;
		}

		for (t = 0; t < 20; t++)
		{
			// Each row is made in mode 1, which switches paint to drawing its own tiles.
			rows[t] = (new RowSprite(m.rows[t + 20], u, 1));
			Engine.addChild((Sprite)this, (Component)rows[t]);
			Engine.setPosition((short)padding,  (short)(padding + t * cellSize), rows[t]);
		}

		padding = 0;
		if (stamp)
		{
			padding = 12;
		}

		Engine.setSize( (short) (rowwidth + padding), (short) (cellSize * 20 + padding), this);
		dropping = true;
		Engine.attach(this);
	}

	public RowSprite(Context u, int t)
	{
		super(2);
		mode = (byte)t;

		Engine.loadSprite(u, -1, null, this);
	}

	public RowSprite(Context u, int height, int t)
	{
		super(2);
		mode = (byte)t;

		Engine.loadSprite(u, height, null, this);

		return;
	}

	 /**
	  * Builds one board row: ten tiles set to frame 0, all unoccupied, ten steps wide by one step
	  * high.
	  */
	 private RowSprite(BoardRow l, Context u, int type)
	{
		super(2);
		mode = (byte)type;
		tiles = (new Frame[ 10 ]);
		occupied = (new boolean[ 10 ]);

		this.tileset = u;
		boardRow = l;
		step = ((Integer)Engine.getResource(0, u)).intValue();

		for (type = 0; type < 10 ; type++)
		{
			tiles[type] = Engine.getFrame(u, (byte)0);
			occupied[type] = false;
		}

		Engine.setSize(  (short)(step * 10),  (short)(step), this);
		return;
	}

	public final void reset()
	{
		int i = 0;
		for (i = 0; i < 20; i++)
		{
			// Hands each row to addChild with a null parent and drops the reference; rows is
			// non-null only for a grid made by the first constructor.
			Engine.addChild((Sprite)null, (Component)rows[i]);
			rows[i] = null;
		}

		return;
	}

	public final void paint(Canvas p)
	{
		if (mode != 1)
		{
			super.paint(p);
			return;
		}
		short ax = x;
		short ay = y;
		int bx = x + width;
		int by = y + height;
		short px = Engine.clipX(p);
		short py = Engine.clipY(p);
		int px2 = px + p.clipWidth;
		int py2 = py + p.clipHeight;
		int x1 = (px > ax ? px :  ax);
		int y1 = (py > ay ? py :  ay);
		int x2 = (px2 < bx ? px2 :  bx);
		int y2 = (py2 < by ? py2 :  by);

		// Nothing is drawn unless the clip and this row's bounds intersect with positive width and
		// height.
		boolean overlaps = (short)(x2 - x1) > 0 &&  (short)(y2 - y1) > 0;
		if (!overlaps)
		{
			return;
		}

		short clipLeft = Engine.clipX(p);
		short clipW = p.clipWidth;
		short ox = x;
		short oy = y;

		// draw only the occupied cells that lie in the clip's columns
		for (int i = 0; i < 10 ; i++)
		{
			// A cell is drawn when any of its columns lies in the clip: with step 8, clip x 16 and
			// clip width 16, the cells starting at x 16 and x 24 qualify.
			if (occupied[i] && ox <= (short)(clipLeft + clipW - 1) && (short)(ox + step - 1) >= clipLeft)
			{
				Engine.drawFrame(0, p, ox, oy, step, step, false, false, tiles[i]);
			}

			ox += step;
		}

		return;
	}

	private void handleSpecial(int msg, boolean changed, Interpolator interp)
	{
		int i = 0;
		int j = 0;
		RowSprite rowsrc = null;
		switch (msg)
		{
			case 101: 
			{
				if (changed)
				{
					// fill cells up to the given count, bottom row first
					i = Engine.getValue(interp);
					// In the grid, step counts cells already filled; a lower target pulls it back,
					// so cell i is filled again.
					if (step > i)
					{
						step = i;
					}

					for (; step <= i; step++)
					{
						// Cell n lands in row 19 - n/10, column n%10, so cell 13 goes to row 18,
						// column 3. The loop leaves step one past i.
						j = 19 - step / 10;
						rowsrc = rows[j];
						rowsrc.tiles[ step % 10 ] = Engine.getFrame(rowsrc.tileset, (byte)7);
						rowsrc.occupied[ step % 10 ] = true;

						Engine.repaint((Component)rowsrc);
						Engine.setVisible(true, (Component)rows[j]);
					}

				} 
				else
				{
					// When not changed, the current fill count is written back as the
					// interpolator's fifth value.
					interp.values[4] = step;
				}

				return;
						 
			} 

		}

		super.apply(msg, changed, interp);
		return;

	}

	public final void apply(int msg, boolean changed, Interpolator interp)
	{
		// Only mode 2 takes the fill path; mode 2 messages other than 101 still reach the parent
		// apply.
		if (mode != 2)
		{
			super.apply(msg, changed, interp);
			return;
		}

		handleSpecial(msg, changed, interp);
	}

	public Tetromino piece;
	public int offset;
	public int step;
	public Frame[] tiles;
	public short columnWidth;
	public short rowHeight;
	public boolean marked;
	public Context tileset;
	public boolean locked;
	public Field grid;
	public boolean[] occupied;
	public int count;
	public int lastTick;
	public int cellSize;
	public byte mode;
	public boolean active;
	public boolean dropping;
	public BoardRow boardRow;
	public RowSprite[] rows;
	public Renderer[] sprites;
}
