/*
 * Runs one play level: staged loading, a random tile map, a ring of falling spawned sprites and a
 * player clip chosen from mode and steering. loadStep advances one stage per call and returns true
 * once the page is loaded. onStart then builds the map and resets spawning. Each frame
 * updateScreen steps clips and spawns for the current state, and the draw methods render tiles,
 * cursor, spawns and the player. setCamMode and steer set the shifted and moved flags and their
 * previous values, and both the updater and drawOverlay read them to choose the same transition
 * clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameLevel extends PlayScreen {

	public AnimSet grid;

	public int idleAnim;
	public int walkAnim;
	public int standAnim;
	public int dieAnim;
	public int jumpLeftAnim;
	public int jumpRightAnim;
	public int crouchLeftAnim;
	public int crouchRightAnim;
	public int attackAnim;
	public int guardAnim;
	public int menuAnim;
	public int sideAnim;
	public int actionAnim;
	public int hitAnim;
	public int fallAnim;
	public int slideAnim;
	public int climbAnim;
	/**
	 * Set by setCamMode when the mode changes and cleared when the transition clip ends; never
	 * true together with moved after either setter runs.
	 */
	public boolean shifted;
	public int leftAltAnim;
	public int rightAltAnim;
	public int sideAltAnim;
	public int turnAnim;
	public int rollAnim;
	public int wallAnim;
	public int ledgeAnim;
	public int hangAnim;
	public int pushAnim;
	public int pullAnim;
	public int swimAnim;
	public int diveAnim;
	/**
	 * Set by steer when steerState changes and cleared when its clip finishes; it takes priority
	 * over shifted when a clip is chosen.
	 */
	public boolean moved;
	public int cursorAnim;
	public int cursorSprite;

	/**
	 * Indexed [row][column]; values 0 to 4 select an entry in the five-element left, right and
	 * center tile arrays.
	 */
	public byte[][] tileMap;
	public int tileScaleX;
	public int tileScaleY;
	public int mapWidth;
	public int mapRows;
	public int lastColumn;
	public int midRow;
	public PixelBuffer[] leftTiles;
	public PixelBuffer[] rightTiles;
	public PixelBuffer[] centerTiles;

	/**
	 * Ring of ten animation slots: spawnStart is the oldest, spawnCount how many have been used,
	 * at most ten.
	 */
	public int[] spawnSlots;
	public int spawnStart;
	public int spawnCount;
	public int spawnTimer;
	/**
	 * Read once when the object is built, so a later change to unitHeight does not change the fall
	 * speed.
	 */
	public int speedScale = ScreenUtil.unitHeight;

	public GameLevel(GameView view) {
		super(view);
		progressMax = 5;
	}

	/**
	 * Each case moves progress forward and returns false, so every call does one stage. Case 6
	 * does not advance and returns true. Progress values below 4 go to the base class.
	 */
	public boolean loadStep() {
		switch (progress) {
		case 4:
			loadCursorAnims();
			loadAnims();

			progress++;
			return false;

		case 5:
			// Tiles for 1031 are cached and animation 1027 preloaded before buildBoard, which
			// reads frames and adds sprites from both.
			GameCanvas3.cacheMainTiles(1031);

			view.preloadAnimation(1027);
			buildBoard();
			progress++;
			return false;

		case 6:
			view.loadPage(null);
			return true;
		}

		return super.loadStep();
	}

	public void onStart() {
		super.onStart();
		initMap();
		resetSpawn();
	}

	/**
	 * Builds the intro layer set: three still pieces on layer 0, one actor clip on layer 1 and two
	 * input frames on layer 2. setMessages pairs each of the six keys with a duration; the
	 * largest, 15000, is below the 19000 elapsed limit that onLoaded checks.
	 */
	private void buildBoard() {
		grid = new AnimSet(10, 3);

		int offsetX = ScreenUtil.toScaledX(10);
		grid.moveCamera(offsetX, 0);

		int headerId = 0x3D;
		int bodyId = 0x3E;
		int tailId = 0x3F;
		int actorId = 0x21;
		int startInputId = 0x5A;
		int stopInputId = 0x5B;

		int[] keys = { 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A };
		int[] durations = { 3000, 5500, 10000, 10800, 14000, 15000 };
		grid.setMessages(keys, durations);

		SpriteFrame hdr = GameCanvas3.getSpriteFrame(1031, 0);
		SpriteFrame body = GameCanvas3.getSpriteFrame(1031, 1);

		// the three pieces are laid out side by side, centered vertically
		int pieceX = 0;
		// Centers the pieces vertically: free height halved by the shift. For example, a
		// unitHeight equal to intToFixed(240) and a header height of 40 gives intToFixed(100).
		int pieceY = ScreenUtil.unitHeight - FixedMath.intToFixed(hdr.regionHeight);
		pieceY = pieceY >> 1;

		PixelBuffer tile = new PixelBuffer(1031, 0);
		Sprite hdrSprite = new Sprite(tile);
		hdrSprite.setPosition(pieceX, pieceY);
		hdrSprite.setEnabled(false);
		// Each piece starts where the previous one ends, so the three sit edge to edge.
		pieceX += FixedMath.intToFixed(hdr.regionWidth);

		tile = new PixelBuffer(1031, 1);
		Sprite bodySprite = new Sprite(tile);
		bodySprite.setPosition(pieceX, pieceY);
		bodySprite.setEnabled(false);
		pieceX += FixedMath.intToFixed(body.regionWidth);

		tile = new PixelBuffer(1031, 2);
		Sprite tailSprite = new Sprite(tile);
		tailSprite.setPosition(pieceX, pieceY);
		tailSprite.setEnabled(false);

		int slot = GameCanvas3.dataState.addSpriteById(1031, 1027, 0);
		Sprite act = new Sprite(slot);
		// The actor starts at scaled x -30 (320 - 350) and y 136 (240 - 104), with a separate
		// offset of scaled 20 on x.
		offsetX = ScreenUtil.toScaledX(320 - 350);
		int offsetY = ScreenUtil.toScaledY(240 - 104);
		int moveX = ScreenUtil.toScaledX(20);
		act.setPosition(offsetX, offsetY);
		act.setOffset(moveX, 0);
		act.zOrder = 1;

		Hitbox hitStart = new Hitbox(200);
		hitStart.add(1, null);
		Frame input = new Frame(10, 70);
		int eventX = ScreenUtil.toScaledX(305);
		int eventY = ScreenUtil.toScaledY(100);
		input.addElement(hitStart);
		input.setPosition(eventX, eventY);

		slot = GameCanvas3.dataState.addSpriteById(1031, 1027, 1);
		Hitbox hitStop = new Hitbox(200);
		hitStop.add(0x21, new Integer(slot));
		Frame input2 = new Frame(10, 70);
		input2.addElement(hitStop);
		input2.setPosition(ScreenUtil.toScaledX(326), ScreenUtil.toScaledY(100));

		grid.addSpriteToLayer(headerId, hdrSprite, 0);
		grid.addSpriteToLayer(bodyId, bodySprite, 0);
		grid.addSpriteToLayer(tailId, tailSprite, 0);
		grid.addSpriteToLayer(actorId, act, 1);
		grid.addSpriteToLayer(startInputId, input, 2);
		grid.addSpriteToLayer(stopInputId, input2, 2);
	}

	/**
	 * Adds 40 sprites: 29 actor clips from animation 1024, one cursor clip and ten spawn clips
	 * from 1025. The four player frames come from 1028; the last two entries use the same frame
	 * index.
	 */
	public void loadAnims() {
		GameCanvas2.instance.allocateAnimSlots(40);
		int actor = 0;

		SpriteFrame[] tiles = new SpriteFrame[4];
		tiles[0] = GameCanvas3.getSpriteFrame(1028, 0);
		tiles[1] = GameCanvas3.getSpriteFrame(1028, 2);
		tiles[2] = GameCanvas3.getSpriteFrame(1028, 4);
		tiles[3] = GameCanvas3.getSpriteFrame(1028, 4);
		playerSprites = tiles;

		view.preloadAnimation(1025);
		view.preloadAnimation(1024);

		actor = 1028;
		idleAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 1);
		standAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 3);
		walkAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 2);
		dieAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 29);
		jumpLeftAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 13);
		jumpRightAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 14);
		crouchLeftAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 11);
		crouchRightAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 12);
		attackAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 15);
		guardAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 16);
		menuAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 4);
		sideAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 6);
		actionAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 5);
		hitAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 7);
		fallAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 8);
		slideAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 9);
		climbAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 10);
		shifted = false;

		leftAltAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 17);
		rightAltAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 18);
		sideAltAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 20);
		turnAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 19);
		rollAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 21);
		wallAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 22);
		ledgeAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 24);
		hangAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 23);
		pushAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 25);
		pullAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 26);
		swimAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 28);
		diveAnim = GameCanvas3.dataState.addSpriteById(actor, 1024, 27);
		moved = false;

		actor = 1029;
		cursorAnim = GameCanvas3.dataState.addSpriteById(actor, 1025, 0);
		spawnSlots = new int[10];
		for (int i = 0; i < spawnSlots.length; i++) {
			spawnSlots[i] = GameCanvas3.dataState.addSpriteById(actor, 1025, 1);
		}
	}

	/**
	 * Each tile array uses the same order, so one tileMap value picks matching left, right and
	 * center art.
	 */
	public void loadCursorAnims() {
		view.preloadAnimation(1026);
		cursorSprite = GameCanvas3.dataState.addSpriteById(1030, 1026, 0);

		leftTiles = new PixelBuffer[5];
		leftTiles[0] = new PixelBuffer(1030, 17);
		leftTiles[1] = new PixelBuffer(1030, 18);
		leftTiles[2] = new PixelBuffer(1030, 19);
		leftTiles[3] = new PixelBuffer(1030, 23);
		leftTiles[4] = new PixelBuffer(1030, 20);

		rightTiles = new PixelBuffer[5];
		rightTiles[0] = new PixelBuffer(1030, 11);
		rightTiles[1] = new PixelBuffer(1030, 12);
		rightTiles[2] = new PixelBuffer(1030, 13);
		rightTiles[3] = new PixelBuffer(1030, 24);
		rightTiles[4] = new PixelBuffer(1030, 21);

		centerTiles = new PixelBuffer[5];
		centerTiles[0] = new PixelBuffer(1030, 14);
		centerTiles[1] = new PixelBuffer(1030, 15);
		centerTiles[2] = new PixelBuffer(1030, 16);
		centerTiles[3] = new PixelBuffer(1030, 25);
		centerTiles[4] = new PixelBuffer(1030, 22);
	}

	/**
	 * All data-state sprites and view animations are dropped, so the slot numbers kept in fields
	 * are stale until loading runs again.
	 */
	public boolean unload() {
		super.unload();
		GameCanvas3.dataState.clearAllSprites();
		view.resetAnimations();
		return true;
	}

	/**
	 * Entering 106 resets the menu, side and action clips. Entering 210 zeroes the timer that
	 * updateScreen adds to until it passes 300.
	 */
	public void onStateChanged() {
		super.onStateChanged();

		switch (state) {
		case 106:
			GameCanvas3.dataState.updateSprite(menuAnim);
			GameCanvas3.dataState.updateSprite(sideAnim);
			GameCanvas3.dataState.updateSprite(actionAnim);
			break;
		case 210: {
			stateTimer = 0;
			break;
		}
		}
	}

	/**
	 * State 109 appears in both switches: the first moves spawns and the second steps the action
	 * clip.
	 */
	public void updateScreen() {
		super.updateScreen();

		switch (state) {
		case 109:
			updateSpawns();
			break;
		case 105:
		case 103:
		case 106: {
			updateAnimByState();
			updateSpawns();
			Animation cursor = GameCanvas3.dataState.getSpriteSlot(cursorSprite);
			cursor.step(lastTransition);
			break;
		}
		}

		// This second switch runs after the first; each state calls updateSpawns once a frame.
		switch (state) {
		case 107: {
			Animation act = GameCanvas3.dataState.getSpriteSlot(menuAnim);
			// step returning false means the menu clip has finished, and the level moves to 210.
			if (!act.step(lastTransition))
				changeState(210);
			updateSpawns();
			break;
		}
		case 210: {
			stateTimer += lastTransition;
			if (stateTimer > 300) {
				changeState(211);
			}
			updateSpawns();
			break;
		}
		case 211: {
			Animation act = GameCanvas3.dataState.getSpriteSlot(sideAnim);
			if (!act.step(lastTransition)) {
				// advance returning false means the clip ended; hitFlag picks which state comes
				// next.
				if (hitFlag == 0)
					changeState(109);
				else
					changeState(114);
			}
			updateSpawns();
			break;
		}
		case 114: {
			Animation act = GameCanvas3.dataState.getSpriteSlot(actionAnim);
			// The action clip only plays while animState is 21 or 22; otherwise it is held at
			// state 0.
			if (animState == 21 || animState == 22) {
				act.step(lastTransition);
			} else
				act.setState(0);
			updateSpawns();
			break;
		}
		case 109: {
			Animation act = GameCanvas3.dataState.getSpriteSlot(actionAnim);
			act.step(lastTransition);
			break;
		}
		}
	}

	private int prevMode;
	private int prevScene;

	public void setCamMode(int delta) {
		// phase is saved before the base scroll so a phase change can be detected; prevMode is
		// then used to pick the transition clip.
		prevMode = mode;
		super.setCamMode(delta);

		if (prevMode != mode) {
			shifted = true;
			moved = false;
		}
	}

	/**
	 * The base steer may change steerState; prevScene keeps the old value, and updateAnimByState
	 * later uses it to pick a clip after leaving steering state 11.
	 */
	public void steer(int delta) {
		prevScene = steerState;
		super.steer(delta);

		if (prevScene != steerState) {
			moved = true;
			shifted = false;
		}
	}

	/**
	 * For example, viewHeight 320 and tileRows 6 give mapRows 86 and midRow 43. lastColumn is
	 * mapWidth - 4, so the drawTiles loop up to lastColumn + 2 plus the final column at lastColumn
	 * + 3 ends at the last map column.
	 */
	private void initMap() {
		int cellW = 1;
		int cellH = 1;
		tileScaleX = cellW;
		tileScaleY = cellH;

		mapWidth = tileCols;
		mapRows = viewHeight / 4 + tileRows;
		lastColumn = mapWidth - 4;
		midRow = mapRows / 2;

		tileMap = new byte[mapRows][mapWidth];
		for (int y = 0; y < mapRows; y++) {
			for (int x = 0; x < mapWidth; x++) {
				tileMap[y][x] = randomTile(y);
			}
		}
	}

	private void resetSpawn() {
		spawnStart = 0;
		spawnCount = 0;
		// The first spawn comes once 100 units of lastTransition have passed.
		spawnTimer = 100;
	}

	/**
	 * While the ring is not full, index reaches the next unused slot. Once spawnCount is 10,
	 * spawnCount % 10 is 0, so index equals spawnStart, the oldest sprite, which is then reused
	 * and spawnStart moves on.
	 */
	private void spawnEnemy() {
		int index = spawnStart + (spawnCount % spawnSlots.length);
		int slot = spawnSlots[index];
		Animation act = GameCanvas3.dataState.getSpriteSlot(slot);

		// The remainder keeps the sign of the random value, so the offset from the camera may fall
		// on either side.
		int span = GameView.nextRandom() % 3;

		act.offsetX = cameraTrack.posX + FixedMath.intToFixed(span);
		act.offsetY = cameraTrack.posY;
		// Restarts the reused clip so the new spawn does not carry on from an old frame.
		act.refresh();

		// fill the ring first, then recycle the oldest slot
		if (spawnCount < spawnSlots.length)
			spawnCount++;
		else
			spawnStart = (spawnStart + 1) % spawnSlots.length;
	}

	/**
	 * Rows above midRow get a random value 0 to 2. The middle row is always 3, and rows below it
	 * are always 4.
	 */
	private byte randomTile(int row) {
		byte pick;
		if (row < midRow) {
			pick = (byte) (Math.abs(GameView.nextRandom()) % 3);
		} else if (row == midRow) {
			pick = 3;
		} else {
			pick = 4;
		}
		return pick;
	}

	/**
	 * Leaves for state 102 when the intro has run past 19000 or key 8, 27 or 87 is pressed.
	 */
	public void onLoaded() {
		grid.update(lastTransition, tick);
		if (grid.getElapsed() > 19000 || view.checkKeyPressed((byte) 8) || view.checkKeyPressed((byte) 27) || view.checkKeyPressed((byte) 87)) {
			changeState(102);
		}
	}

	/**
	 * The cursor clip steps on every call. With a mode outside 0 to 3 the method returns before
	 * any actor clip is stepped. Example: mode 0 with shifted set and prevMode 1 plays climbAnim.
	 */
	private void updateAnimByState() {
		Animation cursor = GameCanvas3.dataState.getSpriteSlot(cursorAnim);
		cursor.step(lastTransition);

		int animSlot;
		switch (mode) {
		default:
			return;
		case 1: {
			if (moved)
				if (steerState == 12)
					animSlot = diveAnim;
				else if (steerState == 11)
					animSlot = pullAnim;
				else if (prevScene == 11)
					animSlot = pushAnim;
				else
					animSlot = swimAnim;
			else if (shifted && prevMode == 0)
				animSlot = slideAnim;
			else if (steerState == 11)
				animSlot = crouchLeftAnim;
			else if (steerState == 12)
				animSlot = crouchRightAnim;
			else
				animSlot = walkAnim;
			break;
		}
		case 0: {
			if (moved)
				if (steerState == 12)
					animSlot = turnAnim;
				else if (steerState == 11)
					animSlot = rightAltAnim;
				else if (prevScene == 11)
					animSlot = leftAltAnim;
				else
					animSlot = sideAltAnim;
			else if (shifted) {
				if (prevMode == 1)
					animSlot = climbAnim;
				else
					animSlot = fallAnim;
			} else if (steerState == 11)
				animSlot = jumpLeftAnim;
			else if (steerState == 12)
				animSlot = jumpRightAnim;
			else
				animSlot = idleAnim;
			break;
		}
		case 2: {
			if (moved)
				if (steerState == 12)
					animSlot = hangAnim;
				else if (steerState == 11)
					animSlot = wallAnim;
				else if (prevScene == 11)
					animSlot = rollAnim;
				else
					animSlot = ledgeAnim;
			else if (shifted && prevMode == 0)
				animSlot = hitAnim;
			else if (steerState == 11)
				animSlot = attackAnim;
			else if (steerState == 12)
				animSlot = guardAnim;
			else
				animSlot = standAnim;
			break;
		}
		case 3: {
			animSlot = dieAnim;
			break;
		}

		}

		Animation act = GameCanvas3.dataState.getSpriteSlot(animSlot);
		// In mode 3 the die clip plays once, then the mode becomes 2 and the clip is reset for the
		// next time.
		if (mode == 3) {
			if (!act.step(lastTransition)) {
				setCamMode(2);
				GameCanvas3.dataState.updateSprite(animSlot);
			}
		} else if (moved) {
			// The flag stays set while the transition clip is still running. When the clip ends,
			// the flag clears and the clip resets, so the next frame picks the steady clip for
			// steerState.
			moved = act.step(lastTransition);
			if (!moved)
				GameCanvas3.dataState.updateSprite(animSlot);
		} else if (shifted) {
			shifted = act.step(lastTransition);
			if (!shifted)
				GameCanvas3.dataState.updateSprite(animSlot);
		} else
			act.step(lastTransition);
	}

	/**
	 * Only one spawn per call. The timer keeps its overshoot: -20 becomes 80, so the gap between
	 * spawns averages 100.
	 */
	private void updateSpawns() {
		spawnTimer -= lastTransition;
		if (spawnTimer <= 0) {
			spawnEnemy();
			spawnTimer += 100;
		}

		int spawnSpeed = FixedMath.fixedRatio(1, 10, speedScale);
		int step = FixedMath.fixedMultiply(tick, spawnSpeed);

		// Starts at the oldest slot and wraps, so all ten slots are stepped and moved each frame,
		// including slots not spawned yet.
		int index = spawnStart;
		for (int i = 0; i < spawnSlots.length; i++) {
			int slot = spawnSlots[index];
			Animation act = GameCanvas3.dataState.getSpriteSlot(slot);
			act.step(lastTransition);
			// Enemies fall by tick times one tenth of speedScale, in fixed point.
			act.offsetY += step;

			index++;
			index %= spawnSlots.length;
		}
	}

	public void drawBackground2(Graphics g) {
		grid.render(g, view);
	}

	/**
	 * For state 106, the choice copies updateAnimByState so the clip drawn is the one being
	 * stepped. Other states draw a fixed clip, and any state not listed draws idleAnim. Only state
	 * 114 draws with animFrame; the others draw frame 0.
	 */
	public void drawOverlay(Graphics g) {
		int offsetX = playerTrack.posX;
		int offsetY = playerTrack.posY - viewTrack.posY;

		Animation act = GameCanvas3.dataState.getSpriteSlot(idleAnim);

		switch (state) {
		case 106:
			switch (mode) {
			default:
				// Same early exit as updateAnimByState: nothing is drawn for an unknown mode.
				return;
			case 1: {
				if (moved)
					if (steerState == 12)
						act = GameCanvas3.dataState.getSpriteSlot(diveAnim);
					else if (steerState == 11)
						act = GameCanvas3.dataState.getSpriteSlot(pullAnim);
					else if (prevScene == 11)
						act = GameCanvas3.dataState.getSpriteSlot(pushAnim);
					else
						act = GameCanvas3.dataState.getSpriteSlot(swimAnim);
				else if (shifted && prevMode == 0)
					act = GameCanvas3.dataState.getSpriteSlot(slideAnim);
				else if (steerState == 11)
					act = GameCanvas3.dataState.getSpriteSlot(crouchLeftAnim);
				else if (steerState == 12)
					act = GameCanvas3.dataState.getSpriteSlot(crouchRightAnim);
				else
					act = GameCanvas3.dataState.getSpriteSlot(walkAnim);
				break;
			}
			case 0: {
				if (moved)
					if (steerState == 12)
						act = GameCanvas3.dataState.getSpriteSlot(turnAnim);
					else if (steerState == 11)
						act = GameCanvas3.dataState.getSpriteSlot(rightAltAnim);
					else if (prevScene == 11)
						act = GameCanvas3.dataState.getSpriteSlot(leftAltAnim);
					else {
						act = GameCanvas3.dataState.getSpriteSlot(sideAltAnim);
					}
				else if (shifted) {
					// When shifted is true but prevMode is neither 1 nor 2, the idle clip fetched
					// above is drawn; updateAnimByState uses fallAnim in that case.
					if (prevMode == 1)
						act = GameCanvas3.dataState.getSpriteSlot(climbAnim);
					else if (prevMode == 2)
						act = GameCanvas3.dataState.getSpriteSlot(fallAnim);
				} else if (steerState == 11)
					act = GameCanvas3.dataState.getSpriteSlot(jumpLeftAnim);
				else if (steerState == 12)
					act = GameCanvas3.dataState.getSpriteSlot(jumpRightAnim);
				else
					act = GameCanvas3.dataState.getSpriteSlot(idleAnim);
				break;
			}
			case 2: {
				if (moved)
					if (steerState == 12)
						act = GameCanvas3.dataState.getSpriteSlot(hangAnim);
					else if (steerState == 11)
						act = GameCanvas3.dataState.getSpriteSlot(wallAnim);
					else if (prevScene == 11)
						act = GameCanvas3.dataState.getSpriteSlot(rollAnim);
					else
						act = GameCanvas3.dataState.getSpriteSlot(ledgeAnim);
				else if (shifted && prevMode == 0)
					act = GameCanvas3.dataState.getSpriteSlot(hitAnim);
				else if (steerState == 11)
					act = GameCanvas3.dataState.getSpriteSlot(attackAnim);
				else if (steerState == 12)
					act = GameCanvas3.dataState.getSpriteSlot(guardAnim);
				else
					act = GameCanvas3.dataState.getSpriteSlot(standAnim);
				break;
			}
			case 3: {
				act = GameCanvas3.dataState.getSpriteSlot(dieAnim);
				break;
			}

			}
			break;
		case 114:
			act = GameCanvas3.dataState.getSpriteSlot(actionAnim);
			act.setOffset(offsetX, offsetY);
			act.draw(g, animFrame);
			return;
		case 210:
		case 107:
			act = GameCanvas3.dataState.getSpriteSlot(menuAnim);
			break;
		case 109:
			act = GameCanvas3.dataState.getSpriteSlot(actionAnim);
			break;
		case 211:
			act = GameCanvas3.dataState.getSpriteSlot(sideAnim);
			break;
		}
		act.setOffset(offsetX, offsetY);
		act.draw(g, 0);
	}

	/**
	 * Spawn positions are fixed point in world space; subtracting the view position and converting
	 * gives integer screen coordinates.
	 */
	public void drawCamera(Graphics g) {
		Animation cursor = GameCanvas3.dataState.getSpriteSlot(cursorAnim);
		cursor.setOffset(cameraTrack.posX, cameraTrack.posY - viewTrack.posY);
		cursor.draw(g, 0);

		for (int i = 0; i < spawnSlots.length; i++) {
			int slot = spawnSlots[i];
			Animation act = GameCanvas3.dataState.getSpriteSlot(slot);
			act.drawAt(g, FixedMath.fixedToInt(act.offsetX - viewTrack.posX), FixedMath.fixedToInt(act.offsetY - viewTrack.posY), 0);
		}
	}

	/**
	 * Each row draws a left edge, a right-variant tile, center tiles, then the right and left
	 * tiles again with flip 2, so the far edge mirrors the near one.
	 */
	public void drawTiles(Graphics g) {
		int offsetX = 0;
		int offsetY = -FixedMath.fixedToInt(scrollOffset);

		// rows scroll at a quarter of the camera speed
		int skip = viewTrack.posY >> 2;
		// The high word of the quotient is the first row index. The low word times levelWidth is
		// the leftover, which is negated to give the first row's y position.
		int part = FixedMath.fixedDivide(skip, levelWidth);
		int intPart = FixedMath.highWord(part);
		int decPart = -FixedMath.fixedToInt(FixedMath.fixedMultiply(FixedMath.lowWord(part), levelWidth));

		// Draws tileRows + 1 rows from the first visible one, skipping rows that fall outside the
		// map.
		for (int y = intPart; y <= tileRows + intPart; y++) {
			offsetX = 0;
			if (y < 0)
				continue;
			if (y >= mapRows)
				break;

			byte cell = tileMap[y][0];
			SpriteFrame spr = GameCanvas3.getSprite(leftTiles[cell]);
			spr.paint(g, offsetX, decPart, 0);

			offsetX += tileA.regionWidth;
			cell = tileMap[y][1];
			spr = GameCanvas3.getSprite(rightTiles[cell]);
			spr.paint(g, offsetX, decPart, 0);

			offsetX += tileA.regionWidth;
			for (int x = 2; x <= lastColumn + 2; x++) {
				cell = tileMap[y][x];
				spr = GameCanvas3.getSprite(centerTiles[cell]);
				spr.paint(g, offsetX, decPart, 0);

				offsetX += tileA.regionWidth;
			}

			cell = tileMap[y][lastColumn + 2];
			spr = GameCanvas3.getSprite(rightTiles[cell]);
			spr.paint(g, offsetX, decPart, 2);

			offsetX += tileA.regionWidth;

			cell = tileMap[y][lastColumn + 3];
			spr = GameCanvas3.getSprite(leftTiles[cell]);
			spr.paint(g, offsetX, decPart, 2);

			offsetX += tileA.regionWidth;

			decPart += tileA.regionHeight;
		}
	}

	/**
	 * Below half of viewHeight * 32 it draws tileB with tileC under it; otherwise frame 3 of 1030
	 * twice, stacked. For example, viewHeight 320 gives a threshold of 5120.
	 */
	public void drawTile(Graphics g, int x, int y, int flip, int row, int s) {

		if (s < viewHeight * 32 / 2) {
			tileB.paint(g, x, y, flip);
			tileC.paint(g, x, y + tileB.regionHeight, flip);
		} else {
			SpriteFrame sf = GameCanvas3.getSpriteFrame(1030, 3);
			sf.paint(g, x, y, flip);
			sf = GameCanvas3.getSpriteFrame(1030, 3);
			sf.paint(g, x, y + tileB.regionHeight, flip);
		}
	}
}
