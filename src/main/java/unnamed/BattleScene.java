package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scene whose state 99 shows a timed intro panel and state 100 follows once it ends; state 102
 * paints the button set and bottom slot row.
 */
public class BattleScene extends Scene {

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

    public void update() {
        if (state == 99) {
            // Keys 29, 4 or 15 skip the intro outright unless the state manager is suspended, in
            // which case the timed path runs instead.
            if (!(view.checkKeyPressed((byte) 29) | view.checkKeyPressed((byte) 4)) && !view.checkKeyPressed((byte) 15) || StateManager.instance
                    .isSuspended()) {
                // Any other key press ends the intro at once; the panel and timer advance only on
                // frames with no key pressed.
                if (view.hasKeyPressed()) {
                    setState(100);
                } else {
                    this.panel.update(frameTime, this.updateContext);
                    // The countdown is reduced by the frame time, so 37000 set in reset runs about
                    // 37 seconds of frames before switching to state 100.
                    this.timeLeft -= frameTime;
                    if (this.timeLeft <= 0 || view.checkKeyPressed((byte) 8) || view.checkKeyPressed
                            ((byte) 27) || view.checkKeyPressed((byte) 87)) {
                        setState(100);
                    }
                }
            } else {
                skip();
            }
        } else {
            super.update();
        }
    }

