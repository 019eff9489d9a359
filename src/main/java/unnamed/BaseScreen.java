/*
 * Base for game screens that run a loading state (1), which is left on the first update where
 * loadStep returns true, and then a running state (0). updateScreen forces state 0 when the shared
 * timer expires, except on the game instance and the menu screen. It then handles loading and
 * calls processState, which acts on the global StateManager state 52 (retry) or 75 (help selector)
 * over successive calls counted by its state time. Menu actions come back through onEvent, which
 * chains score entry, the unlock prompt and round results. A fixed-point countdown drives a
 * warning blink through consumeTime, setTimeLeft and addTime, and drawTimer shows it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements EventListener {

    public GameView view;
    public static String title = "";
    public BaseScreen self;
    /**
     * 1 while loading and 0 once running; drawState draws only these two.
     */
    public int state;
    /**
     * Passed to the shared timer's tickTimer on each update.
     */
    public int lastTransition;
    public int tick;
    public long startTime;
    /**
     * The progress bar is clipped to progress / progressMax of its width; the starting values give
     * an empty bar and a nonzero divisor.
     */
    public int progress = 0;
    public int progressMax = 1;
    public long pauseUntil;
    /**
     * Written by setLevel; selects the score table, the unlock entry, the help panel and the
     * prompt string.
     */
    public int playerIndex = 1;
    public int level = 0;
    public boolean finished;
    /**
     * Set by showHighScores, passed to playerState by showResult, and cleared by onStart and
     * retry.
     */
    private int roundScore;
    /**
     * True only on the update that leaves loading, and cleared at the start of each update.
     */
    public boolean dirty;
    /**
     * The pause menu, also handed to the help selector as its parent.
     */
    public Menu pendingMenu;
    public static final int BLINK_PERIOD = FixedMath.HALF;
    public static final int WARN_TIME = FixedMath.TEN;
    private int timeLeft;
    private int blinkTimer;
    /**
     * Remaining warning time; the blink toggles only while this is positive.
     */
    private int warningTimer;
    private boolean blinkVisible = true;
    private boolean warningActive = false;

    public BaseScreen(GameView newView) {
        this.view = newView;
        startTime = System.currentTimeMillis();
        this.view.setFrameTarget(10);
        this.view.limitFrameMs(300);
        this.self = this;
    }

    /**
     * Returns the screen to loading with an empty progress bar.
     */
    public boolean onEnter() {
        progress = 0;
        state = 1;
        return true;
    }

    public boolean unload() {
        return true;
    }

    /**
     * onExit runs while state still holds the old value, and onStateChanged runs after the new one
     * is stored.
     */
    public void changeState(int newState) {
        onExit();
        this.state = newState;
        onStateChanged();
    }

    public void onExit() {
        // Default no-op
    }

    public void onStateChanged() {
        // Default no-op
    }

    /**
     * Music is started only when no sound is playing, so a retry does not restart a running track.
     */
    public void onStart() {
        roundScore = 0;
        view.loadPage(null);
        GameCanvas3.instance.saveIfTimerDone();

        if (!GameCanvas3.rootState.isSoundPlaying()) {
            GameCanvas3.rootState.startMusic();
        }
    }

    public void updateScreen() {
        dirty = false;
        // On an expired timer the return skips both the loading step and processState for this
        // update.
        if (this != GameCanvas3.instance && this != GameCanvas3.menuScreen
                && GameCanvas3.timerState.tickTimer(lastTransition)) {
            changeState(0);
            // Shown after the state change, so no menu the screen sets on leaving its state covers it.
            GameCanvas3.timerState.showTimerText();
            return;
        }

        switch (state) {
            // loadStep is true by default, so the loading state is left on the first update.
            case 1:
                if (loadStep()) {
                    changeState(0);
                    // onStart runs after the switch to state 0, and dirty reports the transition
                    // to the caller.
                    onStart();
                    dirty = true;
                }
                break;
            default:
                // Default behavior - no action
                break;
        }

        // Other screens always process the global state, while the game instance does so only in
        // state 49, or in state 75 with a dialog open.
        if (this != GameCanvas3.instance || (StateManager.instance.getState() == 49
                || (StateManager.instance.getState() == 75 && GameCanvas3.instance.isDialogOpen()))) {
            processState();
        }
    }

    public void processState() {
        switch (StateManager.instance.getState()) {
            case 52:
                handleRetry();
                break;
            case 75:
                handleHelp();
                break;
            default:
                // Default case - no action
                break;
        }
    }

    /**
     * The work is split over two calls by the state time. Step 0 installs a hidden dialog as the
     * menu and advances, and step 1 resets StateManager and restarts the round.
     */
    private void handleRetry() {
        switch (StateManager.instance.getStateTime()) {
            case 0: {
                Menu dialog = StateManager.instance.createDialog(this, 0, 0, null, 0, 0, null, 56, false, true);
                dialog.setVisible(false);
                StateManager.instance.setMenu(dialog);
                StateManager.instance.incrementStateTime();
                break;
            }
            case 1: {
                StateManager.instance.reset();
                retry();
                break;
            }
        }
    }

    /**
     * The state argument must be an Object[] holding an Integer index from 0 to 3, a Boolean
     * dialog flag and a parent Menu. showPauseMenu and buildSelector build it in that layout.
     */
    private void handleHelp() {
        int stateTime = StateManager.instance.getStateTime();
        Object[] args = (Object[]) StateManager.instance.getStateArg();
        int gameIndex = ((Integer) args[0]).intValue();
        boolean isDialog = ((Boolean) args[1]).booleanValue();
        Menu parentMenu = (Menu) args[2];

        switch (stateTime) {
            // A hidden placeholder is installed as the dialog or as the menu, depending on the
            // flag, before the selector is built on the next call.
            case 0: {
                Menu parentDialog = StateManager.instance.createDialog(GameCanvas3.instance, 0, 0, null, 0, 0, null, 56,
                        false, true);
                parentDialog.setVisible(false);

                if (isDialog) {
                    StateManager.instance.setDialog(parentDialog);
                } else {
                    StateManager.instance.setMenu(parentDialog);
                }

                StateManager.instance.incrementStateTime();
                break;
            }
            // The selector replaces the placeholder in the same slot. The loop then holds this
            // thread for 300 ms before the global state is reset.
            case 1: {
                Menu helpMenu = buildSelector(gameIndex, isDialog, parentMenu);

                if (!isDialog) {
                    StateManager.instance.setMenu(helpMenu);
                } else {
                    StateManager.instance.setDialog(helpMenu);
                }

                pauseUntil = System.currentTimeMillis();

                while (System.currentTimeMillis() - pauseUntil < 300L) {
                    // Busy-wait for a 300 ms pause
                }

                StateManager.instance.reset();
                break;
            }
        }
    }

    /**
     * selected must be 0 to 3, since both tables have four entries. With a parent, the middle key
     * is action 4 when the flag is set and action 1 otherwise; without a parent it is action 5. Up
     * and down fire action 75 with arguments in the layout handleHelp reads, so each press
     * rebuilds the selector on a neighbouring entry.
     */
    private Menu buildSelector(int selected, boolean wrapSelection, Menu parentMenu) {
        int[] captions = { 38, 39, 40, 41 };
        int[] titles = { 32, 33, 34, 35 };
        int actionId = captions[selected];
        int titleResId = titles[selected];
        Menu container = new Menu(GameCanvas3.instance);
        container.setIds(0, 7);

        if (parentMenu != null) {
            if (wrapSelection) {
                container.setMiddleKey(4, parentMenu);
            } else {
                container.setMiddleKey(1, parentMenu);
            }
        } else {
            container.setMiddleKey(5, null);
        }

        // Cycle through the four entries in both directions
        int nextTab = (selected + 1) % 4;
        // Adding 4 before subtracting keeps the operand nonnegative, because Java's % keeps the
        // dividend's sign: selected 0 gives (0 + 3) % 4 = 3 rather than -1.
        int prevTab = (selected + 4 - 1) % 4;
        Integer nextIndex = new Integer(nextTab);
        Integer prevIndex = new Integer(prevTab);
        Boolean dialogFlag = new Boolean(wrapSelection);
        container.setUpKey(75, new Object[] { prevIndex, dialogFlag, parentMenu });
        container.setDownKey(75, new Object[] { nextIndex, dialogFlag, parentMenu });

        TextBox titleBox = TextBox.ofList();
        titleBox.setWidth(FixedMath.NINE_TENTHS);
        titleBox.setHeight(33);
        titleBox.setFilled(true);

        TextBox headerTextBox = TextBox.ofResource(titleResId);
        titleBox.add(headerTextBox);
        TextBox selectorButton = StateManager.instance.buildButton(actionId);
        TextBox modalContainer = TextBox.ofList();
        modalContainer.applyAlignment(3);
        modalContainer.setSizeScreen(FixedMath.NINE_TENTHS, FixedMath.NINE_TENTHS);
        int spacing = FixedMath.fixedToInt(FixedMath.fixedRatioScaled(6, 100, ScreenUtil.screenHeight));
        modalContainer.setSpacing(spacing);
        modalContainer.add(titleBox);
        modalContainer.add(selectorButton);
        modalContainer.fitHeight();
        // Subtraction binds tighter than the shift, so y is (height - 22) >> 1; for a height of
        // 320 that is 149.
        modalContainer.moveTo(ScreenUtil.screenWidth >> 1, ScreenUtil.screenHeight - 22 >> 1);
        container.addItem(modalContainer);
        container.addChild(selectorButton);
        StateManager.instance.addArrows(container, headerTextBox);
        titleBox.handleKey(6);
        selectorButton.handleKey(6);
        selectorButton.handleKey(1);
        headerTextBox.setSelected(false);
        return container;
    }

    /**
     * With a region 16 wide and 20 high, the icon is painted at (16, 12) and the text at (32, 22),
     * half a region lower.
     */
    public void drawScore(Graphics g, int score) {
        SpriteFrame sprite = GameCanvas3.getSpriteFrame(10242, 17);
        short scaleFactor = sprite.regionWidth;
        int baseX = scaleFactor;
        int baseY = (sprite.regionHeight >> 1) + 2;
        sprite.paint(g, baseX, baseY, 0);
        baseX = scaleFactor << 1;
        baseY += sprite.regionHeight >> 1;
        g.setColor(16766303);
        view.drawText(g, String.valueOf(score), baseX, baseY, 36);
    }

    /**
     * Icons are half a region width apart. spacing + 1 steps are reserved from the right edge, so
     * a width of 240, a region of 20 and a spacing of 3 start at x 200.
     */
    public void drawLives(Graphics g, int count, int spacing) {
        SpriteFrame sprite = GameCanvas3.getSpriteFrame(10242, 14);
        int spacingPx = sprite.regionWidth >> 1;
        int baseY = (sprite.regionHeight >> 1) + 2;
        int offsetX = ScreenUtil.screenWidth - spacingPx * (spacing + 1);

        // Icon i sits at offsetX + i * spacingPx, so in the example above the third icon is at
        // 220.
        for (int i = 0; i < count; i++) {
            sprite.paint(g, offsetX + i * spacingPx, baseY, 0);
        }
    }

    /**
     * State 0 fills the screen with a solid colour and state 1 draws the loading screen; any other
     * state draws nothing here.
     */
    public void drawState(Graphics g) {
        switch (state) {
            case 0:
                g.setColor(6955106);
                g.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
                break;
            case 1:
                drawBackground(g);
                break;
        }
    }

    /**
     * Returning false keeps the screen in state 1, so subclasses can spread loading over several
     * updates.
     */
    public boolean loadStep() {
        return true;
    }

    public void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
        int centerX = ScreenUtil.screenWidth >> 1;
        int spriteY = (ScreenUtil.screenHeight >> 1) - 10;
        int textY = (ScreenUtil.screenHeight >> 1) + 10;
        SpriteFrame bgAnim;

        if (GameCanvas3.spriteDown != null) {
            bgAnim = GameCanvas3.getSprite(GameCanvas3.spriteDown);
            bgAnim.paint(g, centerX, spriteY, 0);
        }

        if (GameCanvas3.spriteCenter != null) {
            SpriteFrame progressAnim = GameCanvas3.getSprite(GameCanvas3.spriteCenter);
            // The clip width is measured from the screen's left edge. For progress 3 of 4 and a
            // region 80 wide, it is 3 * 80 / 4 = 60.
            g.setClip(0, 0, progress * progressAnim.regionWidth / progressMax, ScreenUtil.screenHeight);
            progressAnim.paint(g, centerX, textY, 0);
        }

        g.setColor(16776960);
        // The clip is reset before the label is drawn, so the text is not cut to the progress
        // width.
        g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
        String levelLabel = GameCanvas3.instance.getLoadingText();

        if (levelLabel != null) {
            // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; anchor 17 is
            // HCENTER | TOP.
            g.setFont(Font.getFont(0, 0, 8));
            g.setColor(15597568);
            g.drawString(levelLabel, centerX, textY + 2, 17);
        }
    }

    /**
     * Hidden while loading. The icon is placed one region width from the left when advancing, or
     * one region width from the right otherwise, with a 1-pixel bottom margin.
     */
    public void drawHint(Graphics g, boolean isAdvance) {
        if (state == 1) {
            return;
        }

        SpriteFrame sprite = GameCanvas3.getSpriteFrame(10242, 0);
        int y = ScreenUtil.screenHeight - sprite.regionHeight - 1;
        sprite.paint(g, isAdvance ? 0 + sprite.regionWidth : ScreenUtil.screenWidth - sprite.regionWidth, y, 0);
    }

    public void onMenuEvent(int actionId, Menu menu) {
        // Default behavior - no action
    }

    /**
     * StateManager handles every event first; the cases below add screen-specific reactions. Event
     * 70 is forwarded to the menu screen as event 140.
     */
    public void onEvent(int event, Object data) {
        StateManager.instance.onEvent(event, data);

        switch (event) {
            case 48: {
                GameCanvas3.instance.showExit();
                break;
            }
            case 50: {
                // For event 50 the payload is an Integer score.
                showHighScores(((Integer) data).intValue());
                GameCanvas3.instance.saveIfTimerDone();
                break;
            }
            case 53: {
                GameCanvas3.instance.clearDialog();
                GameCanvas3.setScreen(GameCanvas3.menuScreen);
                break;
            }
            case 60: {
                showPlayerMenu();
                break;
            }
            case 61: {
                showResult();
                break;
            }
            case 70: {
                GameCanvas3.menuScreen.onEvent(140, data);
                break;
            }
        }
    }

    public void setLevel(int level) {
        this.playerIndex = level;
    }

    /**
     * Stores into level. Zero gives showHighScores a right key that returns to the menu (event 53),
     * and anything else one that opens the player menu (event 60).
     */
    public void setTournament(int tournament) {
        this.level = tournament;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void retry() {
        roundScore = 0;
        onStart();
    }

    /**
     * The score is inserted only when findScorePosition returns a position of 0 or more. In both
     * branches the middle key is action 52, which is handled as a retry.
     */
    public void showHighScores(int score) {
        roundScore = score;

        if (GameCanvas3.achievementState.findScorePosition(this, playerIndex, score) >= 0) {
            GameCanvas3.achievementState.insertScore(this, playerIndex, score);
        }

        Menu menu = new Menu(this);
        menu.setVisible(true);
        TextBox dialog = StateManager.instance.buildHelpPanel(menu, null, true, false, this, playerIndex, 54, false);
        menu.addChild(dialog);

        if (level == 0) {
            menu.setIds(10, 9);
            menu.setRightKey(53, null);
            menu.setMiddleKey(52, null);
        } else {
            menu.setIds(4, 9);
            menu.setRightKey(60, null);
            menu.setMiddleKey(52, null);
        }

        StateManager.instance.setMenu(menu);
    }

    /**
     * An already unlocked entry goes straight to the result. A playerIndex outside 0 to 2 leaves
     * the prompt id at 0. indexOfScreen must return 0 to 3 to pick one of the four labels.
     */
    private void showPlayerMenu() {
        if (GameCanvas3.questState.isUnlocked(this, playerIndex)) {
            showResult();
            return;
        }

        int promptResId = 0;

        switch (playerIndex) {
            case 0:
                promptResId = 44;
                break;
            case 1:
                promptResId = 45;
                break;
            case 2:
                promptResId = 46;
                break;
        }

        String promptText = view.getString(promptResId);
        int screenIndex = GameCanvas3.instance.indexOfScreen(this);
        String[] playersLabels = new String[4];

        for (int i = 0; i < 4; i++) {
            playersLabels[i] = view.getString(32 + i);
        }

        String context = playersLabels[screenIndex];
        String[] args = { context, promptText };
        String finalText;

        // A finished round unlocks the entry and uses format 65; an unfinished one uses format 66
        // without unlocking.
        if (finished) {
            GameCanvas3.questState.unlock(this, playerIndex);
            finalText = GameCanvas3.formatString(args, 65);
        } else {
            finalText = GameCanvas3.formatString(args, 66);
        }

        TextBox textBox = StateManager.instance.buildLabel(finalText.toString());
        Menu menu = new Menu(this);
        menu.addItem(textBox);
        menu.addChild(textBox);
        menu.setIds(4, 0);
        menu.setRightKey(61, null);
        StateManager.instance.setMenu(menu);
    }

    /**
     * After the attempt is recorded, a finished series shows the totals and ends the round;
     * otherwise play moves on to the next screen.
     */
    public void showResult() {
        GameCanvas3.playerState.addAttempt(roundScore, finished);

        if (GameCanvas3.playerState.isFinished()) {
            showScore();
            GameCanvas3.playerState.finishRound();
        } else {
            GameCanvas3.playerState.startNextScreen();
        }
    }

    /**
     * The success count is shown out of a fixed four. The right key is action 53, which returns to
     * the menu screen.
     */
    public void showScore() {
        int resultText = GameCanvas3.playerState.isWon() ? 67 : 68;
        TextBox resultBox = StateManager.instance.buildButton(resultText);
        resultBox.add(TextBox.createLine());
        StringBuffer successText = new StringBuffer();
        successText.append(view.getString(47));
        successText.append(": ");
        successText.append(GameCanvas3.playerState.getSuccessCount());
        successText.append("/4");
        resultBox.add(TextBox.ofText(successText.toString()));
        StringBuffer totalText = new StringBuffer();
        totalText.append(view.getString(51));
        totalText.append(": ");
        totalText.append(GameCanvas3.playerState.getTotalScore());
        resultBox.add(TextBox.ofText(totalText.toString()));
        Menu scoreMenu = new Menu(this);
        scoreMenu.setIds(4, 0);
        scoreMenu.setRightKey(53, null);
        scoreMenu.addItem(resultBox);
        scoreMenu.addChild(resultBox);
        StateManager.instance.setMenu(scoreMenu);
        StateManager.instance.suspend();
    }

    /**
     * Not offered while loading. The action args follow the layout handleHelp expects. This
     * screen's own index opens the selector on its entry, and true installs it as a dialog.
     */
    public void showPauseMenu() {
        if (state == 1) {
            return;
        }

        // Audio is paused or stopped before the menu is built and shown.
        GameCanvas3.rootState.pauseOrStop();
        pendingMenu = new Menu(this);
        TextBox roundTitle = TextBox.ofResource(49);
        TextBox line = TextBox.createLine(true);
        TextBox soundOptions = GameCanvas3.menuScreen.createOptionsMenu();
        soundOptions.setActionTarget(70);
        TextBox backButton = TextBox.ofResource(4);
        backButton.setAction(3, null);
        TextBox helpButton = TextBox.ofResource(26);
        Integer screenIndex = new Integer(GameCanvas3.instance.indexOfScreen(this));
        Boolean isDialog = new Boolean(true);
        Object[] actionArgs = { screenIndex, isDialog, pendingMenu };
        helpButton.setAction(75, actionArgs);
        TextBox footerBar = StateManager.instance.buildFooterBar(true, false);
        footerBar.add(roundTitle);
        footerBar.add(line);
        footerBar.add(backButton);
        footerBar.add(soundOptions);
        footerBar.add(helpButton);
        backButton.setSelected(true);
        footerBar.setPadding(11);
        footerBar.fitHeight();
        Menu parentDialog = StateManager.instance.createDialog(this, 1, 53, null, 2, 4, pendingMenu, 22, false, true);
        pendingMenu.setLeftKey(3, null);
        pendingMenu.setMiddleKey(4, parentDialog);
        pendingMenu.setWrapSelection(false);
        pendingMenu.setIds(3, 6);
        pendingMenu.addItem(footerBar);
        pendingMenu.addChild(backButton);
        pendingMenu.addChild(soundOptions);
        pendingMenu.addChild(helpButton);
        GameCanvas3.instance.showAlert(pendingMenu);
    }

    /**
     * Time is fixed point. Clearing warningTimer makes the next consumeTime end any warning blink,
     * with the timer shown.
     */
    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
        warningTimer = 0;
        blinkVisible = true;
        GameCanvas3.instance.updateMaxTileValue();
    }

    /**
     * Raising time above WARN_TIME during a warning ends it with the timer shown. The negative
     * warningTimer keeps the blink branch off.
     */
    public void addTime(int time) {
        timeLeft += time;

        if (warningActive && timeLeft > WARN_TIME) {
            warningActive = false;
            blinkVisible = true;
            warningTimer = -666;
        }
    }

    /**
     * The flag is not read; the call only makes the timer visible.
     */
    public void resetBlink(boolean b) {
        blinkVisible = true;
    }

    /**
     * Converts the fixed-point time with fixedToInt.
     */
    public int getTimeLeft() {
        return FixedMath.fixedToInt(timeLeft);
    }

    /**
     * Returns true once time reaches zero or below, without running the blink logic. While
     * warningTimer is positive, visibility toggles every BLINK_PERIOD.
     */
    public boolean consumeTime(int amount) {
        // The first call that brings the time to WARN_TIME or below starts a warning. Its
        // warningTimer is set to WARN_TIME and reduced by the same amount in that call. Because
        // the warning is never shorter than the time left, the time runs out before or as the
        // warning ends.
        timeLeft -= amount;

        if (timeLeft <= 0) {
            return true;
        } else {
            if (timeLeft <= WARN_TIME && !warningActive) {
                startWarning(WARN_TIME);
            }

            warningTimer -= amount;

            if (warningTimer > 0) {
                blinkTimer = blinkTimer - amount;

                if (blinkTimer <= 0) {
                    blinkVisible = !blinkVisible;
                    blinkTimer = BLINK_PERIOD;
                }
            } else {
                warningActive = false;
            }

            return false;
        }
    }

    /**
     * Formats whole seconds as m:ss, so 125 gives "2:05" and 120 gives "2:00". Nothing is drawn
     * while the blink is off or the time is negative.
     */
    public void drawTimer(Graphics g, GameView view, int x, int y) {
        if (blinkVisible) {
            if (timeLeft < 0) {
                return;
            }

            int seconds = FixedMath.fixedToInt(timeLeft);
            int minutes = seconds / 60;
            seconds %= 60;
            String timeStr = String.valueOf(minutes);

            if (seconds == 0) {
                timeStr = new StringBuffer().append(timeStr).append(":00").toString();
            } else {
                if (seconds < 10) {
                    timeStr = new StringBuffer().append(timeStr).append(":0").append(seconds).toString();
                } else {
                    timeStr = new StringBuffer().append(timeStr).append(":").append(seconds).toString();
                }
            }

            SpriteFrame spineFrame = GameCanvas3.getSprite(GameCanvas3.spriteDown);
            spineFrame.paint(g, x, y, 0);
            // The text starts half an icon width plus a sixty-fourth of the screen width right of
            // x, and half an icon height above y.
            int textX = x + ((spineFrame.regionWidth >> 1) + (ScreenUtil.screenWidth >> 6));
            int textY = y - (spineFrame.regionHeight >> 1);
            g.setColor(16766303);
            view.drawText(g, timeStr, textX, textY, 20);
        }
    }

    public void drawTimerAtDefault(Graphics g, GameView view) {
        // For a 240 by 320 screen, x is 240 - 60 + 7 = 187 and y is 320 >> 4 = 20.
        int x = ScreenUtil.screenWidth - (ScreenUtil.screenWidth >> 2);
        x += ScreenUtil.screenWidth >> 5;
        int y = ScreenUtil.screenHeight >> 4;
        drawTimer(g, view, x, y);
    }

    /**
     * The blink phase restarts, so the timer first stays in its current visibility for a full
     * BLINK_PERIOD.
     */
    public void startWarning(int amount) {
        warningActive = true;
        warningTimer = amount;
        blinkTimer = BLINK_PERIOD;
    }
}
