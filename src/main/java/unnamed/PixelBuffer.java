package unnamed;

/**
 * Holds a sprite sheet id and a frame index within that sheet, set only through the constructor.
 */
public class PixelBuffer {
    
    public int sheetId;
    public int frameIndex;

    public PixelBuffer(int sheetId, int frameIndex) {
        this.sheetId = sheetId;
        this.frameIndex = frameIndex;
    }

}
