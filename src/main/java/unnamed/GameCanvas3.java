/*
 * Acts as the game's top-level canvas: it runs a staged startup, routes frame updates and drawing
 * to the active screen, and keeps the progress, scores, unlocks, options, sprites, sound and demo
 * timer in one object. The constructor points every static handle (playerState, questState,
 * achievementState, optionState, dataState, rootState, timerState) at the same instance, so each
 * state group is a part of this one object. Drawing in phase 12 blanks the screen and moves to
 * phase 13, and updateScreen then calls onEnter. loadStep fills tile caches, resets defaults,
 * loads the save record, strings and trig tables. In state 0 frames go to currentScreen with a
 * clamped time step. saveState and loadState write and read the state groups in one fixed order.
 */
package unnamed;

import PrivoVio.AliceMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class GameCanvas3 extends BaseScreen {

    /**
     * Holds loadState's result, which is true only when no stored record exists. It is passed to
     * checkTimer so the demo countdown is refilled only on a first run.
     */
    public static boolean noSaveData;

    /**
     * Both text id arrays are indexed by the language index and have ten entries, so that index
     * must stay within 0..9. prepareStrings gets the high ids and getHelpId returns the low ones.
     */
    private int[] textIdsHigh;
    private int[] textIdsLow;
    /**
     * The static helpers (setScreen and the tile cache methods) reach fields through this
     * reference, so they need the constructor to have run first.
     */
    public static GameCanvas3 instance = null;

    /**
     * Set by showDialog and showAlert and cleared by clearDialog. While it is true, updateScreen
     * hands every update to StateManager and drawState paints the dialog over the current state.
     */
    private boolean inDialog = false;
    /**
     * Gets updates and draws only in state 0. It is swapped through setScreen, which unloads the
     * old screen before entering the new one.
     */
    private BaseScreen currentScreen = null;
    /**
     * The four screens play, help, shop and stats map to rows 0..3 of unlockGrid and scoreTables
     * through indexOfScreen.
     */
    public static MainMenuScreen menuScreen;
    public static PlayScreen playScreen;
    public static ShopScreen shopScreen;
    public static GameLevelScreen statsScreen;
    public static LevelScreen helpScreen;
    /**
     * Written by getTilesForIndex each time it is called.
     */
    public static int selectedLevel;
    /**
     * Widest regionWidth found by updateMaxTileValue. It is 0 when the tile array is empty.
     */
    private static int maxTileValue;

    /**
     * Each buffer names a sheet and a frame index. getSprite resolves it through the tile caches,
     * so sheet 10242 must be cached before these are drawn.
     */
    public static PixelBuffer arrowUp;
    public static PixelBuffer arrowDown;
    public static PixelBuffer arrowLeft;
    public static PixelBuffer arrowRight;
    public static PixelBuffer spriteDown;
    public static PixelBuffer spriteTop;
    public static PixelBuffer spriteBottom;
    public static PixelBuffer spriteCenter;

    /**
     * cacheMainTiles stores into this table and cacheTiles stores into mainTileCache. Lookups try
     * mainTileCache first. clearTileCache and removeTile touch only this table, so the sheets
     * cached in load step 0 survive them.
     */
    public SparseTable defaultTileCache;
    public SparseTable mainTileCache;

    /**
     * Set in load step 2. It decides whether showDialog builds the full StateManager dialog or the
     * plain paused label.
     */
    private boolean started = false;
    /**
     * Result of checkTimer. When it is true, onStart shows the demo-time message instead of
     * entering the menu.
     */
    private boolean timeEnabled;

    /**
     * Round progress. These five fields are persisted by writeFields in the order active,
     * attempts, successes, score, level.
     */
    public static GameCanvas3 playerState;
    public boolean active;
    public int successCount;
    public int attemptCount;
    public int totalScore;
    public int level;

    public static GameCanvas3 questState;
    /**
     * Kept within 0..2 by tryRetry. unlockGrid has one row per screen and one column per slot.
     */
    public int retryCount = 0;
    public boolean[][] unlockGrid;

    public static GameCanvas3 achievementState;
    /**
     * Four entries, one per screen, each an Object[3] of int[3] tables kept in descending order.
     * defaultScores holds three more descending rows, chosen by level in finishRound.
     */
    public Object[] scoreTables;
    public int[][] defaultScores;

    public static GameCanvas3 optionState;
    private int languageIndex = 0;
    private int soundVolume = 1;

    public static GameCanvas3 dataState;
    /**
     * Has 301 entries so that slots 1..300 can be used. Slot 0 is never filled, which lets
     * addSprite return -1 for a full table without colliding with a slot number.
     */
    public Animation[] spriteSlots;
    private int spriteCount;

    public static GameCanvas3 rootState;
    public SoundPlayer soundPlayer;
    private int nextSoundId;
    /**
     * Mode 0 disables the player, mode 1 lets startMusic play channel 0, and mode 2 lets
     * playEffect play on it.
     */
    private int soundMode = 0;
    public boolean soundPlaying = false;
    public boolean musicEnabled = true;

    public static GameCanvas3 timerState;
    /**
     * Counts down in tickTimer and is persisted as the last field of the save record. timerActive
     * is copied from the demo-mode flag.
     */
    public int remainingMillis;
    public boolean timerActive;

    /**
     * Every static handle is assigned before the init calls, because those calls go through the
     * handles. progressMax is 5, matching the last case of loadStep. The screens are built after
     * StateManager.initialize. Ending in state 12 makes the first drawState paint a black frame.
     */
    public GameCanvas3(GameView view) {
        super(view);

        instance = this;
        progressMax = 5;
        timerState = this;
        playerState = this;
        questState = this;
        achievementState = this;
        optionState = this;
        dataState = this;
        GameCanvas3.rootState = this;

        optionState.initLanguage();
        achievementState.initScoreTables();
        questState.initUnlockGrid();
        dataState.initSprites();
        GameCanvas3.rootState.resetSoundId();

        // Ten ids per language table, indexed by languageIndex.
        textIdsHigh = new int[] {20490, 20491, 20492, 20493, 20494, 20495, 20496, 20497, 20498, 20499};
        textIdsLow = new int[] {20480, 20481, 20482, 20483, 20484, 20485, 20486, 20487, 20488, 20489};
        defaultTileCache = new SparseTable();
        mainTileCache = new SparseTable();

        StateManager.initialize(view);
        menuScreen = new MainMenuScreen(super.view);
        playScreen = new GameLevel(super.view);
        helpScreen = new PlayScreen2(super.view);
        shopScreen = new BattleScene(super.view);
        statsScreen = new Player2(super.view);
        // Phase 12 starts the blank-frame-then-load sequence handled in drawState and
        // updateScreen.
        state = 12;
    }

    /**
     * When the demo timer has run out (timeEnabled), the timer message is shown and
     * menuScreen.onEnter is skipped. Either way menuScreen becomes the current screen and the
     * canvas enters state 0.
     */
    public void onStart() {
        int flag = 1;
        if (timeEnabled) {
            timerState.showTimerText();
        } else {
            menuScreen.onEnter();
            if (flag == 0) {
                changeState(666);
                return;
            }
        }
        currentScreen = menuScreen;
        changeState(0);
    }

    /**
     * State 49 is the action id that showDialog's dialog and the right key of the timer message
     * both carry, so choosing them lands here.
     */
    public void processState() {
        super.processState();
        switch (StateManager.instance.getState()) {
        case 49:
            handleDialogInput();
            break;
        }
    }

    /**
     * Runs over two frames. On state time 0 it installs the default dialog and advances the time.
     * On the next frame it calls onTimerTapped and resets StateManager.
     */
    private void handleDialogInput() {
        switch (StateManager.instance.getStateTime()) {
        case 0:
            Menu menu = StateManager.instance.createDefaultDialog();
            StateManager.instance.setMenu(menu);
            StateManager.instance.incrementStateTime();
            break;

        case 1:
            timerState.onTimerTapped();
            StateManager.instance.reset();
            break;
        }
    }

    public void updateScreen() {
        super.updateScreen();
        long currentTimeMillis = System.currentTimeMillis();
        lastTransition = (int) (currentTimeMillis - super.startTime);
        // lastTransition is kept within 1..300 ms so a long stall or a repeated timestamp can't yield a
        // huge or zero step. The play screen is held to 80 ms below.
        if (lastTransition > 300) {
            lastTransition = 300;
        } else if (lastTransition < 1) {
            lastTransition = 1;
        }
        if (currentScreen == playScreen && lastTransition > 80) {
            lastTransition = 80;
        }
        // tick is lastTransition converted to fixed-point seconds, e.g. 80 ms gives 0.08 and the 300
        // ms cap gives 0.3.
        super.tick = FixedMath.fixedMultiply(FixedMath.intToFixed(lastTransition),
                FixedMath.ONE_THOUSANDTH);
        if (currentScreen != null) {
            currentScreen.lastTransition = lastTransition;
            currentScreen.tick = super.tick;
        }
        // An open dialog takes every update, and the return skips startTime. The next normal frame
        // then measures the whole pause, and the clamp above cuts it to 300 ms or less.
        if (inDialog) {
            StateManager.instance.onKey(super.tick);
            return;
        }
        // A dirty frame returns before startTime is updated, so the next frame measures this one
        // too. The clamp bounds that step.
        if (super.dirty) {
            return;
        }
        switch (state) {
        case 0:
            // Suspension is sampled before the screen updates. StateManager gets the tick only
            // when a menu was already open before this frame, so a menu opened during the screen
            // update waits one frame before it receives input time.
            boolean wasSuspended = StateManager.instance.isSuspended();
            if (currentScreen != null) {
                currentScreen.updateScreen();
            }
            if (StateManager.instance.isSuspended() && wasSuspended) {
                StateManager.instance.onKey(super.tick);
            }
            break;

        case 13:
            // Phase 13 is reached only after phase 12 has painted one black frame.
            clearFlags();
            onEnter();
            break;
        }
        super.startTime = currentTimeMillis;
    }

    public void drawState(Graphics graphics) {
        super.drawState(graphics);
        switch (state) {
        // Clears to the background colour and draws the screen. Then, if StateManager is
        // suspended, its menu is painted on top.
        case 0:
            graphics.setColor(15790320);
            graphics.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
            if (currentScreen != null) {
                currentScreen.drawState(graphics);
            }
            if (StateManager.instance.isSuspended()) {
                StateManager.instance.paintMenu(graphics);
            }
            break;

        case 1:
        case 14:
            // nothing
            break;

        // Phase 12 paints one black frame and then moves to 13. updateScreen then calls onEnter(), so
        // loading begins only after the screen has been blanked once.
        case 12:
            paintBlackBackground(graphics);
            changeState(13);
            break;

        // Any state not handled above shows its number as text, so an unexpected state is visible
        // on screen.
        default:
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
            graphics.setColor(16777215);
            super.view.drawText(graphics, new StringBuffer().append("ALICE CANVAS DEFAULT: ").append(state).toString(), 5, 5, 0);
            break;

        // State 666 gets its own error screen.
        case 666:
            graphics.setColor(255);
            graphics.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
            graphics.setColor(16776960);
            super.view.drawText(graphics, "ALICE CANVAS ERROR", 5, 5, 0);
            break;
        }
        // The dialog is painted after every state's drawing, so it always sits on top.
        if (inDialog) {
            StateManager.instance.paint(graphics);
        } else {
            return;
        }
    }

    /**
     * Resumes StateManager, unloads the previous screen and enters the new one in that order.
     * Passing null leaves no screen, and updateScreen and drawState then skip screen work.
     */
    public static void setScreen(BaseScreen screen) {
        StateManager.instance.resume();
        if (instance.currentScreen != null) {
            instance.currentScreen.unload();
        }
        instance.currentScreen = screen;
        if (screen != null) {
            screen.onEnter();
        }
    }

    /**
     * Runs one load step per call and returns true only after the last step. Steps depend on
     * earlier ones: tiles before sprites, defaults before loading, the loaded language before
     * loadLanguageStrings.
     */
    public boolean loadStep() {
        switch (progress) {
        // Sheet 10243 must be cached before its tiles are given to the view as glyphs. The arrow
        // and sprite buffers refer to frames of sheet 10242 cached here.
        case 0:
            cacheTiles(10242);
            cacheTiles(7169);
            cacheTiles(10243);
            super.view.setGlyphs(getTiles(10243));
            arrowDown = new PixelBuffer(10242, 0);
            arrowUp = new PixelBuffer(10242, 1);
            arrowLeft = new PixelBuffer(10242, 2);
            arrowRight = new PixelBuffer(10242, 3);
            spriteDown = new PixelBuffer(10242, 13);
            spriteTop = new PixelBuffer(10242, 12);
            spriteBottom = new PixelBuffer(10242, 14);
            spriteCenter = new PixelBuffer(10242, 19);
            progress++;
            break;

        case 1:
            // Defaults are set first so that a missing record leaves them in place. When a record
            // exists, loadState overwrites them.
            achievementState.resetScores();
            questState.resetUnlocks();
            playerState.resetCounters();
            noSaveData = loadState();
            progress++;
            break;

        case 2:
            loadLanguageStrings(optionState.getLanguageIndex());
            started = true;
            // With noSaveData true the countdown is refilled to the full demo length. Otherwise
            // the value read from the record is kept.
            timeEnabled = timerState.checkTimer(noSaveData);
            progress++;
            break;

        case 3:
            // The boolean result is ignored, so a failed table read does not stop loading.
            loadTables();
            progress++;
            break;

        case 4:
            cacheMainTiles(6144);
            progress++;
            break;

        case 5:
            // Returns true without advancing progress, so any later call returns true again.
            super.view.loadPage(null);
            return true;
        }
        return false;
    }

    /**
     * language must be within 0..9 because textIdsHigh has ten entries.
     */
    public void loadLanguageStrings(int language) {
        super.view.prepareStrings(textIdsHigh[language]);
    }

    public int getHelpId() {
        return textIdsLow[optionState.getLanguageIndex()];
    }

    public String getLoadingText() {
        return AliceMIDlet.loadingTexts[optionState.getLanguageIndex()];
    }

    public String getPausedText() {
        return AliceMIDlet.pausedTexts[optionState.getLanguageIndex()];
    }

    private boolean loadTables() {
        // Reads 360 ints, one sine value per degree. On an IOException the stream is closed and
        // false is returned before cosTable is built. Any other Throwable is rethrown after
        // closing.
        DataInputStream stream = super.view.getStream(10241);
        try {
            for (int i = 0; i < 360; i++) {
                FixedMath.sinTable[i] = stream.readInt();
            }
        } catch (IOException ex) {
            boolean loaded = false;
            try {
                loaded = false;
                stream.close();
            } catch (IOException closeEx) {
            }
            return loaded;
        } catch (Throwable ex) {
            try {
                stream.close();
            } catch (IOException closeEx) {
            }
            throw ex;
        }
        try {
            stream.close();
        } catch (IOException ex) {
        }
        // cosine is the sine shifted by 90 degrees
        for (int i = 0; i < 360; i++) {
            // For example, cosTable[0] takes sinTable[90], and cosTable[300] takes sinTable[30]
            // because (300 + 90) % 360 is 30.
            FixedMath.cosTable[i] = FixedMath.sinTable[(i + 90) % 360];
        }
        return true;
    }

    private void clearFlags() {
    }

    private void paintBlackBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
    }

    public void updateMaxTileValue() {
        // getTilesForIndex also writes selectedLevel, here with the value it already holds.
        SpriteFrame[] tiles = getTilesForIndex(GameCanvas3.selectedLevel);
        short max = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].regionWidth > max) {
                max = tiles[i].regionWidth;
            }
        }
        maxTileValue = max;
    }

    public void showExit() {
        super.view.notifyState(3);
    }

    public void showDialog() {
        inDialog = true;
        Menu menu;
        // After loading, the dialog is built by StateManager with action 49, which processState
        // handles. Before loading, a hidden auto-firing menu is built that carries only the paused
        // text. Both get the same left key.
        if (started) {
            menu = StateManager.instance.createDialog(StateManager.instance, 4, 3, null, 0, 0, null, 49, false, false);
        } else {
            menu = new Menu(this);
            menu.setIds(0, 0);
            menu.setRightKey(3, null);
            menu.setVisible(false);
            menu.setAutoFire(true);
            String text = getPausedText();
            menu.addItem(StateManager.instance.buildLabel(text));
        }
        menu.setLeftKey(3, null);
        StateManager.instance.setDialog(menu);
    }

    public void showAlert(Menu menu) {
        inDialog = true;
        StateManager.instance.setDialog(menu);
    }

    /**
     * Music restarts only when musicEnabled is true, and resumeMusic itself acts only in mode 1
     * when nothing is playing.
     */
    public void clearDialog() {
        inDialog = false;
        if (rootState.musicEnabled) {
            rootState.resumeMusic();
        }
    }

    public boolean isDialogOpen() {
        return inDialog;
    }

    /**
     * Runs the same resets as load step 1 and then writes them at once.
     */
    public void resetAll() {
        achievementState.resetScores();
        questState.resetUnlocks();
        playerState.resetCounters();
        saveState();
    }

    /**
     * Saves only while the demo timer is active.
     */
    public void saveIfTimerDone() {
        if (timerState.isTimerActive()) {
            saveState();
        }
    }

    public void saveState() {
        // The record is one int of sound mode, then 36 + 9 score ints, then the retry int and 12
        // unlock booleans, then one boolean and four player ints, then the timer int. That is 52
        // ints and 13 booleans, 221 bytes, so the 100-byte buffer grows. loadState reads the
        // fields in this order.
        ByteArrayOutputStream out = new ByteArrayOutputStream(100);
        DataOutputStream dataOut = new DataOutputStream(out);
        try {
            optionState.writeSoundMode(dataOut);
            achievementState.writeScores(dataOut);
            questState.writeUnlocks(dataOut);
            playerState.writeFields(dataOut);
            timerState.writeTimer(dataOut);
        } catch (IOException ex) {
        }
        byte[] data = out.toByteArray();
        // When the store rejects the write, an alert dialog with action 132 is shown through
        // showAlert, which also sets inDialog.
        if (!super.view.saveStore(0, data)) {
            Menu menu = StateManager.instance.createDialog(StateManager.instance, 4, 3, null, 0, 0, null, 132, false, true);
            instance.showAlert(menu);
        }
        try {
            out.close();
            dataOut.close();
        } catch (IOException ex) {
        }
    }

    public boolean loadState() {
        // Returns true only when no record exists. If a read fails partway, the fields read so far
        // keep their new values and the rest keep the defaults set in load step 1, and the method
        // still returns false.
        byte[] data = super.view.loadStore(0);
        if (data == null) {
            return true;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        DataInputStream dataIn = new DataInputStream(in);
        try {
            optionState.readSoundVolume(dataIn);
            achievementState.readScores(dataIn);
            questState.readUnlocks(dataIn);
            playerState.readFields(dataIn);
            timerState.readTimer(dataIn);
        } catch (IOException ex) {
        }
        try {
            in.close();
            dataIn.close();
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Returns -1 for any other screen. unlock and isUnlocked use the result as an array index, so
     * such a screen throws ArrayIndexOutOfBoundsException there.
     */
    public int indexOfScreen(BaseScreen screen) {
        int index = -1;
        if (screen == playScreen) {
            index = 0;
        } else if (screen == helpScreen) {
            index = 1;
        } else if (screen == shopScreen) {
            index = 2;
        } else if (screen == statsScreen) {
            index = 3;
        }
        return index;
    }

    public static void cacheMainTiles(int index) {
        // Stores into defaultTileCache, the table that clearTileCache and removeTile affect.
        SpriteFrame[] tiles = instance.view.getSprites(index);
        instance.defaultTileCache.put(index, tiles);
    }

    public static void cacheTiles(int index) {
        // Stores into mainTileCache, which lookups try first and which the clear and remove
        // helpers leave alone.
        SpriteFrame[] tiles = instance.view.getSprites(index);
        instance.mainTileCache.put(index, tiles);
    }

    public static void clearTileCache() {
        instance.defaultTileCache.clear();
    }

    public static void removeTile(int index) {
        instance.defaultTileCache.remove(index);
    }

    public static SpriteFrame getSprite(PixelBuffer buffer) {
        return getSpriteFrame(buffer.sheetId, buffer.frameIndex);
    }

    /**
     * Returns null when the sheet is in neither cache. The frame index is not range-checked.
     */
    public static SpriteFrame getSpriteFrame(int sheet, int frame) {
        SpriteFrame[] tiles = instance.mainTileCache.get(sheet);
        if (tiles == null) {
            tiles = instance.defaultTileCache.get(sheet);
        }
        if (tiles == null) {
            return null;
        }
        return tiles[frame];
    }

    public static SpriteFrame[] getTiles(int index) {
        SpriteFrame[] tiles = instance.mainTileCache.get(index);
        if (tiles == null) {
            tiles = instance.defaultTileCache.get(index);
        }
        return tiles;
    }

    /**
     * Every index resolves to sheet 10243. The index is only recorded in selectedLevel.
     */
    public static SpriteFrame[] getTilesForIndex(int index) {
        SpriteFrame[] tiles;
        switch (index) {
        case 0:
        case 1:
        default:
            tiles = getTiles(10243);
            break;
        }
        selectedLevel = index;
        return tiles;
    }

    // replaces each "$n" in the text with args[n]
    public static String formatString(String[] args, int id) {
        String text = GameCanvas2.instance.getString(id);
        StringBuffer buffer = new StringBuffer();
        int pos = 0;
        // Each placeholder is "$" plus exactly one following character, so indexes go up to 9. For
        // example, with "A $0 B" and args {"x"}, "A " and "x" are appended and the text becomes "
        // B". No "$" remains, so the result is "A x B". An index past args gives a space, and a
        // trailing "$" is kept as it is.
        while (pos < text.length()) {
            pos = text.indexOf("$");
            if (pos < 0) {
                break;
            }
            if (pos < text.length() - 1) {
                buffer.append(text.substring(0, pos));
                int value = GameView.parseIntOrDefault(
                        text.substring(pos + 1, pos + 2), 0);
                if (value < args.length) {
                    buffer.append(args[value]);
                } else {
                    buffer.append(" ");
                }
                text = text.substring(pos + 2, text.length());
                pos = 0;
            } else {
                break;
            }
        }
        buffer.append(text);
        return buffer.toString();
    }

    /**
     * A reset round starts at level 1 with no attempts.
     */
    private void resetCounters() {
        active = false;
        attemptCount = 0;
        successCount = 0;
        totalScore = 0;
        level = 1;
    }

    public void readFields(DataInputStream stream) throws IOException {
        active = stream.readBoolean();
        attemptCount = stream.readInt();
        successCount = stream.readInt();
        totalScore = stream.readInt();
        level = stream.readInt();
    }

    public void writeFields(DataOutputStream stream) throws IOException {
        stream.writeBoolean(active);
        stream.writeInt(attemptCount);
        stream.writeInt(successCount);
        stream.writeInt(totalScore);
        stream.writeInt(level);
    }

    /**
     * A new round always starts on the play screen with counters cleared.
     */
    public void startLevel(int level) {
        active = true;
        attemptCount = 0;
        successCount = 0;
        totalScore = 0;
        this.level = level;
        playScreen.setLevel(level);
        playScreen.setTournament(1);
        setScreen(playScreen);
    }

    /**
     * Every attempt is saved at once, so progress survives an exit mid-round.
     */
    public void addAttempt(int points, boolean success) {
        totalScore += points;
        attemptCount++;
        if (success) {
            successCount++;
        }
        saveState();
    }

    public void startNextScreen() {
        BaseScreen screen;
        // The attempt count picks the next screen: 0 gives play, 1 help, 2 shop and 3 stats. Any
        // other count falls back to play.
        switch (attemptCount) {
        case 0:
        default:
            screen = playScreen;
            break;

        case 1:
            screen = helpScreen;
            break;

        case 2:
            screen = shopScreen;
            break;

        case 3:
            screen = statsScreen;
            break;
        }
        screen.setLevel(level);
        screen.setTournament(1);
        setScreen(screen);
    }

    public boolean isActive() {
        return active;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    /**
     * A round ends after four attempts and is won with three successes, so three of four is
     * enough.
     */
    public boolean isFinished() {
        return attemptCount >= 4;
    }

    public boolean isWon() {
        return successCount >= 3;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public void finishRound() {
        // On a win the score goes into the defaultScores row given by level, which only accepts
        // levels 0..2. The result of tryRetry is not used.
        if (isWon()) {
            achievementState.insertDefaultScore(totalScore, "Faka maka", level);
            questState.tryRetry();
        }
        resetCounters();
        saveState();
    }

    public void initUnlockGrid() {
        unlockGrid = new boolean[4][3];
    }

    public void unlock(BaseScreen screen, int slot) {
        int index = indexOfScreen(screen);
        // Persists at once. A screen outside the four throws here, because indexOfScreen returns
        // -1.
        unlockGrid[index][slot] = true;
        saveState();
    }

    public boolean isUnlocked(BaseScreen screen, int slot) {
        int index = indexOfScreen(screen);
        return unlockGrid[index][slot];
    }

    /**
     * Allows two increments. For example, from 0 it returns true (1), then true (2), then false
     * with the count held at 2.
     */
    public boolean tryRetry() {
        retryCount++;
        if (retryCount > 2) {
            retryCount = 2;
            return false;
        }
        return true;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sets the maximum retry count and opens every slot without saving.
     */
    public void unlockAll() {
        retryCount = 2;
        for (int row = 0; row < unlockGrid.length; row++) {
            for (int col = 0; col < unlockGrid[row].length; col++) {
                unlockGrid[row][col] = true;
            }
        }
    }

    /**
     * Leaves only the first slot of the play screen open.
     */
    private void resetUnlocks() {
        retryCount = 0;
        for (int row = 0; row < unlockGrid.length; row++) {
            for (int col = 0; col < unlockGrid[row].length; col++) {
                unlockGrid[row][col] = false;
            }
        }
        unlockGrid[0][0] = true;
    }

    public void writeUnlocks(DataOutputStream stream) throws IOException {
        stream.writeInt(retryCount);
        for (int row = 0; row < unlockGrid.length; row++) {
            for (int col = 0; col < unlockGrid[row].length; col++) {
                stream.writeBoolean(unlockGrid[row][col]);
            }
        }
    }

    public void readUnlocks(DataInputStream stream) throws IOException {
        retryCount = stream.readInt();
        for (int row = 0; row < unlockGrid.length; row++) {
            for (int col = 0; col < unlockGrid[row].length; col++) {
                unlockGrid[row][col] = stream.readBoolean();
            }
        }
    }

    public void initScoreTables() {
        defaultScores = new int[3][3];
        scoreTables = new Object[4];
        for (int i = 0; i < 4; i++) {
            scoreTables[i] = new Object[3];
            Object[] row = (Object[]) scoreTables[i];
            for (int col = 0; col < 3; col++) {
                row[col] = new int[3];
            }
        }
    }

    /**
     * The tables are descending, so this finds the first entry the score beats strictly. With
     * {3000, 2000, 1000}, a score of 2500 gives 1 and 1000 gives -1.
     */
    public int findScorePosition(BaseScreen screen, int table, int score) {
        int index = indexOfScreen(screen);
        int[] scores = (int[]) ((Object[]) scoreTables[index])[table];
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike indexOfScreen, an unknown screen falls back to table 0 here. Inserting 2500 into
     * {3000, 2000, 1000} shifts 2000 down, drops 1000, gives {3000, 2500, 2000}, saves and returns
     * 1.
     */
    public int insertScore(BaseScreen screen, int table, int score) {
        int index = 0;
        if (screen == playScreen) {
            index = 0;
        } else if (screen == helpScreen) {
            index = 1;
        } else if (screen == shopScreen) {
            index = 2;
        } else if (screen == statsScreen) {
            index = 3;
        }
        int[] scores = (int[]) ((Object[]) scoreTables[index])[table];
        for (int i = 0; i < scores.length; i++) {
            if (score > scores[i]) {
                for (int j = scores.length - 2; j >= i; j--) {
                    scores[j + 1] = scores[j];
                }
                scores[i] = score;
                saveState();
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same shift as insertScore. A score equal to an existing entry goes below it, and
     * one that beats no entry leaves the row unchanged and nothing is saved.
     */
    public void insertDefaultScore(int score, String name, int table) {
        int[] scores = defaultScores[table];
        int i = 0;
        while (i < scores.length) {
            if (score <= scores[i]) {
                i++;
                continue;
            }
            for (int j = scores.length - 2; j >= i; j--) {
                scores[j + 1] = scores[j];
            }
            scores[i] = score;
            saveState();
            break;
        }
    }

    /**
     * Writes the 36 screen-table ints first and then the 9 default ints. readScores must keep this
     * order.
     */
    public void writeScores(DataOutputStream stream) throws IOException {
        for (int i = 0; i < 4; i++) {
            Object[] row = (Object[]) scoreTables[i];
            for (int col = 0; col < 3; col++) {
                int[] scores = (int[]) row[col];
                for (int k = 0; k < scores.length; k++) {
                    stream.writeInt(scores[k]);
                }
            }
        }
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j < defaultScores[i].length; j++) {
                stream.writeInt(defaultScores[i][j]);
            }
        }
    }

    /**
     * Screen tables become 3000, 2000, 1000 and default rows become 45000, 30000, 15000, each
     * descending as the insert methods expect.
     */
    private void resetScores() {
        for (int i = 0; i < 4; i++) {
            Object[] row = (Object[]) scoreTables[i];
            for (int col = 0; col < 3; col++) {
                int[] scores = (int[]) row[col];
                for (int k = 0; k < scores.length; k++) {
                    scores[k] = 1000 * (3 - k);
                }
            }
        }
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j < defaultScores[i].length; j++) {
                defaultScores[i][j] = 15000 * (3 - j);
            }
        }
    }

    public void readScores(DataInputStream stream) throws IOException {
        for (int i = 0; i < 4; i++) {
            Object[] row = (Object[]) scoreTables[i];
            for (int col = 0; col < 3; col++) {
                int[] scores = (int[]) row[col];
                for (int k = 0; k < scores.length; k++) {
                    scores[k] = stream.readInt();
                }
            }
        }
        for (int i = 0; i <= 2; i++) {
            for (int j = 0; j < defaultScores[i].length; j++) {
                defaultScores[i][j] = stream.readInt();
            }
        }
    }

    private void initLanguage() {
        languageIndex = AliceMIDlet.defaultLanguage;
    }

    public int getLanguageIndex() {
        return languageIndex;
    }

    public int getSoundVolume() {
        return soundVolume;
    }

    private void readSoundVolume(DataInputStream stream) throws IOException {
        soundVolume = stream.readInt();
    }

    public void writeSoundMode(DataOutputStream stream) throws IOException {
        stream.writeInt(rootState.soundMode);
    }

    /**
     * Replaces the whole array, which drops any Animation still held.
     */
    public void initSprites() {
        spriteCount = 0;
        spriteSlots = new Animation[301];
    }

    /**
     * Returns null for slots outside 1..300 as well as for empty slots.
     */
    public Animation getSpriteSlot(int slot) {
        if (slot <= 300 && slot > 0) {
            if (spriteSlots[slot] == null) {
            }
            return spriteSlots[slot];
        }
        return null;
    }

    /**
     * Takes the lowest free slot from 1 up and passes that slot number to the Animation. It
     * returns -1 when all 300 are used.
     */
    public int addSprite(SpriteFrame[] frames, int x, int y) {
        for (int slot = 1; slot <= 300; slot++) {
            if (spriteSlots[slot] == null) {
                spriteSlots[slot] = new Animation(slot, frames, x, y);
                spriteCount++;
                return slot;
            }
        }
        return -1;
    }

    public int addSpriteById(int id, int x, int y) {
        for (int slot = 1; slot <= 300; slot++) {
            if (spriteSlots[slot] == null) {
                spriteSlots[slot] = new Animation(slot, id, x, y);
                spriteCount++;
                return slot;
            }
        }
        return -1;
    }

    /**
     * The slot is not bounds-checked here, unlike removeSprite.
     */
    public void updateSprite(int slot) {
        if (spriteSlots[slot] != null) {
            spriteSlots[slot].refresh();
        }
    }

    /**
     * Returns false for slot 0, an out-of-range slot or an empty slot. Otherwise the frames are
     * cleared before the slot is freed.
     */
    public boolean removeSprite(int slot) {
        if (slot <= 0 || slot >= spriteSlots.length || spriteSlots[slot] == null) {
            return false;
        }
        spriteSlots[slot].clearFrames();
        spriteSlots[slot] = null;
        spriteCount--;
        return true;
    }

    /**
     * Each removal goes through removeSprite so clearFrames runs. initSprites then starts a fresh
     * table with a zero count.
     */
    public void clearAllSprites() {
        for (int i = 0; i < 300; i++) {
            removeSprite(i);
        }
        initSprites();
    }

    /**
     * soundPlayer stays null until this runs, and the sound methods below use it without a null
     * check.
     */
    public void initSoundPlayer() {
        soundPlayer = new SoundPlayer(super.view, 11);
    }

    private void resetSoundId() {
        nextSoundId = 1;
    }

    public void setSoundMode(int mode) {
        soundMode = mode;
        soundPlayer.setEnabled(mode != 0);
    }

    public int getSoundMode() {
        return soundMode;
    }

    public void loadMusic(int soundId) {
        soundPlayer.load(0, soundId, -1, 0);
    }

    /**
     * Ids are handed out from 1 upward, because channel 0 is the one loadMusic uses.
     */
    public int loadSound(int sound) {
        int soundId = nextSoundId;
        nextSoundId++;
        soundPlayer.load(soundId, sound, 1, 0);
        return soundId;
    }

    /**
     * Unloads ids 0 up to the last one handed out, the music included, and restarts numbering at
     * 1.
     */
    public void stopAllSound() {
        pauseMusic();
        stopChannel();
        for (int i = 0; i < nextSoundId; i++) {
            soundPlayer.unload(i);
        }
        nextSoundId = 1;
    }

    public void startMusic() {
        if (soundMode == 1) {
            soundPlaying = true;
            soundPlayer.setVolume(0, 100);
            soundPlayer.requestPlay(0, 0);
        }
    }

    public boolean isSoundPlaying() {
        return soundPlaying;
    }

    public void pauseMusic() {
        // The soundPlaying flag makes a second call a no-op.
        if (soundPlaying) {
            soundPlayer.stopCurrent(0);
            soundPlaying = false;
        }
    }

    public void playEffect(int effect) {
        // Effects play on channel 0, the same channel as music.
        if (soundMode == 2) {
            soundPlayer.setVolume(0, 100);
            soundPlayer.requestPlay(0, effect);
        }
    }

    public void stopChannel() {
        soundPlayer.stopCurrent(0);
    }

    public void pauseOrStop() {
        if (soundMode == 1) {
            pauseMusic();
        } else if (soundMode == 2) {
            stopChannel();
        }
    }

    public void resumeMusic() {
        if (soundMode == 1 && !soundPlaying) {
            startMusic();
        }
    }

    public boolean checkTimer(boolean reset) {
        // With reset true the countdown is refilled, e.g. a demoTime of 5 gives 300000 ms. It
        // returns true only in demo mode with no time left.
        timerActive = AliceMIDlet.demoMode;
        if (reset) {
            remainingMillis = AliceMIDlet.demoTime * 60 * 1000;
        }
        if (timerActive && remainingMillis <= 0) {
            return true;
        }
        return false;
    }

    public boolean isTimerActive() {
        return timerActive;
    }

    public boolean tickTimer(int elapsed) {
        // Saves once, at the crossing. For example, 50 ms left and 80 elapsed gives -30, clamped
        // to 0, and returns true. Later calls do nothing because the remainder is 0.
        boolean expired = false;
        if (timerActive && remainingMillis > 0) {
            remainingMillis -= elapsed;
            if (remainingMillis <= 0) {
                remainingMillis = 0;
                expired = true;
                saveState();
            }
        }
        return expired;
    }

    public void readTimer(DataInputStream stream) throws IOException {
        remainingMillis = stream.readInt();
    }

    public void writeTimer(DataOutputStream stream) throws IOException {
        stream.writeInt(remainingMillis);
    }

    public void showTimerText() {
        // All sound is stopped before the message is shown.
        rootState.stopAllSound();
        String timeText;
        if (remainingMillis <= 0) {
            timeText = super.view.getString(127);
        } else {
            // For example, 125400 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05".
            // Text 128 holds the time and text 126 wraps that, while text 127 is used once the
            // time is gone.
            int minutes = remainingMillis / 60000;
            int seconds = remainingMillis / 1000 - minutes * 60;
            StringBuffer buffer = new StringBuffer();
            buffer.append(minutes);
            buffer.append(":");
            if (seconds < 10) {
                buffer.append("0");
            }
            buffer.append(seconds);
            timeText = formatString(new String[] {buffer.toString()}, 128);
        }
        String message = formatString(new String[] {timeText}, 126);
        Menu menu = new Menu(instance);
        // The right key carries action 49, which processState routes back to onTimerTapped.
        // StateManager is suspended so that updateScreen feeds the menu its ticks.
        menu.setMiddleKey(48, null);
        menu.setRightKey(49, null);
        menu.setIds(129, 5);
        TextBox textBox = StateManager.instance.buildLabel(message);
        menu.addItem(textBox);
        menu.addChild(textBox);
        StateManager.instance.setMenu(menu);
        StateManager.instance.suspend();
    }

    public void onTimerTapped() {
        // If the demo URL opens, the exit notice is sent. Otherwise a dialog with action 130 is
        // shown instead.
        if (((GameView) GameCanvas2.instance).openUrl(AliceMIDlet.demoUrl)) {
            instance.showExit();
        } else {
            Menu menu = StateManager.instance.createDialog(instance, 0, 0, null, 5, 48, null, 130, false, false);
            StateManager.instance.setMenu(menu);
        }
    }
}
