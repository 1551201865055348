/**
 * Takes the root state's first child as initial, registers itself, then loads current from
 * resource 0 of context 3.
 */
public final class StateHolder
{

	public GameState current;
	public int depth;
	public GameState[] states = new GameState[1];
	public GameState initial;

	public StateHolder()
	{

		initial = (GameState)(Engine.rootState().children[0]);
		Engine.registerHolder(this);

		if (current == null)
		{
			current = (GameState)Engine.getResource(0, Engine.loadContext((byte)3, false, Engine.globals.host));
		}

		return;
	}
}
