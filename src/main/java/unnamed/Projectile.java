/*
 * A steered shot that counts its lifetime down on each tick and expires at zero or on its first
 * hit. Its image comes from sprite set 10242, with the frame picked by id. It is drawn at its
 * fixed-point position shifted by ShopScreen's offsets. Once expired is set it stays true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Projectile extends Steerer {    
    public static final int EXTRA_TIME = FixedMath.TEN;
    
    private int lifetime;
    private boolean expired = false;    
            
    /**
     * lifetime is in the same units as the milisRunning passed to onTick; rotation and radius go
     * straight to setAngle and setRadius.
     */
    public Projectile(int id, int lifetime, int rotation, int radius) {
        super(id);        
                       
        this.lifetime = lifetime;
        setRadius(radius);
        setAngle(rotation);
    }   
    
    public boolean isExpired() { return expired; }    
    
    public void onTick(int milisRunning, int steps) {
        // For example, a lifetime of 500 with ticks of 200 goes to 300, then 100, then -100, and
        // expires on the third tick.
        lifetime -= milisRunning;    
        if (lifetime <= 0) { expired = true; }
    }    
    
    private SpriteFrame getFrame() {
        int frame = 0;
        // An id outside 0 to 4 leaves frame 0.
        switch(id) {
            case 0: frame = 16; break;
            case 1: frame = 15; break;
            case 2: frame = 12; break;
            case 3: frame = 13; break;
            case 4: frame = 17; break;            
        }
        
        return GameCanvas3.getSpriteFrame(10242, frame);        
    }   
      
    public void draw( Graphics g, GameView canvas) {
        SpriteFrame frame = getFrame();
        frame.paint(g, FixedMath.fixedToInt(posX) + ShopScreen.offsetX, FixedMath.fixedToInt(posY) + ShopScreen.offsetY, 0);
    }    
    
    public boolean collidesWith(SpriteFrame frameToCmp, int forX, int forY) {
        SpriteFrame ourFrame = getFrame();
        // forX and forY are converted like posX and posY, so callers pass fixed-point coordinates;
        // both frames are tested unflipped.
        boolean hit = ourFrame.hitTestFrame(FixedMath.fixedToInt(posX), FixedMath.fixedToInt(posY), 0, frameToCmp, FixedMath.fixedToInt(forX), FixedMath.fixedToInt(forY), 0);
        if (hit) {
            // A hit ends the projectile at once, regardless of its remaining lifetime.
            expired = true;
        }
        return hit;
    }
}
