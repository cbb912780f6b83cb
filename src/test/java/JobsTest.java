/*
 * Plays the game end to end through Phone, which drives MicroEmulator with Input codes: 23 is the
 * left soft key, 22 the right one, 13 to 17 the directions and fire, 6 and 9 the 5 and 8 keys, 11
 * and 12 star and pound. Each test reaches a screen by keys, checks the menu or puzzle state, and
 * reads or sets private fields and the save through reflection. The game state is static and
 * shared, so every test begins on a fresh phone.
 */
import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each job of the game, played in MicroEmulator with Input codes.
 */
public class JobsTest {

    /**
     * Ends the tick loop without writing the save, so the next test's phone starts with none.
     */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void startUpGoesFromSplashThroughLanguageSoundAndTitleToMenu() throws Exception {
        Phone.start(null);
        assertEquals(0, Phone.state());
        // No key is pressed here: the splash moves on to state 1 by itself, so the test waits.
        Phone.waitState(1);
        Phone.key(23);
        assertEquals(2, Phone.state());
        Phone.key(23);
        assertEquals(4, Phone.state());
        // The title in state 4 is left with fire, not a soft key, and leads to the main menu in
        // state 5.
        Phone.key(17);
        assertEquals(5, Phone.state());
    }

    @Test
    public void languageIsStoredAndItsTextsLoadedAtStartAndFromOptions() throws Exception {
        Phone.start(null);
        Phone.waitState(1);
        // Keeps the loaded texts so that identity, not just the setting, shows the language change
        // loaded new ones.
        Object texts = Phone.get(PicrossGame.class, "textData");
        Phone.key(9);
        Phone.key(14);
        Phone.key(13);
        Phone.key(9);
        Phone.key(23);
        assertEquals(2, PicrossGame.getSetting(1));
        assertNotSame(texts, Phone.get(PicrossGame.class, "textData"));
        Phone.key(9);
        Phone.key(23);
        Phone.key(17);
        Phone.key(9);
        Phone.key(23);
        assertEquals(9, Phone.state());
        texts = Phone.get(PicrossGame.class, "textData");
        // In options, a right move on the language line changes setting 1 from 2 to 3 and reloads
        // the texts at once.
        Phone.key(13);
        Phone.key(13);
        Phone.key(9);
        Phone.key(16);
        assertEquals(3, PicrossGame.getSetting(1));
        assertNotSame(texts, Phone.get(PicrossGame.class, "textData"));
    }

    @Test
    public void soundAnswerIsStoredAndPauseMenuTogglesIt() throws Exception {
        Phone.toMenu(false, null);
        // toMenu with sound off answers with the 8 key, stored as setting 2 = 1, so 1 means off
        // and 0 means on.
        assertEquals(1, PicrossGame.getSetting(2));
        assertFalse((Boolean) Phone.get(MidiPlayer.class, "soundEnabled"));
        Phone.openPuzzle(0);
        // Pauses. In the pause menu the 8 key then the left soft key turns sound on, and the next
        // left soft key turns it back off, each time in both the save and the player.
        Phone.key(23);
        Phone.key(9);
        Phone.key(23);
        assertEquals(0, PicrossGame.getSetting(2));
        assertTrue((Boolean) Phone.get(MidiPlayer.class, "soundEnabled"));
        Phone.key(23);
        assertEquals(1, PicrossGame.getSetting(2));
        assertFalse((Boolean) Phone.get(MidiPlayer.class, "soundEnabled"));
    }

