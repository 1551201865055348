/**
 * Keeps one sound slot and one counter per engine channel.
 */
public final class SoundBank
{
	public SoundBank()
	{
		sounds = (new SoundChannel[Engine.channelCount]);
		counts = (new int[Engine.channelCount]);

	}

	public int size;

	public SoundChannel[] sounds;

	public int[] counts;
}
