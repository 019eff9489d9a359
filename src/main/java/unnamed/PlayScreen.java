/*
 * Runs one play level of a game in which the player descends a shaft between two walls while the
 * view scrolls with them. Positions are fixed-point: the Y axis runs along the level's length (0
 * at the top, levelLength at the bottom) and the X axis runs across the screen. A state number
 * drives everything. loadStep loads resources one group per call. onStart parses the chosen
 * level's byte data into parallel arrays and picks a start state. After that, updateScreen and
 * drawState dispatch on the state every frame, and menu events re-enter through onEvent. Three
 * Motion objects hold the shared state: playerTrack for the player, viewTrack for the scrolled
 * view, and cameraTrack for a chaser that follows the level's checkpoint path and whose lead over
 * the player sets the score rate.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlayScreen
  extends BaseScreen
  implements EventListener
{ // class

  /**
   * Set to 1 by onSpikeLanding and to 0 by onFall, so it records which of the two led into state
   * 107.
   */
  public int hitFlag;
  /**
   * While state is 106, only the first changeState request is passed on; later ones are dropped
   * until onStateChanged for 106 clears this flag.
   */
  private boolean leavingLevel;

  public boolean blinking = false;

  /**
   * Last direction given to steer (10 brake, 11 left, 12 right); steer reads it to detect a
   * reversal.
   */
  public int steerState = 10;

  /**
   * Movement mode 0 to 3 set by setCamMode; it also indexes playerSprites, and mode 3 turns off
   * enemy and spike tests in updateScreen.
   */
  public int mode = 0;

  public int animState = 21;

  public int animFrame;

  /**
   * Millisecond counter; state 110 adds lastTransition to it and moves on once it passes 1000.
   */
  public int stateTimer = 0;

  /**
   * Toggled between 16 and 17 every 150 ms by updateScroll in state 109.
   */
  public int walkFrame = 0;

  public int hopTimer = 0;

  public final int viewHeight;

  public int scrollSpeed;

  public SpriteFrame[] blockSprites;

  public SpriteFrame[] platformSprites;

  public SpriteFrame edgeLeft;

  public SpriteFrame middleTile;

  public SpriteFrame edgeRight;

  public SpriteFrame flagSprite;

  public SpriteFrame coinSprite;

  public PixelBuffer checkpointFrame;

  public PixelBuffer reachedCheckpointFrame;

  /**
   * Fraction of the screen height at which the progress bar is centred, used by layoutLevel.
   */
  public final static int CENTER_Y = FixedMath.HALF;

  /**
   * Fraction of the screen height the progress bar may fill, used by layoutLevel.
   */
  public final static int PLAY_RATIO = FixedMath.NINE_TENTHS;

  public int columnCount;

  public int baseY;

  public int rowStep;

  public int groundHeight;

  public int heightScale;

  public int defaultSoundId;

  public int coinSoundId;

  public int jumpSoundId;

  public int hitSoundId;

  /**
   * 3.5 in fixed point; scaled by levelWidth into cameraLimit, which becomes the camera's starting
   * speed in resetCamera.
   */
  public static final int CAMERA_MARGIN = FixedMath.fixedDivideInts(35, 10);

  public int cameraLimit;

  /**
   * Chaser moving down the level; in states 106 and 114 its speed drops as its lead over the
   * player grows.
   */
  public Motion cameraTrack;

  public SpriteFrame enemySprite;

  public SpriteFrame spikeSprite;

  /**
   * Spike and enemy sprite heights in fixed point, used as the margin that keeps partly visible
   * objects in the visibility tests.
   */
  public int enemyOffset;

  public int spikeOffset;

  public SpriteFrame tileA;

  public SpriteFrame tileB;

  public SpriteFrame tileC;

  public SpriteFrame tileD;

  /**
   * One tile, 44 pixels, in fixed point; it also scales the base speeds and the view catch-up
   * threshold.
   */
  public int levelWidth;

  /**
   * Fixed-point height of one wall segment (tileB plus tileC); tileScrollX wraps at this value.
   */
  public int pageLimit;

  /**
   * Two thirds of the ground tile height in fixed point; it lets the view stop a little past the
   * level end and makes the ground draw a little early.
   */
  public int cullMargin;

  public int tileCols;

  public int tileRows;

  public int tileLayers;

  public int tileCount;

  /**
   * The player's Motion; posY is the depth in the level and posX the screen column.
   */
  public Motion playerTrack;

  public SpriteFrame[] playerSprites;

  /**
   * Player depth before the latest integration step; checkSpikeLanding uses it to detect that a
   * spike's height was crossed.
   */
  public int lastPlayerY;

  public final int walkSpeedBase;

  public final int runSpeedBase;

  public final int sprintBase;

  public final int maxSpeedBase;

  /**
   * Mode speeds, each a base multiplied by levelWidth: walk = 44 x 3 = 132, run = 44 x 1.6 = 70.4,
   * sprint = 44 x 5 = 220 (integer parts, fixed point).
   */
  public int walkSpeed;

  public int runSpeed;

  public int sprintSpeed;

  public int currentMaxVel;

  /**
   * Sideways acceleration, 44 x 200 / 24, about 366.7 in fixed point.
   */
  public int steerAccel;

  /**
   * The scrolled view; posY is the level depth shown at the top of the screen.
   */
  public Motion viewTrack;

  public final int scrollStep;

  public final int topMargin;

  public final int airAccel;

  public final int slowAccel2;

  public final int fastAccel;

  /**
   * Distance the view keeps above the player, so the player appears this far from the top of the
   * screen; it is one of the three screen-height fractions below, chosen by setCamMode.
   */
  public int currentAccel;

  /**
   * Horizontal clamp for the player (20 pixels to screen width minus 8) and the reference edges
   * for placing coins and checkpoints.
   */
  public final int minViewX;

  public final int maxViewX;

  public final int centerX;

  public int segmentCount;

  public int levelLength;

  /**
   * Index of the first enemy still tested for hits; checkEnemyHits starts here, and onHit moves it
   * past the enemy that was hit.
   */
  public int nextObstacle;

  /**
   * The level position of each enemy, compared against viewTrack.posY; enemyY holds the signed
   * horizontal offset from its wall.
   */
  public int[] enemyX;

  public int[] enemyY;

  public boolean[] enemyFacing;

  public int hitIndex;

  /**
   * Index of the first spike still tested for landing; the spike arrays use the same layout as the
   * enemy arrays.
   */
  public int nextSpike;

  public int[] spikeX;

  public int[] spikeY;

  public boolean[] spikeFacing;

  /**
   * Pickup data: position, kind 0 to 3, and, for kind 3, whether it was already reached.
   */
  public int[] coinX;

  public int[] coinY;

  public int[] coinKind;

  public boolean[] coinTaken;

  /**
   * Camera path points; updateCamera steers cameraTrack from one to the next.
   */
  public int[] checkpointX;

  public int[] checkpointY;

  private byte[] dataLevelA;

  private byte[] dataLevelB;

  private byte[] dataLevelC;

  public final int maxSpeed;

  public final int maxFall;

  private int starCount;

  private int scoreValue;

  /**
   * Starts at 3; one life is lost each time energy reaches 0.
   */
  public int lives;

  /**
   * Hit points from 0 to 4; onHit takes one and a kind 1 pickup gives one back, up to 4.
   */
  public int energy;

  /**
   * Milliseconds left of the hit shake; drawState shakes the picture while it is positive.
   */
  private int invulnTimer;

  private int respawnTimer;

  public static final int HALF_UNIT = FixedMath.HALF;

  /**
   * Fixed-point score from descending, built up by updateDistance.
   */
  private int distance;

  private int bonusScore;

  /**
   * Snapshot taken by saveCheckpoint and put back by restoreCheckpoint.
   */
  public int savedX;

  public int savedY;

  public int savedNextObstacle;

  public int savedNextSpike;

  public int savedScroll;

  public int savedScrollOffset;

  public Menu menuPanel;

  public Menu pauseMenu;

  public Menu gameOverMenu;

  public Menu restartMenu;

  public Menu exitMenu;

  public boolean running;

  /**
   * Number of wall segments scrolled past, signed; updateView raises or lowers it when tileScrollX
   * wraps.
   */
  public int verticalOffset;

  public int scrollOffset;

  /**
   * Background scroll, moved at a quarter of the view's step.
   */
  public int bgScrollPos;

  /**
   * Scroll inside the current wall segment (vertical despite the name), kept within plus or minus
   * pageLimit.
   */
  public int tileScrollX;

  public int scrollDelta;

  private boolean flashOn;

  /**
   * Counted down by tick in drawBlink; flashOn flips each time it runs out.
   */
  private int flashTimer;

  /**
   * Index of the camera path point being approached, or -1 after the last.
   */
  public int nextCheckpoint;

  /**
   * dX/dY toward the next camera path point; multiplied by the camera's vertical speed to give its
   * horizontal speed.
   */
  public int camSlope;

  /**
   * Set by the constructor; the effect methods are always reached through it.
   */
  public static PlayScreen instance;

  public Vector effects;