    @Test
    public void mainMenuMovesInTwoColumnsAndOpensEachEntry() throws Exception {
        Phone.toMenu(false, null);
        GameScreen menu = (GameScreen) Phone.screen();
        assertEquals(5, Phone.get(menu, "itemCount"));
        // Left and up from the first entry keep the cursor at 0, so moves stop at the edges.
        Phone.key(15);
        Phone.key(13);
        assertEquals(0, Phone.get(menu, "cursor"));
        // cursor, key that reaches it, state it opens
        int[][] entries = { { 0, 0, 6 }, { 1, 16, 8 }, { 3, 14, 10 }, { 2, 15, 9 }, { 4, 14, 11 } };
        // The entries form two columns, 0 and 1 above 2 and 3 above 4: right from 0 reaches 1,
        // down from 1 reaches 3, left from 3 reaches 2, and down from 2 reaches 4. Each move
        // starts where the last entry was left.
        for (int[] entry : entries) {
            if (entry[1] != 0) {
                Phone.key(entry[1]);
            }
            assertEquals(entry[0], Phone.get(menu, "cursor"));
            Phone.key(23);
            assertEquals(entry[2], Phone.state());
            // The quit question in state 11 is dismissed with the left soft key, while every other
            // entry goes back with the right one.
            Phone.key(entry[2] == 11 ? 23 : 22);
            assertEquals(5, Phone.state());
        }
        // Entry 4 has nothing to its right or below, so both moves leave the cursor on it.
        Phone.key(16);
        Phone.key(14);
        assertEquals(4, Phone.get(menu, "cursor"));
        // Code 3 is the 2 key, which jumps the cursor straight to entry 2.
        Phone.key(3);
        assertEquals(2, Phone.get(menu, "cursor"));
    }

    @Test
    public void laterLevelOpensOnlyWhenLevelBeforeIsSolved() throws Exception {
        Phone.toMenu(false, null);
        Phone.key(23);
        Phone.key(23);
        assertEquals(13, Phone.state());
        assertEquals(0, PicrossGame.getSlot(0));
        // With nothing solved, right to the second level and select stays in level select, state
        // 6.
        Phone.key(22);
        Phone.key(16);
        Phone.key(23);
        assertEquals(6, Phone.state());
        // Marking puzzles 0 to 14 solved opens the second level, whose select screen stores 5 in
        // slot 0.
        Phone.solved(0, 15);
        Phone.key(23);
        assertEquals(13, Phone.state());
        assertEquals(5, PicrossGame.getSlot(0));
    }

    @Test
    public void puzzleSelectStopsAtFirstUnsolvedAndOpensTheChosenPuzzle() throws Exception {
        Phone.toMenu(false, null);
        // With puzzles 0 to 2 solved, select starts its cursor on 3, the first unsolved one.
        Phone.solved(0, 3);
        Phone.key(23);
        Phone.key(23);
        GameScreen select = (GameScreen) Phone.screen();
        assertEquals(3, Phone.get(select, "puzzleIndex"));
        // Right and down would pass the first unsolved puzzle, so the cursor stays on 3.
        Phone.key(16);
        Phone.key(14);
        assertEquals(3, Phone.get(select, "puzzleIndex"));
        Phone.key(15);
        Phone.key(13);
        assertEquals(2, Phone.get(select, "puzzleIndex"));
        Phone.key(23);
        assertEquals(0, Phone.waitPuzzle(0).state);
        // The chosen id goes into slot 1 before the puzzle opens, as Navigator.goTo(64) expects.
        assertEquals(2, PicrossGame.getSlot(1));
    }

