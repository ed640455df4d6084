/*
 * Runs a tile-based platform game on a fixed 240x320 off-screen image. The constructor loads
 * images and starting state, and start() launches a thread whose loop calls tick, then repaint,
 * then serviceRepaints. tick dispatches on gameState to one screen method, which draws into
 * bufferImage; paint only copies that image to the display. keyPressed and keyReleased run on the
 * UI thread: they store key codes and OR-ed key flags that the screen methods poll and reset, and
 * they switch gameState directly for menus and confirm dialogs. startLevel builds each level from
 * a 24x32 byte map and a byte-coded script, gameScreen updates the camera, player physics with
 * swept tile collision, enemies and pickups every frame, and high scores are kept sorted as five
 * "name&score" records in a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MazeGameCanvas extends Canvas
  implements Runnable, CommandListener
{
  /**
   * Shared by loadScript and loadMap for the current level's resource. loadMap sets it back to
   * null after closing it, while loadScript leaves the closed stream in place.
   */
  public InputStream resourceStream = null;
  /**
   * Index 0 to 3, chosen per level by startLevel. It selects an RGB triple in themeColors and the
   * brick cell that drawBackground uses for the backdrop pattern.
   */
  public byte theme;
  // 每个主题三个分量的背景色
  public int[] themeColors = { 155, 224, 158, 166, 215, 255, 201, 181, 225, 155, 224, 212 };
  /**
   * Set true by startLevel and cleared by drawTiles when the exit door animation reaches its last
   * frame.
   */
  public boolean doorClosed;
  public Random random = new Random();
  public boolean gameCompleted;
  /**
   * Exit door animation counter. startLevel sets it to 0, and drawTiles raises it by one per drawn
   * frame while the player is in the exit state, stopping at 9.
   */
  public int doorFrame;
  /**
   * Key flags that keyPressed fills with |= and that the screens read and then reset to 0. Each
   * screen watches only its own flag: menuKey for menus, moveKey for play, scrollKey for text
   * pages.
   */
  public byte menuKey;
  public byte moveKey;
  public byte actionKey;
  public byte scrollKey;
  public byte directionKey;
  public byte selectKey;
  public byte level;
  public byte levelCount;
  /**
   * Raw code of the last key pressed outside the main and pause menus. keyReleased clears it, and
   * screens clear it once they have acted on it.
   */
  public int pressedKey;
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font defaultFont = Font.getDefaultFont();
  public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  /**
   * run keeps looping only while this field still refers to the running thread and running is
   * true.
   */
  public Thread thread;
  /**
   * Target frame length in milliseconds. run sleeps whatever part of it the frame did not use.
   */
  public int frameDelay = 50;
  public int cameraX;
  public int cameraY;
  /**
   * The 24x32 map of 12 px tiles is 288x384 px, larger than the 240x320 screen, so the camera can
   * scroll up to 48 px sideways and 64 px down.
   */
  public int mapCols = 24;
  public int mapRows = 32;
  /**
   * Size of bgPattern. At 12 px per cell it covers 192x216 px of the screen. updateBonus also uses
   * these values to bound its random offsets.
   */
  public int patternCols = 16;
  public int patternRows = 18;
  public int tileWidth = 12;
  public int tileHeight = 12;
  /**
   * Items, monsters and the bonus use 24x24 cells, which span 2x2 map tiles.
   */
  public int itemWidth = 24;
  public int itemHeight = 24;
  /**
   * Derived from the values above when the object is built, so changing mapCols or tileWidth after
   * construction does not update these sizes.
   */
  public int mapWidth = this.mapCols * this.tileWidth;
  public int mapHeight = this.mapRows * this.tileHeight;
  /**
   * Indexed [row][col]. In the shown code, 1 to 4 are solid ground drawn from brick cells 0 to 3
   * and 6 is the door. 25, 27, 29 and 31 are top-left cells of 2x2 items whose diagonal partners
   * are 34, 36, 38 and 40 (code plus 9). 45 is an extra life, 47 a star, 23 the exit trigger, and
   * 85/86 the bonus pair.
   */
  public byte[][] tiles = new byte[this.mapRows][this.mapCols];
  // 背景砖块图案
  public boolean[][] bgPattern = {
    { false, true, true, false, false, false, false, false, false, false, false, true, true, true, false, false },
    { true, true, true, true, false, false, false, false, false, false, false, true, true, true, true, false },
    { false, true, true, true, false, false, false, false, false, false, true, true, true, true, false, false },
    { false, false, true, true, false, false, false, false, false, false, false, false, true, true, true, false },
    { false, false, false, true, false, false, false, false, false, false, false, true, true, true, true, true },
    { false, false, false, false, false, true, true, true, true, true, true, true, true, true, true, false },
    { false, false, false, false, false, false, false, true, true, true, false, false, true, true, true, true },
    { false, false, false, false, false, false, true, true, true, true, false, false, false, true, true, false },
    { false, false, true, true, true, true, true, true, false, false, false, false, false, false, false, false },
    { false, true, true, true, true, true, true, true, false, false, false, false, false, false, false, false },
    { false, false, false, true, true, true, true, true, true, false, false, false, false, false, false, false },
    { false, true, true, true, true, true, true, true, true, true, false, false, false, false, false, false },
    { false, false, false, true, true, true, true, true, true, true, true, true, false, false, false, false },
    { false, false, false, false, true, true, true, true, true, true, true, true, true, true, true, false },
    { false, false, false, false, false, false, false, false, true, true, true, true, true, true, true, false },
    { false, false, false, false, false, false, false, false, false, true, true, true, true, true, true, true },
    { false, false, false, false, false, false, false, false, false, false, false, false, true, true, true, false },
    { false, false, false, false, false, false, false, false, false, false, false, false, true, true, false, false }
  };
  /**
   * Counts frames spent in the hurt state, up to 10.
   */
  public byte hurtFrames;
  /**
   * Counts the frames of post-hit blinking, up to 25.
   */
  public byte blinkFrames;
  /**
   * Counts frames of the teleport bob. The jump to the partner portal happens at 12.
   */
  public byte teleportFrames;
  /**
   * Only drawing uses playerVisible. vulnerable decides whether checkEnemyHits runs. hit stays
   * true from a hit until blinking ends, so one contact costs one life.
   */
  public boolean playerVisible;
  public boolean blinking;
  public boolean hit;
  public boolean vulnerable;
  public boolean canJump = true;
  /**
   * Column in the playerImage strip. Drawing offsets the image left by frame x 24, and a
   * left-facing draw also moves it up 24 px to show the second row. For example, frame 3 facing
   * left is drawn at (x - 72, y - 24).
   */
  public byte playerFrame = 1;
  /**
   * Holds one of the state constants below: ground 1, air 2, exit 4, hurt 5, dead 6 or teleport 8.
   */
  public byte playerState;
  public byte stateGround = 1;
  public byte stateAir = 2;
  public byte stateExit = 4;
  public byte stateHurt = 5;
  public byte stateDead = 6;
  public byte stateTeleport = 8;
  /**
   * World pixel position of the top-left of the player's 24x24 box.
   */
  public int playerX;
  public int playerY;
  public int playerWidth = 24;
  public int playerHeight = 24;
  public int lives;
  /**
   * Pixels per frame, with negative meaning upward. A jump starts at jumpSpeed -12, and gravity
   * caps falling at maxFallSpeed 7.
   */
  public int velocityY;
  public int velocityX = 0;
  public int jumpSpeed = -12;
  public int maxFallSpeed = 7;
  /**
   * Walking speeds chosen by updatePlayer from the ground tile under the player: tile 3 gives 5,
   * tile 1 gives 9 and tile 4 gives 14 px per frame.
   */
  public int walkSpeed = 9;
  public int slowSpeed = 5;
  public int fastSpeed = 14;
  /**
   * loadMap sets starTotal by counting the star tiles (47). collectItems opens the exit only when
   * starsCollected has reached it.
   */
  public int starTotal = 0;
  public int starsCollected = 0;
  public boolean facingRight = true;
  public boolean walking = false;
  /**
   * Patrol monster that moves between pathNodes along route. segmentDone asks for the next segment
   * to be loaded, and routeForward gives the direction of travel along the route.
   */
  public boolean pathMonsterActive;
  public int pathMonsterX;
  public int pathMonsterY;
  public int pathTargetX;
  public int pathTargetY;
  public int pathSpeedX;
  public int pathSpeedY;
  /**
   * Number of segments in the route. route holds routeLength + 1 zero-based node indexes, and the
   * two direction arrays hold one code per segment.
   */
  public byte routeLength;
  public byte nodeCount;
  public byte nodeLoadIndex;
  public byte routeLoadIndex;
  public byte directionLoadIndex;
  public byte[] route;
  public byte[][] pathNodes;
  public byte fromNode;
  public byte toNode;
  public byte routePosition;
  public boolean segmentDone;
  public boolean pathMonsterFacingRight;
  public boolean pathMonsterAnim;
  public boolean routeForward;
  public byte pathDirection;
  public byte[] forwardDirections;
  public byte[] backwardDirections;
  /**
   * Ground walkers. Each one paces between walkerMinX and walkerMaxX on a fixed row, and all of
   * them share walkerFrame.
   */
  public byte walkerCount;
  public byte walkerLoadIndex;
  public byte[] walkerStartCol;
  public byte[] walkerRow;
  public byte[] walkerEndCol;
  public int[] walkerX;
  public int[] walkerY;
  public int[] walkerMinX;
  public int[] walkerMaxX;
  /**
   * Walkers move 2 px per frame.
   */
  public byte walkerSpeed = 2;
  public boolean[] walkerMovingRight;
  public byte walkerFrame;
  /**
   * Floating leaves. Each leaf moves sideways between leafStartX and leafEndX while bobbing
   * between leafTopY and leafBottomY.
   */
  public byte leafCount;
  public byte leafLoadIndex;
  public byte[] leafStartCol;
  public byte[] leafRow;
  public byte[] leafEndCol;
  public int[] leafX;
  public int[] leafStartX;
  public int[] leafEndX;
  public int[] leafY;
  public int[] leafTopY;
  public int[] leafBottomY;
  /**
   * With leafDrop 12, a leaf falls 2 px per frame for 6 frames and then rises 6 px per frame for 2
   * frames. It also drifts 4 px per frame sideways.
   */
  public byte leafSpeed = 4;
  public byte leafRiseSpeed = 6;
  public byte leafFallSpeed = 2;
  public byte leafDrop = 12;
  public byte leafWidth = 13;
  public byte leafHeight = 14;
  public boolean[] leafMovingRight;
  public boolean[] leafRising;
  public boolean[] leafForward;
  public byte[] leafFrame;
  public byte[] leafState;
  /**
   * Pixel position of the door tile (6), recorded by loadMap. The exit state snaps the player to
   * it.
   */
  public int doorX;
  public int doorY;
  /**
   * portals[0][i] is the column and portals[1][i] the row of portal i. Portals work in pairs: an
   * even index leads to the next portal and an odd index to the previous one.
   */
  public int portalCount;
  public int portalFrame;
  public byte[][] portals;
  public byte portalLoadIndex;
  /**
   * Top-left corner and cell size of the HUD icons in hudImage.
   */
  public int hudX = 3;
  public int hudY = 1;
  public int hudIconWidth = 14;
  public int hudIconHeight = 15;
  /**
   * Screen selector used by tick: 0 logo, 1 play, 2 main menu, 3 pause, 5 level intro, 6 help, 7
   * title, 9 ranking, 10 sound, 12 score, 14 join-ranking prompt, 15 name form, 16 all levels
   * done, 17/18 confirm, 20/21 exit screens, 22 about.
   */
  public byte gameState;
  /**
   * The screen that help, about, ranking and sound return to. mainMenu sets it to 2 and pauseMenu
   * sets it to 3 on every frame they draw.
   */
  public byte previousState;
  /**
   * Win banner state. drawWin slides winY down by winSpeed per frame until it reaches winTargetY,
   * which centres the image vertically.
   */
  public boolean levelWon;
  public int winX;
  public int winY;
  public int winTargetY;
  public int winSpeed;
  /**
   * Lose banner state, animated the same way by drawLose.
   */
  public boolean gameLost;
  public int loseX;
  public int loseY;
  public int loseTargetY;
  public int loseSpeed;
  public Image logoImage1;
  public Image logoImage2;
  public Image titleImage;
  public Image titleFrame1;
  public Image titleFrame2;
  public Image titleFrame3;
  /**
   * Every screen draws into this 240x320 image, and paint only copies it to the display.
   */
  public Image bufferImage;
  public Image playerImage;
  public Image doorImage;
  public Image cloudImage;
  public Image portalImage;
  public Image brickImage;
  public Image itemImage;
  public Image menuBackground;
  public Image leafImage;
  public Image monsterImage;
  public Image hudImage;
  public Image winImage;
  public Image loseImage;
  public Graphics bufferGraphics;
  /**
   * Shared by the main menu (0 to 6) and the pause menu (0 to 3). Transitions reset it to 0.
   */
  public int menuIndex = 0;
  /**
   * The order here matches the menuIndex cases in keyPressed for state 2.
   */
  public String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u97f3\u6548\u5f00\u5173",
    "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u6392\u884c", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
  public String[] pauseMenuItems = { "\u8fd4\u56de\u6e38\u620f", "\u97f3\u6548\u5f00\u5173", "\u6e38\u620f\u5e2e\u52a9",
    "\u56de\u4e3b\u83dc\u5355" };
  public int titleFrame1X;
  public int titleFrame1Y;
  public int titleFrame2X;
  public int titleFrame2Y;
  public int titleFrame3X;
  public int titleFrame3Y;
  /**
   * Selects which of the three title overlays is drawn. titleScreen advances it every 3 ticks.
   */
  public byte titleFrameIndex;
  public byte titleFrameTicks;
  /**
   * The bonus item appears randomly on screen. bonusBlink alternates on each drawn frame, so the
   * bonus shows every other frame.
   */
  public boolean bonusVisible;
  /**
   * run counts this from 0 and resets it on the loop after it reaches 100. titleScreen therefore
   * sees 100 once every 101 loops and treats that as a key press.
   */
  private int idleTicks = 0;
  public boolean bonusBlink;
  /**
   * A bonus stays for 50 frames once shown. While hidden, a placement is tried every 20 frames.
   */
  public int bonusLifetime = 50;
  public int bonusDelay = 20;
  public byte bonusTimer;
  public int bonusOffsetCol;
  public int bonusOffsetRow;
  public int bonusCol;
  public int bonusRow;
  public int bonusX;
  public int bonusY;
  /**
   * openRecordStore and closeRecordStore open and close it around each use.
   */
  public RecordStore recordStore = null;
  public String recordStoreName = "60rs";
  /**
   * Five placeholder records, each with name "*" and score 0, added when the store holds fewer
   * than recordCount records.
   */
  public String[] defaultRecords = { "*&0", "*&0", "*&0", "*&0", "*&0" };
  public byte recordCount = 5;
  public Form nameForm = null;
  public TextField nameField = null;
  public Command okCommand = null;
  public boolean nameFormShown;
  /**
   * Traps are two tiles wide and switch between active and inactive on a frame timer. Only active
   * traps hurt.
   */
  public byte trapCount;
  public byte trapLoadIndex;
  /**
   * Range of the random starting timer for each trap.
   */
  public byte trapTimerRange = 30;
  public byte[][] trapPositions;
  public int[] trapTimers;
  public boolean[] trapActive;
  /**
   * The trap hit box covers only the lower part of its tile row: 12 - 6 = 6 px high and 24 px
   * wide, starting 6 px below the row top.
   */
  public int trapYOffset = 6;
  public int trapX;
  public int trapY;
  public int trapWidth = this.tileWidth * 2;
  public int trapHeight = this.tileHeight - this.trapYOffset;
  /**
   * Background cloud that bounces inside the screen. Its size is read from cloudImage in
   * resetGame.
   */
  public int cloudX;
  public int cloudY;
  public int cloudWidth = 48;
  public int cloudHeight = 24;
  public byte cloudSpeedX = 2;
  public byte cloudSpeedY = 1;
  public boolean cloudMovingDown;
  public boolean cloudMovingRight;
  /**
   * score grows during play. scoreScreen recomputes totalScore as items x 20 + lives x 100 +
   * bonuses x 50.
   */
  public int score;
  public int totalScore;
  public int itemPoints = 20;
  public int bonusPoints = 50;
  public int lifePoints = 100;
  public int itemCount = 0;
  public int bonusCount = 0;
  public String scoreLine;
  public int scoreTicks;
  /**
   * Lines of the current help or about text, built by wrapText.
   */
  public Vector textLines = null;
  public String textContent = null;
  public byte textLineCount;
  public int textScroll = 0;
  /**
   * Shared music player, created when sound is on at reset or when sound is switched on.
   */
  private static MusicPlayer music = null;
  public boolean running = true;
  /**
   * Static, so the sound setting is shared by all instances and outlives resets of the canvas.
   */
  public static boolean soundOn = true;
  /**
   * Tick counters for the level intro and the all-levels-complete screens.
   */
  public int levelIntroTicks = 0;
  public byte congratsTicks = 0;
  public String[] soundLabels = { "[\u97f3\u6548\uff1a\u5f00]", "[\u97f3\u6548\uff1a\u5173]" };
  /**
   * Current choice on the join-ranking prompt, where true highlights the first option. startLevel
   * sets it to true.
   */
  public boolean joinRanking;
  /**
   * gravityTicks paces gravity in handleInput, which adds one to velocityY on each frame it runs.
   */
  public byte gravityTicks = 0;
  public byte fallAcceleration = 2;
  /**
   * onPortal stays true while the player still overlaps a portal after teleporting, so arriving on
   * the partner does not teleport straight back.
   */
  public boolean onPortal = false;
  public int portalIndex = -1;
  /**
   * Frame counters for the win and lose banners. After 30 frames the game moves to the score
   * screen.
   */
  public int winTicks = 0;
  public int loseTicks;
  /**
   * Counts loops since the last key press. Past 200, run performs one extra tick in that loop.
   */
  public int keyIdleTicks = 0;
  private static Image exitLogo = null;

  /**
   * Starts on the main menu (state 2). loadImages must run before resetGame, because resetGame
   * reads the sizes of winImage, loseImage and cloudImage. The thread is created here but only
   * runs after start().
   */
  public MazeGameCanvas()
  {
    setFullScreenMode(true);
    this.bufferImage = Image.createImage(240, 320);
    this.bufferGraphics = this.bufferImage.getGraphics();
    this.gameState = 2;
    loadImages();
    resetGame();
    this.thread = new Thread(this);
  }

  // 按宽度折行，优先在 breakChars 中的字符处断开
  private static Vector wrapText(String text, Font font, int maxWidth, String breakChars)
  {
    // Each pass of the loop cuts one line off the front of rest. When a newline comes after the
    // first character and the text before it fits, the line ends there. Otherwise the longest
    // prefix that fits maxWidth is searched for, and then moved back to the last break character.
    // Any exception ends the loop and the lines gathered so far are returned.
    Vector lines = new Vector();
    String rest = text;
    // The search for a fitting prefix starts from the previous line's length, so lines of similar
    // width need few measurements.
    int lastLength = 1;
    try
    {
      while (!rest.equals("")) {
        int end;
        // A newline found at index 0 keeps end at 0. That adds an empty line, and the newline is
        // dropped at the bottom of the loop.
        if ((end = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, end - 1)) >= maxWidth) {
          end = -1;
        }
        search: {
          if (end == -1) {
            // When the remaining text is shorter than the previous line, all of it is taken as the
            // last line without being measured.
            if (lastLength > rest.length()) {
              end = rest.length();
            } else {
              end = lastLength;
              // Walks down one character at a time when the guess overflows, otherwise up.
              int step = font.stringWidth(rest.substring(0, end)) > maxWidth ? -1 : 1;
              if (end < rest.length()) {
                // Stops at the longest prefix that fits and whose next character would overflow,
                // or at the end of rest. For example, with 10 px characters and maxWidth 50, a
                // start at 1 steps to 5 and stops, because 60 px would overflow.
                while ((font.stringWidth(rest.substring(0, end)) > maxWidth
                    || font.stringWidth(rest.substring(0, end + 1)) <= maxWidth)
                    && (end += step) != rest.length()) {}
              }
            }
            if (!breakChars.equals("")) {
              int fitted = end;
              if (end < rest.length()) {
                do {
                  // Tests the character just before end, so the break character stays on this
                  // line. For "ab cdef" with a fitted end of 4, end backs up to 3 and the line is
                  // "ab ".
                  if (breakChars.indexOf(rest.substring(end - 1, end)) != -1) {
                    break search;
                  }
                } while (--end != 0);
                // No break character was found in the fitted part, so the line is cut mid-word at
                // the fitted length.
                end = fitted;
              }
            }
          }
        }
        lastLength = end;
        lines.addElement(rest.substring(0, end));
        if (end == rest.length()) {
          rest = "";
          continue;
        }
        // A newline at the start of the remainder has already ended this line, so it is dropped
        // rather than starting a new one.
        if ((rest = rest.substring(end)).substring(0, 1).equals("\n")) {
          rest = rest.substring(1);
        }
      }
      return lines;
    } catch (Exception e) {
    }
    return lines;
  }

  /**
   * Encodes value with writeUTF (a 2-byte length, then the characters), which is what readRecord's
   * readUTF expects. Errors are printed and no record is added.
   */
  private void addRecord(String value)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(value);
      byte[] data = bytes.toByteArray();
      this.recordStore.addRecord(data, 0, data.length);
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads records 1 to 5, adds the new entry as a sixth, sorts all six by score from high to low,
   * and writes the top five back to ids 1 to 5, so the lowest score drops out. The store must
   * already be open and hold five records.
   */
  private void insertScore(String entry)
  {
    System.out.println(entry);
    String[][] records = new String[6][2];
    int[] scores = new int[6];
    for (byte i = 0; i < 5; i++) {
      records[i] = readRecord(i + 1);
    }
    records[5] = splitRecord(entry);
    for (byte i = 0; i < 6; i++) {
      // A score that is not a number makes parseInt throw NumberFormatException, which leaves this
      // method without writing anything.
      scores[i] = Integer.parseInt(records[i][1]);
    }
    // 按分数从高到低排序
    for (byte i = 0; i < 6; i++) {
      // The score and record arrays are swapped together, so names stay with their scores. Trace
      // for scores 30, 10, 20: after i=0 the array is 10, 30, 20; after i=1 it is 30, 10, 20;
      // after i=2 it is 30, 20, 10.
      for (byte j = 0; j < 6; j++) {
        if (scores[i] > scores[j]) {
          int swapScore = scores[i];
          scores[i] = scores[j];
          scores[j] = swapScore;
          String[] swapRecord = records[i];
          records[i] = records[j];
          records[j] = swapRecord;
        }
      }
    }
    String[] joined = new String[6];
    for (byte i = 0; i < 6; i++) {
      // Rebuilds the "name&score" form that readRecord and splitRecord parse.
      joined[i] = records[i][0] + "&" + records[i][1];
      System.out.println(joined[i]);
    }
    // Only the first five are written. The sixth, lowest entry is discarded.
    for (byte i = 0; i < 5; i++) {
      setRecord(i + 1, joined[i]);
    }
  }

  /**
   * Overwrites an existing record id in place. That id must exist, and openRecordStore creates ids
   * 1 to 5.
   */
  private void setRecord(int recordId, String value)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeUTF(value);
      byte[] data = bytes.toByteArray();
      this.recordStore.setRecord(recordId, data, 0, data.length);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses totalScore, which scoreScreen computed last.
   */
  private void submitScore(String name)
  {
    insertScore(name + "&" + this.totalScore);
  }

  /**
   * When the record count cannot be read, this returns true, so openRecordStore does not add the
   * placeholder records.
   */
  private boolean hasAllRecords()
  {
    try
    {
      if (this.recordStore.getNumRecords() >= this.recordCount) {
        return true;
      }
      return false;
    } catch (RecordStoreException e) {
      e.printStackTrace();
      return true;
    }
  }

  // 记录格式为 "姓名&分数"
  private static String[] splitRecord(String record)
  {
    // Splits at the last '&', so a name may contain one, since a score never does. A record
    // without '&' makes substring throw, and a null record throws as well.
    String[] parts = new String[2];
    int separator = record.lastIndexOf("&");
    parts[0] = record.substring(0, separator);
    parts[1] = record.substring(separator + 1);
    return parts;
  }

  /**
   * On any store or decoding error the exception is printed and value stays null before it reaches
   * splitRecord.
   */
  private String[] readRecord(int recordId)
  {
    String value = null;
    try
    {
      byte[] data = this.recordStore.getRecord(recordId);
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      value = in.readUTF();
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (InvalidRecordIDException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return splitRecord(value);
  }

  private void closeRecordStore()
  {
    try
    {
      this.recordStore.closeRecordStore();
    } catch (RecordStoreNotOpenException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Opens the store and creates it if needed. Placeholders are added only when fewer than
   * recordCount records exist, and a new store gives them ids 1 to 5, which the ranking code reads
   * by id.
   */
  private void openRecordStore()
  {
    try
    {
      this.recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
      if (hasAllRecords()) {
        for (byte i = 0; i < this.recordCount; i++) {
          readRecord(i + 1);
        }
        return;
      }
      for (byte i = 0; i < this.recordCount; i++) {
        addRecord(this.defaultRecords[i]);
      }
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }
  }

  /**
   * Resets level, level count, lives and the completion flag, and drops the logo and title images.
   * It centres the win and lose banners from their image sizes, so a 200x100 win image gives winX
   * 20 and winTargetY 110. When sound is on it loads the title music.
   */
  private void resetGame()
  {
    this.level = 1;
    this.levelCount = 15;
    this.lives = 3;
    this.gameCompleted = false;
    this.logoImage1 = null;
    this.logoImage2 = null;
    this.titleImage = null;
    this.pathSpeedY = 4;
    this.pathSpeedX = 4;
    this.levelWon = false;
    this.winX = (240 - this.winImage.getWidth()) / 2;
    this.winY = 0;
    this.winSpeed = 4;
    this.winTargetY = (320 - this.winImage.getHeight()) / 2;
    this.gameLost = false;
    this.loseX = (240 - this.loseImage.getWidth()) / 2;
    this.loseY = 0;
    this.loseSpeed = 4;
    this.loseTargetY = (320 - this.loseImage.getHeight()) / 2;
    this.cloudWidth = this.cloudImage.getWidth();
    this.cloudHeight = this.cloudImage.getHeight();
    if (soundOn) {
      music = MusicPlayer.getInstance();
      music.load("/music/title.mid", -1);
      music.setVolume(100);
      music.setEnabled(soundOn);
    }
  }

  /**
   * Advances each trap's timer as well as drawing it, so traps only change while play frames are
   * drawn. A trap flips between active and inactive every 20 frames.
   */
  private void drawTraps()
  {
    for (int i = 0; i < this.trapCount; i++) {
      this.trapTimers[i]++;
      if (this.trapTimers[i] >= 20) {
        this.trapTimers[i] = 0;
        this.trapActive[i] = !this.trapActive[i];
      }
      // Each trap covers its tile and the tile to its right. Both halves show the same brick cell,
      // 4 when active and 5 when not.
      this.trapX = this.trapPositions[i][0] * this.tileWidth;
      this.trapY = this.trapPositions[i][1] * this.tileHeight;
      if (this.trapActive[i]) {
        // brickImage is a strip of 12 px cells. Clipping to one tile and drawing the strip shifted
        // left by cell x 12 shows that cell. A trap at column 5 and row 10 with the camera at 0
        // clips to (60, 120) and draws the strip at x 12, which shows cell 4.
        this.bufferGraphics.setClip(this.trapX - this.cameraX, this.trapY - this.cameraY, this.tileWidth, this.tileHeight);
        this.bufferGraphics.drawImage(this.brickImage, this.trapX - this.cameraX - this.tileWidth * 4, this.trapY - this.cameraY, 0);
        this.bufferGraphics.setClip(this.trapX + this.tileWidth - this.cameraX, this.trapY - this.cameraY, this.tileWidth, this.tileHeight);
        this.bufferGraphics.drawImage(this.brickImage, this.trapX + this.tileWidth - this.tileWidth * 4 - this.cameraX, this.trapY - this.cameraY, 0);
      } else {
        this.bufferGraphics.setClip(this.trapX - this.cameraX, this.trapY - this.cameraY, this.tileWidth, this.tileHeight);
        this.bufferGraphics.drawImage(this.brickImage, this.trapX - this.tileWidth * 5 - this.cameraX, this.trapY - this.cameraY, 0);
        this.bufferGraphics.setClip(this.trapX + this.tileWidth - this.cameraX, this.trapY - this.cameraY, this.tileWidth, this.tileHeight);
        this.bufferGraphics.drawImage(this.brickImage, this.trapX + this.tileWidth - this.tileWidth * 5 - this.cameraX, this.trapY - this.cameraY, 0);
      }
    }
  }

  /**
   * Fills the theme colour, moves and draws the cloud, and then draws bgPattern at fixed screen
   * positions with no camera offset, so the backdrop does not scroll.
   */
  private void drawBackground()
  {
    this.bufferGraphics.setColor(this.themeColors[this.theme * 3], this.themeColors[this.theme * 3 + 1], this.themeColors[this.theme * 3 + 2]);
    this.bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
    drawCloud();
    for (int row = 0; row < this.patternRows; row++) {
      for (int col = 0; col < this.patternCols; col++) {
        if (this.bgPattern[row][col]) {
          this.bufferGraphics.setClip(col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight);
          // Shows brick cell 6 + theme. For theme 1, the strip is drawn 7 cells left of the
          // clipped tile.
          this.bufferGraphics.drawImage(this.brickImage, (col - 6 - this.theme) * this.tileWidth, row * this.tileHeight, 0);
        }
      }
    }
  }

  private void drawMenuBackground()
  {
    // The tile count comes from the image size, but each tile is placed 16 px apart. For a 16x16
    // image this draws 16 columns by 21 rows, enough to cover 240x320.
    for (int i = 0; i < 240 / this.menuBackground.getWidth() + 1; i++) {
      for (int j = 0; j < 320 / this.menuBackground.getHeight() + 1; j++) {
        this.bufferGraphics.drawImage(this.menuBackground, i * 16, j * 16, 0);
      }
    }
  }

  private void drawTiles()
  {
    // Finds the visible tile range from the camera. With cameraX 30: offsetX is 6, firstCol is 2,
    // and lastCol is 270 / 12 = 22, plus one for the partly visible edge column, giving 23. Column
    // 2 is drawn at x -6.
    int offsetX = this.cameraX % this.tileWidth;
    int offsetY = this.cameraY % this.tileHeight;
    int firstCol = this.cameraX / this.tileWidth;
    int firstRow = this.cameraY / this.tileHeight;
    int lastCol = (this.cameraX + 240) / this.tileWidth > this.mapCols - 1 ? this.mapCols - 1 : (this.cameraX + 240) / this.tileWidth;
    int lastRow = (this.cameraY + 320) / this.tileHeight > this.mapRows - 1 ? this.mapRows - 1 : (this.cameraY + 320) / this.tileHeight;
    // The extra column and row cover the partly visible edge tile. They are pulled back to the
    // last index when that would step past the map; for example, cameraY 64 gives lastRow 31.
    if (++lastCol == this.mapCols) {
      lastCol = this.mapCols - 1;
    }
    lastRow++;
    if (lastRow == this.mapRows) {
      lastRow = this.mapRows - 1;
    }
    for (int row = firstRow; row <= lastRow; row++) {
      for (int col = firstCol; col <= lastCol; col++) {
        byte tile = this.tiles[row][col];
        int drawX = (col - firstCol) * this.tileWidth - offsetX;
        int drawY = (row - firstRow) * this.tileHeight - offsetY;
        switch (tile) {
        case 1:
          // Solid tiles 1 to 4 show brick cells 0 to 3.
          this.bufferGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
          this.bufferGraphics.drawImage(this.brickImage, drawX, drawY, 0);
          break;
        case 2:
          this.bufferGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
          this.bufferGraphics.drawImage(this.brickImage, drawX - this.tileWidth, drawY, 0);
          break;
        case 3:
          this.bufferGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
          this.bufferGraphics.drawImage(this.brickImage, drawX - 2 * this.tileWidth, drawY, 0);
          break;
        case 4:
          this.bufferGraphics.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
          this.bufferGraphics.drawImage(this.brickImage, drawX - 3 * this.tileWidth, drawY, 0);
          break;
        case 6:
          // 出口门，过关时播放开门动画
          this.bufferGraphics.setClip(drawX, drawY, this.tileWidth * 3, this.tileHeight * 3);
          this.bufferGraphics.drawImage(this.doorImage, drawX, drawY, 0);
          if (this.playerState == this.stateExit) {
            this.bufferGraphics.drawImage(this.doorImage, drawX - this.tileWidth * 6 - 4, drawY, 0);
            if (this.doorFrame < 9) {
              this.doorFrame++;
            }
            if (this.doorFrame < 3) {
              this.bufferGraphics.drawImage(this.doorImage, drawX, drawY, 0);
              break;
            }
            if (this.doorFrame < 6) {
              this.bufferGraphics.drawImage(this.doorImage, drawX - this.tileWidth * 3 - 2, drawY, 0);
              break;
            }
            if (this.doorFrame <= 9) {
              this.bufferGraphics.drawImage(this.doorImage, drawX - this.tileWidth * 6 - 4, drawY, 0);
            }
            if (this.doorFrame == 9) {
              if (this.doorClosed) {
                this.doorClosed = false;
              }
              this.levelWon = true;
            }
          }
          break;
        case 25:
          // Each 2x2 item is drawn from its top-left code, using a 24x24 clip over a cell of
          // itemImage. Its partner code in the bottom-right cell falls through to default and
          // draws nothing.
          this.bufferGraphics.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
          this.bufferGraphics.drawImage(this.itemImage, drawX - 1 * this.itemWidth, drawY, 0);
          break;
        case 27:
          this.bufferGraphics.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
          this.bufferGraphics.drawImage(this.itemImage, drawX - 2 * this.itemWidth, drawY, 0);
          break;
        case 29:
          this.bufferGraphics.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
          this.bufferGraphics.drawImage(this.itemImage, drawX - 4 * this.itemWidth, drawY, 0);
          break;
        case 31:
          this.bufferGraphics.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
          this.bufferGraphics.drawImage(this.itemImage, drawX - 3 * this.itemWidth, drawY, 0);
          break;
        case 45:
          this.bufferGraphics.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
          this.bufferGraphics.drawImage(this.itemImage, drawX - 5 * this.itemWidth, drawY, 0);
          break;
        case 47:
          this.bufferGraphics.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
          this.bufferGraphics.drawImage(this.itemImage, drawX - 6 * this.itemWidth, drawY, 0);
          break;
        case 85:
          // 奖励道具闪烁显示
          if (this.bonusVisible) {
            if (this.bonusBlink) {
              this.bufferGraphics.setClip(drawX, drawY, this.itemWidth, this.itemHeight);
              this.bufferGraphics.drawImage(this.itemImage, drawX, drawY, 0);
            }
            // Toggled on each frame the bonus tile is drawn, so the bonus shows every other frame
            // while visible.
            this.bonusBlink = !this.bonusBlink;
          }
          break;
        default:
          break;
        }
      }
    }
  }

  private void drawHud()
  {
    // The first icon is hudImage cell 0 beside the lives count, and the second is cell 1 beside
    // the star count. The clip is reset to the full screen before any text is drawn.
    this.bufferGraphics.setClip(this.hudX, this.hudY, this.hudIconWidth, this.hudIconHeight);
    this.bufferGraphics.drawImage(this.hudImage, this.hudX, this.hudY, 0);
    this.bufferGraphics.setClip(this.hudX, this.hudY + this.hudIconHeight + 3, this.hudIconWidth, this.hudIconHeight);
    this.bufferGraphics.drawImage(this.hudImage, this.hudX - this.hudIconWidth, this.hudY + this.hudIconHeight + 4, 0);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.setClip(0, 0, 240, 320);
    this.bufferGraphics.setColor(0, 0, 100);
    this.bufferGraphics.drawString(" x" + this.lives, this.hudX + 15, this.hudY + 4, 0);
    this.bufferGraphics.drawString(this.starsCollected + "/" + this.starTotal, this.hudX + 15, this.hudY + this.hudIconHeight + 7, 0);
    this.bufferGraphics.drawString(" " + this.score, 140, 10, 0);
  }

  private void clearMap()
  {
    for (int row = 0; row < this.mapRows; row++) {
      for (int col = 0; col < this.mapCols; col++) {
        this.tiles[row][col] = 0;
      }
    }
  }

  // 读取关卡脚本：每条指令以操作码开头
  private void loadScript()
  {
    // The script is a run of opcodes, each followed by a fixed number of operand bytes. 1 sets the
    // start (col, row); 2 gives the node count; 3 adds a node (col, row); 4 gives the route
    // length; 5 adds a route entry; 6 adds a segment direction; 7/8 walkers; 9/10 leaves; 11/12
    // traps; 13/14 portals. A count opcode must come before its entries, because it allocates the
    // arrays they fill.
    try
    {
      this.resourceStream = getClass().getResourceAsStream("/scripts/" + this.level);
      // The buffer is sized from available() and filled with a single read.
      int length = this.resourceStream.available();
      byte[] data = new byte[length];
      this.resourceStream.read(data, 0, length);
      int pos = 0;
      while (pos < length) {
        switch (data[pos]) {
        case 1:
          // 玩家起点
          pos++;
          // Tile coordinates become pixels, so a start of (5, 20) puts the player at (60, 240).
          this.playerX = data[pos] * this.tileWidth;
          pos++;
          this.playerY = data[pos] * this.tileHeight;
          pos++;
          break;
        case 2:
          // 巡逻怪物的路径节点数
          pos++;
          this.nodeCount = data[pos];
          pos++;
          this.pathNodes = new byte[this.nodeCount][2];
          // Enables the patrol monster. With segmentDone true, updatePathMonster loads the first
          // segment on its first call.
          this.pathMonsterActive = true;
          this.routePosition = 0;
          this.segmentDone = true;
          this.routeForward = true;
          break;
        case 3:
          pos++;
          this.pathNodes[this.nodeLoadIndex][0] = data[pos];
          pos++;
          this.pathNodes[this.nodeLoadIndex][1] = data[pos];
          pos++;
          this.nodeLoadIndex++;
          break;
        case 4:
          pos++;
          this.routeLength = data[pos];
          this.route = new byte[this.routeLength + 1];
          this.forwardDirections = new byte[this.routeLength];
          this.backwardDirections = new byte[this.routeLength];
          pos++;
          break;
        case 5:
          pos++;
          this.route[this.routeLoadIndex] = data[pos];
          // Route entries are written 1-based in the script and stored 0-based, so a script value
          // of 1 refers to pathNodes[0].
          this.route[this.routeLoadIndex]--;
          pos++;
          this.routeLoadIndex++;
          break;
        case 6:
          // 正向方向及其反向
          pos++;
          this.forwardDirections[this.directionLoadIndex] = data[pos];
          pos++;
          // Direction codes follow updatePathMonster: 1 moves up, 2 down, 3 left, 4 right. The
          // reverse direction is derived here so the route can be walked backwards.
          switch (this.forwardDirections[this.directionLoadIndex]) {
          case 1:
            this.backwardDirections[this.directionLoadIndex] = 2;
            break;
          case 2:
            this.backwardDirections[this.directionLoadIndex] = 1;
            break;
          case 3:
            this.backwardDirections[this.directionLoadIndex] = 4;
            break;
          case 4:
            this.backwardDirections[this.directionLoadIndex] = 3;
            break;
          default:
            break;
          }
          this.directionLoadIndex++;
          break;
        case 7:
          // 地面行走怪物数量
          pos++;
          this.walkerCount = data[pos];
          pos++;
          this.walkerStartCol = new byte[this.walkerCount];
          this.walkerRow = new byte[this.walkerCount];
          this.walkerEndCol = new byte[this.walkerCount];
          this.walkerX = new int[this.walkerCount];
          this.walkerY = new int[this.walkerCount];
          this.walkerMinX = new int[this.walkerCount];
          this.walkerMaxX = new int[this.walkerCount];
          this.walkerMovingRight = new boolean[this.walkerCount];
          // New walkers start by moving right, from their start column toward their end column.
          for (int i = 0; i < this.walkerCount; i++) {
            this.walkerMovingRight[i] = true;
          }
          break;
        case 8:
          pos++;
          this.walkerStartCol[this.walkerLoadIndex] = data[pos];
          pos++;
          this.walkerRow[this.walkerLoadIndex] = data[pos];
          pos++;
          this.walkerEndCol[this.walkerLoadIndex] = data[pos];
          pos++;
          // A walker with start column 3 and end column 9 paces between x 36 and x 108. It only
          // behaves as intended when the start column is left of the end column.
          this.walkerMinX[this.walkerLoadIndex] = this.walkerStartCol[this.walkerLoadIndex] * this.tileWidth;
          this.walkerMaxX[this.walkerLoadIndex] = this.walkerEndCol[this.walkerLoadIndex] * this.tileWidth;
          this.walkerX[this.walkerLoadIndex] = this.walkerStartCol[this.walkerLoadIndex] * this.tileWidth;
          this.walkerY[this.walkerLoadIndex] = this.walkerRow[this.walkerLoadIndex] * this.tileHeight;
          this.walkerLoadIndex++;
          break;
        case 9:
          // 飘落叶子数量
          pos++;
          this.leafCount = data[pos];
          pos++;
          this.leafStartCol = new byte[this.leafCount];
          this.leafRow = new byte[this.leafCount];
          this.leafEndCol = new byte[this.leafCount];
          this.leafX = new int[this.leafCount];
          this.leafY = new int[this.leafCount];
          this.leafStartX = new int[this.leafCount];
          this.leafEndX = new int[this.leafCount];
          this.leafTopY = new int[this.leafCount];
          this.leafBottomY = new int[this.leafCount];
          this.leafMovingRight = new boolean[this.leafCount];
          this.leafRising = new boolean[this.leafCount];
          this.leafForward = new boolean[this.leafCount];
          this.leafState = new byte[this.leafCount];
          this.leafFrame = new byte[this.leafCount];
          for (int i = 0; i < this.leafCount; i++) {
            this.leafRising[i] = false;
            this.leafState[i] = 0;
          }
          break;
        case 10:
          pos++;
          this.leafStartCol[this.leafLoadIndex] = data[pos];
          pos++;
          this.leafRow[this.leafLoadIndex] = data[pos];
          pos++;
          this.leafEndCol[this.leafLoadIndex] = data[pos];
          pos++;
          this.leafStartX[this.leafLoadIndex] = this.leafStartCol[this.leafLoadIndex] * this.tileWidth;
          this.leafEndX[this.leafLoadIndex] = this.leafEndCol[this.leafLoadIndex] * this.tileWidth;
          this.leafX[this.leafLoadIndex] = this.leafStartCol[this.leafLoadIndex] * this.tileWidth;
          this.leafY[this.leafLoadIndex] = this.leafRow[this.leafLoadIndex] * this.tileHeight;
          // The top of the bob is the spawn row and the bottom is 12 px lower. With leafRising
          // false, a leaf starts by falling; row 8 bobs between y 96 and 108.
          this.leafTopY[this.leafLoadIndex] = this.leafRow[this.leafLoadIndex] * this.tileWidth;
          this.leafBottomY[this.leafLoadIndex] = this.leafRow[this.leafLoadIndex] * this.tileWidth + this.leafDrop;
          // leafForward records whether the start lies left of the end, so updateLeaves can pick
          // the correct right and left limits. A leaf with its start on the right begins by moving
          // left.
          if (this.leafStartCol[this.leafLoadIndex] < this.leafEndCol[this.leafLoadIndex]) {
            this.leafForward[this.leafLoadIndex] = true;
            this.leafMovingRight[this.leafLoadIndex] = true;
          } else {
            this.leafForward[this.leafLoadIndex] = false;
            this.leafMovingRight[this.leafLoadIndex] = false;
          }
          this.leafLoadIndex++;
          break;
        case 11:
          // 陷阱数量
          pos++;
          this.trapCount = data[pos];
          pos++;
          this.trapPositions = new byte[this.trapCount][2];
          this.trapActive = new boolean[this.trapCount];
          this.trapTimers = new int[this.trapCount];
          for (int i = 0; i < this.trapCount; i++) {
            this.trapActive[i] = false;
            // Java's % keeps the sign of the dividend, so a start value can be anywhere from -29
            // to 29. drawTraps flips a trap when its timer reaches 20.
            this.trapTimers[i] = this.random.nextInt() % this.trapTimerRange;
          }
          break;
        case 12:
          pos++;
          this.trapPositions[this.trapLoadIndex][0] = data[pos];
          pos++;
          this.trapPositions[this.trapLoadIndex][1] = data[pos];
          pos++;
          this.trapLoadIndex++;
          break;
        case 13:
          // 传送点数量，成对出现
          pos++;
          this.portalCount = data[pos];
          pos++;
          // Rows 0 and 1 hold the columns and rows of the portals, indexed by portal number.
          this.portals = new byte[2][this.portalCount];
          break;
        case 14:
          pos++;
          this.portals[0][this.portalLoadIndex] = data[pos];
          pos++;
          this.portals[1][this.portalLoadIndex] = data[pos];
          pos++;
          this.portalLoadIndex++;
          break;
        default:
          break;
        }
      }
      this.resourceStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void loadMap()
  {
    // The map is 768 bytes in row-major order: byte 24 x row + col is tile (row, col), so byte 50
    // is row 2, column 2.
    this.resourceStream = getClass().getResourceAsStream("/maps/" + this.level);
    int size = this.mapCols * this.mapRows;
    byte[] data = new byte[size];
    try {
      this.resourceStream.read(data, 0, size);
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      this.resourceStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.resourceStream = null;
    for (int row = 0; row < this.mapRows; row++) {
      for (int col = 0; col < this.mapCols; col++) {
        this.tiles[row][col] = data[this.mapCols * row + col];
        // Records the door position (the last door tile scanned wins) and counts stars. starTotal
        // must already be 0, which startLevel ensures.
        switch (this.tiles[row][col]) {
        case 6:
          this.doorX = col * this.tileWidth;
          this.doorY = row * this.tileHeight;
          break;
        case 47:
          this.starTotal++;
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Centres the player in the 240x320 view, clamped to the map edges. With the 288 px map width,
   * playerX 150 gives cameraX 30 and playerX 200 gives 48. With the 384 px height, playerY 300
   * gives cameraY 64.
   */
  private void updateCamera()
  {
    if (this.playerX < 120) {
      this.cameraX = 0;
    } else if (this.mapWidth - this.playerX < 120) {
      this.cameraX = this.mapWidth - 240;
    } else {
      this.cameraX = this.playerX - 120;
    }
    if (this.playerY < 160) {
      this.cameraY = 0;
      return;
    }
    if (this.mapHeight - this.playerY < 160) {
      this.cameraY = this.mapHeight - 320;
      return;
    }
    this.cameraY = this.playerY - 160;
  }

  private void updatePlayer()
  {
    // Exit state: the player is held inside the door opening and drawn with cell 7 until doorFrame
    // reaches 6, then not drawn at all. No physics runs.
    if (this.playerState == this.stateExit) {
      if (this.doorFrame < 6) {
        this.playerX = this.doorX + 6;
        this.playerY = this.doorY + 14;
        this.bufferGraphics.setClip(this.playerX - this.cameraX, this.playerY - this.cameraY, this.playerWidth, this.playerHeight);
        this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - 7 * this.playerWidth, this.playerY - this.cameraY, 0);
      }
      return;
    }
    // Teleport: for frames 1 to 5 the player rises 2 px per frame, and for frames 6 to 11 sinks 2
    // px per frame. At 12 the player moves to the partner portal, so portal 2 leads to 3 and
    // portal 3 to 2. The state then becomes air, so the player falls from there.
    if (this.playerState == this.stateTeleport) {
      this.teleportFrames++;
      this.playerFrame = 6;
      this.bufferGraphics.setClip(this.playerX - this.cameraX, this.playerY - this.cameraY, this.playerWidth, this.playerHeight);
      if (this.facingRight) {
        this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - this.playerFrame * this.playerWidth, this.playerY - this.cameraY, 0);
      } else {
        this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - this.playerFrame * this.playerWidth, this.playerY - this.cameraY - this.playerHeight, 0);
      }
      if (this.teleportFrames < 6) {
        this.playerY -= 2;
        return;
      }
      if (this.teleportFrames < 12) {
        this.playerY += 2;
        return;
      }
      this.teleportFrames = 0;
      // 传送到配对的另一个传送点
      if (this.portalIndex % 2 == 0) {
        this.playerX = this.portals[0][this.portalIndex + 1] * this.tileWidth;
        this.playerY = this.portals[1][this.portalIndex + 1] * this.tileHeight;
      } else {
        this.playerX = this.portals[0][this.portalIndex - 1] * this.tileWidth;
        this.playerY = this.portals[1][this.portalIndex - 1] * this.tileHeight;
      }
      this.playerState = this.stateAir;
      return;
    }
    // Hurt: frame 5 is shown for 10 frames with no movement or collision. Blinking then starts and
    // the player drops in the air state.
    if (this.playerState == this.stateHurt) {
      this.playerFrame = 5;
      this.hurtFrames++;
      if (this.hurtFrames >= 10) {
        this.hurtFrames = 0;
        this.blinking = true;
        this.playerState = this.stateAir;
      }
    } else {
      if (this.playerState == this.stateDead) {
        this.bufferGraphics.setClip(this.playerX - this.cameraX, this.playerY - this.cameraY, this.playerWidth, this.playerHeight);
        this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - 7 * this.playerWidth, this.playerY - this.cameraY - this.playerHeight, 0);
        return;
      }
      // Visibility toggles every frame. After 25 frames (about 1.25 s at 50 ms per frame) the
      // player can be hit again and the hit latch is cleared.
      if (this.blinking) {
        this.blinkFrames++;
        this.playerVisible = !this.playerVisible;
        if (this.blinkFrames >= 25) {
          this.blinkFrames = 0;
          this.vulnerable = true;
          this.hit = false;
          this.playerVisible = true;
          this.blinking = false;
        }
      }
      if (this.playerState == this.stateGround) {
        // Reads the tile one column right of the player's left edge, in the row just below the
        // feet. Player (60, 216) reads tile row 20, column 6. Standing on tile 2 disables jumping.
        int col = this.playerX / this.tileWidth + 1;
        int row = (this.playerY + this.playerHeight) / this.tileHeight;
        if (this.tiles[row][col] == 2) {
          this.canJump = false;
        } else {
          this.canJump = true;
        }
        if (this.walking) {
          // While walking on the ground the frame cycles 1, 3, 4. On tile 2 the walking speed set
          // by handleInput is kept.
          switch (this.playerFrame) {
          case 1:
            this.playerFrame = 3;
            break;
          case 3:
            this.playerFrame = 4;
            break;
          case 4:
            this.playerFrame = 1;
            break;
          default:
            this.playerFrame = 1;
            break;
          }
          if (this.tiles[row][col] == 4) {
            if (this.facingRight) {
              this.velocityX = this.fastSpeed;
            } else {
              this.velocityX = -this.fastSpeed;
            }
            this.playerFrame = 6;
          }
          if (this.tiles[row][col] == 3) {
            if (this.facingRight) {
              this.velocityX = this.slowSpeed;
            } else {
              this.velocityX = -this.slowSpeed;
            }
          }
          if (this.tiles[row][col] == 1) {
            if (this.facingRight) {
              this.velocityX = this.walkSpeed;
            } else {
              this.velocityX = -this.walkSpeed;
            }
          }
        } else {
          this.playerFrame = 1;
        }
      }
      if (this.playerState == this.stateAir) {
        this.canJump = true;
        // In the air the frame cycles 1, 0, 2, and frame 0 is held while falling.
        switch (this.playerFrame) {
        case 0:
          this.playerFrame = 2;
          break;
        case 1:
          this.playerFrame = 0;
          break;
        case 2:
          this.playerFrame = 1;
          break;
        default:
          this.playerFrame = 1;
          break;
        }
        if (this.velocityY > 0) {
          this.playerFrame = 0;
        }
      }
      // 碰撞检测时把玩家矩形向内收缩
      this.playerX += 2;
      this.playerY += 2;
      this.playerWidth -= 2;
      this.playerHeight -= 2;
      // The move runs from the shrunk start box to its target, so sweepMap can stop it at the
      // first solid tile. The box is restored after collection, so drawing still uses 24x24.
      int startX = this.playerX;
      int startY = this.playerY;
      this.playerY += this.velocityY;
      this.playerX += this.velocityX;
      SweepResult sweep = new SweepResult();
      sweepMap(this.playerWidth, this.playerHeight, startX, startY, this.playerX, this.playerY, sweep);
      // A time of 1 or less means a contact. A side contact (axis 1) stops horizontal motion but
      // keeps the vertical move. A vertical contact places the box at the contact point: landing
      // while falling grounds the player, and a ceiling hit while rising sets velocityY to 7 so
      // the player drops at once.
      if (sweep.time <= 1) {
        if (sweep.axis == 1) {
          this.velocityX = 0;
          this.playerX = sweep.x;
        } else {
          this.playerX = sweep.x;
          this.playerY = sweep.y;
          if (this.velocityY > 0) {
            this.velocityY = 0;
            if (this.playerState != this.stateGround) {
              this.playerState = this.stateGround;
            }
          }
          if (this.velocityY < 0) {
            this.velocityY = this.maxFallSpeed;
          }
        }
      }
      // collectItems gets the same point twice, so it scans only the cells under the player's
      // current box.
      checkGround();
      collectItems(this.playerWidth, this.playerHeight, this.playerX, this.playerY, this.playerX, this.playerY);
      this.playerX -= 2;
      this.playerY -= 2;
      this.playerWidth += 2;
      this.playerHeight += 2;
    }
    this.bufferGraphics.setClip(this.playerX - this.cameraX, this.playerY - this.cameraY, this.playerWidth, this.playerHeight);
    if (this.playerFrame == 8) {
      this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - 7 * this.playerWidth, this.playerY - this.cameraY, 0);
    }
    if (this.playerFrame == 9) {
      this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - 7 * this.playerWidth, this.playerY - this.cameraY - this.playerHeight, 0);
      return;
    }
    if (!this.playerVisible) {
      return;
    }
    // Facing right uses the top row of playerImage, facing left the row below. The invisible phase
    // of blinking skips drawing.
    if (this.facingRight) {
      this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - this.playerFrame * this.playerWidth, this.playerY - this.cameraY, 0);
      return;
    }
    this.bufferGraphics.drawImage(this.playerImage, this.playerX - this.cameraX - this.playerFrame * this.playerWidth, this.playerY - this.cameraY - this.playerHeight, 0);
  }

  // 脚下没有支撑时转为下落
  private void checkGround()
  {
    // Probes 2 px below the player. With no solid tile there, the player becomes airborne with
    // velocityY 0, so gravity starts from rest.
    if (this.playerState == this.stateGround) {
      SweepResult sweep = new SweepResult();
      if (!sweepMap(this.playerWidth, this.playerHeight, this.playerX, this.playerY, this.playerX, this.playerY + 2, sweep)) {
        this.playerState = this.stateAir;
        this.velocityY = 0;
      }
    }
  }

  /**
   * All images load inside one try, so the first failure skips every image after it.
   */
  private void loadImages()
  {
    try
    {
      this.brickImage = Image.createImage("/images/brick.png");
      this.playerImage = Image.createImage("/images/pp.png");
      this.itemImage = Image.createImage("/images/daoju.png");
      this.menuBackground = Image.createImage("/images/menuBg.png");
      this.cloudImage = Image.createImage("/images/yun.png");
      this.portalImage = Image.createImage("/images/point.png");
      this.doorImage = Image.createImage("/images/door.png");
      this.winImage = Image.createImage("/images/win.png");
      this.loseImage = Image.createImage("/images/lose.png");
      this.monsterImage = Image.createImage("/images/monster.png");
      this.hudImage = Image.createImage("/images/top.png");
      this.leafImage = Image.createImage("/images/yezi.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Only copies the finished buffer. All drawing happens on the game thread inside tick.
   */
  public final void paint(Graphics graphics)
  {
    graphics.drawImage(this.bufferImage, 0, 0, 0);
  }

  /**
   * Frames whose work takes longer than frameDelay run back to back without sleeping. Clearing
   * thread or running ends the loop after the current frame.
   */
  public final void run()
  {
    Thread current = Thread.currentThread();
    while ((current == this.thread) && (this.running))
    {
      if (this.idleTicks++ >= 100) {
        this.idleTicks = 0;
      }
      // On the loop where the count passes 200 with no key pressed, tick runs twice.
      if (this.keyIdleTicks++ > 200) {
        tick();
        repaint();
        serviceRepaints();
        this.keyIdleTicks = 0;
      }
      long start = System.currentTimeMillis();
      tick();
      repaint();
      serviceRepaints();
      long elapsed = System.currentTimeMillis() - start;
      if (elapsed < this.frameDelay)
      {
        try
        {
          Thread.sleep(this.frameDelay - elapsed);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void tick()
  {
    switch (this.gameState)
    {
    // Each logo is shown with a blocking sleep inside one tick, 500 ms and then 300 ms, and
    // released before the title screen (7).
    case 0:
      if (this.logoImage1 == null) {
        try {
          this.logoImage1 = Image.createImage("/images/logo1.png");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      this.bufferGraphics.drawImage(this.logoImage1, (240 - this.logoImage1.getWidth()) / 2, (320 - this.logoImage1.getHeight()) / 2, 0);
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      this.logoImage1 = null;
      System.gc();
      clearScreen();
      if (this.logoImage2 == null) {
        try {
          this.logoImage2 = Image.createImage("/images/logo2.png");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      this.bufferGraphics.drawImage(this.logoImage2, (240 - this.logoImage2.getWidth()) / 2, (320 - this.logoImage2.getHeight()) / 2, 0);
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(300L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      this.logoImage2 = null;
      System.gc();
      this.pressedKey = 0;
      this.gameState = 7;
      break;
    case 1:
      gameScreen();
      break;
    case 2:
      mainMenu();
      break;
    case 3:
      pauseMenu();
      break;
    case 5:
      levelIntro();
      break;
    case 6:
      textScreen();
      break;
    case 7:
      titleScreen();
      break;
    case 8:
      break;
    case 9:
      rankingScreen();
      // On the ranking screen, the -7 soft key closes the record store opened on the way in and
      // returns to previousState.
      if (this.pressedKey == -7) {
        closeRecordStore();
        this.gameState = this.previousState;
        this.pressedKey = 0;
      }
      break;
    case 10:
      soundScreen();
      // The -7 soft key leaves the sound screen, and the 5 key toggles the setting below.
      if (this.pressedKey == -7) {
        this.gameState = this.previousState;
        this.menuKey = 0;
        this.pressedKey = 0;
      }
      // Turning sound on reloads the title music, creating the player if needed.
      if (this.pressedKey == KEY_NUM5) {
        if (soundOn) {
          soundOn = false;
          music.setEnabled(soundOn);
        } else {
          soundOn = true;
          if (music == null) {
            music = MusicPlayer.getInstance();
          }
          music.load("/music/title.mid", -1);
          music.setVolume(100);
          music.setEnabled(soundOn);
        }
        this.pressedKey = 0;
      }
      break;
    case 12:
      scoreScreen();
      break;
    case 14:
      joinRankingScreen();
      break;
    case 15:
      showNameForm();
      break;
    case 16:
      gameCompleteScreen();
      break;
    case 17:
      confirmScreen();
      break;
    case 18:
      confirmScreen();
      break;
    case 20:
      exitScreen();
      break;
    case 21:
      exitScreen();
      break;
    case 22:
      textScreen();
      break;
    default:
      break;
    }
  }

  /**
   * Resets scrolling and wraps the help text to the canvas width minus 10 px. Lines break after a
   * space, comma, period, question mark, exclamation mark or newline.
   */
  private void loadHelpText()
  {
    this.textScroll = 0;
    this.scrollKey = 0;
    this.textLines = new Vector();
    this.textContent = "\u6545\u4e8b\u80cc\u666f\uff1a\n\u4eba\u7c7b\u4ece\u6765\u5c31\u4e0d\u662f\u5154\u5b50\u7684\u670b\u53cb,\u8fd9\u662f\u7f57\u6bd4\u6b7b\u53bb\u4f19\u4f34\u7684\u9057\u8a00.\u7136\u800c,\u8eab\u4f53\u88ab\u6076\u4f5c\u5267\u7684\u5b69\u7ae5\u67d3\u6210\u7c89\u8272\u4ee5\u540e,\u7f57\u6bd4\u4f3c\u4e4e\u6ca1\u6709\u66f4\u597d\u7684\u9009\u62e9,\u540c\u4f34\u4eec\u5f00\u59cb\u7528\u770b\u602a\u7269\u7684\u773c\u5149\u671b\u7740\u4ed6.\u53bb\u5bfb\u627e\u8131\u8272\u836f\u5242\u4f3c\u4e4e\u662f\u552f\u4e00\u7684\u529e\u6cd5.\u6f5c\u5165\u4e00\u95f4\u53c8\u4e00\u95f4\u623f\u5c4b,\u7f57\u6bd4\u4e0d\u65ad\u5730\u5bfb\u89c5\u7740...\n\n\u6309\u952e\u8bf4\u660e\uff1a\n\u65b9\u5411\u63a7\u5236\uff1a\u4e0a\u5de6\u53f3\u62162\u30014\u30016\u3002\u83dc\u5355/\u786e\u5b9a\uff1a\u5de6\u8f6f\u952e\u3002\u53d6\u6d88/\u8fd4\u56de\uff1a\u53f3\u8f6f\u952e\u3002";
    this.textLines = wrapText(this.textContent, smallFont, getWidth() - 10, " ,.?!\n");
  }

  private void loadAboutText()
  {
    this.textScroll = 0;
    this.scrollKey = 0;
    this.textLines = new Vector();
    this.textContent = "\u5173\u4e8e\n\u8fd0\u8425\u5546\uff1a\n\u793a\u4f8b\u4e92\u52a8\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u7b80\u79f0\uff1a\u793a\u4f8b\u4e92\u52a8\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@support.example\n\u5ba2\u670d\u7535\u8bdd:\n000-00000000";
    this.textLines = wrapText(this.textContent, smallFont, getWidth() - 10, " ,.?!\n");
  }

  /**
   * Records the line count for handleTextKeys and draws every line. Lines outside the clip are cut
   * off, which is what makes scrolling visible.
   */
  private void drawText(int lineOffset)
  {
    clearScreen();
    drawMenuBackground();
    this.bufferGraphics.setColor(255, 255, 255);
    this.bufferGraphics.setFont(smallFont);
    int count = this.textLines.size();
    this.textLineCount = (byte) count;
    this.bufferGraphics.setClip(0, 0, 240, 280);
    for (int i = 0; i < count; i++) {
      // Lines are spaced 320/9 px apart, so line 2 at offset -1 lands at y 38. The clip to 280 px
      // keeps text off the label row.
      this.bufferGraphics.drawString((String) this.textLines.elementAt(i), 5, 320 * (i + lineOffset) / 9 + 3, Graphics.TOP | Graphics.LEFT);
    }
    this.bufferGraphics.setColor(0xffffff);
    this.bufferGraphics.setClip(0, 0, 240, 320);
    this.bufferGraphics.drawString("\u4e0a\u7ffb/\u4e0b\u7ffb", 120 - smallFont.stringWidth("\u4e0a\u7ffb/\u4e0b\u7ffb") / 2, 317, Graphics.BOTTOM | Graphics.LEFT);
    this.bufferGraphics.drawString("\u8fd4\u56de", 240, 317, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * scrollKey 2 (up) raises textScroll and 8 (down) lowers it. 5, set by the -7 soft key, returns
   * to previousState.
   */
  private void handleTextKeys()
  {
    switch (this.scrollKey) {
    case 2:
      this.textScroll++;
      this.scrollKey = 0;
      break;
    case 5:
      this.gameState = this.previousState;
      this.moveKey = 0;
      this.menuKey = 0;
      this.textScroll = 0;
      this.scrollKey = 0;
      break;
    case 8:
      this.textScroll--;
      this.scrollKey = 0;
      break;
    default:
      break;
    }
    // Keeps textScroll between 5 - lineCount and 0, so 12 lines allow scrolling to -7. With fewer
    // than 5 lines the lower bound is positive, and the next check pulls the value back to 0.
    if (this.textScroll < -this.textLineCount + 5) {
      this.textScroll = (byte) (-this.textLineCount + 5);
    }
    if (this.textScroll > 0) {
      this.textScroll = 0;
    }
  }

  private void textScreen()
  {
    drawText(this.textScroll);
    handleTextKeys();
  }

  private void titleScreen()
  {
    // The four title images are loaded once and freed when leaving, after which loadImages and
    // resetGame rebuild the game images.
    if (this.titleImage == null) {
      try {
        this.titleImage = Image.createImage("/images/1.png");
        this.titleFrame1 = Image.createImage("/images/2.png");
        this.titleFrame2 = Image.createImage("/images/3.png");
        this.titleFrame3 = Image.createImage("/images/4.png");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.bufferGraphics.drawImage(this.titleImage, 0, 0, 0);
    switch (this.titleFrameIndex) {
    case 0:
      this.bufferGraphics.drawImage(this.titleFrame1, this.titleFrame1X, this.titleFrame1Y, 0);
      break;
    case 1:
      this.bufferGraphics.drawImage(this.titleFrame2, this.titleFrame2X, this.titleFrame2Y, 0);
      break;
    case 2:
      this.bufferGraphics.drawImage(this.titleFrame3, this.titleFrame3X, this.titleFrame3Y, 0);
      break;
    default:
      break;
    }
    // Each overlay stays for 3 ticks, about 150 ms, in the order 0, 1, 2, then back to 0.
    this.titleFrameTicks++;
    if (this.titleFrameTicks >= 3) {
      this.titleFrameTicks = 0;
      this.titleFrameIndex++;
      if (this.titleFrameIndex == 3) {
        this.titleFrameIndex = 0;
      }
    }
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.setColor(0, 0, 255);
    String hint = "\u6309\u4efb\u610f\u952e\u5f00\u59cb";
    this.bufferGraphics.drawString(hint, (240 - smallFont.stringWidth(hint)) / 2, 320 - smallFont.getHeight() - 4, 0);
    // 长时间无操作时自动进入主菜单
    if (this.idleTicks >= 100) {
      // After about 100 idle loops this acts as a key press, so the title moves on by itself.
      this.pressedKey = -3;
    }
    if (this.pressedKey != 0) {
      this.menuKey = 0;
      this.moveKey = 0;
      this.pressedKey = 0;
      this.gameState = 2;
      this.titleImage = null;
      this.titleFrame1 = null;
      this.titleFrame2 = null;
      this.titleFrame3 = null;
      System.gc();
      loadImages();
      resetGame();
    }
  }

  private void levelIntro()
  {
    this.levelIntroTicks++;
    // The level number is shown for 9 ticks before the level loads.
    if (this.levelIntroTicks < 10) {
      clearScreen();
      drawMenuBackground();
      this.bufferGraphics.setColor(255, 255, 255);
      this.bufferGraphics.setFont(largeFont);
      this.bufferGraphics.drawString("\u7b2c " + this.level + " \u5173", 120, 170, Graphics.BASELINE | Graphics.HCENTER);
      return;
    }
    // startLevel runs once on the 10th tick, then play begins.
    startLevel();
    this.gameState = 1;
    this.levelIntroTicks = 0;
  }

  private void pauseMenu()
  {
    // Setting previousState to 3 makes help and sound return to this menu rather than the main
    // menu.
    this.previousState = 3;
    drawMenu(this.pauseMenuItems, false);
  }

  private void gameCompleteScreen()
  {
    this.congratsTicks++;
    // After 30 ticks, a total strictly above the fifth-ranked score leads to the join-ranking
    // prompt, and anything else to the main menu.
    if (this.congratsTicks >= 30) {
      this.congratsTicks = 0;
      openRecordStore();
      if (this.totalScore > recordScoreAt(5)) {
        this.gameState = 14;
      } else {
        this.gameState = 2;
      }
      closeRecordStore();
      this.level = 1;
      return;
    }
    clearScreen();
    drawMenuBackground();
    this.bufferGraphics.setColor(255, 255, 255);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.drawString("\u606d\u559c\u60a8\uff01", 120, 160, Graphics.BASELINE | Graphics.HCENTER);
    this.bufferGraphics.drawString("\u60a8\u5b8c\u6210\u4e86\u6240\u6709\u5173\u5361\uff01", 120, 185, Graphics.BASELINE | Graphics.HCENTER);
  }

  private void soundScreen()
  {
    clearScreen();
    drawMenuBackground();
    this.bufferGraphics.setColor(255, 255, 255);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.drawString("\u6309''5''\u952e\u9009\u62e9", 120 - smallFont.stringWidth("\u6309''5''\u952e\u9009\u62e9") / 2, 80, Graphics.TOP | Graphics.LEFT);
    if (soundOn) {
      this.bufferGraphics.drawString(this.soundLabels[0], 120 - smallFont.stringWidth(this.soundLabels[0]) / 2, 198, Graphics.TOP | Graphics.LEFT);
    } else {
      this.bufferGraphics.drawString(this.soundLabels[1], 120 - smallFont.stringWidth(this.soundLabels[1]) / 2, 198, Graphics.TOP | Graphics.LEFT);
    }
    this.bufferGraphics.drawString("\u8fd4\u56de", 240, 317, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Needs an open store: keyPressed opens it before entering state 9, and commandAction does so
   * after a name is entered. Rows sit at y = 320 x (2 + i) / 8, that is 80, 120, 160, 200 and 240.
   */
  private void rankingScreen()
  {
    clearScreen();
    drawMenuBackground();
    this.bufferGraphics.setColor(255, 255, 255);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.drawString("\u6392\u540d", 5, 40, Graphics.TOP | Graphics.LEFT);
    this.bufferGraphics.drawString("\u59d3\u540d", 80, 40, Graphics.TOP | Graphics.LEFT);
    this.bufferGraphics.drawString("\u5206\u6570", 235, 40, Graphics.TOP | Graphics.RIGHT);
    this.bufferGraphics.setColor(255, 255, 255);
    for (byte i = 0; i < 5; i++) {
      this.bufferGraphics.drawString((i + 1) + ".", 5, 320 * (2 + i) / 8, Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString(readRecord(i + 1)[0], 80, 320 * (2 + i) / 8, Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString(readRecord(i + 1)[1], 235, 320 * (2 + i) / 8, Graphics.TOP | Graphics.RIGHT);
    }
    this.bufferGraphics.drawString("\u8fd4\u56de", 235, 317, Graphics.BOTTOM | Graphics.RIGHT);
  }

  private void joinRankingScreen()
  {
    clearScreen();
    drawMenuBackground();
    this.bufferGraphics.setColor(255, 255, 255);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.drawString("\u662f\u5426\u52a0\u5165\u6392\u884c\u699c?", 120, 80, Graphics.TOP | Graphics.HCENTER);
    if (this.joinRanking) {
      this.bufferGraphics.setColor(255, 255, 0);
      this.bufferGraphics.drawString("\u662f", 120, 160, Graphics.TOP | Graphics.HCENTER);
      this.bufferGraphics.setColor(255, 255, 255);
      this.bufferGraphics.drawString("\u5426", 120, 200, Graphics.TOP | Graphics.HCENTER);
    } else {
      this.bufferGraphics.setColor(255, 255, 255);
      this.bufferGraphics.drawString("\u662f", 120, 160, Graphics.TOP | Graphics.HCENTER);
      this.bufferGraphics.setColor(255, 255, 0);
      this.bufferGraphics.drawString("\u5426", 120, 200, Graphics.TOP | Graphics.HCENTER);
    }
    this.bufferGraphics.setColor(255, 255, 255);
    this.bufferGraphics.drawString("\u786e\u5b9a", 0, 317, Graphics.BOTTOM | Graphics.LEFT);
    // menuKey is cleared every frame whatever its value, so only an up press (2) selects the first
    // option and only a down press (8) the second.
    if (this.joinRanking) {
      if (this.menuKey == 8) {
        this.joinRanking = false;
      }
      this.menuKey = 0;
    } else {
      if (this.menuKey == 2) {
        this.joinRanking = true;
      }
      this.menuKey = 0;
    }
    // The -6 soft key confirms. The first option opens the name form (15), the second returns to
    // the main menu.
    if (this.pressedKey == -6) {
      this.pressedKey = 0;
      if (!this.joinRanking) {
        this.gameState = 2;
        return;
      }
      this.gameState = 15;
    }
  }

  private void drawMenu(String[] items, boolean highlightSecond)
  {
    clearScreen();
    drawMenuBackground();
    this.bufferGraphics.setColor(255, 255, 255);
    this.bufferGraphics.setFont(smallFont);
    // Item i is placed at y = 320 x (i + 1) / 8 - 10, from 30 for item 0 to 270 for item 6. The
    // selected item is yellow. With highlightSecond, item 1 is red when not selected.
    for (byte i = 0; i < items.length; i++) {
      if (this.menuIndex == i) {
        this.bufferGraphics.setColor(255, 255, 0);
        this.bufferGraphics.drawString(items[i], 120 - smallFont.stringWidth(items[i]) / 2, 320 * (i + 1) / 8 - 10, Graphics.TOP | Graphics.LEFT);
        this.bufferGraphics.setColor(255, 255, 255);
      } else {
        if (i == 1 && highlightSecond) {
          this.bufferGraphics.setColor(0xff0000);
        } else {
          this.bufferGraphics.setColor(0xffffff);
        }
        this.bufferGraphics.drawString(items[i], 120 - smallFont.stringWidth(items[i]) / 2, 320 * (i + 1) / 8 - 10, Graphics.TOP | Graphics.LEFT);
      }
    }
    this.bufferGraphics.setColor(0, 255, 255);
    this.bufferGraphics.drawString("\u786e\u5b9a", 0, 318, Graphics.BOTTOM | Graphics.LEFT);
    // Every new game starts from the main menu, which clears the last one.
    if (this.gameState == 2) {
      this.totalScore = 0;
      this.score = 0;
      this.bonusCount = 0;
      this.itemCount = 0;
      this.level = 1;
      this.lives = 3;
      this.pressedKey = 0;
    }
  }

  private void mainMenu()
  {
    this.previousState = 2;
    drawMenu(this.mainMenuItems, true);
  }

  private void handleInput()
  {
    // The -6 soft key pauses. Input stops there for this frame.
    if (this.pressedKey == -6) {
      this.gameState = 3;
      this.pressedKey = 0;
      return;
    }
    switch (this.moveKey) {
    case 2:
      // The jump flag is cleared once used, so one press gives one jump. The left and right flags
      // stay set until keyReleased clears them, so walking continues while the key is held.
      if (this.canJump) {
        this.velocityY = this.jumpSpeed;
        this.playerState = this.stateAir;
      }
      this.moveKey = 0;
      break;
    case 4:
      this.walking = true;
      this.facingRight = false;
      this.velocityX = -this.walkSpeed;
      break;
    case 6:
      this.walking = true;
      this.facingRight = true;
      this.velocityX = this.walkSpeed;
      break;
    default:
      break;
    }
    // 重力
    if (this.velocityY < this.maxFallSpeed) {
      // velocityY grows by 1 each frame up to 7. A jump at -12 reaches its peak after 12 frames
      // and full fall speed after 19.
      this.gravityTicks++;
      if (this.gravityTicks >= 1) {
        this.velocityY++;
        this.fallAcceleration += 2;
        this.gravityTicks = 0;
      }
      if (this.velocityY > 0) {
        return;
      }
    } else {
      this.velocityY = this.maxFallSpeed;
      this.fallAcceleration = 2;
    }
  }

  // 两个矩形各自向内收缩后是否相交
  private static boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
  {
    // Each box shrinks 1 px on every side, and edges that touch after that still count. A 24 px
    // box at x 0 overlaps one at x 22, but not one at x 23.
    x1++;
    y1++;
    width1 -= 2;
    height1 -= 2;
    x2++;
    y2++;
    width2 -= 2;
    height2 -= 2;
    if ((y2 + height2 < y1) ||
      (y2 > y1 + height1) ||
      (x2 + width2 < x1) ||
      (x2 > x1 + width1))
      return false;
    return true;
  }

  private void checkPortals()
  {
    if (this.playerState == this.stateTeleport) {
      return;
    }
    // Finds the first 16x16 portal that overlaps the player.
    this.portalIndex = -1;
    for (int i = 0; i < this.portalCount; i++) {
      int portalX = this.portals[0][i] * this.tileWidth;
      int portalY = this.portals[1][i] * this.tileHeight;
      if (intersects(this.playerX, this.playerY, this.playerWidth, this.playerHeight, portalX, portalY, 16, 16)) {
        this.portalIndex = i;
        break;
      }
    }
    // 离开传送点之前不会再次触发
    if (this.onPortal) {
      // While the latch is set, nothing triggers. The latch clears only on a frame when the player
      // overlaps no portal.
      if (this.portalIndex == -1) {
        this.onPortal = false;
      }
      return;
    }
    if (this.portalIndex == -1) {
      return;
    }
    this.onPortal = true;
    this.playerFrame = 1;
    this.moveKey = 0;
    // Snaps the player onto the portal before the teleport bob, and drops any pending move.
    this.playerX = this.portals[0][this.portalIndex] * this.tileWidth;
    this.playerY = this.portals[1][this.portalIndex] * this.tileHeight;
    this.playerState = this.stateTeleport;
  }

  // 在屏幕可见范围内随机出现奖励道具，一段时间后消失
  private void updateBonus()
  {
    if (this.bonusVisible) {
      // After 50 visible frames both bonus cells are cleared. Collecting the bonus clears the
      // cells but leaves bonusVisible set until this timeout, so no new bonus appears earlier.
      this.bonusTimer++;
      if (this.bonusTimer >= this.bonusLifetime) {
        this.bonusTimer = 0;
        this.tiles[this.bonusRow][this.bonusCol] = 0;
        this.tiles[this.bonusRow + 1][this.bonusCol + 1] = 0;
        this.bonusVisible = false;
        return;
      }
    } else {
      this.bonusTimer++;
      if (this.bonusTimer >= this.bonusDelay) {
        this.bonusTimer = 0;
        // Every 20 hidden frames one random spot is tried. It lies 1 to 12 columns and 1 to 14
        // rows into the visible area; cameraX 30 with offset 11 gives column 14. The attempt is
        // dropped if any of the four cells is filled or the bonus would overlap the player.
        int firstCol = this.cameraX / this.tileWidth + 1;
        int firstRow = this.cameraY / this.tileHeight + 1;
        this.bonusOffsetCol = Math.abs(this.random.nextInt()) % (this.patternCols - 4);
        this.bonusOffsetRow = Math.abs(this.random.nextInt()) % (this.patternRows - 4);
        this.bonusCol = this.bonusOffsetCol + firstCol;
        this.bonusRow = this.bonusOffsetRow + firstRow;
        this.bonusX = this.bonusCol * this.tileWidth;
        this.bonusY = this.bonusRow * this.tileHeight;
        if (this.tiles[this.bonusRow][this.bonusCol] == 0 && this.tiles[this.bonusRow][this.bonusCol + 1] == 0
            && this.tiles[this.bonusRow + 1][this.bonusCol] == 0 && this.tiles[this.bonusRow + 1][this.bonusCol + 1] == 0
            && !intersects(this.playerX, this.playerY, this.playerWidth, this.playerHeight, this.bonusX, this.bonusY, this.itemWidth, this.itemHeight)) {
          // Uses the same pairing as the items: 85 in the top-left cell and 86 in the
          // bottom-right. The other two cells stay empty.
          this.tiles[this.bonusRow][this.bonusCol] = 85;
          this.tiles[this.bonusRow + 1][this.bonusCol + 1] = 86;
          this.bonusVisible = true;
        }
      }
    }
  }

  private void checkEnemyHits()
  {
    // Walkers, leaves and the patrol monster are each tested as 24x24 boxes, and the first overlap
    // sets the latch. Traps are tested only while active, using their lower hit strip.
    if (!this.hit && this.walkerCount > 0) {
      for (int i = 0; i < this.walkerCount; i++) {
        this.hit = intersects(this.playerX, this.playerY, this.playerWidth, this.playerHeight, this.walkerX[i], this.walkerY[i], this.itemWidth, this.itemHeight);
        if (this.hit) {
          break;
        }
      }
    }
    if (!this.hit && this.leafCount > 0) {
      for (int i = 0; i < this.leafCount; i++) {
        this.hit = intersects(this.playerX, this.playerY, this.playerWidth, this.playerHeight, this.leafX[i], this.leafY[i], this.itemWidth, this.itemHeight);
        if (this.hit) {
          break;
        }
      }
    }
    if (!this.hit && this.pathMonsterActive) {
      this.hit = intersects(this.playerX, this.playerY, this.playerWidth, this.playerHeight, this.pathMonsterX, this.pathMonsterY, this.itemWidth, this.itemHeight);
    }
    if (!this.hit && this.trapCount > 0) {
      for (int i = 0; i < this.trapCount; i++) {
        if (this.trapActive[i]) {
          this.trapX = this.trapPositions[i][0] * this.tileWidth;
          this.trapY = this.trapPositions[i][1] * this.tileHeight + this.trapYOffset;
          this.hit = intersects(this.playerX, this.playerY, this.playerWidth, this.playerHeight, this.trapX, this.trapY, this.trapWidth, this.trapHeight);
          if (this.hit) {
            break;
          }
        }
      }
    }
    // One hit costs one life and turns off vulnerability until blinking ends. Losing the last life
    // starts the death and lose sequence rather than the hurt state.
    if (this.hit) {
      this.vulnerable = false;
      this.lives--;
      if (this.lives == 0) {
        this.playerState = this.stateDead;
        this.gameLost = true;
        return;
      }
      this.playerState = this.stateHurt;
    }
  }

  private void gameScreen()
  {
    clearScreen();
    // The camera freezes while exiting and dying, so the door animation and the fly-off happen at
    // fixed screen positions.
    if (this.playerState != this.stateExit && this.playerState != this.stateDead) {
      updateCamera();
    }
    drawBackground();
    updateBonus();
    drawTiles();
    // Input is read only in the ground and air states.
    if (this.playerState != 3 && this.playerState != this.stateExit && this.playerState != this.stateDead
        && this.playerState != this.stateHurt && this.playerState != this.stateTeleport) {
      handleInput();
    }
    updatePlayer();
    if (this.vulnerable) {
      checkEnemyHits();
    }
    if (this.portalCount > 0) {
      checkPortals();
    }
    if (this.pathMonsterActive) {
      updatePathMonster();
    }
    // Enemies and traps are drawn after the player, so they appear on top of the sprite.
    if (this.walkerCount > 0) {
      updateWalkers();
    }
    if (this.leafCount > 0) {
      updateLeaves();
    }
    if (this.portalCount > 0) {
      drawPortals();
    }
    if (this.trapCount > 0) {
      drawTraps();
    }
    if (this.levelWon) {
      drawWin();
    }
    if (this.gameLost) {
      drawLose();
    }
    drawHud();
    drawMenuLabel();
  }

  private void drawMenuLabel()
  {
    // Clips to the bottom-left 70x25 px before drawing the label, so nothing else on that row is
    // touched.
    this.bufferGraphics.setClip(0, this.bufferImage.getHeight() - 25, 70, 25);
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.drawString("\u83dc\u5355", 2, this.bufferImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
  }

  // 云朵在屏幕内来回飘动
  private void drawCloud()
  {
    // The cloud moves 1 px per frame vertically and 2 px horizontally, reversing at the screen
    // edges.
    if (this.cloudMovingDown) {
      this.cloudY += this.cloudSpeedY;
      if (this.cloudY + this.cloudHeight >= 320) {
        this.cloudY = 320 - this.cloudHeight;
        this.cloudMovingDown = false;
      }
    } else {
      this.cloudY -= this.cloudSpeedY;
      if (this.cloudY <= 0) {
        this.cloudY = 0;
        this.cloudMovingDown = true;
      }
    }
    if (this.cloudMovingRight) {
      this.cloudX += this.cloudSpeedX;
      if (this.cloudX + this.cloudWidth > 240) {
        this.cloudX = 240 - this.cloudWidth;
        this.cloudMovingRight = false;
      }
    } else {
      this.cloudX -= this.cloudSpeedX;
      if (this.cloudX <= 0) {
        this.cloudX = 0;
        this.cloudMovingRight = true;
      }
    }
    this.bufferGraphics.drawImage(this.cloudImage, this.cloudX, this.cloudY, 0);
  }

  private void drawPortals()
  {
    // A single frame counter cycles 0 to 3 for every portal, picking 16 px cells of portalImage.
    this.portalFrame++;
    if (this.portalFrame == 4) {
      this.portalFrame = 0;
    }
    for (int i = 0; i < this.portalCount; i++) {
      int drawX = this.portals[0][i] * this.tileWidth - this.cameraX;
      int drawY = this.portals[1][i] * this.tileHeight - this.cameraY;
      this.bufferGraphics.setClip(drawX, drawY, 16, 16);
      this.bufferGraphics.drawImage(this.portalImage, drawX - this.portalFrame * 16, drawY, 0);
    }
  }

  private void drawWin()
  {
    this.winTicks++;
    // With winTargetY 110, the banner stops on frame 28 and holds until frame 30. Then the score
    // screen (12) opens with the menu selection reset.
    this.winY += this.winSpeed;
    if (this.winY >= this.winTargetY) {
      this.winY = this.winTargetY;
    }
    this.bufferGraphics.setClip(this.winX, this.winY, this.winImage.getWidth(), this.winImage.getHeight());
    this.bufferGraphics.drawImage(this.winImage, this.winX, this.winY, 0);
    if (this.winTicks >= 30) {
      this.winTicks = 0;
      this.menuIndex = 0;
      this.menuKey = 0;
      this.gameState = 12;
    }
  }

  private void showNameForm()
  {
    // The form is built and shown only once per level, since startLevel clears nameFormShown.
    // Later ticks in state 15 do nothing until commandAction receives OK.
    if (!this.nameFormShown)
    {
      this.nameFormShown = true;
      this.nameForm = new Form("\u8bf7\u8f93\u5165\u60a8\u7684\u59d3\u540d");
      // Names are limited to 4 characters.
      this.nameField = new TextField("\u59d3\u540d", null, 4, TextField.ANY);
      // commandAction handles the OK command.
      this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
      this.nameForm.append(this.nameField);
      this.nameForm.addCommand(this.okCommand);
      this.nameForm.setCommandListener(this);
      GameMIDlet.display.setCurrent(this.nameForm);
    }
  }

  /**
   * Called with id 5, the lowest entry after insertScore's sort. A total must beat it to qualify
   * for the ranking.
   */
  private int recordScoreAt(int recordId)
  {
    return Integer.parseInt(readRecord(recordId)[1]);
  }

  private void scoreScreen()
  {
    clearScreen();
    drawMenuBackground();
    this.bufferGraphics.setFont(defaultFont);
    this.bufferGraphics.drawString("\u5f97\u5206\u7edf\u8ba1", 120, 30, Graphics.TOP | Graphics.HCENTER);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.setClip(40, 60, this.itemWidth, this.itemHeight);
    this.bufferGraphics.drawImage(this.itemImage, 40 - 2 * this.itemWidth, 60, 0);
    this.bufferGraphics.setClip(0, 0, 240, 320);
    // The counts build up across levels and are reset only by the main menu. The icons are item
    // cells 2, 5 and 0.
    this.scoreLine = "  x " + this.itemCount + "    =    " + this.itemCount * this.itemPoints;
    this.bufferGraphics.drawString(this.scoreLine, 60, 70, 0);
    this.bufferGraphics.setClip(40, 90, this.itemWidth, this.itemHeight);
    this.bufferGraphics.drawImage(this.itemImage, 40 - 5 * this.itemWidth, 90, 0);
    this.bufferGraphics.setClip(0, 0, 240, 320);
    this.scoreLine = "  x " + this.lives + "    =    " + this.lives * this.lifePoints;
    this.bufferGraphics.drawString(this.scoreLine, 60, 100, 0);
    this.bufferGraphics.setClip(40, 120, this.itemWidth, this.itemHeight);
    this.bufferGraphics.drawImage(this.itemImage, 40 - 0 * this.itemWidth, 120, 0);
    this.bufferGraphics.setClip(0, 0, 240, 320);
    this.scoreLine = "  x " + this.bonusCount + "    =    " + this.bonusPoints * this.bonusCount;
    this.bufferGraphics.drawString(this.scoreLine, 60, 130, 0);
    // Recomputed every frame. For example, 12 items, 2 lives and 3 bonuses give 240 + 200 + 150 =
    // 590.
    this.totalScore = this.itemCount * this.itemPoints + this.lives * this.lifePoints + this.bonusPoints * this.bonusCount;
    this.scoreLine = "\u603b\u5206  =    " + this.totalScore;
    this.bufferGraphics.drawString(this.scoreLine, 50, 165, 0);
    this.scoreTicks++;
    // After 20 frames: a lost game checks for a ranking place, the last level leads to the
    // completion screen, and any other won level carries the total into score and moves to the
    // next level's intro.
    if (this.scoreTicks >= 20) {
      this.scoreTicks = 0;
      this.pressedKey = 0;
      if (this.gameLost) {
        openRecordStore();
        if (this.totalScore > recordScoreAt(5)) {
          this.gameState = 14;
        } else {
          this.gameState = 2;
        }
        closeRecordStore();
        return;
      }
      if (this.levelWon) {
        if (this.level == this.levelCount) {
          this.gameCompleted = true;
          this.gameState = 16;
          return;
        }
        this.score = this.totalScore;
        this.gameState = 5;
        this.level++;
      }
    }
  }

  private void drawLose()
  {
    // 先让玩家飞出屏幕顶部
    if (this.playerY + this.playerHeight > 0) {
      this.playerY -= 3;
      return;
    }
    // Once the player is above the map (world y, with the camera frozen), the lose banner slides
    // in. After 30 frames the score screen opens with lives at 0, so no life bonus is counted.
    this.loseTicks++;
    this.loseY += this.loseSpeed;
    if (this.loseY >= this.loseTargetY) {
      this.loseY = this.loseTargetY;
    }
    this.bufferGraphics.setClip(this.loseX, this.loseY, this.loseImage.getWidth(), this.loseImage.getHeight());
    this.bufferGraphics.drawImage(this.loseImage, this.loseX, this.loseY, 0);
    if (this.loseTicks >= 30) {
      this.loseTicks = 0;
      this.loseY = 0;
      this.menuIndex = 0;
      this.menuKey = 0;
      this.level = 1;
      this.lives = 0;
      this.gameState = 12;
    }
  }

  private void startLevel()
  {
    // Themes change in pairs of levels: levels 1 to 12 cycle through themes 0, 1 and 2, and levels
    // 13 to 15 use theme 3.
    switch (this.level) {
    case 1:
    case 2:
    case 7:
    case 8:
      this.theme = 0;
      break;
    case 3:
    case 4:
    case 9:
    case 10:
      this.theme = 1;
      break;
    case 5:
    case 6:
    case 11:
    case 12:
      this.theme = 2;
      break;
    case 13:
    case 14:
    case 15:
      this.theme = 3;
      break;
    default:
      break;
    }
    // Counts and load indexes are reset before loadScript, so a feature missing from the script
    // stays off. loadMap must run after the star count is zeroed.
    this.starTotal = 0;
    this.starsCollected = 0;
    this.doorClosed = true;
    this.pathMonsterActive = false;
    this.nodeLoadIndex = 0;
    this.routeLoadIndex = 0;
    this.directionLoadIndex = 0;
    this.walkerLoadIndex = 0;
    this.leafLoadIndex = 0;
    this.trapLoadIndex = 0;
    this.portalLoadIndex = 0;
    this.portalCount = 0;
    this.trapCount = 0;
    this.walkerCount = 0;
    this.leafCount = 0;
    this.nameFormShown = false;
    clearMap();
    loadMap();
    this.winY = 0;
    this.loseY = 0;
    loadScript();
    this.playerVisible = true;
    this.blinking = false;
    this.vulnerable = true;
    this.hit = false;
    this.joinRanking = true;
    // These flags still hold the previous level's outcome here. They restart the run from level 1
    // and are then cleared below.
    if (this.gameLost) {
      this.score = 0;
      this.totalScore = 0;
      this.lives = 3;
      this.level = 1;
    }
    if (this.levelWon && this.gameCompleted) {
      this.gameCompleted = false;
      this.totalScore = 0;
      this.score = 0;
      this.lives = 3;
      this.level = 1;
    }
    this.levelWon = false;
    this.gameLost = false;
    this.playerState = this.stateAir;
    this.playerFrame = 1;
    this.onPortal = false;
    this.doorFrame = 0;
    this.menuKey = 0;
    this.moveKey = 0;
    this.actionKey = 0;
    this.bonusVisible = false;
    this.bonusBlink = true;
    this.bonusTimer = 0;
    this.cloudX = 10;
    this.cloudY = 10;
    this.cloudMovingDown = true;
    this.cloudMovingRight = true;
  }

  // 沿路径节点往返巡逻的怪物
  private void updatePathMonster()
  {
    // The direction reverses at either end of the route. With routeLength 2 the position goes 0,
    // 1, 2, then 1, 0, and so on.
    if (this.routeForward) {
      if (this.routePosition == this.routeLength) {
        this.routeForward = false;
      }
    } else if (this.routePosition == 0) {
      this.routeForward = true;
    }
    // Forward segment k runs from route[k] to route[k + 1] using forwardDirections[k]. Backward
    // travel from k goes to route[k - 1] using the reverse of segment k - 1. The monster is placed
    // on the segment's start node.
    if (this.segmentDone) {
      this.fromNode = this.route[this.routePosition];
      if (this.routeForward) {
        this.toNode = this.route[this.routePosition + 1];
        this.pathDirection = this.forwardDirections[this.routePosition];
      } else {
        this.toNode = this.route[this.routePosition - 1];
        this.pathDirection = this.backwardDirections[this.routePosition - 1];
      }
      this.pathMonsterX = this.pathNodes[this.fromNode][0] * this.tileWidth;
      this.pathMonsterY = this.pathNodes[this.fromNode][1] * this.tileHeight;
      this.pathTargetX = this.pathNodes[this.toNode][0] * this.tileWidth;
      this.pathTargetY = this.pathNodes[this.toNode][1] * this.tileHeight;
      this.segmentDone = false;
    }
    switch (this.pathDirection) {
    // The monster moves 4 px per frame and is snapped to the target node when it reaches or passes
    // it, which ends the segment.
    case 1:
      this.pathMonsterY -= this.pathSpeedY;
      if (this.pathMonsterY <= this.pathTargetY) {
        this.pathMonsterY = this.pathTargetY;
        this.segmentDone = true;
        if (this.routeForward) {
          this.routePosition++;
        } else {
          this.routePosition--;
        }
      }
      break;
    case 2:
      this.pathMonsterY += this.pathSpeedY;
      if (this.pathMonsterY >= this.pathTargetY) {
        this.pathMonsterY = this.pathTargetY;
        this.segmentDone = true;
        if (this.routeForward) {
          this.routePosition++;
        } else {
          this.routePosition--;
        }
      }
      break;
    case 3:
      this.pathMonsterFacingRight = false;
      this.pathMonsterX -= this.pathSpeedX;
      if (this.pathMonsterX <= this.pathTargetX) {
        this.pathMonsterX = this.pathTargetX;
        this.segmentDone = true;
        if (this.routeForward) {
          this.routePosition++;
        } else {
          this.routePosition--;
        }
      }
      break;
    case 4:
      this.pathMonsterFacingRight = true;
      this.pathMonsterX += this.pathSpeedX;
      if (this.pathMonsterX >= this.pathTargetX) {
        this.pathMonsterX = this.pathTargetX;
        this.segmentDone = true;
        if (this.routeForward) {
          this.routePosition++;
        } else {
          this.routePosition--;
        }
      }
      break;
    default:
      break;
    }
    this.bufferGraphics.setClip(this.pathMonsterX - this.cameraX, this.pathMonsterY - this.cameraY, this.itemWidth, this.itemHeight);
    // Frames alternate between monster cells 2 and 3. Moving right uses the second row of the
    // image and moving left the first. Vertical moves keep the last horizontal facing.
    if (this.pathMonsterFacingRight) {
      if (this.pathMonsterAnim) {
        this.bufferGraphics.drawImage(this.monsterImage, this.pathMonsterX - this.cameraX - 2 * this.itemWidth, this.pathMonsterY - this.cameraY - this.itemHeight, 0);
        this.pathMonsterAnim = false;
        return;
      }
      this.bufferGraphics.drawImage(this.monsterImage, this.pathMonsterX - this.cameraX - 3 * this.itemWidth, this.pathMonsterY - this.cameraY - this.itemHeight, 0);
      this.pathMonsterAnim = true;
      return;
    }
    if (this.pathMonsterAnim) {
      this.bufferGraphics.drawImage(this.monsterImage, this.pathMonsterX - this.cameraX - 2 * this.itemWidth, this.pathMonsterY - this.cameraY, 0);
      this.pathMonsterAnim = false;
      return;
    }
    this.bufferGraphics.drawImage(this.monsterImage, this.pathMonsterX - this.cameraX - 3 * this.itemWidth, this.pathMonsterY - this.cameraY, 0);
    this.pathMonsterAnim = true;
  }

  // 叶子水平往返，同时上下起伏
  private void updateLeaves()
  {
    // Each leaf is drawn before it moves. Frame 0 shows while rising and frame 1 while falling.
    for (int i = 0; i < this.leafCount; i++) {
      this.bufferGraphics.setClip(this.leafX[i] - this.cameraX, this.leafY[i] - this.cameraY, this.leafWidth, this.leafHeight);
      if (this.leafMovingRight[i]) {
        this.bufferGraphics.drawImage(this.leafImage, this.leafX[i] - this.cameraX - this.leafFrame[i] * this.leafWidth, this.leafY[i] - this.cameraY, 0);
      } else {
        this.bufferGraphics.drawImage(this.leafImage, this.leafX[i] - this.cameraX - this.leafFrame[i] * this.leafWidth, this.leafY[i] - this.cameraY - this.leafHeight, 0);
      }
      if (this.leafMovingRight[i]) {
        this.leafX[i] += this.leafSpeed;
        int limit;
        // The right limit is the end X when the start is on the left, otherwise the start X. A
        // leaf spawned at column 10 heading to column 4 swings between x 48 and x 120.
        if (this.leafForward[i]) {
          limit = this.leafEndX[i];
        } else {
          limit = this.leafStartX[i];
        }
        if (this.leafX[i] >= limit) {
          this.leafX[i] = limit;
          this.leafMovingRight[i] = false;
        }
        if (this.leafRising[i]) {
          this.leafFrame[i] = 0;
          this.leafY[i] -= this.leafRiseSpeed;
          if (this.leafY[i] <= this.leafTopY[i]) {
            this.leafY[i] = this.leafTopY[i];
            this.leafRising[i] = false;
          }
        } else {
          this.leafFrame[i] = 1;
          this.leafY[i] += this.leafFallSpeed;
          if (this.leafY[i] >= this.leafBottomY[i]) {
            this.leafY[i] = this.leafBottomY[i];
            this.leafRising[i] = true;
          }
        }
      } else {
        this.leafX[i] -= this.leafSpeed;
        int limit;
        if (this.leafForward[i]) {
          limit = this.leafStartX[i];
        } else {
          limit = this.leafEndX[i];
        }
        if (this.leafX[i] <= limit) {
          this.leafX[i] = limit;
          this.leafMovingRight[i] = true;
        }
        if (this.leafRising[i]) {
          this.leafFrame[i] = 0;
          this.leafY[i] -= this.leafRiseSpeed;
          if (this.leafY[i] <= this.leafTopY[i]) {
            this.leafY[i] = this.leafTopY[i];
            this.leafRising[i] = false;
          }
        } else {
          this.leafFrame[i] = 1;
          this.leafY[i] += this.leafFallSpeed;
          if (this.leafY[i] >= this.leafBottomY[i]) {
            this.leafY[i] = this.leafBottomY[i];
            this.leafRising[i] = true;
          }
        }
      }
    }
  }

  /**
   * While the canvas is hidden, the music is disabled if sound is on, and showNotify enables it
   * again.
   */
  public final void hideNotify()
  {
    if (soundOn) {
      music.setEnabled(false);
    }
  }

  public final void showNotify()
  {
    if (soundOn) {
      music.setEnabled(true);
    }
  }

  private void updateWalkers()
  {
    // All walkers share one two-frame animation that flips every frame.
    if (this.walkerFrame == 0) {
      this.walkerFrame = 1;
    } else {
      this.walkerFrame = 0;
    }
    // Each walker is drawn before it moves. It moves 2 px per frame and turns when it reaches its
    // minimum or maximum X.
    for (int i = 0; i < this.walkerCount; i++) {
      this.bufferGraphics.setClip(this.walkerX[i] - this.cameraX, this.walkerY[i] - this.cameraY, this.itemWidth, this.itemHeight);
      if (this.walkerMovingRight[i]) {
        this.bufferGraphics.drawImage(this.monsterImage, this.walkerX[i] - this.cameraX - this.walkerFrame * this.itemWidth, this.walkerY[i] - this.cameraY, 0);
      } else {
        this.bufferGraphics.drawImage(this.monsterImage, this.walkerX[i] - this.cameraX - this.walkerFrame * this.itemHeight, this.walkerY[i] - this.cameraY - this.itemHeight, 0);
      }
      if (this.walkerMovingRight[i]) {
        this.walkerX[i] += this.walkerSpeed;
        if (this.walkerX[i] >= this.walkerMaxX[i]) {
          this.walkerX[i] = this.walkerMaxX[i];
          this.walkerMovingRight[i] = false;
        }
      } else {
        this.walkerX[i] -= this.walkerSpeed;
        if (this.walkerX[i] <= this.walkerMinX[i]) {
          this.walkerX[i] = this.walkerMinX[i];
          this.walkerMovingRight[i] = true;
        }
      }
    }
  }

  private void clearScreen()
  {
    // Resetting the clip stops earlier setClip calls from cutting into the next drawing.
    this.bufferGraphics.setColor(0xffffff);
    this.bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
    this.bufferGraphics.setClip(0, 0, 240, 320);
  }

  /**
   * Must be called once, after construction. Starting the same Thread a second time throws
   * IllegalThreadStateException.
   */
  public final void start()
  {
    this.thread.start();
  }

  private void exitScreen()
  {
    try {
      exitLogo = Image.createImage("/xjoy.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.fillRect(0, 0, 240, 320);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.fillRect(0, 0, 240, 320);
    // State 20 asks to confirm exiting, and state 21 shows the exit logo and its message.
    // keyPressed handles the soft keys for both.
    switch (this.gameState) {
    case 20:
      this.bufferGraphics.setColor(0xffffff);
      this.bufferGraphics.drawString("\u786e\u8ba4\u8981\u9000\u51fa\u6e38\u620f?",
          240 - smallFont.stringWidth("\u786e\u8ba4\u8981\u9000\u51fa\u6e38\u620f?") >> 1, 106, Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString("\u5426", 240 - smallFont.stringWidth("\u5426"), 320 - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString("\u662f", 0, 320 - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      break;
    case 21:
      this.bufferGraphics.drawImage(exitLogo, 240 - exitLogo.getWidth() >> 1, 320 - exitLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.setColor(0xffffff);
      this.bufferGraphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
          240 - smallFont.stringWidth("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f") >> 1, 106, Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053",
          240 - smallFont.stringWidth("\u5c3d\u5728\u6e38\u620f\u9891\u9053") >> 1, 106 + smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString("wap.games.example", 240 - smallFont.stringWidth("wap.games.example") >> 1, 106 + smallFont.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString("\u9000\u51fa", 240 - smallFont.stringWidth("\u9000\u51fa"), 320 - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      this.bufferGraphics.drawString("\u786e\u8ba4", 0, 320 - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
      break;
    default:
      break;
    }
  }

  private void confirmScreen()
  {
    this.bufferGraphics.setColor(0);
    this.bufferGraphics.fillRect(0, 0, 240, 320);
    this.bufferGraphics.setFont(smallFont);
    this.bufferGraphics.setColor(0xffffff);
    // State 17 asks about returning to the main menu and state 18 about exiting. In both, -6 goes
    // to the main menu and -7 goes back to pause.
    switch (this.gameState) {
    case 17:
      this.bufferGraphics.drawString("\u786e\u8ba4\u8981\u8fd4\u56de\u4e3b\u83dc\u5355?",
          240 - smallFont.stringWidth("\u786e\u8ba4\u8981\u8fd4\u56de\u4e3b\u83dc\u5355?") >> 1, 106, Graphics.TOP | Graphics.LEFT);
      break;
    case 18:
      this.bufferGraphics.drawString("\u786e\u8ba4\u8981\u9000\u51fa\u6e38\u620f\u5417?",
          240 - smallFont.stringWidth("\u786e\u8ba4\u8981\u9000\u51fa\u6e38\u620f\u5417?") >> 1, 106, Graphics.TOP | Graphics.LEFT);
      break;
    default:
      break;
    }
    this.bufferGraphics.drawString("\u662f", 0, 320 - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    this.bufferGraphics.drawString("\u5426", 240 - smallFont.stringWidth("\u5426"), 320 - smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
  }

  public final void keyPressed(int keyCode)
  {
    this.keyIdleTicks = 0;
    // The main and pause menus act on the key directly below, so pressedKey is not set there.
    if ((this.gameState != 3) && (this.gameState != 2)) this.pressedKey = keyCode;
    switch (this.gameState)
    {
    // -6, -5 and the 5 key choose the item, and up and down wrap through items 0 to 6. Item 1
    // makes a platform request and then quits, and item 4 opens the record store before showing
    // the ranking.
    case 2:
      switch (keyCode)
      {
      case -6:
      case -5:
      case KEY_NUM5:
        switch (this.menuIndex)
        {
        case 0:
          this.gameState = 5;
          break;
        case 1:
          try {
            GameMIDlet.instance.platformRequest("http://games.example/go/more");
          } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
          }
          GameMIDlet.instance.quit();
          break;
        case 2:
          this.gameState = 10;
          break;
        case 3:
          loadHelpText();
          this.gameState = 6;
          break;
        case 4:
          openRecordStore();
          this.gameState = 9;
          break;
        case 5:
          loadAboutText();
          this.gameState = 22;
          break;
        case 6:
          this.gameState = 20;
          break;
        default:
          break;
        }
        break;
      case -2:
      case KEY_NUM8:
        this.menuIndex++;
        if (this.menuIndex > 6) {
          this.menuIndex = 0;
        }
        break;
      case -1:
      case KEY_NUM2:
        this.menuIndex--;
        if (this.menuIndex < 0) {
          this.menuIndex = 6;
        }
        break;
      default:
        break;
      }
      break;
    // The pause menu works the same way over items 0 to 3. Item 3 asks for confirmation (17)
    // before returning to the main menu.
    case 3:
      switch (keyCode)
      {
      case -6:
      case -5:
      case KEY_NUM5:
        switch (this.menuIndex)
        {
        case 0:
          this.gameState = 1;
          break;
        case 1:
          this.gameState = 10;
          break;
        case 2:
          this.gameState = 6;
          loadHelpText();
          break;
        case 3:
          this.gameState = 17;
          break;
        default:
          break;
        }
        break;
      case -2:
      case KEY_NUM8:
        this.menuIndex++;
        if (this.menuIndex > 3) {
          this.menuIndex = 0;
        }
        break;
      case -1:
      case KEY_NUM2:
        this.menuIndex--;
        if (this.menuIndex < 0) {
          this.menuIndex = 3;
        }
        break;
      default:
        break;
      }
      break;
    case 17:
      switch (keyCode) {
      case -7:
        this.gameState = 3;
        this.menuIndex = 0;
        break;
      case -6:
        this.gameState = 2;
        break;
      default:
        break;
      }
      break;
    case 18:
      switch (keyCode) {
      case -7:
        this.gameState = 3;
        this.menuIndex = 0;
        break;
      case -6:
        this.gameState = 2;
        this.menuIndex = 0;
        break;
      default:
        break;
      }
      break;
    case 20:
      switch (keyCode) {
      case -7:
        this.gameState = 2;
        this.menuIndex = 0;
        break;
      case -6:
        this.gameState = 21;
        break;
      default:
        break;
      }
      break;
    case 21:
      switch (keyCode) {
      case -7:
        GameMIDlet.instance.quit();
        break;
      case -6:
        try {
          GameMIDlet.instance.platformRequest("http://games.example/go/more");
        } catch (ConnectionNotFoundException e) {
          e.printStackTrace();
        }
        GameMIDlet.instance.quit();
        break;
      default:
        break;
      }
      break;
    default:
      break;
    }
    // 记录按键状态，供各界面轮询
    switch (keyCode) {
    case -7:
      // A field set from 0 holds the soft-key code -7 or -6, while the other keys store 2, 4, 5, 6
      // or 8. Because values are OR-ed in, a consumer must reset its field to 0 after reading it:
      // otherwise a 2 followed by a 4 reads as 6. The jump replaces moveKey, so a held left or
      // right does not turn it into a 6.
      this.menuKey |= -7;
      this.scrollKey |= 5;
      this.directionKey |= -7;
      break;
    case -6:
      // The -6 soft key also stores 5 in the action, menu and select flags, so screens that wait
      // for 5 also accept it.
      this.actionKey |= 5;
      this.menuKey |= 5;
      this.moveKey |= -6;
      this.selectKey |= 5;
      this.directionKey |= -6;
      break;
    case -4:
      this.actionKey |= 6;
      this.moveKey |= 6;
      this.directionKey |= 6;
      break;
    case -3:
      this.actionKey |= 4;
      this.moveKey |= 4;
      this.directionKey |= 4;
      break;
    case -2:
      this.menuKey |= 8;
      this.scrollKey |= 8;
      break;
    case -1:
      this.menuKey |= 2;
      this.scrollKey |= 2;
      this.moveKey = 2;
      break;
    case KEY_NUM2:
      this.menuKey |= 2;
      this.scrollKey |= 2;
      this.moveKey = 2;
      break;
    case KEY_NUM4:
      this.actionKey |= 4;
      this.moveKey |= 4;
      this.directionKey |= 4;
      break;
    case KEY_NUM5:
      this.actionKey |= 5;
      this.menuKey |= 5;
      break;
    case KEY_NUM6:
      this.actionKey |= 6;
      this.moveKey |= 6;
      this.directionKey |= 6;
      break;
    case KEY_NUM8:
      this.menuKey |= 8;
      this.scrollKey |= 8;
      break;
    default:
      break;
    }
  }

  public final void keyReleased(int keyCode)
  {
    // Releasing any left or right key stops horizontal motion and clears moveKey, which also drops
    // a jump that has not yet been taken.
    switch (keyCode) {
    case -4:
      this.velocityX = 0;
      this.walking = false;
      this.moveKey = 0;
      break;
    case -3:
      this.velocityX = 0;
      this.walking = false;
      this.moveKey = 0;
      break;
    case KEY_NUM4:
      this.velocityX = 0;
      this.walking = false;
      this.moveKey = 0;
      break;
    case KEY_NUM6:
      this.velocityX = 0;
      this.walking = false;
      this.moveKey = 0;
      break;
    default:
      break;
    }
    // Any release clears pressedKey, so it holds a key only while that key is down, unless a
    // screen has cleared it already.
    this.pressedKey = 0;
  }

  // 计算从起点到终点的移动与一个砖块的首次接触
  private static boolean sweepTile(int fromX, int fromY, int toX, int toY, TileBox box, SweepResult result)
  {
    // The box is the tile grown by the mover's size on its top and left, so tracing the mover's
    // top-left point against it works the same as box against box. The extra 2 px on left and top,
    // and the 1 px shifts below, line the stop position up with the tile edge.
    int left = box.left + 2;
    int top = box.top + 2;
    int right = box.right;
    int bottom = box.bottom;
    boolean found = false;
    fromX++;
    toX++;
    fromY++;
    if (fromY != ++toY) {
      int edge;
      if (toY > fromY) {
        edge = top;
      } else {
        edge = bottom;
      }
      int time;
      int crossX;
      // time is an integer quotient: 0 when the edge lies inside the move and 1 when it sits
      // exactly at the move's end. A stored contact is replaced only by a strictly smaller time,
      // so the vertical test below wins ties within one tile.
      if ((time = (edge - fromY) / (toY - fromY)) >= 0 && time <= 1
          && (crossX = fromX + (toX - fromX) * time) >= left && crossX <= right && time < result.time) {
        found = true;
        result.axis = 2;
        result.time = time;
        if (toY > fromY) {
          // Stops one pixel short of the edge. Trace: with tile top 120 and mover height 22, top
          // is 100. A fall from y 95 to 102 gives time 0 and ends at 98, the mover's bottom flush
          // with the tile top.
          edge--;
        } else {
          edge++;
        }
        result.x = crossX;
        result.y = edge;
      }
    }
    if (fromX != toX) {
      int edge;
      if (toX > fromX) {
        edge = left;
      } else {
        edge = right;
      }
      int time;
      int crossY;
      if ((time = (edge - fromX) / (toX - fromX)) >= 0 && time <= 1
          && (crossY = fromY + (toY - fromY) * time) >= top && crossY <= bottom && time < result.time) {
        found = true;
        result.axis = 1;
        result.time = time;
        if (toX > fromX) {
          edge--;
        } else {
          edge++;
        }
        result.x = edge;
        result.y = crossY;
      }
    }
    // Undoes the 1 px shift applied to the start and end points, so x and y are the mover's
    // top-left stop position.
    if (found) {
      result.x--;
      result.y--;
    }
    return found;
  }

  // 拾取移动范围内的道具、触发机关与出口
  private void collectItems(int width, int height, int fromX, int fromY, int toX, int toY)
  {
    // Scans every tile touched by the start box and the end box. updatePlayer passes the same
    // point twice, so the column loop below runs right to left over the player's cells.
    int firstCol;
    int lastCol;
    if (toX > fromX) {
      firstCol = fromX / this.tileWidth;
      lastCol = (toX + width) / this.tileWidth;
    } else {
      firstCol = toX / this.tileWidth;
      lastCol = (fromX + width) / this.tileWidth;
    }
    int firstRow;
    int lastRow;
    if (toY > fromY) {
      firstRow = fromY / this.tileHeight;
      lastRow = (toY + height) / this.tileHeight;
    } else {
      firstRow = toY / this.tileHeight;
      lastRow = (fromY + height) / this.tileHeight;
    }
    if (toX > fromX) {
      for (int col = firstCol; col <= lastCol; col++) {
        for (int row = firstRow; row <= lastRow; row++) {
          byte tile;
          if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && (tile = this.tiles[row][col]) != 0) {
            // A 2x2 item can be reached through either its top-left code or its diagonal partner
            // (code plus 9), and both cells are cleared. 25/34 start invulnerable blinking, and
            // 27/36, 29/38 and 31/40 give 20 points each.
            if (tile == 25) {
              this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
              this.vulnerable = false;
              this.blinking = true;
            } else if (tile == 34) {
              this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
              this.vulnerable = false;
              this.blinking = true;
            } else if (tile == 27) {
              this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
              this.score += this.itemPoints;
              this.itemCount++;
            } else if (tile == 36) {
              this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
              this.score += this.itemPoints;
              this.itemCount++;
            } else if (tile == 31) {
              this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
              this.score += this.itemPoints;
              this.itemCount++;
            } else if (tile == 40) {
              this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
              this.score += this.itemPoints;
              this.itemCount++;
            } else if (tile == 29) {
              this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
              this.score += this.itemPoints;
              this.itemCount++;
            } else if (tile == 38) {
              this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
              this.score += this.itemPoints;
              this.itemCount++;
            } else if (tile == 85) {
              this.tiles[row][col] = 0;
              this.tiles[row + 1][col + 1] = 0;
              this.score += this.bonusPoints;
              this.bonusCount++;
            } else if (tile == 86) {
              this.tiles[row][col] = 0;
              this.tiles[row - 1][col - 1] = 0;
              this.score += this.bonusPoints;
              this.bonusCount++;
            } else if (tile == 47) {
              this.tiles[row][col] = 0;
              this.starsCollected++;
            } else if (tile == 45) {
              this.tiles[row][col] = 0;
              this.lives++;
            } else if (tile == 23) {
              // 收集完所有星星后才能进门
              if (this.starTotal == this.starsCollected) {
                this.playerState = this.stateExit;
                this.vulnerable = false;
              }
              // This break only ends the row loop for this column. An exit that is not yet open
              // leaves the player in their current state.
              break;
            }
          }
        }
      }
      return;
    }
    for (int col = lastCol; col >= firstCol; col--) {
      for (int row = firstRow; row <= lastRow; row++) {
        byte tile;
        if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && (tile = this.tiles[row][col]) != 0) {
          if (tile == 25) {
            this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
            this.vulnerable = false;
            this.blinking = true;
          } else if (tile == 34) {
            this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
            this.vulnerable = false;
            this.blinking = true;
          } else if (tile == 27) {
            this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
            this.score += this.itemPoints;
            this.itemCount++;
          } else if (tile == 36) {
            this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
            this.score += this.itemPoints;
            this.itemCount++;
          } else if (tile == 31) {
            this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
            this.score += this.itemPoints;
            this.itemCount++;
          } else if (tile == 40) {
            this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
            this.score += this.itemPoints;
            this.itemCount++;
          } else if (tile == 29) {
            this.tiles[row][col] = this.tiles[row + 1][col + 1] = 0;
            this.score += this.itemPoints;
            this.itemCount++;
          } else if (tile == 38) {
            this.tiles[row][col] = this.tiles[row - 1][col - 1] = 0;
            this.score += this.itemPoints;
            this.itemCount++;
          } else if (tile == 85) {
            this.tiles[row][col] = 0;
            this.tiles[row + 1][col + 1] = 0;
            this.score += this.bonusPoints;
            this.bonusCount++;
          } else if (tile == 86) {
            this.tiles[row][col] = 0;
            this.tiles[row - 1][col - 1] = 0;
            this.score += this.bonusPoints;
            this.bonusCount++;
          } else if (tile == 47) {
            this.tiles[row][col] = 0;
            this.starsCollected++;
          } else if (tile == 45) {
            this.tiles[row][col] = 0;
            this.lives++;
          } else if (tile == 23) {
            if (this.starTotal == this.starsCollected) {
              this.playerState = this.stateExit;
              this.vulnerable = false;
            }
            break;
          }
        }
      }
    }
  }

  // 对移动范围内的所有实心砖块做扫掠碰撞，有碰撞时返回 true
  private boolean sweepMap(int width, int height, int fromX, int fromY, int toX, int toY, SweepResult result)
  {
    int firstCol;
    int lastCol;
    if (toX > fromX) {
      firstCol = fromX / this.tileWidth;
      lastCol = (toX + width) / this.tileWidth;
    } else {
      firstCol = toX / this.tileWidth;
      lastCol = (fromX + width) / this.tileWidth;
    }
    int firstRow;
    int lastRow;
    if (toY > fromY) {
      firstRow = fromY / this.tileHeight;
      lastRow = (toY + height) / this.tileHeight;
    } else {
      firstRow = toY / this.tileHeight;
      lastRow = (fromY + height) / this.tileHeight;
    }
    // 2 means no contact. sweepTile replaces it with 0 or 1 for the first contact found.
    result.time = 2;
    if (toX > fromX) {
      // Only tiles 1 to 4 are solid. Columns are scanned in the direction of motion, so the nearer
      // column is tested first. For a 22 px box moving from x 50 to x 59, columns 4 to 6 are
      // checked.
      for (int col = firstCol; col <= lastCol; col++) {
        for (int row = firstRow; row <= lastRow; row++) {
          byte tile;
          if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && (tile = this.tiles[row][col]) != 0
              && (tile == 4 || tile == 3 || tile == 2 || tile == 1)) {
            TileBox box = new TileBox();
            box.left = col * this.tileWidth;
            box.top = row * this.tileHeight;
            box.right = box.left + this.tileWidth;
            box.bottom = box.top + this.tileHeight;
            // Grows the tile left and up by the mover's size, so that sweepTile can trace only the
            // mover's top-left corner.
            box.left -= width;
            box.top -= height;
            sweepTile(fromX, fromY, toX, toY, box, result);
          }
        }
      }
    } else {
      for (int col = lastCol; col >= firstCol; col--) {
        for (int row = firstRow; row <= lastRow; row++) {
          byte tile;
          if (col >= 0 && col < this.mapCols && row >= 0 && row < this.mapRows && (tile = this.tiles[row][col]) != 0
              && (tile == 4 || tile == 3 || tile == 2 || tile == 1)) {
            TileBox box = new TileBox();
            box.left = col * this.tileWidth;
            box.top = row * this.tileHeight;
            box.right = box.left + this.tileWidth;
            box.bottom = box.top + this.tileHeight;
            box.left -= width;
            box.top -= height;
            sweepTile(fromX, fromY, toX, toY, box, result);
          }
        }
      }
    }
    if (result.time <= 1) {
      return true;
    }
    return false;
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // Opens the store, inserts the typed name with totalScore, and shows the ranking, which
    // returns to the main menu. The ranking screen's -7 key closes the store. Finally the game
    // canvas becomes the current display again.
    if (command == this.okCommand) {
      openRecordStore();
      submitScore(this.nameField.getString());
      this.previousState = 2;
      this.gameState = 9;
      GameMIDlet.display.setCurrent(GameMIDlet.canvas);
    }
  }

  // 扫掠碰撞结果：axis 为 1 表示横向碰撞，2 表示纵向碰撞
  private static final class SweepResult
  {
    public int axis;
    /**
     * 2 while no contact has been found, otherwise 0 or 1. x and y are where the mover's top-left
     * should stop.
     */
    public int time;
    public int x;
    public int y;
  }

  // 按玩家尺寸扩展后的砖块范围
  private static final class TileBox
  {
    /**
     * left and top are already reduced by the mover's width and height before sweepTile receives
     * the box.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
  }
}