public PlayScreen(GameView gui)
{ super(gui);
  viewHeight = 150;
  walkSpeedBase = FixedMath.intToFixed(3);
  runSpeedBase = FixedMath.fixedDivideInts(16, 10);
  sprintBase = FixedMath.intToFixed(5);
  maxSpeedBase = FixedMath.fixedDivideInts(200, 24);
  scrollStep = FixedMath.intToFixed(30);
  topMargin = FixedMath.intToFixed(30);
  airAccel = FixedMath.fixedRatio(1, 3, ScreenUtil.unitHeight);
  slowAccel2 = FixedMath.fixedRatio(1, 2, ScreenUtil.unitHeight);
  fastAccel = FixedMath.fixedRatio(2, 3, ScreenUtil.unitHeight);
  currentAccel = slowAccel2;
  minViewX = FixedMath.intToFixed(20);
  maxViewX = FixedMath.intToFixed(ScreenUtil.screenWidth - 8);
  // Midpoint of the horizontal clamp range, used as the player's and camera's starting column.
  centerX = (minViewX + maxViewX) >> 1;
  maxSpeed = 100;
  maxFall = 250;
  starCount = 0;
  running = true;
  bgScrollPos = 0;
  tileScrollX = 0;
  scrollDelta = 0;
  flashOn = false;
  flashTimer = FixedMath.QUARTER;
  // loadStep finishes its work in stages 0 to 4.
  progressMax = 4;
  viewTrack = new Motion();
  playerTrack = new Motion();
  cameraTrack = new Motion();
  checkpointFrame = new PixelBuffer(1029, 8);
  reachedCheckpointFrame = new PixelBuffer(1029, 10);
  instance = this;
  // initEffects must come after instance is assigned, because it is called through instance.
  instance.initEffects();
}

public void init()
{
  // Start panel; its right key sends event 100, which resumes and starts the camera intro (state
  // 103).
  menuPanel = new Menu(this);
  menuPanel.setIds(4, 0);
  menuPanel.setRightKey(100, null);
  TextBox tb = StateManager.instance.buildButton(75);
  tb.applyAlignment(3);
  tb.moveToScreen(FixedMath.HALF, FixedMath.HALF);
  tb.setSizeScreen(FixedMath.NINE_TENTHS, FixedMath.HALF);
  tb.setFilled(true);
  menuPanel.addItem(tb);
  menuPanel.addChild(tb);
  // Dialog shown in state 104; its event 101 resumes play in state 106.
  pauseMenu = StateManager.instance.createDialog(this, 4, 101, null, 0, 0, null, 76, false, false);
  // Both prompts send event 105, which shows either the result dialog or the high scores,
  // depending on finished.
  restartMenu = buildPromptMenu(77);
  exitMenu = buildPromptMenu(78);
  // Shown in state 110 while lives remain; its event 110 restores the last checkpoint.
  gameOverMenu = new Menu(this);
  gameOverMenu.setIds(4, 0);
  gameOverMenu.setRightKey(110, null);
  TextBox tb2 = StateManager.instance.buildButton(79);
  gameOverMenu.addItem(tb2);
  gameOverMenu.addChild(tb2);
}

// result dialog with score, lives, bonus and total
private Menu buildResultMenu()
{
  int num = FixedMath.fixedToInt(distance);
  // Final score = distance + 250 per remaining life + 100 per star. Example: distance 1200, 2
  // lives, 3 stars gives 1200 + 500 + 300 = 2000.
  scoreValue = num + (lives * 250) + bonusScore;
  StringBuffer txt = new StringBuffer(30);
  txt.append(super.view.getString(51));
  txt.append(": ");
  txt.append(num);
  StringBuffer txt2 = new StringBuffer(30);
  txt2.append(super.view.getString(55));
  txt2.append(": ");
  // With lives left the line shows the multiplication, for example "2x250"; with none it shows
  // just the count.
  if (lives > 0)
  {
    txt2.append(lives);
    txt2.append("x");
    txt2.append(250);
  } else
  {
    txt2.append(lives);
  }
  StringBuffer txt3 = new StringBuffer(30);
  txt3.append(super.view.getString(80));
  txt3.append(": ");
  if (starCount > 0)
  {
    txt3.append(starCount);
    txt3.append("x");
    txt3.append(100);
  } else
  {
    txt3.append(starCount);
  }
  StringBuffer txt4 = new StringBuffer(30);
  txt4.append(super.view.getString(53));
  txt4.append(": ");
  txt4.append(scoreValue);
  TextBox tb = StateManager.instance.buildFooterBar(true, false);
  tb.setPadding(11);
  tb.add(TextBox.ofText(txt.toString()));
  tb.add(TextBox.ofText(txt2.toString()));
  tb.add(TextBox.ofText(txt3.toString()));
  tb.add(TextBox.createLine());
  TextBox tb2 = TextBox.ofText(txt4.toString());
  tb2.setHasBackground(true);
  tb.add(tb2);
  tb.fitHeight();
  Menu res = new Menu(this);
  res.addItem(tb);
  res.addChild(tb);
  res.setIds(4, 0);
  // The right key sends event 50 with the final score attached.
  res.setRightKey(50, new Integer(scoreValue));
  return res;
}

private Menu buildPromptMenu(int textId)
{
  Menu res = new Menu(this);
  res.setIds(4, 0);
  res.setRightKey(105, null);
  TextBox tb = StateManager.instance.buildButton(textId);
  res.addItem(tb);
  res.addChild(tb);
  return res;
}

// Update handler for whole screen
public void updateScreen()
{
  super.updateScreen();
  // State 101 is the tutorial; 103 runs the camera intro, 105 the player's drop-in, 106 normal
  // play, 107 the end after landing or reaching the bottom, 109 the exit walk, 110 the wait after
  // losing a life, and 114 standing on a spike.
  switch (state)
  {
    case 101:
    {
      onLoaded();
    }
      break;
    case 103:
    {
      updateCamera(tick);
      // The intro ends once the camera is 1.2 screen heights down the level.
      if (cameraTrack.posY > FixedMath.fixedRatio(12, 10, ScreenUtil.unitHeight))
        changeState(105);
    }
      break;
    case 105:
      playerTrack.advanceY(tick);
      if (playerTrack.posY >= FixedMath.fixedRatio(1, 2, ScreenUtil.unitHeight))
      {
        changeState(104);
      }
      break;
    case 106:
    { // Inside level
      // count down invulnerability
      updateInvulnerability();
      // move player
      movePlayer(tick);
      // scroll view
      updateView(tick);
      // read keys
      handleInput(tick);
      // add distance score
      updateDistance();
      // move camera
      updateCamera(tick);
      // clamp player and collect items
      checkCoins(tick);
      // checkEnemyHits can switch the mode to 3 through onHit, so the mode is checked again before
      // the spike test; a hit therefore skips landings for this tick.
      if (mode != 3)
      {
        checkEnemyHits();
        if (mode != 3)
        {
          checkSpikeLanding();
        }
      }
      // update effects
      instance.updateEffects();
    }
      break;
    case 107:
    {
      stepEnemies(tick);
      updateCamera(tick);
    }
      break;
    case 109:
    {
      updateScroll(tick);
      updateCamera(tick);
    }
      break;
    case 110:
    {
      // Waits one second before picking between state 116 (no lives) and 115.
      stateTimer += lastTransition;
      if (stateTimer > 1000)
      {
        if (lives <= 0)
          changeState(116);
        else changeState(115);
      }
    }
      break;
    case 114:
    {
      updateOnSpike();
      updateCamera(tick);
      checkCoins(tick);
      updateView(tick);
      // update effects
      instance.updateEffects();
    }
      break;
    default:
      break;
  }
  // The pause keys are checked in every state but are ignored while a menu has suspended the game.
  if (super.view.checkKeyPressed((byte) 29)
          || super.view.checkKeyPressed((byte) 4) || super.view.checkKeyPressed((byte) 15))
  {
    if (!StateManager.instance.isSuspended())
      showPauseMenu();
  }
}

