/*
 * Runs a J2ME top-down racing game on a 240x320 canvas. For the chosen level it loads a 40x60 tile
 * map and its images, then drives a game thread. The thread moves the player car from key state
 * and, in race mode, three opponent cars that search nearby road tiles. It counts laps when cars
 * cross fixed tile rows in columns 1 to 6, times the run, keeps best times, and repaints road,
 * cars, overlay tiles and HUD each tick. Nearly all game data lives in the shared GameState
 * object, and many methods pass results through scratch fields on this class (probe, corner, box
 * and loop fields) rather than return values. showNotify rebuilds the level through resetLevel and
 * sizes the car sprite before the loop's movement code has valid data, and paint relies on
 * drawRoad storing the visible tile range that drawOverlayTiles then reuses.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
  /**
   * The owning MIDlet. This class reads its display, menuList selections, sound players and
   * highScoreForm, and calls enterFullScreen, stopSounds and restoreScreen on it.
   */
  SizzlingCars midlet;

  /**
   * run keeps looping only while this field refers to the thread executing it. startGame,
   * startRace and resumeGame create a thread only when it is null, so at most one loop is started
   * from here.
   */
  Thread gameThread;
  /**
   * Shared race state: car positions and directions, lap flags, timer parts, records, and the
   * paused and pendingLoad switches that coordinate this canvas with the rest of the program.
   */
  GameState state;

  /**
   * Set by requestPause and pauseGame. Once the inner loop in run exits because state.paused is
   * true, this flag makes run save the race, restore the previous screen and block until notified.
   */
  boolean pauseRequested = false;

  /**
   * Holds the last non-back command passed to the overridden addCommand.
   */
  Command otherCommand;

  /**
   * Holds the last command of type BACK, CANCEL or EXIT passed to the overridden addCommand.
   */
  Command exitCommand;

  /**
   * Registered in the constructor through the overridden addCommand, so it ends up in
   * otherCommand.
   */
  Command okCommand = new Command( "", Command.OK, 2 );

  /**
   * Registered in the constructor and stored as exitCommand; commandAction turns it into key code
   * -7.
   */
  Command backCommand = new Command( "", Command.CANCEL, 1 );

  /**
   * Level tileset made of 16x16 tiles packed in rows and addressed by frame number through
   * drawFrame, whose tiles-per-row count comes from imageWidth.
   */
  Image tilesetImage;
  Image playerCarImage;
  /**
   * Three opponent car strips; slot i is drawn for car i + 1 in paint.
   */
  Image[] opponentCarImages;
  Image blockImage;
  Image panelImage;
  Image digitsImage;
  Image numberImage;
  Image speedBarImage;
  /**
   * Attract-screen images, loaded lazily in paint and dropped on the next key press or in
   * hideNotify.
   */
  Image[] menuImages;
  Image menuCarImage;

  /**
   * Attract frame counter cycling 0, 1, 2; it selects both the background image and the menu car
   * frame.
   */
  byte menuFrame = 0;
  /**
   * X position of the attract-screen car; it starts at the screen's right edge and moves 15 pixels
   * left per tick.
   */
  int menuScrollX = 240;

  /**
   * Tile size in pixels. The map-to-world sizes and all pixel-to-tile divisions assume 16.
   */
  byte tileWidth = 16;
  byte tileHeight = 16;

  /**
   * Number of direction frames in one half of the 32-direction circle. Directions up to this value
   * index the offset tables directly, and higher ones index them at dir minus this value.
   * showNotify recomputes it from the player car image width.
   */
  int carSpriteUnits = 16;
  /**
   * Half of carSpriteUnits and also the largest per-axis step; with 16 and 8, every velocity
   * satisfies |dx| + |dy| = 8.
   */
  int halfStep = 8;
  int tempDelta;
  /**
   * Size of one car frame in the sprite strips. Frames lie side by side, so frame n starts at x =
   * 31n.
   */
  int carWidth = 31;
  int carHeight = 31;

  /**
   * Key flags set in keyPressed and cleared in keyReleased. run reads brakeKey to choose the
   * movement method, and both movement methods read leftKey and rightKey for steering.
   */
  boolean brakeKey = false;
  boolean leftKey = false;
  boolean rightKey = false;

  /**
   * False while resetLevel rebuilds a level. Until it is true again, paint draws nothing in game
   * mode and isBlockingTile reports every tile as blocking.
   */
  boolean gameRunning = false;

  /**
   * Loop counters shared by loadImages, carBoxHit, drawRoad, drawOverlayTiles and paint; each use
   * sets them before reading, so no value is carried from one method to another.
   */
  int loopRow;
  int loopCol;

  /**
   * Stays 1 until a finish screen is drawn, then counts drawn finish-screen frames. run pauses the
   * game once it reaches 30, and keyPressed accepts key 5 only while it is 1.
   */
  int finishScreenFrames = 1;

  /**
   * Ground layer, indexed [row][column] over 60 rows and 40 columns, holding 1-based tileset frame
   * numbers; blocksAt searches this layer for road tiles.
   */
  byte[][] baseMap = new byte[60][40];

  /**
   * Top layer with the same shape, drawn after the cars. A value of 0 means empty, and levels 1 to
   * 4 decide blocking mainly from this layer.
   */
  byte[][] overlayMap = new byte[60][40];
  /**
   * Used only on level 5: tile numbers that block in either layer, taken from downloaded track
   * data.
   */
  byte[] blockingTiles;
  /**
   * Used only on level 5: the first three bytes become the road tiles and the next three the
   * finish tiles in state.
   */
  byte[] trackTiles;

  /**
   * Countdown digits as 5 rows by 3 columns of blocks, where 1 means filled; drawCountdown scales
   * each cell by state.glyphSize.
   */
  final byte[][] countdownOne = {
    { 1, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 1, 0 }
  };

  final byte[][] countdownTwo = {
    { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 }, { 1, 0, 0 }, { 1, 1, 1 }
  };

  final byte[][] countdownThree = {
    { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 }, { 0, 0, 1 }, { 1, 1, 1 }
  };

  /**
   * Base time for the race timer. run advances it by each measured interval, and drawCountdown and
   * showNotify reset it so waiting time is not counted.
   */
  long lastTickMillis;

  long nowMillis;

  long elapsedMillis;

  /**
   * Time of the last key press; run compares it with the clock to enter attract mode after 60 s
   * without input.
   */
  long lastInputMillis;

  long nowMillis2;

  long idleMillis;

  /**
   * Pixel offsets, inside a 31x31 car frame, of four outline points for each direction 0 to 16,
   * grouped as pair 0/1 and pair 2/3. Directions 17 to 31 reuse these 17-entry tables at index dir
   * - 16 with the two pairs swapped. movePlayerBackward and updateCars probe with pair 0/1, and
   * movePlayerForward probes with pair 2/3.
   */
  public final byte[] spriteOffsetX0 = { 0, 0, 0, 0, 0, 2, 3, 5, 7, 8, 11, 15, 18, 21, 25, 28, 29 };

  public final byte[] spriteOffsetY0 = { 7, 11, 15, 18, 21, 25, 28, 30, 31, 28, 28, 29, 29, 26, 24, 22, 24 };

  public final byte[] spriteOffsetX1 = { 0, 2, 5, 6, 8, 11, 14, 18, 24, 22, 24, 25, 26, 28, 29, 28, 29 };

  public final byte[] spriteOffsetY1 = { 24, 22, 24, 26, 27, 28, 28, 30, 31, 28, 27, 23, 21, 17, 16, 11, 7 };

  public final byte[] spriteOffsetX2 = { 30, 29, 27, 23, 21, 17, 16, 11, 7, 5, 3, 2, 0, 0, 0, 0, 0 };

  public final byte[] spriteOffsetY2 = { 7, 6, 2, 1, 0, 0, 0, 0, 0, 2, 5, 6, 8, 11, 14, 19, 24 };

  public final byte[] spriteOffsetX3 = { 30, 28, 28, 27, 26, 25, 24, 21, 24, 21, 17, 14, 10, 9, 8, 3, 0 };

  public final byte[] spriteOffsetY3 = { 23, 18, 17, 14, 10, 9, 8, 2, 0, 0, 0, 0, 0, 2, 3, 5, 7 };

  /**
   * Map size in tiles; loadMapResource reads 2 * 40 * 60 = 4800 bytes.
   */
  private int mapWidth = 40;
  private int mapHeight = 60;

  /**
   * World width in pixels, 40 tiles of 16; shiftViewX keeps the view inside it.
   */
  private int worldWidth = 640;

  /**
   * World height in pixels, 60 tiles of 16; shiftViewY keeps the view inside it.
   */
  private int worldHeight = 960;

  /**
   * Visible width set by setViewSize. With a 640-pixel world, scrollX ranges from 0 down to -400.
   */
  private int viewWidth = 240;

  /**
   * Visible height set by setViewSize. With a 960-pixel world, scrollY ranges from 0 down to -640.
   */
  private int viewHeight = 320;

  /**
   * Width of the tileset image, cached in loadImages and showNotify; drawFrame and drawRoad divide
   * it by the tile width.
   */
  private int imageWidth;

  int tilesPerRow;

  int tileRow;

  int tileCol;

  /**
   * Per-car road search range passed to blocksAt. Opponents start at 2, widen by one on each tick
   * without road nearby, and go back to 2 after a normal move.
   */
  public int[] carStuckCounters = { 2, 2, 2, 2 };

  /**
   * Multiplier applied to the velocity when shifting an opponent's outline to test its next
   * position; 1 tests one step ahead.
   */
  int moveSign = 1;

  /**
   * Scratch results of blocksAt: the column or row where road was found in each of its four scans.
   */
  int hitScanX = 0;
  int hitScanY = 0;
  int hitScanX2 = 0;
  int hitScanY2 = 0;
  int scanX = 0;
  int scanY = 0;
  int scanX2 = 0;
  int scanY2 = 0;

  /**
   * Scan outcome flags from blocksAt. A found flag suppresses steering in the scans that follow
   * it, and a blocked flag records road found exactly in line with the probe tile.
   */
  boolean foundTileH = false;
  boolean blockedRight = false;

  boolean foundTileV = false;
  boolean blockedAbove = false;

  boolean foundTileV2 = false;
  boolean blockedBelow = false;

  boolean foundTileV3 = false;
  boolean blockedLeft = false;

  /**
   * Four outline points per car in world pixels, refreshed by updateCarCorners. Index 0 is the
   * player, whose screen position is converted with the player offset.
   */
  int[] cornerX0 = new int[4];
  int[] cornerY0 = new int[4];
  int[] cornerX1 = new int[4];
  int[] cornerY1 = new int[4];
  int[] cornerX2 = new int[4];
  int[] cornerY2 = new int[4];
  int[] cornerX3 = new int[4];
  int[] cornerY3 = new int[4];

  /**
   * Bounding-box scratch for carCollides and carBoxHit. The first pair receives the largest
   * coordinates of the tested car's points, and the other four receive the other car's minimum and
   * maximum.
   */
  int boxMinX = 0;
  int boxMinY = 0;
  int boxMinX2 = 0;
  int boxMinY2 = 0;
  int boxMaxX2 = 0;
  int boxMaxY2 = 0;

  /**
   * Velocity from the last computeCarVelocity or movement call; callers read it straight after.
   */
  int moveDx;
  int moveDy;

  /**
   * Probe scratch: first the in-frame offsets of the points ahead, then world pixels of the next
   * position in the player movement methods.
   */
  int probeX0;

  int probeX1;

  int probeX2;

  int probeX3;

  int probeY0;

  int probeY1;

  int probeY2;

  int probeY3;

  /**
   * Tile coordinates of the player's two probe points at the current position, used for the
   * blocking and lap checks.
   */
  int tileX0;

  int tileY0;

  int tileX1;

  int tileY1;

  /**
   * Extra sleep per loop tick in milliseconds. The loop waits frameDelay + 100, so about 120 ms
   * normally and 250 ms in attract mode.
   */
  int frameDelay = 20;
  /**
   * True while the idle attract screen shows; game updates stop and paint draws the menu animation
   * instead.
   */
  boolean attractMode;
  /**
   * Visible tile range and the pixel origin of its first tile, computed by drawRoad and reused by
   * drawOverlayTiles in the same paint.
   */
  int viewTileRow;
  int viewPixelY;
  int viewEndRow;
  int viewTileCol;
  int viewPixelX;
  int viewEndCol;
  int viewTilesPerRow;
  int drawPixelX;
  int drawPixelY;
  int tileIndex;

  /**
   * Timer as six single digits, two for each of the three timeParts, filled by updateTimeDigits.
   */
  public byte[] timeDigits = new byte[6];

  /**
   * Fifteen level 2 snowflakes, each {x, y, radius}. A radius of 0 makes updateSnowflakes respawn
   * the flake and drawParticles skip it.
   */
  public int[][] snowflakes = { { 0, 0, 1 }, { 0, 0, 5 }, { 0, 0, 3 }, { 0, 0, 5 }, { 0, 0, 1 }, { 0, 0, 4 }, { 0, 0, 4 }, { 0, 0, 5 }, { 0, 0, 4 }, { 0, 0, 2 }, { 0, 0, 3 }, { 0, 0, 5 }, { 0, 0, 4 }, { 0, 0, 3 }, { 0, 0, 2 } };
  /**
   * One counter shared by all flakes, so one live-flake update in seven shrinks the flake being
   * updated.
   */
  public byte snowTick = 0;

  RandomSource randomSource = new RandomSource();
  /**
   * Flips on each drawRaceHud call, so the key-5 prompt is drawn on every other frame.
   */
  boolean textToggle = true;

  /**
   * Loads the level tileset and HUD images and picks the three opponent car strips. Levels 1 to 4
   * use built-in tilesets. Level 5 instead decodes the downloaded track, which also fills both
   * maps, the blocking list and the road tiles, and then drops the downloaded strings. Any
   * exception is printed and the images not yet loaded keep their old values.
   */
  public final void loadImages()
  {
    try
    {
      switch (state.level)
      {
      case 1:
        tilesetImage = Image.createImage("/forest.png");
        break;
      case 2:
        tilesetImage = Image.createImage("/ice.png");
        break;
      case 3:
        tilesetImage = Image.createImage("/desert.png");
        break;
      case 4:
        tilesetImage = Image.createImage("/forestcity.png");
        break;
      case 5:
        // Fresh zeroed maps before loadMapFromText fills them.
        baseMap = new byte[60][40];
        overlayMap = new byte[60][40];
        state.loadTrackData();
        loadMapFromText();

        // Drops the downloaded strings now that they have been decoded.
        state.trackHeader = null;
        state.trackData = null;

        break;
      default:
        break;
      }

      blockImage = Image.createImage("/block.png");
      panelImage = Image.createImage("/penal.png");
      digitsImage = Image.createImage("/digital.png");
      numberImage = Image.createImage("/number.png");

      speedBarImage = Image.createImage("/speedbar.png");

      // Must follow the tileset load. If tilesetImage is null this throws, the exception is
      // printed below, and the opponent images are left unset.
      imageWidth = tilesetImage.getWidth();

      opponentCarImages = new Image[3];

      // Opponents use every car image except the player's own
      loopRow = 0;
      loopCol = 1;
      while (loopRow < 3)
      {
        // Trace for playerCar = 1, which is car2: slot 0 gets car1, car2 is skipped because
        // loopRow-- cancels the increment below, slot 1 gets car3 and slot 2 gets car4. Opponents
        // therefore come from car numbers 1 to 4 minus the player's.
        if (loopCol != state.playerCar + 1)
        {
          opponentCarImages[loopRow] = Image.createImage("/car" + loopCol + ".png");
        }
        else {
          loopRow--;
        }
        loopRow++;
        loopCol++;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Draws one tile of a row-major tileset by clipping to the target cell and offsetting the whole
   * image so the wanted frame lands in it. Example: a 160-pixel-wide tileset gives 10 tiles per
   * row, so frame 23 is row 2, column 3 and the image is drawn at (x - 48, y - 32). Tiles per row
   * always come from imageWidth and tileWidth, so this fits only the tileset; a count of 0 makes
   * the division throw ArithmeticException.
   */
  public final void drawFrame(Graphics graphics, Image image, int frameWidth, int frameHeight, int x, int y, int frame) {
    tilesPerRow = imageWidth / tileWidth;
    tileRow = frame / tilesPerRow;
    tileCol = frame % tilesPerRow;

    // The clip is restored to the full 240x320 screen afterwards so later drawing is not confined
    // to this cell.
    graphics.setClip(x, y, frameWidth, frameHeight);
    graphics.drawImage(image, x - tileCol * frameWidth, y - tileRow * frameHeight, 0);
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Reads the built-in map for levels 1 to 4. Level 5 maps come from loadImages instead, and any
   * other value leaves the maps untouched.
   */
  public final void loadLevelData()
  {
    switch (state.level)
    {
    case 1:
      loadMapResource("/level1.data");
      break;
    case 2:
      loadMapResource("/level2.data");
      break;
    case 3:
      loadMapResource("/level3.data");
      break;
    case 4:
      loadMapResource("/level4.data");
      break;
    }
  }

  /**
   * Rebuilds the current level. Images and maps always reload, but the race fields are reset only
   * when state.pendingLoad is false, so a race paused by requestPause keeps its positions, laps
   * and timer. Levels 1 to 4 set their road and finish tile numbers here; level 5 got them from
   * the downloaded data. In race mode the four cars start on a grid at pixel columns 32 and 64 and
   * pixel rows 72 and 112; in time trial only the player is placed, at (48, 112).
   */
  public final void resetLevel() {
    // Keeps paint and isBlockingTile away from half-loaded data while images and maps are
    // replaced.
    gameRunning = false;

    loadImages();

    loadLevelData();

    if (!state.pendingLoad)
    {
      state.speedBar = 0;

      // In race mode the player's entry ends as 1 plus the number of opponents that reached the
      // lap target first, because the movement methods and trackCarEvent each add 1 at those
      // moments.
      state.positions[0] = 0;
      state.positions[1] = 1;
      state.positions[2] = 2;
      state.positions[3] = 3;

      switch (state.level)
      {
      case 1:
        state.started = false;

        state.roadTileA = 15;
        state.roadTileB = 15;
        state.roadTileC = 15;

        state.finishTileA = 13;
        state.finishTileB = 13;
        state.finishTileC = 13;

        state.timeParts[0] = 0;
        state.timeParts[1] = 0;
        state.timeParts[2] = 0;

        for (int i = 0; i < 6; i++)
          timeDigits[i] = 0;
        for (int i = 0; i < 4; i++)
        {
          state.finished[i] = false;

          state.sawStart[i] = false;
          state.sawFinish[i] = false;
          state.lapArmed[i] = false;
          state.finishTicks[i] = 0;
          state.laps[i] = 0;
        }

        state.active[0] = false;
        state.active[1] = true;
        state.active[2] = true;
        state.active[3] = true;

        if (state.raceMode)
        {
          state.carX[1] = 4 * tileWidth;
          // Direction 8 gives a velocity of (0, 8), so every car starts pointing straight down the
          // map.
          state.carY[1] = 4 * tileHeight + tileHeight / 2; state.carDir[1] = 8;

          state.carX[2] = 4 * tileWidth;
          state.carY[2] = 7 * tileHeight; state.carDir[2] = 8;

          state.carX[3] = 2 * tileWidth;
          state.carY[3] = 4 * tileHeight + tileHeight / 2; state.carDir[3] = 8;

          state.carX[0] = 2 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
          state.scrollY = 0;
          state.scrollX = 0;
        }
        else
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[0] = 3 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        break;
      case 2:
        state.started = false;

        state.roadTileA = 26;
        state.roadTileB = 26;
        state.roadTileC = 26;

        state.finishTileA = 25;
        state.finishTileB = 25;
        state.finishTileC = 25;

        state.speedBar = 0;

        state.timeParts[0] = 0;
        state.timeParts[1] = 0;
        state.timeParts[2] = 0;

        for (int i = 0; i < 6; i++)
          timeDigits[i] = 0;
        for (int i = 0; i < 4; i++)
        {
          state.finished[i] = false;

          state.sawStart[i] = false;
          state.sawFinish[i] = false;
          state.lapArmed[i] = false;
          state.finishTicks[i] = 0;
          state.laps[i] = 0;
        }

        if (state.raceMode)
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[1] = 4 * tileWidth;
          state.carY[1] = 4 * tileHeight + tileHeight / 2; state.carDir[1] = 8;

          state.carX[2] = 4 * tileWidth;
          state.carY[2] = 7 * tileHeight; state.carDir[2] = 8;

          state.carX[3] = 2 * tileWidth;
          state.carY[3] = 4 * tileHeight + tileHeight / 2; state.carDir[3] = 8;

          state.carX[0] = 2 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        else
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[0] = 3 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        break;
      case 3:
        state.started = false;

        state.roadTileA = 15;
        state.roadTileB = 15;
        state.roadTileC = 15;

        state.finishTileA = 14;
        state.finishTileB = 14;
        state.finishTileC = 14;

        state.timeParts[0] = 0;
        state.timeParts[1] = 0;
        state.timeParts[2] = 0;

        for (int i = 0; i < 6; i++)
          timeDigits[i] = 0;
        for (int i = 0; i < 4; i++)
        {
          state.finished[i] = false;

          state.sawStart[i] = false;
          state.sawFinish[i] = false;
          state.lapArmed[i] = false;
          state.finishTicks[i] = 0;
          state.laps[i] = 0;
        }

        if (state.raceMode)
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[1] = 4 * tileWidth;
          state.carY[1] = 4 * tileHeight + tileHeight / 2; state.carDir[1] = 8;

          state.carX[2] = 4 * tileWidth;
          state.carY[2] = 7 * tileHeight; state.carDir[2] = 8;

          state.carX[3] = 2 * tileWidth;
          state.carY[3] = 4 * tileHeight + tileHeight / 2; state.carDir[3] = 8;

          state.carX[0] = 2 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        else
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[0] = 3 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        break;
      case 4:
        state.started = false;

        state.roadTileA = 3;
        state.roadTileB = 2;
        state.roadTileC = 1;

        state.finishTileA = 75;
        state.finishTileB = 68;
        state.finishTileC = 68;

        state.timeParts[0] = 0;
        state.timeParts[1] = 0;
        state.timeParts[2] = 0;

        for (int i = 0; i < 6; i++)
          timeDigits[i] = 0;
        for (int i = 0; i < 4; i++)
        {
          state.finished[i] = false;

          state.sawStart[i] = false;
          state.sawFinish[i] = false;
          state.lapArmed[i] = false;
          state.finishTicks[i] = 0;
          state.laps[i] = 0;
        }

        if (state.raceMode)
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[1] = 4 * tileWidth;
          state.carY[1] = 4 * tileHeight + tileHeight / 2; state.carDir[1] = 8;

          state.carX[2] = 4 * tileWidth;
          state.carY[2] = 7 * tileHeight; state.carDir[2] = 8;

          state.carX[3] = 2 * tileWidth;
          state.carY[3] = 4 * tileHeight + tileHeight / 2; state.carDir[3] = 8;

          state.carX[0] = 2 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        else
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[0] = 3 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        break;
      case 5:
        state.started = false;

        state.timeParts[0] = 0;
        state.timeParts[1] = 0;
        state.timeParts[2] = 0;

        for (int i = 0; i < 6; i++)
          timeDigits[i] = 0;
        for (int i = 0; i < 4; i++)
        {
          state.finished[i] = false;

          state.sawStart[i] = false;
          state.sawFinish[i] = false;
          state.lapArmed[i] = false;
          state.finishTicks[i] = 0;
          state.laps[i] = 0;
        }

        if (state.raceMode)
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[1] = 4 * tileWidth;
          state.carY[1] = 4 * tileHeight + tileHeight / 2; state.carDir[1] = 8;

          state.carX[2] = 4 * tileWidth;
          state.carY[2] = 7 * tileHeight; state.carDir[2] = 8;

          state.carX[3] = 2 * tileWidth;
          state.carY[3] = 4 * tileHeight + tileHeight / 2; state.carDir[3] = 8;

          state.carX[0] = 2 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }
        else
        {
          state.scrollY = 0;
          state.scrollX = 0;

          state.carX[0] = 3 * tileWidth;
          state.carY[0] = 7 * tileHeight; state.carDir[0] = 8;

          state.playerOffsetX = 0;
          state.playerOffsetY = 0;
        }

        break;
      }

    }

    // Cleared so the next resetLevel performs a full reset unless requestPause sets it again.
    state.pendingLoad = false;

    gameRunning = true;
  }

  /**
   * Decodes a downloaded track. trackHeader is split on '#': the first non-empty token is the
   * section count N, followed by up to 4N sizes. trackData holds the sections back to back from
   * character 1, one char per byte, which ISO-8859-1 turns back into bytes. For example, header
   * "1#500#4800#3#6" gives image chars 1 to 500, map 501 to 5300, blocking list 5301 to 5303 and
   * track tiles 5304 to 5309.
   */
  public final void loadMapFromText() throws IOException
  {
    int tokenCount = 0;
    String token;
    int itemCount = 0;
    boolean headerDone = false;
    int index = 0;
    int step = 0;
    int[] sizes = null;
    int offset = 1;
    String mapData;
    Tokenizer tokenizer = new Tokenizer(state.trackHeader);

    // The header holds the section count followed by the byte length of each section
    while (!tokenizer.finished)
    {
      token = tokenizer.nextToken('#');

      // Empty tokens are skipped and do not count toward itemCount.
      if ( (token.equals("")) || (token == null))
      {
        continue;
      }
      // A count of 0 ends decoding with an alert on the MIDlet's display, leaving the maps zeroed.
      if ((!headerDone) && ((tokenCount = Integer.parseInt(token)) == 0))
      {
        Alert alert = new Alert("Info");
        alert.setString("Connection Error! Try Again or check your GPRS settings.");
        midlet.display.setCurrent(alert);
        return;

      }
      // itemCount 0 is the count token itself, tokens 1 to 4N fill sizes[0] to sizes[4N - 1], and
      // any later tokens are ignored.
      if (itemCount <= tokenCount * 4)
      {
        if (!headerDone)
        {
          headerDone = true;
          sizes = new int[tokenCount * 4];
        }
        else {
          sizes[(index++)] = Integer.parseInt(token);
        }
      }
      itemCount++;
    }
    mapData = state.trackData;

    // Sections cycle through tileset image, map layers, blocking tiles and road/finish tiles
    for (int i = 0; i < sizes.length; i++)
    {
      // A size of 0 is skipped without advancing step or offset, so the next non-zero section
      // takes over that role.
      if (sizes[i] != 0)
      {
        if (step == 0)
        {
          // Step 0 holds PNG bytes for the tileset; a decode failure is printed and the previous
          // tileset stays.
          byte[] temp = mapData.substring(offset, sizes[i] + offset).getBytes("ISO-8859-1");
          try
          {
            tilesetImage = Image.createImage(temp, 0, temp.length);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }

          step = 1;
        } else if (step == 1)
        {
          // Step 1 holds 2400 base bytes followed by 2400 overlay bytes, row by row. Fewer than
          // 4800 bytes throws out of this method and ends the whole load.
          byte[] mapBytes = mapData.substring(offset, sizes[i] + offset).getBytes("ISO-8859-1");
          int mapIndex = 0;
          for (int j = 0; j < 60; j++) {
            for (int k = 0; k < 40; k++)
            {
              baseMap[j][k] = mapBytes[(mapIndex++)];
            }
          }

          for (int j = 0; j < 60; j++) {
            for (int k = 0; k < 40; k++)
            {
              overlayMap[j][k] = mapBytes[(mapIndex++)];
            }
          }

          step = 2;
        } else if (step == 2)
        {
          blockingTiles = mapData.substring(offset, sizes[i] + offset).getBytes("ISO-8859-1");
          step = 3;
        } else if (step == 3)
        {
          trackTiles = mapData.substring(offset, sizes[i] + offset).getBytes("ISO-8859-1");

          // The first six bytes become the road and finish tile numbers that blocksAt matches
          // against; fewer than six bytes throws.
          if (trackTiles != null)
          {
            state.roadTileA = trackTiles[0];
            state.roadTileB = trackTiles[1];
            state.roadTileC = trackTiles[2];

            state.finishTileA = trackTiles[3];
            state.finishTileB = trackTiles[4];
            state.finishTileC = trackTiles[5];
          }

          // Step wraps to 0, so when N is greater than 1 the further groups load in the same order
          // and each replaces the previous one.
          step = 0;
        }

        offset += sizes[i];
      }
    }
  }

  /**
   * Reads a built-in map file of 4800 bytes: 2400 for the base layer followed by 2400 for the
   * overlay, each row-major with 40 bytes per row. The maps are filled only after every byte has
   * been read, so any failure, such as a missing resource or a short file, prints the exception
   * class and leaves both maps zeroed.
   */
  final void loadMapResource(String resourcePath)
  {
    try
    {
      baseMap = new byte[60][40]; overlayMap = new byte[60][40];

      int count = 2 * (mapWidth * mapHeight);
      byte[] buffer = new byte[count];

      DataInputStream reader = new DataInputStream(getClass().getResourceAsStream(resourcePath));

      for (int i = 0; i < count; i++) {
        buffer[i] = reader.readByte();
      }
      reader.close();
      int index = 0;

      for (int row = 0; row < mapHeight; row++) {
        for (int col = 0; col < mapWidth; col++) {
          baseMap[row][col] = buffer[(index++)];
        }
      }

      for (int row = 0; row < mapHeight; row++) {
        for (int col = 0; col < mapWidth; col++) {
          overlayMap[row][col] = buffer[(index++)];
        }
      }
    }
    catch (Exception e) {
      System.out.println("Error in readMap()" + e.getClass());
    }
    finally
    {
      // Requests garbage collection after success or failure, when the old maps and the read
      // buffer are no longer referenced.
      System.gc();
    }
  }

  /**
   * Clears the player's lap flags, countdown glyph state, timer and finish-screen counter before a
   * new game or race; positions and opponent state are reset later by resetLevel.
   */
  public final void resetPlayerState()
  {
    state.sawStart[0] = false;
    state.sawFinish[0] = false;
    state.lapArmed[0] = false;
    state.glyphSize = 1;
    state.glyphRow = 0;
    state.glyphCol = 0;
    state.stageOneDone = false;
    state.stageTwoDone = false;
    state.started = false;
    state.timeParts[0] = 0;
    state.timeParts[1] = 0;
    state.timeParts[2] = 0;
    finishScreenFrames = 1;
  }
  /**
   * Moves the three opponents one step each. A car stays put if its next position touches another
   * car or once it has finished. Otherwise blocksAt looks for road tiles near the tiles under the
   * car's two leading probe points, and may also turn the car by one direction step. When road is
   * found the car moves and its lap progress is tracked; when none is found the search range grows
   * and the search is retried. An ArithmeticException ends the update for the remaining cars.
   */
  public final void updateCars() {
    probeX0 = 0;
    probeY0 = 0;
    probeX1 = 0;
    probeY1 = 0;
    try
    {
      for (int carId = 1; carId < 4; carId++) {
        // Directions 0 to 16 use tables 0 and 1 as the leading points; directions 17 to 31 use
        // tables 2 and 3 at dir - 16.
        if (state.carDir[carId] <= carSpriteUnits)
        {
          probeX0 = spriteOffsetX0[state.carDir[carId]];
          probeY0 = spriteOffsetY0[state.carDir[carId]];

          probeX1 = spriteOffsetX1[state.carDir[carId]];
          probeY1 = spriteOffsetY1[state.carDir[carId]];
        }
        else
        {
          probeX0 = spriteOffsetX2[(state.carDir[carId] - carSpriteUnits)];
          probeY0 = spriteOffsetY2[(state.carDir[carId] - carSpriteUnits)];

          probeX1 = spriteOffsetX3[(state.carDir[carId] - carSpriteUnits)];
          probeY1 = spriteOffsetY3[(state.carDir[carId] - carSpriteUnits)];
        }

        // Recomputes all four cars' outlines so the collision test sees current positions, then
        // shifts only this car's outline by one step to test where it would be.
        updateCarCorners();

        computeCarVelocity(carId);

        cornerX0[carId] += moveSign * moveDx;

        cornerY0[carId] += moveSign * moveDy;

        cornerX1[carId] += moveSign * moveDx;

        cornerY1[carId] += moveSign * moveDy;

        cornerX2[carId] += moveSign * moveDx;

        cornerY2[carId] += moveSign * moveDy;

        cornerX3[carId] += moveSign * moveDx;

        cornerY3[carId] += moveSign * moveDy;

        // A car that would touch another stays in place this tick, and so does a car that has
        // finished.
        if (!carCollides(carId))
        {
          if (state.finished[carId])
          {
            continue;
          }

        }
        else {
          continue;
        }
        // Leading-point tiles at the current position. Both go to blocksAt, which can change
        // carDir as a side effect.
        int tileXAhead0 = (state.carX[carId] + probeX0) / tileWidth;
        int tileYAhead0 = (state.carY[carId] + probeY0) / tileHeight;

        int tileXAhead1 = (state.carX[carId] + probeX1) / tileWidth;
        int tileYAhead1 = (state.carY[carId] + probeY1) / tileHeight;

        // Because of short-circuiting, the second probe is not scanned when the first one already
        // finds road, so carDir is turned at most once here.
        if ((!blocksAt(tileXAhead0, tileYAhead0, carId, 2)) && (!blocksAt(tileXAhead1, tileYAhead1, carId, 2)))
        {
          // Nothing found nearby: widen the search range for the next attempt
          carStuckCounters[carId] += 1;

          // Rebuilds the outlines and repeats the collision test before the wider search.
          updateCarCorners();

          computeCarVelocity(carId);

          cornerX0[carId] += moveSign * moveDx;

          cornerY0[carId] += moveSign * moveDy;

          cornerX1[carId] += moveSign * moveDx;

          cornerY1[carId] += moveSign * moveDy;

          cornerX2[carId] += moveSign * moveDx;

          cornerY2[carId] += moveSign * moveDy;

          cornerX3[carId] += moveSign * moveDx;

          cornerY3[carId] += moveSign * moveDy;

          if (carCollides(carId))
          {
            continue;
          }

          // Second attempt with the widened range. For example, after three failed ticks the range
          // is 5, scanning tiles tileX - 5 to tileX + 4. A move made on this path skips lap
          // tracking and keeps the widened range; if the search fails again the car waits and the
          // range grows next tick.
          if ( (blocksAt(tileXAhead0, tileYAhead0, carId, carStuckCounters[carId])) || (blocksAt(tileXAhead1, tileYAhead1, carId, carStuckCounters[carId])))
          {
            // blocksAt can step the direction to -1 or 32. Wrapping keeps it within 0 to 31 before
            // the velocity and offset tables use it; for example, -1 becomes 31.
            if (state.carDir[carId] < 0)
            {
              state.carDir[carId] = 31;
            }

            if (state.carDir[carId] > 31)
            {
              state.carDir[carId] = 0;
            }

            computeCarVelocity(carId);

            state.carX[carId] += moveDx;
            state.carY[carId] += moveDy;
          }

        }
        else
        {

          if (state.carDir[carId] < 0)
          {
            state.carDir[carId] = 31;
          }

          if (state.carDir[carId] > 31)
          {
            state.carDir[carId] = 0;
          }

          computeCarVelocity(carId);

          // Lap progress is checked at the leading point's tile before the move is applied.
          trackCarEvent((state.carX[carId] + probeX0) / tileWidth, (state.carY[carId] + probeY0) / tileHeight, carId);

          state.carX[carId] += moveDx; state.carY[carId] += moveDy;

          // A successful search at the normal range puts the range back to 2.
          carStuckCounters[carId] = 2;
        }
      }
    }
    catch (ArithmeticException ae)
    {
    }
  }

  /**
   * Counts opponent laps from the tile rows crossed in tile columns 1 to 6. Row 15 arms a lap and
   * clears both sightings, row 9 records the start sighting only while armed, and row 11 records
   * the finish sighting but disarms if no start was seen. A lap therefore counts when an armed car
   * reaches row 9 and then row 11, while reaching row 11 first cancels it. Every call after the
   * car reaches state.raceLength laps adds a finish tick, and after 13 ticks the car is finished
   * and updateCars leaves it in place.
   */
  public final void trackCarEvent(int tileX, int tileY, int carIndex)
  {
    if ( (tileX >= 1) && (tileX <= 6) && (tileY == 9))
    {
      if (state.lapArmed[carIndex])
      {
        state.sawStart[carIndex] = true;
      }

    }

    if ((tileX >= 1) && (tileX <= 6) && (tileY == 11))
    {
      state.sawFinish[carIndex] = true;

      if (!state.sawStart[carIndex])
      {
        state.lapArmed[carIndex] = false;
      }
    }

    if ((state.sawStart[carIndex]) && (state.lapArmed[carIndex]) && (state.sawFinish[carIndex]))
    {
      state.laps[carIndex] += 1;

      state.lapArmed[carIndex] = false;

      System.out.println(state.laps[carIndex] + " >= " + state.raceLength + " " + state.finishTicks[0]);

      // An opponent reaching the lap target before the player's finish ticks have begun pushes the
      // player's position back by one.
      if ((state.laps[carIndex] >= state.raceLength) && (state.finishTicks[0] == 0))
      {
        state.positions[0] += 1;

        System.out.println("level complete " + state.positions[0]);
      }

    }

    if (state.laps[carIndex] >= state.raceLength)
    {
      state.finishTicks[carIndex] += 1;
    }

    if (state.finishTicks[carIndex] > 12)
    {
      state.finished[carIndex] = true;
    }

    if ( (tileX >= 1) && (tileX <= 6) && (tileY == 15))
    {
      state.lapArmed[carIndex] = true;

      state.sawStart[carIndex] = false;

      state.sawFinish[carIndex] = false;
    }

  }

  /**
   * Searches strips of the base map next to the given tile for any of the three road tiles. The
   * direction selects two or three strips: the row below for 0 to 16, the column to the right for
   * 8 to 24, the row above for 17 to 31, and the column to the left for 24 to 31 or 0 to 8. A
   * strip covers tile - scanRange up to tile + scanRange - 1. Road off-centre in a strip turns
   * carDir by one step and returns true at once; road exactly in line sets the matching blocked
   * flag. The result is true when road was found in any strip searched and false otherwise.
   */
  public final boolean blocksAt(int tileX, int tileY, int carId, int scanRange)
  {
    try
    {
      hitScanX = 0;
      scanX = 0;

      hitScanY = 0;
      scanY = 0;

      hitScanX2 = 0;
      scanX2 = 0;

      hitScanY2 = 0;
      scanY2 = 0;

      foundTileH = false;
      blockedRight = false;
      foundTileV = false;
      blockedAbove = false;
      foundTileV2 = false;
      blockedBelow = false;
      foundTileV3 = false;
      blockedLeft = false;

      if ( (state.carDir[carId] >= 0) && (state.carDir[carId] <= 16))
      {
        scanX = tileX - scanRange;

        if (scanX < 0)
        {
          scanX = 0;
        }

        // Example with tileX = 10 and scanRange = 2: columns 8 to 11 are checked in order and the
        // first road tile wins. A hit at column 8 turns with carDir - 1, a hit at 11 with carDir +
        // 1, and a hit at 10 only sets blockedRight.
        while ((scanX < tileX + scanRange) && (scanX < 40))
        {
          if ( (baseMap[(tileY + 1)][scanX] == state.roadTileA) || (baseMap[(tileY + 1)][scanX] == state.roadTileB) || (baseMap[(tileY + 1)][scanX] == state.roadTileC))
          {
            foundTileH = true;

            hitScanX = scanX;

            break;
          }

          scanX++;
        }

        if ((hitScanX < tileX) && (foundTileH))
        {
          state.carDir[carId] -= 1;

          return true;
        }if ((hitScanX > tileX) && (foundTileH))
        {
          state.carDir[carId] += 1;

          return true;
        }if (foundTileH)
        {
          blockedRight = true;
        }
      }

      if ((state.carDir[carId] >= 8) && (state.carDir[carId] <= 24))
      {
        scanY = tileY - scanRange;

        if (scanY < 0)
        {
          scanY = 0;
        }

        while ((scanY < tileY + scanRange) && (scanY < 60))
        {
          if ( (baseMap[scanY][(tileX + 1)] == state.roadTileA) || (baseMap[scanY][(tileX + 1)] == state.roadTileB) || (baseMap[scanY][(tileX + 1)] == state.roadTileC))
          {
            foundTileV2 = true;

            hitScanY = scanY;

            break;
          }

          scanY++;
        }

        // This strip and the later ones may steer only if no earlier strip found road, so the
        // first strip with a hit decides any turn.
        if ((hitScanY < tileY) && (foundTileV2) && (!foundTileH))
        {
          state.carDir[carId] += 1;

          return true;
        }if ((hitScanY > tileY) && (foundTileV2) && (!foundTileH))
        {
          state.carDir[carId] -= 1;

          return true;
        }if (foundTileV2)
        {
          blockedBelow = true;
        }
      }

      if ((state.carDir[carId] > 16) && (state.carDir[carId] < 32))
      {
        scanX2 = tileX - scanRange;

        if (scanX2 < 0)
        {
          scanX2 = 0;
        }

        // Row 0 is treated as row 1 so that the row above stays inside the map; this adjusted
        // tileY is also used by the last strip.
        if (tileY == 0)
        {
          tileY = 1;
        }

        while ((scanX2 < tileX + scanRange) && (scanX2 < 40))
        {
          if ( (baseMap[(tileY - 1)][scanX2] == state.roadTileA) || (baseMap[(tileY - 1)][scanX2] == state.roadTileB) || (baseMap[(tileY - 1)][scanX2] == state.roadTileC))
          {
            foundTileV = true;

            hitScanX2 = scanX2;

            break;
          }

          scanX2++;
        }

        if ((hitScanX2 < tileX) && (foundTileV) && (!foundTileH) && (!foundTileV2))
        {
          state.carDir[carId] += 1;

          return true;
        }if ((hitScanX2 > tileX) && (foundTileV) && (!foundTileH) && (!foundTileV2))
        {
          state.carDir[carId] -= 1;

          return true;
        }if (foundTileV)
        {
          blockedAbove = true;
        }
      }

      if ((state.carDir[carId] >= 24) || (state.carDir[carId] <= 8))
      {
        scanY2 = tileY - scanRange;

        if (scanY2 < 0)
        {
          scanY2 = 0;
        }

        while ((scanY2 < tileY + scanRange) && (scanY2 < 60))
        {
          if ( (baseMap[scanY2][(tileX - 1)] == state.roadTileA) || (baseMap[scanY2][(tileX - 1)] == state.roadTileB) || (baseMap[scanY2][(tileX - 1)] == state.roadTileC))
          {
            foundTileV3 = true;

            hitScanY2 = scanY2;

            break;
          }

          scanY2++;
        }

        if ((hitScanY2 < tileY) && (foundTileV3) && (!foundTileH) && (!foundTileV) && (!foundTileV2))
        {
          state.carDir[carId] -= 1;

          return true;
        }if ((hitScanY2 > tileY) && (foundTileV3) && (!foundTileH) && (!foundTileV) && (!foundTileV2))
        {
          state.carDir[carId] += 1;

          return true;
        }if (foundTileV3)
        {
          blockedLeft = true;
        }
      }
    }
    catch (Exception ex)
    {
    }

    // An exception from a tile past the map edge, such as row tileY + 1 = 60, ends the search
    // early, and only the flags set before it count.
    return (blockedRight) || (blockedAbove) || (blockedBelow) || (blockedLeft);
  }

  /**
   * Converts a direction from 0 to 31 into a step (moveDx, moveDy) on a diamond where |dx| + |dy|
   * equals halfStep. With halfStep 8, direction 0 gives (-8, 0), 4 gives (-4, 4), 8 gives (0, 8),
   * 16 gives (8, 0), 17 gives (7, -1), 24 gives (0, -8) and 31 gives (-7, -1). Opponents add this
   * step to their position.
   */
  public final void computeCarVelocity(int carId)
  {
    if (state.carDir[carId] <= carSpriteUnits)
    {
      tempDelta = state.carDir[carId] - halfStep;

      moveDx = tempDelta;

      if (tempDelta < 1)
        moveDy = halfStep + tempDelta;
      else
        moveDy = halfStep - tempDelta;
    }
    else
    {
      tempDelta = halfStep - state.carDir[carId] % carSpriteUnits;

      moveDx = tempDelta;

      if (tempDelta > -1)
        moveDy = tempDelta - halfStep;
      else
        moveDy = -halfStep - tempDelta;
    }
  }

  /**
   * Fills the four outline points of every car from its position and the offset tables. Directions
   * above carSpriteUnits read the tables at dir - carSpriteUnits with pairs 0/1 and 2/3 swapped,
   * which is how 17 table rows cover 32 directions. Any exception, such as a direction outside the
   * tables, stops the refresh for the remaining cars.
   */
  public final void updateCarCorners()
  {
    try
    {
      for (int carId = 0; carId < 4; carId++) {
        if (state.carDir[carId] <= carSpriteUnits)
        {
          cornerX0[carId] = (state.carX[carId] + spriteOffsetX0[state.carDir[carId]]);
          cornerY0[carId] = (state.carY[carId] + spriteOffsetY0[state.carDir[carId]]);

          cornerX1[carId] = (state.carX[carId] + spriteOffsetX1[state.carDir[carId]]);
          cornerY1[carId] = (state.carY[carId] + spriteOffsetY1[state.carDir[carId]]);

          cornerX2[carId] = (state.carX[carId] + spriteOffsetX2[state.carDir[carId]]);
          cornerY2[carId] = (state.carY[carId] + spriteOffsetY2[state.carDir[carId]]);

          cornerX3[carId] = (state.carX[carId] + spriteOffsetX3[state.carDir[carId]]);
          cornerY3[carId] = (state.carY[carId] + spriteOffsetY3[state.carDir[carId]]);
        }
        else
        {
          cornerX0[carId] = (state.carX[carId] + spriteOffsetX2[(state.carDir[carId] - carSpriteUnits)]);
          cornerY0[carId] = (state.carY[carId] + spriteOffsetY2[(state.carDir[carId] - carSpriteUnits)]);

          cornerX1[carId] = (state.carX[carId] + spriteOffsetX3[(state.carDir[carId] - carSpriteUnits)]);
          cornerY1[carId] = (state.carY[carId] + spriteOffsetY3[(state.carDir[carId] - carSpriteUnits)]);

          cornerX2[carId] = (state.carX[carId] + spriteOffsetX0[(state.carDir[carId] - carSpriteUnits)]);
          cornerY2[carId] = (state.carY[carId] + spriteOffsetY0[(state.carDir[carId] - carSpriteUnits)]);

          cornerX3[carId] = (state.carX[carId] + spriteOffsetX1[(state.carDir[carId] - carSpriteUnits)]);
          cornerY3[carId] = (state.carY[carId] + spriteOffsetY1[(state.carDir[carId] - carSpriteUnits)]);
        }

        // carX[0] and carY[0] are screen positions, while opponents are stored in world pixels.
        // Adding the player offset puts the player in world pixels so both can be compared.
        if (carId == 0)
        {
          cornerX0[carId] += state.playerOffsetX;
          cornerY0[carId] += state.playerOffsetY;

          cornerX1[carId] += state.playerOffsetX;
          cornerY1[carId] += state.playerOffsetY;

          cornerX2[carId] += state.playerOffsetX;
          cornerY2[carId] += state.playerOffsetY;

          cornerX3[carId] += state.playerOffsetX;
          cornerY3[carId] += state.playerOffsetY;
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Point-in-box test with inclusive bounds: true when (testX, testY) lies within minX..maxX and
   * minY..maxY. For example, the point (50, 70) is inside the box 40..70 by 60..90, and (71, 70)
   * is not.
   */
  public final boolean rectsOverlap(int testX, int testY, int unusedWidth, int unusedHeight, int minX, int minY, int maxX, int maxY)
  {
    if ( (testX >= minX) && (testX <= maxX) && (testY >= minY) && (testY <= maxY))
    {
      return true;
    }

    return false;
  }

  /**
   * Checks whether either of the first two outline points of carId lies inside another car's
   * axis-aligned bounding box, built from that car's four points. Box minima and maxima come from
   * chained comparisons in which ties pick the earlier point. Every other index from 0 to 3 is
   * tested, the player included, and the first hit returns true.
   */
  public final boolean carCollides(int carId)
  {
    boxMinX = 0;
    boxMinY = 0;
    boxMinX2 = 0;
    boxMinY2 = 0;
    boxMaxX2 = 0;
    boxMaxY2 = 0;

    // The largest X and Y among this car's four points go into boxMinX and boxMinY.
    if ( (cornerX0[carId] >= cornerX1[carId]) && (cornerX0[carId] >= cornerX2[carId]) && (cornerX0[carId] >= cornerX3[carId]))
    {
      boxMinX = cornerX0[carId];
    }
    else if ( (cornerX1[carId] >= cornerX0[carId]) && (cornerX1[carId] >= cornerX2[carId]) && (cornerX1[carId] >= cornerX3[carId]))
    {
      boxMinX = cornerX1[carId];
    }
    else if ( (cornerX2[carId] >= cornerX0[carId]) && (cornerX2[carId] >= cornerX1[carId]) && (cornerX2[carId] >= cornerX3[carId]))
    {
      boxMinX = cornerX2[carId];
    }
    else if ( (cornerX3[carId] >= cornerX0[carId]) && (cornerX3[carId] >= cornerX1[carId]) && (cornerX3[carId] >= cornerX2[carId]))
    {
      boxMinX = cornerX3[carId];
    }

    if ( (cornerY0[carId] >= cornerY1[carId]) && (cornerY0[carId] >= cornerY2[carId]) && (cornerY0[carId] >= cornerY3[carId]))
    {
      boxMinY = cornerY0[carId];
    }
    else if ( (cornerY1[carId] >= cornerY0[carId]) && (cornerY1[carId] >= cornerY2[carId]) && (cornerY1[carId] >= cornerY3[carId]))
    {
      boxMinY = cornerY1[carId];
    }
    else if ( (cornerY2[carId] >= cornerY0[carId]) && (cornerY2[carId] >= cornerY1[carId]) && (cornerY2[carId] >= cornerY3[carId]))
    {
      boxMinY = cornerY2[carId];
    }
    else if ( (cornerY3[carId] >= cornerY0[carId]) && (cornerY3[carId] >= cornerY1[carId]) && (cornerY3[carId] >= cornerY2[carId]))
    {
      boxMinY = cornerY3[carId];
    }

    for (int i = 0; i < 4; i++)
    {
      if (i == carId)
      {
        continue;
      }

      if ( (cornerX0[i] <= cornerX1[i]) && (cornerX0[i] <= cornerX2[i]) && (cornerX0[i] <= cornerX3[i]))
      {
        boxMinX2 = cornerX0[i];
      }
      else if ( (cornerX1[i] <= cornerX0[i]) && (cornerX1[i] <= cornerX2[i]) && (cornerX1[i] <= cornerX3[i]))
      {
        boxMinX2 = cornerX1[i];
      }
      else if ( (cornerX2[i] <= cornerX0[i]) && (cornerX2[i] <= cornerX1[i]) && (cornerX2[i] <= cornerX3[i]))
      {
        boxMinX2 = cornerX2[i];
      }
      else if ( (cornerX3[i] <= cornerX0[i]) && (cornerX3[i] <= cornerX1[i]) && (cornerX3[i] <= cornerX2[i]))
      {
        boxMinX2 = cornerX3[i];
      }

      if ( (cornerY0[i] <= cornerY1[i]) && (cornerY0[i] <= cornerY2[i]) && (cornerY0[i] <= cornerY3[i]))
      {
        boxMinY2 = cornerY0[i];
      }
      else if ( (cornerY1[i] <= cornerY0[i]) && (cornerY1[i] <= cornerY2[i]) && (cornerY1[i] <= cornerY3[i]))
      {
        boxMinY2 = cornerY1[i];
      }
      else if ( (cornerY2[i] <= cornerY0[i]) && (cornerY2[i] <= cornerY1[i]) && (cornerY2[i] <= cornerY3[i]))
      {
        boxMinY2 = cornerY2[i];
      }
      else if ( (cornerY3[i] <= cornerY0[i]) && (cornerY3[i] <= cornerY1[i]) && (cornerY3[i] <= cornerY2[i]))
      {
        boxMinY2 = cornerY3[i];
      }

      if ( (cornerX0[i] >= cornerX1[i]) && (cornerX0[i] >= cornerX2[i]) && (cornerX0[i] >= cornerX3[i]))
      {
        boxMaxX2 = cornerX0[i];
      }
      else if ( (cornerX1[i] >= cornerX0[i]) && (cornerX1[i] >= cornerX2[i]) && (cornerX1[i] >= cornerX3[i]))
      {
        boxMaxX2 = cornerX1[i];
      }
      else if ( (cornerX2[i] >= cornerX0[i]) && (cornerX2[i] >= cornerX1[i]) && (cornerX2[i] >= cornerX3[i]))
      {
        boxMaxX2 = cornerX2[i];
      }
      else if ( (cornerX3[i] >= cornerX0[i]) && (cornerX3[i] >= cornerX1[i]) && (cornerX3[i] >= cornerX2[i]))
      {
        boxMaxX2 = cornerX3[i];
      }

      if ( (cornerY0[i] >= cornerY1[i]) && (cornerY0[i] >= cornerY2[i]) && (cornerY0[i] >= cornerY3[i]))
      {
        boxMaxY2 = cornerY0[i];
      }
      else if ( (cornerY1[i] >= cornerY0[i]) && (cornerY1[i] >= cornerY2[i]) && (cornerY1[i] >= cornerY3[i]))
      {
        boxMaxY2 = cornerY1[i];
      }
      else if ( (cornerY2[i] >= cornerY0[i]) && (cornerY2[i] >= cornerY1[i]) && (cornerY2[i] >= cornerY3[i]))
      {
        boxMaxY2 = cornerY2[i];
      }
      else if ( (cornerY3[i] >= cornerY0[i]) && (cornerY3[i] >= cornerY1[i]) && (cornerY3[i] >= cornerY2[i]))
      {
        boxMaxY2 = cornerY3[i];
      }

      // Only points 0 and 1 are tested; for an opponent these are the same two points updateCars
      // uses as probes.
      if ( (rectsOverlap(cornerX0[carId], cornerY0[carId], boxMinX, boxMinY, boxMinX2, boxMinY2, boxMaxX2, boxMaxY2)) || (rectsOverlap(cornerX1[carId], cornerY1[carId], boxMinX, boxMinY, boxMinX2, boxMinY2, boxMaxX2, boxMaxY2)))
      {
        return true;
      }

    }

    return false;
  }

  // Tests the player's two probe points against the bounding boxes of the opponent cars
  public final boolean carBoxHit(int probeLeft0, int probeTop0, int probeRight0, int probeBottom0)
  {
    // Uses the same box test as carCollides. Here the points come from the arguments and from the
    // probeX2/probeY2 and probeX3/probeY3 fields, which the movement methods fill just before
    // calling. Only opponents 1 to 3 are tested, using their outlines from the last
    // updateCarCorners.
    this.boxMinX = 0;
    this.boxMinY = 0;

    boxMinX2 = 0;
    boxMinY2 = 0;

    boxMaxX2 = 0;
    boxMaxY2 = 0;

    if ( (probeLeft0 >= probeRight0) && (probeLeft0 >= probeX2) && (probeLeft0 >= probeX3))
    {
      this.boxMinX = probeLeft0;
    }
    else if ( (probeRight0 >= probeLeft0) && (probeRight0 >= probeX2) && (probeRight0 >= probeX3))
    {
      this.boxMinX = probeRight0;
    }
    else if ( (probeX2 >= probeLeft0) && (probeX2 >= probeRight0) && (probeX2 >= probeX3))
    {
      this.boxMinX = probeX2;
    }
    else if ( (probeX3 >= probeLeft0) && (probeX3 >= probeRight0) && (probeX3 >= probeX2))
    {
      this.boxMinX = probeX3;
    }

    if ( (probeTop0 >= probeBottom0) && (probeTop0 >= probeY2) && (probeTop0 >= probeY3))
    {
      this.boxMinY = probeTop0;
    }
    else if ( (probeBottom0 >= probeTop0) && (probeBottom0 >= probeY2) && (probeBottom0 >= probeY3))
    {
      this.boxMinY = probeBottom0;
    }
    else if ( (probeY2 >= probeTop0) && (probeY2 >= probeBottom0) && (probeY2 >= probeY3))
    {
      this.boxMinY = probeY2;
    }
    else if ( (probeY3 >= probeTop0) && (probeY3 >= probeBottom0) && (probeY3 >= probeY2))
    {
      this.boxMinY = probeY3;
    }

    // loopCol is shared scratch; the loop leaves it at the index of the car that was hit, or at 4.
    for (loopCol = 1; loopCol < 4; loopCol++)
    {
      if ( (cornerX0[loopCol] <= cornerX1[loopCol]) && (cornerX0[loopCol] <= cornerX2[loopCol]) && (cornerX0[loopCol] <= cornerX3[loopCol]))
      {
        boxMinX2 = cornerX0[loopCol];
      }
      else if ( (cornerX1[loopCol] <= cornerX0[loopCol]) && (cornerX1[loopCol] <= cornerX2[loopCol]) && (cornerX1[loopCol] <= cornerX3[loopCol]))
      {
        boxMinX2 = cornerX1[loopCol];
      }
      else if ( (cornerX2[loopCol] <= cornerX0[loopCol]) && (cornerX2[loopCol] <= cornerX1[loopCol]) && (cornerX2[loopCol] <= cornerX3[loopCol]))
      {
        boxMinX2 = cornerX2[loopCol];
      }
      else if ( (cornerX3[loopCol] <= cornerX0[loopCol]) && (cornerX3[loopCol] <= cornerX1[loopCol]) && (cornerX3[loopCol] <= cornerX2[loopCol]))
      {
        boxMinX2 = cornerX3[loopCol];
      }

      if ( (cornerY0[loopCol] <= cornerY1[loopCol]) && (cornerY0[loopCol] <= cornerY2[loopCol]) && (cornerY0[loopCol] <= cornerY3[loopCol]))
      {
        boxMinY2 = cornerY0[loopCol];
      }
      else if ( (cornerY1[loopCol] <= cornerY0[loopCol]) && (cornerY1[loopCol] <= cornerY2[loopCol]) && (cornerY1[loopCol] <= cornerY3[loopCol]))
      {
        boxMinY2 = cornerY1[loopCol];
      }
      else if ( (cornerY2[loopCol] <= cornerY0[loopCol]) && (cornerY2[loopCol] <= cornerY1[loopCol]) && (cornerY2[loopCol] <= cornerY3[loopCol]))
      {
        boxMinY2 = cornerY2[loopCol];
      }
      else if ( (cornerY3[loopCol] <= cornerY0[loopCol]) && (cornerY3[loopCol] <= cornerY1[loopCol]) && (cornerY3[loopCol] <= cornerY2[loopCol]))
      {
        boxMinY2 = cornerY3[loopCol];
      }

      if ( (cornerX0[loopCol] >= cornerX1[loopCol]) && (cornerX0[loopCol] >= cornerX2[loopCol]) && (cornerX0[loopCol] >= cornerX3[loopCol]))
      {
        boxMaxX2 = cornerX0[loopCol];
      }
      else if ( (cornerX1[loopCol] >= cornerX0[loopCol]) && (cornerX1[loopCol] >= cornerX2[loopCol]) && (cornerX1[loopCol] >= cornerX3[loopCol]))
      {
        boxMaxX2 = cornerX1[loopCol];
      }
      else if ( (cornerX2[loopCol] >= cornerX0[loopCol]) && (cornerX2[loopCol] >= cornerX1[loopCol]) && (cornerX2[loopCol] >= cornerX3[loopCol]))
      {
        boxMaxX2 = cornerX2[loopCol];
      }
      else if ( (cornerX3[loopCol] >= cornerX0[loopCol]) && (cornerX3[loopCol] >= cornerX1[loopCol]) && (cornerX3[loopCol] >= cornerX2[loopCol]))
      {
        boxMaxX2 = cornerX3[loopCol];
      }

      if ( (cornerY0[loopCol] >= cornerY1[loopCol]) && (cornerY0[loopCol] >= cornerY2[loopCol]) && (cornerY0[loopCol] >= cornerY3[loopCol]))
      {
        boxMaxY2 = cornerY0[loopCol];
      }
      else if ( (cornerY1[loopCol] >= cornerY0[loopCol]) && (cornerY1[loopCol] >= cornerY2[loopCol]) && (cornerY1[loopCol] >= cornerY3[loopCol]))
      {
        boxMaxY2 = cornerY1[loopCol];
      }
      else if ( (cornerY2[loopCol] >= cornerY0[loopCol]) && (cornerY2[loopCol] >= cornerY1[loopCol]) && (cornerY2[loopCol] >= cornerY3[loopCol]))
      {
        boxMaxY2 = cornerY2[loopCol];
      }
      else if ( (cornerY3[loopCol] >= cornerY0[loopCol]) && (cornerY3[loopCol] >= cornerY1[loopCol]) && (cornerY3[loopCol] >= cornerY2[loopCol]))
      {
        boxMaxY2 = cornerY3[loopCol];
      }

      if ( (rectsOverlap(probeLeft0, probeTop0, this.boxMinX, this.boxMinY, boxMinX2, boxMinY2, boxMaxX2, boxMaxY2)) || (rectsOverlap(probeRight0, probeBottom0, this.boxMinX, this.boxMinY, boxMinX2, boxMinY2, boxMaxX2, boxMaxY2)))
      {
        return true;
      }

    }

    return false;
  }

  /**
   * Player step used while brakeKey is held; it moves the car against its velocity (carX -=
   * moveDx). Steering first turns the direction one step with wrap-around. Then probe pair 2/3 is
   * checked for blocking tiles and, in race mode, for contact with opponents. A free step raises
   * the speed bar, advances lap tracking, and either scrolls the view or moves the car on screen.
   * A blocked step lowers the speed bar by 8 and ends the run at once if the finish ticks have
   * begun.
   */
  public final void movePlayerForward()
  {
    try
    {
      // rightKey turns by -1 and leftKey by +1. Only one applies per tick, with rightKey checked
      // first.
      if (rightKey)
      {
        state.carDir[0] -= 1;

        if (state.carDir[0] < 0)
        {
          state.carDir[0] = 31;
        }
      } else if (leftKey)
      {
        state.carDir[0] += 1;

        if (state.carDir[0] > 31)
        {
          state.carDir[0] = 0;
        }
      }
      // Same velocity formula as computeCarVelocity, written inline together with the four probe
      // offsets for this direction.
      if (state.carDir[0] <= carSpriteUnits)
      {
        tempDelta = state.carDir[0] - halfStep;

        moveDx = tempDelta;

        if (tempDelta < 1)
          moveDy = halfStep + tempDelta;
        else
          moveDy = halfStep - tempDelta;
        probeX0 = spriteOffsetX0[state.carDir[0]];
        probeY0 = spriteOffsetY0[state.carDir[0]];

        probeX1 = spriteOffsetX1[state.carDir[0]];
        probeY1 = spriteOffsetY1[state.carDir[0]];

        probeX2 = spriteOffsetX2[state.carDir[0]];
        probeY2 = spriteOffsetY2[state.carDir[0]];

        probeX3 = spriteOffsetX3[state.carDir[0]];
        probeY3 = spriteOffsetY3[state.carDir[0]];
      }
      else
      {
        tempDelta = halfStep - state.carDir[0] % carSpriteUnits;

        moveDx = tempDelta;

        if (tempDelta > -1)
          moveDy = tempDelta - halfStep;
        else
          moveDy = -halfStep - tempDelta;
        probeX0 = spriteOffsetX2[(state.carDir[0] - carSpriteUnits)];
        probeY0 = spriteOffsetY2[(state.carDir[0] - carSpriteUnits)];

        probeX1 = spriteOffsetX3[(state.carDir[0] - carSpriteUnits)];
        probeY1 = spriteOffsetY3[(state.carDir[0] - carSpriteUnits)];

        probeX2 = spriteOffsetX0[(state.carDir[0] - carSpriteUnits)];
        probeY2 = spriteOffsetY0[(state.carDir[0] - carSpriteUnits)];

        probeX3 = spriteOffsetX1[(state.carDir[0] - carSpriteUnits)];
        probeY3 = spriteOffsetY1[(state.carDir[0] - carSpriteUnits)];
      }

      // Tiles under probes 2 and 3 at the current world position, with the player offset included.
      tileX0 = (state.carX[0] + state.playerOffsetX + probeX2) / 16;

      tileY0 = (state.carY[0] + state.playerOffsetY + probeY2) / 16;

      tileX1 = (state.carX[0] + state.playerOffsetX + probeX3) / 16;

      tileY1 = (state.carY[0] + state.playerOffsetY + probeY3) / 16;

      // The probes become world points of the next position; because this method moves by minus
      // the velocity, the step is subtracted.
      probeX2 = state.carX[0] + state.playerOffsetX + probeX2 - moveDx;

      probeY2 = state.carY[0] + state.playerOffsetY + probeY2 - moveDy;

      probeX3 = state.carX[0] + state.playerOffsetX + probeX3 - moveDx;

      probeY3 = state.carY[0] + state.playerOffsetY + probeY3 - moveDy;

      // Both tiles must be clear. An off-map tile counts as blocking, because isBlockingTile
      // returns true on an exception.
      if ((!isBlockingTile(tileX0, tileY0)) && (!isBlockingTile(tileX1, tileY1)))
      {
        // Touching an opponent cancels both the step and the speed change for this tick.
        if ( (state.raceMode) && (carBoxHit(probeX2, probeY2, probeX3, probeY3)))
        {
          if (state.finishTicks[0] != 0)
          {
            state.finished[0] = true;
          }

        }
        else
        {

          // The speed bar grows by 4 while below 43, so starting from 0 it tops out at 44;
          // drawStatusBar draws one 2-pixel segment per unit.
          if (state.speedBar < 43)
          {
            state.speedBar += 4;
          }

          // Player lap rows in columns 1 to 6: row 10 arms, row 7 gives the start sighting while
          // armed, and row 9 gives the finish sighting (and disarms if there was no start).
          // Travelling from row 7 on to row 9 while armed completes a lap, while going from row 10
          // straight back through row 9 disarms. A step is at most 8 pixels, so no 16-pixel row is
          // skipped.
          if ( (tileX0 >= 1) && (tileX0 <= 6) && (tileY0 == 7))
          {
            if (state.lapArmed[0])
            {
              state.sawStart[0] = true;
            }

          }

          if ((tileX0 >= 1) && (tileX0 <= 6) && (tileY0 == 9))
          {
            state.sawFinish[0] = true;

            if (!state.sawStart[0])
            {
              state.lapArmed[0] = false;
            }
          }

          // In time trial every lap adds to the position; in race mode only the lap that reaches
          // raceLength does.
          if ((state.sawStart[0]) && (state.lapArmed[0]) && (state.sawFinish[0]))
          {
            state.laps[0] += 1;

            state.lapArmed[0] = false;

            if ( (state.raceMode) && (state.laps[0] >= state.raceLength))
            {
              state.positions[0] += 1;
            }
            else if (!state.raceMode)
            {
              state.positions[0] += 1;
            }

          }

          // Finish ticks start after the first lap in time trial, or after raceLength laps in a
          // race, and count free steps; after 15 of them the run is finished.
          if ( (!state.raceMode) && (state.laps[0] >= 1))
          {
            state.finishTicks[0] += 1;
          }
          else if ( (state.raceMode) && (state.laps[0] >= state.raceLength))
          {
            state.finishTicks[0] += 1;
          }

          if (state.finishTicks[0] > 14)
          {
            state.finished[0] = true;
          }

          if ( (tileX0 >= 1) && (tileX0 <= 6) && (tileY0 == 10))
          {
            state.lapArmed[0] = true;

            state.sawStart[0] = false;

            state.sawFinish[0] = false;
          }

          // playerOffsetY always equals -scrollY, since every successful shift changes both by the
          // same amount, so playerOffsetY + carY[0] is the player's world Y. Moving down
          // (directions 17 to 30 here) beyond world Y 160 scrolls the view. When the map edge
          // stops the scroll, the car moves on screen until its world Y reaches 914, which is 46
          // pixels above the map bottom.
          if ( ((worldHeight - (state.playerOffsetY + state.carY[0])) < worldHeight - 160) && (state.carDir[0] > 16) && (state.carDir[0] < 31))
          {
            if (!shiftViewY(moveDy))
            {
              if ((worldHeight - (state.playerOffsetY + state.carY[0])) > carHeight + carHeight / 2)
              {
                state.carY[0] -= moveDy;
              }

            }
            else {
              state.playerOffsetY -= moveDy;
            }
          } else if ( ((worldHeight - (state.playerOffsetY + state.carY[0])) > 160) && (state.carDir[0] > 0) && (state.carDir[0] < 16))
          {
            // Moving up (directions 1 to 15) while world Y is below 800 scrolls the other way. At
            // the top edge the car moves on screen while its world Y stays above 15.
            if (!shiftViewY(moveDy))
            {
              if ((worldHeight - (state.playerOffsetY + state.carY[0])) < worldHeight - carHeight / 2)
              {
                state.carY[0] -= moveDy;
              }

            }
            else {
              state.playerOffsetY -= moveDy;
            }
          } else if ( (state.carY[0] > 0) || ((state.carDir[0] > 0) && (state.carDir[0] < 16)))
          {
            state.carY[0] -= moveDy;
          }

          // Horizontal counterpart, with the same rule that playerOffsetX equals -scrollX. Moving
          // right (directions 25 to 31 and 0 to 7) beyond world X 120 scrolls the view, and at the
          // edge the car moves on screen until world X 594. The next branch handles moving left
          // while world X is below 520, down to a 15-pixel margin.
          if ( ((worldWidth - (state.playerOffsetX + state.carX[0])) < worldWidth - 120) && ((state.carDir[0] > 24) || (state.carDir[0] < 8)))
          {
            if (!shiftViewX(moveDx))
            {
              if ((worldWidth - (state.playerOffsetX + state.carX[0])) > carWidth + carWidth / 2)
              {
                state.carX[0] -= moveDx;
              }

            }
            else {
              state.playerOffsetX -= moveDx;
            }
          } else if ( ((worldWidth - (state.playerOffsetX + state.carX[0])) > 120) && (state.carDir[0] > 8) && (state.carDir[0] < 24))
          {
            if (!shiftViewX(moveDx))
            {
              if ((worldWidth - (state.playerOffsetX + state.carX[0])) < worldWidth - carWidth / 2)
              {
                state.carX[0] -= moveDx;
              }

            }
            else {
              state.playerOffsetX -= moveDx;
            }
          } else if ( (state.carX[0] > 0) || ((state.carDir[0] > 0) && (state.carDir[0] < 16)))
          {
            state.carX[0] -= moveDx;
          }
        }
      }
      else
      {
        // A blocked step during the finish ticks ends the run immediately.
        if (state.finishTicks[0] != 0)
        {
          state.finished[0] = true;
        }

        // The bar loses 8 per blocked tick and can go below 0; for example, 4 becomes -4, which
        // draws no segments.
        if (state.speedBar > 0)
        {
          state.speedBar -= 8;
        }
      }
    }
    catch (ArithmeticException ae) {
    }
  }

  /**
   * Player step used on every tick when brakeKey is not held. It mirrors movePlayerForward: it
   * moves with the velocity, probes with pair 0/1, and adds the step instead of subtracting it,
   * while the lap, speed bar and finish rules are the same.
   */
  public final void movePlayerBackward() { try {
      if (rightKey)
      {
        state.carDir[0] -= 1;

        if (state.carDir[0] < 0)
        {
          state.carDir[0] = 31;
        }
      } else if (leftKey)
      {
        state.carDir[0] += 1;

        if (state.carDir[0] > 31)
        {
          state.carDir[0] = 0;
        }
      }
      if (state.carDir[0] <= carSpriteUnits)
      {
        tempDelta = state.carDir[0] - halfStep;

        moveDx = tempDelta;

        if (tempDelta < 1)
          moveDy = halfStep + tempDelta;
        else
          moveDy = halfStep - tempDelta;
        probeX0 = spriteOffsetX0[state.carDir[0]];
        probeY0 = spriteOffsetY0[state.carDir[0]];

        probeX1 = spriteOffsetX1[state.carDir[0]];
        probeY1 = spriteOffsetY1[state.carDir[0]];

        probeX2 = spriteOffsetX2[state.carDir[0]];
        probeY2 = spriteOffsetY2[state.carDir[0]];

        probeX3 = spriteOffsetX3[state.carDir[0]];
        probeY3 = spriteOffsetY3[state.carDir[0]];
      }
      else
      {
        tempDelta = halfStep - state.carDir[0] % carSpriteUnits;

        moveDx = tempDelta;

        if (tempDelta > -1)
          moveDy = tempDelta - halfStep;
        else
          moveDy = -halfStep - tempDelta;
        probeX0 = spriteOffsetX2[(state.carDir[0] - carSpriteUnits)];
        probeY0 = spriteOffsetY2[(state.carDir[0] - carSpriteUnits)];

        probeX1 = spriteOffsetX3[(state.carDir[0] - carSpriteUnits)];
        probeY1 = spriteOffsetY3[(state.carDir[0] - carSpriteUnits)];

        probeX2 = spriteOffsetX0[(state.carDir[0] - carSpriteUnits)];
        probeY2 = spriteOffsetY0[(state.carDir[0] - carSpriteUnits)];

        probeX3 = spriteOffsetX1[(state.carDir[0] - carSpriteUnits)];
        probeY3 = spriteOffsetY1[(state.carDir[0] - carSpriteUnits)];
      }

      // Tiles under probes 0 and 1 at the current position.
      tileX0 = (state.carX[0] + state.playerOffsetX + probeX0) / 16;

      tileY0 = (state.carY[0] + state.playerOffsetY + probeY0) / 16;

      tileX1 = (state.carX[0] + state.playerOffsetX + probeX1) / 16;

      tileY1 = (state.carY[0] + state.playerOffsetY + probeY1) / 16;

      // World points of the next position, with the velocity added.
      probeX0 = state.carX[0] + state.playerOffsetX + probeX0 + moveDx;

      probeY0 = state.carY[0] + state.playerOffsetY + probeY0 + moveDy;

      probeX1 = state.carX[0] + state.playerOffsetX + probeX1 + moveDx;

      probeY1 = state.carY[0] + state.playerOffsetY + probeY1 + moveDy;

      if ((!isBlockingTile(tileX0, tileY0)) && (!isBlockingTile(tileX1, tileY1)))
      {
        if ( (state.raceMode) && (carBoxHit(probeX0, probeY0, probeX1, probeY1)))
        {
          if (state.finishTicks[0] != 0)
          {
            state.finished[0] = true;
          }

        }
        else
        {

          if (state.speedBar < 43)
          {
            state.speedBar += 4;
          }

          if ( (tileX0 >= 1) && (tileX0 <= 6) && (tileY0 == 7))
          {
            if (state.lapArmed[0])
            {
              state.sawStart[0] = true;
            }

          }

          if ((tileX0 >= 1) && (tileX0 <= 6) && (tileY0 == 9))
          {
            state.sawFinish[0] = true;

            if (!state.sawStart[0])
            {
              state.lapArmed[0] = false;
            }
          }

          if ((state.sawStart[0]) && (state.lapArmed[0]) && (state.sawFinish[0]))
          {
            state.laps[0] += 1;

            state.lapArmed[0] = false;

            if ( (state.raceMode) && (state.laps[0] >= state.raceLength))
            {
              state.positions[0] += 1;
            }
            else if (!state.raceMode)
            {
              state.positions[0] += 1;
            }

          }

          if ( (!state.raceMode) && (state.laps[0] >= 1))
          {
            state.finishTicks[0] += 1;
          }
          else if ( (state.raceMode) && (state.laps[0] >= state.raceLength))
          {
            state.finishTicks[0] += 1;
          }

          if (state.finishTicks[0] > 14)
          {
            state.finished[0] = true;
          }

          if ( (tileX0 >= 1) && (tileX0 <= 6) && (tileY0 == 10))
          {
            state.lapArmed[0] = true;

            state.sawStart[0] = false;

            state.sawFinish[0] = false;
          }

          // Here moving down means directions 1 to 15, where moveDy is positive; the scroll and
          // edge limits mirror movePlayerForward.
          if ( ((worldHeight - (state.playerOffsetY + state.carY[0])) < worldHeight - 160) && (state.carDir[0] > 0) && (state.carDir[0] < 16))
          {
            if (!shiftViewY(-moveDy))
            {
              if ((worldHeight - (state.playerOffsetY + state.carY[0])) > carHeight + carHeight / 2)
              {
                state.carY[0] += moveDy;
              }

            }
            else {
              state.playerOffsetY += moveDy;
            }
          } else if ( ((worldHeight - (state.playerOffsetY + state.carY[0])) > 160) && (state.carDir[0] > 16) && (state.carDir[0] < 31))
          {
            if (!shiftViewY(-moveDy))
            {
              if ((worldHeight - (state.playerOffsetY + state.carY[0])) < worldHeight - carHeight / 2)
              {
                state.carY[0] += moveDy;
              }

            }
            else {
              state.playerOffsetY += moveDy;
            }
          } else if ( (state.carY[0] > 0) || ((state.carDir[0] > 0) && (state.carDir[0] < 16)))
          {
            state.carY[0] += moveDy;
          }

          // Here moving right means directions 9 to 23, where moveDx is positive.
          if ( ((worldWidth - (state.playerOffsetX + state.carX[0])) < worldWidth - 120) && (state.carDir[0] > 8) && (state.carDir[0] < 24))
          {
            if (!shiftViewX(-moveDx))
            {
              if ((worldWidth - (state.playerOffsetX + state.carX[0])) > carWidth + carWidth / 2)
              {
                state.carX[0] += moveDx;
              }

            }
            else {
              state.playerOffsetX += moveDx;
            }
          } else if ( ((worldWidth - (state.playerOffsetX + state.carX[0])) > 120) && ((state.carDir[0] > 24) || (state.carDir[0] < 8)))
          {
            if (!shiftViewX(-moveDx))
            {
              if ((worldWidth - (state.playerOffsetX + state.carX[0])) < worldWidth - carWidth / 2)
              {
                state.carX[0] += moveDx;
              }

            }
            else {
              state.playerOffsetX += moveDx;
            }
          } else if ( (state.carX[0] > 0) || ((state.carDir[0] > 0) && (state.carDir[0] < 16)))
          {
            state.carX[0] += moveDx;
          }
        }
      }
      else
      {
        if (state.finishTicks[0] != 0)
        {
          state.finished[0] = true;
        }

        if (state.speedBar > 0)
        {
          state.speedBar -= 8;
        }
      }
    }
    catch (ArithmeticException ae) {
    }
  }

  /**
   * Decides whether the tile at column tileX, row tileY stops the player. Levels 1 to 3 check the
   * overlay against a fixed set of tile numbers. Level 4 checks an overlay set and then a
   * base-layer set. Level 5 checks both layers against the downloaded blockingTiles, and other
   * level numbers block nothing. Any exception, such as a tile index off the map or maps released
   * by hideNotify, counts as blocking.
   */
  public final boolean isBlockingTile(int tileX, int tileY)
  {
    try
    {
      // Every tile blocks while resetLevel is rebuilding the level.
      if (!gameRunning)
        return true;
      int overlayValue;
      switch (state.level)
      {
      case 1:
        overlayValue = overlayMap[tileY][tileX];
        switch (overlayValue) {
        case 31:
        case 32:
        case 33:
        case 34:
        case 36:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
          break;
        default:
          return false;
        }

        return true;
      case 2:
        overlayValue = overlayMap[tileY][tileX];
        switch (overlayValue) {
        case 32:
        case 41:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 75:
        case 76:
        case 77:
        case 78:
        case 79:
          break;
        default:
          return false;
        }

        return true;
      case 3:
        overlayValue = overlayMap[tileY][tileX];
        switch (overlayValue) {
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
          break;
        default:
          return false;
        }

        return true;
      case 4:
        overlayValue = overlayMap[tileY][tileX];
        switch (overlayValue) {
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 97:
        case 98:
          break;
        default:
          // On level 4, these base-layer tiles also block when the overlay tile does not.
          switch (baseMap[tileY][tileX]) {
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 71:
          case 72:
          case 73:
          case 74:
          case 75:
          case 76:
          case 77:
            break;
          default:
            return false;
          }

          return true;
        }

        return true;
      case 5:
        // Linear search over the downloaded list; a null list throws and so counts as blocking.
        for (int i = 0; i < blockingTiles.length; i++)
        {
          if ( (overlayMap[tileY][tileX] == blockingTiles[i]) || (baseMap[tileY][tileX] == blockingTiles[i]))
          {
            return true;
          }

        }

        return false;
      }
    }
    catch (Exception ex)
    {
      return true;
    }

    return false;
  }

  /**
   * Starts a time trial with the menu's car, track and name. Only the first call creates the game
   * thread, and the level itself is built by resetLevel in showNotify.
   */
  public final void startGame()
  {
    resetPlayerState();

    state.raceMode = false;
    state.playerCar = midlet.menuList.carIndex;

    state.level = midlet.menuList.itemIndex;

    state.playerName = midlet.menuList.textInput.getText();
    state.pendingLoad = false;
    state.paused = false;

    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Starts a race with the menu's car, track, name and lap count; the thread is created only if
   * none exists.
   */
  public final void startRace()
  {
    resetPlayerState();

    state.raceMode = true;
    state.playerCar = midlet.menuList.carIndex;

    state.level = midlet.menuList.itemIndex;

    state.playerName = midlet.menuList.textInput.getText();
    state.pendingLoad = false;
    state.paused = false;

    state.raceLength = midlet.menuList.selectedLaps;

    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Pauses while keeping the race: pendingLoad makes the next resetLevel skip its reset, so
   * positions, laps and timer carry over. A call while already paused does nothing.
   */
  public final void requestPause()
  {
    if (!state.paused)
    {
      pauseRequested = true;

      state.paused = true;

      state.pendingLoad = true;
    }
  }

  /**
   * Draws frame number frame of a horizontal strip by clipping to one cell and shifting the image
   * left by frame * frameWidth; the clip is 2 pixels taller than the frame. Example: direction 5
   * with 31-pixel car frames draws the strip at x - 155.
   */
  public final void drawSprite(Graphics graphics, Image image, int frameWidth, int frameHeight, int x, int y, int frame, boolean usePlayerOffset)
  {
    graphics.setClip(x, y, frameWidth, frameHeight + 2);
    graphics.drawImage(image, x - frame * frameWidth, y, 0);
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Pauses after a finish. Unlike requestPause it clears pendingLoad, so the next resetLevel
   * starts the level fresh.
   */
  public final void pauseGame()
  {
    if (!state.paused)
    {
      state.pendingLoad = false;

      pauseRequested = true;

      state.paused = true;
    }
  }

  /**
   * Clears the pause flag and starts a thread if none exists. A loop already blocked in
   * pauseThread keeps waiting until this object is notified, which showNotify does.
   */
  public final void resumeGame()
  {
    state.paused = false;

    if (gameThread == null)
    {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Enters full screen and registers the OK and back commands through the overridden addCommand;
   * lastTickMillis starts as the timer base.
   */
  public GameCanvas(SizzlingCars midlet, GameState state)
  {
    this.midlet = midlet;

    midlet.enterFullScreen(this);

    this.state = state;

    addCommand(okCommand);
    addCommand(backCommand);

    lastTickMillis = System.currentTimeMillis();
  }

  /**
   * Maps the back command to key code -7, the same path keyPressed uses to request a pause.
   */
  public final void commandAction(Command command, Displayable screen)
  {
    if (command == backCommand)
    {
      keyPressed(-7);
    }
  }

  /**
   * Clears the matching command slot; super is not called, so the Canvas's own command list is not
   * changed here.
   */
  public final void removeCommand(Command command)
  {
    if (command == otherCommand)
    {
      otherCommand = null;
    }
    else if (command == exitCommand)
      exitCommand = null;
  }

  /**
   * Stores BACK, CANCEL and EXIT commands in exitCommand and all others in otherCommand, with a
   * later command of the same kind replacing the earlier one. super.addCommand is not called.
   */
  public final void addCommand(Command command)
  {
    int type = command.getCommandType();

    if ( (type == Command.BACK) || (type == Command.CANCEL) || (type == Command.EXIT))
    {
      exitCommand = command;
    }
    else
      otherCommand = command;
  }

  /**
   * Overridden with an empty body, so calling it installs no listener.
   */
  public final void setCommandListener(CommandListener l)
  {
  }

  /**
   * Releases are not told apart by key. When brake and a turn are held together, any release
   * clears only the turn and keeps braking; otherwise any release clears all three flags.
   */
  public final void keyReleased(int keyCode)
  {
    if ((brakeKey) && ((leftKey) || (rightKey)))
    {
      leftKey = false;
      rightKey = false;

      return;
    }

    brakeKey = false;
    leftKey = false;
    rightKey = false;
  }

  /**
   * Records the time for idle detection. In attract mode the first key only ends the attract
   * screen and is otherwise ignored. Code -7 requests a pause, keys 4 and 6 or codes -3 and -4
   * steer, and key 8 or code -2 sets brakeKey. Key 5 after a finish advances to the next level or
   * replays the same one, then rebuilds it with resetLevel.
   */
  public final void keyPressed(int keyCode)
  {
    lastInputMillis = System.currentTimeMillis();

    if (attractMode)
    {
      attractMode = false;
      // Returns to the normal 120 ms tick and releases the attract images to free memory.
      frameDelay = 20;
      menuImages = null;
      menuCarImage = null;

      return;
    }

    if (keyCode == -7)
    {
      requestPause();
    }

    switch (keyCode)
    {
    case Canvas.KEY_NUM2:
      break;
    case Canvas.KEY_NUM4:
    case -3:
      leftKey = true;
      break;
    case Canvas.KEY_NUM8:
    case -2:
      brakeKey = true;
      break;
    case Canvas.KEY_NUM6:
    case -4:
      rightKey = true;
      break;
    case -1:
      break;
    case Canvas.KEY_NUM5:
      if ( (state.finished[0]) && (finishScreenFrames == 1))
      {
        if (((state.raceMode) && (state.positions[0] == 1)) || (!state.raceMode))
        {
          // Winning a race or finishing a time trial moves to the next level and unlocks one more
          // track for that mode, up to 7; otherwise the same level is replayed.
          state.level += 1;

          if ((!state.raceMode) && (state.unlockedTracks < 7))
          {
            state.unlockedTracks += 1;
          }
          else if ((state.raceMode) && (state.secondaryUnlockedTracks < 7))
          {
            state.secondaryUnlockedTracks += 1;
          }
        }
        System.out.println("param.unlockLevelTime " + state.unlockedTracks);
        System.out.println("param.unlockLevelRace " + state.secondaryUnlockedTracks);
        resetLevel();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Runs when the canvas is hidden. It stops sounds, requests a pause that keeps the race, and
   * releases the images and both maps so their memory can be reclaimed; showNotify reloads them.
   * Sound players 1 to 3 are released if started, and errors there are ignored.
   */
  public final void hideNotify()
  {
    midlet.stopSounds();

    menuImages = null;
    menuCarImage = null;

    requestPause();

    playerCarImage = null;
    blockImage = null;
    panelImage = null;
    digitsImage = null;
    numberImage = null;
    speedBarImage = null;
    opponentCarImages = null;
    tilesetImage = null;
    baseMap = null;
    overlayMap = null;
    try
    {
      if (midlet.players[1].getState() == Player.STARTED)
      {
        midlet.players[1].deallocate();
        midlet.players[1].stop();
      }

      if (midlet.players[2].getState() == Player.STARTED)
      {
        midlet.players[2].deallocate();
        midlet.players[2].stop();
      }

      if (midlet.players[3].getState() == Player.STARTED)
      {
        midlet.players[3].deallocate();
        midlet.players[3].stop();
      }

    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Prepares the canvas on every show. It resets the idle and timer bases so hidden time is not
   * counted, then rebuilds the level. It loads the player car: the downloaded image for car 5 when
   * state.carHeader is set, otherwise the built-in strip if none is loaded. carSpriteUnits comes
   * from the strip width, for example 992 / (2 * 31) = 16 with halfStep 8. Finally it wakes a game
   * thread waiting in pauseThread.
   */
  public final void showNotify()
  {
    midlet.enterFullScreen(this);

    midlet.menuList.hideNotify();

    lastInputMillis = System.currentTimeMillis();
    lastTickMillis = lastInputMillis;

    setViewSize(240, 320);

    resetLevel();
    try
    {
      state.loadCarData();

      if ( (state.carHeader != null) && (state.playerCar + 1 == 5))
      {
        byte[] temp = state.carData.getBytes("ISO-8859-1");
        playerCarImage = Image.createImage(temp, 0, temp.length);
      } else if (playerCarImage == null)
      {
        playerCarImage = Image.createImage("/car" + (state.playerCar + 1) + ".png");
      }

      imageWidth = tilesetImage.getWidth();
    }
    catch (Exception e)
    {
    }

    carSpriteUnits = (playerCarImage.getWidth() / (2 * carWidth));
    halfStep = carSpriteUnits / 2;
    try
    {
      synchronized (this)
      {
        // Wakes the loop blocked in pauseThread(0) after a pause; both use this canvas as the
        // monitor.
        notify();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Game loop. Each unpaused tick keeps the right background sound requested and, after the
   * countdown, moves the player (and the opponents in race mode). It also advances the timer,
   * stores a best time once finished, and handles idle attract mode. Then it sleeps about 120 ms
   * and repaints synchronously. When a pause stops the inner loop, a requested pause saves the
   * race through state, restores the previous screen and blocks until notified.
   */
  public final void run()
  {
    Thread currentThread = Thread.currentThread();

    // Exits only when gameThread no longer refers to this thread; a pause just parks it.
    while (currentThread == gameThread)
    {
      while (!state.paused)
      {
        try
        {
          if (!attractMode)
          {
            // Sound ids: 4 while finished with finishScreenFrames still at 1, 3 once finish-screen
            // frames are counting, and 2 during play. Each is requested only if its player is not
            // already started.
            if ( (state.finished[0]) && (finishScreenFrames == 1))
            {
              if (midlet.players[3].getState() != Player.STARTED)
              {
                midlet.highScoreForm.soundPending = true;
                midlet.highScoreForm.soundId = 4;

                midlet.highScoreForm.pause(-1);
              }
            }
            else if ( (state.finished[0]) && (finishScreenFrames > 1))
            {
              if (midlet.players[2].getState() != Player.STARTED)
              {
                midlet.highScoreForm.soundPending = true;
                midlet.highScoreForm.soundId = 3;

                midlet.highScoreForm.pause(-1);
              }
            }
            else if (midlet.players[1].getState() != Player.STARTED)
            {
              midlet.highScoreForm.soundPending = true;
              midlet.highScoreForm.soundId = 2;

              midlet.highScoreForm.pause(-1);
            }

            if (state.started)
            {
              if (!state.finished[0])
              {
                // With no brake key held the car moves through movePlayerBackward; holding
                // brakeKey uses movePlayerForward.
                if (!brakeKey)
                {
                  movePlayerBackward();
                }
                else if (brakeKey)
                {
                  movePlayerForward();
                }

                // The timer stops as soon as the finish ticks begin.
                if (state.finishTicks[0] == 0)
                {
                  nowMillis = System.currentTimeMillis();

                  elapsedMillis = nowMillis - lastTickMillis;

                  if (elapsedMillis >= 1L)
                  {
                    // Each unit of timeParts[2] is 9 ms. Example: 125 ms adds 13 units; if the
                    // part was 85 it reaches 98, the middle part goes up by one and this part
                    // restarts at 0, dropping the 8 extra units. The remainder of elapsed / 9 is
                    // also dropped, because lastTickMillis advances by the full interval.
                    state.timeParts[2] = (byte) (state.timeParts[2] + elapsedMillis / 9L);

                    if (state.timeParts[2] >= 90)
                    {
                      state.timeParts[1] += 1;

                      if (state.timeParts[1] >= 60)
                      {
                        state.timeParts[0] += 1;
                        state.timeParts[1] = 0;
                      }

                      state.timeParts[2] = 0;
                    }

                    lastTickMillis += elapsedMillis;

                    updateTimeDigits();
                  }

                }

              }
              else if (state.finished[0])
              {
                // While finished, the time is compared each tick with the stored best for this
                // track. A strictly smaller (high, middle, low) triple replaces it along with the
                // player's name, so repeated ticks do not change it again.
                updateTimeDigits();
                int recordIndex;
                if (state.raceMode)
                {
                  // Race records are indexed by level and lap count; level 2 with 3 laps uses 1 +
                  // 5 * 3 = 16. Time-trial records use level - 1.
                  recordIndex = state.level - 1 + 5 * state.raceLength;

                  if (state.records[recordIndex][0][0] > state.timeParts[0])
                  {
                    state.bestNames[recordIndex] = state.playerName;

                    state.records[recordIndex][0][0] = state.timeParts[0];

                    state.records[recordIndex][0][1] = state.timeParts[1];

                    state.records[recordIndex][0][2] = state.timeParts[2];
                  }
                  else if (state.records[recordIndex][0][0] == state.timeParts[0])
                  {
                    if (state.records[recordIndex][0][1] > state.timeParts[1])
                    {
                      state.bestNames[recordIndex] = state.playerName;

                      state.records[recordIndex][0][0] = state.timeParts[0];

                      state.records[recordIndex][0][1] = state.timeParts[1];

                      state.records[recordIndex][0][2] = state.timeParts[2];
                    }
                    else if ((state.records[recordIndex][0][1] == state.timeParts[1]) && (state.records[recordIndex][0][2] > state.timeParts[2]))
                    {
                      state.bestNames[recordIndex] = state.playerName;

                      state.records[recordIndex][0][0] = state.timeParts[0];

                      state.records[recordIndex][0][1] = state.timeParts[1];

                      state.records[recordIndex][0][2] = state.timeParts[2];
                    }

                  }

                }
                else
                {
                  if (state.records[(state.level - 1)][0][0] > state.timeParts[0])
                  {
                    state.bestNames[(state.level - 1)] = state.playerName;

                    state.records[(state.level - 1)][0][0] = state.timeParts[0];

                    state.records[(state.level - 1)][0][1] = state.timeParts[1];

                    state.records[(state.level - 1)][0][2] = state.timeParts[2];
                  }
                  else if (state.records[(state.level - 1)][0][0] == state.timeParts[0])
                  {
                    if (state.records[(state.level - 1)][0][1] > state.timeParts[1])
                    {
                      state.bestNames[(state.level - 1)] = state.playerName;

                      state.records[(state.level - 1)][0][0] = state.timeParts[0];

                      state.records[(state.level - 1)][0][1] = state.timeParts[1];

                      state.records[(state.level - 1)][0][2] = state.timeParts[2];
                    }
                    else if ((state.records[(state.level - 1)][0][1] == state.timeParts[1]) && (state.records[(state.level - 1)][0][2] > state.timeParts[2]))
                    {
                      state.bestNames[(state.level - 1)] = state.playerName;

                      state.records[(state.level - 1)][0][0] = state.timeParts[0];

                      state.records[(state.level - 1)][0][1] = state.timeParts[1];

                      state.records[(state.level - 1)][0][2] = state.timeParts[2];
                    }
                  }

                }

              }

              if (state.raceMode)
              {
                updateCars();
              }

              // Refreshes every outline after the moves, so the next tick's carBoxHit sees current
              // opponent boxes.
              updateCarCorners();

              // Once finished, the speed bar runs down by 8 per tick.
              if ((state.speedBar > 0) && (state.finished[0]))
              {
                state.speedBar -= 8;
              }

              if (state.level == 2)
              {
                updateSnowflakes();
              }

            }

          }

          nowMillis2 = System.currentTimeMillis();

          idleMillis = nowMillis2 - lastInputMillis;

          // After a minute without input, switch to the attract screen
          if ( (idleMillis >= 60000L) && (!attractMode) && (state.started))
          {
            // The idle interval is absorbed into lastInputMillis, so idle time counts again from
            // here.
            lastInputMillis += idleMillis;

            attractMode = true;
            frameDelay = 150;
          }

          if (attractMode)
          {
            // The car moves 15 pixels left per tick until it reaches -177 or less (its 177-pixel
            // frame is then off screen) and restarts at 240.
            if (menuScrollX > -177)
            {
              menuScrollX += -15;
            }
            else
            {
              menuScrollX = 240;
            }
            if (menuFrame < 2)
            {
              menuFrame++;
            }
            else menuFrame = 0;
          }

          // Sleeps frameDelay + 100 ms on this object's monitor, so a notify can cut the sleep
          // short.
          pauseThread(frameDelay + 100);
          repaint();
          serviceRepaints();

          // After 30 finish-screen frames the game pauses with pendingLoad cleared, so the next
          // show starts fresh.
          if ((state.finished[0]) && (finishScreenFrames >= 30))
          {
            pauseGame();
          }
        }
        catch (Exception e)
        {
          System.out.println("error in gamecanvas run");
          e.printStackTrace();
        }
      }
      if (pauseRequested)
      {
        state.markRaceSaved();

        state.storeRace(state.raceMode);

        midlet.restoreScreen();

        pauseRequested = false;

        // Blocks without a timeout until showNotify notifies.
        pauseThread(0);
      }
    }
  }

  /**
   * Monitor helper on this canvas: 0 waits until notified, -1 notifies one waiting thread, and any
   * other value waits up to that many milliseconds.
   */
  public final void pauseThread(int delayMs)
  {
    try
    {
      synchronized (this)
      {
        if (delayMs == 0)
        {
          wait();
        }
        else if (delayMs == -1)
        {
          notify();
        }
        else
          wait(delayMs);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Draws the visible part of the base layer and the white lap line. It derives the first visible
   * tile and its pixel position from the scroll offset. For example, scrollY = -40 gives row 2 at
   * y = -8 and rows up to 23, while scrollX = -40 gives column 2, stepped back to column 1 at x =
   * -24, and columns up to 18. The range is stored in fields for drawOverlayTiles.
   */
  public final void drawRoad(Graphics g)
  {
    try
    {
      viewTileRow = state.scrollY < 0 ? state.scrollY * -1 / tileHeight : 0;
      viewPixelY = state.scrollY + viewTileRow * tileHeight;
      viewEndRow = viewTileRow + viewHeight / tileHeight + 2;
      viewEndRow = viewEndRow <= mapHeight ? viewEndRow : mapHeight;

      viewTileCol = state.scrollX < 0 ? state.scrollX * -1 / tileWidth : 0;
      viewTileCol -= (viewTileCol > 0 ? 1 : 0);
      viewPixelX = state.scrollX + viewTileCol * tileWidth;
      viewEndCol = viewTileCol + viewWidth / tileWidth + 3;
      viewEndCol = viewEndCol <= mapWidth ? viewEndCol : mapWidth;

      viewTilesPerRow = imageWidth / tileWidth;

      drawPixelX = viewPixelX;
      drawPixelY = viewPixelY;
      tileIndex = 0;
      loopRow = viewTileRow;
      while (loopRow < viewEndRow)
      {
        loopCol = viewTileCol;
        while (loopCol < viewEndCol)
        {
          tileIndex = baseMap[loopRow][loopCol];

          // Map values are 1-based frame numbers.
          tileIndex--;
          drawFrame(g, tilesetImage, tileWidth, tileWidth, drawPixelX, drawPixelY, tileIndex);

          loopCol++;
          drawPixelX += tileWidth;
        }
        loopRow++;
        drawPixelY += tileHeight;
        drawPixelX = viewPixelX;
      }

      g.setColor(255, 255, 255);
      // A white 96x4 bar over tile columns 1 to 6 at the top of row 9, the player's
      // finish-sighting row, shifted into screen space by the player offset.
      g.fillRect(tileWidth - state.playerOffsetX, 9 * tileHeight - state.playerOffsetY, 6 * tileWidth, 4);
    }
    catch (ArithmeticException ae)
    {
      System.out.println("11111 " + tileIndex + " " + viewTilesPerRow);
    }
  }

  /**
   * Draws the top layer over the cars, using the range drawRoad stored in the same paint; cells
   * holding 0 stay empty.
   */
  public final void drawOverlayTiles(Graphics g)
  {
    try
    {
      drawPixelX = viewPixelX;
      drawPixelY = viewPixelY;
      tileIndex = 0;
      loopRow = viewTileRow;
      while (loopRow < viewEndRow)
      {
        loopCol = viewTileCol;
        while (loopCol < viewEndCol)
        {
          tileIndex = overlayMap[loopRow][loopCol];

          if (tileIndex > 0)
          {
            tileIndex--;
            drawFrame(g, tilesetImage, tileWidth, tileWidth, drawPixelX, drawPixelY, tileIndex);
          }

          loopCol++;
          drawPixelX += tileWidth;
        }
        loopRow++;
        drawPixelY += tileHeight;
        drawPixelX = viewPixelX;
      }
    }
    catch (ArithmeticException e)
    {
    }
  }

  /**
   * Draws the 3-2-1 countdown and is called from paint until the race starts. Each digit is drawn
   * with blocks of glyphSize pixels and grows by one pixel per painted frame. When a digit has
   * been drawn at size 12, the next stage begins in the same call at size 1. After "1" reaches
   * size 12, state.started turns on and the timer base is reset, so the countdown's pace follows
   * the paint rate.
   */
  public final void drawCountdown(Graphics g)
  {
    g.setColor(23, 222, 18);

    if (!state.stageOneDone)
    {
      while (state.glyphRow < 5)
      {
        while (state.glyphCol < 3)
        {
          if (countdownThree[state.glyphRow][state.glyphCol] == 1)
          {
            // Cell (col, row) lands at x = 120 + (col - 1) * size and y = 160 + (row - 2) * size,
            // so the middle column and middle row sit on the point (120, 160).
            g.fillRect(120 - 1 * state.glyphSize + state.glyphCol * state.glyphSize, 160 - 2 * state.glyphSize + state.glyphRow * state.glyphSize, state.glyphSize, state.glyphSize);
          }

          state.glyphCol += 1;
        }

        state.glyphCol = 0;

        state.glyphRow += 1;
      }

      if (state.glyphSize >= 12)
      {
        state.stageOneDone = true;

        state.glyphSize = 1;
      }

      state.glyphRow = 0;

      state.glyphCol = 0;
    }

    if ((state.stageOneDone) && (!state.stageTwoDone))
    {
      while (state.glyphRow < 5)
      {
        while (state.glyphCol < 3)
        {
          if (countdownTwo[state.glyphRow][state.glyphCol] == 1)
          {
            g.fillRect(120 - 1 * state.glyphSize + state.glyphCol * state.glyphSize, 160 - 2 * state.glyphSize + state.glyphRow * state.glyphSize, state.glyphSize, state.glyphSize);
          }

          state.glyphCol += 1;
        }

        state.glyphCol = 0;

        state.glyphRow += 1;
      }

      if (state.glyphSize >= 12)
      {
        state.stageTwoDone = true;

        state.glyphSize = 1;
      }

      state.glyphRow = 0;

      state.glyphCol = 0;
    }

    if ((state.stageOneDone) && (state.stageTwoDone) && (!state.started))
    {
      while (state.glyphRow < 5)
      {
        while (state.glyphCol < 3)
        {
          if (countdownOne[state.glyphRow][state.glyphCol] == 1)
          {
            g.fillRect(120 - 1 * state.glyphSize + state.glyphCol * state.glyphSize, 160 - 2 * state.glyphSize + state.glyphRow * state.glyphSize, state.glyphSize, state.glyphSize);
          }

          state.glyphCol += 1;
        }

        state.glyphCol = 0;

        state.glyphRow += 1;
      }

      if (state.glyphSize >= 12)
      {
        state.started = true;
        lastTickMillis = System.currentTimeMillis();
        state.stageOneDone = false;

        state.stageTwoDone = false;
        state.glyphSize = 1;
      }

      state.glyphRow = 0;

      state.glyphCol = 0;
    }

    state.glyphSize += 1;
  }

  /**
   * Splits each timer part into a tens digit and a units digit for the HUD; for example, 7 becomes
   * 0 and 7, and 45 becomes 4 and 5.
   */
  public final void updateTimeDigits()
  {
    if (state.timeParts[0] < 10)
    {
      timeDigits[0] = 0;
      timeDigits[1] = state.timeParts[0];
    }
    else
    {
      timeDigits[0] = (byte)(state.timeParts[0] / 10);
      timeDigits[1] = (byte)(state.timeParts[0] % 10);
    }

    if (state.timeParts[1] < 10)
    {
      timeDigits[2] = 0;
      timeDigits[3] = state.timeParts[1];
    }
    else
    {
      timeDigits[2] = (byte)(state.timeParts[1] / 10);
      timeDigits[3] = (byte)(state.timeParts[1] % 10);
    }

    if (state.timeParts[2] < 10)
    {
      timeDigits[4] = 0;
      timeDigits[5] = state.timeParts[2];
    }
    else
    {
      timeDigits[4] = (byte)(state.timeParts[2] / 10);
      timeDigits[5] = (byte)(state.timeParts[2] % 10);
    }
  }

  /**
   * Draws each of the 15 particles with a non-zero radius as a filled circle whose bounding box
   * runs from (x - radius, y - radius) to (x, y).
   */
  public final void drawParticles(int[][] particles, Graphics graphics)
  {
    for (int i = 0; i < 15; i++)
    {
      if ( (particles[i][2] == 0) ) continue;
      int radius = particles[i][2];
      graphics.fillArc(particles[i][0] - radius, particles[i][1] - radius, radius, radius, 0, 360);
    }
  }

  /**
   * Moves the level 2 snow. A flake with radius 0 respawns at a random position with radius 5, and
   * others drift one pixel left and one down. The shared snowTick shrinks a flake by one pixel on
   * one live-flake update in seven, so flakes shrink to 0 and respawn over time.
   */
  public final void updateSnowflakes()
  {
    for (int i = 0; i < 15; i++)
    {
      if (snowflakes[i][2] == 0)
      {
        snowflakes[i][0] = randomSource.nextInt(0, 240);

        snowflakes[i][1] = randomSource.nextInt(0, 300);

        snowflakes[i][2] = 5;
      }
      else
      {
        snowflakes[i][0] -= 1;

        snowflakes[i][1] += 1;

        if (snowTick > 5)
        {
          snowflakes[i][2] -= 1;

          snowTick = 0;
        }
        else {
          snowTick++;
        }
      }
    }
  }

  /**
   * In game mode this draws, in order: road, opponents (race only), the player at its screen
   * position, overlay tiles above the cars, snow on level 2, the countdown until started, the
   * status bar, then finish output. Attract mode lazily loads and shows the animated menu
   * background and car. Exceptions, such as images released by hideNotify, are printed and the
   * frame is left partly drawn.
   */
  public final void paint(Graphics g) {
    try {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      if (!attractMode)
      {
        if (gameRunning)
        {
          drawRoad(g);
          g.setColor(255, 0, 0);
          if (state.raceMode)
          {

            for (loopRow = 0; loopRow < 3; loopRow++)
            {
              // Opponents are stored in world pixels, so subtracting the player offset gives
              // screen positions; the frame index is the car's direction.
              drawSprite(g, opponentCarImages[loopRow], carWidth, carHeight, state.carX[(loopRow + 1)] - state.playerOffsetX, state.carY[(loopRow + 1)] - state.playerOffsetY, state.carDir[(loopRow + 1)], true);
            }

          }

          drawSprite(g, playerCarImage, carWidth, carHeight, state.carX[0], state.carY[0], state.carDir[0], true);

          drawOverlayTiles(g);

          if (state.level == 2)
          {
            g.setColor(255, 255, 255);
            drawParticles(snowflakes, g);
          }

          if (!state.started)
          {
            drawCountdown(g);
          }

          drawStatusBar(g);

          // On a level 4 win, the finish screen is drawn only when state.loadTrackData leaves
          // trackHeader null.
          if ( (state.finished[0]) && (state.positions[0] == 1) && (state.level == 4) && (finishScreenFrames < 30))
          {
            state.loadTrackData();
            if (state.trackHeader == null)
            {
              drawFinishScreen(g);
              finishScreenFrames += 1;
            }
          }

          // On a level 5 win the finish screen is drawn; any other finish shows the results box,
          // but only while finishScreenFrames is still 1.
          if ( (state.finished[0]) && (state.positions[0] == 1) && (state.level == 5) && (finishScreenFrames < 30))
          {
            drawFinishScreen(g);
            finishScreenFrames += 1;
          }
          else if ( (state.finished[0]) && (finishScreenFrames == 1)) {
            drawRaceHud(g);
          }
        }
      } else {
        if (menuImages == null)
        {
          menuImages = new Image[3];

          for (int i = 0; i < 3; i++)
          {
            menuImages[i] = Image.createImage("/" + (i + 1) + ".jpg");
          }
        }

        if (menuCarImage == null)
        {
          menuCarImage = Image.createImage("/menucar.png");
        }

        g.drawImage(menuImages[menuFrame], 0, 0, 0);

        drawSprite(g, menuCarImage, 177, 40, menuScrollX, 279, menuFrame, true);
      }
    }
    catch (Exception e)
    {
      System.out.println("error in gamecanvas paint");
      e.printStackTrace();
    }
  }

  /**
   * Draws the results box over tile columns 2 to 12 and rows 7 to 11 (pixels 32,112 to 208,192)
   * with three outlines and a block fill. It then writes the name, the time, the race position,
   * and a blinking prompt that offers the next track after a win or time trial and a retry
   * otherwise.
   */
  public final void drawRaceHud(Graphics g)
  {
    g.setColor(38, 142, 1);

    g.drawRoundRect(2 * tileWidth - 1, 7 * tileHeight - 1, 11 * tileWidth + 2, 5 * tileHeight + 2, 20, 20);

    g.setColor(18, 64, 1);

    g.drawRoundRect(2 * tileWidth, 7 * tileHeight, 11 * tileWidth, 5 * tileHeight, 2, 2);

    g.setColor(45, 217, 1);

    g.drawRoundRect(2 * tileWidth + 1, 7 * tileHeight + 1, 11 * tileWidth - 2, 5 * tileHeight - 2, 15, 15);

    boxMinY2++;

    for (int i = 7; i < 12; i++)
    {
      for (int j = 2; j < 13; j++)
      {
        g.drawImage(blockImage, j * 16, i * 16, 0);
      }
    }

    FontRenderer.drawAligned(g, state.playerName + "   Time taken", 120, 7 * tileHeight + 8, Graphics.TOP | Graphics.HCENTER);

    FontRenderer.drawAligned(g, timeDigits[0] + "" + timeDigits[1] + " : " + timeDigits[2] + "" + timeDigits[3] + " : " + timeDigits[4] + "" + timeDigits[5], 120, 8 * tileHeight + 8, Graphics.TOP | Graphics.HCENTER);

    if (state.raceMode)
    {
      FontRenderer.drawAligned(g, "Position : " + state.positions[0], 120, 9 * tileHeight + 8, Graphics.TOP | Graphics.HCENTER);
    }

    if (((state.raceMode) && (state.positions[0] == 1)) || (!state.raceMode))
    {
      if (textToggle)
      {
        FontRenderer.drawAligned(g, "Press 5 for next track", 120, 10 * tileHeight + 12, Graphics.TOP | Graphics.HCENTER);

        textToggle = false;
      }
      else {
        textToggle = true;
      }
    }
    else if (textToggle)
    {
      FontRenderer.drawAligned(g, "Press 5 to try again", 120, 10 * tileHeight + 12, Graphics.TOP | Graphics.HCENTER);

      textToggle = false;
    }
    else
    {
      textToggle = true;
    }
  }

  /**
   * Congratulation screen with the name and time near the bottom. Both images are loaded from
   * resources on each call, and a load failure skips the rest of the screen.
   */
  public final void drawFinishScreen(Graphics g)
  {
    try
    {
      Image finishImage = Image.createImage("/1.jpg");
      g.drawImage(finishImage, 0, 0, 0);

      Image congImage = Image.createImage("/cong.png");
      g.drawImage(congImage, 0, 200, 0);

      FontRenderer.drawAligned(g, state.playerName + "   Time taken", 120, 17 * tileHeight - 8, Graphics.TOP | Graphics.HCENTER);

      FontRenderer.drawAligned(g, timeDigits[0] + "" + timeDigits[1] + " : " + timeDigits[2] + "" + timeDigits[3] + " : " + timeDigits[4] + "" + timeDigits[5], 120, 18 * tileHeight - 8, Graphics.TOP | Graphics.HCENTER);
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Bottom HUD. It clears the speed bar area and draws one speed segment per speedBar unit, 2
   * pixels apart from x = 40, so 44 units reach x = 126. It then overlays the panel, the lap
   * counter and the six timer digits. In a race the current-lap frame is capped at raceLength - 1
   * so it never passes the total on the right; time trial shows frame 0 for both.
   */
  public final void drawStatusBar(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(38, 303, 90, 17);

    for (int i = 0; i < state.speedBar; i++)
    {
      g.drawImage(speedBarImage, 40 + i * 2, 318, Graphics.BOTTOM | Graphics.LEFT);
    }

    g.drawImage(panelImage, 0, 319, Graphics.BOTTOM | Graphics.LEFT);

    if (state.raceMode)
    {
      if (state.laps[0] < state.raceLength)
      {
        drawSprite(g, numberImage, 7, 7, 20, 308, state.laps[0], false);
      }
      else
      {
        drawSprite(g, numberImage, 7, 7, 20, 308, state.raceLength - 1, false);
      }
      g.setColor(0, 0, 0);
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("/", 24, 318, Graphics.BOTTOM | Graphics.LEFT);

      drawSprite(g, numberImage, 7, 7, 31, 308, state.raceLength - 1, false);
    }
    else
    {
      drawSprite(g, numberImage, 7, 7, 20, 308, 0, false);
      g.setColor(0, 0, 0);
      g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("/", 24, 318, Graphics.BOTTOM | Graphics.LEFT);

      drawSprite(g, numberImage, 7, 7, 31, 308, 0, false);
    }

    drawSprite(g, digitsImage, 14, 14, 139, 304, timeDigits[0], false);
    drawSprite(g, digitsImage, 14, 14, 155, 304, timeDigits[1], false);
    drawSprite(g, digitsImage, 14, 14, 173, 304, timeDigits[2], false);
    drawSprite(g, digitsImage, 14, 14, 189, 304, timeDigits[3], false);
    drawSprite(g, digitsImage, 14, 14, 207, 304, timeDigits[4], false);
    drawSprite(g, digitsImage, 14, 14, 223, 304, timeDigits[5], false);
  }

  /**
   * Sets the visible size used by drawRoad and by the scroll limits.
   */
  public final void setViewSize(int widthInPixels, int heightInPixels)
  {
    viewWidth = widthInPixels;

    viewHeight = heightInPixels;
  }

  /**
   * Scrolls horizontally only if the new offset keeps the view inside the world, meaning scrollX
   * stays between 0 and viewWidth - worldWidth (-400 for 240 and 640). Example: from -395, a step
   * of -8 would give -403 and is refused, so the caller moves the car on screen instead.
   */
  public final boolean shiftViewX(int dx)
  {
    if ( (state.scrollX + dx <= 0) && (state.scrollX + dx + worldWidth >= viewWidth))
    {
      state.scrollX += dx;

      return true;
    }

    return false;
  }

  /**
   * Applies the same rule vertically, limiting scrollY to 0 through -640 for a 320-pixel view of a
   * 960-pixel world.
   */
  public final boolean shiftViewY(int dy)
  {
    if ( (state.scrollY + dy <= 0) && (state.scrollY + dy + worldHeight >= viewHeight))
    {
      state.scrollY += dy;

      return true;
    }

    return false;
  }
}
