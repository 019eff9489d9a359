/*
 * A scene built on ShopScreen. On level 1 it plays an animated intro panel in state 99 for 37000
 * time units, then moves to state 100. A key press ends the intro early, and some keys open the
 * pause menu instead. Any other level goes straight to state 100. The board is drawn with
 * cross-shaped markers around the offset point and a row of slot tiles along the top; state 102
 * adds five timers and a bottom row of slots. onStart must run before tickAll or paintButtons,
 * because it creates buttons and sets slotCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleScene extends ShopScreen {

    public AnimSet panel;
    public int timeLeft;
    public SpawnTimer[] buttons;
    public PixelBuffer diagonalA = new PixelBuffer(3076, 1);
    public PixelBuffer diagonalB = new PixelBuffer(3076, 2);
    public PixelBuffer verticalMarker = new PixelBuffer(3076, 5);
    public PixelBuffer horizontalMarker = new PixelBuffer(3076, 4);
    public int slotCount;

    public BattleScene(GameView gv) {
        super(gv);
    }

    public void updateScreen() {
        // State 99 is the intro; every other state is handled by ShopScreen.
        if (state == 99) {
            // The pause menu opens when key 29, 4 or 15 is pressed while the state manager is not
            // suspended; otherwise the intro keeps running.
            if (!(view.checkKeyPressed((byte) 29) | view.checkKeyPressed((byte) 4)) && !view.checkKeyPressed((byte) 15) || StateManager.instance
                    .isSuspended()) {
                // Any key press ends the intro at once, before the panel advances for this frame.
                if (view.hasKeyPressed()) {
                    changeState(100);
                } else {
                    this.panel.update(lastTransition, this.tick);
                    // timeLeft is counted down by the elapsed time, so the intro lasts 37000 units
                    // of lastTransition in total.
                    this.timeLeft -= lastTransition;
                    if (this.timeLeft <= 0 || view.checkKeyPressed((byte) 8) || view.checkKeyPressed
                            ((byte) 27) || view.checkKeyPressed((byte) 87)) {
                        changeState(100);
                    }
                }
            } else {
                showPauseMenu();
            }
        } else {
            super.updateScreen();
        }
    }

    private void initButtons() {
        // Five timers are placed by base coordinates that are scaled to the current screen; only
        // entries 2 and 4 get facing 2.
        buttons = new SpawnTimer[5];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new SpawnTimer();
        }
        buttons[0].posX = ScreenUtil.toScaledX(83);
        buttons[0].posY = ScreenUtil.toScaledY(95);
        buttons[1].posX = ScreenUtil.toScaledX(98);
        buttons[1].posY = ScreenUtil.toScaledY(59);
        buttons[2].posX = ScreenUtil.toScaledX(87);
        buttons[2].posY = ScreenUtil.toScaledY(71);
        buttons[2].facing = 2;
        buttons[3].posX = ScreenUtil.toScaledX(94);
        buttons[3].posY = ScreenUtil.toScaledY(88);
        buttons[4].posX = ScreenUtil.toScaledX(77);
        buttons[4].posY = ScreenUtil.toScaledY(110);
        buttons[4].facing = 2;
    }

    public void onStateChanged() {
        super.onStateChanged();
        switch (state) {
            case 99:
                // Entering the intro resets its countdown, starts the music and resumes the state
                // manager.
                timeLeft = 37000;
                GameCanvas3.rootState.startMusic();
                StateManager.instance.resume();
                break;
        }
    }

    public boolean unload() {
        super.unload();
        // Clears the sprites registered through addSpriteById and resets view animations, so the
        // next scene starts empty.
        GameCanvas3.dataState.clearAllSprites();
        view.resetAnimations();
        return true;
    }

    public void onStart() {
        // Sprites are cleared before buildMenu registers new ones, so the ids it gets back are
        // fresh.
        GameCanvas3.dataState.clearAllSprites();
        initButtons();
        // slotCount is how many slot tiles paintSlots draws from left to right, based on the width
        // of frame 3 of set 3076.
        slotCount = ScreenUtil.tilesAcross(GameCanvas3.getSpriteFrame(3076, 3).regionWidth);
        super.onStart();
        // Only level 1 builds and shows the intro panel.
        if (level == 1) {
            buildMenu();
            changeState(99);
        } else {
            changeState(100);
        }
    }

    public void onSetup() {
        // Caches the sheets that buildMenu uses: 3077 with animation 3074 for the background, 1028
        // with 1024 for the pointer and clouds, and 11264 for the cutscene frames.
        GameCanvas3.cacheMainTiles(3077);
        view.preloadAnimation(3074);
        GameCanvas3.cacheMainTiles(1028);
        view.preloadAnimation(1024);
        GameCanvas3.cacheMainTiles(11264);
    }

    public void loadSprites() {
        super.loadSprites();
        view.preloadAnimation(3072);
        view.preloadAnimation(3073);
    }

    public void drawState(Graphics g) {
        super.drawState(g);
        switch (state) {
            case 99:
                this.panel.render(g, view);
                drawHint(g, false);
                break;
            case 102:
                paintButtons(g);
                paintSlots(g, false);
                break;
        }
    }

    private void buildMenu() {
        SpriteFrame bk = GameCanvas3.getSprite(new PixelBuffer(3077, 0));
        int animId;
        // The clip is a full-width band as tall as the background image and centred vertically;
        // with screenHeight 320 and a background 200 high, it runs from y 60 to y 260.
        this.panel = new AnimSet(20, 3);
        this.panel.setClip(0, ScreenUtil.screenHeight / 2 - bk.regionHeight / 2, ScreenUtil.screenWidth, bk.regionHeight);
        // Sprite Components
        int bkId = 10;
        int curseId = 11;
        int logoId = 12;
        int hexId = 90;
        int cloudId = 101;
        //
        int[] endPositions = {98};
        int[] scrollPositions = {4000};
        this.panel.setMessages(endPositions, scrollPositions);
        // BG Image
        animId = GameCanvas3.dataState.addSpriteById(3077, 3074, 0);
        Sprite bkSprite = new Sprite(animId);
        bkSprite.setPosition(ScreenUtil.unitWidth, (ScreenUtil.unitHeight / 2));
        //
        // Logo Image
        Sprite logoSprite = new Sprite(new PixelBuffer(7169, 9));
        logoSprite.setPosition(ScreenUtil.toScaledX(137), ScreenUtil.toScaledY(89));
        logoSprite.setVisible(false);
        // cursorAhead and cursorBack are separate Integer objects with the same scaled value; one
        // sets the pointer offset, and both are passed to the pointer move steps.
        Integer cursorAhead = new Integer(ScreenUtil.toScaledX(-15));
        Integer cursorBack = new Integer(ScreenUtil.toScaledX(-15));
        int titleId = 1028;
        int jackJillId = 1024;
        int pointerId = 5;
        // animId is assigned again here; from this point it names the pointer animation, which
        // pointerAnim uses below, and no longer the background.
        animId = GameCanvas3.dataState.addSpriteById(titleId, jackJillId, pointerId);
        Sprite pointerSprite = new Sprite(animId);
        pointerSprite.setPosition(ScreenUtil.toScaledX(200), ScreenUtil.toScaledY(128));
        pointerSprite.setOffset(cursorAhead, 0);
        //
        pointerSprite.zOrder = 1;
        Hitbox animationAnimHitbox = new Hitbox(100);
        // Refers to the logo sprite by logoId, with the values 50 and true.
        animationAnimHitbox.add(logoId, new Object[] {new Integer(50), new Boolean(true)});
        Frame mc = new Frame(10, 50);
        mc.addElement(animationAnimHitbox);
        mc.setPosition(ScreenUtil.toScaledX(90), ScreenUtil.toScaledY(100));
        /////////////////////////////
        int cloudsParalaxed = GameCanvas3.dataState.addSpriteById(titleId, jackJillId, 0);
        Hitbox hit2 = new Hitbox(200);
        hit2.add(curseId, new Integer(cloudsParalaxed));
        /////////////////////////////
        // Hex Panel
        Hitbox hit4 = new Hitbox(100);
        hit4.add(hexId, null);
        /////////////////////////////
        Hitbox hit5 = new Hitbox(2);
        hit5.add(0, new Integer(cloudId));

        Cutscene digHeadAni;
        {
            // Five cutscene frames keyed 93 to 97 alternate between head frame 1 and mouth frame 6
            // of sheet 11264, lasting 3000, 2000, 3000, 3000 and 3000 units.
            digHeadAni = new Cutscene();
            PixelBuffer digHead = new PixelBuffer(11264, 1);
            PixelBuffer mouthAni = new PixelBuffer(11264, 6);
            digHeadAni.addFrame(93, 3000, digHead);
            digHeadAni.addFrame(94, 2000, mouthAni);
            digHeadAni.addFrame(95, 3000, mouthAni);
            digHeadAni.addFrame(96, 3000, digHead);
            digHeadAni.addFrame(97, 3000, digHead);
        }

        Frame mc2 = new Frame(10, 50);
        mc2.setPosition(ScreenUtil.toScaledX(80), ScreenUtil.toScaledY(100));
        mc2.addElement(hit2);
        mc2.addElement(hit4);
        mc2.addElement(hit5);

        // Pointer movement: shift ahead, animate, shift back
        Hitbox pointerAhead = new Hitbox(204);
        pointerAhead.add(curseId, new Object[] {cursorAhead, new Integer(0)});
        Hitbox pointerAnim = new Hitbox(203);
        pointerAnim.add(curseId, new Integer(animId));
        Hitbox pointerBack = new Hitbox(204);
        pointerBack.add(1, new Object[] {cursorBack, new Integer(0)});
        // Groups the three pointer steps, shift, animate and shift, under one Countdown of 12000.
        Frame pointerClip = new Countdown(12000, false);
        pointerClip.addElement(pointerAhead);
        pointerClip.addElement(pointerAnim);
        pointerClip.addElement(pointerBack);

        Hitbox testHitbox = new Hitbox(200);
        testHitbox.add(1, null);
        Frame mc4 = new Frame(10, 50);
        // mc4 and mc5 start at negative scaled x, left of the screen edge. mc5 reuses the same
        // hit2 instance that mc2 holds.
        mc4.setPosition(ScreenUtil.toScaledX(-130), ScreenUtil.toScaledY(100));
        mc4.addElement(testHitbox);
        Frame mc5 = new Frame(10, 50);
        mc5.setPosition(ScreenUtil.toScaledX(-170), ScreenUtil.toScaledY(100));
        mc5.addElement(hit2);
        //
        this.panel.addSpriteToLayer(bkId, bkSprite, 0);
        this.panel.addSpriteToLayer(logoId, logoSprite, 2);
        this.panel.addSpriteToLayer(curseId, pointerSprite, 1);
        this.panel.addSprite(cloudId, digHeadAni);
        this.panel.addSpriteToLayer(665, mc, 2);
        this.panel.addSpriteToLayer(666, mc2, 2);
        this.panel.addSprite(hexId, pointerClip);
        this.panel.addSpriteToLayer(777, mc4, 2);
        this.panel.addSpriteToLayer(778, mc5, 2);
    }

    private void paintButtons(Graphics g) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].draw(g, 0, 0);
        }
    }

    public void drawPieces(Graphics g) {
        for (int i = 0; i < allPieces.length; i++) {
            // Each element of allPieces is cast to DirectionalSprite, so any other type throws
            // ClassCastException here.
            final DirectionalSprite sprite = (DirectionalSprite) allPieces[i];
            int baseX = sprite.getX() + offsetX;
            int baseY = sprite.getY() + offsetY;
            int type = sprite.getMode();
            // Sprites in mode 4 or 2 draw themselves with the board offset. All other modes paint
            // one shared frame chosen by sprite id, and unknown ids fall back to normalSprite.
            if (type == 4 || type == 2 || type == 2) {
                sprite.draw(g, offsetX, offsetY);
            } else {
                SpriteFrame drawFrame;
                switch (sprite.id) {
                    case 0:
                    default:
                        drawFrame = this.normalSprite;
                        break;
                    case 1:
                        drawFrame = alertSprite;
                        break;
                    case 666:
                        drawFrame = playerSprite;
                        break;
                    case 2:
                        drawFrame = dangerSprite;
                        break;
                }
                drawFrame.paint(g, baseX, baseY, 0);
            }
        }
    }

    public void drawBoardBackground(Graphics g) {
        super.drawBoardBackground(g);
        paintCorners(g);
        paintSlots(g, true);
    }

    private void paintCorners(Graphics g) {
        SpriteFrame diagA = GameCanvas3.getSprite(diagonalA);
        SpriteFrame diagB = GameCanvas3.getSprite(diagonalB);
        SpriteFrame v = GameCanvas3.getSprite(verticalMarker);
        SpriteFrame h = GameCanvas3.getSprite(horizontalMarker);
        final int cx = offsetX;
        final int cy = offsetY;
        // srw is half the vertical marker's width and srh is half the horizontal marker's height.
        // With widths of 20 and heights of 12, the diagonals sit at (cx-10, cy-6) and (cx+10,
        // cy+6), for example.
        final int srw = v.regionWidth >> 1;
        final int srh = h.regionHeight >> 1;
        diagA.paint(g, cx - srw, cy - srh, 0);
        // Diagonal pieces on opposite corners are painted with transform 3 instead of 0.
        diagA.paint(g, cx + srw, cy + srh, 3);
        diagB.paint(g, cx + srw, cy - srh, 0);
        diagB.paint(g, cx - srw, cy + srh, 3);
        h.paint(g, cx - srw, cy, 0);
        // The right horizontal marker is shifted by a further h.regionWidth from cx + srw.
        h.paint(g, cx + srw + h.regionWidth, cy, 0);
        v.paint(g, cx, cy - srh, 0);
        v.paint(g, cx, cy + srh + v.regionHeight, 0);
    }

    private void paintSlots(Graphics g, boolean top) {
        SpriteFrame slot = GameCanvas3.getSpriteFrame(3076, 3);
        int x = 0;
        for (int i = 0; i < slotCount; i++) {
            if (top) {
                // The top row sits at y 0. The bottom row ends flush with the screen's lower edge,
                // and each tile advances x by its width, so 15 tiles 16 wide cover x 0 to 240.
                slot.paint(g, x, 0, 0);
            } else {
                slot.paint(g, x, ScreenUtil.screenHeight - slot.regionHeight, 0);
            }
            x += slot.regionWidth;
        }
    }

    public void tickAll() {
        super.tickAll();
        for (int i = 0; i < buttons.length; i++) {
            // Each timer advances by the same elapsed time as the rest of the scene.
            buttons[i].onTick(lastTransition, this.tick);
        }
    }


}
