package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScreenUtil {
    public static int screenWidth;
    public static int screenHeight;
    public static int unitWidth;
    public static int unitHeight;
    public static int scaleX;
    public static int scaleY;
    public static final Random random = new Random(System.currentTimeMillis());
    
    public static final int MARGIN = FixedMath.intToFixed(44);

    /**
     * Updates cached screen dimensions and derived scale values based on a
     * reference resolution of 176x208 pixels.
     * 
     * @param canvas - the canvas containing screen dimensions
     */
    public static void updateScreenSize(GameView canvas) {
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        unitWidth = FixedMath.intToFixed(screenWidth);
        unitHeight = FixedMath.intToFixed(screenHeight);
        scaleX = FixedMath.fixedRatioScaled(screenWidth, 176, 1);
        scaleY = FixedMath.fixedRatioScaled(screenHeight, 208, 1);
    }

    /**
     * Converts an integer value to screen X coordinate using current scale
     * factor.
     * 
     * @param x - the integer value to convert
     * @return the scaled X screen coordinate
     */
    public static int toScaledX(int x) {
        return FixedMath.fixedMultiply(scaleX, FixedMath.intToFixed(x));
    }

    /**
     * Converts an integer value to screen Y coordinate using current scale
     * factor.
     * 
     * @param y - the integer value to convert
     * @return the scaled Y screen coordinate
     */
    public static int toScaledY(int y) {
        return FixedMath.fixedMultiply(scaleY, FixedMath.intToFixed(y));
    }

    /**
     * Calculates the number of tiles needed to span the screen width based on
     * the specified tile size.
     * 
     * @param tileSize - the size of a single tile in pixels
     * @return number of tiles needed to span the screen width
     */
    public static int tilesAcross(int tileSize) {
        int count = screenWidth / tileSize;
        if (screenWidth % tileSize != 0) {
            count++;
        }
        return count;
    }

    /**
     * Calculates the number of tiles needed to span the screen height based on
     * the specified tile size.
     * 
     * @param tileSize - the size of a single tile in pixels
     * @return number of tiles needed to span the screen height
     */
    public static int tilesDown(int tileSize) {
        int count = screenHeight / tileSize;
        if (screenHeight % tileSize != 0) {
            count++;
        }
        return count;
    }

    /**
     * Draws a label text at the specified position with the small system
     * font, then passes it to the canvas text renderer.
     * 
     * @param graphics - the graphics context to draw with
     * @param canvas - the canvas that renders the text
     * @param text - the text to draw
     * @param x - the x coordinate
     * @param y - the y coordinate
     * @param anchor - the text anchor point using Graphics anchor constants
     */
    public static void drawLabel(
            Graphics graphics,
            GameView canvas,
            String text,
            int x,
            int y,
            int anchor) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        graphics.setColor(0xEE0000);
        graphics.drawString(text, x, y - 2, anchor);
        canvas.drawText(graphics, text, x, y - 2, anchor);
    }

    /**
     * Draws positioned text through the canvas text renderer with a vertical
     * offset shifted up by 2 pixels.
     * 
     * @param graphics - the graphics context to draw with
     * @param canvas - the canvas that renders the text
     * @param text - the text to draw
     * @param start - the index of the first character to draw
     * @param length - the number of characters to draw
     * @param x - the x coordinate
     * @param y - the y coordinate
     * @param anchor - the text anchor point
     */
    public static void drawOffsetLabel(
            Graphics graphics,
            GameView canvas,
            String text,
            int start,
            int length,
            int x,
            int y,
            int anchor) {
        canvas.drawTextRange(graphics, text, start, length, x, y - 2, anchor);
    }
}
