/*
 * Places a moving point on a circle around its Junction owner, with radius and angle in 16.16
 * fixed point and whole degrees indexing the sine and cosine tables. onTick dispatches on mode:
 * mode 0 counts down a timer, modes 1 and 2 slide in a straight line to a target point, and mode 3
 * does nothing. Mode 4 turns the angle toward a target that the junction recomputes each tick,
 * then hands the object back to the junction. attach must run before setMode, because modes 0 to 3
 * read the owner's fields.
 */
package unnamed;

public class Steerer {
    private Junction owner;

    private int mode;

    public int id;
    public int travelled;
    public int target;
    public int step;
    public int angle;
    public int distance;
    public int radius;

    public int targetX;
    public int targetY;
    public int posX;
    public int posY;

    public int stepX;
    public int stepY;

    public int counter;

    public int dirY;
    public int dirX;

    public boolean toggled;
    public boolean active;
    public boolean enabled;

    public int timer;
    public int index;

    /**
     * turnSpeed is 50.0 degrees per time unit. stepScale 5.0 and reachThreshold 0.2 make a
     * straight slide cover its whole offset, since 5 times 0.2 is 1.
     */
    public final int turnSpeed;
    public final int reachThreshold;
    public final int stepScale;

    public static final int shortDelay = FixedMath.intToFixed(5);
    public static final int powerDuration = FixedMath.FIVE;
    public static final int bonusDuration = FixedMath.TWO;

