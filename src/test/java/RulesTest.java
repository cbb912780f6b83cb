/*
 * Checks two rules by reaching into private state through Phone and reflection: how tall
 * PicrossGame draws a wrapped glyph text, and which clue runs a PuzzleScreen derives from its
 * solution grid. Each test writes fields, calls the code, then reads the results back, and Phone
 * is stopped after every test.
 */
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The rules that the jobs rest on: how glyph texts wrap, and the clue runs of a puzzle.
 */
public class RulesTest {

    /**
     * The tests use SPACE and BREAK as the byte codes for a soft break and a hard break.
     */
    private static final int A = 0, B = 1, C = 2, D = 3, SPACE = 0xFE, BREAK = 0xFF;

    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void textWrapsAtSoftBreaksThatNoLongerFitAndAtEveryHardBreak() throws Exception {
        Phone.start(null);
        Phone.stop();
        // Every row measures 19, so 19, 38, 57 and 76 mean one to four rows.
        assertEquals(19, height(100, A, B, SPACE, C, D));
        assertEquals(38, height(40, A, B, SPACE, C, D));
        assertEquals(76, height(30, A, A, SPACE, B, B, SPACE, C, C, SPACE, D));
        assertEquals(38, height(100, A, BREAK, B));
        assertEquals(38, height(100, A, SPACE, B, BREAK, C));
        // Two hard breaks in a row give three rows, so the empty middle row still counts.
        assertEquals(57, height(100, A, BREAK, BREAK, B));
    }

    // Draws the glyphs as one text in rows of the given width; gives the height it measured.
    private static int height(int width, int... glyphs) {
        byte[] data = new byte[glyphs.length];
        for (int i = 0; i < glyphs.length; i++) {
            // The cast keeps the low byte, so 0xFE is stored as -2.
            data[i] = (byte) glyphs[i];
        }
        Phone.set(PicrossGame.class, "textData", data);
        Phone.set(PicrossGame.class, "textIndex", new int[] { 0, data.length });
        PicrossGame.drawTextWrapped(0, 0, width, 0, 0, 1, 0);
        // The height comes back through a static field that drawing sets, not as a return value.
        return PicrossGame.textHeight;
    }

    @Test
    public void cluesAreTheRunsOfEachRowAndColumn() throws Exception {
        Phone.toMenu(false, null);
        PuzzleScreen puzzle = Phone.openPuzzle(0);
        Phone.stop();
        // Row 0 is all zeros, so its expected run list is empty. Column 1 reads 0,1,0,1,1, which
        // gives runs 1 and 2.
        Phone.set(puzzle, "solution", new byte[][] {
            { 0, 0, 0, 0, 0 },
            { 1, 1, 0, 1, 1 },
            { 1, 0, 1, 0, 1 },
            { 1, 1, 1, 1, 1 },
            { 0, 1, 1, 0, 0 } });
        for (String compute : new String[] { "computeRowRuns", "computeColumnRuns" }) {
            Method method = PuzzleScreen.class.getDeclaredMethod(compute);
            method.setAccessible(true);
            method.invoke(puzzle);
        }
        assertRuns(puzzle, "row", new int[][] { {}, { 2, 2 }, { 1, 1, 1 }, { 5 }, { 2 } });
        assertRuns(puzzle, "column", new int[][] { { 3 }, { 1, 2 }, { 3 }, { 1, 1 }, { 3 } });
    }

    private static void assertRuns(PuzzleScreen puzzle, String line, int[][] expected) {
        byte[] counts = (byte[]) Phone.get(puzzle, line + "RunCounts");
        byte[][] runs = (byte[][]) Phone.get(puzzle, line + "Runs");
        for (int i = 0; i < expected.length; i++) {
            // Only the first counts[i] entries are compared, since a runs row may hold more slots.
            int[] actual = new int[counts[i]];
            for (int j = 0; j < actual.length; j++) {
                actual[j] = runs[i][j];
            }
            assertArrayEquals(line + " " + i + ": " + Arrays.toString(actual), expected[i], actual);
        }
    }
}
