import javax.microedition.lcdui.Canvas;

/**
 * The key of this frame, as a game code: digits 0 to 9 give 1 to 10, * and # give 11 and 12, the
 * UP, DOWN, LEFT, RIGHT and FIRE actions of other keys 13 to 17, the right soft key 22 and the
 * left soft key 23.
 */
public final class Input {

    /**
     * Holds one code: a later press before the clear overwrites an earlier one.
     */
    private static int key;

    // The code of the key pressed since the last clear, 0 for none.
    public static int pollKey() {
        return key;
    }

    public static void clear() {
        key = 0;
    }

    /**
     * Key codes are tested before game actions, so a digit that also maps to an action keeps its
     * digit code. KEY_NUM0 gives 1 and KEY_NUM9 gives 10.
     */
    static void keyPressed(int keyCode, int action) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            key = keyCode - Canvas.KEY_NUM0 + 1;
        } else if (keyCode == Canvas.KEY_STAR) {
            key = 11;
        } else if (keyCode == Canvas.KEY_POUND) {
            key = 12;
        } else if (keyCode == -7) {
            key = 22;
        } else if (keyCode == -6) {
            key = 23;
        } else {
            // Any other key with no listed action leaves the previous code in place.
            switch (action) {
                case Canvas.UP: key = 13; break;
                case Canvas.DOWN: key = 14; break;
                case Canvas.LEFT: key = 15; break;
                case Canvas.RIGHT: key = 16; break;
                case Canvas.FIRE: key = 17; break;
            }
        }
    }
}