public void drawState(Graphics g)
{ // Universal drawing routines
  super.drawState(g);
  // Draws back to front: background, left wall, ground, right wall, enemies, spikes, pickups, then
  // overlays and effects.
  switch (state)
  {
    case 101:
    {
      drawBackground2(g);
    }
      break;
    case 102:
    case 103:
    case 104:
    case 105:
    case 106:
    case 107:
    case 109:
    case 110:
    case 114:
    case 115:
    case 116:
    case 210:
    case 211:
    { // draw tiles, ...
      drawTiles(g);
      // The shake translates the Graphics, so it moves everything drawn after it in this call but
      // not the background tiles.
      if (((state == 106) || (state == 110)) && (invulnTimer > 0))
      {
        applyShake(g);
      }
      drawLayer(g, true);
      drawGround(g);
      drawLayer(g, false);
      drawEnemies(g);
      drawSpikes(g);
      drawCoins(g);
      if (state != 102)
      {
        drawCamera(g);
        if (state != 103)
        {
          drawOverlay(g);
          if (state == 106)
            drawEnergyBar(g);
        }
      }
      instance.drawEffects(g);
    }
      break;
    default:
      break;
  }
  if ((state == 106) || (state == 114) || (state == 107))
  {
    drawHud(g);
    drawScoreAndLives(g);
  }
  drawHint(g, false);
}

public void applyShake(Graphics g)
{
  if (GameCanvas3.instance.isDialogOpen())
  { // no shake
    return;
  }
  // Small random offsets of a few pixels on each axis for every frame while the shake lasts.
  int moveY = (ScreenUtil.random.nextInt() % 7) - 3;
  g.translate((ScreenUtil.random.nextInt() % 3) - 1, moveY);
}

public boolean loadStep()
{ // load resources, one step per call
  // Each call does one stage and advances progress; only the last stage returns true.
  switch (progress)
  {
  case 0:
  {
    GameCanvas3.cacheMainTiles(1029);
    platformSprites = GameCanvas3.getTiles(1029);
    GameCanvas3.cacheMainTiles(1028);
    blockSprites = GameCanvas3.getTiles(1028);
    edgeLeft = platformSprites[0];
    middleTile = platformSprites[1];
    edgeRight = platformSprites[2];
    SpriteFrame[] x = GameCanvas3.getTiles(10242);
    coinSprite = x[12];
    flagSprite = x[18];
    progress++;
  }
    break;
  case 1:
  {
    GameCanvas3.cacheMainTiles(1030);
    SpriteFrame[] sf = GameCanvas3.getTiles(1030);
    enemySprite = sf[7];
    spikeSprite = sf[6];
    // Stored in fixed point so they can be added to the fixed-point object positions.
    spikeOffset = FixedMath.intToFixed(spikeSprite.regionHeight);
    enemyOffset = FixedMath.intToFixed(enemySprite.regionHeight);
    tileA = sf[0];
    tileB = sf[1];
    tileC = sf[2];
    tileD = sf[4];
    levelWidth = FixedMath.intToFixed(44);
    pageLimit = FixedMath.intToFixed(tileB.regionHeight + tileC.regionHeight);
    // Two thirds of the ground tile height. Example: a 30-pixel tile gives a margin of 20 pixels.
    cullMargin = FixedMath.intToFixed(tileD.regionHeight) * 2 / 3;
    tileCols = ScreenUtil.tilesAcross(44);
    tileRows = ScreenUtil.tilesDown(44);
    tileLayers = ScreenUtil.tilesDown(tileB.regionHeight + 44);
    tileCount = ScreenUtil.tilesAcross(tileD.regionWidth);
    // One extra row and wall segment cover the partial tile that shows at the screen edge while
    // scrolling.
    tileRows++;
    tileLayers++;
    progress++;
  }
    break;
  case 2:
  {
    // read level data
    dataLevelA = super.view.getBytes(1036);
    dataLevelB = super.view.getBytes(1038);
    dataLevelC = super.view.getBytes(1037);
    progress++;
  }
    break;
  case 3:
  {
    GameCanvas3.rootState.loadMusic(39946);
    defaultSoundId = GameCanvas3.rootState.loadSound(39939);
    coinSoundId = GameCanvas3.rootState.loadSound(39938);
    jumpSoundId = GameCanvas3.rootState.loadSound(39941);
    hitSoundId = GameCanvas3.rootState.loadSound(39940);
    progress++;
  }
    break;
  case 4:
  {
    super.view.loadPage(null);
    progress++;
    return true;
  }
  default:
    break;
  }
  return false;
}

public boolean unload()
{
  GameCanvas3.rootState.stopAllSound();
  GameCanvas3.clearTileCache();
  blockSprites = null;
  platformSprites = null;
  enemySprite = null;
  edgeLeft = null;
  middleTile = null;
  edgeRight = null;
  spikeSprite = null;
  flagSprite = null;
  coinSprite = null;
  playerSprites = null;
  tileA = null;
  tileB = null;
  tileC = null;
  tileD = null;
  menuPanel = null;
  pauseMenu = null;
  restartMenu = null;
  gameOverMenu = null;
  exitMenu = null;
  return true;
}

private void resetStats()
{
  distance = 0;
  nextCheckpoint = 0;
  bonusScore = 0;
  nextObstacle = 0;
  starCount = 0;
  nextSpike = 0;
  lives = 3;
  energy = 4;
}

public void onStart()
{
  super.onStart();
  // layoutLevel has to run before parseLevel, because parseLevel divides rowStep by levelLength to
  // get heightScale.
  init();
  resetCamera();
  computeScalesHeight();
  layoutLevel();
  resetStats();
  byte[] data = null;
  // The level data is chosen by playerIndex; any value other than 1 or 2 gets level A.
  switch (playerIndex)
  {
          case 0:
          data = dataLevelA;
          break;
          case 1:
          data = dataLevelB;
          break;
          case 2:
          data = dataLevelC;
          break;
          default:
          data = dataLevelA;
          break;

  }
  parseLevel(data);
  boolean showTutorial = false;
  // Level 1 starts with the tutorial state; every other level goes straight to the start panel.
  if (level == 1)
  {
    showTutorial = true;
  }
  if (showTutorial)
  {
    changeState(101);
  } else
  {
    changeState(102);
  }
}

// layout of the progress bar drawn at the left side
private void layoutLevel()
{
  // Number of middle tiles that fit between the two end caps in 90% of the screen. Example: 288 of
  // 320 pixels, 8-pixel caps and 16-pixel tiles give (288 - 16) / 16 = 17.
  columnCount = (FixedMath.fixedToInt(FixedMath.fixedMultiply((long) PLAY_RATIO, (long) ScreenUtil.unitHeight)) - edgeLeft.regionHeight - edgeRight.regionHeight)
          / middleTile.regionHeight;
  // Pixel span from the top of the bar to the bottom of the last middle tile; with the example
  // numbers this is 17 x 16 + 8 = 280.
  rowStep = (columnCount * middleTile.regionHeight) + (edgeLeft.regionHeight);
  groundHeight = rowStep + edgeRight.regionHeight;
  // Centres the whole bar vertically; with the example numbers baseY = 160 - 144 = 16.
  baseY = FixedMath.fixedToInt(FixedMath.fixedMultiply((long) CENTER_Y, (long) ScreenUtil.unitHeight)) - (groundHeight / 2);
}

