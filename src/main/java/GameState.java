/**
 * Builds a state whose parts depend on type, which is kept as kind: 1 gets an Animation, 2 a
 * SoundChannel, and any other non-zero type an Item. Type 0 is the root: it gets index 255, a new
 * SoundBank and an engine id, becomes the pending state in globals, and holds one child of type 3.
 */
public final class GameState
{
	public GameState(int type)
	{
		kind = (byte)type;
		switch (type)
		{
			case 0: 
			{
				children = (null);
				index = (255);
				store = new SoundBank();
				id = Engine.registerState(this);

				Engine.globals.pendingState = this;

				int cnt = 1;
				GameState[] tmp = new GameState[ cnt];
				for (int i = 0; i < tmp.length; i++)
				{
					tmp[i] = new GameState(3 );
				}

				children = tmp;

				} break;

			case 1: 
			{
				animation = new Animation();
			} break;

			case 2: 
			{
				sound = new SoundChannel();
			} break;

			default: 
			{
				cell = new Item();

			} break;

		}

		return;
	}

	public boolean flagged;
	public GameState[] children;
	public short index;
	public short id;
	public Item cell;
	public SoundChannel sound;
	public Animation animation;
	public SoundBank store;
	public byte kind;
	public boolean ready;
}
