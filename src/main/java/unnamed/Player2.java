/*
 * Runs one kind of level screen on top of GameLevelScreen. On level 1 it first plays a timed intro
 * animation (the menu AnimSet) until a key or the timer ends it; gameplay state then steps effects
 * and enemies while the tether hits enemies that are tied one-to-one to pieces. parseLevel extends
 * the base parse with a marker block and then randomises blocked tiles, wall variants and
 * decoration spots. It also allocates effect sprite slots and one Enemy per piece. The flags
 * effectActive, playerActed and pathActive are advanced in updateEffects and read by the paint
 * methods, which draw an effect animation in place of the usual sprite while a flag is on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Player2 extends GameLevelScreen
{
    /**
     * pickMode values: updateEffects steps the doorEffectId or keyEffectId slot to match, and
     * paintPickups draws that animation instead of the door or key lying exactly at targetX2,
     * targetY2.
     */
    private static final int EFFECT_DOOR = 1;
    private static final int EFFECT_KEY = 2;

    /**
     * While pickMode holds this value, updateEffects takes no door or key animation and leaves
     * effectActive as it is.
     */
    private static final int EFFECT_NONE = 0;

    /**
     * Entered when the intro ends: by timer, by key, or on any level other than 1 straight from
     * onStart.
     */
    private static final int STATE_HELP_INTRO = 400;
    /**
     * Only in this state does updateScreen step effects and enemies; drawing treats it like
     * STATE_HELP_MAIN_COMPLETE.
     */
    private static final int STATE_HELP_MAIN1 = 401;
    
    /**
     * Only read by drawState and createTextBubble, where it doubles the player-0 bubble height cap
     * from a quarter to half the screen.
     */
    private static final int STATE_HELP_MAIN_COMPLETE = 404;
    
    /**
     * Intro state: the menu AnimSet is updated and rendered, timeLeft counts down and any key
     * leaves it.
     */
    private static final int STATE_HELP_COMPLETE = 444;
   

    /**
     * Set to the newly built screen by the constructor; unload leaves it pointing here.
     */
    public static Player2 raceScreen = null;

    /**
     * Built only by buildLevel, so it exists only on level 1; updated and rendered only in
     * STATE_HELP_COMPLETE.
     */
    public AnimSet menu;

    /**
     * Set to 60 * 600 = 36000 on entering STATE_HELP_COMPLETE and reduced by lastTransition each
     * update, in the same units as lastTransition.
     */
    public int timeLeft;
    
    /**
     * Holds EFFECT_DOOR, EFFECT_KEY or EFFECT_NONE (no effect).
     */
    public int pickMode;
    /**
     * Result of the last door/key animation step; while true, paintPickups swaps the matching item
     * for the animation.
     */
    public boolean effectActive;
    /**
     * Set by any contact in checkTargetHit while player 0 is current; cleared once the
     * moveEffectId animation step returns false.
     */
    private boolean pathActive;
    /**
     * Fixed-point position compared with == against door and key coordinates, so it must match one
     * of them exactly for the effect to show.
     */
    public int targetX2;
    public int targetY2;
    
    /**
     * Fixed-point position of the ghost piece over which the hit effect is drawn while playerActed
     * is true.
     */
    public int markX;
    public int markY;
    
    /**
     * Fixed-point position of the last enemy touched while player 0 was current; paintExtras
     * anchors the move effect here.
     */
    public int hitX;
    public int hitY;

    /**
     * Equals pieceCount after parseLevel; enemies[i] belongs to piece i and becomes null once its
     * hit is settled.
     */
    private int enemyCount;
    private Enemy[] enemies;

    /**
     * Sprite slot ids from parseLevel; hit and move effects use the same source arguments but
     * separate slots, so each steps and refreshes on its own.
     */
    private int doorEffectId;
    private int keyEffectId;
    public int hitEffectId;
    public int moveEffectId;

    /**
     * Allocated in onStart before buildLevel, which builds the intro's timer sprite from it.
     */
    public int timerSpriteId;

    /**
     * Sprite handles resolved with GameCanvas3.getSprite each time they are painted.
     */
    private PixelBuffer hudSprite;
    private PixelBuffer menuIcon;
    private PixelBuffer wallTile2;
    private PixelBuffer grassTile2;
    private PixelBuffer altWallSprite;
    private PixelBuffer wallSprite;
    private PixelBuffer flowerSprite;
    private PixelBuffer rockSprite;
    private PixelBuffer bushSprite;
    private PixelBuffer targetSprite;
    private PixelBuffer pickupSprite;

    /**
     * One flag per wall, rolled in parseLevel, choosing altWallSprite over wallSprite.
     */
    private boolean[] altSpriteFlags;
    /**
     * Sized gridWidth + 2 by gridHeight + 2 and filled at random in parseLevel; paintBackground
     * reads it through the clamped toTileX and toTileY.
     */
    public boolean[][] blockedGrid;

    /**
     * decorCount entries in each of the six parallel arrays below; flower, rock and bush i share
     * only the index.
     */
    private int decorCount;
    private int[] flowerXs;
    private int[] flowerYs;
    private int[] rockXs;
    private int[] rockYs;
    private int[] bushXs;
    private int[] bushYs;

    /**
     * Read from level data in parseLevel; positions are fixed-point and painted by paintOverlay.
     */
    public int markerCount;
    public int[] markerXs;
    public int[] markerYs;
    

    /**
     * Sized from the first two level bytes; true at each marker's column and row.
     */
    public boolean[][] markerGrid;

   
    
    public void onStart()
    {
        // Retries rebuild every slot below, so the old ones are freed first; buildLevel builds the
        // timer sprite from timerSpriteId.
        GameCanvas3.dataState.clearAllSprites();
        timerSpriteId = GameCanvas3.dataState.addSpriteById(4100, 4097, 3);
        super.onStart();

        // Only level 1 builds and plays the intro menu; every other level goes straight to
        // STATE_HELP_INTRO and leaves menu unset.
        if (level == 1)
        {
            buildLevel();
            changeState(STATE_HELP_COMPLETE);
        }
        else
            changeState(STATE_HELP_INTRO);
    }

    
    /**
     * Creates the screen's sprite handles and registers this instance in raceScreen; slots that
     * need dataState are allocated later, in onStart and parseLevel.
     */
    public Player2(GameView view)
    {
        super(view);
        raceScreen = this;
        hudSprite = new PixelBuffer(4098, 5);
        menuIcon = new PixelBuffer(4098, 3);
        wallSprite = new PixelBuffer(4100, 5);
        altWallSprite = new PixelBuffer(4100, 6);

        wallTile2 = new PixelBuffer(4100, 10);
        grassTile2 = new PixelBuffer(4100, 11);

        pickupSprite = new PixelBuffer(4100, 15);

        flowerSprite = new PixelBuffer(4099, 0);
        rockSprite = new PixelBuffer(4099, 1);
        bushSprite = new PixelBuffer(4099, 2);

        targetSprite = new PixelBuffer(4100, 9) ;

        // EFFECT_NONE (0) in pickMode means no door or key effect is playing.
        pickMode = EFFECT_NONE;
    }

    
    /**
     * Caches the tile sets 3075 and 11264 and preloads animation 3072, which buildLevel then uses
     * through addSpriteById(3075, 3072, ...) and new PixelBuffer(11264, ...).
     */
    public void onLoaded()
    {
        GameCanvas3.cacheMainTiles(3075);

        view.preloadAnimation(3072);

        GameCanvas3.cacheMainTiles(11264);
    }

    /**
     * Assembles the intro AnimSet from sprites placed on layers, Frames and Countdowns holding
     * Hitbox entries, and Cutscenes. Hitbox entries name ids registered in menu at the end.
     * Code-100 entries chain one timer to the next: coinsCanvas names GLOBAL_COUNTDOWN, whose
     * countdown names PLAYER_COUNTDOWN, which names GLOBAL_COUNTUP. coinsPad names MSGBOX. Code-2
     * entries name a cutscene id.
     */
    private void buildLevel()
    {
       
        // h is the band height in pixels; the clip spans the full width and is centred vertically.
        // For example, h = 74 on a 320-pixel screen starts the clip at 160 - 37 = 123.
        int h = FixedMath.fixedToInt(ScreenUtil.toScaledY(74));

        menu = new AnimSet(30, 4);
        menu.setClip(0, ScreenUtil.screenHeight / 2 - h / 2, ScreenUtil.screenWidth, h);

        // One message, id 114, paired by index with a time of 2000.
        int[] msgs = { 114 };
        int[] msg_times = { 2000 };
        menu.setMessages(msgs, msg_times);

        // Local ids under which sprites, frames and cutscenes are registered in menu and by which
        // Hitbox entries refer to them.
        int LOGO = 10;
        int MAIN_MENU = 11;

        int HELLO_NARA = 12;

        int GLOBAL_TIMER = 13;

        int ORNAMENT_1 = 51;
        int ORNAMENT_2 = 52;
        int ORNAMENT_3 = 53;
        int ORNAMENT_4 = 54;
        int ORNAMENT_5 = 55;
        int ORNAMENT_6 = 56;

        int PLAYER = 81;
        int GLOBAL_COUNTDOWN = 82;

        int PLAYER_COUNTDOWN = 83;
        int GLOBAL_COUNTUP = 84;

        int MENU_MASK = 85;

        int MSGBOX = 86;

        int INTRO = 101;
        int HELP_MAIN1 = 102;
        int HELP_MAIN2 = 103;

        int spriteID;

        spriteID = GameCanvas3.dataState.addSpriteById(4100, 4097, 2);

        Sprite logoBG = new Sprite(spriteID);
        // setPosition takes fixed-point values; unitWidth and unitHeight are already fixed, so
        // only h / 2 is converted with intToFixed.
        logoBG.setPosition(ScreenUtil.unitWidth, ScreenUtil.unitHeight / 2 - FixedMath.intToFixed(h / 2));

        spriteID = GameCanvas3.dataState.addSpriteById(3075, 3072, 1);
        // spriteID2 is not drawn directly; it is passed as the argument of p_HUDTopOn.
        int spriteID2 = GameCanvas3.dataState.addSpriteById(3075, 3072, 0);

        Sprite mainMenuBG = new Sprite(spriteID);
        mainMenuBG.setPosition(ScreenUtil.toScaledX(210), ScreenUtil.toScaledY(50));
        mainMenuBG.setOffset(ScreenUtil.toScaledX(-24), ScreenUtil.toScaledY(12));
        mainMenuBG.zOrder = 1;

        Sprite narra = new Sprite(new PixelBuffer(7169, 9));
        narra.setPosition(ScreenUtil.toScaledX(21), ScreenUtil.toScaledY(100));

        Sprite gameTimer = new Sprite(timerSpriteId);
        gameTimer.setPosition(ScreenUtil.toScaledX(128), ScreenUtil.toScaledY(400));

        // Six slots built with the same arguments, one per ornament sprite, so each ornament has
        // its own slot.
        int spriteID3 = GameCanvas3.dataState.addSpriteById(4098, 4096, 0);
       
        int spriteID4 = GameCanvas3.dataState.addSpriteById(4098, 4096, 0);
        
        int spriteID5 = GameCanvas3.dataState.addSpriteById(4098, 4096, 0);
        
        int spriteID6 = GameCanvas3.dataState.addSpriteById(4098, 4096, 0);
    
        int spriteID7 = GameCanvas3.dataState.addSpriteById(4098, 4096, 0);
        
        int spriteID8 = GameCanvas3.dataState.addSpriteById(4098, 4096, 0);
    
        // Ornaments come in mirrored pairs: 1 and 4 are offset by +30 and -30 across, 2 and 3 by
        // ±20 across with -15 down, and 5 and 6 by ±20 across with +15 down.
        Sprite ornament1 = new Sprite(spriteID3);
        ornament1.setPosition(ScreenUtil.toScaledX(-30), ScreenUtil.toScaledY(112));
        ornament1.setOffset(FixedMath.intToFixed(30), FixedMath.intToFixed(0));

        Sprite ornament2 = new Sprite(spriteID4);
        ornament2.setPosition(ScreenUtil.toScaledX(10), ScreenUtil.toScaledY(174));
        ornament2.setOffset(FixedMath.intToFixed(20), FixedMath.intToFixed(-15));

        Sprite ornament3 = new Sprite(spriteID5);
        ornament3.setPosition(ScreenUtil.toScaledX(160), ScreenUtil.toScaledY(176));
        ornament3.setOffset(FixedMath.intToFixed(-20), FixedMath.intToFixed(-15));

        Sprite ornament4 = new Sprite(spriteID6);
        ornament4.setPosition(ScreenUtil.toScaledX(206), ScreenUtil.toScaledY(108));
        ornament4.setOffset(FixedMath.intToFixed(-30), FixedMath.intToFixed(0));

        Sprite ornament5 = new Sprite(spriteID7);
        ornament5.setPosition(ScreenUtil.toScaledX(160), ScreenUtil.toScaledY(42));
        ornament5.setOffset(FixedMath.intToFixed(-20), FixedMath.intToFixed(15));
        
        Sprite ornament6 = new Sprite(spriteID8);
        ornament6.setPosition(ScreenUtil.toScaledX(10), ScreenUtil.toScaledY(38));
        ornament6.setOffset(FixedMath.intToFixed(20), FixedMath.intToFixed(15));

        Hitbox p_movingLogos = new Hitbox(200);
        p_movingLogos.add(MAIN_MENU, null);

        Hitbox p_activateMenu = new Hitbox(205);
        p_activateMenu.add(MAIN_MENU, null);

        Hitbox p_winCondition = new Hitbox(100);
        p_winCondition.add(GLOBAL_COUNTDOWN, null);

        Hitbox p_playMusic = new Hitbox(2);
        p_playMusic.add(0, new Integer(INTRO));

        // Registered as INTRO, which p_playMusic names; two frames of 4000 each, with messages 106
        // and 107 and images from set 11264.
        Cutscene cs_winCondition = new Cutscene();

        PixelBuffer mediaMagnet = new PixelBuffer(11264, 6);
        PixelBuffer mediaGem = new PixelBuffer(11264, 1);

        cs_winCondition.addFrame(106, 4000, mediaMagnet);
        cs_winCondition.addFrame(107, 4000, mediaGem);

        // First element of the chain; its four entries are added in this order.
        Frame coinsCanvas = new Frame(10, 50);
        coinsCanvas.setPosition(ScreenUtil.toScaledX(75), ScreenUtil.toScaledY(115));
        coinsCanvas.addElement(p_movingLogos);

        coinsCanvas.addElement(p_activateMenu);
        coinsCanvas.addElement(p_winCondition);

        coinsCanvas.addElement(p_playMusic);

        // Every ornament gets the same argument pair {56, 1}.
        Hitbox p_gameTimerUp = new Hitbox(100);
        p_gameTimerUp.add(ORNAMENT_1, new Object[] { new Integer(56), new Integer(1) });
        p_gameTimerUp.add(ORNAMENT_2, new Object[] { new Integer(56), new Integer(1) });
        p_gameTimerUp.add(ORNAMENT_3, new Object[] { new Integer(56), new Integer(1) });
        p_gameTimerUp.add(ORNAMENT_4, new Object[] { new Integer(56), new Integer(1) });
        p_gameTimerUp.add(ORNAMENT_5, new Object[] { new Integer(56), new Integer(1) });
        p_gameTimerUp.add(ORNAMENT_6, new Object[] { new Integer(56), new Integer(1) });

        Hitbox p_scoreTapedIn = new Hitbox(100);
        p_scoreTapedIn.add(PLAYER_COUNTDOWN, null);

        // Registered as GLOBAL_COUNTDOWN, which p_winCondition names; p_scoreTapedIn names the
        // next timer, PLAYER_COUNTDOWN.
        Frame timer_gameCountdown = new Countdown(3000, false);
        timer_gameCountdown.addElement(p_gameTimerUp);
        timer_gameCountdown.addElement(p_scoreTapedIn);

        Hitbox p_PlayerCountdown = new Hitbox(200);
        p_PlayerCountdown.add(ORNAMENT_1, null);

        p_PlayerCountdown.add(ORNAMENT_2, null);
        p_PlayerCountdown.add(ORNAMENT_3, null);
        p_PlayerCountdown.add(ORNAMENT_4, null);
        p_PlayerCountdown.add(ORNAMENT_5, null);
        p_PlayerCountdown.add(ORNAMENT_6, null);

        Hitbox p_GameCountdownDown = new Hitbox(205);
        p_GameCountdownDown.add(ORNAMENT_1, new Integer(0));
        p_GameCountdownDown.add(ORNAMENT_2, new Integer(0));
        p_GameCountdownDown.add(ORNAMENT_3, new Integer(0));
        p_GameCountdownDown.add(ORNAMENT_4, new Integer(0));
        p_GameCountdownDown.add(ORNAMENT_5, new Integer(0));
        p_GameCountdownDown.add(ORNAMENT_6, new Integer(0));

        Hitbox p_playMusic2 = new Hitbox(2);
        p_playMusic2.add(0, new Integer(HELP_MAIN1));

        // Registered as HELP_MAIN1; three frames reuse one image, for 4000 + 2000 + 2000 = 8000 in
        // all.
        Cutscene cs_menuTransition = new Cutscene();
        PixelBuffer mediaTaskmanager = new PixelBuffer(11264, 3);

        cs_menuTransition.addFrame(108, 4000, mediaTaskmanager);
        cs_menuTransition.addFrame(109, 2000, mediaTaskmanager);

        cs_menuTransition.addFrame(110, 2000, mediaTaskmanager);

        Hitbox p_return = new Hitbox(100);
        p_return.add(GLOBAL_COUNTUP, null);

        // Registered as PLAYER_COUNTDOWN; p_return points on to GLOBAL_COUNTUP, and p_playMusic2
        // names the HELP_MAIN1 cutscene.
        Frame timer_playerTimer = new Countdown(3000, false);
        timer_playerTimer.addElement(p_PlayerCountdown);
        timer_playerTimer.addElement(p_GameCountdownDown);
        timer_playerTimer.addElement(p_return);
        timer_playerTimer.addElement(p_playMusic2);

        // The same two Integer objects are shared by every p_HUDTopOff entry.
        Integer integerZero = new Integer(0);
        Integer integerHudTopSize = new Integer(ScreenUtil.toScaledY(25));

        Hitbox p_HUDTopOn = new Hitbox(203);
        p_HUDTopOn.add(MAIN_MENU, new Integer(spriteID2));

        Hitbox p_HUDTopOff = new Hitbox(204);
        p_HUDTopOff.add(1, new Integer[] { integerZero, integerHudTopSize });
        p_HUDTopOff.add(MAIN_MENU, new Integer[] { integerZero, integerHudTopSize });
        p_HUDTopOff.add(ORNAMENT_1, new Integer[] { integerZero, integerHudTopSize });
        p_HUDTopOff.add(ORNAMENT_2, new Integer[] { integerZero, integerHudTopSize });
        p_HUDTopOff.add(ORNAMENT_3, new Integer[] { integerZero, integerHudTopSize });
        p_HUDTopOff.add(ORNAMENT_4, new Integer[] { integerZero, integerHudTopSize });
        p_HUDTopOff.add(ORNAMENT_5, new Integer[] { integerZero, integerHudTopSize });
        p_HUDTopOff.add(ORNAMENT_6, new Integer[] { integerZero, integerHudTopSize });

        Hitbox p_teleportPlayer = new Hitbox(206);
        p_teleportPlayer.add(MAIN_MENU, null);
        p_teleportPlayer.add(ORNAMENT_1, null);
        p_teleportPlayer.add(ORNAMENT_2, null);
        p_teleportPlayer.add(ORNAMENT_3, null);
        p_teleportPlayer.add(ORNAMENT_4, null);
        p_teleportPlayer.add(ORNAMENT_5, null);
        p_teleportPlayer.add(ORNAMENT_6, null);

        // Registered as GLOBAL_COUNTUP.
        Frame timer_menuTransition = new Countdown(4000, false);
        timer_menuTransition.addElement(p_HUDTopOff);
        timer_menuTransition.addElement(p_teleportPlayer);

        timer_menuTransition.addElement(p_HUDTopOn);

        Hitbox p_mainMenuCandy = new Hitbox(200);
        p_mainMenuCandy.add(MAIN_MENU, null);
        p_mainMenuCandy.add(ORNAMENT_5, null);
        p_mainMenuCandy.add(ORNAMENT_6, null);

        // Only ornaments 1 to 4 get an entry: 1 and 2 take -35 scaled across, 3 and 4 take +35,
        // each with a zero second value.
        Hitbox p_menuActors = new Hitbox(204);
        p_menuActors.add(ORNAMENT_1, new Integer[] { new Integer(ScreenUtil.toScaledX(-35)),
                new Integer(FixedMath.intToFixed(0)) });
        p_menuActors.add(ORNAMENT_2, new Integer[] { new Integer(ScreenUtil.toScaledX(-35)),
                new Integer(FixedMath.intToFixed(0)) });

        p_menuActors.add(ORNAMENT_3, new Integer[] { new Integer(ScreenUtil.toScaledX(35)),
                new Integer(FixedMath.intToFixed(0)) });
        p_menuActors.add(ORNAMENT_4, new Integer[] { new Integer(ScreenUtil.toScaledX(35)),
                new Integer(FixedMath.intToFixed(0)) });

        Hitbox p_gamePlayOptions = new Hitbox(100);
        p_gamePlayOptions.add(MSGBOX, null);
        // The x position is half the unit width less 50 scaled units, so the frame starts left of
        // centre.
        Frame coinsPad = new Frame(100, 4);
        coinsPad.setPosition(ScreenUtil.unitWidth / 2 - ScreenUtil.toScaledX(50), ScreenUtil.toScaledY(386));

        coinsPad.addElement(p_mainMenuCandy);
        coinsPad.addElement(p_menuActors);
        coinsPad.addElement(p_gamePlayOptions);

        Hitbox p_displayMessageBox = new Hitbox(200);
        p_displayMessageBox.add(1, null);

        Hitbox p_SlideHud = new Hitbox(205);
        p_SlideHud.add(MAIN_MENU, new Integer(0));
        p_SlideHud.add(ORNAMENT_5, new Integer(0));
        p_SlideHud.add(ORNAMENT_6, new Integer(0));

        Hitbox p_playMusicMenu = new Hitbox(2);
        p_playMusicMenu.add(0, new Integer(HELP_MAIN2));

        // Registered as HELP_MAIN2, which p_playMusicMenu names; three frames of 3000 each, for
        // 9000 in all.
        Cutscene cs_runaway = new Cutscene();
        PixelBuffer mediaItsAllTaped = new PixelBuffer(11264, 5);

        cs_runaway.addFrame(111, 3000, mediaItsAllTaped);
        cs_runaway.addFrame(112, 3000, mediaItsAllTaped);

        cs_runaway.addFrame(113, 3000, mediaItsAllTaped);

        // Registered as MSGBOX, the id that coinsPad's p_gamePlayOptions names.
        Frame timer_activateMenu = new Countdown(600, false);
        timer_activateMenu.addElement(p_displayMessageBox);
        timer_activateMenu.addElement(p_SlideHud);
        timer_activateMenu.addElement(p_playMusicMenu);

        // Layers run from 0 (logo) to 3 (timer); countdowns and cutscenes are added with addSprite
        // and no layer.
        menu.addSpriteToLayer(LOGO, logoBG, 0);
        menu.addSpriteToLayer(HELLO_NARA, narra, 1);
        menu.addSpriteToLayer(MAIN_MENU, mainMenuBG, 1);

        menu.addSpriteToLayer(666, gameTimer, 3);
        menu.addSpriteToLayer(ORNAMENT_1, ornament1, 2);
        menu.addSpriteToLayer(ORNAMENT_2, ornament2, 2);
        menu.addSpriteToLayer(ORNAMENT_3, ornament3, 2);
        menu.addSpriteToLayer(ORNAMENT_4, ornament4, 2);
        menu.addSpriteToLayer(ORNAMENT_5, ornament5, 2);
        menu.addSpriteToLayer(ORNAMENT_6, ornament6, 2);

        menu.addSpriteToLayer(PLAYER, coinsCanvas, 2);
        menu.addSprite(GLOBAL_COUNTDOWN, timer_gameCountdown);

        menu.addSprite(PLAYER_COUNTDOWN, timer_playerTimer);
        menu.addSprite(GLOBAL_COUNTUP, timer_menuTransition);
        menu.addSpriteToLayer(MENU_MASK, coinsPad, 2);
        menu.addSprite(MSGBOX, timer_activateMenu);

        menu.addSprite(INTRO, cs_winCondition);
        menu.addSprite(HELP_MAIN1, cs_menuTransition);
        menu.addSprite(HELP_MAIN2, cs_runaway);
    }

    public void onStateChanged()
    {
        super.onStateChanged();

        switch (state)
        {
            // Entering the intro state resets its timer and resumes the StateManager; the case
            // then runs on into default, which only breaks.
            case STATE_HELP_COMPLETE:
                timeLeft = 60 * 600;
                StateManager.instance.resume();


            default:
                break;
        }
    }

    public void updateScreen()
    {
        super.updateScreen();

        // Any of the three key codes opens the pause menu unless the StateManager is already
        // suspended; the early return skips the state logic and handleInput for this update.
        if (view.checkKeyPressed((byte) 29)
            || view.checkKeyPressed((byte) 4)
            || view.checkKeyPressed((byte) 15))
        {
            if (!StateManager.instance.isSuspended() )
            {
                showPauseMenu();
                return;
            }
        }

        switch (state)
        {
        // updateEffects runs only while some effect flag is on. An enemy is updated only when it
        // is on screen or its piece is visible, and settled (null) enemies are skipped.
        case STATE_HELP_MAIN1:
            if (effectActive || playerActed || pathActive)
                updateEffects();

            for (int i = 0; i < enemyCount; ++i)
            {
                if (enemies[i] != null)
                    if (enemies[i].isOnScreen() || isPieceVisible(i))
                        enemies[i].update(lastTransition, tick);
            }
            break;

        case STATE_HELP_COMPLETE:
            // A key press leaves the intro at once, before the menu is updated this time round.
            if (view.hasKeyPressed())
            {
                changeState(STATE_HELP_INTRO);
            }
            else
            {
                menu.update(lastTransition, tick);

                // From 36000, with lastTransition at 40 per update, the intro ends after 900
                // updates unless a key ends it first.
                timeLeft -= lastTransition;

				if (timeLeft <= 0
                    || view.checkKeyPressed((byte) 8)
					|| view.checkKeyPressed((byte) 27)
                    || view.checkKeyPressed((byte) 87))
                    changeState(STATE_HELP_INTRO);
            }
            break;

        

        }

        // Runs after the state logic in every state; it is not reached on the update that opens
        // the pause menu.
        handleInput();


        

    }

    /**
     * Drops the enemies and frees every sprite slot. The ids kept in doorEffectId, keyEffectId,
     * hitEffectId, moveEffectId and timerSpriteId no longer name live slots until they are
     * allocated again.
     */
    public boolean unload()
    {
        super.unload();

        enemies = null;

        GameCanvas3.dataState.clearAllSprites();
        view.resetAnimations();

        return true;
    }

    
    /**
     * Tests the tether against every remaining enemy. Only while player 0 is current do contacts
     * score and start effects: a live enemy is killed or frozen at random. Once pieces[0].count
     * has moved on from its value at the hit, a dead or frozen enemy pays out and is removed. For
     * any other player, touching a live enemy only syncs pieces[1]'s velocity.
     */
    public void checkTargetHit(Tether tether)
    {
        int tetherX = tether.getX();
        int tetherY = tether.getY();
        
        // Relies on enemies being allocated, so it may only run between parseLevel and unload.
        for (int i = 0; i < enemies.length; ++i)
        {
            if (enemies[i] == null)
                continue;

            // Hit test of blockedSprite frame 0 at the enemy's integer position against
            // pieceSprite frame 0 at the tether's, both converted from fixed-point.
            if (super.blockedSprite.hitTestFrame(FixedMath.fixedToInt(enemies[i].getPosX()), 
                FixedMath.fixedToInt(enemies[i].getPosY()), 0, 
                super.pieceSprite, FixedMath.fixedToInt(tetherX), 
                FixedMath.fixedToInt(tetherY), 0))
            {
                String[] param;

                if (currentPlayer == 0)
                {
                    // targetsHit counts only contacts by player 0's own tether with a live enemy;
                    // contacts by other tethers still reach the effect and settle steps below.
                    if (tether == pieces[currentPlayer])
                    {
                        if (!enemies[i].isDead() && !enemies[i].isFrozen())
                        {
                            ++targetsHit[currentPlayer];
                        }

                        // At 3 and 6 hits the tether speeds up to 2 and then 3; the message gets
                        // the hit count and the new speed, for example {"3", "2"}. Only the hit
                        // that counted raises it, not the later frames of the same contact.
                        if (!enemies[i].isDead() && !enemies[i].isFrozen()
                            && (targetsHit[currentPlayer] == 3
                            || targetsHit[currentPlayer] == 6))
                        {
                            milestonePending = true;
                            // The placeholder is always replaced, because the condition allows
                            // only 3 or 6 and each has a branch.
                            param = new String[] { "" };

                            if (targetsHit[currentPlayer] == 3)
                            {
                                tether.speed = 2;
                                String three = String.valueOf(3);
                                String two = String.valueOf(2);
                                param = new String[] { three, two };
                            }
                            else if (targetsHit[currentPlayer] == 6)
                            {
                                tether.speed = 3;
                                String six = String.valueOf(6);
                                String three = String.valueOf(3);
                                param = new String[] { six, three };
                            }

                            showMessage(GameCanvas3.formatString(param, 116));

                        }
                    
                    }
                    
                    // Recorded for any tether touching any enemy, live or not; paintExtras draws
                    // the move effect here while pathActive holds.
                    hitX = enemies[i].getPosX();
                    hitY = enemies[i].getPosY();

                    pathActive = true;
                    
                    if (!enemies[i].isDead() && !enemies[i].isFrozen())
                    {
                        GameCanvas3.rootState.playEffect(hitSound);

                        // A result of 1 kills the enemy and any other result freezes it, so an
                        // enemy never stays live after a counted hit.
                        if (FixedMath.randomFraction() == 1)
                        {
                            enemies[i].kill();
                        }
                        else
                        {
                            enemies[i].freeze();
                        }

                        // Records pieces[0].count at the hit; later checks of the same contact see
                        // the same count and settle nothing.
                        savedMoves = pieces[0].count;
                    }
                    else
                    {
                        // A dead or frozen enemy is settled only once pieces[0].count differs from
                        // the value saved at the hit: dead gives time back, frozen adds to bonusScore.
                        if (savedMoves != pieces[0].count)
                        {
                            if (enemies[i].isDead())
                            {
                                GameCanvas3.rootState.playEffect(timeBonusSound);
                                
                                self.addTime(Player2.TIME_BONUS);
                            }
                            else if (enemies[i].isFrozen())
                            {
                                GameCanvas3.rootState.playEffect(bonusSound);
                                

                                ++bonusScore;
                            }
    
                            // A null entry is skipped by updateScreen, paintExtras and later calls
                            // here, so the bonus is paid once.
                            enemies[i] = null;
                        }
                    }
                }
                else if (!enemies[i].isDead() && !enemies[i].isFrozen())
                {
                    // Only live enemies trigger the sync; dead or frozen ones are ignored for
                    // other players.
                    GameLevelScreen.instance.pieces[1].syncVelocity();
                }
            }
        }
    }

    /**
     * 更新效果
     */
    public void updateEffects()
    {
        // Advances up to three effect animations by lastTransition. Each step returns whether the
        // animation is still running, and a finished one is refreshed so it starts from the
        // beginning next time.
        Animation anim = null;

        // pickMode chooses the door or key effect; with EFFECT_NONE anim stays null and
        // effectActive keeps its value.
        switch (pickMode)
        {
            case EFFECT_DOOR:
                anim = GameCanvas3.dataState.getSpriteSlot(doorEffectId);
                break;

            case EFFECT_KEY:
                anim = GameCanvas3.dataState.getSpriteSlot(keyEffectId);
                break;
        }

        if (anim != null)
        {
            effectActive = anim.step(lastTransition);

            if (!effectActive)
            {
                // Refreshed before pickMode is cleared, so the next door or key effect starts at
                // its first frame.
                anim.refresh();

                pickMode = EFFECT_NONE;
            }
        }
        
        // playerActed comes from the base class; the hit effect is drawn over markX, markY in
        // paintExtras while it stays true.
        if (playerActed)
        {
            anim = GameCanvas3.dataState.getSpriteSlot(hitEffectId);

            playerActed = anim.step(lastTransition);

            if (!playerActed)
                anim.refresh();
        }

        // pathActive was set in checkTargetHit; this clears it when the move animation ends.
        if (pathActive)
        {
            anim = GameCanvas3.dataState.getSpriteSlot(moveEffectId);

            pathActive = anim.step(lastTransition);

            if (!pathActive)
                anim.refresh();
        }
    }

 
    public void drawState(Graphics g2d)
    {
        super.drawState(g2d);

        switch (state)
        {

            // Both gameplay states add the top bar icon and piece focus over the base drawing; the
            // intro state renders the menu instead, and drawHint runs in every state.
            case STATE_HELP_MAIN1:
            case STATE_HELP_MAIN_COMPLETE:
                paintTopBar(g2d);

                paintPieceFocus(g2d);
                break;

            case STATE_HELP_COMPLETE:
                menu.render(g2d, view);
                break;

            
        }

        drawHint(g2d, false);
    }

    /**
     * 绘制拾取
     */
    public void paintPickups(Graphics g2d)
    {
        // Paints four culled passes after the base pickups: walls, doors, keys, and pieces drawn
        // with targetSprite. While a door or key effect runs, the item at targetX2, targetY2 is
        // drawn as the effect animation instead.
        super.paintPickups(g2d);

        SpriteFrame fx;

        for (int i = 0; i < wallCount; ++i)
        {
            fx = GameCanvas3.getSprite(wallSprite);

            // Walls are culled with a margin of the wall sprite's width across and height down, both
            // turned to fixed-point.
            if (wallX[i] > viewportX - FixedMath.intToFixed(wallTile.regionWidth)
                && wallX[i] < viewportX + ScreenUtil.unitWidth + FixedMath.intToFixed(wallTile.regionWidth)
                && wallY[i] > viewportY - FixedMath.intToFixed(wallTile.regionHeight)
                && wallY[i] < viewportY + ScreenUtil.unitHeight + FixedMath.intToFixed(wallTile.regionHeight))
            {

               
                if (altSpriteFlags[i])
                {
                    fx = GameCanvas3.getSprite(altWallSprite);
                }

                fx.paint(g2d, FixedMath.fixedToInt(wallX[i] - viewportX), FixedMath.fixedToInt(wallY[i] - viewportY), 0);
            }
        }

        for (int i = 0; i < doorCount; ++i)
        {
            // Doors are culled with startTileWidth as the margin on both axes, added to
            // fixed-point coordinates as it stands.
            if (super.doorX[i] > viewportX - startTileWidth
                && super.doorX[i] < viewportX + ScreenUtil.unitWidth + startTileWidth
                && super.doorY[i] > viewportY - startTileWidth
                && super.doorY[i] < viewportY + ScreenUtil.unitHeight + startTileWidth)
            {
                if (effectActive && pickMode == EFFECT_DOOR)
                {
                    // setOffset gets the fixed-point screen offset unconverted, whereas the paint
                    // calls here convert with fixedToInt; continue skips barSprite so the door is
                    // not drawn under its effect.
                    if (super.doorX[i] == targetX2 && super.doorY[i] == targetY2)
                    {
                        Animation anim = GameCanvas3.dataState.getSpriteSlot(doorEffectId);

                        anim.setOffset(targetX2 - viewportX, targetY2 - viewportY);
                        anim.draw(g2d, 0);

                        continue;
                    }
                }

                barSprite.paint(g2d, FixedMath.fixedToInt(super.doorX[i] - viewportX),
                    FixedMath.fixedToInt(super.doorY[i] - viewportY), 0);
            }
        }

        for (int i = 0; i < keyCount; ++i)
        {
            // Keys are culled with startTileHeight as the margin on both axes.
            if (keyX[i] > viewportX - startTileHeight
                && keyX[i] < viewportX + ScreenUtil.unitWidth + startTileHeight
                && keyY[i] > viewportY - startTileHeight
                && keyY[i] < viewportY + ScreenUtil.unitHeight + startTileHeight)
            {
                if (effectActive && pickMode == EFFECT_KEY)
                {
                    if (keyX[i] == targetX2 && keyY[i] == targetY2)
                    {
                        Animation anim = GameCanvas3.dataState.getSpriteSlot(keyEffectId);

                        anim.setOffset(targetX2 - viewportX, targetY2 - viewportY);
                        anim.draw(g2d, 0);

                        continue;
                    }
                }

                super.startTile.paint(g2d, FixedMath.fixedToInt(keyX[i] - viewportX),
                    FixedMath.fixedToInt(keyY[i] - viewportY), 0);
            }
        }

        // Culled with the ghostSprite size, the same box paintExtras uses for the same positions.
        for (int i = 0; i < pieceCount; ++i)
        {
            if (pieceX[i] > GameLevelScreen.instance.viewportX - FixedMath.intToFixed(super.ghostSprite.regionWidth)
                && pieceX[i] < GameLevelScreen.instance.viewportX + ScreenUtil.unitWidth + FixedMath.intToFixed(super.ghostSprite.regionWidth)
                && pieceY[i] > GameLevelScreen.instance.viewportY - FixedMath.intToFixed(super.ghostSprite.regionHeight)
                && pieceY[i] < GameLevelScreen.instance.viewportY + ScreenUtil.unitHeight + FixedMath.intToFixed(super.ghostSprite.regionHeight))
            {
                fx = GameCanvas3.getSprite(targetSprite);

                fx.paint(g2d, FixedMath.fixedToInt(pieceX[i] - GameLevelScreen.instance.viewportX),
                    FixedMath.fixedToInt(pieceY[i] - GameLevelScreen.instance.viewportY), 0);
            }
        }
    }

    public void paintExtras(Graphics g2d)
    {
        // Each enemy is painted either before or after its piece: dead ones or those above it
        // (smaller Y) first, so the piece covers them.
        for (int i = 0; i < pieceCount; ++i)
        {
            if (enemies[i] != null)
                if (enemies[i].isDead() || enemies[i].getPosY() < pieceY[i])
                    paintEnemy(g2d, i);

            if (pieceX[i] > GameLevelScreen.instance.viewportX - FixedMath.intToFixed(super.ghostSprite.regionWidth)
                && pieceX[i] < GameLevelScreen.instance.viewportX + ScreenUtil.unitWidth + FixedMath.intToFixed(super.ghostSprite.regionWidth)
                && pieceY[i] > GameLevelScreen.instance.viewportY - FixedMath.intToFixed(super.ghostSprite.regionHeight)
                && pieceY[i] < GameLevelScreen.instance.viewportY + ScreenUtil.unitHeight + FixedMath.intToFixed(super.ghostSprite.regionHeight))
            {

               
                // The piece whose index equals piecesPlaced[currentPlayer] is drawn with exitTile;
                // every other piece uses ghostSprite.
                if (i == piecesPlaced[currentPlayer])
                {
                    super.exitTile.paint(g2d, FixedMath.fixedToInt(pieceX[i] - GameLevelScreen.instance.viewportX),
                        FixedMath.fixedToInt(pieceY[i] - GameLevelScreen.instance.viewportY), 0);
                }
                else
                {
                    super.ghostSprite.paint(g2d, FixedMath.fixedToInt(pieceX[i] - GameLevelScreen.instance.viewportX),
                        FixedMath.fixedToInt(pieceY[i] - GameLevelScreen.instance.viewportY), 0);
                                
                    // The hit effect is drawn only over a ghost piece lying exactly at markX,
                    // markY, lifted by half a MARGIN.
                    if (playerActed && pieceX[i] == markX && pieceY[i] == markY)
                    {
                        Animation anim = GameCanvas3.dataState.getSpriteSlot(hitEffectId);

                        anim.setOffset(markX - viewportX, markY
                                    - viewportY - (ScreenUtil.MARGIN >> 1));
                        anim.draw(g2d, 0);
                    }
                }

                // Each visible piece is labelled with its 1-based index, placed left by half the
                // ghost width and up by its full height.
                view.drawText(g2d, String.valueOf(i + 1), 
                    FixedMath.fixedToInt(pieceX[i] - viewportX) - (super.ghostSprite.regionWidth >> 1), 
                    FixedMath.fixedToInt(pieceY[i] - viewportY) - super.ghostSprite.regionHeight, 
                    68);
            }

            // A live enemy at or below its piece is painted after the piece, so it covers the
            // piece.
            if (enemies[i] != null)
                if (!enemies[i].isDead() && enemies[i].getPosY() >= pieceY[i])
                    paintEnemy(g2d, i);
        }
        
        
        // Drawn once after all pieces, raised by a full MARGIN above the touched enemy's position.
        if (pathActive)
        {
            Animation anim = GameCanvas3.dataState.getSpriteSlot(moveEffectId);

            anim.setOffset(hitX - viewportX, hitY
			- viewportY - ScreenUtil.MARGIN);
            anim.draw(g2d, 0);
        }
    }

    private void paintEnemy(Graphics g2d, int index)
    {
        enemies[index].render(g2d);
    }

    /**
     * Paints a ring of tiles one cell beyond the map on each side, then the decorations. Indices
     * run from -1 to gridWidth, and each position i * MARGIN is culled with one MARGIN of slack.
     */
    public void paintBackground(Graphics g2d)
    {
        SpriteFrame fx;

        int x;
        int y;

        for (int i = -1; i < gridWidth + 1; ++i)
        {
            for (int j = -1; j < gridHeight + 1; ++j)
            {
                x = i * ScreenUtil.MARGIN;
                y = j * ScreenUtil.MARGIN;

                if (x >= viewportX - ScreenUtil.MARGIN
                    && x <= viewportX + ScreenUtil.unitWidth + ScreenUtil.MARGIN
                    && y >= viewportY - ScreenUtil.MARGIN
                    && y <= viewportY + ScreenUtil.unitHeight + ScreenUtil.MARGIN)
                {
                    // toTileX and toTileY clamp, so the ring tiles take the value of the nearest
                    // edge cell; for example i = -1 gives a negative x, which maps to tile 0.
                    if (blockedGrid[toTileX(x)][toTileY(y)])
                            fx = GameCanvas3.getSprite(wallTile2);
                    else
                        fx = GameCanvas3.getSprite(grassTile2);

                    fx.paint(g2d, FixedMath.fixedToInt(x - viewportX), FixedMath.fixedToInt(y - viewportY), 0);
                }
            }
        }

        SpriteFrame flower = GameCanvas3.getSprite(flowerSprite);
        SpriteFrame rock = GameCanvas3.getSprite(rockSprite);
        SpriteFrame bush = GameCanvas3.getSprite(bushSprite);

        // Each kind is culled separately, so a flower can be drawn while the rock with the same
        // index is not.
        for (int i = 0; i < decorCount; ++i)
        {
            if (flowerXs[i] > viewportX - ScreenUtil.MARGIN
                && flowerXs[i] < viewportX + ScreenUtil.unitWidth + ScreenUtil.MARGIN
                && flowerYs[i] > viewportY - ScreenUtil.MARGIN
                && flowerYs[i] < viewportY + ScreenUtil.unitHeight + ScreenUtil.MARGIN)
            {
                flower.paint(g2d, FixedMath.fixedToInt(flowerXs[i] - viewportX),
                    FixedMath.fixedToInt(flowerYs[i] - viewportY), 0);
            }

            if (rockXs[i] > viewportX - ScreenUtil.MARGIN
                && rockXs[i] < viewportX + ScreenUtil.unitWidth + ScreenUtil.MARGIN
                && rockYs[i] > viewportY - ScreenUtil.MARGIN
                && rockYs[i] < viewportY + ScreenUtil.unitHeight + ScreenUtil.MARGIN)
            {
                rock.paint(g2d, FixedMath.fixedToInt(rockXs[i] - viewportX),
                    FixedMath.fixedToInt(rockYs[i] - viewportY), 0);
            }

            if (bushXs[i] > viewportX - ScreenUtil.MARGIN
                && bushXs[i] < viewportX + ScreenUtil.unitWidth + ScreenUtil.MARGIN
                && bushYs[i] > viewportY - ScreenUtil.MARGIN
                && bushYs[i] < viewportY + ScreenUtil.unitHeight + ScreenUtil.MARGIN)
            {
                bush.paint(g2d, FixedMath.fixedToInt(bushXs[i] - viewportX),
                    FixedMath.fixedToInt(bushYs[i] - viewportY), 0);
            }
        }

        for (int i = 0; i < markerCount; ++i)
        {
        }

    }

    /**
     * Draws every marker with pickupSprite on each call, without culling.
     */
    public void paintOverlay(Graphics g2d)
    {
        for (int i = 0; i < markerCount; ++i)
        {
            GameCanvas3.getSprite(pickupSprite).paint(g2d, FixedMath.fixedToInt(markerXs[i] - viewportX),
                FixedMath.fixedToInt(markerYs[i] - viewportY), 0);
        }
    }

    public void paintTargets(Graphics g2d)
    {
    }

    /**
     * After the base parse, reads the marker block at readIndex: one count byte, then count column
     * bytes, then count row bytes. For example, 3, 2, 5, 7, 1, 1, 4 gives markers (2,1), (5,1) and
     * (7,4) and moves readIndex 7 bytes. It then builds the random grids and decorations,
     * allocates effect slots and creates one Enemy per piece.
     */
    public void parseLevel(byte[] data)
    {
        super.parseLevel(data);

        // the marker count is stored as an unsigned byte
        markerCount = levelData[readIndex];

        // Java bytes are signed, so a stored 200 reads as -56 and becomes 256 - 56 = 200.
        if (markerCount < 0)
            markerCount = 256 + markerCount;
        ++readIndex;

        markerXs = new int[markerCount];
        markerYs = new int[markerCount];

        // The first two level bytes give the grid size, so every marker column and row must be
        // below them.
        markerGrid = new boolean[levelData[0]][levelData[1]];
        
        // all marker columns come first, followed by all marker rows
        for (int i = 0; i < markerCount; ++i)
        {
            // Each stored column and row is a tile index, scaled here to fixed-point by
            // ScreenUtil.MARGIN; the row for marker i lies markerCount bytes after its column.
            markerXs[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex]), 
                ScreenUtil.MARGIN);
            markerYs[i] = FixedMath.fixedMultiply(FixedMath.intToFixed(levelData[readIndex + markerCount]), 
                ScreenUtil.MARGIN);

            markerGrid[levelData[readIndex]][levelData[readIndex + markerCount]] = true;
            
            ++readIndex;
        }

        // The loop advanced readIndex only past the column bytes; this skips the row bytes so
        // readIndex lands after the block.
        readIndex += markerCount;
        // A cell is blocked when randomFraction() returns 0; paintBackground draws it with
        // wallTile2, otherwise grassTile2.
        blockedGrid = new boolean[gridWidth + 2][gridHeight + 2];
        
        for (int i = 0; i < blockedGrid.length; ++i)
        {
            for (int j = 0; j < gridHeight + 2; ++j)
            {
                if (FixedMath.randomFraction() == 0)
                    blockedGrid[i][j] = true;
                else
                    blockedGrid[i][j] = false;
            }
        }

        altSpriteFlags = new boolean[wallCount];
        
        for (int i = 0; i < wallCount; ++i)
        {
            // The same roll for each wall; a flagged wall is painted with altWallSprite instead of
            // wallSprite in paintPickups.
            if (FixedMath.randomFraction() == 0)
                altSpriteFlags[i] = true;
            else
                altSpriteFlags[i] = false;
        }
        
        // one decoration of each kind per 16 map tiles
        decorCount = FixedMath.fixedToInt(FixedMath.fixedDivide(mapPixelWidth, ScreenUtil.MARGIN)) * 
            FixedMath.fixedToInt(FixedMath.fixedDivide(mapPixelHeight, ScreenUtil.MARGIN)) >> 4;
        
        // For example, a map 20 by 12 tiles has 240 tiles; since multiplication binds before the
        // shift, 240 >> 4 gives 15 of each kind.
        flowerXs = new int[decorCount];
        flowerYs = new int[decorCount];
        
        rockXs = new int[decorCount];
        rockYs = new int[decorCount];
        
        bushXs = new int[decorCount];
        bushYs = new int[decorCount];

        int cord1;
        int cord2;

        for (int i = 0; i < decorCount; ++i)
        {
            // A random spot is abs(randomAngle()) times the map size in fixed-point, then snapped
            // down to a MARGIN multiple. For example, if MARGIN were 100, a value of 1234 would
            // snap to 1200.
            cord1 = FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), mapPixelWidth);
            cord2 = FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), mapPixelHeight);
            
            flowerXs[i] = cord1 - (cord1 % ScreenUtil.MARGIN);
            flowerYs[i] = cord2 - (cord2 % ScreenUtil.MARGIN);

            cord1 = FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), mapPixelWidth);
            cord2 = FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), mapPixelHeight);
            
            rockXs[i] = cord1 - (cord1 % ScreenUtil.MARGIN);
            rockYs[i] = cord2 - (cord2 % ScreenUtil.MARGIN);

            cord1 = FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), mapPixelWidth);
            cord2 = FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), mapPixelHeight);
            
            bushXs[i] = cord1 - (cord1 % ScreenUtil.MARGIN);
            bushYs[i] = cord2 - (cord2 % ScreenUtil.MARGIN);
        }

        // New slots are allocated on every parse; clearAllSprites in unload and onStart releases
        // them.
        doorEffectId = GameCanvas3.dataState.addSpriteById(4100, 4097, 0);
        keyEffectId = GameCanvas3.dataState.addSpriteById(4100, 4097, 1);

        hitEffectId = GameCanvas3.dataState.addSpriteById(10242, 10240, 0);
        moveEffectId = GameCanvas3.dataState.addSpriteById(10242, 10240, 0);

        // targetCount is also set to pieceCount, so there is one enemy, and one target, per piece,
        // each Enemy built with its piece index.
        enemyCount = pieceCount;
        targetCount = pieceCount;
        
        enemies = new Enemy[enemyCount];
        
        for (int i = 0; i < enemyCount; ++i)
        {
            enemies[i] = new Enemy(i, view);
        }
    }
    
    /**
     * Chooses menuIcon for player 0 and hudSprite otherwise, drawn half a bottomHint height in
     * from the left and half of it up from the bottom.
     */
    private void paintTopBar(Graphics g2d)
    {
        SpriteFrame fx;
        
        if (currentPlayer == 0)
            fx = GameCanvas3.getSprite(menuIcon);
        else
            fx = GameCanvas3.getSprite(hudSprite);

        fx.paint(g2d, super.bottomHint.regionHeight >> 1, ScreenUtil.screenHeight
			- (super.bottomHint.regionHeight >> 1), 0);
    }
    
    /**
     * Places the bubble just right of the top bar icon and caps its height before wrapping and
     * fitting. For example, on a 240 by 320 screen with a bottomHint height of 40 and an icon 30
     * wide, x = 70 and width = 240 - 60 - 30 = 150. The cap is 80, or 160 in
     * STATE_HELP_MAIN_COMPLETE for player 0.
     */
    public TextBox createTextBubble(String text)
    {
        TextBox msgBox = TextBox.ofTextList(text);

        msgBox.applyAlignment(36);

        if (currentPlayer == 0)
        {
            msgBox.moveTo(super.bottomHint.regionHeight + GameCanvas3.getSprite(menuIcon).regionWidth, 
                ScreenUtil.screenHeight - (super.bottomHint.regionHeight >> 1));

            if (state == STATE_HELP_MAIN_COMPLETE)
            {
                // Multiplication binds before the shift, so the margin is 1.5 times the bottomHint
                // height: 40 * 3 >> 1 = 60.
                msgBox.setSize(ScreenUtil.screenWidth - (super.bottomHint.regionHeight * 3 >> 1) 
                  - GameCanvas3.getSprite(menuIcon).regionWidth, ScreenUtil.screenHeight >> 1);
            }
            else
            {
                msgBox.setSize(ScreenUtil.screenWidth - (super.bottomHint.regionHeight * 3 >> 1) 
                  - GameCanvas3.getSprite(menuIcon).regionWidth, ScreenUtil.screenHeight >> 2);
            }
        }
        else
        {
            msgBox.moveTo(super.bottomHint.regionHeight + GameCanvas3.getSprite(hudSprite).regionWidth, 
			ScreenUtil.screenHeight - (super.bottomHint.regionHeight >> 1));
           
            msgBox.setSize(ScreenUtil.screenWidth
                        - (super.bottomHint.regionHeight * 3 >> 1)
                        - GameCanvas3.getSprite(hudSprite).regionWidth,
                        ScreenUtil.screenHeight >> 2);
        }

        // Wrapping runs after setSize, so it works to the width set above, and fitHeight then
        // shrinks the box to the wrapped text.
        msgBox.setFilled(true);
        msgBox.wrapText();
        msgBox.fitHeight();

        return msgBox;
    }

  
    /**
     * Converts a fixed-point x to whole pixels, divides by 44 and clamps to 0..gridWidth-1. For
     * example, 100 px gives tile 2; -10 px gives 0, as integer division truncates toward zero;
     * 5000 px with gridWidth 20 gives 113, clamped to 19.
     */
    public int toTileX(int pixel)
    {
        int tile = FixedMath.fixedToInt(pixel) / 44;

        if (tile < 0)
            tile = 0;
        else if (tile >= gridWidth)
            tile = gridWidth - 1;

        return tile;
    }

    /**
     * Same as toTileX, clamped to 0..gridHeight-1.
     */
    public int toTileY(int pixel)
    {
        int tile = FixedMath.fixedToInt(pixel) / 44;

        if (tile < 0)
            tile = 0;
        else if (tile >= gridHeight)
            tile = gridHeight - 1;

        return tile;
    }

   }
