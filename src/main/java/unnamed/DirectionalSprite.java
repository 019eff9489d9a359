/*
 * A steered sprite that shows one of two animations chosen by its id, a forward one and a back
 * one, both registered in the shared dataState. onTick advances whichever slot currentFrame holds.
 * draw first calls updateFacing, which picks that slot and a flip value from the angle and the
 * sign of step, then draws at the fixed-point position. The slot picked during one draw is
 * therefore the one advanced by the following ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DirectionalSprite extends Steerer {
    /**
     * forwardFrame and backFrame are handles returned by addSpriteById, resolved later through
     * getSpriteSlot; facing is passed to drawAt as the flip argument.
     */
    public int forwardFrame, backFrame, facing;
    public int currentFrame;      
    
    public DirectionalSprite(int agent_id) {
        super(agent_id);
        loadFrames();
    }
    
    public void loadFrames() {
        int backIdx, forwardIdx;
        
        // Id 0 and any unlisted id share the same pair of indices.
        switch (id) {
            case 2: forwardIdx = 3; backIdx = 7; break;
            case 0: forwardIdx = 2; backIdx = 5; break;
            case 666: forwardIdx = 0; backIdx = 1; break;
            case 1: forwardIdx = 4; backIdx = 6; break;
            default: forwardIdx = 2; backIdx = 5; break;
        }
        forwardFrame = GameCanvas3.dataState.addSpriteById(3075, 3072, forwardIdx);
        backFrame = GameCanvas3.dataState.addSpriteById(3075, 3072, backIdx);
    }
    
    public void onTick(int milisRunning, int steps) {
        super.onTick(milisRunning, steps);
        advanceAnimation(milisRunning);
    }  
    
    public void advanceAnimation(int milisRunning) {
        Animation tmp = GameCanvas3.dataState.getSpriteSlot(currentFrame);
        // A handle with no slot is skipped, so the tick does nothing.
        if (tmp != null) { tmp.step(milisRunning); }            
    }    
    
    public void draw(Graphics g, int offsetX, int offsetY) {
        updateFacing();
        // posX and posY are fixed-point, so they are converted to whole pixels before being added
        // to the caller's offset.
        offsetX += FixedMath.fixedToInt(posX);
        offsetY += FixedMath.fixedToInt(posY);
        
        Animation tmp = GameCanvas3.dataState.getSpriteSlot(currentFrame);
        if (tmp != null) { tmp.drawAt(g, offsetX, offsetY, facing); }        
    }
    
    public void updateFacing() {
        // Bounds are exclusive. For example, a = 90 with step -1 gives backFrame and facing 0, a =
        // 270 with step -1 gives facing 2, and a = 30, 180 or 0 falls to forwardFrame with facing
        // 0.
        int a = FixedMath.fixedToInt(angle);
        
        if (a < 150 && a > 30) {
            currentFrame = this.backFrame;
            
            if (step < 0) {
                facing = 0;
            } else {
                facing = 2;
            }
        } else if (a < 330 && a > 210) {
            currentFrame = this.backFrame;
            
            // The flip sense is the reverse of the 30 to 150 band, so a positive step mirrors in
            // one band and not in the other.
            if (step < 0) {
                facing = 2;
            } else {
                facing = 0;
            }
        } else {             
            currentFrame = this.forwardFrame;
            facing = 0;
        }
    }
}
