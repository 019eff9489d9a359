/*
 * Runs one level of a two-player turn game on a scrolling tile map. loadStep must be called until
 * it returns true, one loading stage per call, before onStart reads levelData and the loaded
 * sprites. onStart then parses the level bytes, creates the two Tether pieces and enters state
 * 400. Each frame in state 401, updateScreen ticks both pieces, tests the current player's piece
 * against its next checkpoint, alternates currentPlayer once both pieces are idle, and moves the
 * viewport toward the current piece. drawState paints in layers and handleInput scrolls the view
 * in state 404; menus reply through onEvent, which moves the state machine on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameLevelScreen extends BaseScreen {
	public static final int WIDE_SIZE = FixedMath.intToFixed(200);
	/**
	 * The turn budgets are seconds in FixedMath units: computeScore and buildResultDialog compare
	 * fixedToInt(turnBudget) with getTimeLeft() as whole seconds, so the easy budget shows as
	 * 2:00.
	 */
	public static final int EASY_TIME_LIMIT = FixedMath.intToFixed(120);
	public static final int NORMAL_TIME_LIMIT = FixedMath.intToFixed(240);
	public static final int HARD_TIME_LIMIT = FixedMath.intToFixed(320);

	/**
	 * Added to the timer by checkTargetHit when a target that was not switched is collected on a
	 * later move.
	 */
	public static final int TIME_BONUS = FixedMath.intToFixed(60);
	
	public static GameLevelScreen instance = null;
	/**
	 * Loaded into delayTimer on each checkpoint arrival; updateScreen subtracts tick every frame,
	 * and the hint bubble is dropped once the timer goes below zero.
	 */
	public static final int TIMER_STEP = FixedMath.intToFixed(3);

	public int checkpointSound;
	public int bonusSound;
	public int timeBonusSound;
	public int hitSound;
	
	private int backgroundColor = 0xFFFFFF;
	/**
	 * Raw level bytes chosen in loadStep stage 2 by playerIndex. parseLevel reads them as a series
	 * of count-prefixed blocks.
	 */
	public byte[] levelData;
	public SpriteFrame grassTile;
	public SpriteFrame wallTile;
	public SpriteFrame ghostSprite;
	public SpriteFrame exitTile;
	public SpriteFrame floorTile;
	public SpriteFrame startTile;
	public SpriteFrame barSprite;
	public SpriteFrame[] turnIcons;
	public SpriteFrame[] numberIcons;
	public SpriteFrame cursorSprite;
	public SpriteFrame pieceSprite;
	public SpriteFrame blockedSprite;
	public SpriteFrame separatorIcon;
	public SpriteFrame arrowSprite;
	public SpriteFrame hitSprite;
	public SpriteFrame markerSprite;
	public SpriteFrame leftHint;
	public SpriteFrame rightHint;
	public SpriteFrame topHint;
	public SpriteFrame bottomHint;
	public int tileColumns;
	public int tileRows;
	
	/**
	 * Always two entries. Index 0 and index 1 belong to the two players, and currentPlayer selects
	 * the one that moves.
	 */
	public Tether[] pieces;
	public int pieceWidth;
	private int viewLeft;
	private int viewTop;
	private int viewRight;
	private int viewBottom;
	
	/**
	 * pieceX/pieceY list the checkpoints in order. Both players share this list, and each keeps
	 * its own progress in piecesPlaced.
	 */
	public int pieceCount;
	public int[] pieceX;
	public int[] pieceY;
	
	public int targetCount;
	public int[] targetX;
	public int[] targetY;
	/**
	 * Set on a target's first contact and cleared again when it is collected. targetSwitched picks
	 * which sprite marks it and which reward it gives.
	 */
	private boolean[] targetHit;
	private boolean[] targetSwitched;
	/**
	 * pieces[0].count at the moment a target was first hit. A second contact collects the target
	 * only once this count has changed.
	 */
	public int savedMoves;
	
	/**
	 * Map size: the grid cells multiplied by ScreenUtil.MARGIN. scrollView and followPiece keep
	 * the viewport inside this size.
	 */
	public int mapPixelWidth;
	public int mapPixelHeight;
	public int gridWidth;
	public int gridHeight;
	public int wallCount;
	public int[] wallX;
	public int[] wallY;
	/**
	 * Indexed [x][y] by cell. Walls set both grids, while doors, keys and pickups set only
	 * occupiedGrid.
	 */
	public boolean[][] wallGrid;
	public boolean[][] occupiedGrid;
	public int doorCount;
	public int[] doorX;
	public int[] doorY;
	public int keyCount;
	public int[] keyX;
	public int[] keyY;
	public int pickupCount;
	public int[] pickupX;
	public int[] pickupY;
	
	/**
	 * One floor tile width in FixedMath units. paintPickups draws items this far outside the view,
	 * so they can slide in without popping.
	 */
	public int cullMargin;
	/**
	 * Top-left of the visible part of the map, in FixedMath map units. Drawing subtracts it from
	 * world positions to get screen pixels.
	 */
	public int viewportX;
	public int viewportY;
	/**
	 * Starting timer value for the chosen difficulty. createPieces loads it with setTimeLeft, and
	 * computeScore measures elapsed time against it.
	 */
	private int turnBudget;
	private int dxToCenter;
	private int dyToCenter;
	public int startTileHeight;
	public int startTileWidth;
	public int idleTimeout = -(Tether.lowLimit << 3);
	public int scrollDx;
	public int scrollDy;
	private int waitFrames;
	/**
	 * Background scroll phase, wrapped by followPiece to stay within ±MARGIN so the grass grid
	 * only needs one extra tile on each side.
	 */
	public int bgOffsetX = 0;
	public int bgOffsetY = 0;
	public int arrowX;
	public int arrowY;
	public boolean pieceMoving = false;
	/**
	 * Becomes true on the first frame both pieces are idle. It stays true until the camera
	 * settles, so the turn bookkeeping runs once per idle period.
	 */
	private boolean turnEnded = false;
	/**
	 * Set when a player reaches 3 or 6 targets. updateScreen shows messageDialog only once both
	 * pieces are idle.
	 */
	public boolean milestonePending = false;
	public boolean playerActed = false;
	/**
	 * Counts down by tick every frame. A positive value shows the hint bubble, and the time limit
	 * is not charged again until it reaches zero or below.
	 */
	private int delayTimer = 0;
	/**
	 * Checkpoints reached per player. The value is also the index of that player's next checkpoint
	 * in pieceX/pieceY.
	 */
	public int[] piecesPlaced;
	/**
	 * Only ever 0 or 1. The turn switch in updateScreen toggles it with Math.abs(currentPlayer-1):
	 * 0 becomes 1, and 1 becomes 0.
	 */
	public int currentPlayer;
	public int[] targetsHit;
	public int bonusScore;
	public Menu levelIntro;
	public TextBox hintBubble;
	public TextBox outcomeBubble;
	public boolean outcomeVisible;
	public Menu messageDialog = null;
	public Menu promptDialog;
	/**
	 * Chosen before entering state 403. onStateChanged maps 201 and 202 to different prompt
	 * strings, and maps 203 to the scored result flow.
	 */
	private int nextAction = 0;
	public Menu confirmDialog;
	/**
	 * Set each frame by handleInput from the held direction and reset to 0 first. paintTurnArrows
	 * highlights the matching side.
	 */
	private int arrowDirection;
	public int readIndex;
	private int score;

	/**
	 * Registers itself in the static instance before anything else, because createPieces passes
	 * instance to each Tether.
	 */
	public GameLevelScreen(GameView canvas) {
		super(canvas);
		instance = this;
		progressMax = 3;
		currentPlayer = 0;
		score = 0;
	}
	
	/**
	 * Does one loading stage per call and advances progress. It returns false until stage 4, which
	 * calls onLoaded, clears the page and returns true. Stage 0 must run before stage 1 because
	 * the Tether sizes and several sprites come from the first tile set.
	 */
	public boolean loadStep() {
		switch(progress) {
			case 0:
				pieces = new Tether[2];
				piecesPlaced = new int[pieces.length];
				targetsHit = new int[pieces.length];
				bonusScore = 0;
				GameCanvas3.cacheMainTiles(4100);
				SpriteFrame[] tiles = GameCanvas3.getTiles(4100);
				grassTile = tiles[10];
				wallTile = tiles[5];
				floorTile = tiles[0];
				cullMargin = FixedMath.intToFixed(floorTile.regionWidth);
				ghostSprite = tiles[7];
				exitTile = tiles[8];				
				tileColumns = ScreenUtil.tilesAcross(44);
				tileRows = ScreenUtil.tilesDown(44);
				leftHint = GameCanvas3.getSprite(GameCanvas3.arrowLeft);
				rightHint = GameCanvas3.getSprite(GameCanvas3.arrowRight);
				topHint = GameCanvas3.getSprite(GameCanvas3.arrowUp);
				bottomHint = GameCanvas3.getSprite(GameCanvas3.arrowDown);
				// Tether sizes are static and follow the tile size. With MARGIN = 32 units, for
				// example, inset is 4 and innerSpan is 28.
				Tether.radius = ScreenUtil.MARGIN;
				Tether.inset = ScreenUtil.MARGIN>>3;
				Tether.innerSpan = Tether.radius-Tether.inset;
				barSprite = tiles[12];
				startTileWidth = FixedMath.intToFixed(barSprite.regionHeight);
				startTile = tiles[1];
				startTileHeight = FixedMath.intToFixed(startTile.regionHeight);
				this.progress++;
				break;
			case 1:
				GameCanvas3.cacheMainTiles(4098);
				SpriteFrame[] tile = GameCanvas3.getTiles(4098);
				PixelBuffer p1 = new PixelBuffer(10242, 18);
				this.turnIcons = new SpriteFrame[2];
				this.numberIcons = new SpriteFrame[2];
				turnIcons[0] = GameCanvas3.getSprite(p1);
				turnIcons[1] = tile[0];
				numberIcons[0] = tile[1];
				numberIcons[1] = tile[2];
				cursorSprite = tile[10];
				pieceSprite = tile[9];
				separatorIcon = tile[11];
				blockedSprite = tile[8];
				arrowSprite = tile[12];
				hitSprite = tile[13];
				markerSprite = tile[14];
				pieceWidth = FixedMath.intToFixed(pieceSprite.regionWidth);
				progress++;
				break;
			case 2:
				// Difficulty picks both the level bytes and the time budget. Any playerIndex other
				// than 0, 1 or 2 falls back to the same pair as 1.
				switch(playerIndex) {
					case 0:
						levelData = this.view.getBytes(4104);
						turnBudget = EASY_TIME_LIMIT;
						break;
					case 1:
						levelData = this.view.getBytes(4105);
						turnBudget = NORMAL_TIME_LIMIT;
						break;
					case 2:
						levelData = this.view.getBytes(4106);
						turnBudget = HARD_TIME_LIMIT;
						break;
					default:
						levelData = this.view.getBytes(4105);
						turnBudget = NORMAL_TIME_LIMIT;
						break;
				}
				GameCanvas3.cacheMainTiles(4099);
				this.view.preloadAnimation(4097);
				this.view.preloadAnimation(4096);
				this.view.preloadAnimation(10240);
				progress++;
				break;
			case 3:
				GameCanvas3.rootState.loadMusic(39946);
				checkpointSound = GameCanvas3.rootState.loadSound(39939);
				bonusSound = GameCanvas3.rootState.loadSound(39938);
				timeBonusSound = GameCanvas3.rootState.loadSound(39944);
				hitSound = GameCanvas3.rootState.loadSound(39941);
				progress++;
				break;
			case 4:
				onLoaded();
				this.view.loadPage(null);
				return true;
		}
		return false;
	}
	public void onLoaded() {
		
	}
	
	
	/**
	 * Reads levelData in a fixed order: width and height at bytes 0 and 1, two start cells at
	 * bytes 4 to 7, then checkpoints, targets, walls, doors, keys and pickups from byte 8. Each
	 * block is a count followed by all X bytes, then all Y bytes. Cell values are signed bytes, so
	 * a coordinate above 127 becomes negative and fails when used as a grid index.
	 */
	public void parseLevel(byte[] data) {
		readIndex = 0;
		
		gridWidth = levelData[0];
		gridHeight = levelData[1];
		mapPixelWidth = FixedMath.fixedMultiply(FixedMath.intToFixed(gridWidth), ScreenUtil.MARGIN);
		mapPixelHeight = FixedMath.fixedMultiply(FixedMath.intToFixed(gridHeight), ScreenUtil.MARGIN);

		occupiedGrid = new boolean[levelData[0]][levelData[1]];
		wallGrid = new boolean[levelData[0]][levelData[1]];
	
		// Bytes 4 to 7 are two cells. createPieces places pieces[0] at the first and pieces[1] at
		// the second.
		viewLeft = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[4]), ScreenUtil.MARGIN);
		viewTop = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[5]), ScreenUtil.MARGIN);
		viewRight = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[6]), ScreenUtil.MARGIN);
		viewBottom = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[7]), ScreenUtil.MARGIN);
		// Centres the first view on the first start cell. Clamping at zero keeps the view inside
		// the map near the top-left corner.
		viewportX = viewLeft-(ScreenUtil.unitWidth>>1);
		viewportY = viewTop-(ScreenUtil.unitHeight>>1);
		// Clamp
		if (viewportX < 0)
			viewportX = 0;
		if (viewportY < 0)
			viewportY = 0;

		readIndex = 8;
		// Each checkpoint goes to the middle of its cell. For example, cell 3 gives 3×MARGIN +
		// MARGIN/2, which is 3.5 tiles.
		pieceCount = levelData[readIndex++];
		
		pieceX = new int[pieceCount];
		pieceY = new int[pieceCount];
		for (int i = 0; i < pieceCount; i++) {
			pieceX[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), ScreenUtil.MARGIN);
			pieceX[i] += ScreenUtil.MARGIN>>1;
			readIndex++;
		}
		for (int i = 0; i < pieceCount; i++) {
			pieceY[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), ScreenUtil.MARGIN);
			pieceY[i] += ScreenUtil.MARGIN>>1;
			readIndex++;
		}
		
		// Here X and Y are read in one loop: the Y byte sits targetCount bytes after its X byte,
		// so readIndex then skips the Y block.
		targetCount = levelData[readIndex++];
		targetX = new int[targetCount];
		targetY = new int[targetCount];
		targetHit = new boolean[targetCount];
		targetSwitched = new boolean[targetCount];
		for (int i = 0; i < targetCount; i++) {
			targetX[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), ScreenUtil.MARGIN);
			targetX[i] += ScreenUtil.MARGIN>>1;
			targetY[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex+targetCount]), ScreenUtil.MARGIN);
			targetY[i] += ScreenUtil.MARGIN>>1;
			readIndex++;
		}
		readIndex += targetCount;

		
		// A count byte of -56, for example, becomes 200. That lets this block hold up to 255
		// walls, while the other counts stay limited to 127.
		wallCount = levelData[readIndex];
		// The wall count is stored as an unsigned byte
		if (wallCount < 0)
			wallCount = 256+wallCount;
		readIndex++;
		wallX = new int[wallCount];
		wallY = new int[wallCount];
		for (int i = 0; i < wallCount; i++) {
			wallX[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), ScreenUtil.MARGIN);
			wallY[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex+wallCount]), ScreenUtil.MARGIN);
			// Walls keep their cell corner, with no half-cell offset, and they mark both grids.
			wallGrid[levelData[readIndex]][levelData[readIndex+wallCount]] = true;
			occupiedGrid[levelData[readIndex]][levelData[readIndex+wallCount]] = true;
			readIndex++;
		}
		readIndex += wallCount;
		
		// Doors, keys and pickups follow the same count, X block and Y block layout. Each is
		// centred in its cell and marks occupiedGrid.
		doorCount = levelData[readIndex++];
		doorX = new int[doorCount];
		doorY = new int[doorCount];
		for (int i = 0; i < doorCount; i++) {
			doorX[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), ScreenUtil.MARGIN);
			doorX[i] += ScreenUtil.MARGIN>>1;
			doorY[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex+doorCount]), ScreenUtil.MARGIN);
			doorY[i] += ScreenUtil.MARGIN>>1;
			occupiedGrid[levelData[readIndex]][levelData[readIndex+doorCount]] = true;
			readIndex++;
		}
		readIndex += doorCount;
		keyCount = levelData[readIndex++];
		keyX = new int[keyCount];
		keyY = new int[keyCount];
		for (int i = 0; i < keyCount; i++) {
			keyX[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), ScreenUtil.MARGIN);
			keyX[i] += ScreenUtil.MARGIN>>1;
			keyY[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex+keyCount]), ScreenUtil.MARGIN);
			keyY[i] += ScreenUtil.MARGIN>>1;
			occupiedGrid[levelData[readIndex]][levelData[readIndex+keyCount]] = true;
			readIndex++;
		}
		readIndex += keyCount;
		pickupCount = levelData[readIndex++];
		pickupX = new int[pickupCount];
		pickupY = new int[pickupCount];
		for (int i = 0; i < pickupCount; i++) {
			pickupX[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), ScreenUtil.MARGIN);
			pickupX[i] += ScreenUtil.MARGIN>>1;
			pickupY[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex+pickupCount]), ScreenUtil.MARGIN);
			pickupY[i] += ScreenUtil.MARGIN>>1;
			occupiedGrid[levelData[readIndex]][levelData[readIndex+pickupCount]] = true;
			readIndex++;
		}
		readIndex += pickupCount;

	}

	/**
	 * getTimeLeft is in whole seconds. With a 120 s budget, 90 s left, 10 moves, 2 targets and 1
	 * bonus: 100000 − 2000 − 1500 + 1000 + 1000 = 98500, and negative totals become 0.
	 */
	private void computeScore() {
		int secondsConsumed = FixedMath.fixedToInt(turnBudget)-getTimeLeft();
		int newScore = 100000-(pieces[0].count*200)-(secondsConsumed*50)+(targetsHit[0]*500)+(bonusScore*1000);
		if (newScore < 0)
			newScore = 0;
		score = newScore;
	}
	/**
	 * Only builds the dialog. updateScreen shows it later, once both pieces are idle. Its right
	 * key sends event 103, which returns to state 401.
	 */
	public void showMessage(String message) {
		TextBox bubbleMsg = StateManager.instance.buildLabel(message);
		messageDialog = new Menu(this);
		messageDialog.setIds(4, 0);
		messageDialog.setRightKey(103, null);
		messageDialog.addItem(bubbleMsg);
		messageDialog.addChild(bubbleMsg);
	}
	/**
	 * Shows a prompt whose key sends event with var boxed as an Integer, then suspends the state
	 * manager until a reply arrives.
	 */
	private void showPrompt(int message, int event, int var) {
		Integer customVar = new Integer(var);
		promptDialog = StateManager.instance.createDialog(this, 4, event, customVar, 0, 0, null, message, false, true);
		StateManager.instance.setMenu(promptDialog);
		StateManager.instance.suspend();
	}
	/**
	 * Shows the opening dialog and suspends updates. Its right key sends event 101, which onEvent
	 * handles by entering state 401 and then state 404.
	 */
	private void showLevelIntro() {
		TextBox bubbleBtn = StateManager.instance.buildButton(115);
		levelIntro = new Menu(this);
		levelIntro.setIds(4, 0);
		levelIntro.setRightKey(101, null);
		levelIntro.addItem(bubbleBtn);
		levelIntro.addChild(bubbleBtn);
		StateManager.instance.setMenu(levelIntro);
		StateManager.instance.suspend();
	}
	/**
	 * Builds the end-of-level summary: remaining time, bonus, targets, player 0's move count and
	 * score. Its right key carries the score as an Integer.
	 */
	private Menu buildResultDialog() {
		StringBuffer sb = new StringBuffer(30);
		sb.append(this.view.getString(16));
		sb.append(": ");
		// Example: 125 seconds left gives minutes 2 and seconds 5, shown as 2:05. Exactly 120
		// seconds gives 2:00.
		int seconds = getTimeLeft();
		int minutes = seconds/60;
		seconds = seconds%60;
		sb.append(minutes);
		sb.append(":");
		if (seconds == 0) {
			sb.append("00");
		} else if (seconds < 10) {
			sb.append("0");
			sb.append(seconds);
		} else {
			sb.append(seconds);
		}
		 
		StringBuffer sb3 = new StringBuffer(30);
		sb3.append(this.view.getString(80)+": "+bonusScore);
		sb3.append(" x 1000");
		StringBuffer sb4 = new StringBuffer(30);
		sb4.append(this.view.getString(15));
		sb4.append(": ");
		sb4.append(targetsHit[0]);
		sb4.append(" x ");
		sb4.append(500);
		StringBuffer sb1 = new StringBuffer(30);
		sb1.append(this.view.getString(18));
		sb1.append(": ");
		sb1.append(pieces[0].count);
		StringBuffer sb2 = new StringBuffer(30);
		sb2.append(this.view.getString(53));
		sb2.append(": ");
		sb2.append(score);
		// Each line is its own TextBox, and the score row gets a background. fitHeight runs last
		// so the box sizes to all rows.
		TextBox stats = StateManager.instance.buildFooterBar(true, false);
		stats.setPadding(11);
		stats.add(TextBox.ofText(sb.toString()));
		stats.add(TextBox.ofText(sb3.toString()));
		stats.add(TextBox.ofText(sb4.toString()));
		stats.add(TextBox.ofText(sb1.toString()));
		TextBox spacer = TextBox.createLine();
		stats.add(spacer);
		TextBox row = TextBox.ofText(sb2.toString());
		row.setHasBackground(true);
		stats.add(row);
		stats.fitHeight();
		Menu dialog = new Menu(this);
		dialog.addItem(stats);
		dialog.addChild(stats);
		dialog.setIds(4, 0);
		dialog.setRightKey(50, new Integer(score));
		return dialog;
	}
	/**
	 * The base class handles the event first. Then the reply from each dialog drives the next
	 * state change and drops the dialog reference.
	 */
	public void onEvent(int event, Object data) {
		super.onEvent(event, data);
		switch(event) {
			case 52:
				confirmDialog = null;
				break;
			case 101:
				changeState(401);
				// These run in order, so state 401's resume and piece activation happen before
				// state 404 shows the outcome bubble.
				changeState(404);
				messageDialog = null;
				break;
			case 102:
				// Event 102 comes only from the prompt for nextAction 203, so score has already
				// been computed when the result dialog reads it.
				Menu dialog = buildResultDialog();
				StateManager.instance.setMenu(dialog);
				StateManager.instance.suspend();
				promptDialog = null;
				break;
			case 103:
				changeState(401);
				messageDialog = null;
				break;
		}
		
	}
	/**
	 * Runs after each changeState. Each case sets up what its state shows: the intro, resumed
	 * play, a prompt or the look-around view.
	 */
	public void onStateChanged() {
		switch(state) {
			case 400:
				showLevelIntro();
				break;
			case 401:
				StateManager.instance.resume();
				// Deactivates pieces[0] on player 0's turn and activates pieces[1] on player 1's
				// turn. The states of the other two combinations are left as they were.
				if (currentPlayer == 0) {
					pieces[0].setActive(false);
				} else {
					pieces[1].setActive(true);
				}
				break;
			case 403:
				// Defaults serve 201. Only 203 computes the score, passes it on and asks for event
				// 102 instead of 50.
				int dialogMsg = 122;
				int action = 50;
				int var = 0;
				switch(nextAction) {
					case 201:
						dialogMsg = 122;
						break;
					case 202:
						dialogMsg = 124;
						break;
					case 203:
						computeScore();
						var = score;
						dialogMsg = 123;
						action = 102;
						break;
				}
				showPrompt(dialogMsg, action, var);
				break;
			case 404:
				StateManager.instance.resume();

				outcomeBubble = createTextBubble(this.view.getString(125));
				outcomeVisible = true;
				break;
		}
	}
	/**
	 * parseLevel must come before createPieces, because the pieces start at viewLeft/viewTop and
	 * viewRight/viewBottom.
	 */
	public void onStart() {
		super.onStart();
		this.parseLevel(levelData);
		this.createPieces();
		changeState(400);
	}
	/**
	 * Resets the per-player counters, the turn and the timer, so a restart begins from a clean
	 * level. Both pieces are rebuilt at their start cells.
	 */
	private void createPieces() {
		pieces[0] = new Tether(pieceSprite, 0xFFFFFF, viewLeft, viewTop, instance);
		pieces[1] = new Tether(cursorSprite, 0xFF0000, viewRight, viewBottom, instance);
		for (int i = 0; i < piecesPlaced.length; i++) {
			piecesPlaced[i] = 0;
			targetsHit[i] = 0;
			bonusScore = 0;
		}
		currentPlayer = 0;
		setTimeLeft(turnBudget);
		resetBlink(true);
	}
	/**
	 * Order matters: the milestone dialog, the delay countdown, then the play step for state 401.
	 * Other states only run the base update.
	 */
	public void updateScreen() {
		super.updateScreen();
		// State 0 is where the demo's time's-up dialog leaves the game; no milestone dialog covers it.
		if (milestonePending && state != 0) {
			// The dialog waits until both pieces are idle, so it never covers a piece still in
			// motion.
			if (messageDialog != null) {
				if (pieces[0].idle && pieces[1].idle) {
					StateManager.instance.setMenu(messageDialog);
					StateManager.instance.suspend();
					changeState(402);
					milestonePending = false;
				}
			}
		}
		// The timer keeps counting below zero. The hint bubble is dropped on the first frame after
		// it goes negative, which is why a fresh TIMER_STEP restarts the display.
		if (delayTimer >= 0)
			delayTimer -= super.tick;
		else
			hintBubble = null;
		switch(state) {
			case 401:
				pieceMoving = false;
				if (currentPlayer == 0) {
					// Only player 0's turn uses up time, and only after any hint delay has run
					// out. When consumeTime reports the limit reached, the level ends through
					// prompt 201.
					if (delayTimer <= 0 && consumeTime(super.tick)) {
						setFinished(false);
						nextAction = 201;
						changeState(403);
					}
				}
				for (int i = 0; i < pieces.length; i++)
					pieces[i].tick(tick);
				
				// Only the current player's piece can reach a checkpoint.
				checkPieceArrival(pieces[currentPlayer]);
				
				// Runs once per idle period because of turnEnded. Each hits count delays the turn
				// switch by one idle period. When hits is zero, waitFrames must reach the piece's
				// speed before the turn passes.
				if (pieces[0].idle && pieces[1].idle) {
					if (!turnEnded) {
						turnEnded = true;

						if (pieces[currentPlayer].hits <= 0) {
							waitFrames++;
							if (waitFrames >= pieces[currentPlayer].speed) { // switch turns
								waitFrames = 0;
								pieces[currentPlayer].hits = 0;
								currentPlayer = Math.abs(currentPlayer-1);
							}
						} else {						
							pieces[currentPlayer].hits--;
						}					
					}
				}
				int dialogItem = 0;
				pieceStalled = false;
				followPiece(pieces[currentPlayer], tick);
				// The test passes when the turn has ended and followPiece left the viewport
				// unmoved this frame, that is, once the camera has caught up.
				if (((turnEnded && delayTimer < 0) || !turnEnded) && turnEnded && pieceStalled) {
					int holdTime = pieces[currentPlayer].speed+pieces[currentPlayer].hits-waitFrames;
					if (currentPlayer == 0) {
						pieces[currentPlayer].setActive(false);
						changeState(404);
						dialogItem = 120;
					} else {						
						pieces[currentPlayer].setActive(true);
						dialogItem = 121;
					}
						
					turnEnded = false;
				}
				break;
			}		
	}
	public boolean pieceStalled = false;
	/**
	 * Any key hides the outcome bubble. Scrolling works only in state 404, on player 0's turn,
	 * while pieces[0] reports state 1.
	 */
	public void handleInput() {
		if (outcomeVisible && this.view.hasKeyPressed()) {
			outcomeVisible = false;
		}
		arrowDirection = 0;
		if (state == 404 && currentPlayer == 0) {
			if (pieces[0].getState() == 1) {
				if (this.view.checkKeyDown((byte) 1) ||
					this.view.checkKeyDown((byte) 18)) {
					// Only one direction is taken per frame, checked in the order up, down, left,
					// right. The last branch confirms the choice and returns to play.
					scrollView(0, -tick);
					arrowDirection = 2;
				} else if (this.view.checkKeyDown((byte) 6) ||
					this.view.checkKeyDown((byte) 24)) {
					scrollView(0, tick);
					arrowDirection = 8;
				} else if (this.view.checkKeyDown((byte) 2) ||
					this.view.checkKeyDown((byte) 20)) {
					scrollView(-tick, 0);
					arrowDirection = 4;
				} else if (this.view.checkKeyDown((byte) 5) ||
					this.view.checkKeyDown((byte) 22)) {
					scrollView(tick, 0);
					arrowDirection = 6;
				} else if (this.view.checkKeyPressed((byte) 8) ||
					this.view.checkKeyPressed((byte) 21)) {
					changeState(401);
					outcomeBubble = null;
				}
			}
		}
	}
	/**
	 * The step is tick scaled by a screen-relative rate. A step that would push the view past the
	 * map edge is dropped whole, not shortened, so the view can stop up to one step short of an
	 * edge.
	 */
	private void scrollView(int dx, int dy) {
		int rate = ScreenUtil.toScaledX(100);
		if (dx != 0) {
			dx = FixedMath.fixedMultiply(rate, dx);
			
			if ((viewportX+dx >= 0) && (viewportX+ScreenUtil.unitWidth+dx) < mapPixelWidth) {
				viewportX += dx;	
			}																			
		}
		if (dy != 0) {
			dy = FixedMath.fixedMultiply(rate, dy);
			
			if ((viewportY+dy >= 0) && (viewportY+ScreenUtil.unitHeight+dy) < mapPixelHeight) {
				viewportY += dy;																				
			}
		}
	}
	/**
	 * Paints back to front: ground, pickups, piece sprites, overlays, targets, aim lines and bars
	 * over them, then the HUD and bubbles. All play states share one drawing path.
	 */
	public void drawState(Graphics g) {
		super.drawState(g);
		switch(state) {
			case 400:
			case 401:
			case 402:
			case 403:
			case 404:
				paintBackground(g);
				paintPickups(g);
				for (int i = 0; i < pieces.length; i++)
					pieces[i].paintSprite(g);
				
				paintOverlay(g);
				paintExtras(g);
				paintTargets(g);
				for (int i = 0; i < pieces.length; i++) {
					pieces[i].paintAim(g);
					pieces[i].paintBar(g);
				}
				paintStatusBar(g);
				paintBubbles(g);
				
				if (state == 404) {
					paintTurnArrows(g);
				}
				drawHint(g, false);
				break;
			default:
				drawHint(g, false);
				break;
		}
	}
	/**
	 * Points toward the current player's next checkpoint when it lies more than one
	 * checkpoint-sprite size outside the view. paintEdge draws at the edge position found by
	 * computeArrowPosition.
	 */
	public void paintPieceFocus(Graphics g) {
			if (pieceCount > piecesPlaced[currentPlayer]) {
				if (pieceX[piecesPlaced[currentPlayer]] < (viewportX - FixedMath.intToFixed(ghostSprite.regionWidth))
					|| pieceX[piecesPlaced[currentPlayer]] > (viewportX+ScreenUtil.unitWidth+FixedMath.intToFixed(ghostSprite.regionWidth))
				 	|| pieceY[piecesPlaced[currentPlayer]] < (viewportY - FixedMath.intToFixed(ghostSprite.regionHeight))
				 	|| pieceY[piecesPlaced[currentPlayer]] > (viewportY+ScreenUtil.unitHeight+FixedMath.intToFixed(ghostSprite.regionHeight))) {
					computeArrowPosition(pieceX[piecesPlaced[currentPlayer]], pieceY[piecesPlaced[currentPlayer]], viewportX+(ScreenUtil.unitWidth>>1), viewportY+(ScreenUtil.unitHeight>>1));
					pieces[currentPlayer].paintEdge(g, arrowX, arrowY);
				}
			}
	}
	public void paintOverlay(Graphics g) {}
	/**
	 * Draws the four direction hints and a marker around the screen centre, then draws over the
	 * held direction with hitSprite for up and down or arrowSprite for left and right.
	 */
	private void paintTurnArrows(Graphics g) {
		rightHint.paint(g, (ScreenUtil.screenWidth>>1)+rightHint.regionWidth, ScreenUtil.screenHeight>>1, 0x00);
		leftHint.paint(g, (ScreenUtil.screenWidth>>1)-leftHint.regionWidth, ScreenUtil.screenHeight>>1, 0x00);
		topHint.paint(g, ScreenUtil.screenWidth>>1, (ScreenUtil.screenHeight>>1)-topHint.regionHeight, 0x00);
		bottomHint.paint(g, ScreenUtil.screenWidth>>1, (ScreenUtil.screenHeight>>1)+bottomHint.regionHeight, 0x00);
		markerSprite.paint(g, ScreenUtil.screenWidth>>1, ScreenUtil.screenHeight>>1, 0x00);
		
		switch(arrowDirection) {
			case 2:
				hitSprite.paint(g, ScreenUtil.screenWidth>>1, (ScreenUtil.screenHeight>>1)-hitSprite.regionHeight, 1);
				break;
			case 4:
				arrowSprite.paint(g, (ScreenUtil.screenWidth>>1)-arrowSprite.regionWidth, ScreenUtil.screenHeight>>1, 2);
				break;
			case 6:
				arrowSprite.paint(g, (ScreenUtil.screenWidth>>1)+arrowSprite.regionWidth, ScreenUtil.screenHeight>>1, 0x00);
				break;
			case 8:
				hitSprite.paint(g, ScreenUtil.screenWidth>>1, (ScreenUtil.screenHeight>>1)+hitSprite.regionHeight, 0x00);
				break;
			
		}
	}
	/**
	 * The hint bubble shows only while delayTimer is positive and no milestone message is waiting.
	 */
	private void paintBubbles(Graphics g) {
		if (state == 404 && outcomeVisible)
			outcomeBubble.paint(g, this.view);
		if (delayTimer > 0) {
			if (hintBubble != null && messageDialog == null)
				hintBubble.paint(g, this.view);
		}
	}
	/**
	 * Tiles run from -1 to count+1 in both directions. Because bgOffsetX/Y stay within ±MARGIN,
	 * the shifted grid still covers the whole screen.
	 */
	public void paintBackground(Graphics g) {

		int offsetX = FixedMath.fixedToInt(bgOffsetX);
		int offsetY = FixedMath.fixedToInt(bgOffsetY);
		for (int i = -1; i < tileColumns+1; i++) {
			for (int j = -1; j < tileRows+1; j++) {
				grassTile.paint(g, (i*FixedMath.fixedToInt(ScreenUtil.MARGIN))-offsetX, (j*FixedMath.fixedToInt(ScreenUtil.MARGIN))-offsetY, 0x00);
			}
		}	
	}
	/**
	 * Draws each pickup whose position lies within cullMargin of the view. Positions are converted
	 * to screen pixels by subtracting the viewport.
	 */
	public void paintPickups(Graphics g) {
		for (int i = 0; i < pickupCount; i++) {
			if (pickupX[i]>(viewportX-cullMargin)
				&& pickupX[i]<(viewportX+ScreenUtil.unitWidth+cullMargin)
				&& pickupY[i]>(viewportY-cullMargin)
				&& pickupY[i]<(viewportY+ScreenUtil.unitHeight+cullMargin))
				floorTile.paint(g, FixedMath.fixedToInt(pickupX[i]-viewportX), FixedMath.fixedToInt(pickupY[i]-viewportY), 0x00);
		}
	}
	/**
	 * Hit targets use one of two shared sprites chosen by targetSwitched, and other targets use
	 * blockedSprite. Collected targets are moved to a negative position.
	 */
	public void paintTargets(Graphics g) {
		for (int i = 0; i < targetX.length; i++) {
			if (targetX[i]>(instance.viewportX-FixedMath.intToFixed(blockedSprite.regionWidth))
				&& targetX[i]<(instance.viewportX+ScreenUtil.unitWidth+FixedMath.intToFixed(blockedSprite.regionWidth))
				&& targetY[i]>(instance.viewportY-FixedMath.intToFixed(blockedSprite.regionHeight))
				&& targetY[i]<(instance.viewportY+ScreenUtil.unitHeight+FixedMath.intToFixed(blockedSprite.regionHeight))
				&& targetX[i] != -1 && targetY[i] != -1) {
				SpriteFrame target;
				if (targetHit[i]) {
					if (targetSwitched[i])
						target = GameCanvas3.getSprite(GameCanvas3.spriteTop);
					else
						target = GameCanvas3.getSprite(GameCanvas3.spriteDown);
				} else
				  target = blockedSprite;

				target.paint(g, FixedMath.fixedToInt(targetX[i]-instance.viewportX), FixedMath.fixedToInt(targetY[i]-instance.viewportY), 0x00);
			}
		}		
	}
	private void paintStatusBar(Graphics g) {
		// Rows go from the top-left: bonus count, targets hit out of targetCount, then each
		// player's checkpoints out of pieceCount. The icons follow currentPlayer, and each row
		// steps down by icon height plus a sixty-fourth of the view height.
		int y = FixedMath.fixedToInt(ScreenUtil.unitHeight>>4);
		int x = FixedMath.fixedToInt(ScreenUtil.unitWidth>>4);
		GameCanvas3.getSprite(GameCanvas3.spriteTop).paint(g, x, y, 0x00);
		this.view.drawText(g, String.valueOf(bonusScore), numberIcons[0].regionWidth, y+(numberIcons[0].regionHeight>>2), Graphics.BASELINE|Graphics.LEFT);
		y += (separatorIcon.regionHeight>>1) + FixedMath.fixedToInt(ScreenUtil.unitHeight>>6) + (separatorIcon.regionHeight>>1);
		separatorIcon.paint(g, x, y, 0x00);
		this.view.drawText(g, String.valueOf(targetsHit[0])+"/"+String.valueOf(targetCount), numberIcons[0].regionWidth, y+(numberIcons[0].regionHeight>>2), Graphics.BASELINE|Graphics.LEFT);
		y += (separatorIcon.regionHeight>>1) + FixedMath.fixedToInt(ScreenUtil.unitHeight>>6) + (separatorIcon.regionHeight>>1);
		turnIcons[currentPlayer].paint(g, x, y, 0x00);
		this.view.drawText(g, String.valueOf(piecesPlaced[0])+"/"+String.valueOf(pieceCount), numberIcons[0].regionWidth, y+(numberIcons[0].regionHeight>>2), Graphics.BASELINE|Graphics.LEFT);
		y += (turnIcons[0].regionHeight>>1) + FixedMath.fixedToInt(ScreenUtil.unitHeight>>6) + (turnIcons[0].regionHeight>>1);
		numberIcons[currentPlayer].paint(g, x, y, 0x00);
		this.view.drawText(g, String.valueOf(piecesPlaced[1])+"/"+String.valueOf(pieceCount), numberIcons[0].regionWidth, y+(numberIcons[0].regionHeight>>2), Graphics.BASELINE|Graphics.LEFT);

		drawTimerAtDefault(g, this.view);
	}
	public void paintExtras(Graphics g) {}
	/**
	 * Same bounds as paintPieceFocus, but inverted: true when checkpoint index lies inside the
	 * view widened by one checkpoint-sprite size.
	 */
	public boolean isPieceVisible(int index) {
		if (pieceX[index] > (viewportX - FixedMath.intToFixed(ghostSprite.regionWidth))
			&& pieceX[index] < (viewportX+ScreenUtil.unitWidth+FixedMath.intToFixed(ghostSprite.regionWidth))
		 	&& pieceY[index] > (viewportY - FixedMath.intToFixed(ghostSprite.regionHeight))
		 	&& pieceY[index] < (viewportY+ScreenUtil.unitHeight+FixedMath.intToFixed(ghostSprite.regionHeight))) {
			return true;
		}
		return false;
	}
	/**
	 * Anchored near the bottom-left, inset by one hint-sprite height, then wrapped and shrunk to
	 * fit its text.
	 */
	public TextBox createTextBubble(String text) {
		TextBox bubble = TextBox.ofTextList(text);
		bubble.applyAlignment(36);
		bubble.moveTo(bottomHint.regionHeight, ScreenUtil.screenHeight-bottomHint.regionHeight);
		if (state == 404) {
			bubble.setSize(ScreenUtil.screenWidth-(bottomHint.regionHeight<<1), ScreenUtil.screenHeight>>1);
		} else {
			bubble.setSize(ScreenUtil.screenWidth-(bottomHint.regionHeight<<1), ScreenUtil.screenHeight>>1);
		}
		bubble.setFilled(true);
		bubble.wrapText();
		bubble.fitHeight();
		return bubble;
	}
	/**
	 * Precondition: piecesPlaced[currentPlayer] < pieceCount. Reaching pieceCount changes the
	 * state from 401 at once, so this is not called again with an index past the end.
	 */
	private void checkPieceArrival(Tether piece) {
		int pieceX = piece.getX();
		int pieceY = piece.getY();
		// Hit test between the checkpoint sprite and the piece sprite, both at pixel positions.
		if (ghostSprite.hitTestFrame(FixedMath.fixedToInt(this.pieceX[piecesPlaced[currentPlayer]]), FixedMath.fixedToInt(this.pieceY[piecesPlaced[currentPlayer]]), 0x00
				, pieceSprite, FixedMath.fixedToInt(pieceX), FixedMath.fixedToInt(pieceY), 0x00)
				&& piece == pieces[currentPlayer]) {
			GameCanvas3.rootState.playEffect(checkpointSound);
			Player2.raceScreen.markX = this.pieceX[piecesPlaced[currentPlayer]];
			Player2.raceScreen.markY = this.pieceY[piecesPlaced[currentPlayer]];
			Player2.raceScreen.playerActed = true;
			playerActed = true;
			// Advances to the next checkpoint and adds one to hits, which updateScreen spends
			// before counting toward a turn switch.
			piecesPlaced[currentPlayer]++;
			pieces[currentPlayer].hits++;
			
			int dialogItem = 0;		
			// Starts the hint delay, which also holds off time charging for player 0.
			delayTimer = TIMER_STEP;
			String bubbleText = "";
			if (currentPlayer == 0) {
				dialogItem = 118;
				bubbleText = this.view.getString(dialogItem);
				if (piecesPlaced[currentPlayer] == pieceCount) {
					setFinished(true);
					nextAction = 203;
					changeState(403);
				}
			} else {
				dialogItem = 119;
				bubbleText = this.view.getString(dialogItem);
				if (piecesPlaced[currentPlayer] == pieceCount) {
					setFinished(false);
					nextAction = 202;
					changeState(403);
				}
			}
			// A bubble appears only when more checkpoints remain. The last one goes straight to
			// the end prompt.
			if (piecesPlaced[currentPlayer] < pieceCount) {
				hintBubble = createTextBubble(bubbleText);
			}
		}
	}
	/**
	 * The first contact with a target marks it, records the move count and randomly picks one of
	 * two rewards. Contact on a later move collects it. Reaching 3 or 6 targets changes the
	 * piece's speed and queues a message.
	 */
	public void checkTargetHit(Tether piece) {
		int pieceX = piece.getX();
		int pieceY = piece.getY();
		for (int i = 0; i < targetX.length; i++) {
			if (blockedSprite.hitTestFrame(FixedMath.fixedToInt(this.targetX[i]), FixedMath.fixedToInt(this.targetY[i]), 0x00
					, pieceSprite, FixedMath.fixedToInt(pieceX), FixedMath.fixedToInt(pieceY), 0x00)
					&& piece == pieces[currentPlayer]) {
				if (!targetHit[i]) {
					targetHit[i] = true;
					savedMoves = pieces[0].count;
					// targetSwitched picks both the sprite used in paintTargets and the reward
					// given on collection.
					if (FixedMath.randomFraction() == 1)
						targetSwitched[i] = true;
					else
						targetSwitched[i] = false;
					targetsHit[currentPlayer]++;
					
					if (targetsHit[currentPlayer] == 3
							|| targetsHit[currentPlayer] == 6) {
						milestonePending = true;
						String[] replace = {""};
						if (targetsHit[currentPlayer] == 3) {
							// The speed becomes the number of idle frames updateScreen waits
							// before passing the turn: 2 after three targets, 3 after six.
							piece.speed = 2;
							String three = String.valueOf(3);
							String two = String.valueOf(2);
							replace = new String[] {three, two};
						} else if (targetsHit[currentPlayer] == 6) {
							piece.speed = 3;
							String six = String.valueOf(6);
							String three = String.valueOf(3);
							replace = new String[] {six, three};
						}
						String msg;
						if (currentPlayer == 0)
							msg = GameCanvas3.formatString(replace, 116);
						else
							msg = GameCanvas3.formatString(replace, 117);
						
						showMessage(msg);
					}
				} else {
					// The target is collected only on a later move: a switched target gives a
					// bonus point, otherwise the timer gains TIME_BONUS.
					if (savedMoves != pieces[0].count) {
						if (targetSwitched[i]) {
							bonusScore++;
						} else { 
							addTime(TIME_BONUS);
						}
						targetHit[i] = false;
						targetX[i] = -FixedMath.DEG_90;
						targetY[i] = -FixedMath.DEG_90;
					}
				}
			}
		}
	}
	/**
	 * Position of the current player's next checkpoint. The same index precondition as
	 * checkPieceArrival applies.
	 */
	public int getCurrentPieceX() {
		return pieceX[piecesPlaced[currentPlayer]];
	}
	public int getCurrentPieceY() {
		return pieceY[piecesPlaced[currentPlayer]];
	}
	/**
	 * Moves the view centre toward the piece, clamped so the view never goes past the map edges.
	 * The speed is the square root of the distance, so far targets scroll fast and near ones ease
	 * in. Sets pieceStalled when the viewport does not move.
	 */
	private void followPiece(Tether piece, int deltaTime) {
		int startViewportX = viewportX;
		int startViewportY = viewportY;
		int viewCenterX = viewportX+(ScreenUtil.unitWidth>>1);
		int viewCenterY = viewportY+(ScreenUtil.unitHeight>>1);
		// The goal centre is clamped to half a view from each map edge, so a piece near an edge
		// does not pull the view off the map.
		if (piece.getX() < ScreenUtil.unitWidth>>1) {
			dxToCenter = (ScreenUtil.unitWidth>>1)-viewCenterX;
		} else if (piece.getX() > (mapPixelWidth-(ScreenUtil.unitWidth>>1))) {
			dxToCenter = (mapPixelWidth-(ScreenUtil.unitWidth>>1))-viewCenterX;
		} else {
			dxToCenter = piece.getX()-viewCenterX;	
		}
		if (piece.getY() < ScreenUtil.unitHeight>>1) {
			dyToCenter = (ScreenUtil.unitHeight>>1)-viewCenterY;
		} else if (piece.getY() > (mapPixelHeight-(ScreenUtil.unitHeight>>1))) {
			dyToCenter = (mapPixelHeight-(ScreenUtil.unitHeight>>1))-viewCenterY;
		} else {
			dyToCenter = piece.getY()-viewCenterY;						
		}
		
		// Scroll pixels per second
		if (dxToCenter >= 0)
		  scrollDx = FixedMath.fixedSqrt(dxToCenter)<<4;
		else
		  scrollDx = -FixedMath.fixedSqrt(-dxToCenter)<<4;
		// Square root keeps the sign. A distance of 4 units, for example, gives a speed of 2<<4,
		// which is 32.
		if (dyToCenter >= 0)
		  scrollDy = FixedMath.fixedSqrt(dyToCenter)<<4;
		else
		  scrollDy = -FixedMath.fixedSqrt(-dyToCenter)<<4;
		// Speeds below one percent snap to zero, which ends a slow crawl near the goal so
		// pieceStalled can become true.
		if (Math.abs(scrollDx) < FixedMath.ONE_PERCENT)
			scrollDx = 0;
		if (Math.abs(scrollDy) < FixedMath.ONE_PERCENT)
			scrollDy = 0;

		// Scroll over the viewport
		int dx = FixedMath.fixedMultiply(scrollDx, deltaTime);
		// The step is speed times frame time. The clamp below then keeps the view's far edge
		// within mapPixelWidth/Height and its near edge at 0 or more.
		int dy = FixedMath.fixedMultiply(scrollDy, deltaTime);
		if (dxToCenter == 0)
			dx = 0;
		if (dyToCenter == 0)
			dy = 0;
		//Clamp
		if (viewportX+dx > mapPixelWidth-ScreenUtil.unitWidth) {
			dx = (mapPixelWidth-ScreenUtil.unitWidth)-viewportX;
		} else if (viewportX+dx < 0) {
			dx = -viewportX;
		}
		if (viewportY+dy > mapPixelHeight-ScreenUtil.unitHeight) {
			dy = (mapPixelHeight-ScreenUtil.unitHeight)-viewportY;
		} else if (viewportY+dy < 0) {
			dy = -viewportY;
		}
		
		// The background phase moves with the view and wraps by one tile, so paintBackground only
		// needs a one-tile border.
		viewportX += dx;
		viewportY += dy;
		bgOffsetX += dx;
		bgOffsetY += dy;
		if (bgOffsetX > ScreenUtil.MARGIN)
			bgOffsetX -= ScreenUtil.MARGIN;
		if (bgOffsetX < -ScreenUtil.MARGIN)
			bgOffsetX += ScreenUtil.MARGIN;
		if (bgOffsetY > ScreenUtil.MARGIN)
			bgOffsetY -= ScreenUtil.MARGIN;
		if (bgOffsetY < -ScreenUtil.MARGIN)
			bgOffsetY += ScreenUtil.MARGIN;

		// updateScreen reads this as the camera having settled, which is what lets the ended turn
		// finish.
		if (startViewportX == viewportX
			&& startViewportY == viewportY)
			pieceStalled = true;
	}
	/**
	 * Finds where the line from the screen centre to an off-screen point crosses the screen
	 * border. It leaves arrowX/arrowY in pixels for paintEdge and returns without changing them
	 * when the point is near the view.
	 */
	private void computeArrowPosition(int px, int py, int centerX, int centerY) {
		if (px < (viewportX - FixedMath.intToFixed(ghostSprite.regionWidth))
				|| px > (viewportX+ScreenUtil.unitWidth+FixedMath.intToFixed(ghostSprite.regionWidth))
			 	|| py < (viewportY - FixedMath.intToFixed(ghostSprite.regionHeight))
			 	|| py > (viewportY+ScreenUtil.unitHeight+FixedMath.intToFixed(ghostSprite.regionHeight))) {
			// Compute assuming relative center position
			int x = px-viewportX;
			int y = py-viewportY;
			int cx = ScreenUtil.unitWidth>>1;
			int cy = ScreenUtil.unitHeight>>1;
			// The line runs from the screen centre to the off-screen point; a point straight above
			// or below the centre has no slope, so its arrow goes on the top or bottom edge.
			if (x == cx) {
				arrowX = FixedMath.fixedToInt(cx);
				arrowY = y < 0 ? 0 : ScreenUtil.screenHeight;
				return;
			}
			// The line is y = slope·x + origin, in view-relative units.
			int slope = FixedMath.fixedDivide(y-cy, x-cx);
			int origin = cy-FixedMath.fixedMultiply(slope, cx);
			// Crossing with the left or right screen edge
			int sideX = -1;
			int sideY = -1;
			// Crossing with the top or bottom screen edge
			int capX = -1;
			int capY = -1;
			
			// A left or right crossing is found only when the point is past that side. A top or
			// bottom crossing is likewise found only when the point is past the top or bottom.
			if (x > ScreenUtil.unitWidth) {
				sideX = ScreenUtil.unitWidth;
				sideY = FixedMath.fixedMultiply(slope, sideX)+origin;
			} else if (x < 0) {
				sideX = 0;
				sideY = FixedMath.fixedMultiply(slope, sideX)+origin;
			}
			if (y > ScreenUtil.unitHeight) {
				capY = ScreenUtil.unitHeight;
				capX = FixedMath.fixedDivide(capY-origin, slope);
			} else if (y < 0) {
				capY = 0;
				capX = FixedMath.fixedDivide(capY-origin, slope);
			}
			
			// The side crossing wins if it falls inside the screen. Otherwise the line leaves
			// through the top or bottom, so the cap crossing is used.
			if (sideX >= 0 && sideX <= ScreenUtil.unitWidth
					&& sideY >= 0 && sideY <= ScreenUtil.unitHeight) {
				arrowX = FixedMath.fixedToInt(sideX);
				arrowY = FixedMath.fixedToInt(sideY);
			} else {
				arrowX = FixedMath.fixedToInt(capX);
				arrowY = FixedMath.fixedToInt(capY);
			}
			
		}
	}
	/**
	 * Clears the tile cache, stops all sound and drops the sprite, dialog and piece references, so
	 * the screen must be loaded again before use.
	 */
	public boolean unload() {
		GameCanvas3.clearTileCache();
		GameCanvas3.rootState.stopAllSound();
		levelIntro = null;
		outcomeBubble = null;
		grassTile = null;
		wallTile = null;
		ghostSprite = null;
		exitTile = null;
		floorTile = null;
		startTile = null;
		barSprite = null;
		turnIcons = null;
		numberIcons = null;
		cursorSprite = null;
		pieceSprite = null;
		blockedSprite = null;
		separatorIcon = null;
		arrowSprite = null;
		hitSprite = null;
		markerSprite = null;
		leftHint = null;
		rightHint = null;
		topHint = null;
		bottomHint = null;
		pieces = null;
		return true;
	}
}
