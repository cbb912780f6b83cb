import javax.microedition.lcdui.Image;

/**
 * Nonogram puzzle screen.
 * States:
 *   0 = idle (cursor mode)
 *   1 = fill animation (cell becomes filled)
 *   2 = cross animation (cell gets a cross)
 *   3 = erase animation (cross is removed from the cell)
 *   4 = penalty animation (filled a cell that is empty in the solution)
 *   5 = low-time warning
 *   6 = text popup chosen by {@code selected}
 *   7 = closing text popup
 *   8 = instructions popup shown before play
 *  10 = result screen after the puzzle is solved
 *  11 = time-out screen
 */
public final class PuzzleScreen extends BaseScreen {

    // =========================================================
    // GRID SIZE CONSTANTS
    // The game has 3 grid sizes (difficulty = number of rows = columns):
    //   5  = 5x5  grid  (small)
    //   10 = 10x10 grid (medium)
    //   15 = 15x15 grid (large)
    // =========================================================

    // =========================================================
    // IMAGE SPRITES
    // Array of loaded image objects, indexed by slot:
    //   [0] = clue digit strip (one tile per clue value)
    //   [1] = cell mark sheet (4 frames x 2 rows: fill, cross)
    //   [2] = cursor frame drawn over the grid
    //   [3] = penalty indicator strip (16x10 frames)
    //   [4] = background of the left clue panel
    //   [5] = background of the top clue panel
    //   [6] = marker shown on the left clue panel next to the active row
    //   [7] = marker shown on the top clue panel next to the active column
    //   [8] = image shown on the result screen
    // =========================================================
    private Image[] sprites;

    // =========================================================
    // NAVIGATION / PROGRESS
    // =========================================================

    // number of wrong fills so far; selects the time penalty
    private int wrongFills;

    // elapsed play time in seconds (the limit is 1800)
    private int elapsedSeconds;

    // sub-counter that accumulates ticks until it reaches 20, then adds 1 second
    private int tickCounter;

    // index of the current puzzle
    private int puzzleId;

    // =========================================================
    // GRID STATE
    // =========================================================

    // grid dimension currently loaded (5, 10, or 15); same for both rows and columns
    private int difficulty;

    // same as difficulty - number of columns
    private int columns;

    // same as difficulty - number of rows
    private int rows;

    // visual size of each cell in pixels (26, 15, or 10 depending on difficulty)
    private int cellSize;

    // the correct solution grid: solution[row][col] = 1 (filled) or 0 (empty)
    private byte[][] solution;

    // the player's current placements:
    //   0 = empty
    //   1 = filled
    //   2 = crossed
    private byte[][] playerGrid;

    // =========================================================
    // BOARD LAYOUT (computed in layoutBoard())
    // All coordinates are screen pixels.
    // =========================================================

    // X,Y of the board outer border rectangle
    private int boardX, boardY;

    // total pixel width and height of the board including border lines
    private int boardWidth, boardHeight;

    // X,Y of the board inner area (excludes the 1-pixel border)
    private int innerX, innerY;

    // width and height of the inner drawable area
    private int innerWidth, innerHeight;

    // width and height of one frame in the cell mark sheet
    private int markWidth, markHeight;

    // penalty seconds still to be added to the timer during the penalty animation
    private int pendingPenalty;

    // =========================================================
    // RESULT SCREEN
    // =========================================================

    // result screen phase: 0 = title over the board, 1 = score breakdown
    private int phase;

    // points for completing the current level: 250 / 500 / 1000 based on difficulty
    private int levelPoints;

    // base of the total shown on the result screen (the level points)
    private int bonusTotal;

    // remaining seconds awarded as time bonus
    private int bonusTime;

    // =========================================================
    // CURSOR
    // =========================================================

    // cursor column index on the grid (0..columns-1)
    private int cursorX;

    // cursor row index on the grid (0..rows-1)
    private int cursorY;

    // =========================================================
    // CLUES
    // A "clue" is the numeric sequence shown for a row or column.
    // clueLength = room for run lengths per row or column:
    //   5x5  : 3
    //   10x10: 5
    //   15x15: 8
    // =========================================================

    // maximum number of runs stored for one row or column
    private int clueLength;

    // how many clue numbers each row has (rowRunCounts[row])
    private byte[] rowRunCounts;

    // the actual clue values for each row: rowRuns[row][n] = length of the nth run in that row
    private byte[][] rowRuns;

    // how many clue numbers each column has
    private byte[] columnRunCounts;

    // the actual clue values for each column: columnRuns[col][n] = length of the nth run
    private byte[][] columnRuns;

    // =========================================================
    // CLUE PANEL POSITIONS (set in layoutBoard, adjusted by the screen offset)
    // =========================================================

    // X of the left clues panel
    private int leftCluesX;

    // Y of the left clues panel
    private int leftCluesY;

    // width of the left clues panel
    private int leftCluesWidth;

    // X of the top clues panel
    private int topCluesX;

    // Y of the top clues panel
    private int topCluesY;

    // height of the top clues panel
    private int topCluesHeight;

    // y-pixel offset stepped per row for the row marker
    private int clueStepY;

    // x-pixel offset stepped per column for the column marker
    private int clueStepX;

    // width of a single clue-number tile
    private int clueCellWidth;

    // height of a single clue-number tile
    private int clueCellHeight;

    // X,Y offset of the timer display
    private int timerOffsetX;
    private int timerOffsetY;

    // =========================================================
    // COLOR STATE
    // darkLine / lightLine alternate every 5 cells to mark the 5x5 groups.
    // boardColor is the white used for the grid background fill.
    // =========================================================
    private int darkLine = 0xFF000000;  // every 5th grid line (group boundary)
    private int lightLine = 0xFF101010; // lines between single cells and the inner border
    private int boardColor = 0xFFFFFFFF; // white background for the whole grid area

    // true while the pause menu is open; the game itself then takes no keys
    public static boolean paused;

    // highlighted pause menu option (0-3)
    public static int menuCursor;

    // true while the dialog opened from pause menu option 2 is shown
    public static boolean helpOpen;

    // =========================================================
    // RESULT SCREEN COUNT-UP / SCREEN OFFSET / POPUPS
    // =========================================================

    // frame counter of the score breakdown (stops at 80)
    private int bonusTick;

    // true once the time bonus count-up has finished
    private boolean bonusDone;

    // time bonus counted up so far
    private int bonusAccum;

    // remaining seconds shown on the result screen
    private int timeLeft;

    // remaining seconds still to be counted into bonusAccum
    private int secondsToCount;

    // X offset that centres the 240x320 layout on the screen
    public static int screenOffsetX;

    // Y offset that centres the 240x320 layout on the screen
    public static int screenOffsetY;

    // scroll arrow image strip of the text popups
    public static Image arrowStrip;

    // background image drawn behind banner titles
    private Image titleImage;

    // horizontal padding in pixels added to each side of the banner image
    private int bannerPadding;

    // width of one frame and height of the popup arrow strip
    public static int arrowWidth, arrowHeight;

    // true once the low-time warning has been shown
    private boolean warningShown;

    // scroll offset of the text popups
    public static int scrollOffset;

    // maximum allowed scroll offset of the text popups
    public static int scrollMax;

    // =========================================================
    // SELECTION
    // =========================================================

    // offset of the text shown in the state 6 popup
    public int selected;

    // value from PicrossGame.countSolved for the current slot, read when the puzzle is solved
    private int solvedBefore;

    // =========================================================
    // RENDERING / COLOR
    // palette[] = grid line colours selectable in the settings (6 entries)
    // =========================================================
    public int[] palette = {
        0xFFD2C29E, 0xFFDAACAC, 0xFFACA7D6, 0xFFB5B5B5,
        0xFFA6D29D, 0xFFAFC5D4
    };

    // =========================================================
    // INITIALIZATION
    // =========================================================

