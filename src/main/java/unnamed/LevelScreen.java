/*
 * Runs one falling-item catch level: a staged loader fills sprite sheets and sounds, then each
 * update in play state 201 advances the items, runs a waypoint table that spawns particles on a
 * timer, moves the player from key input and tests it against the falling items. Five phases share
 * one scaled eight-step table; a phase ends when its hit target is reached or when its timer, the
 * table and the item list are all used up. Running out of tries, running out of time or passing
 * the fifth phase sets endReason and opens a result dialog through state 204. The static
 * mainInstance, levelInstance and gameInstance all point at the most recently built screen, so
 * calls through them reach this same object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// LevelScreen: state transitions, movements, rendering, scoring
public class LevelScreen extends BaseScreen {

    /**
     * Static sprite handles built at class load and shared by every instance; hudIcon and
     * playerIcon come from the same sheet id as the target frame and tile cache.
     */
    public static final PixelBuffer hudIcon = new PixelBuffer(2050, 0);
    public static final PixelBuffer playerIcon = new PixelBuffer(2050, 1);
    public static final PixelBuffer bonusIcon = new PixelBuffer(10242, 17);

    // level layout constants
    public static final int baseScale = FixedMath.fixedDivideInts(15, 100);
    /**
     * 25/10 in fixed point, so 2.5; multiplied by MARGIN it gives the base lane width.
     */
    public static final int tileSize = FixedMath.fixedDivideInts(25, 10);
    /**
     * Static, so a new screen overwrites the value; recomputed with the difficulty size factor in
     * initLevelData.
     */
    public static int cellSize;
    public static int laneWidth;
    /**
     * Outcome code read by the 204 dialog: 301 out of tries, 302 time ran out, 303 all phases
     * passed.
     */
    public int endReason;
    /**
     * Holds Particle objects; created in load stage 0 and nulled by unload, so onStart needs
     * loading to have run first.
     */
    public Vector items;
    public SpriteFrame[][] sheetFrames;
    public SpriteFrame[][] tileFrames;
    public byte[][] sheetData;
    public static SpriteFrame[] baseSprites;
    public int leftBound;
    public int rightBound;
    public int startX;
    public int playerStartX;
    public int playerStartY;
    public int bottomBound;
    // target position
    public int targetX;
    public int targetY;
    public Image backdrop;
    public int dropY = 15;
    public int hitSound;
    public int coinSound;
    public int missSound;
    /**
     * Milliseconds-style counter taken down by lastTransition in states 202 and 203; reaching zero
     * or below switches to state 200.
     */
    public int countdown;
    private int moveDirection;
    /**
     * Assigned in the constructor; the three statics are aliases of one object, so levelInstance.x
     * and gameInstance.x read the same field.
     */
    public static LevelScreen mainInstance;
    public static LevelScreen levelInstance;
    public boolean levelDone;
    public int phaseIndex;
    /**
     * Counts down by tick; each time it reaches zero or below one item spawns and it restarts at
     * stepDuration.
     */
    public int spawnTimer;
    public int stepIndex;
    public int speed;
    /**
     * Despite the name, this is the spawn interval of the current waypoint step, copied from
     * column 2 of the table.
     */
    public int stepDuration;
    /**
     * Time left in the current waypoint step; when it runs out the next row of phaseTable is
     * loaded.
     */
    public int stepRemaining;
    /**
     * Fixed-point horizontal coordinate that moves between leftBound and rightBound at speed and
     * turns back at either bound.
     */
    public int position;
    // 0.5 in fixed point
    public final int fieldSpeed = FixedMath.fixedDivideInts(1, 2);
    public boolean spawnPaused;
    /**
     * Used as a spawn interval for the pause rows; because spawnTimer restarts at this value when
     * such a step begins, a two-unit step with it spawns nothing.
     */
    public final int pauseTicks = FixedMath.fixedDivideInts(666, 1);
    /**
     * Rows hold [speed, step duration, spawn interval], all fixed point, after difficulty scaling.
     */
    public int[][] phaseTable;
    /**
     * Every slot refers to the same phaseTable array, so all five phases run the identical
     * waypoint sequence.
     */
    public Object[] phaseCache;
    /**
     * Hits needed to clear each phase; also the divisor for the fill bar step in onItemHit.
     */
    public int[] targetCounts;
    /**
     * Per-phase time limit in fixed point, the sum of all step durations.
     */
    public int[] totalCounts;
    /**
     * Counts spawns within the current step; reset to zero at each step change and at each new
     * phase.
     */
    public int streak;
    // particle control
    public int spawnCycle;
    public static LevelScreen gameInstance;
    /**
     * Index 0 to 3 of the sheet the player must match; advanced by one each phase and wrapped to 0
     * after 3.
     */
    public int spriteSet;
    public int hits;
    /**
     * Kind of the last matching item caught; -1 after resetScore so the first matching catch
     * always starts a new combo.
     */
    public int lastKind;
    /**
     * Multiplier for matching catches: consecutive matches of the same kind raise it by one, a
     * different kind resets it to 1.
     */
    public int combo;
    public int score;
    public int finalScore;
    /**
     * Number of kind 5 pickups; worth 500 each in the HUD score and in computeScore, not added to
     * score itself.
     */
    public int bonusCount;
    /**
     * Player input mode; updateAssets runs collisions and movement only while it is 0, the value
     * resetPlayer sets.
     */
    private int moveState;
    private int minX;
    // movement boundaries
    private int maxX;
    /**
     * Remaining tries, capped at 4 by kind 4 pickups and reduced by catching a mismatched item; at
     * zero or below the game ends with 301.
     */
    public int tries;
    // player position (fixed-point)
    public int playerX;
    public int playerY;
    /**
     * Horizontal speed in scaled screen units; multiplied by tick each frame to give the
     * fixed-point step.
     */
    private final int moveSpeed = ScreenUtil.toScaledX(200);
    // pickup states
    public int bonusAnim;
    public int hudAnim;
    /**
     * True while the bonus overlay animation runs; while set, drawPlayer shows the overlay in
     * place of the tile frame.
     */
    public boolean bonusActive;
    public boolean hudActive;
    // fill level of the bottom bar (rises as correct items collected, caps at sprite height)
    public int fillLevel;

    /**
     * Sets layout bounds from ScreenUtil.MARGIN and unitHeight and registers this object in all
     * three statics. cellSize and laneWidth computed here are only provisional: initLevelData
     * recomputes both, and rightBound, once the difficulty is known.
     */
    public LevelScreen(GameView context) {
        super(context);

        this.progressMax = 5;
        this.targetX = 44;
        this.targetY = 66;
        this.leftBound = FixedMath.fixedRatio(3, 2, ScreenUtil.MARGIN);
        this.startX = ScreenUtil.unitHeight - (ScreenUtil.MARGIN >> 1);
        this.playerStartX = 3 * ScreenUtil.MARGIN;
        this.playerStartY = ScreenUtil.unitHeight - (ScreenUtil.MARGIN >> 1);
        this.rightBound = FixedMath.fixedRatio(9, 2, ScreenUtil.MARGIN);
        this.bottomBound = ScreenUtil.unitHeight - (ScreenUtil.MARGIN >> 1);
        // Must happen before any method that goes through the statics, such as onStart, is called.
        LevelScreen.mainInstance = this;
        LevelScreen.levelInstance = this;
        LevelScreen.gameInstance = this;
        // compute cell and lane sizes
        cellSize = FixedMath.fixedMultiply((long) baseScale, (long) ScreenUtil.MARGIN);
        laneWidth = FixedMath.fixedMultiply((long) tileSize, (long) ScreenUtil.MARGIN);
    }

    /**
     * Performs one loading stage per call, numbered by progress, and returns false until the final
     * stage returns true; progressMax 5 matches the last stage index. Stages depend on earlier
     * ones: stage 3 reads the bytes stage 2 loaded and fills the arrays stage 0 created.
     */
    public boolean loadStep() {
        switch (this.progress) {
            case 0:
                // item list
                items = new Vector(70);
                // per-sheet frame arrays (4 sheets)
                sheetFrames = new SpriteFrame[4][];
                // per-sheet tile frames [sheetIdx][4]
                tileFrames = new SpriteFrame[4][4];
                // raw bytes per sheet
                sheetData = new byte[4][];
                // per-sheet base frames (frame 31, for bottom bar)
                baseSprites = new SpriteFrame[4];
                // Each stage returns right after advancing, so the caller gets control back
                // between stages.
                this.progress++;
                return false;

            case 1:
                // load level backdrop
                backdrop = view.getImage(52224);
                // cache main tiles
                GameCanvas3.cacheMainTiles(2050);
                this.progress++;
                return false;

            case 2:
                // load data for all 4 sheets
                sheetData[0] = view.getBytes(2056);
                sheetData[1] = view.getBytes(2057);
                sheetData[2] = view.getBytes(2058);
                sheetData[3] = view.getBytes(2059);
                this.progress++;
                return false;

            case 3:
                // create sprite frames and pick tile frames
                for (int i = 0; i < 4; i++) {
                    // Each sheet must hold at least 32 frames, as indices 21 to 24 and 31 are read
                    // from it.
                    sheetFrames[i] = view.getSpritesWith(2051, sheetData[i]);
                    // base frame = frame 31
                    baseSprites[i] = sheetFrames[i][31];
                    // tile frames are frames 21-24
                    for (int j = 0; j < 4; j++) {
                        // tileFrames[i][0] to [3] map to frames 21 to 24; index 0 doubles as the
                        // collision shape and indices 0 to 3 are chosen by remaining tries in
                        // drawPlayer.
                        tileFrames[i][j] = sheetFrames[i][j + 21];
                    }
                }
                this.progress++;
                return false;

            case 4:
                // select sound bank, resolve slots
                GameCanvas3.rootState.loadMusic(39936);
                hitSound = GameCanvas3.rootState.loadSound(39939);
                coinSound = GameCanvas3.rootState.loadSound(39938);
                missSound = GameCanvas3.rootState.loadSound(39942);
                this.progress++;
                return false;

            case 5:
                // loading finished
                view.loadPage(null);
                // Only this stage reports completion; progress is not advanced, so further calls
                // return true again.
                return true;
        }
        return false;
    }

    /**
     * Drops every reference loadStep created and stops sound; after this, loadStep must run again
     * before onStart, since items is null.
     */
    public boolean unload() {
        // release backdrop image
        backdrop = null;
        // halt audio
        GameCanvas3.rootState.stopAllSound();
        GameCanvas3.clearTileCache();
        // clear item list
        items = null;
        // release sprite arrays
        sheetFrames = null;
        tileFrames = null;
        sheetData = null;
        baseSprites = null;
        return true;
    }

    public void refreshState() {
    }

    /**
     * Reacts to a new state: 200 shows the exit dialog and suspends, 201 resumes play, 203 arms
     * the countdown, and 204 builds the result dialog from endReason.
     */
    public void onStateChanged() {
        // dialogs built on demand when triggered by events
        switch (state) {
            case 200: {
                Menu exitMenu = buildExitDialog();
                StateManager.instance.setMenu(exitMenu);
                StateManager.instance.suspend();
                break;
            }

            case 201:
                StateManager.instance.resume();
                break;

            case 203:
                // Gives the 203 state 1000 units before updateScreen moves on to state 200.
                countdown = 1000;
                break;

            case 204: {
                // resolve dialog parameters by outcome
                int msgKey = 50;
                int titleKey = 91;
                Integer scoreParam = new Integer(0);
                switch (endReason) {
                    case 301:
                        titleKey = 91;
                        break;
                    case 302:
                        titleKey = 92;
                        break;
                    case 303:
                        // compute final score
                        gameInstance.computeScore();
                        // finalScore is only set here in the shown flow, so the stats overlay
                        // shows 0 from resetScore until a 303 result has been computed.
                        scoreParam = new Integer(gameInstance.finalScore);
                        msgKey = 349;
                        titleKey = 90;
                        break;
                }
                // The score argument is 0 for the 301 and 302 outcomes and the computed final
                // score for 303.
                Menu dialog = StateManager.instance.createDialog(this, 4, msgKey, scoreParam, 0, 0, null, titleKey, false, true);
                StateManager.instance.setMenu(dialog);
                StateManager.instance.suspend();
                break;
            }
        }
    }

    /**
     * The base class handles the event first; 0x15C comes from the exit dialog's right key and
     * leads back to play, 0x15D opens the stats overlay.
     */
    public void onEvent(int eventId, Object data) {
        super.onEvent(eventId, data);
        switch (eventId) {
            case 0x15C:
                // exit dialog right key → resume game
                changeState(201);
                break;

            case 0x15D:
                // stats overlay
                Menu statsDialog = buildStatsDialog();
                StateManager.instance.setMenu(statsDialog);
                StateManager.instance.suspend();
                break;
        }
    }

    /**
     * One-button dialog whose right key sends 0x15C back to onEvent, which changes the state to
     * 201.
     */
    private Menu buildExitDialog() {
        TextBox exitBox = StateManager.instance.buildButton(89);
        Menu dialog = new Menu(this);
        dialog.setIds(4, 0);
        // No payload is sent with the key; onEvent ignores the data for 0x15C.
        dialog.setRightKey(0x15C, null);
        dialog.addItem(exitBox);
        dialog.addChild(exitBox);
        return dialog;
    }

    /**
     * Builds four text lines, score, bonus count times 500, tries times 250 and the stored
     * finalScore, into a footer box with a rule before the total. The constants repeat the weights
     * computeScore uses, so changing one needs the other changed too.
     */
    private Menu buildStatsDialog() {
        // build stats text lines
        StringBuffer scoreLineBuf = new StringBuffer(30);
        scoreLineBuf.append(view.getString(51));
        scoreLineBuf.append(": ");
        scoreLineBuf.append(gameInstance.score);
        String scoreLine = scoreLineBuf.toString();

        StringBuffer bonusLineBuf = new StringBuffer(30);
        bonusLineBuf.append(view.getString(80));
        bonusLineBuf.append(": ");
        bonusLineBuf.append(gameInstance.bonusCount);
        bonusLineBuf.append("x ");
        // bonusPerItem
        bonusLineBuf.append(500);
        String bonusLine = bonusLineBuf.toString();

        StringBuffer missLineBuf = new StringBuffer(30);
        missLineBuf.append(view.getString(55));
        missLineBuf.append(": ");
        missLineBuf.append(mainInstance.tries);
        missLineBuf.append("x ");
        // missPenalty
        missLineBuf.append(250);
        String missLine = missLineBuf.toString();

        StringBuffer totalLineBuf = new StringBuffer(30);
        totalLineBuf.append(view.getString(53));
        totalLineBuf.append(": ");
        // Shows the stored value; computeScore is not called here.
        totalLineBuf.append(gameInstance.finalScore);
        String totalLine = totalLineBuf.toString();

        TextBox statsBox = StateManager.instance.buildFooterBar(true, false);
        statsBox.setPadding(0xB);
        statsBox.add(TextBox.ofText(scoreLine));
        statsBox.add(TextBox.ofText(bonusLine));
        statsBox.add(TextBox.ofText(missLine));
        // separator line before total
        statsBox.add(TextBox.createLine());
        // total (bold)
        TextBox totalTb = TextBox.ofText(totalLine);
        totalTb.setHasBackground(true);
        statsBox.add(totalTb);
        statsBox.fitHeight();

        Menu dialog = new Menu(this);
        dialog.addItem(statsBox);
        dialog.addChild(statsBox);
        dialog.setIds(4, 0);
        // The right key sends event 50 with the final score as its data.
        dialog.setRightKey(50, new Integer(gameInstance.finalScore));
        return dialog;
    }

    /**
     * Order matters: counters and the item list are cleared before start() builds the tables and
     * opens phase 0, and the score and player are reset after it.
     */
    public void onStart() {
        super.onStart();
        // Needs items from load stage 0; on a screen that was unloaded this call would meet a null
        // list.
        resetCounters();
        mainInstance.computeBounds();
        levelInstance.start();
        gameInstance.resetScore();
        mainInstance.resetPlayer();
    }

    /**
     * Restores four tries and empties the list outright, unlike clearItems, which only marks items
     * as dying.
     */
    private void resetCounters() {
        // Four is also the cap used by kind 4 pickups and the divisor basis of the tries frame in
        // drawPlayer.
        mainInstance.tries = 4;
        levelInstance.stepIndex = 0;
        levelInstance.spawnTimer = 0;
        items.removeAllElements();
    }

    /**
     * In state 201 one frame runs in this order: timer, item updates, spawning and target motion,
     * overlays, collisions and player input, then the phase check. States 202 and 203 only count
     * down to 200; the pause keys are checked in every state unless the manager is suspended.
     */
    public void updateScreen() {
        super.updateScreen();

        switch (state) {
            case 201: {
                // update HUD timer
                boolean timerExpired = consumeTime(tick);

                // update all items
                for (int i = 0; i < items.size(); i++) {
                    Particle item = (Particle) items.elementAt(i);
                    item.update();
                }

                // update movement pattern (spawns items)
                levelInstance.updateMovement();

                // update active animations and player
                mainInstance.updateAssets();

                // advance phase when: timer expired + pattern done + all items cleared
                // OR: player collected enough items
                boolean waveCleared = timerExpired && levelInstance.isFinished() && items.size() == 0;
                // Phase target check; hits is reset to 0 by nextPhase, so the comparison starts
                // fresh each phase.
                boolean playerFinished = gameInstance.hits >= levelInstance.targetCounts[levelInstance.phaseIndex];
                // When the timer has run out, the passed flag makes nextPhase treat this as a miss
                // even if the hit target was also reached.
                if (waveCleared || playerFinished) {
                    // Passes timerExpired, so a phase cleared by hits before time runs out
                    // advances, while a timed-out phase after the first ends the game with 302.
                    levelInstance.nextPhase(timerExpired);
                }
                break;
            }

            case 202:
                // Counts down by the real frame gap rather than tick.
                countdown -= lastTransition;
                if (countdown <= 0) {
                    changeState(200);
                }
                break;

            case 203:
                countdown -= lastTransition;
                if (countdown <= 0) {
                    changeState(200);
                }
                break;
        }

        // pause input polling
        if ((view.checkKeyPressed((byte) 29) |
                view.checkKeyPressed((byte) 4) ||
                view.checkKeyPressed((byte) 15))
                && !StateManager.instance.isSuspended()) {
            // Checked after the state update, so a frame's movement happens before the pause menu
            // opens.
            showPauseMenu();
        }
    }

    /**
     * Draws back to front: backdrop, player, target, items, then HUD, so later items cover earlier
     * ones; the hint overlay is drawn last in every state.
     */
    public void drawState(Graphics g) {
        super.drawState(g);

        switch (state) {
            case 1:
                super.drawState(g);
                break;

            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
                // draw level backdrop
                g.drawImage(backdrop, 0, 0, g.TOP | g.LEFT);
                // draw player
                mainInstance.drawPlayer(g);
                // draw target
                levelInstance.drawTarget(g);
                // draw all items
                for (int i = 0; i < items.size(); i++) {
                    Particle item = (Particle) items.elementAt(i);
                    item.render(g);
                }
                // HUD goes on top of every item.
                gameInstance.drawHud(g);
                break;
        }

        // draw dialog overlay
        drawHint(g, false);
    }

    /**
     * Reports whether the waypoint table has been used up for the current phase.
     */
    public boolean isFinished() {
        return levelDone;
    }

    /**
     * Setting phaseIndex to -1 lets the first nextPhase call bring it to 0; initLevelData must run
     * first, as nextPhase reads totalCounts and phaseCache.
     */
    public void start() {
        // nextPhase increments before use, so this gives phase 0.
        phaseIndex = -1;
        initLevelData();
        nextPhase(false);
    }

    // missed: the phase ended because the timer expired
    private void nextPhase(boolean missed) {
        // clear all items from previous wave
        clearItems();
        // resume item spawning
        spawnPaused = false;
        // advance to next phase
        phaseIndex++;
        // Checked before the miss test, so when the fifth phase ends, even by timeout, the result
        // is the 303 win.
        if (phaseIndex >= 5) {
            endReason = 303;
            setFinished(true);
            changeState(204);
            return;
        }

        // Phase 0 is reached through start with missed false, so only later phases can fail here.
        if (phaseIndex > 0 && missed) {
            endReason = 302;
            setFinished(false);
            changeState(204);
            return;
        }

        // reset timer for new phase
        setTimeLeft(totalCounts[phaseIndex]);
        // setTimeLeft gets the fixed-point sum of step durations; with the base table that is 28
        // units.
        resetBlink(true);
        // reset per-phase player state
        gameInstance.hits = 0;
        gameInstance.fillLevel = 0;
        streak = 0;
        spawnCycle = 0;

        // sheetIdx keeps the set in use before the increment, so the bonus overlay below shows the
        // previous phase's sheet while the player must now match the next one.
        int sheetIdx = gameInstance.spriteSet++;
        if (gameInstance.spriteSet >= 4) {
            gameInstance.spriteSet = 0;
        }

        // reset movement state, start at left bound
        position = leftBound;
        // These two defaults are overwritten a few lines on by row 0 of the table.
        speed = FixedMath.intToFixed(80);
        stepDuration = FixedMath.fixedDivideInts(1, 2);
        levelDone = false;

        // load movement pattern for this phase
        phaseTable = (int[][]) phaseCache[phaseIndex];
        stepIndex = 0;
        // Row 0 values; the bounce sign from the last phase is discarded.
        speed = phaseTable[stepIndex][0];
        stepRemaining = phaseTable[stepIndex][1];
        stepDuration = phaseTable[stepIndex][2];

        // add bonus + hud overlays from the second phase on
        if (phaseIndex > 0) {
            // Both overlay ids are kept in mainInstance and stepped in updateAssets until their
            // animations end.
            mainInstance.hudAnim = GameCanvas3.dataState.addSpriteById(2050, 2048, 1);
            mainInstance.bonusAnim = GameCanvas3.dataState.addSprite(sheetFrames[sheetIdx], 0x801, 10);
            // show both overlays until they expire
            mainInstance.bonusActive = true;
            mainInstance.hudActive = true;
        }
    }

    /**
     * Marks every current item as dying instead of removing it, so the list can stay non-empty for
     * a while after a phase change.
     */
    private void clearItems() {
        for (int i = 0; i < items.size(); i++) {
            Particle item = (Particle) items.elementAt(i);
            item.startDying();
        }
    }

    /**
     * Builds the waypoint table, scales it by playerIndex difficulty, sets the bounds that depend
     * on it, and derives each phase's hit target and time limit. With playerIndex 0 the base steps
     * spawn 8, 0, 5, 8, 4, 0, 16 and 4 items, 45 in all, and 45 × 0.375 ≈ 16.9 gives the hit
     * target of about 16 or 17.
     */
    private void initLevelData() {
        // 8-step waypoint table for target movement
        // [step][speed, duration, spawn interval]
        phaseTable = new int[8][3];
        phaseTable[0] = new int[]{FixedMath.intToFixed(40), FixedMath.intToFixed(4), FixedMath.fixedDivideInts(1, 2)};
        // Pause row: two units long with the pauseTicks interval, so no item spawns during it.
        phaseTable[1] = new int[]{FixedMath.intToFixed(32), FixedMath.intToFixed(2), pauseTicks};
        phaseTable[2] = new int[]{FixedMath.intToFixed(60), FixedMath.intToFixed(4), FixedMath.fixedDivideInts(3, 4)};
        // The only negative speed, so the target starts this step moving left.
        phaseTable[3] = new int[]{FixedMath.intToFixed(-80), FixedMath.intToFixed(4), FixedMath.fixedDivideInts(1, 2)};
        phaseTable[4] = new int[]{FixedMath.intToFixed(31), FixedMath.intToFixed(4), FixedMath.fixedDivideInts(1, 1)};
        phaseTable[5] = new int[]{FixedMath.intToFixed(32), FixedMath.intToFixed(2), pauseTicks};
        phaseTable[6] = new int[]{FixedMath.intToFixed(500), FixedMath.intToFixed(4), FixedMath.fixedDivideInts(1, 4)};
        phaseTable[7] = new int[]{FixedMath.intToFixed(40), FixedMath.intToFixed(4), FixedMath.fixedDivideInts(1, 1)};

        // difficulty scaling
        int spdFactor = FixedMath.ONE;
        int intFactor = FixedMath.ONE;
        int tmmFactor = FixedMath.ONE;
        int sizeFactor = FixedMath.ONE;
        int fieldFactor = 0;
        // Index 0 keeps all factors at one; 1 and 2 raise speed, duration, spawn rate, cell size
        // and lane width in steps.
        switch (playerIndex) {
            case 1:
                spdFactor = FixedMath.FIVE_QUARTERS;
                intFactor = FixedMath.FIVE_QUARTERS;
                tmmFactor = FixedMath.FIVE_QUARTERS;
                sizeFactor = FixedMath.THREE_HALVES;
                fieldFactor = FixedMath.QUARTER >> 2;
                break;
            case 2:
                spdFactor = FixedMath.THREE_HALVES;
                intFactor = FixedMath.THREE_HALVES;
                tmmFactor = FixedMath.THREE_HALVES;
                sizeFactor = FixedMath.TWO;
                fieldFactor = FixedMath.QUARTER >> 1;
                break;
        }
        // Speed and duration are multiplied while the interval is divided, so a harder setting
        // spawns more often; at factor 1.5 an interval of 0.5 becomes about 0.33.
        for (int i = 0; i < phaseTable.length; i++) {
            phaseTable[i][0] = FixedMath.fixedMultiply((long) phaseTable[i][0], (long) spdFactor);
            phaseTable[i][1] = FixedMath.fixedMultiply((long) phaseTable[i][1], (long) intFactor);
            phaseTable[i][2] = FixedMath.fixedDivide(phaseTable[i][2], tmmFactor);
        }
        // cellSize and rightBound with size factor
        cellSize = FixedMath.fixedMultiply((long) FixedMath.fixedMultiply((long) baseScale, (long) ScreenUtil.MARGIN), (long) sizeFactor);
        // Leaves four cells of room at the right edge; a larger sizeFactor moves the bound left.
        rightBound = ScreenUtil.unitWidth - (cellSize << 2);
        // laneWidth with field factor
        int baseLane = FixedMath.fixedMultiply((long) LevelScreen.tileSize, (long) ScreenUtil.MARGIN);
        // Lane grows by the field factor: with playerIndex 2 that is a quarter shifted right once,
        // one eighth, so the lane is 1.125 times the base.
        laneWidth = baseLane + FixedMath.fixedMultiply((long) baseLane, (long) fieldFactor);

        // compute hit/total budgets per phase
        targetCounts = new int[5];
        totalCounts = new int[5];
        for (int p = 0; p < 5; p++) {
            targetCounts[p] = 0;
            totalCounts[p] = 0;
            for (int j = 0; j < phaseTable.length; j++) {
                // number of spawns in this step: duration / interval
                targetCounts[p] += FixedMath.fixedToInt(FixedMath.fixedMultiply((long) phaseTable[j][1], (long) FixedMath.fixedDivide(FixedMath.ONE, phaseTable[j][2])));
                // The phase time limit is the sum of all step durations, still in fixed point, and
                // is handed to setTimeLeft.
                totalCounts[p] += phaseTable[j][1];
            }
            // factor = 2/3 + (1 - 2/3) * 1/4, scaled by field speed
            int ctr = FixedMath.fixedDivide(2, 3);
            // 2/3 + 1/3 × 1/4 = 0.75, and times fieldSpeed 0.5 gives 0.375.
            int rem = FixedMath.fixedMultiply((long) (FixedMath.ONE - ctr), (long) FixedMath.fixedDivide(1, 4));
            int cvFactor = ctr + rem;
            cvFactor = FixedMath.fixedMultiply((long) cvFactor, (long) fieldSpeed);
            // targetCounts[p] is a plain count here, so the product is a count again; 45 spawns
            // gives about 16.9.
            targetCounts[p] = FixedMath.fixedMultiply((long) targetCounts[p], (long) cvFactor);
        }
        // build phase cache
        phaseCache = new Object[5];
        // All phases get the same array, so every phase has equal targets and time limits.
        for (int p = 0; p < 5; p++) {
            // Shared reference: a change to one entry's rows affects all phases.
            phaseCache[p] = phaseTable;
        }
        // random starting sprite set
        gameInstance.spriteSet = (Math.abs(GameView.nextRandom())) % 4;
    }

    /**
     * Runs one frame of the waypoint table: spawns on the step's interval, moves the target
     * position with bounce and clamp, and moves to the next row when the step's time is up. After
     * the last of the eight rows it sets levelDone and does nothing more until nextPhase clears
     * it.
     */
    private void updateMovement() {
        if (levelDone) return;

        // spawn timer — create new particle items
        spawnTimer -= tick;
        // A tick larger than the interval still spawns only one item per frame.
        if (spawnTimer <= 0) {
            spawnItem();
            streak++;
            // Restart uses the step interval; overshoot below zero is not carried over.
            spawnTimer = stepDuration;
        }

        // move target (fixed-point)
        int movement = FixedMath.fixedMultiply((long) tick, (long) speed);
        // With tick 0.5 and speed 40 the target moves 20 units this frame.
        position += movement;
        // bounce at edges
        if (speed > 0 && position >= rightBound || speed < 0 && position <= leftBound) {
            // Turns back only when moving toward the bound it has reached, so a position sitting
            // on a bound while moving away is left alone.
            speed = -speed;
        }
        // clamp position
        if (position > rightBound) position = rightBound;
        else if (position < leftBound) position = leftBound;

        // check step completion
        stepRemaining -= tick;
        // Time past zero is dropped, so each step starts with its full duration.
        if (stepRemaining <= 0) {
            streak = 0;
            stepIndex++;
            if (stepIndex >= phaseTable.length) {
                // Once set, isFinished reports true and the wave-cleared check in updateScreen can
                // pass.
                levelDone = true;
            } else {
                // Speed comes from the table again, so a bounce done in the old step does not
                // carry over.
                speed = phaseTable[stepIndex][0];
                stepRemaining = phaseTable[stepIndex][1];
                stepDuration = phaseTable[stepIndex][2];
                if (phaseTable[stepIndex][2] == pauseTicks) {
                    spawnPaused = true;
                } else {
                    spawnPaused = false;
                }
                // Restarting the timer at the interval delays the first spawn of every step by one
                // full interval.
                spawnTimer = stepDuration;
            }
        }
    }

    // spawn a particle item
    private void spawnItem() {
        // Two draws in 0 to 99; r1 picks a random side, r2 the item kind.
        int r1 = (Math.abs(GameView.nextRandom())) % 100;
        int r2 = (Math.abs(GameView.nextRandom())) % 100;
        int side;
        // first two spawns of a cycle use the current sprite set, the third is random
        if (spawnCycle < 2) {
            side = gameInstance.spriteSet;
        } else {
            // Random side can equal spriteSet by chance, making the third item a match as well.
            side = r1 % 4;
        }
        spawnCycle++;
        // Cycle runs 0, 1, 2, 0, so the side chosen with the old value pairs with the kind chosen
        // with the new one.
        if (spawnCycle > 2) spawnCycle = 0;

        // kind distribution varies by cycle position
        int kind;
        // After the increment, cycle values 1 and 2 draw kinds 0 to 3 only; value 0 may also draw
        // kinds 4 and 5, the tries and bonus pickups.
        if (spawnCycle >= 1 && spawnCycle <= 2) {
            // Trace: old value 0 gives side spriteSet and new value 1, old 1 gives spriteSet and
            // 2, old 2 gives a random side and new 0, so only the random-side spawn can be kind 4
            // or 5.
            kind = r2 % 4;
        } else {
            kind = r2 % 6;
        }
        // The current step index is passed in, so each item knows which waypoint step produced it.
        Particle item = new Particle(this, kind, side, stepIndex);
        items.addElement(item);
    }

    // draw the target sprite
    public void drawTarget(Graphics g) {
        // frame 6 of sheet 2050
        GameCanvas3.getSpriteFrame(2050, 6).paint(g, targetX, targetY, 0);
        // green center dot
        g.setColor(0x00FF11);
        // Drawn at the fixed targetX, targetY set in the constructor, not at position.
        g.fillArc(targetX, targetY, 2, 2, 0, 360);
    }

    // compute horizontal player bounds
    public void computeBounds() {
        // Player may move from one margin in from the left to half a margin short of the right
        // edge.
        minX = ScreenUtil.MARGIN;
        maxX = ScreenUtil.unitWidth - (ScreenUtil.MARGIN >> 1);
    }

    /**
     * Puts the player at the start point with movement mode 0, which enables input handling.
     */
    private void resetPlayer() {
        moveState = 0;
        moveDirection = 1;
        playerX = playerStartX;
        playerY = playerStartY;
    }

    /**
     * Steps both overlays by the real frame gap and removes each one when its step call returns
     * false; if a slot lookup returns null the flag stays set. Then, in move state 0, it tests
     * collisions and reads input.
     */
    private void updateAssets() {
        // tick bonus overlay animation
        if (this.bonusActive) {
            Animation bonusSprite = GameCanvas3.dataState.getSpriteSlot(bonusAnim);
            if (bonusSprite != null) {
                // The step result decides whether the overlay stays alive.
                this.bonusActive = bonusSprite.step(lastTransition);
                if (!this.bonusActive) {
                    GameCanvas3.dataState.removeSprite(bonusAnim);
                }
            }
        }
        // tick hud overlay animation
        if (hudActive) {
            Animation hudSprite = GameCanvas3.dataState.getSpriteSlot(hudAnim);
            if (hudSprite != null) {
                hudActive = hudSprite.step(lastTransition);
                if (!hudActive) {
                    GameCanvas3.dataState.removeSprite(hudAnim);
                }
            }
        }
        // Collision runs before movement, so hits use the player position from the previous frame.
        switch (moveState) {
            case 0:
                // collision scan every tick
                if (checkCollisions()) {
                    break;
                }
                // free movement - check d-pad keys directly
                movePlayer();
                break;
        }
    }

    // scans all items for collision with the player and handles falling ones
    private boolean checkCollisions() {
        // Current set's first tile frame is the player's hit shape.
        SpriteFrame playerCollision = tileFrames[gameInstance.spriteSet][0];
        // convert fixed-point player position to integer for pixel test
        int playerIntX = FixedMath.fixedToInt(mainInstance.playerX);
        int playerIntY = FixedMath.fixedToInt(mainInstance.playerY);
        for (int i = 0; i < items.size(); i++) {
            Particle item = (Particle) items.elementAt(i);
            int itemX = FixedMath.fixedToInt(Particle.getPosX(item));
            int itemY = FixedMath.fixedToInt(Particle.getPosY(item));
            // Pixel test in whole-pixel coordinates, both rotations 0.
            if (playerCollision.hitTestFrame(playerIntX, playerIntY, 0, item.getFrame(), itemX, itemY, 0)) {
                // only interact with falling items
                if (Particle.getState(item) != 1) {
                    // Items already hit are set to state 3 in onItemHit, so this guard stops one
                    // item from counting twice.
                    continue;
                }
                // Hits are handled in list order; several items can be caught in the same frame.
                gameInstance.onItemHit(item);
            }
        }
        // Always false, so movePlayer runs every frame after the scan.
        return false;
    }

    // input → movement: left/right only
    private void movePlayer() {
        boolean leftKey = view.checkKeyDown((byte) 2);
        boolean rightKey = view.checkKeyDown((byte) 5);
        boolean key1 = view.checkKeyDown((byte) 17);
        boolean key3 = view.checkKeyDown((byte) 19);
        boolean key4 = view.checkKeyDown((byte) 20);
        boolean key6 = view.checkKeyDown((byte) 22);
        boolean key7 = view.checkKeyDown((byte) 23);
        boolean key9 = view.checkKeyDown((byte) 25);
        // Left counts arrow 2 and keys 17, 20 and 23; right counts arrow 5 and keys 19, 22 and 25.
        boolean left = leftKey || key1 || key4 || key7;
        boolean right = rightKey || key3 || key6 || key9;
        int dy = 0;
        int dx = 0;
        // Left wins when both directions are held; the vertical step stays 0.
        if (left) dx = -FixedMath.fixedMultiply((long) moveSpeed, (long) tick);
        else if (right) dx = FixedMath.fixedMultiply((long) moveSpeed, (long) tick);
        playerX += dx;
        // clamp to bounds (fixed-point)
        if (playerX < minX) playerX = minX;
        else if (playerX > maxX) playerX = maxX;
    }

    public void drawPlayer(Graphics g) {
        // convert fixed-point player position to integer for sprite placement
        int px = FixedMath.fixedToInt(playerX);
        int py = FixedMath.fixedToInt(playerY);

        // frame from tries counter
        int hudFrame = (4 - mainInstance.tries);
        // Tries 4 gives frame 0, tries 1 gives 3, and 0 or less is held at 3 so the index stays
        // inside tileFrames.
        if (hudFrame < 0) hudFrame = 0;
        else if (hudFrame >= 4) hudFrame = 3;

        // While active, the overlay takes the place of playerIcon; it gets the fixed-point
        // position directly, unlike the paints that use px and py.
        if (hudActive) {
            Animation hudSprite = GameCanvas3.dataState.getSpriteSlot(hudAnim);
            if (hudSprite != null) {
                hudSprite.setOffset(playerX, playerY);
                hudSprite.draw(g, 0);
            }
        } else {
            GameCanvas3.getSprite(playerIcon).paint(g, px, py, 0);
        }
        if (bonusActive) {
            Animation bonusSprite = GameCanvas3.dataState.getSpriteSlot(bonusAnim);
            if (bonusSprite != null) {
                bonusSprite.setOffset(playerX, playerY);
                bonusSprite.draw(g, 0);
            }
        } else {
            // Tile frame chosen by remaining tries; replaced by the bonus overlay while that runs.
            tileFrames[gameInstance.spriteSet][hudFrame].paint(g, px, py, 0);
        }
    }

    /**
     * Resets score state for a new game; called once from onStart, not per phase, so combo and
     * score carry across phases.
     */
    public void resetScore() {
        hits = 0;
        lastKind = -1;
        combo = 1;
        score = 0;
        finalScore = 0;
        bonusCount = 0;
    }

    // final = score + bonuses*500 + tries*250
    public void computeScore() {
        // bonusPerItem=500, missPenalty=250 — matches stats overlay display
        int total = score
                + bonusCount * 500
                + mainInstance.tries * 250;
        // Example: score 1200, 2 bonuses and 3 tries give 1200 + 1000 + 750 = 2950.
        finalScore = total;
    }

    // handles a collision between the player and a falling item
    public void onItemHit(Particle item) {
        // swap to hit animation
        item.loadAttackImage(gameInstance.spriteSet);
        // State 3 takes the item out of the falling state that collision handling accepts.
        Particle.setState(item, 3);
        // Stores the player's fixed-point position on the item in the rank and delay fields.
        item.rank = mainInstance.playerX;
        item.delay = mainInstance.playerY;
        int sfx = hitSound;
        item.finished = true;
        // Kind 4 and 5 are handled before the side test, so they count whatever side they were
        // drawn with.
        if (Particle.getKind(item) == 4) {
            // kind 4: raise tries counter up to 4, otherwise score 250
            if (mainInstance.tries < 4) {
                // Below the cap the pickup gives a try and no points.
                mainInstance.tries++;
            } else {
                item.points = 250;
                score += 250;
            }
        } else if (Particle.getKind(item) == 5) {
            // kind 5: bonus pickup
            gameInstance.bonusCount++;
            // points is set for the item, but score is not raised; the 500 enters through
            // bonusCount instead.
            item.points = 500;
            sfx = coinSound;
        } else if (Particle.getSide(item) == spriteSet) {
            // matching sprite set: progress + combo score
            fillLevel += FixedMath.fixedDivide(FixedMath.intToFixed(baseSprites[0].regionHeight), FixedMath.intToFixed(levelInstance.targetCounts[levelInstance.phaseIndex]));
            // Example: base height 40 and a target of 16 add 2.5 per match; the clamp keeps extra
            // hits past the target at 40.
            if (fillLevel > FixedMath.intToFixed(baseSprites[0].regionHeight)) {
                fillLevel = FixedMath.intToFixed(baseSprites[0].regionHeight);
            }
            // Only matching catches count toward the phase target.
            hits++;
            // Kinds 2, 2, 2, 1 give 100, 200, 300, 100; wrong-side and pickup hits do not touch
            // lastKind, so a streak survives them.
            if (lastKind == Particle.getKind(item)) {
                combo++;
            } else {
                combo = 1;
                lastKind = Particle.getKind(item);
            }
            // Combo has no upper bound, so long same-kind runs keep raising points.
            item.points = combo * 100;
            score += item.points;
        } else {
            // wrong sprite set — player loses one
            sfx = missSound;
            item.hidden = true;
            // Each mismatched catch costs one try; the item is also hidden.
            mainInstance.tries--;
            // On game over the method returns before the sound below, so the miss sound is not
            // played.
            if (mainInstance.tries <= 0) {
                // game over
                endReason = 301;
                setFinished(false);
                changeState(204);
                return;
            }
        }
        // matching items play no sound
        if (Particle.getKind(item) == 4 || Particle.getKind(item) == 5 || Particle.getSide(item) != spriteSet) {
            // Matching normal items fall through silently; pickups and mismatches play the sound
            // chosen above.
            GameCanvas3.rootState.playEffect(sfx);
        }
    }

    // draw gameplay HUD elements (score, tries, timer, fill bar)
    private void drawHud(Graphics g) {
        // HUD score adds bonuses but not the tries term that computeScore adds.
        drawScore(g, score + bonusCount * 500);
        drawLives(g, mainInstance.tries, 4);
        // Timer sits at three quarters of the width plus one thirty-second: for a width of 240
        // that is 180 + 7 = 187, at one eighth of the height.
        drawTimer(g, view, ScreenUtil.screenWidth - (ScreenUtil.screenWidth >> 2) + (ScreenUtil.screenWidth >> 5), ScreenUtil.screenHeight >> 3);
        // bottom bar: base frame from per-sheet sprite (frame 31)
        SpriteFrame base = baseSprites[spriteSet];
        // Bar is anchored at the bottom screen edge.
        int barY = ScreenUtil.screenHeight;
        // draw base clipped to the fill level
        int fillH = base.regionHeight - FixedMath.fixedToInt(fillLevel);
        // Passes the unfilled height, base height minus fill in pixels, as the clipping height.
        base.paintClipped(g, 0, barY, 0, 0, fillH, 0, 0);
        // Icon is drawn after the bar so it sits over it.
        GameCanvas3.getSprite(hudIcon).paint(g, 0, barY, 0);
    }

}
