import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs App in MicroEmulator without a display and plays it with Input codes, each key waited for
 * until a tick has taken it.
 */
final class Phone {

    // MicroEmulator key codes that give each Input code
    private static final int[] KEYS = { 0, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5,
        0, 0, 0, 0, -7, -6 };
    static Navigator canvas;
    private static Common host;
    // The last URL that the game asked the platform to open
    static String platformRequest;

    // Starts the game on a new phone with an empty save; jad is null or a JAD file for its
    // attributes.
    static void start(String jad) throws Exception {
        stop();
        // Forgets the game before, so that the new phone does not end it and take its save.
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.clear();
        // The system class loader lets the test and the game share classes, so the test can read
        // the game's static fields. 240 by 320 matches the screens' layout.
        Headless.main(jad == null
                ? new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "App" }
                : new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "App",
                    "--propertiesjad", jad });
        host = (Common) MIDletBridge.getMicroEmulator();
        attach();
    }

    // Starts the game again on the same phone, which keeps its save.
    static void restart() throws Exception {
        stop();
        host.initMIDlet(true);
        attach();
    }

    private static void attach() {
        canvas = (Navigator) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        platformRequest = null;
        // Every emulator call is passed on to host; only platformRequest is recorded as well.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        platformRequest = (String) args[0];
                    }
                    return method.invoke(host, args);
                }));
    }

    // Stops the running game without writing its save, and waits for its tick loop to end.
    static void stop() throws InterruptedException {
        if (canvas == null) {
            return;
        }
        synchronized (canvas) {
            // Clearing current ends the tick loop without destroyApp, so the save is not written.
            Navigator.current = null;
        }
        // Joins every thread that is running Navigator code, which is the tick loop; a finished
        // thread has no frames and is skipped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("Navigator")) {
                    thread.join();
                }
            }
        }
    }

    // Starts on an empty save and goes through splash, language, sound (on or off) and title.
    static void toMenu(boolean sound, String jad) throws Exception {
        start(jad);
        waitState(1);
        key(23);
        if (!sound) {
            key(9);
        }
        key(23);
        key(17);
        waitState(5);
    }

    // Presses the key of an Input code and waits until a tick has taken it.
    static void key(int code) {
        canvas.keyPressed(KEYS[code]);
        // A tick clears the key once taken, and the check runs under the lock, so the tick has
        // finished when this returns.
        waitFor(() -> Input.pollKey() == 0);
        synchronized (canvas) {
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 20 seconds. The condition is tested under the canvas lock, so it never sees
        // a tick half done.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (canvas) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static BaseScreen screen() {
        return Navigator.current;
    }

    static int state() {
        return Navigator.current.state;
    }

    // Waits for the menu screen in the given state.
    static void waitState(int state) {
        waitFor(() -> Navigator.current instanceof GameScreen && Navigator.current.state == state);
    }

    // Waits for a puzzle in the given state.
    static PuzzleScreen waitPuzzle(int state) {
        waitFor(() -> Navigator.current instanceof PuzzleScreen && Navigator.current.state == state);
        return (PuzzleScreen) Navigator.current;
    }

    // Marks puzzles as solved in 100 seconds in the save.
    static void solved(int firstId, int count) {
        // Under the lock, so no tick reads the save while it is being changed.
        synchronized (canvas) {
            for (int id = firstId; id < firstId + count; id++) {
                PicrossGame.setBestTime(id, 100);
            }
        }
    }

    // From the main menu with the cursor on play: opens the first open puzzle of a level.
    static PuzzleScreen openPuzzle(int level) {
        key(23);
        waitState(6);
        for (int i = 0; i < level; i++) {
            key(16);
        }
        key(23);
        waitState(13);
        key(23);
        waitFor(() -> Navigator.current instanceof PuzzleScreen);
        // The first puzzle of a save opens on the instructions, which key 23 closes.
        if (state() == 8) {
            key(23);
        }
        return waitPuzzle(0);
    }

    // Moves the cursor to a cell, presses the key there and waits for its animation to end.
    static void press(PuzzleScreen puzzle, int row, int col, int code) {
        move(puzzle, row, col);
        key(code);
        // States 1 to 4 are waited out, as is the puzzle being left.
        waitFor(() -> puzzle.state == 0 || puzzle.state > 4 || Navigator.current != puzzle);
    }

    static void move(PuzzleScreen puzzle, int row, int col) {
        while ((Integer) get(puzzle, "cursorX") != col) {
            key((Integer) get(puzzle, "cursorX") < col ? 16 : 15);
        }
        while ((Integer) get(puzzle, "cursorY") != row) {
            key((Integer) get(puzzle, "cursorY") < row ? 14 : 13);
        }
    }

    // Fills every solution cell but the last one in the player's grid; gives that cell's row and
    // column.
    static int[] fillAllButOne(PuzzleScreen puzzle) {
        byte[][] solution = (byte[][]) get(puzzle, "solution");
        byte[][] grid = (byte[][]) get(puzzle, "playerGrid");
        int[] last = null;
        synchronized (canvas) {
            for (int row = 0; row < solution.length; row++) {
                // The grid is taken as square. Cells are walked row by row, so last is the final
                // solution cell in that order; a solution with no filled cell would fail here.
                for (int col = 0; col < solution.length; col++) {
                    if (solution[row][col] == 1) {
                        grid[row][col] = 1;
                        last = new int[] { row, col };
                    }
                }
            }
            grid[last[0]][last[1]] = 0;
        }
        return last;
    }

    // A field of an object, or a static one of a class.
    static Object get(Object owner, String name) {
        try {
            // The read takes no lock, unlike set.
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            synchronized (canvas) {
                field(owner, name).set(owner instanceof Class ? null : owner, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        // Superclasses are searched too, so the BaseScreen fields state and frames are found on
        // any screen.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }
}
