/*
 * Steps fixed-point 2D motion: velocity gains acceleration times dt, then position gains velocity
 * times dt, with each product computed by FixedMath.fixedMultiply. Only integrate clamps velocity,
 * and only on X, to plus or minus maxVel.
 */
package unnamed;

public class Motion {

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int maxVel = FixedMath.ONE * 1000;
    public int accX;
    public int accY;
    public int limit;

    /**
     * Velocity is updated before position, so this step's acceleration already moves the point.
     */
    public void integrate(int dt) {
        velX += FixedMath.fixedMultiply((long) dt, accX);
        velY += FixedMath.fixedMultiply((long) dt, accY);

        if (velX > maxVel) {
            velX = maxVel;
        } else if (velX < -maxVel) {
            velX = -maxVel;
        }

        posX += FixedMath.fixedMultiply((long) dt, velX);
        posY += FixedMath.fixedMultiply((long) dt, velY);
    }

    public void integrateY(int dt) {
        velY += FixedMath.fixedMultiply((long) dt, accY);

        if (velY >= limit || velY <= -limit) {
            // no-op
        }

        posY += FixedMath.fixedMultiply((long) dt, velY);
    }

    /**
     * Moves by the current velocity only, without acceleration or clamping.
     */
    public void advancePosition(int dt) {
        posX += FixedMath.fixedMultiply((long) dt, velX);
        posY += FixedMath.fixedMultiply((long) dt, velY);
    }

    public void advanceY(int dt) {
        posY += FixedMath.fixedMultiply((long) dt, velY);
    }
}
