/*
 * One frame cut from a sprite sheet image. It holds the source region, the draw offset from an
 * anchor point, and a hit box given relative to that offset. Flip values are MIDP transforms: bit
 * 2 mirrors horizontally (TRANS_MIRROR) and bit 1 flips vertically (TRANS_MIRROR_ROT180). paint,
 * the hit-box getters and the hit tests all mirror offsets around the anchor with the same rule.
 * paintClipped shrinks the region only for the length of one paint call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame {
    private Image image;
    
    public short offsetX;
    public short offsetY;
    public short regionWidth;
    public short regionHeight;
    public short hitX;
    public short hitY;
    public short hitWidth;
    public short hitHeight;
    public short regionX;
    public short regionY;
    
    public SpriteFrame(Image image) {
        this.image = image;
    }
    
    /**
     * Reads ten values in this order: offset x, offset y, region x, region y, region width, region
     * height, hit x, hit y, hit width, hit height.
     */
    public final void setFromArray(short[] sp) {
        offsetX = sp[0];
        offsetY = sp[1];
        regionX = sp[2];
        regionY = sp[3];
        regionWidth = sp[4];
        regionHeight = sp[5];
        hitX = sp[6];
        hitY = sp[7];
        hitWidth = sp[8];
        hitHeight = sp[9];
    }
    
    public void paint(javax.microedition.lcdui.Graphics g, int xc, int yc, int flip) {
        // Mirroring keeps the image symmetric about the anchor. With anchor 100, offsetX -4 and
        // width 16, the unflipped frame starts at 96; flipped it starts at 100 - 12 = 88, ending
        // at 104.
        int offsetX = xc + ((flip & 2) != 0 ? -(this.offsetX + this.regionWidth)   : this.offsetX); 
        int offsetY = yc + ((flip & 1) != 0 ? -(this.offsetY + this.regionHeight) : this.offsetY);
        
        final int w = regionWidth;
        final int h = regionHeight;
        final int x = this.regionX;
        final int y = this.regionY;
        
        // A region with no width or height, including one clipped away entirely, draws nothing.
        if (w > 0 && h > 0) {
            g.drawRegion(image, x, y, w, h, flip, offsetX, offsetY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }           
    }    
    
    public void paintClipped(javax.microedition.lcdui.Graphics g, int xc, int yc, int flip, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        // The fields are shifted only for this call and restored after paint, so the stored frame
        // is unchanged on return.
        regionX += clipLeft;
        regionY += clipTop;
        this.regionWidth -= clipLeft + clipRight;
        this.regionHeight -= clipTop + clipBottom;
        // When mirrored, the source's left columns land on the screen's right. For example, offset
        // 0, width 16, clipLeft 4 and xc 100 move xc to 96, and paint draws 84 to 96, dropping 96
        // to 100.
        if ((flip & 2) == 0) {
            xc += clipLeft;
        } else {
            xc -= clipLeft;
        }
        if ((flip & 1) == 0) {
            yc += clipTop;
        } else {
            yc -= clipTop;
        }                
        paint(g, xc, yc, flip);
        this.regionX -= clipLeft;
        this.regionY -= clipTop;
        this.regionWidth += clipLeft + clipRight;        
        this.regionHeight += clipTop + clipBottom;
    }
    
    public int getRenderX(int flip) {
        if ((flip & 2) == 0) {
            return offsetX;
        }
        return -(offsetX + regionWidth);        
    }
    
    public final int getHitX(int flip) {
        int x;
        if ((flip & 2) == 0) {
            x = offsetX + hitX;
        } else {
            // For example, offsetX -4, hitX 2 and hitWidth 8 span -2 to 6 unflipped and -6 to 2
            // mirrored.
            x = -(offsetX + hitX + hitWidth);
        }
        return x;
    }    
    public final int getHitY(int flip) {
        int y;
        if ((flip & 1) == 0) {
            y = offsetY + hitY;
        } else {
            y = -(offsetY + hitY + hitHeight);
        }
        return y;
    }
    
    private static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // A box with no positive size never intersects.
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) {
            return false;
        }
        // Coordinates of the ends of our rectangles.
        int xend1 = x1 + w1;
        int yend1 = y1 + h1;
        // Because the widths are positive, an end below its start only occurs when the addition
        // wrapped past Integer.MAX_VALUE; such an end is treated as reaching past the other box.
        int xend2 = x2 + w2;
        int yend2 = y2 + h2;
        // Each rectangle's far edge must lie past the other's near edge.
        boolean intersects = (xend2 < x2 || xend2 > x1) && (yend2 < y2 || yend2 > y1)
                && (xend1 < x1 || xend1 > x2) && (yend1 < y1 || yend1 > y2);
        
        // The comparisons are strict, so boxes that only touch do not count: x1 = 0 with w1 = 10
        // against x2 = 10 gives false.
        return intersects;
    }
    
    public boolean hitTest(int x, int y, int flip, int cX, int cY, int cWidth, int cHeight) {
        return intersects(x + getHitX(flip), y + getHitY(flip), hitWidth, hitHeight, cX, cY, cWidth, cHeight);
    }    
    
    /**
     * The other frame's hit box is placed with its own anchor and flip, then tested against this
     * frame's box.
     */
    public boolean hitTestFrame(int x, int y, int flip, SpriteFrame fr2, int x2, int y2, int flip2) {
        return hitTest(x, y, flip, x2 + fr2.getHitX(flip2), y2 + fr2.getHitY(flip2), fr2.hitWidth, fr2.hitHeight);
    }            
}