private void computeScalesHeight()
{
  // Sideways speed for the exit walk in state 109: 3/2 of the ground tile width.
  scrollSpeed = FixedMath.fixedRatioScaled(3, 2, tileD.regionWidth);
  walkSpeed = FixedMath.fixedMultiply((long) levelWidth, (long) walkSpeedBase);
  runSpeed = FixedMath.fixedMultiply((long) levelWidth, (long) runSpeedBase);
  sprintSpeed = FixedMath.fixedMultiply((long) levelWidth, (long) sprintBase);
  currentMaxVel = walkSpeed;
  steerAccel = FixedMath.fixedMultiply((long) levelWidth, (long) maxSpeedBase);
  cameraLimit = FixedMath.fixedMultiply((long) levelWidth, (long) CAMERA_MARGIN);
}

private void resetCamera()
{
  tileScrollX = 0;
  scrollDelta = 0;
  verticalOffset = 0;
  scrollOffset = 0;
  viewTrack.posX = 0;
  viewTrack.posY = 0;
  // viewTrack, playerTrack and cameraTrack are set to their level-start values; velY is written
  // twice and the second value (runSpeed) is the one kept.
  viewTrack.limit = scrollStep;
  playerTrack.velY = walkSpeed;
  playerTrack.maxVel = currentMaxVel;
  playerTrack.posX = centerX;
  playerTrack.posY = 0;
  playerTrack.velY = runSpeed;
  savedX = playerTrack.posX;
  savedY = playerTrack.posY;
  savedNextObstacle = 0;
  savedNextSpike = 0;
  cameraTrack.posX = centerX;
  cameraTrack.posY = 0;
  cameraTrack.velX = 0;
  // The camera starts at the top of the level in the player's column.
  cameraTrack.velY = cameraLimit;
}

public void parseLevel(byte[] data)
{
  ByteArrayInputStream c = new ByteArrayInputStream(data);
  DataInputStream d = new DataInputStream(c);
  try
  {
    // Number of chunks of this level
    int numChunks = d.readShort();
    segmentCount = numChunks;
    // Total Height of Level
    levelLength = FixedMath.intToFixed(numChunks * 44);
    d.readShort();
    d.readByte();
    byte numEnemies = d.readByte();
    enemyX = new int[numEnemies];
    enemyY = new int[numEnemies];
    enemyFacing = new boolean[numEnemies];
    for (int i = 0; i < numEnemies; i++)
    {
      byte a0 = d.readByte();
      byte a1 = d.readByte();
      final int a1i = (a1 >= 0) ? a1 : 256 + a1; // unsigned byte
      // Bit 7 picks the left wall, bit 6 the sign of the offset, bits 5 to 2 a half-tile count,
      // and bits 1 to 0 with a1 a 10-bit row.
      boolean facingLeft = (a0 & 0x80) != 0;
      int sect = (a0 & 0x3c) >> 2;
      int origin = (a0 & 0x40) != 0 ? 1 : 0;
      // Example: a0 = 0xC5, a1 = 0x10 gives left wall, sign +, count 1, so an offset of +22
      // pixels, and row (1 << 8) | 16 = 272, so a depth of 11968 pixels.
      int originX = FixedMath.intToFixed(((origin != 0) ? 1 : -1) * (byte) sect * 44) / 2;
      int segY = FixedMath.intToFixed((short) (((a0 & 3) << 8) | a1i) * 44);
      // The row depth goes into enemyX and the wall offset into enemyY.
      enemyX[i] = segY;
      enemyY[i] = originX;
      enemyFacing[i] = facingLeft;
    }
    // spiky objects
    byte numSpiky = d.readByte();
    spikeX = new int[numSpiky];
    spikeY = new int[numSpiky];
    spikeFacing = new boolean[numSpiky];
    for (int i = 0; i < numSpiky; i++)
    {
      byte a0 = d.readByte();
      byte a1 = d.readByte();
      final int a1i = (a1 >= 0) ? a1 : 256 + a1; // unsigned byte
      boolean facingLeft = (a0 & 0x80) != 0;
      int sect = (a0 & 0x3c) >> 2;
      int origin = (a0 & 0x40) != 0 ? 1 : 0;
      int originX = FixedMath.intToFixed(((origin != 0) ? 1 : -1) * (byte) sect * 44) / 2;
      int segY = FixedMath.intToFixed((short) (((a0 & 3) << 8) | a1i) * 44);
      spikeX[i] = segY;
      spikeY[i] = originX;
      spikeFacing[i] = facingLeft;
    }
    // collectable objects
    byte numCoins = d.readByte();
    coinX = new int[numCoins];
    coinY = new int[numCoins];
    coinKind = new int[numCoins];
    coinTaken = new boolean[numCoins];
    int tileWidth = FixedMath.intToFixed(44);
    int tileHeight = FixedMath.intToFixed(44);
    for (int i = 0; i < numCoins; i++)
    {
      byte a = d.readByte();
      byte b = d.readByte();
      byte c2 = d.readByte();
      // Only bits 7 and 6 survive the shift, so kind is 0 to 3.
      int kind = (a & 0xe0) >> 6;
      int direction = (a & 0x10) != 0 ? 1 : 0;
      // Bits 3 and 2 give whole tiles, bits 1 and 0 quarter tiles.
      int intermediateX = FixedMath.intToFixed((a & 0xc) >> 2) + FixedMath.fixedDivideInts(a & 3, 4);
      // Row = b (unsigned) times 4 plus the top two bits of c2; bits 5 and 4 of c2 add quarter
      // rows.
      int intermediateY = FixedMath.intToFixed(((b & 0xff) << 2) | ((c2 & 0xc0) >> 6)) + FixedMath.fixedDivideInts((c2 & 0x30) >> 4, 4);
      // Direction 1 measures from the left edge of the clamp range, 0 from the right. Example: a =
      // 0x16 gives kind 0, direction 1, 1.5 tiles, so x = 20 + 66 = 86 pixels.
      int sx = (direction != 0) ? minViewX + FixedMath.fixedMultiply((long) intermediateX, (long) tileWidth) : maxViewX -
              FixedMath.fixedMultiply((long) intermediateX, (long) tileWidth);
      int sy = FixedMath.fixedMultiply((long) intermediateY, (long) tileHeight);
      coinX[i] = sx;
      coinY[i] = sy;
      coinKind[i] = kind;
    }
    byte numCheckpoints = d.readByte();
    checkpointX = new int[numCheckpoints];
    checkpointY = new int[numCheckpoints];
    for (int i = 0; i < numCheckpoints; i++)
    {
      byte a = d.readByte();
      byte b = d.readByte();
      // Bit 7 picks the side, bits 6 to 3 give whole tiles, bit 2 a half tile, and bits 1 to 0
      // with b the row.
      int side = (a & 0x80) != 0 ? 1 : 0;
      int posX = FixedMath.intToFixed((a & 0x78) >> 3) + FixedMath.fixedDivideInts((a & 4) >> 2, 2);
      int intermediateY = FixedMath.intToFixed((short) ((short) ((a & 3) << 8) | (b & 0xff)));
      int sx = (side != 0) ? minViewX + FixedMath.fixedMultiply((long) posX, (long) tileWidth) : maxViewX -
              FixedMath.fixedMultiply((long) posX, (long) tileWidth);
      int sy = FixedMath.fixedMultiply((long) intermediateY, (long) tileHeight);
      checkpointX[i] = sx;
      checkpointY[i] = sy;
    }
  } catch (IOException e)
  { // wrong data
  }
  try
  {
    c.close();
    d.close();
  } catch (IOException e)
  {
  }
  // scale of the progress bar
  heightScale = FixedMath.fixedDivide(FixedMath.intToFixed(rowStep), levelLength);
}

public void changeState(int newState)
{
  // Leaving state 106 is accepted once; other states pass every request on.
  if ((state == 106) && !leavingLevel)
  {
    leavingLevel = true;
    super.changeState(newState);
  } else if (state != 106)
  {
    super.changeState(newState);
  }
}

