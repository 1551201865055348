/*
 * Groups a media Player, initially null, with a new Sample and an empty name.
 */
import javax.microedition.media.Player;

public final class SoundChannel
{
  public SoundChannel()
  {
        super();
        sampler = new Sample();
        name = new String();

  }

 public Player player;
 public Sample sampler;
 public String name;
}
