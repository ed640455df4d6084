/*
 * Checks single game rules by calling MazeGameCanvas methods directly, private ones included,
 * through reflection on new canvases that are never shown or started. No game thread moves them,
 * so each step runs only when the test calls it. Emulator.start runs once first so that the MIDP
 * classes the canvas uses, such as fonts and record stores, are backed by MicroEmulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run frame by frame on a canvas of their own that no thread drives.
 */
public class RulesTest
{
  /**
   * Set by the tests that use the move, hitAt and touch helpers, which all act on this canvas.
   */
  private MazeGameCanvas game;

  @BeforeClass
  public static void startHost() throws Exception
  {
    Emulator.start();
  }

  private static Object call(Object target, String name, Object... args) throws Exception
  {
    // The first declared method with the matching name is used, so arguments are not checked
    // against its parameters. Boxed ints are unboxed by reflection, and a null target calls a
    // static method such as wrapText.
    for (Method method : MazeGameCanvas.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        try {
          return method.invoke(target, args);
        } catch (InvocationTargetException e) {
          // Unwrapping lets the test see the game method's own exception rather than reflection's
          // wrapper.
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  private MazeGameCanvas level1() throws Exception
  {
    // startLevel on a new canvas loads whichever level the canvas starts with; the assertions show
    // it is level 1.
    this.game = new MazeGameCanvas();
    call(this.game, "startLevel");
    return this.game;
  }

  @Test
  public void rankingKeepsTheFiveBestInScoreOrder() throws Exception
  {
    MazeGameCanvas game = new MazeGameCanvas();
    // A store of its own keeps these inserts out of the game's ranking store.
    game.recordStoreName = "ranking-rule";
    call(game, "openRecordStore");
    // A newly opened store is filled with placeholder records, and readRecord splits a record at &
    // into name and score.
    assertEquals("*", ((String[]) call(game, "readRecord", 5))[0]);
    for (String entry : new String[] { "A&30", "B&10", "C&20", "D&50", "E&40", "F&5" }) {
      call(game, "insertScore", entry);
    }
    // Six entries go in: F&5 falls off the end and the other five are sorted from highest to
    // lowest.
    String[] expected = { "D", "50", "E", "40", "A", "30", "C", "20", "B", "10" };
    for (int i = 0; i < 5; i++) {
      assertArrayEquals(new String[] { expected[2 * i], expected[2 * i + 1] }, (String[]) call(game, "readRecord", i + 1));
    }
    assertEquals(5, game.recordStore.getNumRecords());
    call(game, "closeRecordStore");
  }

  @Test
  public void tallyAddsItemsLivesAndBonusesAndAsksOnlyAboveTheFifthRecord() throws Exception
  {
    MazeGameCanvas game = new MazeGameCanvas();
    game.gameLost = true;
    game.itemCount = 5;
    game.lives = 3;
    game.bonusCount = 2;
    // scoreTicks is set to 19 before each single call, which the assertions show is enough for the
    // tally to finish and choose the next state.
    game.scoreTicks = 19;
    call(game, "scoreScreen");
    // 5 items at 20 give 100 and 2 bonuses at 50 give 100, which leaves 300 for the 3 lives. A
    // total above the fifth record asks about the ranking (state 14).
    assertEquals(500, game.totalScore);
    assertEquals(14, game.gameState);
    game.itemCount = 0;
    game.lives = 0;
    game.bonusCount = 0;
    game.scoreTicks = 19;
    call(game, "scoreScreen");
    assertEquals(0, game.totalScore);
    // A total of zero goes straight back to the main menu.
    assertEquals(2, game.gameState);
  }

  @Test
  public void wrapTextBreaksAtBreakCharactersAndNewlines() throws Exception
  {
    String text = "one two three four five six seven";
    // The width of "one two three" forces the sentence onto several lines.
    int width = MazeGameCanvas.smallFont.stringWidth("one two three");
    Vector lines = (Vector) call(null, "wrapText", text, MazeGameCanvas.smallFont, width, " ,.?!\n");
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      String line = (String) lines.elementAt(i);
      assertTrue(line, MazeGameCanvas.smallFont.stringWidth(line) <= width);
      if (i < lines.size() - 1) {
        // Every line but the last keeps its break character at the end, so joining the lines gives
        // back the exact text.
        assertTrue(line, line.endsWith(" "));
      }
      joined.append(line);
    }
    assertTrue(lines.size() > 1);
    assertEquals(text, joined.toString());
    lines = (Vector) call(null, "wrapText", "ab\n\ncd", MazeGameCanvas.smallFont, 200, " ,.?!\n");
    // Each newline ends a line and is dropped, so two newlines in a row leave an empty line.
    assertEquals("[ab, , cd]", lines.toString());
    // A word wider than the line is cut at the width.
    lines = (Vector) call(null, "wrapText", "abcdefghijklmnopqrstuvwxyz", MazeGameCanvas.smallFont, width, " ");
    assertTrue(lines.size() > 1);
    assertTrue(MazeGameCanvas.smallFont.stringWidth((String) lines.elementAt(0)) <= width);
  }

  private void move(int x, int y, int velocityX, int velocityY) throws Exception
  {
    // Putting the player in the air lets updatePlayer apply both velocities in one step.
    this.game.playerState = this.game.stateAir;
    this.game.playerX = x;
    this.game.playerY = y;
    this.game.velocityX = velocityX;
    this.game.velocityY = velocityY;
    call(this.game, "updatePlayer");
  }

  @Test
  public void sweepStopsAtFloorsWallsAndCeilings() throws Exception
  {
    this.game = new MazeGameCanvas();
    // Rows 5 and 20 are solid across all 24 columns, and column 10 is solid from row 6 to row 29.
    for (int i = 0; i < 24; i++) {
      this.game.tiles[5][i] = 1;
      this.game.tiles[20][i] = 1;
      this.game.tiles[i + 6][10] = 1;
    }
    // Falling onto row 20 stands the player on it.
    move(60, 211, 0, 7);
    // A fall of 7 from 211 would reach 218. The player stops at 216 instead, where 216 + 24 = 240
    // is the top of row 20, and lands.
    assertEquals(216, this.game.playerY);
    assertEquals(this.game.stateGround, this.game.playerState);
    assertEquals(0, this.game.velocityY);
    // Walking into column 10 from either side stops at its face.
    move(91, 120, 9, 0);
    // Column 10 covers x 120 to 131. From the left the player stops at 96, since 96 + 24 = 120;
    // from the right at 130, since 130 + 2 = 132.
    assertEquals(96, this.game.playerX);
    assertEquals(0, this.game.velocityX);
    move(137, 120, -9, 0);
    assertEquals(130, this.game.playerX);
    assertEquals(0, this.game.velocityX);
    // Rising into row 5 turns the jump into a fall.
    move(60, 75, 0, -7);
    // A rise of 7 from 75 would reach 68. The player stops at 70, since 70 + 2 = 72 is just below
    // row 5, and the jump turns into a fall at full speed instead of stopping.
    assertEquals(70, this.game.playerY);
    assertEquals(this.game.maxFallSpeed, this.game.velocityY);
    // Open space lets the step through.
    move(60, 120, 9, 3);
    // With nothing in the way, the full step applies: 60 + 9 and 120 + 3.
    assertEquals(69, this.game.playerX);
    assertEquals(123, this.game.playerY);
  }

  @Test
  public void scriptLoaderFillsWhatItsCountsAllocate() throws Exception
  {
    MazeGameCanvas game = level1();
    // The start position is cell (1, 27) times the 12-pixel tile size.
    assertEquals(12, game.playerX);
    assertEquals(27 * 12, game.playerY);
    assertTrue(game.pathMonsterActive);
    // Three path nodes give a route of three entries and two directions each way, one for each
    // step between nodes.
    assertEquals(3, game.nodeCount);
    assertArrayEquals(new byte[] { 16, 12 }, game.pathNodes[2]);
    assertArrayEquals(new byte[] { 0, 1, 2 }, game.route);
    assertArrayEquals(new byte[] { 4, 1 }, game.forwardDirections);
    assertArrayEquals(new byte[] { 3, 2 }, game.backwardDirections);
    assertEquals(1, game.walkerCount);
    assertEquals(180, game.walkerMinX[0]);
    assertEquals(228, game.walkerMaxX[0]);
    assertEquals(348, game.walkerY[0]);
    assertEquals(1, game.leafCount);
    assertTrue(game.leafForward[0]);
    assertEquals(240, game.leafTopY[0]);
    assertEquals(252, game.leafBottomY[0]);
    assertEquals(1, game.trapCount);
    assertArrayEquals(new byte[] { 11, 9 }, game.trapPositions[0]);
    assertEquals(2, game.portalCount);
    assertArrayEquals(new byte[] { 21, 21 }, game.portals[0]);
    assertArrayEquals(new byte[] { 29, 8 }, game.portals[1]);
    assertEquals(2, game.starTotal);
    assertEquals(16 * 12, game.doorX);
  }

  @Test
  public void keyFlagsAccumulateUntilTheirConsumerResetsThem() throws Exception
  {
    MazeGameCanvas game = new MazeGameCanvas();
    game.gameState = 1;
    game.keyPressed(-7);
    // Key presses in play are only recorded here; the frame update reads the flags later.
    assertEquals(-7, game.menuKey);
    assertEquals(5, game.scrollKey);
    assertEquals(-7, game.pressedKey);
    game.keyReleased(-7);
    assertEquals(0, game.pressedKey);
    // A release clears pressedKey but leaves menuKey until whatever reads it resets it.
    assertEquals(-7, game.menuKey);
    // Values are OR-ed in: up then left reads as 6 until a left or right release clears it.
    game.keyPressed(-1);
    assertEquals(2, game.moveKey);
    game.keyPressed(-3);
    assertEquals(6, game.moveKey);
    game.walking = true;
    game.velocityX = -9;
    game.keyReleased(-3);
    // Releasing left clears all of moveKey, the up bit too, and stops the walk.
    assertEquals(0, game.moveKey);
    assertEquals(0, game.velocityX);
    assertFalse(game.walking);
    // The menus act on the key at once and leave pressedKey alone.
    game.gameState = 2;
    // In the main menu the key acts at once, moving the menu down, and pressedKey stays 0.
    game.keyPressed(56);
    assertEquals(0, game.pressedKey);
    assertEquals(1, game.menuIndex);
  }

  private void hitAt(int x, int y, boolean hurts) throws Exception
  {
    int lives = this.game.lives;
    // Every call starts a new hit: the player is on the ground, open to damage, not already hit,
    // and standing at the given spot.
    this.game.playerState = this.game.stateGround;
    this.game.vulnerable = true;
    this.game.hit = false;
    this.game.playerX = x;
    this.game.playerY = y;
    call(this.game, "checkEnemyHits");
    assertEquals(hurts ? lives - 1 : lives, this.game.lives);
    // A hit costs exactly one life and ends in the hurt state, or in the dead state when that was
    // the last life.
    assertEquals(hurts, this.game.playerState == this.game.stateHurt || this.game.playerState == this.game.stateDead);
  }

  @Test
  public void everyHazardCostsALifeAndTheLastOneLosesTheGame() throws Exception
  {
    MazeGameCanvas game = level1();
    // One update first gives the path monster its position.
    call(game, "updatePathMonster");
    hitAt(game.walkerX[0], game.walkerY[0], true);
    hitAt(game.leafX[0], game.leafY[0], true);
    hitAt(game.pathMonsterX, game.pathMonsterY, true);
    game.trapActive[0] = false;
    // The trap cell at column 11, row 9 only hurts while that trap is active.
    hitAt(11 * 12, 9 * 12, false);
    game.trapActive[0] = true;
    hitAt(11 * 12, 9 * 12, true);
    game.lives = 1;
    hitAt(game.walkerX[0], game.walkerY[0], true);
    assertEquals(game.stateDead, game.playerState);
    assertTrue(game.gameLost);
  }

  private void touch(int row, int col, int tile, int partner) throws Exception
  {
    // The partner tile goes one row down and one column right, the two-cell shape the bonus uses.
    this.game.tiles[row][col] = (byte) tile;
    if (partner != 0) {
      this.game.tiles[row + 1][col + 1] = (byte) partner;
    }
    // The player's inset box over cells 5 to 7 of both axes, as updatePlayer passes it.
    call(this.game, "collectItems", 22, 22, 62, 62, 62, 62);
    assertEquals(0, this.game.tiles[row][col]);
    // Both cells must be cleared, so one item can't be picked up twice.
    assertEquals(0, this.game.tiles[row + 1][col + 1]);
  }

  @Test
  public void pickUpsCountOnceAndClearBothCells() throws Exception
  {
    this.game = new MazeGameCanvas();
    this.game.vulnerable = true;
    touch(5, 5, 31, 40);
    touch(6, 6, 27, 36);
    touch(4, 4, 29, 38);
    // Three two-cell items at 20 each give 60.
    assertEquals(60, this.game.score);
    assertEquals(3, this.game.itemCount);
    touch(5, 5, 85, 86);
    // The bonus adds 50 and counts apart from the items.
    assertEquals(110, this.game.score);
    assertEquals(1, this.game.bonusCount);
    touch(6, 6, 25, 34);
    // Tile 25 leaves the player blinking and closed to damage.
    assertFalse(this.game.vulnerable);
    assertTrue(this.game.blinking);
    int lives = this.game.lives;
    touch(7, 7, 45, 0);
    // Tile 45 adds one life and tile 47 counts one star.
    assertEquals(lives + 1, this.game.lives);
    touch(7, 6, 47, 0);
    assertEquals(1, this.game.starsCollected);
  }

  @Test
  public void exitOpensOnlyOnceEveryStarIsTaken() throws Exception
  {
    this.game = new MazeGameCanvas();
    this.game.playerState = this.game.stateGround;
    this.game.starTotal = 2;
    this.game.starsCollected = 1;
    this.game.tiles[6][6] = 23;
    call(this.game, "collectItems", 22, 22, 62, 62, 62, 62);
    // Touching the exit tile with one star still to find leaves the player as they were.
    assertEquals(this.game.stateGround, this.game.playerState);
    this.game.starsCollected = 2;
    call(this.game, "collectItems", 22, 22, 62, 62, 62, 62);
    assertEquals(this.game.stateExit, this.game.playerState);
  }

  @Test
  public void anOddPortalSendsThePlayerBackToItsEvenPair() throws Exception
  {
    MazeGameCanvas game = level1();
    // An odd portal index sends the player to the even portal before it; twelve updates are enough
    // for the teleport to end.
    game.portalIndex = 1;
    game.playerState = game.stateTeleport;
    for (int i = 0; i < 12; i++) {
      call(game, "updatePlayer");
    }
    assertEquals(21 * 12, game.playerX);
    assertEquals(29 * 12, game.playerY);
    // The player arrives in the air, at cell (21, 29) times the tile size.
    assertEquals(game.stateAir, game.playerState);
  }

  @Test
  public void theBonusOnlyTakesEmptyCellsAndGoesAway() throws Exception
  {
    MazeGameCanvas game = new MazeGameCanvas();
    for (int row = 0; row < 32; row++) {
      for (int col = 0; col < 24; col++) {
        game.tiles[row][col] = 1;
      }
    }
    // Only the 2 by 2 block at rows 5 and 6, columns 7 and 8, is empty, so that is the one place
    // the bonus can go.
    game.tiles[5][7] = game.tiles[5][8] = game.tiles[6][7] = game.tiles[6][8] = 0;
    // The player stands well away from that block.
    game.playerX = 250;
    game.playerY = 350;
    // The bonus appears only now and then, so the loop runs up to 200000 updates before giving up.
    for (int i = 0; i < 200000 && !game.bonusVisible; i++) {
      call(game, "updateBonus");
    }
    assertTrue(game.bonusVisible);
    assertEquals(85, game.tiles[5][7]);
    assertEquals(86, game.tiles[6][8]);
    // After bonusLifetime more updates the bonus goes away and both of its cells are empty again.
    for (int i = 0; i < game.bonusLifetime; i++) {
      call(game, "updateBonus");
    }
    assertFalse(game.bonusVisible);
    assertEquals(0, game.tiles[5][7]);
    assertEquals(0, game.tiles[6][8]);
  }
}