public void onStateChanged()
{
  switch (state)
  {
    case 101:
      GameCanvas3.rootState.pauseMusic();
      break;
    case 102:
    {
      // Returns everything to the level start before the start panel is shown.
      resetCamera();
      StateManager.instance.setMenu(menuPanel);
      StateManager.instance.suspend();
    }
      break;
    case 104:
    {
      StateManager.instance.setMenu(pauseMenu);
      StateManager.instance.suspend();
    }
      break;
    case 106:
    {
      leavingLevel = false;
      // Every entry into play starts in walk mode.
      setCamMode(0);
    }
      break;
    case 107:
    {
      // Marks the level as completed; event 105 then builds the result dialog.
      setFinished(true);
      stateTimer = 0;
    }
      break;
    case 109:
    {
      GameCanvas3.rootState.pauseMusic();
      hopTimer = 150; // ms
      walkFrame = 16;
    }
      break;
    case 110:
    {
      if (lives <= 0)
        setFinished(false);
      stateTimer = 0;
    }
      break;
    default:
      break;
  }
}

public void onExit()
{
  switch (state)
  {
    case 102:
    {
      // Leaving the start panel stores the start position as the first checkpoint.
      saveCheckpoint(playerTrack.posX, playerTrack.posY);
    }
      break;
    case 109:
    {
      StateManager.instance.setMenu(exitMenu);
      StateManager.instance.suspend();
    }
      break;
    // With no lives left the restart prompt is shown; otherwise the continue menu.
    case 110:
    {
      if (lives <= 0)
      {
        StateManager.instance.setMenu(restartMenu);
      } else
      {
        StateManager.instance.setMenu(gameOverMenu);
      }
      StateManager.instance.suspend();
    }
      break;
    default:
      break;
  }
}

// player landed on a spike
public void onSpikeLanding(int index, int centerY)
{
  // Snaps the player to the spike's depth and moves nextSpike past it so this spike is not tested
  // again.
  playerTrack.posY = centerY;
  nextSpike = index + 1;
  // updateOnSpike reads the spike at hitIndex to know when the player has stepped off it.
  hitIndex = index;
  hitFlag = 1;
  changeState(107);
}

// player touched an enemy
public void onHit(int index)
{
  energy--;
  // At zero energy a life is lost and state 110 follows; otherwise the player is shaken for 1 s
  // and slowed into mode 3.
  if (energy <= 0)
  {
    lives--;
    changeState(110);
  } else
  {
    invulnTimer = 1000;
    // Enemies up to and including this index are no longer tested.
    nextObstacle = index + 1;
    blinking = true;
    stateTimer = 300;
    setCamMode(3);
    respawnTimer = 3000;
    instance.addJumpEffect();
    GameCanvas3.rootState.playEffect(jumpSoundId);
  }
}

public void onPickup(int type, int index, int centerX, int sy)
{
  int soundIndex = defaultSoundId;
  switch (type)
  {
    case 0:
    {
      // A star adds 100 to the bonus. Example: 3 stars give 300.
      starCount++;
      bonusScore += 100;
      soundIndex = coinSoundId;
    }
      break;
    case 1:
    {
      energy++;
      // Energy is capped at 4.
      if (energy > 4)
        energy = 4;
      instance.addEffect(centerX, sy);
    }
      break;
    case 3: // checkpoint
      // A checkpoint pickup counts only once and stays in place, so it can be drawn as reached; it
      // returns before the removal below.
      if (!coinTaken[index])
      {
        coinTaken[index] = true;
        GameCanvas3.rootState.playEffect(hitSoundId);
        saveCheckpoint(centerX, sy);
      }
      return;
    default:
      break;
  }
  // Moves the item above the top of the level so the visibility tests no longer match it.
  coinY[index] = -500; // move out of reach
  GameCanvas3.rootState.playEffect(soundIndex);
}

// blinking text above a reached checkpoint
public void drawBlink(Graphics g, int x, int y)
{
  // The timer counts down on each draw call, so the blink rate follows the draw rate of visible
  // reached checkpoints.
  flashTimer -= tick;
  if (flashTimer <= 0)
  {
    flashOn = !flashOn;
    flashTimer = FixedMath.QUARTER;
  }
  if (flashOn)
  {
    SpriteFrame sf = GameCanvas3.getSprite(checkpointFrame);
    // The label sits 22 pixels above the top of the checkpoint sprite.
    super.view.drawText(g, super.view.getString(81), x, y - sf.regionHeight - 22, 17);
  }
}

public void drawCheckpoint(Graphics g, int index, int midX, int y)
{
  SpriteFrame sprite = null;
  if (!coinTaken[index])
  {
    sprite = GameCanvas3.getSprite(checkpointFrame);
  } else
  {
    if (reachedCheckpointFrame != null)
      sprite = GameCanvas3.getSprite(reachedCheckpointFrame);
    else sprite = null;
  }
  if (sprite != null)
  {
    sprite.paint(g, midX, y, 0);
  }
  // Only reached checkpoints get the blinking label.
  if (coinTaken[index])
    drawBlink(g, midX, y);
}

public void onFall()
{
  hitFlag = 0;
  changeState(107);
}

public void setCamMode(int newMode)
{
  // Mode 0 is walk speed with the player at mid-screen; mode 1 is sprint at two thirds; modes 2
  // and 3 are run speed at one third.
  switch (newMode)
  {
    case 0:
      playerTrack.velY = walkSpeed;
      currentAccel = slowAccel2;
      break;
    case 1:
      playerTrack.velY = sprintSpeed;
      currentAccel = fastAccel;
      break;
    case 2:
    case 3:
      playerTrack.velY = runSpeed;
      currentAccel = airAccel;
      break;
    default:
      break;
  }
  mode = newMode;
}

public void setSteer(int newAnimState)
{
  animState = newAnimState;
  // State 21 shows frame 0 and state 22 frame 2; any other state keeps the current frame.
  if (animState == 21)
  {
    animFrame = 0;
  } else if (animState == 22)
  {
    animFrame = 2;
  }
}

public void steer(int direction)
{
  switch (direction)
  {
    case 10:
    { // brake towards standstill
      // Braking pushes against the current velocity until it is within one unit of zero, then
      // stops the player exactly.
      if (playerTrack.velX > FixedMath.ONE)
      {
        playerTrack.accX = -steerAccel;
      } else if (playerTrack.velX < -FixedMath.ONE)
      {
        playerTrack.accX = steerAccel;
      } else
      {
        playerTrack.velX = 0;
        playerTrack.accX = 0;
      }
    }
      break;
    case 11:
    {
      playerTrack.accX = -steerAccel;
      // Reversing from right to left uses double acceleration. Example: after 12, a call with 11
      // sets accX to -2 x steerAccel.
      if (steerState == 12)
        playerTrack.accX -= steerAccel;
    }
      break;
    case 12:
    {
      playerTrack.accX = steerAccel;
      if (steerState == 11)
        playerTrack.accX += steerAccel;
    }
      break;
    default:
      break;
  }
  steerState = direction;
}

public void drawBackground2(Graphics g)
{
}

public void drawTiles(Graphics g)
{
  // draw the background tile "tileCols" times horizontal and
  // "tileRows" times vertical. The rows repeat every tile height, so only the scroll within one
  // tile counts.
  int cv = FixedMath.fixedToInt(bgScrollPos) % 44;
  int realWidth = 44;
  int realHeight = 44;
  int drawX = 0;
  int drawY = 0;
  for (int i = 0; i < tileCols; i++)
  {
    for (int j = 0; j < tileRows; j++)
    {
      // Subtracting and adding back cv gives a net step of one tile per row.
      drawY -= cv;
      tileA.paint(g, drawX, drawY, 0);
      drawY += cv + realHeight;
    }
    drawX += realWidth;
    drawY = 0;
  }
}

/**
 * Draws the wall column on the left side (forward) or mirrored on the right side.
 */
private void drawLayer(Graphics g, boolean forward)
{
  int szHeight = tileB.regionHeight + tileC.regionHeight;
  int scrollY = FixedMath.fixedToInt(tileScrollX);
  int layerStart = 0;
  int layerEnd = 0;
  // Starting at -1 draws one extra segment above the screen to fill the gap left by a positive
  // scroll.
  for (int i = -1; i < tileLayers; i++)
  {
    int tx = 0;
    int y = (szHeight * i) - scrollY;
    int ti = (i + verticalOffset) * 64;
    if (forward)
    {
      drawTile(g, tx, y, 0, i + verticalOffset + tileRows, ti);
    } else
    {
      // The right wall starts 10 pixels past the screen edge and uses flip 2, the value used for
      // every right-side object.
      drawTile(g, ScreenUtil.screenWidth + 10, y, 2, i + verticalOffset + tileRows, ti);
    }
  }
}