    @Test
    public void solvingStoresTimeAndScoreAndKeepsTheBest() throws Exception {
        Phone.toMenu(false, null);
        PuzzleScreen puzzle = Phone.openPuzzle(0);
        // Only cells that are 1 in the solution are filled with the 5 key, so there is no mistake
        // and the last fill solves the puzzle into state 10.
        byte[][] solution = (byte[][]) Phone.get(puzzle, "solution");
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                if (solution[row][col] == 1) {
                    Phone.press(puzzle, row, col, 6);
                }
            }
        }
        assertEquals(10, puzzle.state);
        int elapsed = (Integer) Phone.get(puzzle, "elapsedSeconds");
        assertTrue(elapsed > 0);
        assertEquals(elapsed, PicrossGame.getBestTime(0));
        // The score is 1800 minus the seconds plus 250, so a 40-second solve stores 2010.
        assertEquals(1800 - elapsed + 250, PicrossGame.getScore(0));
        // Waits for the results to reach phase 1 before the two soft key presses that lead back to
        // select.
        Phone.waitFor(() -> (Integer) Phone.get(puzzle, "phase") == 1);
        Phone.key(23);
        Phone.key(23);
        assertEquals(13, Phone.state());
        assertEquals(1, PicrossGame.countSolved(0));
        // a slower solve of the same puzzle keeps the best time
        Phone.key(15);
        // After the solve the select cursor stands past puzzle 0, so left goes back to it.
        Phone.key(23);
        PuzzleScreen again = Phone.waitPuzzle(0);
        int[] last = Phone.fillAllButOne(again);
        // Setting the clock 100 seconds later before the last fill makes this solve slower, and
        // neither the best time nor the score changes.
        Phone.set(again, "elapsedSeconds", elapsed + 100);
        Phone.press(again, last[0], last[1], 6);
        assertEquals(10, again.state);
        assertEquals(elapsed, PicrossGame.getBestTime(0));
        assertEquals(1800 - elapsed + 250, PicrossGame.getScore(0));
    }

    @Test
    public void mistakesCostGrowingTimeAndTimeRunsOut() throws Exception {
        Phone.toMenu(true, null);
        PuzzleScreen puzzle = Phone.openPuzzle(0);
        byte[][] solution = (byte[][]) Phone.get(puzzle, "solution");
        byte[][] grid = (byte[][]) Phone.get(puzzle, "playerGrid");
        // Each mistake costs twice the one before, 120 then 240 then 480 seconds, with one second
        // of slack for a tick in between.
        int[] penalties = { 120, 240, 480 };
        int wrong = 0;
        for (int cell = 0; wrong < 3; cell++) {
            if (solution[cell / 5][cell % 5] == 0) {
                int before = (Integer) Phone.get(puzzle, "elapsedSeconds");
                Phone.press(puzzle, cell / 5, cell % 5, 6);
                // A wrong fill plays track 6 and marks the cell 2 instead of filling it.
                assertEquals(6, MidiPlayer.currentTrack);
                assertEquals(penalties[wrong++], (Integer) Phone.get(puzzle, "elapsedSeconds") - before, 1);
                assertEquals(2, grid[cell / 5][cell % 5]);
            }
        }
        int filled = 0;
        while (solution[filled / 5][filled % 5] == 0) {
            filled++;
        }
        // Star marks the cell 2 and pound clears it. The 5 key on a marked cell only clears the
        // mark, and a second press fills it.
        Phone.press(puzzle, filled / 5, filled % 5, 11);
        assertEquals(2, grid[filled / 5][filled % 5]);
        Phone.press(puzzle, filled / 5, filled % 5, 12);
        assertEquals(0, grid[filled / 5][filled % 5]);
        Phone.press(puzzle, filled / 5, filled % 5, 11);
        Phone.press(puzzle, filled / 5, filled % 5, 6);
        assertEquals(0, grid[filled / 5][filled % 5]);
        Phone.press(puzzle, filled / 5, filled % 5, 6);
        assertEquals(1, grid[filled / 5][filled % 5]);
        // A correct fill goes back to track 5.
        assertEquals(5, MidiPlayer.currentTrack);
        // At 1739 seconds, close to the 1800 limit, the puzzle passes through state 5 with track 7
        // and returns to play in state 0.
        Phone.set(puzzle, "elapsedSeconds", 1739);
        Phone.waitPuzzle(5);
        assertEquals(7, MidiPlayer.currentTrack);
        Phone.waitPuzzle(0);
        // At 1799 the next second reaches 1800: time is up in state 11 with track 4, and the game
        // then returns to select, state 13.
        Phone.set(puzzle, "elapsedSeconds", 1799);
        Phone.waitPuzzle(11);
        assertEquals(4, MidiPlayer.currentTrack);
        Phone.waitState(13);
    }

    @Test
    public void penaltyEndingOnTimeUpEndsThePuzzle() throws Exception {
        Phone.toMenu(false, null);
        PuzzleScreen puzzle = Phone.openPuzzle(0);
        byte[][] solution = (byte[][]) Phone.get(puzzle, "solution");
        int empty = 0;
        while (solution[empty / 5][empty % 5] == 1) {
            empty++;
        }
        Phone.move(puzzle, empty / 5, empty % 5);
        // Both fields change under the canvas lock so that no tick falls between them. 1680 plus
        // the first 120-second penalty lands exactly on 1800.
        synchronized (Phone.canvas) {
            Phone.set(puzzle, "elapsedSeconds", 1680);
            Phone.set(puzzle, "tickCounter", 0);
        }
        Phone.key(6);
        Phone.waitFor(() -> puzzle.state != 4);
        // The clock stands at exactly 1800, and the puzzle ends in state 11, time up, instead of
        // returning to play.
        assertEquals(1800, Phone.get(puzzle, "elapsedSeconds"));
        assertEquals(11, puzzle.state);
    }

    @Test
    public void pauseMenuResumesShowsHelpAndQuitsToMenu() throws Exception {
        Phone.toMenu(false, null);
        PuzzleScreen puzzle = Phone.openPuzzle(0);
        // The left soft key pauses, and a right move while paused does not reach the grid cursor.
        Phone.key(23);
        assertTrue(PuzzleScreen.paused);
        Phone.key(16);
        assertEquals(0, Phone.get(puzzle, "cursorX"));
        Phone.key(23);
        assertFalse(PuzzleScreen.paused);
        // Two downs from resume select help. The right soft key closes help back into the pause
        // menu, and one more down then select quits to the main menu.
        Phone.key(23);
        Phone.key(14);
        Phone.key(14);
        Phone.key(23);
        assertTrue(PuzzleScreen.helpOpen);
        Phone.key(22);
        assertFalse(PuzzleScreen.helpOpen);
        assertTrue(PuzzleScreen.paused);
        Phone.key(14);
        Phone.key(23);
        assertEquals(5, Phone.state());
    }

    @Test
    public void firstPuzzleShowsInstructionsBeforeTheTimerStarts() throws Exception {
        Phone.toMenu(false, null);
        Phone.key(23);
        Phone.key(23);
        Phone.key(23);
        // With nothing solved, the first puzzle opens in state 8 with its instructions. The tick
        // counter stays 0 while they show, so the clock starts only once the left soft key leaves
        // them.
        PuzzleScreen puzzle = Phone.waitPuzzle(8);
        Phone.waitFor(() -> puzzle.frames > 25);
        assertEquals(0, Phone.get(puzzle, "tickCounter"));
        Phone.key(23);
        assertEquals(0, puzzle.state);
        Phone.waitFor(() -> (Integer) Phone.get(puzzle, "elapsedSeconds") == 1);
    }

    @Test
    public void solvingLastPuzzleOfSetShowsItsPopupAndLastSetTheEnding() throws Exception {
        Phone.toMenu(false, null);
        // Puzzles 0 to 13 are solved, so 14 is the last open one of the set.
        Phone.solved(0, 14);
        // a solved puzzle played again does not complete the set
        Phone.key(23);
        Phone.key(23);
        Phone.key(15);
        Phone.key(23);
        // Replaying solved puzzle 0 ends back in select, state 13, with no set popup.
        PuzzleScreen replay = Phone.waitPuzzle(0);
        solveAndLeaveResults(replay);
        assertEquals(13, Phone.state());
        Phone.key(22);
        Phone.key(22);
        // Opening the level now gives puzzle 14. Solving it shows the set popup, state 6, on
        // choice 0, which leads to level select.
        PuzzleScreen puzzle = Phone.openPuzzle(0);
        assertEquals(14, PicrossGame.getSlot(1));
        solveAndLeaveResults(puzzle);
        assertEquals(6, puzzle.state);
        assertEquals(0, puzzle.selected);
        Phone.key(23);
        assertEquals(6, Phone.state());
        Phone.key(22);
        // With 15 to 29 and 45 to 58 solved, level 5 opens on puzzle 59. Solving it shows the
        // ending, state 7, which returns to the main menu.
        Phone.solved(15, 15);
        Phone.solved(45, 14);
        PuzzleScreen lastPuzzle = Phone.openPuzzle(5);
        assertEquals(59, PicrossGame.getSlot(1));
        solveAndLeaveResults(lastPuzzle);
        assertEquals(7, lastPuzzle.state);
        Phone.key(23);
        assertEquals(5, Phone.state());
    }

    // Solves the puzzle in 50 seconds (a solve under one second would be stored as unsolved) and
    // leaves its results with two presses of key 23.
    private static void solveAndLeaveResults(PuzzleScreen puzzle) {
        int[] last = Phone.fillAllButOne(puzzle);
        Phone.set(puzzle, "elapsedSeconds", 50);
        Phone.press(puzzle, last[0], last[1], 6);
        Phone.waitFor(() -> (Integer) Phone.get(puzzle, "phase") == 1);
        Phone.key(23);
        Phone.key(23);
    }

    @Test
    public void textPagesPageAndScrollWithinTheirBounds() throws Exception {
        Phone.toMenu(false, null);
        // scores, then help: pages 0 to 5 and scrolling within the text
        for (int[] entry : new int[][] { { 16, 8 }, { 14, 10 } }) {
            // Right then select opens scores (state 8), and down then select from there opens help
            // (state 10).
            Phone.key(entry[0]);
            Phone.key(23);
            assertEquals(entry[1], Phone.state());
            // Left on the first page stays at 0 and six rights stop at page 5, so pages run from 0
            // to 5.
            Phone.key(15);
            assertEquals(0, Phone.get(GameScreen.class, "page"));
            for (int i = 0; i < 6; i++) {
                Phone.key(16);
            }
            assertEquals(5, Phone.get(GameScreen.class, "page"));
            if (entry[1] == 10) {
                Phone.key(15);
                Phone.key(15);
            }
            // Waits until the page reports a positive scroll limit, so that scroll has room to
            // move.
            Phone.waitFor(() -> (Integer) Phone.get(GameScreen.class, "maxScrollY") > 0);
            scroll(GameScreen.class, "scrollY", "maxScrollY");
            Phone.key(22);
            assertEquals(5, Phone.state());
        }
        // the options' two text pages
        Phone.key(15);
        Phone.key(23);
        // Inside options, two ups reach the top line and two downs move down from there. Each text
        // page is then one more down away, states 14 and 15.
        Phone.key(13);
        Phone.key(13);
        Phone.key(14);
        Phone.key(14);
        for (int page = 14; page <= 15; page++) {
            Phone.key(14);
            Phone.key(23);
            assertEquals(page, Phone.state());
            Phone.waitFor(() -> PuzzleScreen.scrollMax > 0);
            scroll(PuzzleScreen.class, "scrollOffset", "scrollMax");
            Phone.key(22);
            assertEquals(9, Phone.state());
        }
    }

    // Scrolls down to the end and back up to the top, 19 pixels a key.
    private static void scroll(Class<?> owner, String offset, String max) {
        // Up at the top stays at 0, and one down moves 19 pixels.
        Phone.key(13);
        assertEquals(0, Phone.get(owner, offset));
        Phone.key(14);
        assertEquals(19, Phone.get(owner, offset));
        int end = (Integer) Phone.get(owner, max);
        // end / 19 + 1 presses always overshoot and the offset stops at the limit. For an end of
        // 50, three presses from 19 would give 76 but leave 50, and three ups from 50 stop at 0.
        for (int i = 0; i <= end / 19; i++) {
            Phone.key(14);
        }
        assertEquals(end, Phone.get(owner, offset));
        for (int i = 0; i <= end / 19; i++) {
            Phone.key(13);
        }
        assertEquals(0, Phone.get(owner, offset));
    }

    @Test
    public void optionsChangeEachSettingAndOfferOnlyUnlockedThemes() throws Exception {
        Phone.toMenu(true, null);
        // With sound on, down then select opens options, state 9. Right turns sound off, and left
        // turns it on again and starts track 5.
        Phone.key(14);
        Phone.key(23);
        assertEquals(9, Phone.state());
        Phone.key(16);
        assertEquals(1, PicrossGame.getSetting(2));
        assertFalse((Boolean) Phone.get(MidiPlayer.class, "soundEnabled"));
        Phone.key(15);
        assertEquals(0, PicrossGame.getSetting(2));
        assertEquals(5, MidiPlayer.currentTrack);
        // Down then right sets the language to 1. Down then right on the theme line leaves setting
        // 3 at 0 while no theme is unlocked.
        Phone.key(14);
        Phone.key(16);
        assertEquals(1, PicrossGame.getSetting(1));
        Phone.key(14);
        Phone.key(16);
        assertEquals(0, PicrossGame.getSetting(3));
        Phone.key(22);
        // Solving puzzles 0 to 14 unlocks a theme, so after reopening options two rights store
        // theme 1.
        Phone.solved(0, 15);
        Phone.key(23);
        Phone.key(16);
        Phone.key(16);
        assertEquals(1, PicrossGame.getSetting(3));
        Phone.key(14);
        Phone.key(23);
        assertEquals(14, Phone.state());
        Phone.key(22);
        Phone.key(14);
        Phone.key(23);
        assertEquals(15, Phone.state());
        Phone.key(22);
        Phone.key(13);
        Phone.key(13);
        Phone.key(23);
        assertEquals(5, Phone.state());
    }

    @Test
    public void linkEntryFollowsTheWapLinkAttribute() throws Exception {
        Phone.toMenu(false, null);
        // With no JAD the menu has five entries, and Picross.jad adds a sixth. Two downs and
        // select open it as state 7, whose right soft key goes back.
        assertEquals(5, Phone.get(Phone.screen(), "itemCount"));
        Phone.toMenu(false, "Picross.jad");
        assertEquals(6, Phone.get(Phone.screen(), "itemCount"));
        Phone.key(14);
        Phone.key(14);
        Phone.key(23);
        assertEquals(7, Phone.state());
        Phone.key(22);
        assertEquals(5, Phone.state());
        // Two left soft presses follow the link: the URL reaches the platform and the game ends,
        // leaving current null.
        Phone.key(23);
        Phone.key(23);
        assertEquals("http://localhost/", Phone.platformRequest);
        assertNull(Navigator.current);
        // With WAP-LINK set to NO, state 7 still opens, but the right soft key does nothing, the
        // left one only returns to the menu, and no URL is requested.
        File jad = File.createTempFile("nolink", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Picross, , App\nWAP-LINK: NO\n");
        }
        Phone.toMenu(false, jad.getPath());
        Phone.key(14);
        Phone.key(14);
        Phone.key(23);
        assertEquals(7, Phone.state());
        Phone.key(22);
        assertEquals(7, Phone.state());
        Phone.key(23);
        assertEquals(5, Phone.state());
        assertNull(Phone.platformRequest);
    }

    @Test
    public void quitAsksFirstAndWritesTheSaveThatTheNextStartReads() throws Exception {
        Phone.toMenu(false, null);
        // Two downs and select open the quit question, state 11, and the left soft key there
        // returns to the menu.
        Phone.key(14);
        Phone.key(14);
        Phone.key(23);
        assertEquals(11, Phone.state());
        Phone.key(23);
        assertEquals(5, Phone.state());
        Phone.solved(0, 2);
        // Select then up and the left soft key confirm the quit, which writes the save through
        // destroyApp.
        Phone.key(23);
        Phone.key(13);
        Phone.key(23);
        assertNull(Navigator.current);
        // The same phone starts again with its save: the stored language lets the start skip state
        // 1 for state 2, and both solved puzzles are read back.
        Phone.restart();
        Phone.waitFor(() -> Navigator.current.state != 0);
        assertEquals(2, Phone.state());
        assertEquals(2, PicrossGame.countSolved(0));
    }
}
