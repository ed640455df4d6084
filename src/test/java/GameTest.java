/*
 * Plays the game's jobs through the one canvas that Emulator.start brings up, and NAME_ASCENDING
 * keeps them in job order because every test shares that canvas and its record store. The game
 * thread, not the test thread, moves the game on. Tests therefore set canvas fields directly to
 * jump to a screen, send key codes, and then poll with Emulator.waitFor or count frames until the
 * thread has acted. The helpers build on each other: mainMenu forces state 2, selectMenuItem picks
 * an entry, and playLevel starts a chosen level with spare lives and waits for the landing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 to 15, played through GameMIDlet as MicroEmulator runs it, with keys sent to its canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
  /**
   * Shared by every test, so each test begins by putting the game where it needs it rather than
   * trusting the state the last test left.
   */
  private static MazeGameCanvas game;

  @BeforeClass
  public static void startMidlet() throws Exception
  {
    game = Emulator.start();
  }

  private static void mainMenu() throws Exception
  {
    // Forcing index 0 and state 2 skips whatever screen the last test left open; the two frames
    // let the game thread draw and settle in the menu before keys arrive.
    game.menuIndex = 0;
    game.gameState = 2;
    Emulator.frames(2);
  }

  private static void selectMenuItem(int index) throws Exception
  {
    // Setting the index directly avoids stepping through the menu, and the release right after the
    // press keeps the select key from staying held into the next screen.
    game.menuIndex = index;
    game.keyPressed(-6);
    game.keyReleased(-6);
  }

  private static void playLevel(int level) throws Exception
  {
    mainMenu();
    selectMenuItem(0);
    // After two frames the intro (state 5) is showing, and the level and lives are overwritten
    // while it still does, so the level that starts is the one given. The 30 lives keep hazards
    // from ending the game mid-test.
    Emulator.frames(2);
    game.level = (byte) level;
    game.lives = 30;
    Emulator.waitState(1);
    Emulator.waitFor("the player to land", () -> game.playerState == game.stateGround);
  }

  /** Takes the portal up, walks left over the closed exit to the last star, then back to the door. */
  private static void playToTheDoor() throws Exception
  {
    // The order matters because the exit stays closed until every star is taken: the portal first,
    // then left past the closed exit to the last star, then right again to the now open door.
    game.keyPressed(-4);
    Emulator.waitFor("the portal up", () -> game.playerState == game.stateTeleport);
    game.keyReleased(-4);
    game.keyPressed(-3);
    Emulator.waitFor("the last star", () -> game.starsCollected == game.starTotal);
    game.keyReleased(-3);
    game.keyPressed(-4);
    Emulator.waitFor("the door", () -> game.playerState == game.stateExit);
    game.keyReleased(-4);
  }

  /**
   * Each record holds one string written in readUTF's form, a two-byte length and then the
   * characters.
   */
  private static String record(RecordStore store, int id) throws Exception
  {
    return new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF();
  }

  @Test
  public void job01StartShowsLogosThenTitleThenMenuWhenIdle() throws Exception
  {
    // Emulator recorded each change of state while starting, with no key pressed: logos, title,
    // then the main menu.
    assertEquals("[0, 7, 2]", Emulator.startStates.toString());
    assertSame(game, GameMIDlet.display.getCurrent());
  }

  @Test
  public void job02MainMenuMovesWrapsAndSelects() throws Exception
  {
    mainMenu();
    // Up from index 0 wraps to 6 and KEY_NUM8 wraps 6 back to 0, so the menu runs from index 0 to
    // 6; KEY_NUM5 then opens entry 2, the sound screen (state 10).
    game.keyPressed(-1);
    assertEquals(6, game.menuIndex);
    game.keyPressed(56);
    assertEquals(0, game.menuIndex);
    game.keyPressed(-2);
    game.keyPressed(-2);
    assertEquals(2, game.menuIndex);
    game.keyPressed(53);
    assertEquals(10, game.gameState);
    game.keyPressed(-7);
    Emulator.waitState(2);
  }

  @Test
  public void job03StartGameShowsIntroThenPlaysLevel() throws Exception
  {
    mainMenu();
    selectMenuItem(0);
    // Selecting the first entry shows the intro (state 5) at once, before the game thread runs a
    // frame.
    assertEquals(5, game.gameState);
    Emulator.waitState(1);
    assertEquals(3, game.lives);
    assertEquals(2, game.starTotal);
    // tiles is indexed [row][col] over 32 rows and 24 columns, so this checks the last cell of
    // level 1.
    assertEquals(1, game.tiles[31][23]);
    assertEquals(1, game.walkerCount);
    assertEquals(2, game.portalCount);
    Emulator.frames(2);
    // The first HUD icon is drawn at (3, 1).
    assertEquals(0xff7800, Emulator.pixel(5, 5));
  }

  @Test
  public void job04MovingWalksJumpsAndTheCameraFollows() throws Exception
  {
    playLevel(1);
    final int groundY = game.playerY;
    // Jumps again and again in the air, up the gap above the start, until the camera rises too.
    Emulator.waitFor("the camera to rise", () -> {
      game.keyPressed(-1);
      game.keyReleased(-1);
      Thread.sleep(20);
      return game.cameraY < 64;
    });
    // Rising more than 100 pixels above the floor is what takes the camera below 64.
    assertTrue(game.playerY < groundY - 100);
    Emulator.waitFor("the fall back to the floor", () -> game.playerState == game.stateGround && game.playerY == groundY);
    game.keyPressed(-4);
    final Set<Integer> speeds = new HashSet<Integer>();
    final Set<Boolean> jumps = new HashSet<Boolean>();
    // Holding right collects every speed and jump flag seen on the way, until the speed reaches
    // 14.
    Emulator.waitFor("fast tiles", () -> {
      speeds.add(game.velocityX);
      jumps.add(game.canJump);
      return game.velocityX == 14;
    });
    Emulator.waitFor("the middle of the map", () -> game.playerX > 125);
    game.keyReleased(-4);
    // Speeds 9 and 5 must both turn up before 14.
    assertTrue(speeds.toString(), speeds.contains(9) && speeds.contains(5));
    // Tile 2 under the feet forbids jumping.
    assertTrue(jumps.contains(false));
    Emulator.frames(2);
    // Once the player is past the middle, the camera keeps them 120 pixels from the left of the
    // 240-pixel-wide view, which is half its width.
    assertEquals(game.playerX - 120, game.cameraX);
    // Walking left stops at the wall in column 0.
    game.keyPressed(-3);
    Emulator.waitFor("the wall", () -> game.playerX < 20);
    Emulator.frames(5);
    assertEquals(10, game.playerX);
    // Up while left is held jumps, still facing left.
    game.keyPressed(-1);
    Emulator.waitFor("the jump", () -> game.playerState == game.stateAir);
    assertFalse(game.facingRight);
    game.keyReleased(-3);
  }

  @Test
  public void job05PickUpsScoreAndCount() throws Exception
  {
    playLevel(1);
    // Each item adds 20 to the score, so two items add 40.
    int items = game.itemCount;
    int score = game.score;
    game.keyPressed(-4);
    Emulator.waitFor("the star", () -> game.starsCollected == 1);
    Emulator.waitFor("the second item", () -> game.itemCount == items + 2);
    game.keyReleased(-4);
    assertEquals(score + 40, game.score);
    assertEquals(0, game.tiles[30][11]);
    // The timed bonus shows in empty space now and then.
    Emulator.waitFor("the bonus", () -> game.bonusVisible);
    // The bonus takes two cells, tile 85 and tile 86 one row down and one column right.
    assertEquals(85, game.tiles[game.bonusRow][game.bonusCol]);
    assertEquals(86, game.tiles[game.bonusRow + 1][game.bonusCol + 1]);
  }

  @Test
  public void job06HazardsCostLivesThenTheGameIsLost() throws Exception
  {
    playLevel(1);
    int lives = game.lives;
    game.keyPressed(-4);
    Emulator.waitFor("the walker's hit", () -> game.playerState == game.stateHurt);
    game.keyReleased(-4);
    // The extra life on the way made up for the hit.
    assertEquals(lives, game.lives);
    Emulator.waitFor("blinking", () -> game.blinking);
    // With one life left, the walker's next hit is the last one and loses the game.
    game.lives = 1;
    // The walker comes back to where the player stands once the blinking is over.
    Emulator.waitFor("the walker again", () -> game.gameLost);
    assertEquals(0, game.lives);
    assertEquals(game.stateDead, game.playerState);
    Emulator.waitState(12);
    // The tally is above the fifth record, so it asks to join the ranking.
    Emulator.waitState(14);
    // The tally counts 20 for each item and 50 for each bonus; with no lives left, lives add
    // nothing.
    assertEquals(game.itemCount * 20 + game.bonusCount * 50, game.totalScore);
    // Down answers no to joining the ranking; the select key then returns to the main menu without
    // saving.
    Emulator.tap(-2, "no", () -> !game.joinRanking);
    Emulator.tap(-6, "the main menu", () -> game.gameState == 2);
    Emulator.frames(2);
    selectMenuItem(0);
    Emulator.waitState(1);
    // A new game starts from zero items, bonuses and score, with 3 lives.
    assertEquals(0, game.itemCount + game.bonusCount + game.score);
    assertEquals(3, game.lives);
  }

  @Test
  public void job07PortalsTeleportToTheirPair() throws Exception
  {
    playLevel(1);
    game.keyPressed(-4);
    Emulator.waitFor("the teleport", () -> game.playerState == game.stateTeleport);
    Emulator.waitFor("the arrival", () -> game.playerState != game.stateTeleport);
    game.keyReleased(-4);
    // The arrival point is a cell position times the 12-pixel tile size: column 21, row 8.
    assertEquals(21 * 12, game.playerX);
    assertEquals(8 * 12, game.playerY);
  }

  @Test
  public void job08ExitOpensOnceEveryStarIsTakenAndLeadsOn() throws Exception
  {
    playLevel(14);
    playToTheDoor();
    Emulator.waitFor("the win banner", () -> game.levelWon);
    Emulator.waitState(12);
    Emulator.waitState(5);
    // Winning level 14 moves on to level 15 and shows its intro before play.
    assertEquals(15, game.level);
    Emulator.waitState(1);
    Emulator.waitFor("the player to land", () -> game.playerState == game.stateGround);
    playToTheDoor();
    // Winning level 15 leads to state 16 instead of another intro, and then to the ranking
    // question (state 14).
    Emulator.waitState(16);
    Emulator.waitFor("the ranking check", () -> game.gameState != 16);
    assertEquals(14, game.gameState);
  }

  @Test
  public void job09PauseMenuResumesAndReturnsToTheMainMenu() throws Exception
  {
    playLevel(1);
    final int lives = game.lives;
    game.keyPressed(-4);
    Emulator.waitFor("an item and the extra life", () -> game.score > 0 && game.lives > lives);
    game.keyReleased(-4);
    int score = game.score;
    // The soft key pauses into state 3, and KEY_NUM5 resumes play at once.
    Emulator.tap(-6, "the pause menu", () -> game.gameState == 3);
    game.keyPressed(53);
    assertEquals(1, game.gameState);
    Emulator.tap(-6, "the pause menu", () -> game.gameState == 3);
    // Up from index 0 wraps to 3 in the pause menu; entry 3 opens state 17, and -7 goes back to
    // the pause menu.
    game.keyPressed(-1);
    assertEquals(3, game.menuIndex);
    game.keyPressed(-5);
    assertEquals(17, game.gameState);
    game.keyPressed(-7);
    assertEquals(3, game.gameState);
    Emulator.frames(2);
    game.keyReleased(-7);
    // Leaving state 17 with -7 must leave the score as it was.
    assertEquals(score, game.score);
    game.menuIndex = 3;
    game.keyPressed(-5);
    // From state 17 the select key ends the game and returns to the main menu, and the next new
    // game starts at score 0.
    game.keyPressed(-6);
    assertEquals(2, game.gameState);
    game.keyReleased(-6);
    Emulator.frames(2);
    selectMenuItem(0);
    Emulator.waitState(1);
    assertEquals(0, game.score);
    assertEquals(3, game.lives);
  }

  @Test
  public void job10SoundScreenTogglesAndReturnsWhereItCameFrom() throws Exception
  {
    mainMenu();
    selectMenuItem(2);
    assertEquals(10, game.gameState);
    // With sound off the music is stopped but not closed, so the player stays PREFETCHED; turning
    // it back on starts it again.
    Emulator.tap(53, "sound off", () -> !MazeGameCanvas.soundOn);
    assertEquals(Player.PREFETCHED, MusicPlayer.getInstance().player.getState());
    Emulator.tap(53, "sound on", () -> MazeGameCanvas.soundOn);
    Emulator.waitFor("the music", () -> MusicPlayer.getInstance().player != null
        && MusicPlayer.getInstance().player.getState() == Player.STARTED);
    Emulator.tap(-7, "the main menu", () -> game.gameState == 2);
    playLevel(1);
    Emulator.tap(-6, "the pause menu", () -> game.gameState == 3);
    Emulator.frames(2);
    // Opened from the pause menu, the sound screen returns to the pause menu rather than the main
    // menu.
    game.menuIndex = 1;
    game.keyPressed(-5);
    assertEquals(10, game.gameState);
    Emulator.tap(-7, "the pause menu", () -> game.gameState == 3);
  }

  @Test
  public void job11MusicLoopsWhileSoundIsOnAndPausesWhenHidden() throws Exception
  {
    mainMenu();
    Player player = MusicPlayer.getInstance().player;
    assertEquals(Player.STARTED, player.getState());
    // Hiding the canvas stops the music, and showing it again restarts it.
    game.hideNotify();
    assertEquals(Player.PREFETCHED, player.getState());
    game.showNotify();
    assertEquals(Player.STARTED, player.getState());
  }

  @Test
  public void job12HelpTextScrollsAndReturns() throws Exception
  {
    mainMenu();
    selectMenuItem(3);
    Emulator.waitState(6);
    // The help screen (state 6) has more than five wrapped lines. KEY_NUM8 moves textScroll to -1,
    // and KEY_NUM2 brings it back to 0.
    assertTrue(game.textLines.size() > 5);
    Emulator.tap(56, "scrolling down", () -> game.textScroll == -1);
    Emulator.tap(50, "scrolling up", () -> game.textScroll == 0);
    Emulator.tap(-7, "the main menu", () -> game.gameState == 2);
  }

  @Test
  public void job13AboutTextShowsAndReturns() throws Exception
  {
    mainMenu();
    selectMenuItem(5);
    // The about screen is state 22; its first line is the heading, and the contact line is one of
    // the wrapped lines.
    assertEquals(22, game.gameState);
    assertEquals("\u5173\u4e8e", game.textLines.elementAt(0));
    assertTrue(game.textLines.contains("service@support.example"));
    Emulator.tap(-7, "the main menu", () -> game.gameState == 2);
  }

  @Test
  public void job14RankingShowsFiveRecordsAndCloses() throws Exception
  {
    mainMenu();
    selectMenuItem(4);
    assertEquals(9, game.gameState);
    // The ranking always shows five records; the fifth is still the placeholder this early in the
    // run.
    assertEquals(5, game.recordStore.getNumRecords());
    assertEquals("*&0", record(game.recordStore, 5));
    Emulator.tap(-7, "the main menu", () -> game.gameState == 2);
  }

  @Test
  public void job15HighScoreJoinsTheRankingAndPersists() throws Exception
  {
    mainMenu();
    game.joinRanking = true;
    // Forcing state 14 with joinRanking set shows the question directly, and totalScore is set
    // after the frames so the score saved is 777.
    game.gameState = 14;
    Emulator.frames(2);
    game.totalScore = 777;
    Emulator.tap(-2, "no", () -> !game.joinRanking);
    Emulator.tap(-1, "yes", () -> game.joinRanking);
    // Answering yes and selecting swaps the canvas for the name form, whose field takes at most
    // four characters.
    Emulator.tap(-6, "the name form", () -> GameMIDlet.display.getCurrent() == game.nameForm);
    assertEquals(4, game.nameField.getMaxSize());
    game.nameField.setString("A&n");
    game.commandAction(game.okCommand, game.nameForm);
    assertEquals(9, game.gameState);
    Emulator.waitFor("the canvas", () -> GameMIDlet.display.getCurrent() == game);
    Emulator.tap(-7, "the main menu", () -> game.gameState == 2);
    RecordStore store = RecordStore.openRecordStore("60rs", false);
    // The name is stored as typed, & and all, followed by & and the score. 777 takes the top
    // record, and record 2 holding something else shows it was written only once.
    assertEquals("A&n&777", record(store, 1));
    assertNotEquals("A&n&777", record(store, 2));
    store.closeRecordStore();
  }
}