    /**
     * Initialize the puzzle screen.
     * Flow: load images & puzzle data -> layout board -> reset state.
     */
    public final void onEnter() {
        wrongFills = 0;
        puzzleId = PicrossGame.getSlot(1);
        loadImages();
        loadSolution();
        computeRowRuns();
        computeColumnRuns();
        loadClueImages();
        loadMarkImages();
        loadCursorImage();
        loadPanelImages();
        layoutBoard();
        // Must come after layoutBoard and the image loads: it may open the instructions popup,
        // whose state draws over the board.
        beginPuzzle();
        paused = false;
        helpOpen = false;
        // calculate screen offsets so popups draw centered on a larger display
        screenOffsetX = (App.screenWidth - 240) >> 1;
        screenOffsetY = (App.screenHeight - 320) >> 1;
        titleImage = PicrossGame.getThemeImage(11);
        bannerPadding = 12;
        warningShown = false;
        solvedBefore = 0;
        // The same setting selects both the line colour here and the popup theme in enterSetPopup.
        byte paletteIndex = PicrossGame.getSetting(3);
        int color = 0xFF808080;
        // Palette has 6 entries; an out-of-range setting leaves the grey default.
        try {
            color = palette[paletteIndex];
        } catch (Exception e1) {
        }
        lightLine = color;
        // E.g. 0xD2C29E becomes 0x938767 (each channel times 7/10, truncated).
        darkLine = darken(color);
        PicrossGame.resetScroll();
    }

    /**
     * Return the given colour with each RGB channel scaled to 70%.
     * Used to generate darkLine from the lightLine palette color.
     */
    private static int darken(int color) {
        // The alpha byte is dropped, so darkLine has 0x00 in the top byte.
        return ((color >> 16 & 0xFF) * 7 / 10 << 16)
                | ((color >> 8 & 0xFF) * 7 / 10 << 8)
                | (color & 0xFF) * 7 / 10;
    }

    /**
     * Release all resources allocated for the current puzzle.
     * Frees: run-length tables, the grid arrays and images.
     */
    public final void onLeave() {
        // release row clue arrays
        if (rowRunCounts != null) {
            rowRunCounts = null;
            for (int i = 0; i < rows; i++) {
                rowRuns[i] = null;
            }
            rowRuns = null;
        }
        // release column clue arrays
        if (columnRunCounts != null) {
            columnRunCounts = null;
            for (int i = 0; i < columns; i++) {
                columnRuns[i] = null;
            }
            columnRuns = null;
        }
        // release solution grid
        if (solution != null) {
            for (int i = 0; i < rows; i++) {
                solution[i] = null;
            }
            solution = null;
        }
        // release player grid
        if (playerGrid != null) {
            for (int i = 0; i < rows; i++) {
                playerGrid[i] = null;
            }
            playerGrid = null;
        }
        // release image references
        titleImage = null;
        arrowStrip = null;
    }

    // =========================================================
    // MAIN UPDATE TICK
    // =========================================================

    /**
     * Main update method.
     *
     * Design:
     *   - Routes to the correct handler based on current state.
     *   - States 0-4 take no game input while the pause menu is open.
     *   - Key 23 opens the pause menu, except in states 6, 7, 8, 10 and 11.
     */
    public final void onTick() {
        // --- Route to the correct per-state update handler ---
        switch (state) {
            case 0: // idle / cursor mode
                if (!paused) {
                    updateCursorMode();
                }
                break;
            case 1: // fill animation
                if (!paused) {
                    updateFill();
                }
                break;
            case 2: // cross animation
                if (!paused) {
                    updateCross();
                }
                break;
            case 3: // erase animation
                if (!paused) {
                    updateErase();
                }
                break;
            case 4: // penalty animation
                if (!paused) {
                    updatePenalty();
                }
                break;
            case 5: // low-time warning
                updateWarning();
                break;
            case 6: // text popup
                updateSetPopup();
                break;
            case 7: // closing text popup
                updateEnding(); // handle scrolling on the closing popup
                break;
            case 8: // instructions popup
                updateInstructions(); // handle scrolling in the instructions popup
                break;
            case 10: // result screen
                updateResults();
                break;
            case 11: // time-out screen
                updateTimeUp();
                break;
            default: // unknown state - do nothing
                break;
        }

        // --- Pause menu handling for the states that allow it ---
        if (state != 10 && state != 11 && state != 6 && state != 7 && state != 8) {
            // Not checked while the menu is open, so key 23 then reaches handlePauseMenu as
            // "activate".
            if (!paused && Input.pollKey() == 23) {
                menuCursor = 0; // reset to first option each time the menu opens
                paused = true;
                // Clearing stops the same key press from also choosing the first menu option
                // below.
                Input.clear();
            }
            // while the menu is open, route all key input to the pause menu handler
            if (paused) {
                handlePauseMenu();
            }
        }
        // Keys are consumed every update, even unread ones, so none carry into the next frame.
        Input.clear();
    }

    // =========================================================
    // MAIN RENDER TICK
    // =========================================================

