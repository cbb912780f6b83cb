/*
 * Thin static helpers over the one Graphics that Navigator installs, so each call assumes it is
 * already set. Shapes take their colour as an argument and set it first. saveClip and restoreClip
 * let a caller narrow the clip with clipRect and then put the old clip back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing on the canvas, every call anchored TOP|LEFT.
 */
public final class Draw {

    // The canvas graphics, set by Navigator.
    static Graphics graphics;
    /**
     * A single saved clip, not a stack: a second saveClip before restoreClip overwrites the first.
     */
    private static int clipX, clipY, clipW, clipH;

    public static void drawImage(Image image, int x, int y) {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Destination x and y come first here, and the call moves them after the source rectangle and
     * transform, where Graphics.drawRegion expects them.
     */
    public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
        graphics.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * setColor stays on the shared Graphics, so a later raw call on it draws in the last colour
     * used here.
     */
    public static void fillRect(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.drawRect(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2, int rgb) {
        graphics.setColor(rgb);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static int imageWidth(Image image) {
        return image.getWidth();
    }

    public static int imageHeight(Image image) {
        return image.getHeight();
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    // Narrows the clip to its intersection with the rectangle.
    public static void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public static void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
    }

    public static void restoreClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
}
