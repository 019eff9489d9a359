/*
 * A fixed-size sprite holding a list of Hitbox elements. attach clears enabled and passes each
 * element to track.applyEvents, in list order. drawOutline draws its bounds in yellow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Frame extends Sprite {
    /**
     * Must contain only Hitbox objects, because refreshElements casts each one; add entries
     * through addElement.
     */
    public Vector elements = new Vector();

    public Frame(int w, int h) {
        width = w;
        height = h;
    }
    
    public void attach(Sprite rSprite) {
        enabled = false;
        refreshElements();
    }
    public void refreshElements() {
        for (int i = 0; i < elements.size(); i++) {
            Hitbox hb = (Hitbox) elements.elementAt(i);
            track.applyEvents(hb);
        }        
    }
    
    public void drawOutline( Graphics g, int offset_x, int offset_y ) {
	g.setColor(0xffff00);
        // The MIDP drawRect covers width + 1 by height + 1 pixels.
        g.drawRect(offset_x, offset_y, width, height);
    }
    
    public void addElement(Hitbox hb) {
        elements.addElement(hb);
    }
}
