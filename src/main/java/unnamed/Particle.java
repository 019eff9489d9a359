/*
 * Models one moving item owned by a LevelScreen. It slides along a straight line from the owner's
 * target point to a drop point, then falls while swaying sideways, then plays an end animation and
 * removes itself. update runs a small state machine, and render draws the sprite that matches the
 * current state. Sprite slots are added to the shared GameCanvas3.dataState in the constructor and
 * in loadAttackImage, and are freed again in release, which also takes the particle out of
 * owner.items. Kinds 4 and 5 use a different set of sprites from the other kinds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Particle {
    private int state;

    private int kind;
    private int side;

    private int swayWidth;
    private int dropX;
    private int speed;

    public int index;
    /**
     * rank is used as the x offset of the end animation in state 3, in place of posX.
     */
    public int rank;
    public int delay;
    public int points;
    public int angle;

    /**
     * Slot handles into GameCanvas3.dataState. walkImage is set only for kinds other than 4 and 5,
     * deathImage only for those two, and hitImage only after loadAttackImage.
     */
    public int idleImage;
    public int walkImage;
    public int hitImage;
    public int deathImage;
    public int fallImage;

    public boolean active;
    public boolean finished;
    public boolean hidden;
    public boolean hitFlag;
    /**
     * posX and posY are 16.16 fixed point, and so are slope and offset.
     */
    private int posX;
    private int posY;
    private int slope;
    private int offset;

    private final LevelScreen owner;

    public final int lifeSpan;

    public Particle(LevelScreen owner, int type, int side, int index) {
        this.owner = owner;
        // 500/1000 in 16.16 fixed point, i.e. half a unit (32768); speed below is distance divided
        // by this, so the start-to-end trip takes about half a time unit.
        this.lifeSpan = FixedMath.fixedDivideInts(500, 1000);

        // Kinds 4 and 5 pick a random sheet and a random animation from 1 to 4; other kinds use
        // their side's sheet with idle animation 1 + type and walk animation 5 + type.
        if (type == 4 || type == 5) {
            this.idleImage = GameCanvas3.dataState.addSprite(owner.sheetFrames[Math.abs(GameView.nextRandom()) % 4], 2049, 1 + (Math.abs(GameView.nextRandom()) % 4));
            this.deathImage = GameCanvas3.dataState.addSpriteById(10242, 10240, 0);
        } else {
            this.idleImage = GameCanvas3.dataState.addSprite(owner.sheetFrames[side], 2049, 1 + type);
            this.walkImage = GameCanvas3.dataState.addSprite(owner.sheetFrames[side], 2049, 5 + type);
        }

        this.fallImage = GameCanvas3.dataState.addSprite(owner.sheetFrames[side], 2049, 9);

        this.state = 0;
        this.points = 0;
        this.hidden = false;
        this.index = index;
        this.kind = type;
        this.side = side;

        this.dropX = LevelScreen.levelInstance.position;
        this.swayWidth = LevelScreen.cellSize;
        // Items whose side differs from the game's sprite set, except kinds 4 and 5, sway wider
        // while falling.
        if (side != LevelScreen.gameInstance.spriteSet && type != 4 && type != 5) {
            this.swayWidth += FixedMath.fixedMultiply((long) (LevelScreen.baseScale * 4), (long) ScreenUtil.MARGIN);
        }

        int targetX = owner.targetX;
        int targetY = owner.targetY;
        int endX = FixedMath.fixedToInt(this.dropX);
        int endY = owner.dropY;

        // dx and dy run from the end point to the start point and are converted to fixed point.
        // With start (0, 0) and end (100, 50) they are -100 and -50, so slope comes out as 0.5 and
        // offset as 0.
        int dx = FixedMath.intToFixed(targetX - endX);
        int dy = FixedMath.intToFixed(targetY - endY);
        int rawCross = FixedMath.intToFixed(targetX * endY - endX * targetY);

        // A vertical line would divide by zero, so dx becomes one raw unit (1/65536), which gives
        // a very steep slope instead.
        if (dx == 0) {
            dx = 1;
        }

        // line from the start point to the belt end: y = slope * x + offset
        this.slope = FixedMath.fixedDivide(dy, dx);
        this.offset = FixedMath.fixedDivide(rawCross, dx);

        this.posX = FixedMath.intToFixed(targetX);
        this.posY = FixedMath.intToFixed(targetY);

        int distX = endX - targetX;
        int distY = endY - targetY;
        int distance = FixedMath.intSqrt(distX * distX + distY * distY);
        // intSqrt rounds the distance down, and dividing by lifeSpan doubles it: from (0, 0) to
        // (30, 40) is 50 units, so speed is 100.0 per time unit.
        this.speed = FixedMath.fixedDivide(FixedMath.intToFixed(distance), this.lifeSpan);
    }

    public void update() {
        // State 0 moves along the line until posX passes dropX; states 1 and 3 fall with a
        // sine sway; state 2 only plays the fall animation. State 3 also advances its end
        // animation while falling.
        switch (this.state) {
            case 0:
                advance();
                break;
            case 1:
            case 3:
                if (this.state == 3) {
                    checkHit();
                }
                fall();
                break;
            case 2:
                checkHit();
                break;
        }
    }

    public void render(Graphics graphics) {
        // Whole-pixel copies used only by the sprite frame and the points text; animations take
        // the fixed-point values.
        int x = FixedMath.fixedToInt(this.posX);
        int y = FixedMath.fixedToInt(this.posY);

        switch (this.state) {
            case 0:
                // active holds the last step result of the idle animation, so the sprite is
                // skipped whenever that step returned false.
                if (this.active) {
                    Animation anim = GameCanvas3.dataState.getSpriteSlot(this.idleImage);
                    if (anim != null) {
                        anim.setOffset(this.posX, this.posY);
                        anim.draw(graphics, 0);
                    }
                }
                break;
            case 1:
                // Kinds 4 and 5 show a still frame from getFrame until the fall animation's step
                // reports true through hitFlag, and only then draw that animation.
                if (this.kind == 4 || this.kind == 5) {
                    if (this.hitFlag) {
                        Animation anim = GameCanvas3.dataState.getSpriteSlot(this.fallImage);
                        if (anim != null) {
                            anim.setOffset(this.posX, this.posY);
                            anim.draw(graphics, 0);
                        }
                    } else {
                        getFrame().paint(graphics, x, y, 0);
                    }
                } else {
                    Animation anim = GameCanvas3.dataState.getSpriteSlot(this.walkImage);
                    if (anim != null) {
                        anim.setOffset(this.posX, this.posY);
                        anim.draw(graphics, 0);
                    }
                }
                break;
            case 2:
                Animation anim = GameCanvas3.dataState.getSpriteSlot(this.fallImage);
                if (anim != null) {
                    anim.setOffset(this.posX, this.posY);
                    anim.draw(graphics, 0);
                }
                break;
            case 3:
                // This is the same choice checkHit makes, so the animation drawn is the one being
                // stepped. It appears only once finished is set, and its x comes from rank rather
                // than posX.
                if (this.kind == 4 || this.kind == 5) {
                    anim = GameCanvas3.dataState.getSpriteSlot(this.deathImage);
                } else if (side == LevelScreen.gameInstance.spriteSet) {
                    anim = GameCanvas3.dataState.getSpriteSlot(this.fallImage);
                } else {
                    anim = GameCanvas3.dataState.getSpriteSlot(this.hitImage);
                }

                if (this.finished && anim != null) {
                    anim.setOffset(this.rank, this.posY);
                    anim.draw(graphics, 0);
                }

                if (this.points > 0) {
                    this.owner.view.drawText(graphics, String.valueOf(this.points), x, y, 68);
                }
                break;
        }
    }

    private void advance() {
        Animation anim = GameCanvas3.dataState.getSpriteSlot(this.idleImage);
        if (anim != null) {
            this.active = anim.step(this.owner.lastTransition);
        }

        // Only x advances here, and y is recomputed from the line below. With a tick of 0.1 and a
        // speed of 100.0, posX moves about 10 units per update.
        this.posX += FixedMath.fixedMultiply(this.owner.tick, this.speed);

        // Once past the belt end the particle switches to falling and reuses speed as a vertical
        // fall speed.
        if (this.posX > this.dropX) {
            // Resetting angle makes the sway start near dropX.
            this.angle = 0;
            this.state = 1;

            this.speed = LevelScreen.laneWidth;
        }

        this.posY = FixedMath.fixedMultiply(this.slope, this.posX) + this.offset;
    }

    public void checkHit() {
        // In state 2 the particle is released as soon as the fall animation's step returns false.
        if (this.state == 2) {
            Animation anim = GameCanvas3.dataState.getSpriteSlot(this.fallImage);
            if (anim != null && !anim.step(this.owner.lastTransition)) {
                this.release();
            }
        } else {
            Animation anim;
            if (this.kind == 4 || this.kind == 5) {
                anim = GameCanvas3.dataState.getSpriteSlot(this.deathImage);
            } else if (side == LevelScreen.gameInstance.spriteSet) {
                anim = GameCanvas3.dataState.getSpriteSlot(this.fallImage);
            } else {
                anim = GameCanvas3.dataState.getSpriteSlot(this.hitImage);
            }

            if (anim != null) {
                this.finished = anim.step(this.owner.lastTransition);
            }
        }
    }

    private void fall() {
        if (this.kind == 4 || this.kind == 5) {
            Animation anim = GameCanvas3.dataState.getSpriteSlot(this.fallImage);
            if (anim != null) {
                this.hitFlag = anim.step(this.owner.lastTransition);
            }
        } else {
            Animation anim = GameCanvas3.dataState.getSpriteSlot(this.walkImage);
            if (anim != null) {
                anim.step(this.owner.lastTransition);
            }
        }

        // speed here is laneWidth, which was set when the slide ended.
        this.posY += FixedMath.fixedMultiply(this.owner.tick, this.speed);

        // State 3 keeps falling until it is below unitHeight and then releases. State 1 switches
        // to state 2 a quarter of MARGIN earlier.
        if (this.state == 3) {
            if (this.posY > ScreenUtil.unitHeight) {
                this.release();
            }
        } else if (this.posY > ScreenUtil.unitHeight
                - (ScreenUtil.MARGIN >> 2)) {
            this.startDying();
        }

        // angle counts whole degrees for sinTable: a lastTransition of 16 adds 6 degrees, and %
        // 360 keeps the index inside the table.
        this.angle += this.owner.lastTransition * 3 / 8;
        this.posX = this.dropX + FixedMath.fixedMultiply(
                FixedMath.sinTable[this.angle % 360], this.swayWidth);
    }

    /**
     * Only kinds other than 4 and 5, on a side other than the game's sprite set, get a hit
     * animation, taken from the sprite set's own sheet; release frees it under the same condition.
     */
    public void loadAttackImage(int imageId) {
        if (this.kind == 4 || this.kind == 5 || this.side == LevelScreen.gameInstance.spriteSet) {
            return;
        }

        this.hitImage = GameCanvas3.dataState.addSprite(
                owner.sheetFrames[LevelScreen.gameInstance.spriteSet], 2049, 0);
    }

    public void startDying() {
        this.state = 2;
    }

    /**
     * Which sprite slots are removed depends on kind and side, mirroring what the constructor and
     * loadAttackImage added.
     */
    private void release() {
        if (this.kind == 4 || this.kind == 5) {
            GameCanvas3.dataState.removeSprite(this.idleImage);
            GameCanvas3.dataState.removeSprite(this.fallImage);
            GameCanvas3.dataState.removeSprite(this.deathImage);
        } else {
            GameCanvas3.dataState.removeSprite(this.idleImage);
            GameCanvas3.dataState.removeSprite(this.walkImage);

            if (this.side != LevelScreen.gameInstance.spriteSet) {
                GameCanvas3.dataState.removeSprite(this.hitImage);
                GameCanvas3.dataState.removeSprite(this.fallImage);
            } else {
                GameCanvas3.dataState.removeSprite(this.fallImage);
            }
        }

        // This comes after the slots are freed; from here on the owner no longer holds the
        // particle in items.
        this.owner.items.removeElement(this);
    }

    public SpriteFrame getFrame() {
        SpriteFrame temp = null;

        // Kinds 4 and 5 use fixed frames from sheet 10242. Any other kind indexes its side's
        // frames directly, so kind must be a valid index into that array.
        if (this.kind == 4) {
            temp = GameCanvas3.getSpriteFrame(10242, 14);
        } else if (this.kind == 5) {
            temp = GameCanvas3.getSpriteFrame(10242, 12);
        } else {
            SpriteFrame[] frames = owner.sheetFrames[this.side];
            temp = frames[this.kind];
        }

        return temp;
    }

    public static int getPosX(Particle particle) {
        return particle.posX;
    }

    public static int getPosY(Particle particle) {
        return particle.posY;
    }

    /**
     * Returns the value it stored, so a caller can set the state and test it in one expression.
     */
    public static int setState(Particle particle, int state) {
        particle.state = state;
        return state;
    }

    public static int getState(Particle particle) {
        return particle.state;
    }

    public static int getKind(Particle particle) {
        return particle.kind;
    }

    public static int getSide(Particle particle) {
        return particle.side;
    }
}