    /**
     * Main render method.
     * Routes to the correct draw handler based on current state.
     */
    public final void onPaint() {
        PicrossGame.drawBackground();

        // --- Puzzle state rendering ---
        if (!helpOpen) {
            switch (state) {
                case 0:
                    drawCursorMode();
                    break;      // idle board + cursor
                case 1:
                    drawFill();
                    break;          // board + fill animation
                case 2:
                    drawCross();
                    break;          // board + cross animation
                case 3:
                    drawErase();
                    break;          // board + erase animation
                case 4:
                    drawPenalty();
                    break;         // board + penalty animation
                case 5:
                    drawWarning();
                    break;         // low-time warning
                case 6:
                    drawSetPopup();
                    break;         // text popup
                case 7:
                    drawEnding();
                    break;     // closing text popup
                case 8:
                    drawInstructions();
                    break;       // instructions popup
                case 10:
                    drawResults();
                    break;     // result screen
                case 11:
                    drawTimeUp();
                    break;    // time-out screen
                default:
                    break;           // no fallback draw
            }
        }

        // --- Pause menu overlay (drawn on top of the puzzle) ---
        if (paused) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
                    drawPauseMenu();
                    break; // pause menu over puzzle
                default:
                    break;
            }
        }

        // Hidden while the dialog is open, since the dialog draws its own screen.
        if (!helpOpen) {
            PicrossGame.drawArrows(1);
        }
    }

    // =========================================================
    // INPUT HANDLING - Pause menu
    // =========================================================

    /**
     * Route keyboard input while the pause menu is open.
     * UP/DOWN moves the cursor; keys 6, 17 and 23 activate the selected option.
     */
    private static void handlePauseMenu() {
        // Reset on every update while the menu is open.
        PicrossGame.resetScroll(); // scroll reset

        // the dialog opened by option 2 handles its own input
        if (helpOpen) {
            GameScreen.tickHelpInPuzzle();
            return;
        }
        switch (Input.pollKey()) {
            case 3:  // UP arrow
            case 13: // UP alternate
                if (menuCursor > 0) {
                    menuCursor--;
                }
                break;
            case 9:  // DOWN arrow
            case 14: // DOWN alternate
                if (menuCursor < 3) {
                    menuCursor++;
                }
                break;
            case 6:
            case 17:
            case 23: // activate the highlighted option
                switch (menuCursor) {
                    case 0: // close the pause menu and resume play
                        paused = false;
                        Input.clear();
                        return;
                    case 1: { // toggle the sound setting
                            // Setting 2 equal to 1 means sound is off; selecting turns it on and
                            // plays sound 5.
                            if (PicrossGame.getSetting(2) == 1) {
                                PicrossGame.setSetting(2, 0);
                                MidiPlayer.setSoundEnabled(true);
                                App.music.playTrack(5);
                                return;
                            }
                            PicrossGame.setSetting(2, 1);
                            MidiPlayer.setSoundEnabled(false);
                            break;
                        }
                    case 2: // open the dialog
                        helpOpen = true;
                        GameScreen.loadHelp();
                        return;
                    case 3: // close the menu and switch to screen 5
                        paused = false;
                        Navigator.goTo(5);
                        return;
                    default: // out-of-range menu cursor - do nothing
                        break;
                }
            // Reached also after the sound toggle, since case 1 falls through the inner switch to
            // here; the method returns either way.
            default: // key not handled by this menu
                return;
        }
    }

    // =========================================================
    // RENDERING - Pause menu overlay
    // =========================================================

    /**
     * Draw the pause menu panel as an overlay on top of the puzzle,
     * or the dialog instead while it is open.
     * The highlighted menu item is tracked by menuCursor (0-3).
     */
    private static void drawPauseMenu() {
        if (helpOpen) {
            GameScreen.paintHelp();
            return;
        }
        int width = App.screenWidth * 9 / 10;
        int x = (App.screenWidth - width) >> 1;
        int y = (App.screenHeight - 114) >> 1;
        PicrossGame.drawFrame(x, y, width, 114);
        // row 1 and the highlight of the selected row
        int rowY = y + 19;
        // Highlight row follows menuCursor at 19-pixel spacing.
        PicrossGame.drawGlyph(x, rowY + menuCursor * 19, 68, 0);
        PicrossGame.drawText(20, rowY, 78, 0);
        // row 2: sound option with its current state
        int rowY2 = rowY + 19;
        PicrossGame.drawText(20, rowY2, 32, 0);
        byte setting = PicrossGame.getSetting(2);
        int icon = 33;
        if (setting == 1) {
            icon = 34;
        }
        PicrossGame.drawText(20 + PicrossGame.getTextWidth(32) + 10, rowY2, icon, 1);
        // row 3
        int rowY3 = rowY2 + 19;
        PicrossGame.drawText(20, rowY3, 45, 0);
        // row 4
        PicrossGame.drawText(20, rowY3 + 19, 79, 0);
    }

    // =========================================================
    // RESOURCE LOADING
    // =========================================================

    /**
     * Create the sprite array and load the penalty indicator strip.
     */
    private void loadImages() {
        sprites = new Image[10];
        sprites[3] = Resources.loadImage(33); // penalty indicator strip
    }

    // =========================================================
    // BOARD / GRID SETUP
    // =========================================================

    /**
     * Set the grid size based on difficulty: 5x5, 10x10, or 15x15.
     * Also configure cellSize and clueLength for the new grid size.
     */
    private void setSize(int size) {
        this.difficulty = size;
        columns = size;
        rows = size;
        switch (size) {
            case 5:
                cellSize = 26;
                clueLength = 3;
                break;
            case 10:
                cellSize = 15;
                clueLength = 5;
                break;
            case 15:
                cellSize = 10;
                clueLength = 8;
                break;
        }
    }

    /**
     * Allocate all grid-tracking arrays for the current difficulty.
     */
    private void allocateGrids() {
        solution = new byte[rows][columns];
        playerGrid = new byte[rows][columns];
        rowRunCounts = new byte[rows];
        rowRuns = new byte[rows][clueLength];
        columnRunCounts = new byte[columns];
        columnRuns = new byte[columns][clueLength];
    }

    // =========================================================
    // SOLUTION LOADING
    // =========================================================

    /**
     * Load the solution grid of the current puzzle from resource 149.
     * The grids are stored one after another, so the sizes of the earlier
     * puzzles are squared and summed to find the start of this one.
     */
    private void loadSolution() {
        byte[] bs = Resources.loadBytes(149);
        // The first byte is the puzzle count, so the first grid starts after that many size bytes
        // plus the count byte itself; e.g. 3 puzzles put the first grid at offset 4.
        int offset = bs[0] + 1;
        int index = 1;
        for (int i = 1; i <= puzzleId; i++) {
            byte value = bs[index++];
            // Each earlier puzzle adds size*size cell bytes; for sizes 5 and 10 the third grid
            // starts 25 + 100 bytes past the first.
            offset += value * value;
        }
        // After the loop, index points at this puzzle's own size byte; the grid size must be read
        // before allocateGrids so the arrays match it.
        difficulty = bs[index];
        setSize(difficulty);
        allocateGrids();
        for (int i = 0; i < difficulty; i++) {
            for (int j = 0; j < difficulty; j++) {
                solution[i][j] = bs[offset++];
            }
        }
    }

    // =========================================================
    // CLUE COMPUTATION (run-length encoding of each line)
    // =========================================================

    /**
     * Compute rowRuns[row] from the solution grid.
     *
     * For each row, scans from left to right accumulating consecutive filled cells (value=1).
     * Each time we reach a non-filled cell (or the end of the row) we save the run length.
     *
     * Example  row: [1,1,0,1,1,1,0,0] -> rowRuns = [2, 3], rowRunCounts = 2
     * Example  row: [0,0,0,0,0,0,0,0] -> rowRuns = [],    rowRunCounts = 0
     */
    private void computeRowRuns() {
        for (int i = 0; i < rows; i++) {
            int runIndex = 0; // how many runs we've found so far in this row
            int run = 0;      // length of the current run (resets on empty cell)
            int j = 0;
            while (j < columns) {
                if (solution[i][j] == 1) {
                    // filled cell: extend the current run
                    run++;
                } else if (run != 0) {
                    // filled run just ended: save it and reset for next run
                    rowRuns[i][runIndex] = (byte) run;
                    run = 0;
                    runIndex++;
                }
                j++;
            }
            // end of row: save any in-flight run
            if (run != 0) {
                rowRuns[i][runIndex] = (byte) run;
                runIndex++;
            }
            // total clue numbers needed for this row
            rowRunCounts[i] = (byte) runIndex;
        }
    }

    /**
     * Compute columnRuns[col] from the solution grid.
     *
     * Same algorithm as computeRowRuns() but scanning top-to-bottom for each column.
     */
    private void computeColumnRuns() {
        for (int i = 0; i < columns; i++) {
            int runIndex = 0; // how many runs we've found so far in this column
            int run = 0;      // length of the current run (resets on empty cell)
            int j = 0;
            while (j < rows) {
                if (solution[j][i] == 1) {
                    // filled cell: extend the current run
                    run++;
                } else if (run != 0) {
                    // filled run just ended: save it and reset for next run
                    columnRuns[i][runIndex] = (byte) run;
                    run = 0;
                    runIndex++;
                }
                j++;
            }
            // end of column: save any in-flight run
            if (run != 0) {
                columnRuns[i][runIndex] = (byte) run;
                runIndex++;
            }
            // total clue numbers needed for this column
            columnRunCounts[i] = (byte) runIndex;
        }
    }

    // =========================================================
    // BOARD LAYOUT  (pixel positions for each sub-element)
    // =========================================================

    /**
     * Compute all pixel positions for the left clue panel, top clue panel,
     * grid borders and timer based on difficulty and screen offset.
     */
    private void layoutBoard() {
        switch (difficulty) {
            case 5:
                leftCluesX = 10;
                leftCluesY = 126;
                leftCluesWidth = 72;
                topCluesX = 84;
                topCluesY = 45;
                topCluesHeight = 80;
                clueStepY = 27;
                clueStepX = 27;
                boardX = 83;
                boardY = 125;
                boardWidth = 136;
                boardHeight = 136;
                timerOffsetX = 12;
                timerOffsetY = 43;
                break;
            case 10:
                leftCluesX = 0;
                leftCluesY = 103;
                leftCluesWidth = 70;
                topCluesX = 70;
                topCluesY = 23;
                topCluesHeight = 79;
                clueStepY = 16;
                clueStepX = 16;
                boardX = 70;
                boardY = 102;
                boardWidth = 161;
                boardHeight = 161;
                timerOffsetX = 1;
                timerOffsetY = 21;
                break;
            case 15:
                leftCluesX = 1;
                leftCluesY = 108;
                leftCluesWidth = 68;
                topCluesX = 70;
                topCluesY = 28;
                topCluesHeight = 78;
                clueStepY = 11;
                clueStepX = 11;
                boardX = 70;
                boardY = 107;
                boardWidth = 166;
                boardHeight = 166;
                timerOffsetX = 1;
                timerOffsetY = 27;
                break;
        }
        // apply screen offset so the 240x320 layout is centred
        int offX = (App.screenWidth - 240) >> 1;
        int offY = (App.screenHeight - 320) >> 1;
        leftCluesX += offX;
        leftCluesY += offY;
        topCluesX += offX;
        topCluesY += offY;
        boardX += offX;
        boardY += offY;
        // inner drawable area sits inside the 1-pixel border
        innerX = boardX + 1;
        innerY = boardY + 1;
        innerWidth = boardWidth - 2;
        innerHeight = boardHeight - 2;
    }

    // =========================================================
    // IMAGE LOADING PER DIFFICULTY
    // =========================================================

    /**
     * Load the clue digit strip and set the size of one tile.
     * The strip holds one tile per clue value side by side; clueCellWidth/Height
     * record one tile's size for slicing in drawClue().
     */
    private void loadClueImages() {
        int index = 0;
        switch (difficulty) {
            case 5:
                index = 18;
                clueCellWidth = 22;
                clueCellHeight = 24;
                break;
            case 10:
                index = 19;
                clueCellWidth = 11;
                clueCellHeight = 13;
                break;
            case 15:
                index = 20;
                clueCellWidth = 8;
                clueCellHeight = 8;
                break;
        }
        sprites[0] = PicrossGame.getThemeImage(index);
    }

    /**
     * Load the cell mark sheet and compute one frame's pixel dimensions.
     * The sheet is 4 columns x 2 rows:
     *   columns 0-3 = animation frames
     *   rows    0-1 = fill mark / cross mark
     */
    private void loadMarkImages() {
        int index = 0;
        switch (difficulty) {
            case 5:
                index = 12;
                break;
            case 10:
                index = 13;
                break;
            case 15:
                index = 14;
                break;
        }
        sprites[1] = PicrossGame.getThemeImage(index);
        // Four animation frames across and two mark kinds down.
        markWidth = sprites[1].getWidth() / 4;  // 4 animation frames per row
        markHeight = sprites[1].getHeight() / 2;// 2 mark types (fill vs cross)
    }

    /**
     * Load the backgrounds of the left and top clue panels plus the two markers
     * that follow the cursor row and column.
     */
    private void loadPanelImages() {
        int leftPanel = 0;
        int topPanel = 0;
        int rowMarker = 0;
        int columnMarker = 0;
        switch (difficulty) {
            case 5:
                leftPanel = 21;
                topPanel = 22;
                rowMarker = 23;
                columnMarker = 24;
                break;
            case 10:
                leftPanel = 25;
                topPanel = 26;
                rowMarker = 27;
                columnMarker = 28;
                break;
            case 15:
                leftPanel = 29;
                topPanel = 30;
                rowMarker = 31;
                columnMarker = 32;
                break;
        }
        sprites[4] = PicrossGame.getThemeImage(leftPanel);
        sprites[5] = PicrossGame.getThemeImage(topPanel);
        sprites[6] = Resources.loadImage(rowMarker);
        sprites[7] = Resources.loadImage(columnMarker);
    }

    // =========================================================
    // CURSOR IMAGE LOADING
    // =========================================================

    /**
     * Load the cursor frame image for the current grid size.
     */
    private void loadCursorImage() {
        int index = 0;
        switch (difficulty) {
            case 5:
                index = 15;
                break;
            case 10:
                index = 16;
                break;
            case 15:
                index = 17;
                break;
        }
        sprites[2] = Resources.loadImage(index);
    }

    // =========================================================
    // LOW-TIME WARNING
    // =========================================================

    /**
     * Show the low-time warning (state 5). Called once, when less than
     * a minute is left.
     */
    private void enterWarning() {
        // Set first so addTime calls during the warning cannot restart it.
        warningShown = true;  // the warning is shown only once
        state = 5;
        frames = 0;
        App.music.playTrack(7);
    }

    // =========================================================
    // WARNING ANIMATION  (state 5)
    // =========================================================

    /**
     * After 48 frames the puzzle returns to idle mode.
     */
    private void updateWarning() {
        // Until then updates do not tick the timer, so the warning time is not counted.
        if (frames > 48) {
            state = 0; // return to idle after the warning blink finishes
        }
    }

    /**
     * Draw the board with the blinking warning banner
     * (visible while (frames & 7) > 3).
     */
    private void drawWarning() {
        drawBoard();
        drawTimer();
        int width = PicrossGame.getTextWidth(82); // pixel width of the warning text
        int x = boardX + ((boardWidth - width) >> 1);
        // A banner wider than the board is right-aligned to the board edge instead of centred.
        if (width > boardWidth) {
            x = boardX + boardWidth - width;
        }
        int y = boardY + ((boardHeight - 19) >> 1);
        int drawWidth = width + bannerPadding * 2; // add padding for the banner background
        // blink: visible for 4 out of every 8 frames
        if ((frames & 7) > 3) {
            GameScreen.drawCenteredImage(titleImage, x + (width >> 1), y, drawWidth);
            PicrossGame.drawText(x, y, 82, 0);
        }
    }

    // =========================================================
    // TEXT POPUP  (state 6)
    // =========================================================

    /**
     * Open the text popup for the given selection (state 6).
     * Applies the theme for the colour setting and loads the scroll arrows.
     *
     * @param selection  offset of the text shown (drawn as text 71 + selection)
     */
    private void enterSetPopup(int selection) {
        state = 6;
        frames = 0;
        scrollOffset = 0;
        scrollMax = 0;
        // --- Apply the theme chosen in settings ---
        int theme = 0;
        // Settings 0-4 map to themes 1-5; setting 5 and any other value use theme 0.
        switch (PicrossGame.getSetting(3)) {
            case 0:
                theme = 1;
                break;
            case 1:
                theme = 2;
                break;
            case 2:
                theme = 3;
                break;
            case 3:
                theme = 4;
                break;
            case 4:
                theme = 5;
                break;
        }
        PicrossGame.setTheme(theme);
        // Both popups load the same arrow strip; width is one of its 4 frames.
        arrowStrip = PicrossGame.getThemeImage(160);
        arrowWidth = Draw.imageWidth(arrowStrip) / 4;
        arrowHeight = Draw.imageHeight(arrowStrip);
        selected = selection;
        Input.clear(); // discard any pending key events
    }

    // =========================================================
    // INSTRUCTIONS POPUP  (state 8)
    // =========================================================

    /**
     * Open the instructions popup (state 8).
     */
    private void enterInstructions() {
        state = 8;
        frames = 0;
        scrollOffset = 0;
        scrollMax = 0;
        arrowStrip = PicrossGame.getThemeImage(160);
        arrowWidth = Draw.imageWidth(arrowStrip) / 4;
        arrowHeight = Draw.imageHeight(arrowStrip);
        Input.clear();
    }

    /**
     * Update the instructions popup.
     * UP/DOWN scrolls through the text; key 23 closes it and enters idle/cursor mode.
     */
    private void updateInstructions() {
        switch (Input.pollKey()) {
            case 3:  // UP
            case 13: // UP alternate
                if (scrollOffset > 0) {
                    // Scroll moves one 19-pixel line; clamping below fixes overshoot past 0 or
                    // scrollMax.
                    scrollOffset -= 19;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
                break;
            case 9:  // DOWN
            case 14: // DOWN alternate
                if (scrollOffset < scrollMax) {
                    scrollOffset += 19;
                }
                // scrollMax is set by drawPopup, so it is 0 until the first draw and scrolling
                // does nothing before then.
                if (scrollOffset >= scrollMax) {
                    scrollOffset = scrollMax;
                    return;
                }
                break;
            case 23: // close the popup and start playing
                Input.clear();
                arrowStrip = null;
                // The timer starts only when the instructions close, so reading them costs no
                // time.
                resetTimer(); // begin the puzzle timer
                state = 0;   // enter cursor/idle mode
                break;
        }
    }

    /**
     * Draw the instructions popup (text 63).
     */
    private static void drawInstructions() {
        drawPopup(63);
    }

    // =========================================================
    // TEXT POPUP INPUT  (state 6)
    // =========================================================

    /**
     * UP/DOWN scrolls the text; key 23 closes the popup and switches to screen 6.
     */
    private static void updateSetPopup() {
        switch (Input.pollKey()) {
            case 3:  // UP
            case 13: // UP alternate
                if (scrollOffset > 0) {
                    scrollOffset -= 19;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
                break;
            case 9:  // DOWN
            case 14: // DOWN alternate
                if (scrollOffset < scrollMax) {
                    scrollOffset += 19;
                }
                if (scrollOffset >= scrollMax) {
                    scrollOffset = scrollMax;
                    return;
                }
                break;
            case 23: // close the popup
                Input.clear();
                arrowStrip = null;
                Navigator.goTo(6);
                break;
        }
    }

    /**
     * Draw the text popup for the current selection (text 71 + selected).
     */
    private void drawSetPopup() {
        drawPopup(71 + selected);
    }

    // =========================================================
    // CLOSING TEXT POPUP  (state 7)
    // =========================================================

    /**
     * Open the closing text popup (state 7).
     */
    private void enterEnding() {
        state = 7;
        frames = 0;
        scrollOffset = 0;
        scrollMax = 0;
        Input.clear(); // discard any pending key events
        // Started only from the result screen for slot 3 on a solved run.
        App.music.playTrack(8);
    }

    /**
     * UP/DOWN scrolls the text; key 23 closes the popup and switches to screen 5.
     */
    private static void updateEnding() {
        switch (Input.pollKey()) {
            case 3:  // UP
            case 13: // UP alternate
                if (scrollOffset > 0) {
                    scrollOffset -= 19;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
                break;
            case 9:  // DOWN
            case 14: // DOWN alternate
                if (scrollOffset < scrollMax) {
                    scrollOffset += 19;
                }
                if (scrollOffset >= scrollMax) {
                    scrollOffset = scrollMax;
                    return;
                }
                break;
            case 23: // close the popup
                Input.clear();
                arrowStrip = null;
                // Leaves the popup's navigator entry before switching screens.
                App.music.stopAll();
                Navigator.goTo(5);
                break;
        }
    }

    /**
     * Draw the closing text popup (text 77).
     */
    private static void drawEnding() {
        drawPopup(77);
    }

    // =========================================================
    // POPUP RENDERING
    // =========================================================

    /**
     * Draw a framed, scrollable popup containing a text.
     *
     * The text is clipped to the visible area and shifted by scrollOffset.
     * If the text is taller than the visible area, scrollMax is set and
     * up/down arrows are drawn where more text can be scrolled into view.
     *
     * @param index  id of the text to render
     */
    public static void drawPopup(int index) {
        int offX = screenOffsetX;
        int offY = screenOffsetY;
        PicrossGame.drawBackground();
        // Visible text height; it leaves room for the arrow strip at the bottom.
        int bottom = 300 - arrowHeight * 3 / 4 - 16;
        PicrossGame.drawFrame(offX + 11, offY + 12, 218, bottom + 8);
        int x = 15 + offX;
        int y = 16 + offY;
        Draw.saveClip();
        Draw.setClip(x - 4, y, 214, bottom);
        PicrossGame.drawTextWrapped(x + 4, y + 4 - scrollOffset, 202, bottom, index, 1, 0);
        Draw.restoreClip();
        // PicrossGame.textHeight, the drawn text height, gets one extra line of margin.
        PicrossGame.textHeight += 19;
        scrollMax = 0;
        if (PicrossGame.textHeight > bottom) {
            scrollMax = PicrossGame.textHeight - bottom;
            if (scrollOffset > 0) {
                // Frame 2 of the arrow strip is the upper arrow, frame 3 the lower one; each shows
                // only where more text is hidden that way.
                Draw.drawRegion(arrowStrip, offX + (240 - arrowWidth >> 1), offY, arrowWidth * 2, 0, arrowWidth, arrowHeight, 0);
            }
            if (scrollOffset < scrollMax) {
                Draw.drawRegion(arrowStrip, offX + (240 - arrowWidth >> 1), offY + (300 - arrowHeight), arrowWidth * 3, 0, arrowWidth, arrowHeight, 0);
            }
        }
    }

    // =========================================================
    // PUZZLE START
    // =========================================================

    /**
     * Called once at the start of a new puzzle.
     * If PicrossGame.countSolved(0) is 0 the instructions popup is shown first;
     * otherwise the timer is reset and play starts in idle mode.
     */
    private void beginPuzzle() {
        // A zero count shows the instructions before any play.
        if (PicrossGame.countSolved(0) == 0) {
            enterInstructions();
        } else {
            resetTimer();
            state = 0;
        }
    }

    // =========================================================
    // CURSOR MODE  (state 0) - idle / move selector
    // =========================================================

    /**
     * Handle input in idle mode.
     *   LEFT/RIGHT  moves the cursor horizontally
     *   UP/DOWN     moves the cursor vertically
     *   keys 6/17   fill the cursor cell (or erase a cross)
     *   keys 11/12  cross the cursor cell (or erase a cross)
     *
     * Also ticks the elapsed-time counter every frame.
     */
    private void updateCursorMode() {
        switch (Input.pollKey()) {
            case 3:
            case 13: // UP  -> move cursor one row up
                moveCursor(0, -1);
                break;
            case 5:
            case 15: // LEFT -> move cursor one column left
                moveCursor(-1, 0);
                break;
            case 6:
            case 17: // fill
                fillCell();
                break;
            case 7:
            case 16: // RIGHT -> move cursor one column right
                moveCursor(1, 0);
                break;
            case 9:
            case 14: // DOWN -> move cursor one row down
                moveCursor(0, 1);
                break;
            case 11:
            case 12: // cross
                crossCell();
                break;
        }
        // Ticks even on frames that move or start an animation; animation states themselves do not
        // tick.
        tickTimer(); // advance elapsed play time
    }

    /**
     * Draw the idle cursor mode frame: board, timer, and cursor box.
     */
    private void drawCursorMode() {
        drawBoard();
        drawTimer();
        drawCursorBox();
    }

    /**
     * Move the cursor one step in the given direction, clamped to grid bounds.
     */
    private void moveCursor(int dx, int dy) {
        cursorX += dx;
        cursorY += dy;
        // Clamping keeps the cursor inside the grid, so playerGrid[cursorY][cursorX] stays in
        // range.
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorX >= columns) {
            cursorX = columns - 1;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorY >= rows) {
            cursorY = rows - 1;
        }
    }

    /**
     * Fill on the cursor cell:
     *   - If the cell is empty and filled in the solution: fill animation.
     *   - If the cell is empty and empty in the solution: penalty animation.
     *   - If the cell is crossed: erase the cross.
     */
    private void fillCell() {
        switch (playerGrid[cursorY][cursorX]) {
            case 0: { // cell is empty
                    if (solution[cursorY][cursorX] == 1) {
                        // correct fill
                        enterFill();
                        return;
                    }
                    // wrong fill -> time penalty
                    enterPenalty();
                    return;
                }
            case 2: // cross present -> erase it
                enterErase();
                break;
            // Filled cells cannot be undone.
            default: // already filled -> no action
                break;
        }
    }

    /**
     * Cross on the cursor cell:
     *   - If empty: place a cross.
     *   - If crossed: erase the cross.
     */
    private void crossCell() {
        switch (playerGrid[cursorY][cursorX]) {
            case 0: // empty cell  -> cross
                enterCross();
                return;
            case 2: // crossed  -> erase
                enterErase();
                break;
            default:
                break;
        }
    }

    // =========================================================
    // ANIMATION STATES  (states 1 2 3)
    // =========================================================

    /**
     * Start the fill animation (state 1).
     */
    private void enterFill() {
        state = 1;
        frames = 0;
        App.music.playTrack(5);
    }

    /**
     * Update the fill animation.
     * After 3 frames, write the fill into playerGrid.
     * If all solution cells are now filled: enter the result screen.
     * Otherwise: return to idle.
     */
    private void updateFill() {
        // The cell is written only after the animation, so isSolved sees the new fill on the same
        // update.
        if (frames >= 3) {
            playerGrid[cursorY][cursorX] = 1;
            // Solving only checks that solution cells are filled; crossed or empty non-solution
            // cells do not matter.
            if (isSolved()) {
                enterResults();                   // puzzle complete
                return;
            }
            state = 0; // back to idle
        }
    }

    /**
     * Render the fill animation on the cursor cell with the cursor box on top.
     */
    private void drawFill() {
        drawBoard();
        drawTimer();
        drawMarkOnCell(cursorX, cursorY, 0, frames);
        drawCursorBox();
    }

    /**
     * Check if every filled solution cell has been filled by the player.
     */
    private boolean isSolved() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                // Wrong fills never stay filled (the penalty crosses them), so filled player cells
                // always match the solution.
                if (solution[i][j] == 1 && playerGrid[i][j] != 1) {
                    // at least one filled solution cell is not filled yet
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Start the cross animation (state 2).
     */
    private void enterCross() {
        state = 2;
        frames = 0;
        App.music.playTrack(6);
    }

    /**
     * Update the cross animation.
     * After 3 frames, write a cross (2) into playerGrid and return to idle.
     */
    private void updateCross() {
        if (frames >= 3) {
            playerGrid[cursorY][cursorX] = 2;
            state = 0; // back to idle
        }
    }

    /**
     * Render the cross animation on the cursor cell with the cursor box on top.
     */
    private void drawCross() {
        drawBoard();
        drawTimer();
        drawMarkOnCell(cursorX, cursorY, 1, frames);
        drawCursorBox();
    }

    /**
     * Start the erase animation (state 3) for a crossed cell.
     */
    private void enterErase() {
        state = 3;
        frames = 0;
        App.music.playTrack(6);
    }

    /**
     * Update the erase animation.
     * After 3 frames, clear the cell (value 0) and return to idle.
     */
    private void updateErase() {
        if (frames >= 3) {
            playerGrid[cursorY][cursorX] = 0; // clear the cell
            state = 0;                           // back to idle
        }
    }

    /**
     * Render the erase animation: the cross animation played backwards.
     */
    private void drawErase() {
        drawBoard();
        drawTimer();
        // 3 - frames plays the cross frames backwards: 3, 2, 1, 0.
        drawMarkOnCell(cursorX, cursorY, 1, 3 - frames);
        drawCursorBox();
    }

    // =========================================================
    // PENALTY  (state 4)
    // =========================================================

    /**
     * Start the penalty animation (state 4) after a wrong fill.
     *
     * The penalty grows with each wrong fill:
     *   - first:  120 seconds
     *   - second: 240 seconds
     *   - later:  480 seconds
     */
    private void enterPenalty() {
        state = 4;
        frames = 0;
        switch (wrongFills) {
            case 0:
                pendingPenalty = 120;
                break;
            case 1:
                pendingPenalty = 240;
                break;
            default:
                pendingPenalty = 480;
                break;
        }
        // Increment after choosing, so the first wrong fill gets 120.
        wrongFills++; // count the wrong fill
        App.music.playTrack(6);
    }

    /**
     * Update the penalty animation.
     *   frames 0-7: add a growing part of the penalty to the timer each frame.
     *   frame  8+:  cross the cell, add what is left and return to idle.
     */
    private void updatePenalty() {
        // Frames keep counting while in this state, so this branch runs once; state 0 afterwards
        // stops further calls.
        if (frames >= 8) { // animation complete
            // the wrong cell becomes a cross
            playerGrid[cursorY][cursorX] = 2;
            state = 0;
            // --- Add the rest of the penalty ---
            if (pendingPenalty > 0) {
                addTime(pendingPenalty);
            }
        } else {
            // share of the penalty for this frame
            int amount = pendingPenalty >> 8 - (frames + 1);
            int take = amount;
            // Keeping one second back leaves pendingPenalty above zero until frame 8, where the
            // remainder is added and the cell is crossed.
            if (amount >= pendingPenalty) {
                take = pendingPenalty - 1; // leave at least 1 second for the last step
            }
            addTime(take);
            pendingPenalty -= take;
        }
    }

    /**
     * Render the penalty animation:
     * the cross animation on the cursor cell, the cursor box, and the
     * penalty indicator next to the cursor (on the left when the cursor
     * is in the right half of the board).
     */
    private void drawPenalty() {
        drawBoard();
        drawTimer();
        // The cross frame stops at 3 while the penalty runs to frame 8.
        if (frames < 3) {
            drawMarkOnCell(cursorX, cursorY, 1, frames);
        } else {
            drawMarkOnCell(cursorX, cursorY, 1, 3);
        }
        drawCursorBox();
        // --- Penalty indicator: one of 3 variants by number of wrong fills ---
        int arrow = wrongFills - 1;
        // Stage 3 maps to variant 2 already, so the clamp only matters from the fourth wrong fill
        // on.
        if (wrongFills > 3) {
            arrow = 2;
        }
        int dir = 0;
        // On odd sizes the middle column counts as the left half: 5 columns keep the indicator on
        // the cursor only up to column 2.
        if (cursorX > columns / 2) {
            dir = -1; // cursor in the right half -> one cell to the left
        }
        // With dir -1 the indicator is drawn over the neighbouring column; column 0 never gets dir
        // -1 because columns/2 >= 2.
        drawPenaltyMark(cursorX + dir, cursorY, arrow, frames);
    }

    /**
     * Draw a penalty indicator frame above the given cell.
     * It rises 2 pixels per frame and shifts sideways every 2 frames.
     *
     * @param cellX  column of the cell
     * @param cellY  row of the cell
     * @param index  sub-image index within the strip (0-2)
     * @param phaseTick  animation frame
     */
    private void drawPenaltyMark(int cellX, int cellY, int index, int phaseTick) {
        // Two pixels in: one for the board border and one for the inner rectangle line.
        int x0 = boardX + 1 + 1;
        int y0 = boardY + 1 + 1;
        int x = x0 + cellX * (cellSize + 1);
        int y = y0 + cellY * (cellSize + 1);
        // (phaseTick >> 1 & 1) << 1 gives 0,0,2,2,0,0... so the indicator jiggles 2 pixels every
        // other frame.
        int drawX = x + (cellSize >> 1) + ((phaseTick >> 1 & 1) << 1);
        // Each strip frame is 16x10; index selects the 16-pixel-wide column.
        Draw.drawRegion(sprites[3], drawX, y - (phaseTick << 1), index * 16, 0, 16, 10, 0);
    }

    // =========================================================
    // BOARD RENDERING
    // =========================================================

    /**
     * Draw the full board: grid, cell marks and the two clue panels.
     * Order determines which elements appear on top (later = higher z).
     */
    private void drawBoard() {
        // The top panel background and marker are drawn before the left panel numbers, and the
        // left background before the top numbers, so each panel's numbers sit over its own
        // background.
        drawGridLines();
        drawCellMarks();
        drawLeftPanel();
        drawTopPanel();
        drawLeftClues();
        drawTopClues();
    }

    /**
     * Draw the grid lines across the entire board.
     *
     * Every 5th line uses darkLine to mark the 5x5 groups; all others use lightLine.
     * A lightLine rectangle is drawn around the inner area.
     */
    private void drawGridLines() {
        // --- Fill the whole board with the background colour ---
        Draw.fillRect(boardX, boardY, boardWidth, boardHeight, boardColor);
        int x = innerX;
        int y = innerY;
        int right = innerX + innerWidth - 1;   // rightmost pixel (inclusive)
        int bottom = innerY + innerHeight - 1; // bottom pixel (inclusive)
        // --- Draw horizontal lines between the rows ---
        int lineY = y + cellSize + 1; // start after the first cell height
        // counter reaches 5 on the 5th, 10th... line, so the darker lines split 10x10 and 15x15
        // grids into 5-cell groups; 5x5 has only 4 inner lines and gets none.
        int counter = 1;              // counts up to 5 for the darker group line
        for (int i = 1; i <= rows - 1; i++) {
            if (counter == 5) {
                Draw.drawLine(x, lineY, right, lineY, darkLine);
                counter = 0;
            } else {
                Draw.drawLine(x, lineY, right, lineY, lightLine);
            }
            counter++;
            lineY += cellSize + 1; // advance to next line
        }
        // --- Draw vertical lines between the columns ---
        int lineX = x + cellSize + 1;
        int counter2 = 1;
        for (int j = 1; j <= columns - 1; j++) {
            if (counter2 == 5) {
                Draw.drawLine(lineX, y, lineX, bottom, darkLine);
                counter2 = 0;
            } else {
                Draw.drawLine(lineX, y, lineX, bottom, lightLine);
            }
            counter2++;
            lineX += cellSize + 1;
        }
        // Drawn last so the inner border covers line ends.
        Draw.drawRect(x, y, innerWidth, innerHeight, lightLine);
    }

    /**
     * Draw the left clue panel:
     *   sprites[4] - panel background
     *   sprites[6] - marker on the cursor row
     */
    private void drawLeftPanel() {
        Draw.drawImage(sprites[4], leftCluesX, leftCluesY);
        int y = leftCluesY + cursorY * clueStepY; // y of the marker on the cursor row
        Draw.drawImage(sprites[6], leftCluesX, y);
    }

    /**
     * Draw the clue numbers in the left panel for each row not yet completed.
     *
     * The numbers are drawn right-aligned inside the panel.
     * Completed rows are hidden.
     */
    private void drawLeftClues() {
        int y = leftCluesY; // start at the first row
        for (int row = 0; row < rows; row++) {
            byte count = rowRunCounts[row];
            // start x at the right edge of the panel, then step left for each clue number
            int x = leftCluesX + leftCluesWidth - (clueCellWidth + 2);
            // Completed rows show no numbers, counting fills only; crosses do not affect it.
            if (!isRowFilled(row)) {
                // draw runs from the last to the first (right-to-left)
                for (int j = count - 1; j >= 0; j--) {
                    drawClue(x, y + 2, rowRuns[row][j]); // +2px vertical padding
                    x -= clueCellWidth + 2 + 2;          // move left (gap between numbers)
                }
            }
            // Row spacing follows the grid pitch, not clueStepY, so numbers line up with the board
            // cells.
            y += cellSize + 1; // advance to the next row
        }
    }

    /**
     * Draw the top clue panel background and the marker on the cursor column.
     */
    private void drawTopPanel() {
        Draw.drawImage(sprites[5], topCluesX, topCluesY);
        int x = topCluesX + cursorX * clueStepX; // x of the marker on the cursor column
        Draw.drawImage(sprites[7], x, topCluesY);
    }

    /**
     * Draw the clue numbers in the top panel for each column not yet completed.
     *
     * The numbers are drawn bottom-aligned within the panel.
     * Completed columns are hidden.
     */
    private void drawTopClues() {
        int x = topCluesX; // start at the first column
        for (int col = 0; col < columns; col++) {
            byte count = columnRunCounts[col];
            // start y at the bottom of the panel, step up for each clue number
            int y = topCluesY + topCluesHeight - (clueCellHeight + 2);
            if (!isColumnFilled(col)) {
                // draw runs from last-to-first (bottom-to-top)
                for (int j = count - 1; j >= 0; j--) {
                    drawClue(x + 2, y, columnRuns[col][j]); // +2px horizontal padding
                    y -= clueCellHeight + 2 + 2;            // move up (gap between numbers)
                }
            }
            x += cellSize + 1; // advance to the next column
        }
    }

    /**
     * Draw a single clue-number tile.
     *
     * @param x     left pixel of the tile
     * @param y     top pixel of the tile
     * @param clue  clue number (1-indexed: value 1 means tile 0)
     */
    private void drawClue(int x, int y, int clue) {
        // A zero clue would read tile -1; clue values come only from runs, which are at least 1.
        Draw.drawRegion(sprites[0], x, y, (clue - 1) * clueCellWidth, 0, clueCellWidth, clueCellHeight, 0);
    }

    // =========================================================
    // CELL DRAWING
    // =========================================================

    /**
     * Iterate all cells and draw the player's current placement:
     *   playerGrid[row][col] = 1  (filled)   sheet row 0
     *   playerGrid[row][col] = 2  (crossed)  sheet row 1
     *   playerGrid[row][col] = 0  (empty)    skip
     *
     * Placed marks always use the last animation frame (3).
     */
    private void drawCellMarks() {
        int x = boardX + 1;
        int y = boardY + 1; // inner top-left (inside the 1px border)
        // Marks sit one pixel inside the inner area, matching drawMarkOnCell's two-pixel offset
        // from boardX/boardY.
        int y2 = y + 1;
        for (int row = 0; row < rows; row++) {
            int x2 = x + 1;
            for (int col = 0; col < columns; col++) {
                byte cell = playerGrid[row][col];
                if (cell > 0) {
                    // Cell values 1 and 2 map to sheet rows 0 and 1.
                    drawMarkAt(x2, y2, cell - 1, 3); // frame 3 = final frame
                }
                x2 += cellSize + 1; // advance to the next column
            }
            y2 += cellSize + 1; // advance to the next row
        }
    }

    /**
     * Draw a single frame from the cell mark sheet.
     *
     * The sheet (sprites[1]) is a 4-column x 2-row grid:
     *   columns 0-3: animation frames
     *   row 0: fill
     *   row 1: cross
     *
     * @param x      left pixel on screen
     * @param y      top pixel on screen
     * @param mark   sheet row: 0 = fill, 1 = cross
     * @param column animation frame 0-3
     */
    private void drawMarkAt(int x, int y, int mark, int column) {
        int sx = column * markWidth;   // frame column (0-3)
        int sy = mark * markHeight; // sheet row (0=fill, 1=cross)
        Draw.drawRegion(sprites[1], x, y, sx, sy, markWidth, markHeight, 0);
    }

    /**
     * Draw a mark frame on the given grid cell.
     *
     * @param cellX  column of the cell
     * @param cellY  row of the cell
     * @param mark   sheet row: 0 = fill, 1 = cross
     * @param column animation frame 0-3
     */
    private void drawMarkOnCell(int cellX, int cellY, int mark, int column) {
        int x0 = boardX + 1 + 1;
        int y0 = boardY + 1 + 1;
        drawMarkAt(x0 + cellX * (cellSize + 1), y0 + cellY * (cellSize + 1), mark, column);
    }

    // =========================================================
    // CURSOR BOX
    // =========================================================

    /**
     * Draw the cursor frame on the cursor cell, offset by (-1,-1)
     * so it sits on the grid lines.
     */
    private void drawCursorBox() {
        int x = boardX + 1;
        int y = boardY + 1;
        int x2 = x + cursorX * (cellSize + 1);
        int y2 = y + cursorY * (cellSize + 1);
        Draw.drawImage(sprites[2], x2 - 1, y2 - 1);
    }

    // =========================================================
    // TIMER SYSTEM
    // =========================================================

    private void resetTimer() {
        elapsedSeconds = 0;
        tickCounter = 0;
    }

    /**
     * Advance the timer by one tick; every 20 ticks add one second.
     * Called once per update in updateCursorMode().
     */
    private void tickTimer() {
        tickCounter++;
        // 20 ticks per second.
        if (tickCounter >= 20) {
            tickCounter = 0; // reset sub-counter
            addTime(1);                // count one second
        }
    }

    /**
     * Add seconds to the elapsed time.
     *
     * At 1800 seconds the time-out screen is entered.
     * From 1740 seconds the low-time warning is shown once, unless a penalty is still pending.
     */
    private void addTime(int amount) {
        elapsedSeconds += amount;
        // A time-out ends the call, so the warning below cannot replace state 11.
        if (elapsedSeconds >= 1800) {
            enterTimeUp(); // time is up
            return;
        }
        // The warning waits while more than one penalty second is pending, so it is never started
        // in the middle of a penalty animation; it fires on a later addTime instead.
        if (pendingPenalty <= 1 && !warningShown && elapsedSeconds >= 1740) {
            enterWarning(); // low-time warning
        }
    }

    /**
     * Draw the remaining time (1800 minus the elapsed seconds, never below 0).
     */
    private void drawTimer() {
        int remaining = 1800 - elapsedSeconds;
        // Penalties can push elapsed time past 1800.
        if (remaining < 0) {
            remaining = 0; // clamp time
        }
        int offX = (App.screenWidth - 240) >> 1;
        int offY = (App.screenHeight - 320) >> 1;
        PicrossGame.drawTimer(offX + timerOffsetX, offY + timerOffsetY, remaining);
    }

    // =========================================================
    // TIME-OUT STATE  (state 11)
    // The player ran out of time (elapsedSeconds >= 1800).
    // =========================================================

    /**
     * Enter the time-out state.
     */
    private void enterTimeUp() {
        state = 11;
        frames = 0;
        App.music.playTrack(4);
    }

    /**
     * After 32 frames switch to screen 13.
     */
    private void updateTimeUp() {
        if (frames > 32) {
            Navigator.goTo(13);
        }
    }

    /**
     * Draw the time-out screen: board + banner text 83 centred at the top.
     */
    private void drawTimeUp() {
        drawBoard();
        drawTimer();
        int w = PicrossGame.getTextWidth(83); // width of the banner text
        int x = screenOffsetX + ((240 - w) >> 1);
        int y = screenOffsetY + 19;
        // Three gaps of padding, wider than the warning banner's two.
        int drawWidth = w + bannerPadding * 3; // banner wider than the text
        GameScreen.drawCenteredImage(titleImage, x + (w >> 1), y, drawWidth);
        PicrossGame.drawText(x, y, 83, 0); // draw the text on top
    }

    // =========================================================
    // RESULT SCREEN  (state 10)
    // Shown after solving a puzzle:
    //   phase 0 - banner over the board for 40 frames
    //   phase 1 - score breakdown with the time bonus counted up
    // =========================================================

    /**
     * Switch to the result screen after the puzzle is solved.
     * Records the result, loads the result image and resets the count-up.
     */
    private void enterResults() {
        state = 10;
        frames = 0;
        // PicrossGame.countSolved is read here, before recordResult stores the new result.
        solvedBefore = PicrossGame.countSolved(PicrossGame.getSlot(0));
        recordResult();
        // Result images are stored one per puzzle starting at resource 47.
        sprites[8] = Resources.loadImage(47 + puzzleId);
        phase = 0;
        bonusTick = 0;
        bonusDone = false;
        bonusAccum = 0;
        // Can be negative only if elapsed time passed 1800, which enters state 11 instead.
        timeLeft = 1800 - elapsedSeconds;
        secondsToCount = timeLeft;
        Input.clear();
        PicrossGame.lastFrame = -1;
        App.music.playTrack(3);
    }

    /**
     * Result screen update.
     * After 40 frames the score breakdown is shown.
     * Keys 6/17 skip the count-up; key 23 skips it or, once it is done,
     * leaves the screen.
     */
    private void updateResults() {
        if (frames > 40) {
            phase = 1;
        }
        if (phase == 1) {
            switch (Input.pollKey()) {
                case 6:
                case 17: // skip the count-up and show the final total
                    if (!bonusDone) {
                        // 80 is where bonusTick stops, so all rows show at once.
                        bonusTick = 80; // force the breakdown to its final state
                        // Same value the count-up reaches: one point per remaining second.
                        bonusAccum = 1800 - elapsedSeconds;
                        bonusDone = true;
                    }
                    break;
                // The first press of key 23 only finishes the count-up; a second press is needed
                // to leave the screen.
                case 23: {
                        if (!bonusDone) {
                            bonusTick = 80; // force the breakdown to its final state
                            bonusAccum = 1800 - elapsedSeconds;
                            bonusDone = true;
                            return;
                        }
                        int slot = PicrossGame.getSlot(0);
                        // solvedBefore was read when the puzzle was solved, before recordResult
                        // recorded the result; the set is complete only if this solve made it 15.
                        if (solvedBefore == 14 && PicrossGame.countSolved(slot) == 15) {
                            // slot 3 leads to the closing popup, the others to their text popup
                            if (slot == 3) {
                                enterEnding();
                            } else {
                                enterSetPopup(GameScreen.order[slot]);
                            }
                            return;
                        }
                        Navigator.goTo(13);
                        return;
                    }
                // Key 23 returns in every path, so it never falls into default.
                default:
                    break;
            }
        }
    }

    /**
     * Result screen draw handler (state 10).
     * phase 0: the board with banner text 80.
     * phase 1: the score breakdown: remaining time, result image, level points,
     *          remaining seconds and the total with the counted-up time bonus.
     */
    private void drawResults() {
        if (phase == 0) {
            // Phase 0: draw the board with the banner on top
            drawBoard();
            drawTimer();
            int w = PicrossGame.getTextWidth(80); // banner text width
            int x = screenOffsetX + ((240 - w) >> 1);
            int y = screenOffsetY + 19;
            int drawWidth = w + bannerPadding * 3;
            GameScreen.drawCenteredImage(titleImage, x + (w >> 1), y, drawWidth);
            PicrossGame.drawText(x, y, 80, 0); // draw the text on top
            return;
        }
        // --- Phase 1: score breakdown ---
        PicrossGame.drawBackground();
        int x0 = screenOffsetX + 15;
        int y0 = screenOffsetY + 16;
        PicrossGame.drawFrame(x0 - 3, y0 - 3, 216, 284); // outer frame
        // Column for the numeric values (right side)
        int rightX = x0 + 210 - 51;
        PicrossGame.drawText(x0 + 3, y0 + 3 + 0, 67, 0);
        // --- remaining time row ---
        int rowY = y0 + 3 + 34;
        PicrossGame.drawText(x0 + 3, rowY, 31, 0);
        // display m:ss format for the remaining time
        int minutes = timeLeft / 60;
        // Remainder in seconds; e.g. 125 left shows 2:05.
        int seconds = timeLeft - minutes * 60;
        PicrossGame.drawTwoDigits(rightX - 12, rowY, minutes, 0);         // minutes
        PicrossGame.drawGlyph(rightX + 12, rowY, 43, 0);                  // separator
        PicrossGame.drawTwoDigits(rightX + 24, rowY, seconds, 0);         // seconds
        PicrossGame.drawAnimatedTile(x0 + 3 + 105, y0 + 3 + 102, sprites[8], difficulty, frames, 4, puzzleId, true);
        PicrossGame.drawText(x0 + 3, y0 + 3 + 153, 68, 0);
        PicrossGame.drawNumber(rightX, y0 + 3 + 153, levelPoints, 4);   // level points
        // Rows appear in turn: seconds after frame 20, total after frame 40.
        if (bonusTick > 20) {
            PicrossGame.drawText(x0 + 3, y0 + 3 + 187, 69, 0);
            PicrossGame.drawNumber(rightX, y0 + 3 + 187, bonusTime, 4); // remaining seconds
        }
        if (bonusTick > 40) {
            PicrossGame.drawText(x0 + 3, y0 + 3 + 221, 70, 0);
            PicrossGame.drawNumber(rightX, y0 + 3 + 221, bonusTotal + bonusAccum, 4); // total
        }
        PicrossGame.drawArrows(1);
        // --- Count-up: move 60 per frame while whole minutes remain, then 1 ---
        if (bonusTick < 80) {
            bonusTick++;
        }
        // The count-up starts after frame 60; 0:45 left means one step of 60 is skipped and 45
        // steps of 1 follow.
        if (!bonusDone && bonusTick > 60) {
            int minutesLeft = secondsToCount / 60;
            int secondsLeft = secondsToCount - minutesLeft * 60;
            // Whole minutes count down first, so 125 seconds takes 2 frames of 60 and 5 frames of
            // 1.
            if (minutesLeft > 0) {
                bonusAccum += 60;
                secondsToCount -= 60;
                return;
            }
            if (secondsLeft > 0) {
                bonusAccum++;
                secondsToCount--;
                return;
            }
            bonusDone = true;
        }
    }

    /**
     * Record the result and compute the score.
     *
     * time bonus = remaining seconds (1800 minus elapsed)
     * level points = 250 / 500 / 1000 based on difficulty:
     *    5x5  = 250 points
     *   10x10  = 500 points
     *   15x15  = 1000  points
     */
    private void recordResult() {
        // The time and the score are stored when PicrossGame.isBetterTime finds the time better
        // than the stored one, so a slower replay keeps both.
        // Time bonus: 1 point per remaining second
        int bonus = 1800 - elapsedSeconds;
        bonusTime = bonus;
        // Level points depend on the grid size
        switch (difficulty) {
            case 5:
                bonus += 250;
                levelPoints = 250;
                break;
            case 10:
                bonus += 500;
                levelPoints = 500;
                break;
            case 15:
                bonus += 1000;
                levelPoints = 1000;
                break;
        }
        // The shown total starts at the level points; the time bonus is added as it counts up, so
        // the final total equals bonus.
        bonusTotal = levelPoints;
        if (PicrossGame.isBetterTime(puzzleId, elapsedSeconds)) {
            PicrossGame.setScore(puzzleId, bonus);
            PicrossGame.setBestTime(puzzleId, elapsedSeconds);
        }
    }

    // =========================================================
    // GRID STATE CHECKS
    // =========================================================

    /**
     * Return true if every filled solution cell of the given row is filled by the player.
     * Used to hide completed rows on the clue panel.
     */
    private boolean isRowFilled(int row) {
        for (int col = 0; col < columns; col++) {
            byte cell = playerGrid[row][col];
            byte sol;
            // A crossed cell in the solution fails the check too, since cell 2 differs from 1.
            if ((sol = solution[row][col]) == 1 && cell != sol) {
                // solution has a filled cell the player has not filled
                return false;
            }
        }
        return true;
    }

    /**
     * Return true if every filled solution cell of the given column is filled by the player.
     * Used to hide completed columns on the clue panel.
     */
    private boolean isColumnFilled(int col) {
        for (int row = 0; row < rows; row++) {
            byte cell = playerGrid[row][col];
            byte sol;
            if ((sol = solution[row][col]) == 1 && cell != sol) {
                // solution has a filled cell the player has not filled
                return false;
            }
        }
        return true;
    }
}
