/*
 * Runs the game's start-up and main menu screen. loadStep loads its resources one step per call,
 * then onStart builds the whole menu tree and either plays two timed splash states (110, then 111)
 * ending in a sound yes/no dialog (112), or goes straight to the menu (114). Menu items carry an
 * event code and a parameter, and these come back through onEvent. onEvent builds submenus on
 * demand (tournament, level pages, progress, high-score tables, the more-games page) and applies
 * sound and reset choices. The fields selectedIndex, lastIndex and overlay remember the last page
 * shown, so an event with a null parameter rebuilds that same page.
 */
package unnamed;

import PrivoVio.AliceMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends BaseScreen implements EventListener {
    /**
     * Static handle to the most recently constructed screen, set in the constructor;
     * buildUrlScreen reads mainMenuItem through it.
     */
    public static MainMenuScreen instance;
    /**
     * Static, so it outlives any one screen object; once event 161 (the main menu's back key) sets
     * it, key 4 stops calling showExit in states 1 and 110 to 112.
     */
    private static boolean backUsed = false;
    public String scriptText;
    /**
     * Tournament page index (0 to 2), kept between events so that event 111 with a null parameter
     * shows the same page again.
     */
    public int selectedIndex = 0;
    /**
     * Level-select page index used with overlay by event 121; a one-element parameter leaves it
     * unchanged, so the previous index is reused.
     */
    public int lastIndex = 0;
    /**
     * Milliseconds left in the current splash state, set to 2000 on entry and reduced by
     * lastTransition each update.
     */
    private long timer;
    public BaseScreen overlay = null;
    public Menu rootItem;
    public Menu mainMenuItem;
    public Menu exitItem;
    public Menu optionsItem;
    public Menu helpItem;
    public TextBox optionsMenu;
    public Menu aboutItem;
    public Menu singleGameItem;
    public PixelBuffer renderList;
    public Image splashImage;
    public Image backgroundImage;
    /**
     * Key codes that must be pressed in order while the about menu is shown; charIndex counts how
     * many have matched and is reset to 0 by event 160.
     */
    private char[] typedText = {};
    private int charIndex;
    public Menu tournamentItem;

    public MainMenuScreen(GameView canvas) {
        super(canvas);
        instance = this;
        renderList = new PixelBuffer(5120, 0);
    }

    /**
     * The menus are built first because states 112 and 114 hand rootItem or mainMenuItem to
     * StateManager. If the splash sprite is missing, the splash is skipped and music starts here;
     * on the splash path music starts later, when event 102 handles the sound choice.
     */
    public void onStart() {
        buildMenus();
        if (GameCanvas3.getSpriteFrame(6144, 0) != null) {
            changeState(110);
        }
        else {
            changeState(114);
            GameCanvas3.rootState.startMusic();
        }
    }

    /**
     * Both splash states get two seconds. States 112 and 114 install a menu on StateManager and
     * then call suspend on it.
     */
    public void onStateChanged() {
        switch (state) {
            case 110: {
                timer = 2000L;
                break;
            }
            case 111: {
                timer = 2000L;
                break;
            }
            case 112: {
                // The sound dialog returns to rootItem, whose right key leads on to mainMenuItem.
                Menu menu = buildConfirm(rootItem);
                StateManager.instance.setMenu(menu);
                StateManager.instance.suspend();
                break;
            }
            case 114: {
                StateManager.instance.setMenu(mainMenuItem);
                StateManager.instance.suspend();
            }
        }
    }

    /**
     * The base class draws first. State 110 clears to black (color 0), state 111 clears to white,
     * and states 112 and 114 show the loaded splash image.
     */
    public void drawState(Graphics graphics) {
        super.drawState(graphics);
        switch (state) {
            case 110: {
                drawFullScreenSprite(graphics, GameCanvas3.getSpriteFrame(6144, 0), 0);
                SpriteFrame frame = GameCanvas3.getSpriteFrame(6144, 2);
                // Frame 2 is drawn at bottom centre; on a 176x208 screen it is painted at (88,
                // 208).
                frame.paint(graphics, ScreenUtil.screenWidth >> 1, ScreenUtil.screenHeight, 0);
                break;
            }
            case 111: {
                drawFullScreenSprite(graphics, GameCanvas3.getSpriteFrame(6144, 1), 0xffffff);
                break;
            }
            case 112:
            case 114: {
                drawSplashImage(graphics);
            }
        }
    }

    private void drawSplashImage(Graphics graphics) {
        graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x0FF000);
    }

    /**
     * Fills the whole screen with the given color and paints the frame at its centre; shifting
     * right by one halves each size, so 176x208 gives (88, 104).
     */
    private void drawFullScreenSprite(Graphics graphics, SpriteFrame frame, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
        frame.paint(graphics, ScreenUtil.screenWidth >> 1, ScreenUtil.screenHeight >> 1, 0);
    }

    /**
     * Called repeatedly and does one step per call, returning false until step 4. Step 0 only
     * advances the counter, so the first call loads nothing. Step 2 must run before onStart,
     * because buildMenus passes scriptText to the help label.
     */
    public boolean loadStep() {
        switch (progress) {
            case 0: {
                progress++;
                break;
            }
            case 1: {
                GameCanvas3.cacheMainTiles(5120);
                splashImage = super.view.loadImage(53248);
                progress++;
                break;
            }
            case 2: {
                int helpId = GameCanvas3.instance.getHelpId();
                // The help text is decoded with the platform's default character encoding.
                byte[] bytes = super.view.getBytes(helpId);
                scriptText = new String(bytes);
                progress++;
                break;
            }
            case 3: {
                GameCanvas3.rootState.loadMusic(39946);
                progress++;
                break;
            }
            case 4: {
                // The last step returns true without advancing progress, so any further call
                // repeats loadPage.
                super.view.loadPage(null);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops references to the images, text and menus, stops every sound and empties the tile
     * cache; it always reports success.
     */
    public boolean unload() {
        splashImage = null;
        backgroundImage = null;
        scriptText = null;
        mainMenuItem = null;
        exitItem = null;
        aboutItem = null;
        singleGameItem = null;
        optionsItem = null;
        rootItem = null;
        GameCanvas3.rootState.stopAllSound();
        GameCanvas3.clearTileCache();
        return true;
    }

    /**
     * Builds the fixed menu tree: a hidden root header, the main list, single game, options, about
     * and help. Items whose action code is 1 carry a Menu as their parameter. Items with other
     * codes are handled by onEvent. The order of the bar.add calls, not the order in which the
     * boxes are created, sets the order on screen.
     */
    public void buildMenus() {
        rootItem = new Menu(this);
        mainMenuItem = new Menu(this);
        singleGameItem = new Menu(this);
        aboutItem = new Menu(this);
        optionsItem = new Menu(this);
        helpItem = new Menu(this);
        // Exit dialog: its first choice sends event 100 with no parameter, its second sends code 1
        // with mainMenuItem.
        exitItem = StateManager.instance.createDialog(this, 1, 100, null, 2, 1, mainMenuItem, 22, true, true);
        // The root header is invisible and auto-fired. Its extra key sends 101, which onEvent
        // handles by switching to state 114 and dropping tile 6144.
        rootItem.setVisible(false);
        rootItem.setAutoFire(true);
        rootItem.setRightKey(1, mainMenuItem);
        rootItem.setExtraKey(101, null);
        StateManager.instance.addHeader(rootItem);
        TextBox titleBox = TextBox.ofResource(50);
        titleBox.moveToScreen(FixedMath.HALF, FixedMath.TITLE_Y);
        rootItem.addItem(titleBox);
        StateManager.instance.addFrame(mainMenuItem, true);
        TextBox tournamentBox = TextBox.ofResource(19);
        TextBox singleGameBox = TextBox.ofResource(20);
        TextBox optionsBox = TextBox.ofResource(21);
        TextBox highScoresBox = TextBox.ofResource(24);
        TextBox aboutBox = TextBox.ofResource(25);
        TextBox gameHelpBox = TextBox.ofResource(26);
        TextBox exitBox = TextBox.ofResource(5);
        TextBox moreGamesBox = TextBox.ofResource(136);
        tournamentBox.setAction(110, null);
        singleGameBox.setAction(1, singleGameItem);
        optionsBox.setAction(1, optionsItem);
        Integer zero = new Integer(0);
        Boolean no = new Boolean(false);
        // Event 75 has no case in onEvent below, so only the StateManager.onEvent call at its top
        // sees it.
        gameHelpBox.setAction(75, new Object[]{zero, no, mainMenuItem});
        highScoresBox.setAction(150, null);
        aboutBox.setAction(1, aboutItem);
        exitBox.setAction(1, exitItem);
        moreGamesBox.setAction(152, null);
        TextBox bar = StateManager.instance.buildTitleBar(false);
        bar.add(tournamentBox);
        bar.add(singleGameBox);
        bar.add(highScoresBox);
        bar.add(optionsBox);
        bar.add(gameHelpBox);
        bar.add(aboutBox);
        bar.add(moreGamesBox);
        bar.add(exitBox);
        mainMenuItem.setIds(3, 5);
        mainMenuItem.setMiddleKey(1, exitItem);
        // The back key sends 161, which sets backUsed.
        mainMenuItem.setBackKey(161, null);
        mainMenuItem.addItem(bar);
        mainMenuItem.addChild(bar);
        StateManager.instance.addFrame(singleGameItem, true);
        TextBox fallingBox = TextBox.ofResource(32);
        TextBox catchBox = TextBox.ofResource(33);
        TextBox chairsBox = TextBox.ofResource(34);
        TextBox raceBox = TextBox.ofResource(35);
        // Each game box sends 121 with a one-element array, so onEvent switches overlay but keeps
        // the current lastIndex.
        fallingBox.setAction(121, new Object[]{GameCanvas3.playScreen});
        catchBox.setAction(121, new Object[]{GameCanvas3.helpScreen});
        chairsBox.setAction(121, new Object[]{GameCanvas3.shopScreen});
        raceBox.setAction(121, new Object[]{GameCanvas3.statsScreen});
        TextBox titleBar = StateManager.instance.buildTitleBar(false);
        titleBar.add(fallingBox);
        titleBar.add(catchBox);
        titleBar.add(chairsBox);
        titleBar.add(raceBox);
        singleGameItem.setMiddleKey(1, mainMenuItem);
        singleGameItem.addItem(titleBar);
        singleGameItem.addChild(titleBar);
        StateManager.instance.addFrame(optionsItem, true);
        // Kept as a field so that event 141 can set its selected entry back to the current sound
        // mode.
        optionsMenu = createOptionsMenu();
        TextBox resetScoresBox = TextBox.ofResource(28);
        resetScoresBox.setAction(132, null);
        TextBox bottomBar = StateManager.instance.buildTitleBar(false);
        bottomBar.add(optionsMenu);
        bottomBar.add(resetScoresBox);
        optionsItem.setMiddleKey(1, mainMenuItem);
        // The back key sends 141, which resyncs the sound option list.
        optionsItem.setBackKey(141, null);
        optionsItem.addItem(bottomBar);
        optionsItem.addChild(bottomBar);
        StateManager.instance.addFrame(aboutItem, true);
        // Text resource 42 is filled with the MIDlet's support mail field and its version string.
        String content = GameCanvas3.formatString(new String[]{AliceMIDlet.supportMail, AliceMIDlet.instance.getVersion()}, 42);
        TextBox label = StateManager.instance.buildLabel(content);
        aboutItem.setIds(0, 7);
        aboutItem.setMiddleKey(1, mainMenuItem);
        aboutItem.setBackKey(6, label);
        // The extra key sends 160, which restarts the key-sequence match.
        aboutItem.setExtraKey(160, null);
        aboutItem.addItem(label);
        aboutItem.addChild(label);
        helpItem.setIds(0, 7);
        helpItem.setMiddleKey(1, mainMenuItem);
        TextBox helpBox = StateManager.instance.buildLabel(scriptText);
        helpItem.addItem(helpBox);
        helpItem.addChild(helpBox);
    }

    public void updateScreen() {
        // The base update runs first; while dirty is set, the rest of this frame's logic is
        // skipped.
        super.updateScreen();
        if (super.dirty) {
            return;
        }
        // Key 4 exits the game until the main menu's back key has been used
        switch (state) {
            case 1:
            case 110:
            case 111:
            case 112:
                if (!backUsed && super.view.wasKeyPressed((byte) 4)) {
                    GameCanvas3.instance.showExit();
                }
                break;
            default:
                break;
        }
        // The two splash states each stay on screen until their timer runs out
        switch (state) {
            case 110:
                // lastTransition is subtracted each update; at 50 ms per frame, the 2000 ms splash
                // lasts 40 frames.
                timer -= lastTransition;
                if (timer <= 0L) {
                    changeState(111);
                }
                break;
            case 111:
                timer -= lastTransition;
                if (timer <= 0L) {
                    changeState(112);
                }
                break;
            case 114:
                // The key sequence and the more-games flow are checked only in the menu state.
                updateTyping();
                break;
            default:
                break;
        }
    }

    /**
     * Every event goes to StateManager first, and codes without a case here end there. Event codes
     * share numbers with state codes (110 to 114) but are separate: event 110 builds the
     * tournament menu, while state 110 is a splash.
     */
    public void onEvent(int eventCode, Object param) {
        StateManager.instance.onEvent(eventCode, param);
        Menu menu;
        Boolean soundEnabled;
        switch (eventCode) {
            case 100: {
                // If a timer is active, confirming exit shows the timer text instead of leaving.
                if (GameCanvas3.timerState.isTimerActive()) {
                    GameCanvas3.timerState.showTimerText();
                }
                else {
                    GameCanvas3.rootState.stopAllSound();
                    GameCanvas3.instance.showExit();
                }
                break;
            }
            case 101: {
                // Sets state directly instead of calling changeState, which the splash transitions
                // use.
                state = 114;
                GameCanvas3.removeTile(6144);
                break;
            }
            case 110: {
                buildTournamentMenu();
                break;
            }
            case 111: {
                // A null parameter comes from the dialogs whose choice sends 111 without one, and
                // it shows the page at selectedIndex again.
                if (param != null) {
                    selectedIndex = ((Integer) param).intValue();
                }
                buildPageItem(GameCanvas3.playScreen, selectedIndex, false);
                break;
            }
            case 112: {
                // The parameter is the Integer that an unlocked tournament page put on its right
                // key.
                int levelIndex = ((Integer) param).intValue();
                GameCanvas3.playerState.startLevel(levelIndex);
                break;
            }
            case 113: {
                buildProgressItem();
                break;
            }
            case 114: {
                GameCanvas3.playerState.startNextScreen();
                break;
            }
            case 120: {
                // Comes from the right key of an unlocked level-select page, built as {screen,
                // level index}; the screen is started outside tournament mode (0).
                Object[] args = (Object[]) param;
                BaseScreen screen = (BaseScreen) args[0];
                int levelIndex = ((Integer) args[1]).intValue();
                screen.setLevel(levelIndex);
                screen.setTournament(0);
                GameCanvas3.setScreen(screen);
                break;
            }
            case 121: {
                // Game boxes send one element and up/down keys send two. The lock dialog sends 121
                // with no parameter, which rebuilds the same overlay page at lastIndex.
                if (param != null) {
                    Object[] args = (Object[]) param;
                    overlay = (BaseScreen) args[0];
                    if (args.length > 1) {
                        lastIndex = ((Integer) args[1]).intValue();
                    }
                }
                buildPageItem(overlay, lastIndex, true);
                break;
            }
            case 122: {
                Object[] args = (Object[]) param;
                // True marks a level-select page, giving text 64 and return event 121; false gives
                // text 63 and event 111. Either return event rebuilds the page the user was on.
                boolean levelSelect = ((Boolean) args[0]).booleanValue();
                int textId = levelSelect ? 64 : 63;
                int returnEvent = levelSelect ? 121 : 111;
                menu = StateManager.instance.createDialog(this, 0, 0, null, 7, returnEvent, null, textId, true, true);
                StateManager.instance.setMenu(menu);
                break;
            }
            case 102: {
                Object[] args = (Object[]) param;
                // Sent by both buttons of buildConfirm. Yes maps the stored volume to a sound
                // mode, with 0 raised to 1: volume 3 gives mode 3 and volume 0 gives mode 1. Both
                // choices then show the menu carried in the parameter.
                soundEnabled = (Boolean) args[0];
                Menu targetMenu = (Menu) args[1];
                if (soundEnabled.booleanValue()) {
                    int volume = GameCanvas3.optionState.getSoundVolume();
                    int mode = volume != 0 ? volume : 1;
                    GameCanvas3.rootState.setSoundMode(mode);
                    GameCanvas3.rootState.startMusic();
                }
                else {
                    GameCanvas3.rootState.setSoundMode(0);
                }
                GameCanvas3.rootState.startMusic();
                StateManager.instance.setMenu(targetMenu);
                break;
            }
            case 140: {
                // The option list's index (0 to 2) becomes the sound mode; only mode 1 starts
                // music. The choice is then saved.
                switch (((Integer) param).intValue()) {
                    case 0: {
                        GameCanvas3.rootState.setSoundMode(0);
                        GameCanvas3.rootState.pauseMusic();
                        break;
                    }
                    case 1: {
                        GameCanvas3.rootState.setSoundMode(1);
                        GameCanvas3.rootState.startMusic();
                        break;
                    }
                    case 2: {
                        GameCanvas3.rootState.setSoundMode(2);
                        GameCanvas3.rootState.pauseMusic();
                    }
                }
                GameCanvas3.instance.saveState();
                break;
            }
            case 132: {
                // The confirm choice sends 133; the other choice returns to optionsItem through
                // code 1.
                Menu resetDialog = StateManager.instance.createDialog(this, 1, 133, null, 2, 1, optionsItem, 36, true, true);
                StateManager.instance.setMenu(resetDialog);
                break;
            }
            case 133: {
                GameCanvas3.instance.resetAll();
                StateManager.instance.setMenu(optionsItem);
                break;
            }
            case 130: {
                menu = buildConfirm(optionsItem);
                StateManager.instance.setMenu(menu);
                break;
            }
            case 141: {
                // Resets the option list to the live sound mode, so an unsaved cursor move is not
                // left showing.
                int mode = GameCanvas3.rootState.getSoundMode();
                optionsMenu.setSelectedIndex(mode);
                break;
            }
            case 150: {
                // The parameter is a game screen, or null for the overview table; up/down keys
                // send 150 again with the neighbouring screen.
                menu = buildSelector((BaseScreen) param);
                StateManager.instance.setMenu(menu);
                break;
            }
            case 152: {
                buildUrlScreen();
                break;
            }
            case 160: {
                charIndex = 0;
                break;
            }
            case 161: {
                backUsed = true;
                break;
            }
        }
    }

    /**
     * Three choices (text 60 to 62) whose index is the sound mode, so the sound mode has to lie
     * between 0 and 2 to be shown.
     */
    public TextBox createOptionsMenu() {
        TextBox sound = TextBox.ofOptions(new int[]{60, 61, 62});
        sound.setActionTarget(140);
        int mode = GameCanvas3.rootState.getSoundMode();
        sound.setSelectedIndex(mode);
        return sound;
    }

    /**
     * Both buttons send event 102. Their arrays differ only in the Boolean and both carry
     * returnMenu, so either choice can go back to it.
     */
    private Menu buildConfirm(Menu returnMenu) {
        Boolean confirmed = new Boolean(true);
        Boolean cancel = new Boolean(false);
        Object[] yesArgs = new Object[]{confirmed, returnMenu};
        Object[] noArgs = new Object[]{cancel, returnMenu};
        return StateManager.instance.createDialog(this, 1, 102, yesArgs, 2, 102, noArgs, 43, true, false);
    }

    /**
     * Builds one high-score page. The up and down keys step through a ring: null (title 19), play,
     * help, shop, stats, and back to null. For example, down on the stats page sends 150 with
     * null, which shows the overview again.
     */
    private Menu buildSelector(BaseScreen screen) {
        boolean isRoot = screen == null;
        int index = 19;
        if (screen == GameCanvas3.playScreen) {
            index = 32;
        }
        else if (screen == GameCanvas3.helpScreen) {
            index = 33;
        }
        else if (screen == GameCanvas3.shopScreen) {
            index = 34;
        }
        else if (screen == GameCanvas3.statsScreen) {
            index = 35;
        }
        BaseScreen nextScreen;
        BaseScreen prevScreen;
        if (screen == GameCanvas3.playScreen) {
            nextScreen = GameCanvas3.helpScreen;
            prevScreen = null;
        }
        else if (screen == GameCanvas3.helpScreen) {
            nextScreen = GameCanvas3.shopScreen;
            prevScreen = GameCanvas3.playScreen;
        }
        else if (screen == GameCanvas3.shopScreen) {
            nextScreen = GameCanvas3.statsScreen;
            prevScreen = GameCanvas3.helpScreen;
        }
        else if (screen == GameCanvas3.statsScreen) {
            nextScreen = null;
            prevScreen = GameCanvas3.shopScreen;
        }
        else {
            nextScreen = GameCanvas3.playScreen;
            prevScreen = GameCanvas3.statsScreen;
        }
        Menu menu = new Menu(this);
        StateManager.instance.addHeader(menu);
        menu.setIds(0, 7);
        menu.setMiddleKey(1, mainMenuItem);
        menu.setUpKey(150, prevScreen);
        menu.setDownKey(150, nextScreen);
        TextBox header = TextBox.ofList();
        header.setWidth(FixedMath.NINE_TENTHS);
        header.setHeight(0x21);
        header.setFilled(true);
        TextBox title = TextBox.ofResource(index);
        header.add(title);
        TextBox list = StateManager.instance.buildFooterBar(true, false);
        list.setSizeScreen(FixedMath.NINE_TENTHS, FixedMath.HALF);
        // One panel per page index, each with help id index plus 11 and followed by a separator
        // line.
        for (int i = 0; i <= 2; i++) {
            int helpId = 0;
            switch (i) {
                case 0: {
                    helpId = 11;
                    break;
                }
                case 1: {
                    helpId = 12;
                    break;
                }
                case 2: {
                    helpId = 13;
                    break;
                }
            }
            StateManager.instance.buildHelpPanel(null, list, true, isRoot, screen, i, helpId, true);
            list.add(TextBox.createLine(false));
        }
        TextBox container = TextBox.ofList();
        container.applyAlignment(3);
        container.moveToScreen(FixedMath.HALF, FixedMath.HALF);
        container.setSizeScreen(FixedMath.NINE_TENTHS, FixedMath.NINE_TENTHS);
        // Spacing is 6 percent of screen height; for 208 px that is 12.48 in fixed point before
        // fixedToInt converts it.
        int spacing = FixedMath.fixedRatioScaled(6, 100, ScreenUtil.screenHeight);
        spacing = FixedMath.fixedToInt(spacing);
        container.setSpacing(spacing);
        container.add(header);
        container.add(list);
        container.fitHeight();
        // Shift binds looser than minus, so y is (height - 22) / 2; 208 gives 93.
        container.moveTo(ScreenUtil.screenWidth >> 1, ScreenUtil.screenHeight - 22 >> 1);
        menu.addItem(container);
        menu.addChild(list);
        StateManager.instance.addArrows(menu, title);
        header.handleKey(6);
        list.handleKey(6);
        list.handleKey(1);
        title.setSelected(false);
        return menu;
    }

    /**
     * With an active tournament it offers resume (114), progress (113) and a new-tournament dialog
     * whose confirm sends 111 with no parameter. Without one, a dialog (text 23) sends 111, or
     * returns to the main menu.
     */
    private void buildTournamentMenu() {
        tournamentItem = new Menu(this);
        StateManager.instance.addFrame(tournamentItem, true);
        TextBox container = StateManager.instance.buildTitleBar(false);
        if (GameCanvas3.playerState.isActive()) {
            TextBox resumeBox = TextBox.ofResource(4);
            TextBox progressBox = TextBox.ofResource(30);
            resumeBox.setAction(114, null);
            progressBox.setAction(113, null);
            container.add(resumeBox);
            container.add(progressBox);
            TextBox newTournamentBox = TextBox.ofResource(29);
            Menu dialog = StateManager.instance.createDialog(this, 1, 111, null, 2, 1, tournamentItem, 131, false, true);
            newTournamentBox.setAction(1, dialog);
            container.add(newTournamentBox);
            tournamentItem.setMiddleKey(1, mainMenuItem);
            tournamentItem.addItem(container);
            tournamentItem.addChild(container);
        }
        else {
            tournamentItem = StateManager.instance.createDialog(this, 4, 111, null, 7, 1, mainMenuItem, 23, false, true);
        }
        StateManager.instance.setMenu(tournamentItem);
    }

    /**
     * Shows one page of three. Level-select pages ask questState whether they are unlocked.
     * Tournament pages are unlocked while index is at most the retry count: a count of 1 opens
     * pages 0 and 1 and locks page 2. The right key either starts the page or opens the lock
     * dialog through 122.
     */
    private void buildPageItem(BaseScreen screen, int index, boolean isLevelSelect) {
        boolean unlocked;
        if (isLevelSelect) {
            unlocked = GameCanvas3.questState.isUnlocked(screen, index);
        }
        else {
            unlocked = index <= GameCanvas3.questState.getRetryCount();
        }
        Menu source = new Menu(this);
        source.setIds(3, 7);
        StateManager.instance.addHeader(source);
        Integer indexRef = new Integer(index);
        if (isLevelSelect) {
            if (unlocked) {
                source.setRightKey(120, new Object[]{screen, indexRef});
            }
            else {
                Boolean locked = new Boolean(true);
                Menu current = StateManager.instance.getMenu();
                source.setRightKey(122, new Object[]{locked, current});
            }
            source.setMiddleKey(1, singleGameItem);
        }
        else {
            if (unlocked) {
                source.setRightKey(112, indexRef);
            }
            else {
                Boolean locked = new Boolean(false);
                Menu current = StateManager.instance.getMenu();
                source.setRightKey(122, new Object[]{locked, current});
            }
            source.setMiddleKey(110, null);
        }
        // Pages wrap around between 0 and 2
        int prevIndex = index == 0 ? 2 : index - 1;
        int nextIndex = index == 2 ? 0 : index + 1;
        Integer prevRef = new Integer(prevIndex);
        Integer nextRef = new Integer(nextIndex);
        if (isLevelSelect) {
            source.setUpKey(121, new Object[]{screen, prevRef});
            source.setDownKey(121, new Object[]{screen, nextRef});
        }
        else {
            source.setUpKey(111, prevRef);
            source.setDownKey(111, nextRef);
        }
        // Same mapping as in buildSelector: help id is index plus 11.
        int helpId = 0;
        switch (index) {
            case 0: {
                helpId = 11;
                break;
            }
            case 1: {
                helpId = 12;
                break;
            }
            case 2: {
                helpId = 13;
                break;
            }
        }
        StateManager.instance.buildHelpPanel(source, null, unlocked, !isLevelSelect, screen, index, helpId, true);
        StateManager.instance.setMenu(source);
    }

    private void buildProgressItem() {
        StringBuffer percentText = new StringBuffer(4);
        // Integer math on a base of four: 3 attempts give 300 / 4 = 75, so the page shows "75%".
        int percent = GameCanvas3.playerState.getAttemptCount() * 100 / 4;
        percentText.append(percent);
        percentText.append("%");
        TextBox container = StateManager.instance.buildFooterBar(true, false);
        TextBox progressTitle = TextBox.ofResource(30);
        container.add(progressTitle);
        container.add(TextBox.createLine());
        TextBox percentBox = TextBox.ofText(percentText.toString());
        percentBox.setHasBackground(true);
        container.add(TextBox.ofResource(31));
        container.add(percentBox);
        container.add(TextBox.createLine());
        String scoreStr = String.valueOf(GameCanvas3.playerState.getTotalScore());
        TextBox scoreBox = TextBox.ofText(scoreStr);
        scoreBox.setHasBackground(true);
        container.add(TextBox.ofResource(51));
        container.add(scoreBox);
        container.setSpacing(11);
        container.fitHeight();
        Menu menu = new Menu(this);
        StateManager.instance.addFrame(menu, true);
        menu.setIds(4, 7);
        // The right key resumes (114) and the middle key returns to the tournament menu (110).
        menu.setRightKey(114, null);
        menu.setMiddleKey(110, null);
        menu.addItem(container);
        menu.addChild(container);
        StateManager.instance.setMenu(menu);
    }

    public void buildUrlScreen() {
        Menu urlBox = new Menu(this);
        // The right key sends 151; updateTyping watches StateManager's state for 151 and then runs
        // openMoreGames.
        urlBox.setIds(137, 7);
        urlBox.setRightKey(151, null);
        urlBox.setMiddleKey(1, instance.mainMenuItem);
        String displayUrl = AliceMIDlet.moreUrl;
        if (displayUrl.startsWith("http://")) {
            displayUrl = displayUrl.substring(7);
        }
        String content = GameCanvas3.formatString(new String[]{displayUrl}, 135);
        TextBox label = StateManager.instance.buildLabel(content);
        urlBox.addItem(label);
        urlBox.addChild(label);
        StateManager.instance.setMenu(urlBox);
    }

    /**
     * A key counts only while the about menu is current. The equality test calls unlockAll once,
     * on the press that completes the sequence. The 151 check runs on every update of state 114.
     */
    private void updateTyping() {
        // Typing the key sequence on the start menu unlocks everything
        if (charIndex < typedText.length && StateManager.instance.getMenu() == aboutItem) {
            char targetChar = typedText[charIndex];
            if (super.view.wasKeyPressed((byte) targetChar)) {
                charIndex++;
                if (charIndex == typedText.length) {
                    GameCanvas3.questState.unlockAll();
                }
            }
        }
        switch (StateManager.instance.getState()) {
            case 151: {
                openMoreGames();
            }
        }
    }

    private void openMoreGames() {
        // Runs over two updates. The first shows a default dialog and advances the state time. The
        // second opens the URL: success shows the exit screen, and failure shows an error dialog
        // (text 130). Either way StateManager is reset.
        switch (StateManager.instance.getStateTime()) {
            case 0: {
                Menu defMenu = StateManager.instance.createDefaultDialog();
                StateManager.instance.addHeader(defMenu);
                StateManager.instance.setMenu(defMenu);
                StateManager.instance.incrementStateTime();
                break;
            }
            case 1: {
                GameView view = GameCanvas2.instance;
                String url = AliceMIDlet.moreUrl;
                boolean success = view.openUrl(url);
                if (success) {
                    GameCanvas3.instance.showExit();
                }
                else {
                    Menu errorMenu = StateManager.instance.createDialog(GameCanvas3.instance, 0, 0, null, 5, 48, null, 130, false, false);
                    StateManager.instance.setMenu(errorMenu);
                }
                StateManager.instance.reset();
                break;
            }
        }
    }

    /**
     * Menu events are ignored here; all actions arrive through onEvent.
     */
    public void onMenuEvent(int eventCode, Menu menu) {}
}
