/**
 * A screen that Navigator shows: it is entered, ticked and painted 20 times a second, and left.
 */
public abstract class BaseScreen {

    // State the screen was entered in; Navigator sets it before onEnter.
    public int state;

    // Frames since the state was entered; Navigator counts one after each tick.
    public int frames;

    /**
     * Runs after state and frames are set.
     */
    public abstract void onEnter();

    public abstract void onLeave();

    /**
     * onTick and onPaint run on the tick thread under the canvas lock, tick first.
     */
    public abstract void onTick();

    public abstract void onPaint();
}