public void drawTile(Graphics g, int posX, int posY, int flip, int tr, int index)
{
  // Draws the same two tiles whatever the last two arguments are: tileB, then tileC directly below
  // it.
  tileB.paint(g, posX, posY, flip);
  tileC.paint(g, posX, posY + tileB.regionHeight, flip);
}

private void drawGround(Graphics g)
{
  // draw ground at bottom if necessary
  if (viewTrack.posY + ScreenUtil.unitHeight >= levelLength - cullMargin)
  {
    int dispX = 0;
    int dispY = FixedMath.fixedToInt(levelLength - viewTrack.posY);
    for (int i = 0; i < tileCount; i++)
    {
      tileD.paint(g, dispX, dispY, 0);
      dispX += tileD.regionWidth;
    }
  }
}

public void drawOverlay(Graphics g)
{
}

public void drawEnergyBar(Graphics g)
{
  short w = playerSprites[0].regionWidth;
  int cX = FixedMath.fixedToInt(playerTrack.posX) - (w >> 1);
  int cY = FixedMath.fixedToInt(playerTrack.posY - viewTrack.posY) - (playerSprites[0].regionHeight);
  // Bar length is the energy share of the sprite width. Example: width 24 and energy 3 give 18
  // pixels.
  int num = FixedMath.fixedToInt(FixedMath.fixedRatioScaled(energy, 4, w));
  int colorC;
  switch (energy)
  {
    case 0: // white
      colorC = 0xffffff;
      break;
    case 1: // red
      colorC = 0xff0000;
      break;
    case 2:
      colorC = 0xffcc00;
      break;
    case 3:
      colorC = 0xccff00;
      break;
    default:
      colorC = 0x00ff00;
      break;
  }
  g.setColor(0x000000);
  g.fillRect(cX - 1, cY, w + 3, 3);
  g.setColor(colorC);
  g.drawLine(cX, cY + 1, cX + num, cY + 1);
}

public void drawCamera(Graphics g)
{
  int cX = FixedMath.fixedToInt(cameraTrack.posX);
  int cY = FixedMath.fixedToInt(cameraTrack.posY - viewTrack.posY);
}

private void drawEnemies(Graphics g)
{
  for (int i = 0; i < enemyX.length; i++)
  {
    int ex = enemyX[i];
    int eoffX = enemyY[i];
    boolean facingLeft = enemyFacing[i];
    // Visible when any part of the sprite height overlaps the screen's depth range.
    if ((ex + enemyOffset) > viewTrack.posY && ex < (viewTrack.posY + ScreenUtil.unitHeight + enemyOffset))
    {
      // Left-wall enemies are placed from x = 0, right-wall ones from the screen width; the signed
      // offset from the data moves them along the row.
      int dispX = (facingLeft ? 0 : ScreenUtil.screenWidth) + FixedMath.fixedToInt(eoffX);
      int dispY = FixedMath.fixedToInt(ex - viewTrack.posY);
      int flip = facingLeft ? 0 : 2;
      enemySprite.paint(g, dispX, dispY, flip);
    }
  }
}

private void drawSpikes(Graphics g)
{
  for (int i = 0; i < spikeX.length; i++)
  { // spiky objects
    int sx = spikeX[i];
    int sox = spikeY[i];
    boolean facingLeft = spikeFacing[i];
    if (sx + spikeOffset > viewTrack.posY && sx < viewTrack.posY + ScreenUtil.unitHeight + spikeOffset)
    {
      int dispX = (facingLeft ? 0 : ScreenUtil.screenWidth) + FixedMath.fixedToInt(sox);
      int dispY = FixedMath.fixedToInt(sx - viewTrack.posY);
      int flip = facingLeft ? 0 : 2;
      spikeSprite.paint(g, dispX, dispY, flip);
    }
  }
}

private void drawCoins(Graphics g)
{
  for (int i = 0; i < coinY.length; i++)
  {
    int y = coinY[i];
    if (y > viewTrack.posY && y < viewTrack.posY + ScreenUtil.unitHeight)
    {
      int dispY = FixedMath.fixedToInt(y - viewTrack.posY);
      int centerX = FixedMath.fixedToInt(coinX[i]);
      int kind = coinKind[i];
      SpriteFrame spriteToCollide = null;
      switch (kind)
      {
        case 0:
          spriteToCollide = coinSprite;
          break;
        // Kind 1 uses a shared sprite from GameCanvas3.
        case 1:
        {
          spriteToCollide = GameCanvas3.getSprite(GameCanvas3.spriteBottom);
        }
          break;
        case 3:
        {
          drawCheckpoint(g, i, centerX, dispY);
        }
          break;
        default:
          // draw blue rectangle
          g.setColor(0xff);
          g.fillRect(centerX - 3, dispY - 4, 6, 8);
          break;
      }
      if (spriteToCollide != null)
        spriteToCollide.paint(g, centerX, dispY, 0);
    }
  }
}

// progress bar with marker for the player's height
private void drawHud(Graphics g)
{
  int x = 3;
  int y = baseY;
  // The bar is drawn from its top cap, through columnCount middle tiles, to its bottom cap, at x =
  // 3.
  edgeLeft.paint(g, x, y, 0);
  y += edgeLeft.regionHeight;
  for (int p = 0; p < columnCount; p++)
  {
    middleTile.paint(g, x, y, 0);
    y += middleTile.regionHeight;
  }
  edgeRight.paint(g, x, y, 0);
  x += middleTile.regionWidth >> 1;
  // The flag's height follows the player's depth through heightScale.
  y = FixedMath.fixedToInt(FixedMath.fixedMultiply((long) playerTrack.posY, (long) heightScale)) + baseY;
  flagSprite.paint(g, x, y, 0);
}

private void drawScoreAndLives(Graphics g)
{
  // The score shown in play leaves out the life bonus that buildResultMenu adds.
  int score = FixedMath.fixedToInt(distance) + bonusScore;
  super.view.drawText(g, String.valueOf(score), 5, 2, Graphics.TOP | Graphics.LEFT);
  drawLives(g, lives, 3);
}

public void onLoaded()
{
}

private void updateInvulnerability()
{
  // lastTransition is elapsed milliseconds, so the shake ends 1000 ms after onHit.
  invulnTimer -= lastTransition;
  if (invulnTimer <= 0)
  {
    invulnTimer = 0;
    blinking = false;
  }
}

public void updateView(int delta)
{ // adjust viewTrack depending on player position
  // scroll until end of level reached
  if (viewTrack.posY + ScreenUtil.unitHeight >= levelLength + cullMargin)
  {
    return;
  }
  viewTrack.velY = playerTrack.velY;
  // gap is how far the view lags behind its target, the player's depth minus currentAccel.
  int gap = (playerTrack.posY - viewTrack.posY) - currentAccel; // camera diff
  if (Math.abs(gap) > FixedMath.EPSILON)
  {
    // A lag of one tile or more adds the full scrollStep. A smaller lag adds a proportional
    // amount; example: 22 pixels adds 30 x 22 / 44 = 15. A negative lag slows the view.
    if (gap >= levelWidth)
    {
      viewTrack.velY += scrollStep;
    } else
    { // speed up proportional to the distance
      viewTrack.velY += FixedMath.fixedMultiply((long) gap, (long) FixedMath.fixedDivide(scrollStep, levelWidth));
    }
  } else
  { // align
    // Close enough: the view snaps to its target and matches the player's speed.
    viewTrack.posY = playerTrack.posY - currentAccel;
    viewTrack.velY = playerTrack.velY;
    viewTrack.accY = 0;
  }
  viewTrack.integrateY(delta);
  // Distance scrolled this step, shared by the three scroll counters.
  int deltaFixed = FixedMath.fixedMultiply((long) delta, (long) viewTrack.velY);
  scrollDelta += deltaFixed;
  tileScrollX += deltaFixed;
  // The background moves at a quarter of the wall speed for parallax.
  bgScrollPos += deltaFixed >> 2;
  // wrap the wall tiles after one tile height
  if (tileScrollX > pageLimit)
  {
    tileScrollX -= pageLimit;
    verticalOffset++;
  } else if (tileScrollX < -pageLimit)
  {
    tileScrollX += pageLimit;
    verticalOffset--;
  }
}

