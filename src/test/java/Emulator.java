import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.app.ui.Message;

/**
 * Starts GameMIDlet once per JVM in MicroEmulator's headless host, and waits on the game thread
 * with bounded polls.
 */
public final class Emulator
{
  /** The game states seen while the MIDlet started, in order. */
  public static final List<Byte> startStates = new ArrayList<Byte>();
  /** What the host has told the user, such as the URLs handed to platformRequest. */
  public static final List<String> messages = new Vector<String>();
  public static MazeGameCanvas canvas;

  public static synchronized MazeGameCanvas start() throws Exception
  {
    if (canvas == null) {
      System.setProperty("java.awt.headless", "true");
      Message.addListener((level, title, text, throwable) -> messages.add(text));
      org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
      long end = System.currentTimeMillis() + 30000;
      while (System.currentTimeMillis() < end) {
        MazeGameCanvas current = GameMIDlet.canvas;
        if (current != null) {
          byte state = current.gameState;
          if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state) {
            startStates.add(state);
          }
          if (state == 2) {
            canvas = current;
            break;
          }
        }
        Thread.sleep(2);
      }
      if (canvas == null) {
        fail("the main menu never came; states seen: " + startStates);
      }
    }
    return canvas;
  }

  public static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out waiting for " + what + " in state " + canvas.gameState);
      }
      Thread.sleep(2);
    }
  }

  /** Waits until the game thread has run the given number of frames. */
  public static void frames(final int count) throws Exception
  {
    canvas.keyIdleTicks = 0;
    waitFor(count + " frames", () -> canvas.keyIdleTicks >= count);
  }

  /** Presses a key, holds it until the game reaches the condition, then releases it. */
  public static void tap(int key, String what, Callable<Boolean> condition) throws Exception
  {
    canvas.keyPressed(key);
    waitFor(what, condition);
    canvas.keyReleased(key);
  }

  /** The colour the game has drawn at a point of its 240 x 320 buffer. */
  public static int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    canvas.bufferImage.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }

  public static void waitState(final int state) throws Exception
  {
    waitFor("state " + state + " (now " + canvas.gameState + ")", () -> canvas.gameState == state);
  }
}
