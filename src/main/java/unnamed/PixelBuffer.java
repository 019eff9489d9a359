package unnamed;

/**
 * Holds one x and y position pair, set only through the constructor.
 */
public class PixelBuffer {
    
    public int posX;
    public int posY;

    public PixelBuffer(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

}