private void movePlayer(int delta)
{
  switch (mode)
  {
    case 0:
    case 1:
    case 2:
    case 3:
    {
      // Saved before integrating so checkSpikeLanding can test the path just covered.
      lastPlayerY = playerTrack.posY;
      playerTrack.integrate(delta);
    }
      break;
    default:
      break;
  }
}

public void updateCamera(int delta)
{
  if (state == 106 || state == 114)
  { // the camera slows down the farther it is ahead of the player
    int lead = cameraTrack.posY - playerTrack.posY;
    int p = sprintSpeed;
    // Since unitHeight minus fastAccel is a third of the screen, this is sprint x (1 - lead /
    // screen height). Example: half a screen ahead gives half of sprint speed; being behind the
    // player is capped at full sprint.
    int velocity = FixedMath.fixedMultiply((long) lead, (long) -FixedMath.fixedDivide(p, 3 * (ScreenUtil.unitHeight - fastAccel))) + p;
    if (velocity > p)
    {
      velocity = p;
    }
    cameraTrack.velY = velocity;
    // Only one path point is passed per call; after the last one, nextCheckpoint becomes -1 and
    // the camera goes straight down.
    if (nextCheckpoint >= 0 && cameraTrack.posY >= checkpointY[nextCheckpoint])
    {
      nextCheckpoint++;
      if (nextCheckpoint < checkpointY.length)
      { // steer towards the next checkpoint
        // The slope from the camera to the next point makes the camera reach that point's column
        // when it reaches its depth, as long as the speed ratio holds.
        camSlope = FixedMath.fixedDivide((checkpointX[nextCheckpoint] - cameraTrack.posX), (checkpointY[nextCheckpoint] - cameraTrack.posY));
      } else
      {
        nextCheckpoint = -1;
        camSlope = 0;
      }
    }
    cameraTrack.velX = FixedMath.fixedMultiply((long) camSlope, (long) cameraTrack.velY);
  }
  cameraTrack.advancePosition(delta);
}

private void handleInput(int delta)
{
  // read keys
  boolean left = GameCanvas2.instance.checkKeyDown((byte) 2);
  boolean right = GameCanvas2.instance.checkKeyDown((byte) 5);
  boolean up = GameCanvas2.instance.checkKeyPressed((byte) 1);
  boolean down = GameCanvas2.instance.checkKeyPressed((byte) 6);
  boolean key1 = super.view.checkKeyDown((byte) 17);
  boolean key2 = super.view.checkKeyDown((byte) 18);
  boolean key3 = super.view.checkKeyDown((byte) 19);
  boolean key4 = super.view.checkKeyDown((byte) 20);
  boolean key5 = super.view.checkKeyDown((byte) 21);
  boolean key6 = super.view.checkKeyDown((byte) 22);
  boolean key7 = super.view.checkKeyDown((byte) 23);
  boolean key8 = super.view.checkKeyDown((byte) 24);
  boolean key9 = super.view.checkKeyDown((byte) 25);
  // Left wins when both directions are held.
  boolean steerLeft = left || key1 || key4 || key7;
  boolean steerRight = right || key3 || key6 || key9;
  if (steerLeft)
  {
    steer(11);
  } else if (steerRight)
  {
    steer(12);
  } else
  {
    steer(10);
  }
  // check keys for new mode
  switch (mode)
  {
    case 0:
      if (down)
      {
        setCamMode(1);
      } else if (up)
      {
        setCamMode(2);
      }
      break;
    case 1:
      if (up)
      {
        setCamMode(0);
      }
      break;
    case 2:
      if (down)
      {
        setCamMode(0);
      }
      break;
    case 3:
    {
      // Pressing down ends the slowed mode 3 early and switches to run mode.
      if (down)
      {
        respawnTimer = 0;
        setCamMode(2);
      }
      break;
    }
    default:
      break;
  }
  // Keys 1 to 3 force run mode and keys 7 to 9 force sprint; these override the switch above, and
  // holding 4 to 6 blocks the sprint.
  if (key1 || key2 || key3)
  {
    setCamMode(2);
  } else if (!(key4 || key5 || key6) && (key7 || key8 || key9))
  {
    setCamMode(1);
  }
}

private void stepEnemies(int dth)
{
}

private void updateDistance()
{ // score grows while the player stays close to the camera
  // distV is the camera's lead over the player in pixels.
  int distV = FixedMath.fixedToInt(cameraTrack.posY - playerTrack.posY);
  if (distV < 176)
  {
    // 30976 is 176 squared, so the rate is 133 x ((176 - distV) / 176) squared: 133 at zero lead,
    // about 33 at 88, and nothing from 176 up.
    int rate = Math.abs(FixedMath.fixedRatioScaled((distV - 176) * (distV - 176) / 2, 30976 / 2, 133));
    distance += FixedMath.fixedMultiply((long) rate, (long) tick);
  }
}

private void updateScroll(int delta)
{
  hopTimer += lastTransition;
  // Flips between the two walk frames every 150 ms and keeps the remainder so the rhythm stays
  // even.
  if (hopTimer >= 150)
  {
    hopTimer -= 150;
    if (walkFrame == 16)
    {
      walkFrame = 17;
    } else
    {
      walkFrame = 16;
    }
  }
  int dx = FixedMath.fixedMultiply((long) delta, (long) scrollSpeed);
  playerTrack.posX -= dx;
  int width = blockSprites[16].regionWidth;
  // The walk ends once the player is two block widths past the left edge.
  if (FixedMath.fixedToInt(playerTrack.posX) <= -(width << 1))
  {
    changeState(116);
  }
}

private void checkEnemyHits()
{
  // Only the first hit per tick counts, and enemies before nextObstacle are skipped.
  for (int i = nextObstacle; i < enemyX.length; i++)
  {
    int ex = enemyX[i];
    int eoffX = enemyY[i];
    boolean facingLeft = enemyFacing[i];
    if ((ex + enemyOffset) > viewTrack.posY && ex < (viewTrack.posY + ScreenUtil.unitHeight + enemyOffset))
    {
      int dispX = (facingLeft ? 0 : ScreenUtil.screenWidth) + FixedMath.fixedToInt(eoffX);
      int dispY = FixedMath.fixedToInt(ex - viewTrack.posY);
      int flip = facingLeft ? 0 : 2;
      SpriteFrame playerSprite = playerSprites[mode];
      int plX = FixedMath.fixedToInt(playerTrack.posX);
      // Compares the player sprite for the current mode with the enemy at the same screen
      // coordinates drawEnemies uses.
      if (playerSprite.hitTestFrame(plX, FixedMath.fixedToInt(playerTrack.posY - viewTrack.posY), 0, enemySprite, dispX, dispY, flip))
      {
        onHit(i);
        break;
      }
    }
  }
}

private void checkSpikeLanding()
{
  GameCanvas3.getSpriteFrame(1028, 16);
  for (int i = nextSpike; i < spikeX.length; i++)
  {
    int ex = spikeX[i];
    int eoffX = spikeY[i];
    boolean facingLeft = spikeFacing[i];
    if (ex + spikeOffset > viewTrack.posY && ex < viewTrack.posY + ScreenUtil.unitHeight + spikeOffset)
    {
      int dispX = (facingLeft ? 0 : ScreenUtil.screenWidth) + FixedMath.fixedToInt(eoffX);
      FixedMath.fixedToInt(ex - viewTrack.posY);
      int flip = facingLeft ? 0 : 2;
      // horizontal hit range of the spike, mirrored on the right side
      int hitLeft;
      int hitRight;
      // Right-wall spikes are mirrored, so their hit range is measured leftward from dispX.
      if (facingLeft)
      {
        hitLeft = dispX + spikeSprite.hitX;
        hitRight = hitLeft + spikeSprite.hitWidth;
      } else
      {
        hitRight = dispX - spikeSprite.hitX;
        hitLeft = hitRight - spikeSprite.hitWidth;
      }
      int plX = FixedMath.fixedToInt(playerTrack.posX);
      boolean inside = plX > hitLeft && plX < hitRight;
      // the player passed the spike's height during this step
      boolean crossed = FixedMath.fixedToInt(lastPlayerY) <= FixedMath.fixedToInt(ex) && FixedMath.fixedToInt(playerTrack.posY) >= FixedMath.fixedToInt(ex);
      if (inside && crossed)
      {
        onSpikeLanding(i, ex);
        return;
      }
    }
  }
}

