/*
 * Keeps a fixed-capacity table of sprites keyed by integer ids, along with per-layer draw lists
 * and a camera sprite. Each update adds the frame time to elapsed, moves the camera, runs every
 * stored sprite's action and then attaches each overlapping pair of enabled sprites to each other.
 * render clears the screen to black, draws the current timed message and any active overlay, then
 * paints the layers in index order inside the clip rectangle, offset by the camera. applyEvents
 * sends keyed events to this set (key 0), to the camera (key 1) or to a sprite looked up by id, so
 * that sprite must already have been added.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimSet {

    /**
     * Parallel to sprites: ids[i] is the id stored with sprites[i], and findSprite scans it
     * linearly.
     */
    public int[] ids;
    public Sprite[] sprites;
    /**
     * High-water mark of used slots; resolveCollisions scans only below it, while updateSprites
     * walks the whole array.
     */
    public int spriteCount;
    /**
     * Counts every add, including adds that reuse a free slot; nothing here decrements it.
     */
    public int addedCount;
    /**
     * Holds Integer slot indexes; addSpriteToLayer takes the first one before it grows
     * spriteCount.
     */
    public Vector freeSlots;
    /**
     * One draw list per layer; lower indexes are painted first, so higher layers end up on top.
     */
    public Vector[] layers;
    /**
     * Its x and y are subtracted from every sprite position when drawing; it is not in the table,
     * so it takes no part in collisions.
     */
    public Sprite camera;
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = ScreenUtil.screenWidth;
    public int clipHeight = ScreenUtil.screenHeight;
    public int elapsed;
    public int[] messageImages;
    public int[] messageTimes;
    /**
     * Index into messageTimes of the entry being waited for or shown; -1 means every message has
     * run.
     */
    public int messageIndex = 0;
    public Cutscene overlay;

    public AnimSet(int capacity, int layerCount) {
        spriteCount = 0;
        addedCount = 0;
        ids = new int[capacity];
        sprites = new Sprite[capacity];
        freeSlots = new Vector(capacity);
        layers = new Vector[layerCount];

        for (int i = 0; i < layerCount; i++) {
            layers[i] = new Vector();
        }

        camera = new Sprite();
        camera.setPosition(0, 0);
        camera.setOffset(0, 0);
    }

    public void moveCamera(int dx, int dy) {
        camera.setOffset(dx, dy);
    }

    public void setMessages(int[] images, int[] times) {
        messageImages = images;
        messageTimes = times;
    }

    /**
     * Sprites move before collisions are resolved, so overlaps are tested at this frame's
     * positions.
     */
    public void update(int frameTime, int totalElapsed) {
        elapsed += frameTime;
        camera.move(totalElapsed);
        updateSprites(frameTime, totalElapsed);
        resolveCollisions();
    }

    private void updateSprites(int frameTime, int totalElapsed) {
        for (int i = 0; i < sprites.length; i++) {
            Sprite spr = sprites[i];
            if (spr != null) {
                spr.onAction(frameTime, totalElapsed);
            }
        }
    }

    /**
     * Each unordered pair is tested once, because j starts at i + 1, using integer positions and
     * the stored sizes. attach is called in both directions so each sprite of a pair learns of the
     * other, and this happens again on every update.
     */
    private void resolveCollisions() {
        Sprite a;
        Sprite b;
        for (int i = 0; i < spriteCount; i++) {
            a = sprites[i];
            if (a != null && a.enabled) {
                int ax = FixedMath.fixedToInt(a.x);
                int ay = FixedMath.fixedToInt(a.y);
                int aw = a.width;
                int ah = a.height;

                for (int j = i + 1; j < spriteCount; j++) {
                    b = sprites[j];
                    if (a != b && b != null && b.enabled) {
                        int bx = FixedMath.fixedToInt(b.x);
                        int by = FixedMath.fixedToInt(b.y);
                        if (GameView.rectsIntersect(ax, ay, aw, ah, bx, by, b.width, b.height)) {
                            a.attach(b);
                            b.attach(a);
                        }
                    }
                }
            }
        }
    }

    public void render(Graphics g, GameView view) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
        drawMessage(g, view);

        if (overlay != null) {
            overlay.paint(g, view);
        }

        // The full-screen clip is restored afterwards so that later drawing is not cut to the
        // sprite area.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        drawLayers(g, view);
        g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
    }

    private void drawMessage(Graphics g, GameView view) {
        // setMessages must have been called before render, since messageIndex starts at 0. For an
        // entry time of 5000, the text is shown once elapsed reaches 5000 and the index advances
        // once elapsed passes 7000.
        if (messageIndex >= 0 && elapsed >= messageTimes[messageIndex]) {
            int centerX = ScreenUtil.screenWidth >> 1;
            int y = FixedMath.fixedToInt(FixedMath.fixedRatioScaled(ScreenUtil.screenHeight, 208, 155));
            String text = view.getString(messageImages[messageIndex]);
            view.drawText(g, text, centerX, y, 17);

            if (elapsed - messageTimes[messageIndex] > 2000) {
                messageIndex++;
                // Past the last entry the index becomes -1, which fails the first test above and
                // stops all further message drawing.
                if (messageIndex == messageTimes.length) {
                    messageIndex = -1;
                }
            }
        }
    }

    private void drawLayers(Graphics g, GameView view) {
        for (int layer = 0; layer < layers.length; layer++) {
            Vector vec = layers[layer];

            for (int i = 0; i < vec.size(); i++) {
                Sprite spr = (Sprite) vec.elementAt(i);
                if (spr != null && spr.visible) {
                    // The camera is subtracted in fixed point before conversion, so sub-unit
                    // camera offsets still affect rounding.
                    int drawX = FixedMath.fixedToInt(spr.x - camera.x);
                    int drawY = FixedMath.fixedToInt(spr.y - camera.y);

                    // Kind 0 paints a sprite frame by sourceId, 1 a plain image, 2 an animation
                    // slot and 3 an outline; any other kind draws nothing.
                    switch (spr.kind) {
                        case 0: {
                            SpriteFrame sf = GameCanvas3.getSprite(spr.sourceId);
                            if (sf != null) {
                                sf.paint(g, drawX, drawY, 0);
                            }
                            break;
                        }

                        case 3: {
                            spr.drawOutline(g, drawX, drawY);
                            break;
                        }

                        case 1: {
                            g.drawImage(spr.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            break;
                        }

                        case 2: {
                            Animation animSlot = GameCanvas3.dataState.getSpriteSlot(spr.animId);
                            if (animSlot != null) {
                                animSlot.drawAt(g, drawX, drawY, 0);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public void addSprite(int id, Sprite spr) {
        addSpriteToLayer(id, spr, -1);
    }

    /**
     * Capacity is fixed by the constructor; when no slot is free and spriteCount equals that
     * capacity, the array store throws. A layer of -1, as addSprite passes, keeps the sprite out
     * of every draw list, so it still updates and collides but is never painted.
     */
    public void addSpriteToLayer(int id, Sprite spr, int layer) {
        if (freeSlots.size() > 0) {
            int slot = ((Integer) freeSlots.elementAt(0)).intValue();
            freeSlots.removeElementAt(0);
            ids[slot] = id;
            sprites[slot] = spr;
        } else {
            ids[spriteCount] = id;
            sprites[spriteCount] = spr;
            spriteCount++;
        }

        addedCount++;
        if (layer >= 0) {
            layers[layer].addElement(spr);
        }

        spr.track = this;
    }

    public int getElapsed() {
        return elapsed;
    }

    /**
     * Returns the first match in slot order, or null when no slot holds the id.
     */
    public Sprite findSprite(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return sprites[i];
            }
        }

        return null;
    }

    /**
     * Every entry uses the collection's single group id as its event id; only the key and the
     * payload vary per entry.
     */
    public void applyEvents(Hitbox events) {
        if (events == null) {
            return;
        }

        for (int i = 0; i < events.size(); i++) {
            int targetId = events.getKey(i);
            int eventId = events.getGroupId();
            Object payload = events.getValue(i);

            switch (targetId) {
                case 0: {
                    handleEvent(eventId, payload, 0);
                    break;
                }

                case 1: {
                    camera.handleEvent(eventId, payload, 0);
                    break;
                }

                default: {
                    Sprite spr = findSprite(targetId);
                    spr.handleEvent(eventId, payload, 0);
                    break;
                }
            }
        }
    }

    /**
     * For event 2 the payload is an Integer sprite id. That sprite is cast to Cutscene, started,
     * and then painted by render on every frame.
     */
    private void handleEvent(int eventId, Object payload, int flags) {
        switch (eventId) {
            case 2: {
                overlay = (Cutscene) findSprite(((Integer) payload).intValue());
                overlay.start();
                break;
            }
        }
    }
}
