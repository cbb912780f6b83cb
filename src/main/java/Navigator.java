import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas: switches between the screens and runs the current one, 20 ticks a
 * second.
 */
public final class Navigator extends GameCanvas implements Runnable {

    // The screen being run; null once the game is left.
    public static BaseScreen current;
    // The menu screen, kept across its states.
    private static GameScreen menu;

    public Navigator() {
        // false keeps key events coming to keyPressed.
        super(false);
        setFullScreenMode(true);
        menu = new GameScreen();
        // GameCanvas graphics draw into its off-screen buffer, which flushGraphics shows.
        Draw.graphics = getGraphics();
    }

    /**
     * 0 to 15 open the menu screen in that state, 64 a new puzzle (its id in slot 1), 128 leaves
     * the game.
     */
    public static void goTo(int n) {
        // The screen being left is always told first, and this includes a quit.
        if (current != null) {
            current.onLeave();
        }
        if (n == 128) {
            App.quit();
            return;
        }
        if (n == 64) {
            // Each puzzle gets a fresh screen, while the menu keeps its fields across states.
            current = new PuzzleScreen();
        } else {
            current = menu;
        }
        current.state = n;
        current.frames = 0;
        current.onEnter();
    }

    public void run() {
        while (true) {
            // The deadline is taken before the tick, so the 50 ms includes the tick and paint
            // work.
            long next = System.currentTimeMillis() + 50;
            synchronized (this) {
                if (current != null) {
                    current.onTick();
                }
                // The game was left, in the tick or by the host: nothing more is drawn.
                if (current == null) {
                    return;
                }
                current.frames++;
                current.onPaint();
            }
            // Flushing outside the lock means key presses are not held up by the screen copy.
            flushGraphics();
            long wait = next - System.currentTimeMillis();
            // A frame that ran past 50 ms does not sleep, and the next tick starts at once.
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws on a key code the device does not know; action then stays 0.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        synchronized (this) {
            Input.keyPressed(keyCode, action);
        }
    }
}