private void checkCoins(int delta)
{
  // The player is clamped to the horizontal range before any pickup test.
  if (playerTrack.posX < minViewX)
  {
    playerTrack.posX = minViewX;
  }
  if (playerTrack.posX > maxViewX)
  {
    playerTrack.posX = maxViewX;
  }
  // end of level reached
  if (playerTrack.posY >= levelLength)
  {
    playerTrack.posY = levelLength;
    onFall();
  }
  for (int i = 0; i < coinY.length; i++)
  {
    int coinXv = coinX[i];
    int coinYv = coinY[i];
    if ((coinYv > viewTrack.posY) && (coinYv < viewTrack.posY + ScreenUtil.unitHeight))
    {
      int kind = coinKind[i];
      SpriteFrame spriteToCollide = coinSprite;
      switch (kind)
      {
        case 0:
          spriteToCollide = coinSprite;
          break;
        case 1:
        {
          spriteToCollide = GameCanvas3.getSprite(GameCanvas3.spriteBottom);
        }
          break;
        case 3:
          spriteToCollide = GameCanvas3.getSprite(checkpointFrame);
          break;
        default:
          break;
      }
      final int dispX = FixedMath.fixedToInt(coinXv);
      final int dispY = FixedMath.fixedToInt(coinYv - viewTrack.posY);
      // Mode 3 has no sprite of its own here, so sprite 0 is used for pickups.
      SpriteFrame playerSprite = (mode != 3) ? playerSprites[mode] : playerSprites[0];
      int plX = FixedMath.fixedToInt(playerTrack.posX);
      if (playerSprite.hitTestFrame(plX, FixedMath.fixedToInt(playerTrack.posY - viewTrack.posY), 0, spriteToCollide, dispX, dispY, 0))
      {
        onPickup(kind, i, coinXv, coinYv);
      }
    }
  }
}

// player moves sideways off the spike it landed on
private void updateOnSpike()
{
  boolean left = GameCanvas2.instance.checkKeyDown((byte) 2) | GameCanvas2.instance.checkKeyDown((byte) 20);
  boolean right = GameCanvas2.instance.checkKeyDown((byte) 5) | GameCanvas2.instance.checkKeyDown((byte) 22);
  int dir;
  if (left)
  {
    dir = -3 * FixedMath.TEN;
    setSteer(21);
  } else if (right)
  {
    dir = 3 * FixedMath.TEN;
    setSteer(22);
  } else
  {
    dir = 0;
    setSteer(20);
  }
  playerTrack.velX = dir;
  // Vertical speed is 0, so the player stays at the spike's depth and only moves sideways.
  playerTrack.velY = 0;
  playerTrack.advancePosition(tick);
  int offX = spikeY[hitIndex];
  final boolean facingLeft = spikeFacing[hitIndex];
  final int flip = facingLeft ? 0 : 2;
  // Once the player's column passes the spike's outer edge, play resumes in the slowed mode 3.
  if (facingLeft && FixedMath.fixedToInt(playerTrack.posX) > FixedMath.fixedToInt(offX) + spikeSprite.regionWidth + spikeSprite.getRenderX(flip)
          || !facingLeft && FixedMath.fixedToInt(playerTrack.posX) < ScreenUtil.screenWidth + FixedMath.fixedToInt(offX) + spikeSprite.getRenderX(flip))
  {
    changeState(106);
    setCamMode(3);
  }
}

public void onEvent(int type, Object x)
{
  super.onEvent(type, x);
  switch (type)
  {
    case 100:
    {
      StateManager.instance.resume();
      changeState(103);
    }
      break;
    case 101:
    {
      StateManager.instance.resume();
      changeState(106);
    }
      break;
    case 105:
    {
      // finished is set in state 107 and cleared in state 110 when no lives remain.
      if (finished)
      {
        Menu dialog = buildResultMenu();
        StateManager.instance.setMenu(dialog);
        StateManager.instance.suspend();
      } else
      {
        showHighScores(0);
      }
    }
      break;
    case 106:
    {
      GameCanvas3.setScreen(GameCanvas3.menuScreen);
    }
      break;
    case 110: // continue from checkpoint
    {
      restoreCheckpoint();
      StateManager.instance.resume();
    }
      break;
    default:
      break;
  }
}

public void retry()
{
  // onStart parses the level again, which resets all item arrays, stats and the start state.
  onStart();
  for (int i = 0; i < coinTaken.length; i++)
  {
    coinTaken[i] = false;
  }
  changeState(102);
}

private void saveCheckpoint(int checkX, int checkY)
{
  savedX = checkX;
  savedY = checkY;
  savedNextObstacle = nextObstacle;
  savedNextSpike = nextSpike;
  savedScroll = verticalOffset;
  savedScrollOffset = scrollOffset;
}

private void restoreCheckpoint()
{
  playerTrack.posX = savedX;
  playerTrack.posY = savedY;
  lastPlayerY = playerTrack.posY;
  nextObstacle = savedNextObstacle;
  nextSpike = savedNextSpike;
  verticalOffset = savedScroll;
  scrollOffset = savedScrollOffset;
  // A continue refills energy but does not give back the lost life.
  energy = 4;
  // The item counters return to their saved values, so obstacles passed after the checkpoint are
  // tested again.
  changeState(106);
}

// Effect handling

public void initEffects()
{
  effects = new Vector(8);
}

// move effects, drop those that left the screen
public void updateEffects()
{
  // Decrementing i after a removal keeps the next element from being skipped.
  for (int i = 0; i < effects.size(); i++)
  {
    Motion px = (Motion) effects.elementAt(i);
    px.integrate(tick);
    // Effects live in screen coordinates, so they are dropped once they leave the screen in any
    // direction.
    if (px.posX < 0 || px.posX > ScreenUtil.unitWidth || px.posY > ScreenUtil.unitHeight || px.posY < 0)
    {
      effects.removeElementAt(i);
      i--;
    }
  }
}

public void drawEffects(Graphics g)
{
  for (int i = 0; i < effects.size(); i++)
  {
    Motion px = (Motion) effects.elementAt(i);
    int dispX = FixedMath.fixedToInt(px.posX);
    int dispY = FixedMath.fixedToInt(px.posY);
    GameCanvas3.getSpriteFrame(10242, 14).paint(g, dispX, dispY, 0);
  }
}

// effect flying from the given position
public void addEffect(int sx, int sy)
{
  Motion xm = new Motion();
  xm.posX = sx;
  // Screen Y is found by subtracting the view depth, so the effect does not scroll with the level.
  xm.posY = sy - viewTrack.posY;
  // Starts with half the distance to the bottom-right corner as velocity and accelerates upward.
  xm.velX = (ScreenUtil.unitWidth - sx) / 2;
  xm.velY = (ScreenUtil.unitHeight - (sy - viewTrack.posY)) / 2;
  xm.accY = -ScreenUtil.unitHeight;
  effects.addElement(xm);
}

// effect starting at the player
public void addJumpEffect()
{
  Motion xm = new Motion();
  xm.posX = playerTrack.posX;
  xm.posY = playerTrack.posY - viewTrack.posY;
  xm.velX = playerTrack.velX / 2;
  // Thrown upward at two thirds of a screen height, then pulled down by a full screen height of
  // acceleration.
  xm.velY = -ScreenUtil.unitHeight * 2 / 3;
  xm.accY = ScreenUtil.unitHeight;
  effects.addElement(xm);
}
} // class
