/**
 * The music channel: the SoundChannel whose player plays the current track.
 */
public final class Channel {
	public SoundChannel track;
}
