/*
 * Drives one playing piece through four states: 0 at rest, 1 turning an aim line with keys, 2
 * sliding a power point back and forth along that line, and 3 flying under fixed-point velocity
 * with drag and a deceleration that opposes motion. tick dispatches on state, and setState runs
 * the entry step of each state; pushBody is the exception, writing state 3 directly on this piece
 * and on the other piece. setActive(true) skips the key input: it picks a randomized aim toward
 * the current piece and fires at once. In flight each tick is split into four substeps of
 * integration, contact with the other piece, wall, door, key and pickup collisions, and a target
 * check. While world.pieceMoving is set, pushBody resolves no further contact.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Tether {

    // Geometry / power constants
    public static final int minAngle = FixedMath.intToFixed(0);
    public static final int maxAngle = FixedMath.intToFixed(360);
    public static final int angleRange = maxAngle - minAngle;
    /**
     * Half of the 360-degree range, so aimAt's limits span a full turn centred on the heading.
     */
    public static final int halfRange = angleRange >> 1;
    /**
     * Turn rate per unit of fixed-point ticks, used by applyMotion.
     */
    public static final int turnStep = FixedMath.fixedMultiply(FixedMath.THIRD, angleRange);
    public static int inset = FixedMath.intToFixed(16);
    public static int radius = FixedMath.intToFixed(32);
    /**
     * Twice the 16-unit gap between inset and radius, which gives 32; updateReach scales it into
     * the per-tick slide of the power point.
     */
    public static int innerSpan = (radius - inset) << 1;
    /**
     * Negative factor that is multiplied by a unit direction, so the resulting acceleration always
     * points against the motion it was derived from.
     */
    public static final int lowLimit = FixedMath.intToFixed(-35);
    public static final int highLimit = FixedMath.intToFixed(-20);
    public static final int diameter = radius << 1;

    // Sprite / presentation
    private GameLevelScreen world;
    private SpriteFrame sprite;
    private PixelBuffer sampler;
	private int spriteWidth;
    private int color;

	// State machine
    private boolean active;
    /**
     * 0 rest, 1 aiming, 2 choosing power, 3 in flight; tick and the paint methods dispatch on it.
     */
    private int state;

    // World position / velocity (fixed-point)
    private int originX;
    private int originY;
    /**
     * Cell indices before the last advance; checkCollisions compares them with cellX and cellY to
     * tell which cell edge a wall hit crossed.
     */
    private int prevCellX;
    private int prevCellY;
    private int velX;
    private int velY;
    private int accelX;
    private int accelY;

    // Derived cell index
    private int cellX;
    private int cellY;

    // Target / aiming
    private int targetX;
    private int targetY;
    /**
     * Aim point frozen on entry to state 2, so paintAim keeps a fixed line while targetX and
     * targetY oscillate.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Current distance from the origin to the target point, in fixed point; it must be nonzero
     * when updateReach divides by it.
     */
    private int reach;
    private int angle;
    /**
     * Angle at the moment of firing, restored by setState(1) so the next aim starts where the last
     * shot pointed.
     */
    private int savedAngle;
    private int minAngleLimit;
    private int maxAngleLimit;
    /**
     * Whole-degree direction from the origin to the point given to aimAt.
     */
    private int heading;
    private int aimDistance;

    // Reach interpolation
    private boolean extended;
    /**
     * Direction flags: reversed flips the sweep in applyMotion's non-anchored branch, and extended
     * tells drag whether the power point is moving out toward radius or back in toward inset.
     */
    private boolean reversed;
    /**
     * Offsets from the origin along the aim direction: reach is at radius, minReach at inset, and
     * step is the slide per tick.
     */
    private int reachX;
    private int reachY;
    private int minReachX;
    private int minReachY;
    private int stepX;
    private int stepY;

    // Gameplay counters
    public boolean idle;
    public int speed;
    public int hits;
    public int count;
    private boolean released;

    public int getState() {
        return state;
    }

    public Tether(SpriteFrame newImage, int inColor, int inX, int inY, GameLevelScreen newWorld) {
        world = newWorld;
        active = false;

        sprite = newImage;
        sampler = new PixelBuffer(4098, 4);
		spriteWidth = FixedMath.intToFixed(sprite.regionWidth);
		
        color = inColor;
        state = 0;

        originX = inX;
        originY = inY;

        targetX = originX;
        targetY = originY;

        velX = 0;
        velY = 0;

        minAngleLimit = minAngle;
        maxAngleLimit = maxAngle;

        idle = true;
        speed = 1;
        hits = 0;
        count = 0;
        released = false;
    }

    public void tick(int ticks) {
        // Only states 1 to 3 react to input or time; state 0 does nothing here.
        switch (state) {
            case 1:
                // armed state
                if (GameCanvas2.instance.checkKeyDown((byte) 2) || GameCanvas2.instance.checkKeyDown((byte) 20)) {
                    // Keys 2 or 20 turn the aim one way and keys 5 or 22 the other; holding both
                    // pairs favours the first.
                    applyMotion(ticks, true);
                } else if (GameCanvas2.instance.checkKeyDown((byte) 5) || GameCanvas2.instance.checkKeyDown((byte) 22)) {
                    applyMotion(-ticks, true);
                }

                // A press, not a hold, of key 8 or 21 locks the angle and moves to power
                // selection.
                if (GameCanvas2.instance.checkKeyPressed((byte) 8) || GameCanvas2.instance.checkKeyPressed((byte) 21)) {
                    setState(2);
                }
                break;

            case 2:
                // anchored state
                if (GameCanvas2.instance.checkKeyPressed((byte) 8) || GameCanvas2.instance.checkKeyPressed((byte) 21)) {
                    fire();
                }

                // drag keeps the power point oscillating every tick, including the tick on which
                // the shot fires.
                drag(ticks);
                break;

            case 3:
                // free-flight state
                final int iterations = 4;
                // Integer division drops any remainder, so four substeps cover at most ticks in
                // total.
                final int stepDelta = ticks / iterations;

                for (int step = 0; step < iterations; step++) {
                    if (velX != 0 || velY != 0) {
                        advance(stepDelta);
                    }

                    // Each piece tests against the other, using half its own sprite width as the
                    // contact radius.
                    if (this == world.pieces[world.currentPlayer]) {
                        pushBody(
                            world.pieces[Math.abs(world.currentPlayer - 1)].originX,
                            world.pieces[Math.abs(world.currentPlayer - 1)].originY,
                            spriteWidth >> 1,
                            false,
                            false,
                            false
                        );
                    } else {
                        pushBody(
                            world.pieces[world.currentPlayer].originX,
                            world.pieces[world.currentPlayer].originY,
                            spriteWidth >> 1,
                            false,
                            false,
                            false
                        );
                    }

                    checkCollisions();

                    // Only piece 0, and only while it is the current player, reports target hits.
                    if (this == world.pieces[world.currentPlayer] && world.currentPlayer == 0) {
						GameLevelScreen.instance.checkTargetHit(this);
                    }
                }

                // Flight ends once advance has zeroed both velocity components.
                if (velX == 0 && velY == 0) {
                    stop();
                }
                break;

            default:
                break;
        }
    }

    public void stop() {
        setState(0);
        idle = true;
    }

    public void setActive(boolean newActive) {
        active = newActive;

        if (active) {
            resetPosition(false);

            // Jitter width shrinks with playerIndex: the 360-degree span shifted right by 3 gives
            // 45 degrees for index 0 and 22.5 for index 1.
            int sliceCount = Math.abs(maxAngleLimit - minAngleLimit) >> (3 + GameLevelScreen.instance.playerIndex);

            angle = angle + FixedMath.fixedMultiply(sliceCount, FixedMath.randomAngle());
            targetX = computeX(reach);
            targetY = computeY(reach);
            updateReach();

            int dx = (reachX - minReachX) >> 2;
            int dy = (reachY - minReachY) >> 2;

            // Adds a random offset along the aim direction of at most an eighth of the
            // radius-to-inset span, since dx is a quarter of that span and the product is halved
            // again.
            targetX = targetX + (FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), dx) >> 1);
            targetY = targetY + (FixedMath.fixedMultiply(Math.abs(FixedMath.randomAngle()), dy) >> 1);

            // fire goes through setState(3), so the velocity comes from the jittered target just
            // computed.
            fire();
        } else {
            // The inactive path restores savedAngle and waits in state 1 for key input.
            setState(1);
        }

		idle = false;
    }

    public void fire() {
        setState(3);
        count++;
    }

    private void setState(int newState) {
        switch (newState) {
            case 1:
                resetPosition(true);
                break;

            case 2:
                // The power point starts at inset, the short end, along the locked direction.
                anchorX = targetX;
                anchorY = targetY;
                reach = inset;
                targetX = computeX(reach);
                targetY = computeY(reach);
                // Recomputes the step and bounds that drag uses for this direction.
                updateReach();
                break;

            case 3:
                computeVelocity();
                break;

            default:
                break;
        }

        // state is written only after the entry step, so that step still sees the previous state.
        state = newState;
    }

    public void paintBar(Graphics g) {
        // The bar shows only during key-driven power selection.
        if (!active && state == 2) {
            SpriteFrame barSprite = GameCanvas3.getSprite(sampler);

            int slope = FixedMath.ONE;
            // Usable bar length in world units, from the shortest reach (inset) to the longest
            // (radius); when it is zero the slope falls back to one pixel per unit so the division
            // is skipped.
            int reachSpan = radius - inset;

            if (reachSpan != 0) {
                slope = FixedMath.fixedDivide(FixedMath.intToFixed(barSprite.regionWidth), reachSpan);
            }

            // Shifts the bar so that a reach of exactly inset gives zero fill: fill = slope times
            // (distance minus inset), for example 3 pixels per unit and a distance of 24 give 3 ×
            // (24 − 16) = 24 pixels.
            int startLength = -FixedMath.fixedMultiply(slope, inset);
            int fillLength = FixedMath.fixedToInt(
                FixedMath.fixedMultiply(slope, FixedMath.fixedSqrt(FixedMath.fixedSquare(targetX - originX) + FixedMath.fixedSquare(targetY - originY)))
                + startLength
            );

            // Keeps the fill between 0 and the bar width, since fixed-point rounding can step past
            // either end.
            if (fillLength > barSprite.regionWidth) {
                fillLength = barSprite.regionWidth;
            } else if (fillLength < 0) {
                fillLength = 0;
            }

			// Drawn centred on the piece and raised by half its height; the unfilled width is
			// passed on as the clipped amount.
			barSprite.paintClipped(
				g,
				FixedMath.fixedToInt(originX - world.viewportX),
				FixedMath.fixedToInt(originY - world.viewportY) - (sprite.regionHeight >> 1),
				0, 0, 0, barSprite.regionWidth - fillLength, 0
			);
        }
    }

    public void paintSprite(Graphics g) {
        if (sprite != null) {
            int screenX = FixedMath.fixedToInt(originX - world.viewportX);
            int screenY = FixedMath.fixedToInt(originY - world.viewportY);

            sprite.paint(g, screenX, screenY, 0);
        }
    }

    public void paintEdge(Graphics g, int xPos, int yPos) {
        // Only exact edge coordinates match: left and right draw the arrow sprite, top and bottom
        // draw the hit sprite, each inset by half its own size so it stays fully on screen.
        if (xPos == 0) {
            world.arrowSprite.paint(
                g,
                world.arrowSprite.regionWidth >> 1,
                yPos,
                2
            );
        } else if (xPos == ScreenUtil.screenWidth) {
            world.arrowSprite.paint(
                g,
                ScreenUtil.screenWidth - (world.arrowSprite.regionWidth >> 1),
                yPos,
                0
            );
        } else if (yPos == 0) {
            world.hitSprite.paint(g, xPos, world.hitSprite.regionHeight >> 1, 1);
        } else if (yPos == ScreenUtil.screenHeight) {
            world.hitSprite.paint(
                g,
                xPos,
                ScreenUtil.screenHeight - (world.hitSprite.regionHeight >> 1),
                0
            );
        }
    }

    public void paintAim(Graphics g) {
        if (active || (state != 1 && state != 2)) {
            return;
        }

        int startX = 0;
        int startY = 0;
        int endX = FixedMath.fixedToInt(originX - world.viewportX);
        int endY = FixedMath.fixedToInt(originY - world.viewportY);

        // The line runs from a quarter of the way out from the origin to the target, which leaves
        // the piece itself uncovered.
        endX = FixedMath.fixedToInt(originX + ((targetX - originX) >> 2) - world.viewportX);
        endY = FixedMath.fixedToInt(originY + ((targetY - originY) >> 2) - world.viewportY);

        startX = FixedMath.fixedToInt(targetX - world.viewportX);
        startY = FixedMath.fixedToInt(targetY - world.viewportY);

        // In state 2 the locked anchor replaces the moving target for both ends of the line.
        if (state == 2) {
            startX = FixedMath.fixedToInt(anchorX - world.viewportX);
            startY = FixedMath.fixedToInt(anchorY - world.viewportY);

            endX = FixedMath.fixedToInt(originX + ((anchorX - originX) >> 2) - world.viewportX);
            endY = FixedMath.fixedToInt(originY + ((anchorY - originY) >> 2) - world.viewportY);
        }

        g.setColor(0x000000);

        // Steep angles get their dark outline offset sideways and shallow ones vertically, so the
        // coloured centre line always has a 3-pixel-wide black border.
        if ((normalizeAngle(angle) >= FixedMath.DEG_45 && normalizeAngle(angle) < FixedMath.DEG_135)
            || (normalizeAngle(angle) >= FixedMath.DEG_225 && normalizeAngle(angle) < FixedMath.DEG_315)) {
            g.drawLine(endX - 1, endY, startX - 1, startY);
            g.drawLine(endX + 1, endY, startX + 1, startY);
        } else {
            g.drawLine(endX, endY - 1, startX, startY - 1);
            g.drawLine(endX, endY + 1, startX, startY + 1);
        }

        g.setColor(color);
        g.drawLine(endX, endY, startX, startY);

        // A black 7×3 and 3×7 plus sits behind a 5-pixel coloured cross at the aim end.
        g.setColor(0x000000);
        g.fillRect(startX - 2 - 1, startY - 1, 7, 3);
        g.fillRect(startX - 1, startY - 2 - 1, 3, 7);

        g.setColor(color);
        g.drawLine(startX - 2, startY, startX + 2, startY);
        g.drawLine(startX, startY - 2, startX, startY + 2);
    }

    private void computeVelocity() {
        released = false;
        reach = FixedMath.fixedSqrt(FixedMath.fixedSquare(targetX - originX) + FixedMath.fixedSquare(targetY - originY));

        // Prevents a division by zero when the target sits on the origin, though the velocity is
        // still zero then.
        if (reach == 0) {
            reach = FixedMath.ONE;
        }

        int unitX = FixedMath.fixedDivide(targetX - originX, reach);
        int unitY = FixedMath.fixedDivide(targetY - originY, reach);

        // Deceleration is the unit direction times −35, for example (−35, 0) for a shot aimed
        // straight along +X.
        accelX = FixedMath.fixedMultiply(unitX, lowLimit);
        accelY = FixedMath.fixedMultiply(unitY, lowLimit);

        // Launch speed is eight times the aim offset, so a power point 32 units out gives 256
        // units per tick.
        velX = (targetX - originX) << 3;
        velY = (targetY - originY) << 3;

        // released is cleared on every launch.
        savedAngle = angle;
    }

    private void computeDistanceTo(int newTargetX, int newTargetY) {
        int dx = newTargetX - originX;
        int dy = newTargetY - originY;

        // Components are cut to whole units before the integer square root, so the distance is
        // whole as well; for example (3, 4) gives 5.
        aimDistance = FixedMath.intToFixed(FixedMath.intSqrt(FixedMath.intSquare(FixedMath.fixedToInt(dx)) + FixedMath.intSquare(FixedMath.fixedToInt(dy))));
    }

    private static int normalizeAngle(int fixedAngle) {
        // Converting to int and back drops the fraction, so the result is a whole degree in 0 to
        // 359; for example −30 becomes 330.
        int result = FixedMath.fixedToInt(fixedAngle);

        while (result >= 360) {
            result = result - 360;
        }

        while (result < 0) {
            result = result + 360;
        }

        return FixedMath.intToFixed(result);
    }

    private int computeX(int length) {
        // The branch tests the raw angle while the table index uses the normalized one, so angles
        // outside 0 to 360 pick their branch by the raw value.
        if (angle < FixedMath.DEG_180) {
            return originX + FixedMath.fixedMultiply(length, FixedMath.cosTable[FixedMath.fixedToInt(normalizeAngle(angle))]);
        }

        return originX + FixedMath.fixedMultiply(length, FixedMath.cosTable[359 - FixedMath.fixedToInt(normalizeAngle(angle))]);
    }

    private int computeY(int length) {
        // Y is subtracted because screen Y grows downward, so a positive sine moves the point up.
        if (angle >= FixedMath.DEG_90 && angle < FixedMath.DEG_270) {
            return originY - FixedMath.fixedMultiply(length, FixedMath.cosTable[FixedMath.fixedToInt(normalizeAngle(angle)) - 90]);
        }

        return originY - FixedMath.fixedMultiply(length, FixedMath.sinTable[FixedMath.fixedToInt(normalizeAngle(angle))]);
    }

    public void aimAt(int newTargetX, int newTargetY) {
        computeDistanceTo(newTargetX, newTargetY);

        // angleIndex maps the X part of the unit direction to a whole-degree angle, which is then
        // normalized.
        heading = normalizeAngle(FixedMath.intToFixed(FixedMath.angleIndex(FixedMath.fixedDivide(newTargetX - originX, aimDistance))));

        // A target lower on screen mirrors the angle to 360 minus it.
        if (originY < newTargetY) {
            heading = FixedMath.DEG_360 - heading;
        }

        // With halfRange of 180 the limits span one full turn around the heading.
        minAngleLimit = heading - halfRange;
        maxAngleLimit = heading + halfRange;
    }

    private void resetPosition(boolean limitsOnly) {
        // Re-aims at the current piece each time the piece resets.
        aimAt(world.getCurrentPieceX(), world.getCurrentPieceY());

        reversed = true;
        extended = true;

        // limitsOnly restores the angle of the last shot; otherwise the aim points straight at the
        // current piece.
        if (limitsOnly) {
            angle = savedAngle;
        } else {
            angle = heading;
        }

        reach = radius;
        targetX = computeX(reach);
        targetY = computeY(reach);
    }

    private void applyMotion(int ticks, boolean anchored) {
        // Negative ticks turn the other way, which is how key 5 or 22 rotates in reverse.
        int motionSpeed = FixedMath.fixedMultiply(turnStep, ticks);

        // The non-anchored branch sweeps between the angle limits and clamps to a limit, flipping
        // direction, when the next step would pass it.
        if (!anchored) {
            int behaviorStep = motionSpeed;
            if (!reversed) {
                behaviorStep = -motionSpeed;
            }

            angle = angle + behaviorStep;

            if (angle + behaviorStep > maxAngleLimit) {
                angle = maxAngleLimit;
                reversed = !reversed;
            } else if (angle + behaviorStep < minAngleLimit) {
                angle = minAngleLimit;
                reversed = !reversed;
            }
        } else {
            angle = angle + motionSpeed;
        }

        targetX = computeX(reach);
        targetY = computeY(reach);
    }

    private void drag(int ticks) {
        int dragX = FixedMath.fixedMultiply(stepX, ticks);
        int dragY = FixedMath.fixedMultiply(stepY, ticks);

        // The point moves out to radius, snaps to it and turns back, then moves in to inset and
        // snaps again; for a +X aim, step is 32 per tick, so each 16-unit leg takes half a tick.
        if (extended) {
            targetX = targetX + dragX;
            targetY = targetY + dragY;

            // Testing each axis against its own bound allows overshoot on either axis to trigger
            // the snap.
            if (Math.abs(targetX - originX) > Math.abs(reachX) || Math.abs(targetY - originY) > Math.abs(reachY)) {
                targetX = originX + reachX;
                targetY = originY + reachY;
                extended = false;
            }
        } else {
            targetX = targetX - dragX;
            targetY = targetY - dragY;

            if (Math.abs(targetX - originX) < Math.abs(minReachX) || Math.abs(targetY - originY) < Math.abs(minReachY)) {
                targetX = originX + minReachX;
                targetY = originY + minReachY;
                extended = true;
            }
        }
    }

    private void updateReach() {
        int unitX = FixedMath.fixedDivide(targetX - originX, reach);
        int unitY = FixedMath.fixedDivide(targetY - originY, reach);

        // All three offsets share one unit vector, so they stay on the same ray from the origin.
        stepX = FixedMath.fixedMultiply(unitX, innerSpan);
        stepY = FixedMath.fixedMultiply(unitY, innerSpan);
        reachX = FixedMath.fixedMultiply(unitX, radius);
        reachY = FixedMath.fixedMultiply(unitY, radius);

        minReachX = FixedMath.fixedMultiply(unitX, inset);
        minReachY = FixedMath.fixedMultiply(unitY, inset);
    }

	private void advance(int ticks) {
		int prevVelX = velX;
		int prevVelY = velY;

		// Each step adds acceleration and loses 1/128 of the previous velocity as drag.
		velX += FixedMath.fixedMultiply(accelX, ticks) - (prevVelX >> 7);
		velY += FixedMath.fixedMultiply(accelY, ticks) - (prevVelY >> 7);

		int deltaX = FixedMath.fixedMultiply(velX, ticks);
		int deltaY = FixedMath.fixedMultiply(velY, ticks);

		// The piece stops when any component changes sign, which prevents deceleration pushing it
		// backwards, or when both moves fall below one tenth of a unit.
		if ((prevVelX > 0 && velX <= 0) || (prevVelX < 0 && velX >= 0) || (prevVelY > 0 && velY <= 0) || (prevVelY < 0 && velY >= 0) || Math.abs(deltaX) < FixedMath.ONE_TENTH && Math.abs(deltaY) < FixedMath.ONE_TENTH) {
			velX = 0;
			velY = 0;
		} else {
			originX += deltaX;
			originY += deltaY;

			// The map border is clamped at the wall tile size minus half the sprite; the hit
			// component of velocity and acceleration is negated so the deceleration still opposes
			// the motion.
			if (originX <= FixedMath.intToFixed(world.wallTile.regionWidth - (sprite.regionWidth >> 1))) {
				originX = FixedMath.intToFixed(world.wallTile.regionWidth - (sprite.regionWidth >> 1));
				velX = -velX;
				accelX = -accelX;
			} else if (originX >= world.mapPixelWidth - FixedMath.intToFixed(world.wallTile.regionWidth - (sprite.regionWidth >> 1))) {
				originX = world.mapPixelWidth - FixedMath.intToFixed(world.wallTile.regionWidth - (sprite.regionWidth >> 1));
				velX = -velX;
				accelX = -accelX;
			}

			if (originY <= FixedMath.intToFixed(world.wallTile.regionHeight - (sprite.regionHeight >> 1))) {
				originY = FixedMath.intToFixed(world.wallTile.regionHeight - (sprite.regionHeight >> 1));
				velY = -velY;
				accelY = -accelY;
			} else if (originY >= world.mapPixelHeight - FixedMath.intToFixed(world.wallTile.regionHeight - (sprite.regionHeight >> 1))) {
				originY = world.mapPixelHeight - FixedMath.intToFixed(world.wallTile.regionHeight - (sprite.regionHeight >> 1));
				velY = -velY;
				accelY = -accelY;
			}
		}

		// The previous cell is saved before recomputing, which checkCollisions needs to undo a
		// wall crossing.
		prevCellX = cellX;
		prevCellY = cellY;

		// Cells are 44 pixels, so x = 100 gives cell 2; positions at or past the map edge use the
		// last cell, which keeps the wallGrid index in range.
		if (originX < world.mapPixelWidth) {
			cellX = FixedMath.fixedToInt(originX) / 44;
		} else {
			cellX = (FixedMath.fixedToInt(world.mapPixelWidth) - 1) / 44;
		}

		if (originY < world.mapPixelHeight) {
			cellY = FixedMath.fixedToInt(originY) / 44;
		} else {
			cellY = (FixedMath.fixedToInt(world.mapPixelHeight) - 1) / 44;
		}
	}

	public void syncVelocity() {
		aimAt(world.getCurrentPieceX(), world.getCurrentPieceY());

		// The speed magnitude is kept and turned toward the current piece, then doubled; the
		// deceleration is turned to point the other way.
		int speedMagnitude = FixedMath.fixedSqrt(FixedMath.fixedSquare(velX) + FixedMath.fixedSquare(velY));
		int accelMagnitude = FixedMath.fixedSqrt(FixedMath.fixedSquare(accelX) + FixedMath.fixedSquare(accelY));

		int directionX = FixedMath.fixedDivide(world.getCurrentPieceX() - originX, aimDistance);
		int directionY = FixedMath.fixedDivide(world.getCurrentPieceY() - originY, aimDistance);

		velX = FixedMath.fixedMultiply(speedMagnitude, directionX) << 1;
		velY = FixedMath.fixedMultiply(speedMagnitude, directionY) << 1;
		accelX = -FixedMath.fixedMultiply(accelMagnitude, directionX);
		accelY = -FixedMath.fixedMultiply(accelMagnitude, directionY);
	}

    private void flipVelX() {
        velX = -velX;
        accelX = -accelX;
    }

    private void flipVelY() {
        velY = -velY;
        accelY = -accelY;
    }

	private void checkCollisions() {
		for (int i = 0; i < world.wallCount; i++) {
			// Only the first overlapping wall tile is handled, because the loop breaks after it.
			if (world.wallTile.hitTestFrame(
					FixedMath.fixedToInt(world.wallX[i]),
					FixedMath.fixedToInt(world.wallY[i]),
					0,
					sprite,
					FixedMath.fixedToInt(originX),
					FixedMath.fixedToInt(originY),
					0
			)) {
				int cellW = ScreenUtil.MARGIN;
				int cellH = ScreenUtil.MARGIN;
				int halfSprite = FixedMath.intToFixed(world.pieceSprite.regionWidth) >> 1;

				// The piece reacts only when its current cell is marked solid: on each axis whose
				// cell changed, it is placed one unit inside the previous cell's edge, in
				// ScreenUtil.MARGIN-sized cells, the cell indices are swapped back, and velocity
				// and acceleration on that axis are negated.
				if (world.wallGrid[cellX][cellY]) {
					if (prevCellX < cellX) {
						originX = (prevCellX + 1) * cellW - FixedMath.ONE;
						cellX = prevCellX;
						prevCellX = cellX + 1;
						flipVelX();
					} else if (prevCellX > cellX) {
						originX = prevCellX * cellW + FixedMath.ONE;
						cellX = prevCellX;
						prevCellX = cellX - 1;
						flipVelX();
					}

					if (prevCellY < cellY) {
						originY = (prevCellY + 1) * cellH - FixedMath.ONE;
						cellY = prevCellY;
						prevCellY = cellY + 1;
						flipVelY();
					} else if (prevCellY > cellY) {
						originY = prevCellY * cellH + FixedMath.ONE;
						cellY = prevCellY;
						prevCellY = cellY - 1;
						flipVelY();
					}
				}
				break;
			}
		}

		// Doors bounce, keys deflect, and pickups are destructive; each loop ends as soon as one
		// contact sets pieceMoving.
		for (int i = 0; i < world.doorCount; i++) {
			pushBody(world.doorX[i], world.doorY[i], world.startTileWidth >> 1, true, false, true);
			if (world.pieceMoving) {
				return;
			}
		}

		for (int i = 0; i < world.keyCount; i++) {
			pushBody(world.keyX[i], world.keyY[i], world.startTileHeight >> 1, true, false, false);
			if (world.pieceMoving) {
				return;
			}
		}

		for (int i = 0; i < world.pickupCount; i++) {
			pushBody(world.pickupX[i], world.pickupY[i], world.cullMargin >> 1, true, true, false);
			if (world.pieceMoving) {
				return;
			}
		}

		// Piece 0 loses 1/16 of its speed per substep on blocked cells; for example a velX of 160
		// becomes 150.
		if (this == world.pieces[0]) {
			if (Player2.raceScreen.blockedGrid[cellX][cellY]) {
				velX = velX - (velX >> 4);
				velY = velY - (velY >> 4);
			}
		}
	}

	private void pushBody(int targetX, int targetY, int targetRadius, boolean isStatic, boolean destructive, boolean bounce) {
		// Once a contact has been resolved, every later call does nothing while the flag stays
		// set.
		if (world.pieceMoving) {
			return;
		}

		SpriteFrame targetSprite = null;
		Tether otherPiece = null;

		if (!isStatic) {
			if (this == world.pieces[world.currentPlayer]) {
				otherPiece = world.pieces[Math.abs(world.currentPlayer - 1)];
			} else {
				otherPiece = world.pieces[world.currentPlayer];
			}

			targetSprite = world.pieceSprite;
		} else {
			targetSprite = world.startTile;
		}

		if (!world.pieceSprite.hitTestFrame(
				FixedMath.fixedToInt(originX),
				FixedMath.fixedToInt(originY),
				0,
				targetSprite,
				FixedMath.fixedToInt(targetX),
				FixedMath.fixedToInt(targetY),
				0
		)) {
			return;
		}

		// The quick sprite overlap must pass before this exact circle test runs against the sum of
		// both radii.
		int combinedRadius = targetRadius + (world.pieceWidth >> 1);
		int deltaX = targetX - originX;
		int deltaY = targetY - originY;
		int distance = FixedMath.fixedSqrt(FixedMath.fixedSquare(deltaX) + FixedMath.fixedSquare(deltaY));

		if (distance > combinedRadius) {
			return;
		}

		if (distance == 0) {
			distance = FixedMath.ONE;
		}

		// Velocities are split into parts along the contact normal and along the tangent; the
		// tangent parts come through the collision unchanged.
		int normalX = FixedMath.fixedDivide(deltaX, distance);
		int normalY = FixedMath.fixedDivide(deltaY, distance);

		int velNormal = FixedMath.fixedMultiply(normalX, velX) + FixedMath.fixedMultiply(normalY, velY);
		int velTangent = -FixedMath.fixedMultiply(normalY, velX) + FixedMath.fixedMultiply(normalX, velY);

		int otherNormal = 0;
		int otherTangent = 0;
		if (!isStatic) {
			otherNormal = FixedMath.fixedMultiply(normalX, otherPiece.velX) + FixedMath.fixedMultiply(normalY, otherPiece.velY);
			otherTangent = -FixedMath.fixedMultiply(normalY, otherPiece.velX) + FixedMath.fixedMultiply(normalX, otherPiece.velY);
		}

		// sepRatio is the overlap divided by the closing speed, that is, how far back along the
		// velocity the bodies separate; when the two normal speeds cancel, the raw overlap is used
		// instead to avoid dividing by zero.
		int sepRatio;
		if (velNormal == -otherNormal) {
			sepRatio = combinedRadius - distance;
		} else {
			sepRatio = FixedMath.fixedDivide(combinedRadius - distance, velNormal + otherNormal);
		}

		// Only moving pairs are wound back before the response; static targets are only pushed
		// forward afterwards.
		if (!isStatic) {
			originX = originX - FixedMath.fixedMultiply(velX, sepRatio);
			originY = originY - FixedMath.fixedMultiply(velY, sepRatio);
			otherPiece.originX = otherPiece.originX - FixedMath.fixedMultiply(otherPiece.velX, sepRatio);
			otherPiece.originY = otherPiece.originY - FixedMath.fixedMultiply(otherPiece.velY, sepRatio);
		}

		int transferToPlayer = -FixedMath.fixedMultiply(velNormal, FixedMath.THREE_QUARTERS);
		int transferToOther = 0;

		// The contact point goes to Player2.raceScreen. Normal speed 8 reflects to −16 at a door,
		// −8/3 at a key, and −6 at a pickup, which keeps the default three-quarters reflection and
		// sets no pickMode.
		if (isStatic) {
			Player2.raceScreen.targetX2 = targetX;
			Player2.raceScreen.targetY2 = targetY;
			Player2.raceScreen.effectActive = true;
			// Doors reflect twice the normal speed and set pickMode 1; keys reflect a third and
			// set pickMode 2.
			if (!destructive && bounce) {
				transferToPlayer = -velNormal << 1;
				Player2.raceScreen.pickMode = 1;
			} else if (!destructive && !bounce) {
				transferToPlayer = -FixedMath.fixedMultiply(velNormal, FixedMath.THIRD);
				Player2.raceScreen.pickMode = 2;
			}
		} else {
			transferToPlayer = FixedMath.fixedMultiply(otherNormal, FixedMath.THREE_QUARTERS);
			transferToOther = FixedMath.fixedMultiply(velNormal, FixedMath.THREE_QUARTERS);
		}

		// Rebuilds velocity from the new normal part plus the unchanged tangent part.
		velX = FixedMath.fixedMultiply(normalX, transferToPlayer) - FixedMath.fixedMultiply(normalY, velTangent);
		velY = FixedMath.fixedMultiply(normalY, transferToPlayer) + FixedMath.fixedMultiply(normalX, velTangent);

		if (!isStatic) {
			otherPiece.velX = FixedMath.fixedMultiply(normalX, transferToOther) - FixedMath.fixedMultiply(normalY, otherTangent);
			otherPiece.velY = FixedMath.fixedMultiply(normalY, transferToOther) + FixedMath.fixedMultiply(normalX, otherTangent);

			// Both bodies move forward along their new velocities by the same sepRatio; between
			// moving pieces normal speeds trade at three quarters, so 8 hitting a resting piece
			// gives this piece 0 and the other 6.
			originX = originX + FixedMath.fixedMultiply(velX, sepRatio);
			originY = originY + FixedMath.fixedMultiply(velY, sepRatio);
			otherPiece.originX = otherPiece.originX + FixedMath.fixedMultiply(otherPiece.velX, sepRatio);
			otherPiece.originY = otherPiece.originY + FixedMath.fixedMultiply(otherPiece.velY, sepRatio);
		} else {
			originX = originX + FixedMath.fixedMultiply(velX, sepRatio);
			originY = originY + FixedMath.fixedMultiply(velY, sepRatio);
		}

		// This local speed shadows the public field, which stays unchanged; a zero speed is
		// replaced by one so the division below is defined.
		int speed = FixedMath.intToFixed(FixedMath.intSqrt(FixedMath.intSquare(FixedMath.fixedToInt(velX)) + FixedMath.intSquare(FixedMath.fixedToInt(velY))));
		if (speed == 0) {
			speed = FixedMath.ONE;
		}

		int dirX = FixedMath.fixedDivide(velX, speed);
		int dirY = FixedMath.fixedDivide(velY, speed);

		// Deceleration is re-aimed against the new direction, and the piece is forced into flight
		// even if it was at rest.
		accelX = FixedMath.fixedMultiply(dirX, lowLimit);
		accelY = FixedMath.fixedMultiply(dirY, lowLimit);

		state = 3;
		idle = false;

		if (!isStatic) {
			speed = FixedMath.intToFixed(FixedMath.intSqrt(FixedMath.intSquare(FixedMath.fixedToInt(otherPiece.velX)) + FixedMath.intSquare(FixedMath.fixedToInt(otherPiece.velY))));
			if (speed == 0) {
				speed = FixedMath.ONE;
			}

			int otherDirX = FixedMath.fixedDivide(otherPiece.velX, speed);
			int otherDirY = FixedMath.fixedDivide(otherPiece.velY, speed);

			otherPiece.accelX = FixedMath.fixedMultiply(otherDirX, lowLimit);
			otherPiece.accelY = FixedMath.fixedMultiply(otherDirY, lowLimit);

			otherPiece.state = 3;
			otherPiece.idle = false;
		} else if (!destructive && bounce) {
			accelX <<= 1;
			accelY <<= 1;
		}

		// This flag is what makes the early return above skip every later contact.
		world.pieceMoving = true;
	}

    /**
     * Returns fixed-point world coordinates, not screen pixels.
     */
    public int getX() {
        return originX;
    }

    public int getY() {
        return originY;
    }
}