    private void initButtons() {
        buttons = new SpawnTimer[5];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new SpawnTimer();
        }
        // Positions are given in base units and scaled to the screen, so they keep their layout on
        // any resolution.
        buttons[0].x = ScreenUtil.toScaledX(83);
        buttons[0].y = ScreenUtil.toScaledY(95);
        buttons[1].x = ScreenUtil.toScaledX(98);
        buttons[1].y = ScreenUtil.toScaledY(59);
        buttons[2].x = ScreenUtil.toScaledX(87);
        buttons[2].y = ScreenUtil.toScaledY(71);
        buttons[2].variant = 2;
        buttons[3].x = ScreenUtil.toScaledX(94);
        buttons[3].y = ScreenUtil.toScaledY(88);
        buttons[4].x = ScreenUtil.toScaledX(77);
        buttons[4].y = ScreenUtil.toScaledY(110);
        buttons[4].variant = 2;
    }

    public void reset() {
        super.reset();
        int menu = state;
        switch (menu) {
            case 99:
                // Entering state 99 restarts the intro timer and music and resumes the state
                // manager, so every pass through the intro lasts the full time.
                timeLeft = 37000;
                GameCanvas3.rootState.startMusic();
                StateManager.instance.resume();
                break;
        }
    }

    public boolean enter() {
        super.enter();
        GameCanvas3.dataState.clearAllSprites();
        view.resetAnimations();
        return true;
    }

    public void start() {
        GameCanvas3.dataState.clearAllSprites();
        initButtons();
        // Number of slot tiles needed to span the screen width, used by paintSlots for both the
        // top and bottom rows.
        slotCount = ScreenUtil.tilesAcross(GameCanvas3.getSpriteFrame(3076, 3).regionWidth);
        super.start();
        // Only entry mode 1 builds and plays the intro panel; other modes go straight to state
        // 100, leaving panel unset, so state 99 must not be reached without buildMenu.
        if (entryMode == 1) {
            buildMenu();
            setState(99);
        } else {
            setState(100);
        }
    }

    public void unbind() {
        GameCanvas3.cacheMainTiles(3077);
        view.preloadAnimation(3074);
        GameCanvas3.cacheMainTiles(1028);
        view.preloadAnimation(1024);
        GameCanvas3.cacheMainTiles(11264);
    }

    public void setupInput() {
        super.setupInput();
        view.preloadAnimation(3072);
        view.preloadAnimation(3073);
    }

    public void paint(Graphics g) {
        super.paint(g);
        switch (state) {
            case 99:
                this.panel.paint(g, view);
                paintHud(g, false);
                break;
            case 102:
                paintButtons(g);
                paintSlots(g, false);
                break;
        }
    }

    private void buildMenu() {
        // The background frame's height centers the panel band vertically on the screen.
        SpriteFrame bk = GameCanvas3.getSprite(new PixelBuffer(3077, 0));
        int animId;
        this.panel = new AnimSet(20, 3);
        this.panel.setBounds(0, ScreenUtil.screenHeight / 2 - bk.regionHeight / 2, ScreenUtil.screenWidth, bk.regionHeight);
        // Sprite Components
        int bkId = 10;
        int curseId = 11;
        int logoId = 12;
        int hexId = 90;
        int cloudId = 101;
        //
        int[] endPositions = {98};
        int[] scrollPositions = {4000};
        this.panel.setScrollStops(endPositions, scrollPositions);
        // BG Image
        animId = GameCanvas3.dataState.loadAnimation(3077, 3074, 0);
        Sprite bkSprite = new Sprite(animId);
        bkSprite.setPosition(ScreenUtil.unitWidth, (ScreenUtil.unitHeight / 2));
        //
        // Logo Image
        Sprite logoSprite = new Sprite(new PixelBuffer(7169, 9));
        logoSprite.setPosition(ScreenUtil.toScaledX(137), ScreenUtil.toScaledY(89));
        logoSprite.setVisible(false);
        // Two separate Integer objects with the same offset, one applied when the pointer shifts
        // ahead and one when it shifts back.
        Integer cursorAhead = new Integer(ScreenUtil.toScaledX(-15));
        Integer cursorBack = new Integer(ScreenUtil.toScaledX(-15));
        int titleId = 1028;
        int jackJillId = 1024;
        int pointerId = 5;
        // animId is reassigned here, and the pointer animation hitbox below uses this value rather
        // than the background's.
        animId = GameCanvas3.dataState.loadAnimation(titleId, jackJillId, pointerId);
        Sprite pointerSprite = new Sprite(animId);
        pointerSprite.setPosition(ScreenUtil.toScaledX(200), ScreenUtil.toScaledY(128));
        pointerSprite.setOffset(cursorAhead, 0);
        //
        pointerSprite.zOrder = 1;
        Hitbox animationAnimHitbox = new Hitbox(100);
        animationAnimHitbox.setAction(logoId, new Object[] {new Integer(50), new Boolean(true)});
        AnimClip mc = new AnimClip(10, 50);
        mc.addHitbox(animationAnimHitbox);
        mc.setPosition(ScreenUtil.toScaledX(90), ScreenUtil.toScaledY(100));
        /////////////////////////////
        int cloudsParalaxed = GameCanvas3.dataState.loadAnimation(titleId, jackJillId, 0);
        Hitbox hit2 = new Hitbox(200);
        hit2.setAction(curseId, new Integer(cloudsParalaxed));
        /////////////////////////////
        // Hex Panel
        Hitbox hit4 = new Hitbox(100);
        hit4.setAction(hexId, null);
        /////////////////////////////
        Hitbox hit5 = new Hitbox(2);
        hit5.setAction(0, new Integer(cloudId));

        Cutscene digHeadAni;
        {
            digHeadAni = new Cutscene();
            PixelBuffer digHead = new PixelBuffer(11264, 1);
            PixelBuffer mouthAni = new PixelBuffer(11264, 6);
            digHeadAni.addFrame(93, 3000, digHead);
            digHeadAni.addFrame(94, 2000, mouthAni);
            digHeadAni.addFrame(95, 3000, mouthAni);
            digHeadAni.addFrame(96, 3000, digHead);
            digHeadAni.addFrame(97, 3000, digHead);
        }

        AnimClip mc2 = new AnimClip(10, 50);
        mc2.setPosition(ScreenUtil.toScaledX(80), ScreenUtil.toScaledY(100));
        mc2.addHitbox(hit2);
        mc2.addHitbox(hit4);
        mc2.addHitbox(hit5);

        // Pointer movement: shift ahead, animate, shift back
        Hitbox pointerAhead = new Hitbox(204);
        pointerAhead.setAction(curseId, new Object[] {cursorAhead, new Integer(0)});
        Hitbox pointerAnim = new Hitbox(203);
        pointerAnim.setAction(curseId, new Integer(animId));
        Hitbox pointerBack = new Hitbox(204);
        pointerBack.setAction(1, new Object[] {cursorBack, new Integer(0)});
        AnimClip pointerClip = new TimedClip(12000, false);
        pointerClip.addHitbox(pointerAhead);
        pointerClip.addHitbox(pointerAnim);
        pointerClip.addHitbox(pointerBack);

        Hitbox testHitbox = new Hitbox(200);
        testHitbox.setAction(1, null);
        AnimClip mc4 = new AnimClip(10, 50);
        mc4.setPosition(ScreenUtil.toScaledX(-130), ScreenUtil.toScaledY(100));
        mc4.addHitbox(testHitbox);
        AnimClip mc5 = new AnimClip(10, 50);
        mc5.setPosition(ScreenUtil.toScaledX(-170), ScreenUtil.toScaledY(100));
        mc5.addHitbox(hit2);
        //
        this.panel.add(bkId, bkSprite, 0);
        this.panel.add(logoId, logoSprite, 2);
        this.panel.add(curseId, pointerSprite, 1);
        this.panel.add(cloudId, digHeadAni);
        this.panel.add(665, mc, 2);
        this.panel.add(666, mc2, 2);
        this.panel.add(hexId, pointerClip);
        this.panel.add(777, mc4, 2);
        this.panel.add(778, mc5, 2);
    }

    private void paintButtons(Graphics g) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].paint(g, 0, 0);
        }
    }

    public void paintSprites(Graphics g) {
        for (int i = 0; i < sprites.length; i++) {
            // Every entry in sprites is cast to DirectionalSprite, so any other sprite type there
            // throws ClassCastException.
            final DirectionalSprite sprite = (DirectionalSprite) sprites[i];
            int baseX = sprite.getX() + originX;
            int baseY = sprite.getY() + originY;
            int type = sprite.getType();
            if (type == 4 || type == 2 || type == 2) {
                sprite.draw(g, originX, originY);
            } else {
                SpriteFrame drawFrame;
                // Unknown frame types fall back to the base frame along with type 0.
                switch (sprite.frameType) {
                    case 0:
                    default:
                        drawFrame = this.baseFrame;
                        break;
                    case 1:
                        drawFrame = frameVariant1;
                        break;
                    case 666:
                        drawFrame = specialFrame;
                        break;
                    case 2:
                        drawFrame = frameVariant2;
                        break;
                }
                drawFrame.paint(g, baseX, baseY, 0);
            }
        }
    }

    public void paintOverlay(Graphics g) {
        super.paintOverlay(g);
        paintCorners(g);
        paintSlots(g, true);
    }

    private void paintCorners(Graphics g) {
        SpriteFrame diagA = GameCanvas3.getSprite(diagonalA);
        SpriteFrame diagB = GameCanvas3.getSprite(diagonalB);
        SpriteFrame v = GameCanvas3.getSprite(verticalMarker);
        SpriteFrame h = GameCanvas3.getSprite(horizontalMarker);
        final int cx = originX;
        final int cy = originY;
        // Half the marker width and height set how far the corner and edge pieces sit from the
        // origin; the last argument 3 paints the opposite corners with a different transform.
        final int srw = v.regionWidth >> 1;
        final int srh = h.regionHeight >> 1;
        diagA.paint(g, cx - srw, cy - srh, 0);
        diagA.paint(g, cx + srw, cy + srh, 3);
        diagB.paint(g, cx + srw, cy - srh, 0);
        diagB.paint(g, cx - srw, cy + srh, 3);
        h.paint(g, cx - srw, cy, 0);
        h.paint(g, cx + srw + h.regionWidth, cy, 0);
        v.paint(g, cx, cy - srh, 0);
        v.paint(g, cx, cy + srh + v.regionHeight, 0);
    }

    private void paintSlots(Graphics g, boolean top) {
        SpriteFrame slot = GameCanvas3.getSpriteFrame(3076, 3);
        // Tiles are laid left to right from x 0, each advancing by its region width; top draws at
        // y 0, otherwise the row sits flush with the screen bottom.
        int x = 0;
        for (int i = 0; i < slotCount; i++) {
            if (top) {
                slot.paint(g, x, 0, 0);
            } else {
                slot.paint(g, x, ScreenUtil.screenHeight - slot.regionHeight, 0);
            }
            x += slot.regionWidth;
        }
    }

    public void refreshButtons() {
        super.refreshButtons();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].onTick(frameTime, this.updateContext);
        }
    }


}
