import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone runtime starts. It creates the one canvas, which runs the whole game on its
 * own thread, and ends it when the game quits.
 */
public class GameMIDlet extends MIDlet
{
  public static GameMIDlet instance;
  public static Display display;
  public static MazeGameCanvas canvas;

  public GameMIDlet()
  {
    instance = this;
  }

  protected void startApp()
  {
    // startApp runs again after pauseApp, when the canvas and its thread already exist.
    if (canvas != null) {
      return;
    }
    display = Display.getDisplay(this);
    canvas = new MazeGameCanvas();
    // State 0 shows the logos, which lead to the title and then the main menu.
    canvas.gameState = 0;
    display.setCurrent(canvas);
    canvas.start();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    if (canvas != null) {
      canvas.running = false;
    }
  }

  public void quit()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}
