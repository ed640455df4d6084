/*
 * Keeps a single MIDI Player for the game's music, reached through getInstance, which creates the
 * instance on first use. load must come first: setVolume and setEnabled return at once while no
 * player exists, and a failed load leaves the player null, so later calls do nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's one music player: it plays a MIDI resource from the jar.
 */
public final class MusicPlayer
{
  private static MusicPlayer instance = null;
  public Player player = null;

  public static MusicPlayer getInstance()
  {
    if (instance == null) {
      instance = new MusicPlayer();
    }
    return instance;
  }

  /**
   * Replaces the current tune. A loop count of -1 repeats it for ever.
   */
  public void load(String path, int loopCount)
  {
    // The old tune is closed before the new one is made, so the shared instance never holds two
    // players at once.
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }
    try
    {
      this.player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
      this.player.realize();
      this.player.setLoopCount(loopCount);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  public void setVolume(int level)
  {
    if (this.player == null) {
      return;
    }
    VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
    if (volume != null) {
      volume.setLevel(level);
    }
  }

  public void setEnabled(boolean on)
  {
    if (this.player == null) {
      return;
    }
    try
    {
      // Stopping only halts playback and leaves the player loaded, so a later start resumes it.
      if (on) {
        this.player.start();
      } else {
        this.player.stop();
      }
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }
}
