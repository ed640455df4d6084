import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 16. Quitting ends the MIDlet, so this runs in a JVM of its own.
 */
public class MoreGamesTest
{
  @Test
  public void job16MoreGamesHandsTheUrlToThePlatformThenQuits() throws Exception
  {
    final MazeGameCanvas game = Emulator.start();
    game.keyPressed(-2);
    game.keyPressed(-5);
    Emulator.waitFor("the URL", () -> Emulator.messages.toString().contains("http://games.example/go/more"));
    assertFalse(game.running);
    // The host has destroyed the MIDlet and shows its launcher.
    Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    assertEquals(1, Emulator.messages.size());
  }
}
