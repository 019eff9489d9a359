/*
 * Runs a board screen where pieces of type Steerer sit on a ring of Junction nodes around the
 * screen center, with the player as one of them. loadStep loads assets one step per call, and
 * onStart then enters state 100, which builds the first level through setupLevel. In state 102
 * each update moves the pieces, counts down the round time held by self, spawns, expires and
 * applies pickups, adds score and reads input. When the time runs out, chooseNextCommand picks the
 * follow-up state and passes through a two-second state 104. Static effect flags and offsets are
 * shared through class fields.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//------------------------------------------------------------------------------------------
public class ShopScreen extends BaseScreen {
	/**
	 * Fixed point, so drawBonusText shows it back as "+1000".
	 */
	public static final int BONUS_SCORE = FixedMath.intToFixed(1000);

	public int lives;
	public int soundRelease;
	public int soundSwap;
	public int soundFreeze;
	public int soundJam;
	public int soundBoost;

	// Level data.
	public int baseRounds;

	/**
	 * Counted down by lastTransition in updatePickups and reset to a value from 2000 to 3999.
	 */
	public int spawnTimer;

	//  Effects.
	public static int powerTimer;
	public static int bonusTimer;
	public static boolean speedBoost;
	public static boolean pushIn;

	//  Blink state of the bonus text.
	public static boolean blink;
	public static int bonusBlinkTimer;

	// Game progress.
	public static int currentLevel;
	public long score;
	public int totalRounds;

	// Screen state.
	public int nextCommand;

	// Entities.
	public Junction[] segments;
	public Steerer[] enemies;
	public static Steerer player;
	public Steerer[] allPieces;
	public Projectile[] pickups;

	/**
	 * Pixel coordinates of the board center. Every draw adds them to piece positions, which are
	 * relative to that center.
	 */
	public static int offsetX;
	public static int offsetY;

	public int centerX;
	public int centerY;

	public int boardWidth;
	public int scaledBoardWidth;
	public int boardHeight;
	/**
	 * boardHeight in fixed point, used as the ring radius for each Junction and as the base
	 * distance of spawned pickups.
	 */
	public int scaledRadius;

	public SpriteFrame playerSprite;
	public SpriteFrame normalSprite;
	public SpriteFrame alertSprite;
	public SpriteFrame dangerSprite;

	// Bar scaling factors (for enemy delay bars).
	public int timerBarScale;
	public int cursorScale;

	// Power bar scaling.
	public int powerBarScale;

	/**
	 * Scales a timer so that half of shortDelay maps to 255 and a full shortDelay maps to 510.
	 * drawEnemyBars clamps the result to 0..255.
	 */
	public static final int colorScale = FixedMath.fixedDivideInts(510, FixedMath.fixedToInt(Steerer.shortDelay));

	public SpriteFrame backgroundTile;
	public PixelBuffer bgImageId = new PixelBuffer(3076, 6);
	public PixelBuffer tileImageId = new PixelBuffer(3076, 7);
	public PixelBuffer nodeImageId;
	public SpriteFrame nodeSprite;

	public int cols;
	public int rows;

  /**
   * Score rate while the player is in mode 0: each tick adds tick times 97 to score, in fixed
   * point.
   */
  private static final int scoreRate = FixedMath.intToFixed(97);

	// Copy of the last level setup, used by restoreSaved().
	public boolean[] savedActive;
	public int[] savedKinds;
	public int savedRounds;
	public long savedScore;

	public ShopScreen(GameView r) {
		super(r);
		progressMax = 3;

		// The board is 5/12 of the screen width and 4/5 of that high. On a 240-pixel-wide screen
		// this gives 100 and 80.
		boardWidth = ScreenUtil.screenWidth*5/12;
		scaledBoardWidth = FixedMath.intToFixed(boardWidth);
		boardHeight = boardWidth*4/5;
		scaledRadius = FixedMath.intToFixed(boardHeight);

		offsetX = ScreenUtil.screenWidth>>1;
		offsetY = ScreenUtil.screenHeight>>1;
		// The board center sits 22 pixels below the screen middle. On a 240x320 screen this puts
		// it at (120, 182).
		offsetY += 22;
		centerX = FixedMath.intToFixed(offsetX);
		centerY = FixedMath.intToFixed(offsetY);
	}

	/**
	 * Does one loading step per call and returns true only at step 4, after the page is loaded.
	 * The steps must run in order because loadSprites and onSetup rely on the earlier caching.
	 */
	public boolean loadStep() {
		switch (progress) {
		case 0:
			GameCanvas3.cacheMainTiles(3076);
			backgroundTile = GameCanvas3.getTiles(3076)[0];
			cols = ScreenUtil.tilesAcross(44);
			rows = ScreenUtil.tilesDown(44);
			progress++;
			break;
		case 1:
			loadSprites();
			progress++;
			break;
		case 2:
			GameCanvas3.rootState.loadMusic(39937);

			soundRelease = GameCanvas3.rootState.loadSound(39944);
			soundSwap = GameCanvas3.rootState.loadSound(39943);
			soundFreeze = GameCanvas3.rootState.loadSound(39945);
			soundJam = GameCanvas3.rootState.loadSound(39941);
			soundBoost = GameCanvas3.rootState.loadSound(39938);
			progress++;
			break;
		case 3:
			onSetup();
			progress++;
			break;
		case 4:
			super.view.loadPage(null);
			return true;
		}
		return false;
	}

	/**
	 * Hook run at loading step 3; it does nothing here.
	 */
	public void onSetup() {
	}

	public void loadSprites() {
		GameCanvas3.cacheMainTiles(3075);
		SpriteFrame[] sprites = GameCanvas3.getTiles(3075);
		playerSprite = sprites[0];
		normalSprite = sprites[6];
		alertSprite = sprites[13];
		dangerSprite = sprites[18];
		// These scales make a full timer draw a bar as wide as the sprite: shortDelay for piece
		// timers, powerDuration for powerTimer, which the pickups set to powerDuration.
		timerBarScale = FixedMath.fixedDivide(FixedMath.intToFixed(alertSprite.regionWidth), Steerer.shortDelay);
		cursorScale = FixedMath.fixedDivide(FixedMath.intToFixed(playerSprite.regionWidth), Steerer.shortDelay);
		powerBarScale = FixedMath.fixedDivide(FixedMath.intToFixed(playerSprite.regionWidth), Steerer.powerDuration);
	}

	/**
	 * Drops the sprite references after clearing the tile cache, so nothing keeps the released
	 * tiles reachable.
	 */
	public boolean unload() {
		GameCanvas3.rootState.stopAllSound();
		GameCanvas3.clearTileCache();
		playerSprite = null;
		backgroundTile = null;
		nodeSprite = null;
		normalSprite = null;
		alertSprite = null;
		dangerSprite = null;
		return true;
	}

	/**
	 * State 100 builds the first level and shows the start menu.
	 */
	public void onStart() {
	  super.onStart();
		changeState(100);
	}

	//------------------------------------------------------------------------------------------
	public void onStateChanged() {
		// 100 starts a game, 102 is play, 103 offers the next level, 104 is the pause before
		// nextCommand, 105 is loss, 106 is win and 107 offers a retry. Every dialog state suspends
		// the StateManager, and only 102 resumes it.
		switch (state) {

     case 100:
       initLevel();
       Menu menu = buildMenu();
       StateManager.instance.setMenu(menu);
       StateManager.instance.suspend();
       break;
		case 102:
			self.resetBlink(true);
			if (!GameCanvas3.rootState.isSoundPlaying()) GameCanvas3.rootState.startMusic();
         StateManager.instance.resume();
			break;
		case 103: {
			Menu menu3 = buildRestartAction();
			StateManager.instance.setMenu(menu3);
         StateManager.instance.suspend();
			break;
		}
		case 104:
			GameCanvas3.rootState.pauseMusic();
			// Reuses the round timer as a two-second delay; updateScreen in state 104 consumes it
			// and then switches to nextCommand.
			self.setTimeLeft(FixedMath.TWO);
			break;
		case 105: {
			setFinished(false);
			Menu menu2 = buildScoreDialog(false);
			StateManager.instance.setMenu(menu2);
         StateManager.instance.suspend();
			break;
		}
		case 106: {
			setFinished(true);
			Menu menu2b = buildScoreDialog(true);
			StateManager.instance.setMenu(menu2b);
         StateManager.instance.suspend();
			break;
		}
		case 107: {
			Menu menu3 = buildRetryAction();
			StateManager.instance.setMenu(menu3);
         StateManager.instance.suspend();
			break;
		}
		}
	}

	//------------------------------------------------------------------------------------------
	public void onExit() {
	}

	public void updateScreen() {
		super.updateScreen();

		// Old pickups are removed and new ones spawned before checkPickups, so expired pickups
		// cannot be collected. chooseNextCommand may switch to state 104, but the remaining calls
		// still run for this update.
		switch (state) {
		case 102:
			tickAll();
			chooseNextCommand();
			updatePickups();
			accumulateScore();
			updateBlink();
			checkPickups();
			updatePlayerInput();
			break;
		case 104:
			if (self.consumeTime(super.tick)) {
				changeState(nextCommand); // Go to the state defined in nextCommand.
			}
			break;
		}

		// Any of these three keys opens the pause menu, but only while no dialog has suspended the
		// StateManager.
		boolean triggerFound = (super.view.checkKeyPressed((byte) 29))
		    || (super.view.checkKeyPressed((byte) 4))
		    || (super.view.checkKeyPressed((byte) 15));
		if (triggerFound && (!StateManager.instance.isSuspended())) {
			showPauseMenu();
		}
	}

	/**
	 * 100 shows the level status, 101 starts play, 102 advances a level and 104 retries the saved
	 * level. Both 102 and 104 then show the status dialog. 103 comes from the status dialog on
	 * level 6 and shows a further dialog.
	 */
	public void onEvent(int id, Object o) {
		super.onEvent(id, o);
		switch (id) {
		case 100:
			Menu menu = buildStatusDialog();
			StateManager.instance.setMenu(menu);
			break;
		case 101:
			changeState(102);
			break;
		case 102:
			nextLevel();
			onEvent(100, null);
			break;
		case 103:
		{
			Menu menu3 = StateManager.instance.createDialog(this, 4, 101, null, 0, 0, null, 105, false, true);
			StateManager.instance.setMenu(menu3);
			break;
		}
		case 104:
			restoreSaved();
			onEvent(100, null);
			break;
		}
	}

	//------------------------------------------------------------------------------------------
	public void drawState(Graphics g) {
		super.drawState(g);

		// Before play starts, only the background is drawn. During and after play, the whole board
		// is drawn with the HUD on top.
		switch (state) {
		case 100:
		case 101:
			drawBoardBackground(g);
			break;
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
			drawBoardBackground(g);
			drawNodes(g);
			drawPickups(g);
			drawPieces(g);
			// This sheet sprite is painted after the pieces, at the board center.
			GameCanvas3.getSprite(bgImageId).paint(g, offsetX, offsetY, 0);
			drawEnemyBars(g);
			drawPowerBar(g);
			drawBonusText(g);
			drawHud(g);
			break;
		}

		drawHint(g, false);

	}

	/**
	 * Fills the screen with a solid color, then covers it with a cols by rows grid of background
	 * tiles and paints the board sprite at the center.
	 */
	public void drawBoardBackground(Graphics g) {
		g.setColor(12544276);
		g.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
		short iw = backgroundTile.regionWidth;
		short ih = backgroundTile.regionHeight;
		int x = 0;
		int y = 0;
		// The outer loop steps x across the screen and the inner loop fills each column from top
		// to bottom.
		for (int c = 0; c < cols; c++) {
			for (int r = 0; r < rows; r++) {
				backgroundTile.paint(g, x, y, 0);
				y += ih;
			}
			x += iw;
			y = 0;
		}
		GameCanvas3.getSprite(tileImageId).paint(g, offsetX, offsetY, 0);
	}

	private void drawNodes(Graphics g) {
		int fx, fy;

		for (int i = 0; i < segments.length; i++) {
			Junction node = segments[i];
			fx = FixedMath.fixedToInt(node.offsetX) + offsetX;
			fy = FixedMath.fixedToInt(node.offsetY) + offsetY;
			// Below level 6 the node sprites cycle through ids 15 to 18 by node index; from level
			// 6 every node uses id 18.
			if (currentLevel < 6) {
				nodeImageId = new PixelBuffer(3076, 15 + i % 4);
			}
			else {
				nodeImageId = new PixelBuffer(3076, 18);
			}
			nodeSprite = GameCanvas3.getSprite(nodeImageId);
			// Draw node.
			nodeSprite.paint(g, fx, fy, 0);
		}
	}

	public void drawPieces(Graphics g) {
		// Draw all enemies and the player.
		for (int i = 0; i < enemies.length; i++) {
			Steerer enemy = enemies[i];
			// getX and getY are used as pixel offsets from the board center here.
			int fx = enemy.getX() + offsetX;
			int fy = enemy.getY() + offsetY;
			SpriteFrame img;
			// Pick image based on piece type.
			switch (enemy.id) {
			case 0:
				img = normalSprite;
				break;
			case 1:
				img = alertSprite;
				break;
			case 2:
				img = dangerSprite;
				break;
			default:
				img = normalSprite;
				break;
			}
			img.paint(g, fx, fy, 0);
		}
		// Draw player cursor.
		int fx = player.getX() + offsetX;
		int fy = player.getY() + offsetY;
		playerSprite.paint(g, fx, fy, 0);

	}

	public void drawPickups(Graphics g) {
		// Draw active pickups.
		for (int i = 0; i < pickups.length; i++) {
			Projectile pickup = pickups[i];
			if (pickup == null) continue;
			if (pickup.isExpired()) continue;
			pickup.draw(g, super.view);
		}

	}

	// Counts down the bonus timer and toggles the blink state of the bonus text.
	private void updateBlink() {
		// Runs only while bonusTimer is positive, flipping blink every quarter unit of fixed-point
		// time.
		if (bonusTimer > 0) {
			bonusTimer -= super.tick;
			bonusBlinkTimer -= super.tick;
			if (bonusBlinkTimer <= 0) {
				blink = !blink;
				bonusBlinkTimer = FixedMath.QUARTER;
			}
		}
	}

	// Draws the "+bonus" text above the player when a bonus was collected.
	public void drawBonusText(Graphics g) {

		if (bonusTimer > 0) {
			if (blink) {
				int x = player.getX() + offsetX;
				// Places the text above the player, one sprite height plus 2 pixels up.
				int y = player.getY() + offsetY - playerSprite.regionHeight - 2;
				super.view.drawText(g, "+" + FixedMath.fixedToInt(BONUS_SCORE), x, y,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	// Draws the remaining time of the reverse/freeze effect at the player.
	public void drawPowerBar(Graphics g) {

		if (powerTimer > 0) {
			// The bar starts half a normal-sprite width left of the player and 2 pixels above its
			// top edge.
			int x = player.getX() + offsetX - (normalSprite.regionWidth >> 1);
			int y = player.getY() + offsetY - (normalSprite.regionHeight >> 1) - 2;
			// With powerTimer at powerDuration, the bar is as wide as the player sprite, and it
			// shrinks as the timer drops.
			int w = FixedMath.fixedToInt(FixedMath.fixedMultiply(powerTimer, powerBarScale));
			g.setColor(50, 50, 255);
			g.drawLine(x, y + 1, x + w, y + 1);
			g.setColor(0);
			g.drawRect(x, y, w, 2);
		}
	}

	// Draws the timer bar of every piece in mode 0, the player included (green when high, red when low).
	public void drawEnemyBars(Graphics g) {

		// Runs one extra iteration so that the last index draws the player's bar.
		for (int i = 0; i < enemies.length + 1; i++) {
			Steerer enemy;
			if (i == enemies.length) {
				enemy = player;
			}
			else {
				enemy = enemies[i];
			}
			if (enemy.getMode() != 0) continue;

			int x = enemy.getX() + offsetX - (normalSprite.regionWidth >> 1);
			int y = enemy.getY() + offsetY - (normalSprite.regionHeight >> 1);
			int w = FixedMath.fixedToInt(FixedMath.fixedMultiply(enemy.timer, timerBarScale));
			int d = FixedMath.fixedToInt(FixedMath.fixedMultiply(enemy.timer, colorScale));
			if (d < 0) {
				d = 0;
			}
			else if (d > 255) {
				d = 255;
			}
			// Above half of shortDelay, d is clamped to 255, so the bar is pure green. Below half
			// it goes from yellow at half to red at zero.
			if (enemy.timer > (Steerer.shortDelay >> 1)) {
				g.setColor(255 - d, 255, 0);
			}
			else {
				g.setColor(255, d, 0);
			}
			g.drawLine(x, y + 1, x + w, y + 1);
			g.setColor(0);
			g.drawRect(x, y, w, 2);
		}
	}

	//------------------------------------------------------------------------------------------
	//	** Draw the heads-up display bar
	//------------------------------------------------------------------------------------------
	private void drawHud(Graphics g) {
		if (!(state == 104)) {
			drawScore(g, getScore());
			drawLives(g, lives, 3);
			// On a 240-pixel-wide screen this gives 240 - 60 + 7 - 1 = 186.
			int hudDx = (ScreenUtil.screenWidth - (ScreenUtil.screenWidth >> 2)) + (ScreenUtil.screenWidth >> 5) - 1;
			self.drawTimer(g, super.view, hudDx, ScreenUtil.screenHeight >> 3);
		}
	}

	private void updatePlayerInput() {

		// Keys 2 and 20
		boolean cw = GameCanvas2.instance.checkKeyPressed((byte) 2)
		    | GameCanvas2.instance.checkKeyPressed((byte) 20);
		// Keys 5 and 22
		boolean ccw = GameCanvas2.instance.checkKeyPressed((byte) 5)
		    | GameCanvas2.instance.checkKeyPressed((byte) 22);
		// If both directions are pressed in mode 0 or mode 3, counter-clockwise wins. In mode 4,
		// cw flips a toggled player and ccw flips an untoggled one.
		switch (player.getMode()) {
		case 0:
			if (ccw) {
				player.setToggled(true);
			}
			else if (cw) {
				player.setToggled(false);
			}
			break;
		case 3:
			if (ccw) {
				player.toggleAndApply(true);
			}
			else if (cw) {
				player.toggleAndApply(false);
			}
			break;
		case 4:
			// Toggle when the pressed key matches the current toggle state.
			if ((cw && player.isToggled()) || (ccw && (!player.isToggled()))) {
				player.toggle();
			}
			break;
		}
	}

	/**
	 * The player moves before the enemies, and the pieces are re-sorted afterwards so allPieces
	 * follows their new Y positions.
	 */
	public void tickAll() {
		// Advance all entity movement.
		player.onTick(lastTransition, super.tick);
		for (int i = 0; i < enemies.length; i++)
			enemies[i].onTick(lastTransition, super.tick);

		// Keep the pieces sorted by Y.
		sortByY(allPieces);

		// Effects are cleared once powerTimer drops to 0 or below; setupLevel starts it at -666 so
		// nothing counts down until a pickup sets it.
		if (powerTimer > 0) {
			powerTimer -= super.tick;
			if (powerTimer <= 0) {
				speedBoost = false;
				pushIn = false;
			}
		}
	}

	/**
	 * Insertion sort by ascending Y. It is stable, and it is cheap when the order barely changes
	 * between updates.
	 */
	private static void sortByY(Steerer[] arr) {
		for (int i = 1; i < arr.length; i++) {
			Steerer piece = arr[i];
			int y = piece.getY();
			int j = i - 1;
			while (j >= 0 && arr[j].getY() > y) {
				arr[j + 1] = arr[j];
				j--;
			}
			arr[j + 1] = piece;
		}
	}

	/**
	 * When the round timer runs out, a player outside mode 0 loses a life and goes to retry (107),
	 * or to loss (105) once no lives remain. Otherwise, more than one enemy means a next level
	 * (103), and one or none means the game is won (106).
	 */
	private void chooseNextCommand() {
		if (self.consumeTime(super.tick)) {
			if (player.getMode() != 0) {
				lives--;
				if (lives > 0) {
					nextCommand = 107;
				}
				else {
					nextCommand = 105;
				}
				changeState(104);
			}
			else if (enemies.length > 1) {
				nextCommand = 103;
				changeState(104);
			}
			else {
				nextCommand = 106;
				changeState(104);
			}
		}
	}

  private void accumulateScore() {
    if (player.getMode() != 0) return;
    score += FixedMath.fixedMultiply(super.tick, scoreRate);
  }

	private void checkPickups() {
		for (int i = 0; i < pickups.length; ++i) {
			Projectile pickup = pickups[i];
			if (pickup == null) continue;
			if (pickup.isExpired()) continue;
			// Collision uses the fixed-point posX and posY, unlike the draw code, which uses getX
			// and getY.
			if (pickup.collidesWith(playerSprite, player.posX, player.posY)) {
				applyPickup(pickup.id);
			}
		}
	}

	private int getScore() {
		return (int) (score >> 16);
	}

	private void applyPickup(int kind) {
		// Every pickup is worth 250 points before its kind-specific effect.
		score += FixedMath.intToFixed(250);
		switch (kind) {
		case 0: { // Speed: while speedBoost is set, Steerer triples the player's step between chairs
			pushIn = false;
			speedBoost = true;
			// speedBoost and pushIn exclude each other: each pickup clears the other flag.
			powerTimer = Steerer.powerDuration;
			GameCanvas3.rootState.playEffect(soundFreeze);
			break;
		}
		case 1: { // Randomly toggle all pieces
			for (int i = 0; i < allPieces.length; ++i) {
				Steerer piece = allPieces[i];
				// Each piece gets its own random direction; pieces not in mode 0 or 3 are left
				// unchanged.
				boolean flag = GameView.nextRandom() % 2 == 0;
				if (piece.getMode() == 0) {
					piece.setToggled(flag);
				}
				else if (piece.getMode() == 3) {
					piece.toggleAndApply(flag);
				}
			}
			GameCanvas3.rootState.playEffect(soundSwap);
			break;
		}
		case 2: { // Bonus score
			score += BONUS_SCORE;
			bonusTimer = Steerer.bonusDuration;
			bonusBlinkTimer = FixedMath.QUARTER;
			GameCanvas3.rootState.playEffect(soundBoost);
			break;
		}
		case 3: { // Extra time
			self.addTime(Projectile.EXTRA_TIME);
			GameCanvas3.rootState.playEffect(soundRelease);
			break;
		}
		case 4: { // Push in: while pushIn is set, Junction lets the player take an occupied chair once
			speedBoost = false;
			pushIn = true;
			powerTimer = Steerer.powerDuration;
			GameCanvas3.rootState.playEffect(soundJam);
			break;
		}
		}
	}

	private void updatePickups() {
		for (int i = 0; i < pickups.length; ++i) {
			if (pickups[i] != null) {
				if (pickups[i].isExpired()) {
					pickups[i] = null;
				}
				else {
					pickups[i].onTick(lastTransition, super.tick);
				}
			}
		}

		// Each pickup ticks before any new spawn, so a pickup spawned in this update first moves
		// on the next update.
		spawnTimer -= lastTransition;
		if (spawnTimer <= 0) {
			// slot falls in 0..5 for six pickups and kind in 0..4, matching the cases in
			// applyPickup. life falls in 6000..8999. The third argument is slot * 60, so the six
			// slots give 0 through 300.
			int slot = Math.abs(GameView.nextRandom()) % pickups.length;
			int kind = Math.abs(GameView.nextRandom()) % 5;
			int life = Math.abs(GameView.nextRandom()) % 3000 + 6000;
			Projectile pickup = new Projectile(kind, life, FixedMath.intToFixed(slot * 60), scaledRadius + Junction.stepLong);
			// A new pickup replaces whatever already occupies its slot.
			pickups[slot] = pickup;
			resetSpawnTimer();
		}
	}

	/**
	 * Starts level 1 with 3 lives, all six nodes active and 29 rounds. There are 6 + playerIndex
	 * enemy kinds, cycling 0, 1, 2.
	 */
	public void initLevel() {
		lives = 3;
		currentLevel = 1;
		score = 0L;
		boolean[] activeNodes = { true, true, true, true, true, true };
		int[] slotTypes = new int[6 + playerIndex];
		for (int i = 0; i < slotTypes.length; ++i) {
			slotTypes[i] = 0 + (i % 3);
		}
		baseRounds = 29;
		setupLevel(activeNodes, slotTypes, baseRounds);
	}

	private void resetSpawnTimer() {
		spawnTimer = (Math.abs(GameView.nextRandom()) % 2000) + 2000;
	}

	/**
	 * Passes the saved arrays themselves, so setupLevel skips copying them.
	 */
	public void restoreSaved() {
		// Restores the score from level setup, so points earned in the failed attempt are lost;
		// currentLevel and lives stay as they are.
		score = savedScore;
		setupLevel(savedActive, savedKinds, savedRounds);
	}

	/**
	 * Removes one random enemy, and on level 6 keeps only one, forced to kind 0. It then
	 * deactivates random nodes until 6 + playerIndex minus the enemy count are gone. With
	 * playerIndex 1, level 2 keeps 6 enemies and removes 1 node.
	 */
	public void nextLevel() {
		currentLevel++;

		Vector enemyList = new Vector(6);
		for (int i = 0; i < enemies.length; i++) {
			enemyList.addElement(enemies[i]);
		}

		// Remove a random enemy.
		enemyList.removeElementAt(Math.abs(GameView.nextRandom()) % enemyList.size());

		// On level 6 only one enemy is kept, with id 0.
		if (currentLevel == 6) {
			while (enemyList.size() > 1) {
				enemyList.removeElementAt(Math.abs(GameView.nextRandom()) % enemyList.size());
			}
			((Steerer) enemyList.elementAt(0)).id = 0;
		}

		// Pick which node slots to keep active this level.
		Vector activeSlots = new Vector();
		for (int i = 0; i < 6; i++) {
			activeSlots.addElement(new Integer(i));
		}
		// Remove random node slots; on level 6 playerIndex fewer are removed.
		int nodesToRemove = 6 + playerIndex - enemyList.size();
		if (currentLevel == 6) {
			nodesToRemove -= playerIndex;
		}
		for (int i = 0; i < nodesToRemove; i++) {
			activeSlots.removeElementAt(Math.abs(GameView.nextRandom()) % activeSlots.size());
		}

		int[] kinds = new int[enemyList.size()];
		for (int i = 0; i < enemyList.size(); i++) {
			kinds[i] = ((Steerer) enemyList.elementAt(i)).id;
		}

		boolean[] activeNodes = { false, false, false, false, false, false };
		for (int i = 0; i < activeSlots.size(); i++) {
			activeNodes[((Integer) activeSlots.elementAt(i)).intValue()] = true;
		}

		// baseRounds itself is never lowered, so every level after the first gets 26 rounds.
		setupLevel(activeNodes, kinds, baseRounds - 3);
	}

	/**
	 * Saves copies of the inputs and the current score, clears effects and pickups, and sets the
	 * round time. It then builds the ring of Junction nodes, places the player on the first node
	 * and the enemies on the others, and sorts all pieces by Y.
	 */
	public void setupLevel(boolean[] activeNodes, int[] kinds, int rounds) {
		if (activeNodes != savedActive) {
			savedActive = new boolean[activeNodes.length];
			System.arraycopy(activeNodes, 0, savedActive, 0, activeNodes.length);
		}
		if (kinds != savedKinds) {
			savedKinds = new int[kinds.length];
			System.arraycopy(kinds, 0, savedKinds, 0, kinds.length);
		}
		savedRounds = rounds;
		savedScore = score;
		pickups = new Projectile[6];
		powerTimer = -666;
		speedBoost = false;
		pushIn = false;
		resetSpawnTimer();
		totalRounds = rounds;
		self.setTimeLeft(FixedMath.intToFixed(rounds));
		int count = 0;
		for (int i = 0; i < activeNodes.length; i++) {
			if (activeNodes[i]) {
				count++;
			}
		}
		// The segment count follows kinds.length - playerIndex rather than the number of active
		// flags, and it is forced to 1 on level 6.
		if (count != kinds.length - playerIndex) {
			count = kinds.length - playerIndex;
		}
		if (currentLevel == 6) {
			count = 1;
		}
		int index = 0;
		segments = new Junction[count];
		for (int i = 0; i < activeNodes.length; i++) {
			if (activeNodes[i]) {
				segments[index] = new Junction(i, scaledRadius);
				++index;
			}
		}

		// Link each node to its next/previous neighbors (circular).
		for (int i = 0; i < segments.length; i++) {
			int ni = i + 1;
			int pi = i - 1;
			if (ni >= segments.length) ni = 0;
			if (pi < 0) pi = segments.length - 1;
			segments[i].prev = segments[pi];
			segments[i].next = segments[ni];
		}

		enemies = new Steerer[kinds.length];
		// The player is created with kind 666 and starts on segment 0.
		player = new DirectionalSprite(666);
		player.enabled = false;
		player.attach(segments[0]);
		player.setAngle(segments[0].baseX);
		segments[0].enqueue(player, true, false);
		player.setMode(0);

		int ei = 0;
		// Place one enemy on each segment after the first.
		for (int i = 1; i < segments.length; i++) {
			Steerer enemy = new DirectionalSprite(kinds[ei]);
			enemies[ei] = enemy;
			enemy.attach(segments[i]);
			enemy.setAngle(segments[i].baseX);
			segments[i].enqueue(enemy, true, false);
			enemy.setMode(0);
			++ei;
			// Each starting timer is a random fixed-point value from THREE up to, but not
			// including, THREE + shortDelay - TWO.
			enemy.timer = (Math.abs(GameView.nextRandom()) % (Steerer.shortDelay - FixedMath.TWO)) + FixedMath.THREE;
		}

		int ti = 0;
		// Spread the remaining enemies over the segments in turn.
		for (int i = ei; i < kinds.length; i++) {
			Steerer enemy = new DirectionalSprite(kinds[i]);
			enemies[i] = enemy;
			ti = ti % segments.length;
			enemy.attach(segments[ti]);
			enemy.setAngle(segments[ti].baseX);
			segments[ti].enqueue(enemy, true, false);
			++ti;
			enemy.timer = (Math.abs(GameView.nextRandom()) % (Steerer.shortDelay - FixedMath.TWO)) + FixedMath.THREE;
		}
		allPieces = new Steerer[enemies.length + 1];
		for (int i = 0; i < enemies.length; ++i) {
			allPieces[i] = enemies[i];
		}
		allPieces[enemies.length] = player;
		sortByY(allPieces);
	}

	/**
	 * Its right key sends event 100, which shows the level status dialog.
	 */
	private Menu buildMenu() {
    TextBox button = StateManager.instance.buildButton(99);

		Menu menu = new Menu(this);//create menu with this screen instance
		menu.setIds(4, 0);
		menu.setRightKey(100, null);

		menu.addItem(button);
		menu.addChild(button);//add button
		return menu;
	}

	/**
	 * Lists the level, the number of pieces including the player, the number of nodes and the
	 * round count. The right key starts play with 101, or sends 103 on level 6.
	 */
	private Menu buildStatusDialog() {
    TextBox panel = StateManager.instance.buildFooterBar(true, false);
		StringBuffer buffer = new StringBuffer(30);
		buffer.append(super.view.getString(100));
		buffer.append(" ");
		buffer.append(currentLevel);
		panel.add(TextBox.ofText(buffer.toString()));
		panel.add(TextBox.createLine());
		StringBuffer buffer2 = new StringBuffer(30);
		buffer2.append(super.view.getString(101));
		buffer2.append(": ");
		buffer2.append(enemies.length + 1);
		StringBuffer buffer3 = new StringBuffer(30);
		buffer3.append(super.view.getString(102));
		buffer3.append(": ");
		buffer3.append(segments.length);
		StringBuffer buffer4 = new StringBuffer(30);
		buffer4.append(super.view.getString(14));
		buffer4.append(": ");
		buffer4.append(totalRounds);
		panel.add(TextBox.ofText(buffer2.toString()));
		panel.add(TextBox.ofText(buffer3.toString()));
		panel.add(TextBox.ofText(buffer4.toString()));
		panel.setPadding(11);
		panel.fitHeight();

		Menu menu = new Menu(this);//create menu with this screen instance
		menu.setIds(4, 0);
		if (currentLevel < 6) {
			menu.setRightKey(101, null);
		}
		else {
			menu.setRightKey(103, null);
		}
		menu.addItem(panel);
		return menu;
	}

	private Menu buildRestartAction() {
		return StateManager.instance.createDialog(this, 4, 102, null, 0, 0, null, 103, false, true);
	}

	private Menu buildRetryAction() {
		return StateManager.instance.createDialog(this, 4, 104, null, 0, 0, null, 104, false, true);
	}

	/**
	 * Resource 59 marks a win and 58 a loss. The right key sends event 50 with the integer score.
	 */
	private Menu buildScoreDialog(boolean won) {
    TextBox panel = StateManager.instance.buildFooterBar(true, false);
		panel.add(TextBox.ofResource(57));
		panel.add(TextBox.createLine());
		panel.add(TextBox.ofResource(won ? 59 : 58));
		StringBuffer buffer = new StringBuffer(30);
		buffer.append(super.view.getString(51));
		buffer.append(": ");
		buffer.append(getScore());
		panel.add(TextBox.ofText(buffer.toString()));
		panel.setPadding(11);
		panel.fitHeight();

		Menu menu = new Menu(this);//create menu with this screen instance
		menu.setIds(4, 0);
		menu.setRightKey(50, new Integer(getScore()));
		menu.addItem(panel);
		return menu;
	}

}
