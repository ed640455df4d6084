import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 17. Quitting ends the MIDlet, so this runs in a JVM of its own.
 */
public class ExitTest
{
  @Test
  public void job17ExitAsksThenShowsMoreGamesThenQuits() throws Exception
  {
    final MazeGameCanvas game = Emulator.start();
    game.keyPressed(-1);
    game.keyPressed(-5);
    assertEquals(20, game.gameState);
    game.keyPressed(-7);
    assertEquals(2, game.gameState);
    game.keyPressed(-1);
    game.keyPressed(-5);
    game.keyPressed(-6);
    assertEquals(21, game.gameState);
    // The more games screen draws /xjoy.png in the middle.
    Emulator.waitFor("the more games picture", () -> Emulator.pixel(120, 160) == 0x3c3cc8);
    game.keyPressed(-6);
    Emulator.waitFor("the URL", () -> Emulator.messages.toString().contains("http://games.example/go/more"));
    assertFalse(game.running);
    // The host has destroyed the MIDlet and shows its launcher.
    Emulator.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
  }
}