    public Steerer(int id) {
        this.active = true;
        this.enabled = true;
        this.mode = 3;
        this.turnSpeed = FixedMath.intToFixed(50);
        this.reachThreshold = FixedMath.ONE_FIFTH;
        this.stepScale = FixedMath.FIVE;
        this.id = id;
    }

    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0: {
                this.radius = this.owner.distance;
                this.setAngle(this.owner.baseX);
                this.timer = shortDelay;
                break;
            }
            case 1: {
                this.setTarget(this.owner.offsetX, this.owner.offsetY);
                break;
            }
            case 2: {
                int baseY = this.owner.distance + Junction.stepLong;
                // Mode 2 targets the point at the current index on the larger radius, distance +
                // stepLong, using the same -cos and sin directions as setAngle.
                int baseX = FixedMath.fixedMultiply((long) baseY, -FixedMath.cosTable[this.index]);
                baseY = FixedMath.fixedMultiply((long) baseY, FixedMath.sinTable[this.index]);
                this.setTarget(baseX, baseY);
                break;
            }
            case 3: {
                this.setRadius(this.owner.distance + Junction.stepLong);
                break;
            }
            case 4: {
                // Turning starts from the angular distance to the current target, with travelled
                // reset to zero.
                this.computeDistance(this.target, this.step);
                this.travelled = 0;
                break;
            }
        }
    }

    public int getMode() {
        return this.mode;
    }

    public void attach(Junction junction) {
        this.owner = junction;
        // Only radius is set here; posX and posY keep their old values until setAngle or setRadius
        // runs.
        this.radius = junction.distance + Junction.stepLong;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        this.setAngle(this.angle);
    }

    public void setAngle(int angle) {
        int limit = FixedMath.DEG_360;
        // The angle is wrapped only once, so it must lie within one turn of the range 0 to 360:
        // -10.0 becomes 350.0, with index 350.
        if (angle < 0) {
            angle += limit;
        } else if (angle >= limit) {
            angle -= limit;
        }
        this.angle = angle;
        this.index = FixedMath.fixedToInt(angle);
        this.dirY = FixedMath.sinTable[this.index];
        this.dirX = -FixedMath.cosTable[this.index];
        // Position is radius times dirX (-cos) for x and radius times dirY (sin) for y, so angle 0
        // points left on screen and angle 90 straight down.
        this.posX = FixedMath.fixedMultiply((long) this.radius, (long) this.dirX);
        this.posY = FixedMath.fixedMultiply((long) this.radius, (long) this.dirY);
    }

    public int getX() {
        return FixedMath.fixedToInt(this.posX);
    }

    public int getY() {
        return FixedMath.fixedToInt(this.posY);
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        this.setMode(2);
    }

    public boolean isToggled() {
        return this.toggled;
    }

    /**
     * true attaches to the owner's prev junction and turns with a negative step; false attaches to
     * next and turns with a positive step.
     */
    public void toggle() {
        this.toggled = !this.toggled;
        if (this.toggled) {
            this.attach(this.owner.prev);
            this.step = -this.turnSpeed;
        } else {
            this.attach(this.owner.next);
            this.step = this.turnSpeed;
        }
        if (this != ShopScreen.player) {
            // Every Steerer except the leader turns at three fifths of the full turnSpeed.
            this.step = FixedMath.fixedMultiply((long) this.step, (long) FixedMath.THREE_FIFTHS);
        }
        this.setMode(4);
    }

    /**
     * Works like toggle, but takes the value to set and first lets the owner release this object.
     */
    public void toggleAndApply(boolean toggled) {
        this.toggled = toggled;
        this.owner.release(this);
        if (toggled) {
            this.attach(this.owner.prev);
            this.step = -this.turnSpeed;
        } else {
            this.attach(this.owner.next);
            this.step = this.turnSpeed;
        }
        if (this != ShopScreen.player) {
            this.step = FixedMath.fixedMultiply((long) this.step, (long) FixedMath.THREE_FIFTHS);
        }
        this.setMode(4);
    }

    /**
     * Re-attaches according to the current toggled value but leaves step unchanged.
     */
    public void applyTarget() {
        if (this.toggled) {
            this.attach(this.owner.prev);
        } else {
            this.attach(this.owner.next);
        }
        this.setMode(4);
    }

    public void onTick(int millis, int tick) {
        switch (this.mode) {
            case 0: {
                this.tickTimer(tick);
                break;
            }
            case 2: {
                this.tickWait(tick);
                break;
            }
            case 1: {
                this.tickMove(tick);
                break;
            }
            case 3: {
                this.tickIdle(tick);
                break;
            }
            case 4: {
                this.tickChase(tick);
                break;
            }
        }
    }

    private void tickTimer(int n) {
        this.timer -= n;
        if (this.timer <= 0) {
            // Picks the direction from whether the current millisecond count is even.
            this.toggled = System.currentTimeMillis() % 2L == 0L;
            this.setMode(2);
        }
    }

    private void tickIdle(int n) {
    }

    private void tickMove(int n) {
        if (this.step(n)) {
            this.setMode(0);
        }
    }

    private void tickWait(int n) {
        if (this.step(n)) {
            this.toggleAndApply(this.toggled);
        }
    }

    private void tickChase(int n) {
        int dist = this.distance;
        this.travelled += n;
        // The target is fetched again every tick, so it can move while the turn is under way.
        this.target = this.owner.computeX(!this.toggled);
        int savedStep = this.step;
        // The tripled step is used only for this update and restored right after, so the boost
        // never builds up.
        if (this.id == 666 && ShopScreen.powerTimer > 0 && ShopScreen.speedBoost) {
            this.step *= 3;
        }
        this.computeDistance(this.target, this.step);
        boolean arrived = this.advance(n);
        this.step = savedStep;
        if (arrived) {
            // The junction receives only whether any of the four keys is down.
            boolean leftPressed = GameCanvas2.instance.isKeyDown((byte) 2) | GameCanvas2.instance.isKeyDown((byte) 20);
            boolean rightPressed = GameCanvas2.instance.isKeyDown((byte) 5) | GameCanvas2.instance.isKeyDown((byte) 22);
            this.owner.enqueue(this, !this.toggled, leftPressed | rightPressed);
        }
        // If the distance is larger than at the start of this tick, after more than half a time
        // unit of turning, the turning direction is reversed.
        if (this.distance > dist && this.travelled > FixedMath.HALF) {
            this.step = -this.step;
        }
    }

    private boolean advance(int n) {
        // movement is tick times step: a tick of 0.1 with a step of 50.0 turns 5 degrees and takes
        // 5 off distance. Once distance reaches zero, the angle snaps to target.
        int movement = FixedMath.fixedMultiply((long) n, (long) this.step);
        this.setAngle(this.angle + movement);
        this.distance -= Math.abs(movement);
        if (this.distance <= 0) {
            this.angle = this.target;
            return true;
        }
        return false;
    }

    private void computeDistance(int target, int step) {
        if (step > 0) {
            // Distance is measured in the turning direction and wraps through 360. Stepping up
            // from 350 to 10 is 10 + (360 - 350) = 20 degrees, and stepping down from 10 to 350 is
            // also 10 + (360 - 350) = 20.
            this.distance = target < this.angle ? target + (FixedMath.DEG_360 - this.angle) : target - this.angle;
        } else {
            this.distance = target > this.angle ? this.angle + (FixedMath.DEG_360 - target) : this.angle - target;
        }
        // On level 6, a target within one degree is treated as a full turn of 360 degrees.
        if (ShopScreen.currentLevel == 6 && this.distance <= FixedMath.ONE) {
            this.distance = FixedMath.intToFixed(360);
        }
    }

    private void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        int diffX = this.targetX - this.posX;
        int diffY = this.targetY - this.posY;
        this.counter = 0;
        // stepX and stepY are the offset times 5.0, so once counter has summed 0.2 time units of
        // ticks the whole offset is covered. An offset of 10.0 with a tick of 0.1 moves 5.0 per
        // tick and arrives in two ticks.
        this.stepX = FixedMath.fixedMultiply((long) diffX, (long) this.stepScale);
        this.stepY = FixedMath.fixedMultiply((long) diffY, (long) this.stepScale);
    }

    private boolean step(int n) {
        int dx = FixedMath.fixedMultiply(n, this.stepX);
        int dy = FixedMath.fixedMultiply(n, this.stepY);
        this.posX += dx;
        this.posY += dy;
        this.counter += n;
        if (this.counter >= this.reachThreshold) {
            // Snapping to the target absorbs rounding and any overshoot from the last tick.
            this.posX = this.targetX;
            this.posY = this.targetY;
            return true;
        }
        return false;
    }
}
