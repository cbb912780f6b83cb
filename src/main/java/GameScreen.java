/*
 * Runs the game's front-end screens: splash, language and sound questions, title, main menu, level
 * and puzzle selection, scores, options, help, link and quit screens. The BaseScreen state number
 * picks a case in onEnter, onTick and onPaint, so each state has its own load, tick and paint
 * method. onEnter always rebuilds the layout origin and the image slots before loading, and
 * onLeave drops them. Screens move on only through Navigator.goTo, and pass data through
 * PicrossGame settings and slots: level select writes slot 0, puzzle select reads it and writes
 * slot 1. Help and score scrolling lives in static fields so that paintHelp and tickHelpInPuzzle
 * can be called from outside, and several paint methods also advance counters, so those animations
 * run at the paint rate.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    // Generic centering origin used by many screens.
    private static int originX;
    private static int originY;
    /**
     * Image slots for one visit, eight of them, made by initLayout on each onEnter and set to null
     * by onLeave. What each slot holds depends on the state. Slot 0 is the header in states 6, 9
     * and 13, and slot 1 is the main picture in most states.
     */
    private Image[] images;
    private int selectedIndex;
    private int itemCount;
    /**
     * Main-menu position, an index into the 4-byte records of menuItems. loadMainMenu never resets
     * it, so the menu reopens on the last item used.
     */
    private int cursor;
    /**
     * Main-menu records of 4 bytes each: x and y offsets from the origin (read unsigned), icon
     * kind, and the state to go to on confirm.
     */
    private byte[] menuItems;
    private int selectedSet;
    private int level;
    private int solvedCount;
    private int puzzleIndex;
    /**
     * Puzzle-select table of 15 rows with 8 ints each; it is filled by loadPuzzleTable.
     */
    private int[] table;
    private byte[] options;
    /**
     * Marquee offset for the main-menu caption bar. drawBar advances it during paint, not during
     * tick.
     */
    private int scrollPos;
    /**
     * Pause counter for the caption marquee. Every cursor move sets it to 15, so a new caption
     * holds still for 15 paints before it starts to scroll.
     */
    private int delay;
    /**
     * Paint counter for the blinking title prompt; paintTitle reads it and increments it.
     */
    private int blinkTick;
    // Link screen: 0 while a link is offered, 1 for the "NO" screen.
    private int linkState;
    /**
     * Static, so it lasts across visits. The first splash pass sets it, and every later splash
     * skips the language question.
     */
    public static boolean launchedBefore;

    // Background and caption frame shown in state 4.
    private Image background;
    private Image title;
    /**
     * Maps a level position 0..5 to a puzzle set number; each of 0..5 appears exactly once. Level
     * select, the score pages and the theme unlock in buildOptions all go through it. For example,
     * level 1 and score page 1 both use set 5.
     */
    public static byte[] order = { 0, 5, 2, 4, 1, 3 };

    /**
     * Help illustration sheet: six bands of equal height stacked vertically. sheetHeight is the
     * height of one band.
     */
    private static Image sheet;
    /**
     * Arrow strip of four equal frames side by side. Frame 0 is drawn left of the title, frame 1
     * right of it, frame 2 at the top when scrolled down, and frame 3 at the bottom when more
     * content lies below.
     */
    private static Image arrowStrip;
    /**
     * Page index shared by the scores and help screens, kept in 0..5 by their tick methods.
     */
    private static int page;
    private static int titleText;
    /**
     * Text ids for up to four help rows on the current page; -1 means the row is absent.
     */
    private static int rowA;
    private static int rowB;
    private static int rowC;
    private static int rowD;
    /**
     * Tick methods change scrollY in 19-pixel steps and clamp it to maxScrollY. Only the paint
     * methods compute maxScrollY, so the scroll range is the one from the last page painted.
     */
    private static int scrollY;
    private static int maxScrollY;
    private static int sheetWidth;
    private static int sheetHeight;
    private static int arrowWidth;
    private static int arrowHeight;
    /**
     * Help flags. Each one chooses a band of the sheet to draw under a given text row: band 0
     * under row A; bands 1, 2 or 5 under row B; band 3 under row C; band 4 under row D.
     */
    private static boolean showBand0;
    private static boolean showBand1;
    private static boolean showBand2;
    private static boolean showBand3;
    private static boolean showBand4;
    private static boolean showBand5;

    /**
     * resetScroll and initLayout run before the state's load method because every load method
     * writes into the images array that initLayout creates. States 12 and 14 share one load
     * method; state 3 and any unlisted state load nothing.
     */
    public final void onEnter() {
        PicrossGame.resetScroll();
        initLayout();
        switch (state) {
            case 0: loadSplash(); break;
            case 1: loadLanguage(); break;
            case 2: loadSoundQuestion(); break;
            case 4: loadTitle(); break;
            case 5: loadMainMenu(); break;
            case 6: loadLevelSelect(); break;
            case 7: loadWapLinkIcon(); break;
            case 8: loadScores(); break;
            case 9: loadOptions(); break;
            case 10: loadHelp(); break;
            case 11: loadQuitQuestion(); break;
            case 12: loadOptionTextA(); break;
            case 13: loadPuzzleSelect(); break;
            case 14: loadOptionTextA(); break;
            case 15: loadOptionTextB(); break;
        }
    }

    /**
     * Images in the slots are dropped here, but fields outside them (background, title and the
     * static sheet and arrow strip) are cleared only where each state leaves.
     */
    public final void onLeave() {
        releaseImages();
        table = null;
        menuItems = null;
        options = null;
    }

    public final void onTick() {
        switch (state) {
            case 0: tickSplash(); break;
            case 1: tickLanguage(); break;
            case 2: tickSoundQuestion(); break;
            case 4: tickTitle(); break;
            case 5: tickMainMenu(); break;
            case 6: tickLevelSelect(); break;
            case 7: tickWapLink(); break;
            case 8: tickScores(); break;
            case 9: tickOptions(); break;
            case 10: tickHelp(); break;
            case 11: tickQuitQuestion(); break;
            case 12: tickOptionTextA(); break;
            case 13: tickPuzzleSelect(); break;
            case 14: tickOptionTextA(); break;
            case 15: tickOptionTextB(); break;
        }
        // Runs after whichever state tick ran, even when no case matched.
        Input.clear();
    }

    public final void onPaint() {
        switch (state) {
            case 0: paintSplash(); break;
            case 1: paintLanguage(); break;
            case 2: paintSoundQuestion(); break;
            case 4: paintTitle(); break;
            case 5: paintMainMenu(); break;
            case 6: paintLevelSelect(); break;
            case 7: paintWapLink(); break;
            case 8: paintScores(); break;
            case 9: paintOptions(); break;
            case 10: paintHelp(); break;
            case 11: paintQuitQuestion(); break;
            case 12: paintOptionTextA(); break;
            case 13: paintPuzzleSelect(); break;
            case 14: paintOptionTextA(); break;
            case 15: paintOptionTextB(); break;
        }
    }

    /**
     * The layout is designed for 240 by 320 and centred on the screen. A 360 by 640 screen gives
     * originX 60 and originY 160; a smaller screen gives negative origins.
     */
    private void initLayout() {
        originX = (App.screenWidth - 240) >> 1;
        originY = (App.screenHeight - 320) >> 1;
        images = new Image[8];
    }

    // Release all loaded images.
    private void releaseImages() {
        // Clears all eight slots; the array itself is then dropped, so images must be recreated by
        // initLayout before the next load.
        for (int k = 0; k < 8; k++) {
            images[k] = null;
        }
        images = null;
    }

    private void loadHeaderImage() {
        images[0] = PicrossGame.getThemeImage(9);
    }

    /**
     * value is a text id. Slot 0 must already hold the header, so every state that calls this
     * first calls loadHeaderImage.
     */
    private void drawHeader(int value) {
        // The header image is 223 pixels wide and is centred horizontally; the title text is
        // centred over it 2 pixels from the top.
        Draw.drawImage(images[0], (App.screenWidth - 223) >> 1, 0);
        int width = PicrossGame.getTextWidth(value);
        PicrossGame.drawText((App.screenWidth - width) >> 1, 2, value, 1);
    }

    /**
     * Setting 3 is the theme index that changeOption row 2 updates; any value outside 1..5, 0
     * included, takes the default colour. The two fills overlap into a box whose four corner
     * pixels stay unpainted. The whole box is shifted down and right by offset, so when the image
     * is then drawn at (x, y), a strip offset pixels wide shows below and to the right as a
     * shadow. drawItem uses 3 and drawCell uses 2.
     */
    private static void drawFrame(int x, int y, int w, int h, int offset) {
        int color;
        switch (PicrossGame.getSetting(3)) {
            case 1: color = 0xFF904040; break;
            case 2: color = 0xFF514B8B; break;
            case 3: color = 0xFF494949; break;
            case 4: color = 0xFF3F7C33; break;
            case 5: color = 0xFF698495; break;
            default: color = 0xFF7E6936; break;
        }
        Draw.fillRect(x + offset + 1, y + offset, w - 2, h, color);
        Draw.fillRect(x + offset, y + offset + 1, w, h - 2, color);
    }

    private void loadSplash() {
        images[1] = Resources.loadImage(7);
    }

    private void tickSplash() {
        // Holds the splash for 16 frames. The first time it goes to state 1 and sets
        // launchedBefore, so later passes go straight to state 2.
        if (frames >= 16) {
            if (launchedBefore) {
                Navigator.goTo(2);
            } else {
                launchedBefore = true;
                Navigator.goTo(1);
            }
        }
    }

    /**
     * The 160 by 95 logo is centred on the whole screen rather than on the layout origin.
     */
    private void paintSplash() {
        Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, 0xFFFFFFFF);
        Draw.drawImage(images[1], (App.screenWidth - 160) >> 1, (App.screenHeight - 95) >> 1);
    }

    /**
     * The marker starts on the stored language, index 0..5.
     */
    private void loadLanguage() {
        selectedIndex = PicrossGame.getSetting(1);
    }

    private void tickLanguage() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                // Six entries, 0..5, matching the six texts drawn in paintLanguage; the index
                // stays clamped at both ends.
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
            case 9:
            case 14:
                if (selectedIndex < 5) {
                    selectedIndex++;
                }
                break;
            case 6:
            case 17:
            case 23:
                // Stores the choice, then goes on to the sound question (state 2).
                PicrossGame.setLanguage(selectedIndex);
                Navigator.goTo(2);
                break;
        }
    }

    /**
     * Texts 1 to 6 are drawn 17 pixels apart from originY + 140, so the last one sits at originY +
     * 225. Glyph 68 marks the selected line, 15 pixels to the left of its text.
     */
    private void paintLanguage() {
        PicrossGame.drawBackground();
        PicrossGame.drawFrame(originX + 24, originY + 85, 192, 170);
        PicrossGame.drawTextWrapped(originX + 29, originY + 90, 182, 45, 0, 1, 0);
        int x = originX + 79;
        int y = originY + 140;
        for (int k = 0; k < 6; k++) {
            PicrossGame.drawText(x, y, 1 + k, 0);
            if (k == selectedIndex) {
                PicrossGame.drawGlyph(originX + 64, y, 68, 0);
            }
            y += 17;
        }
        PicrossGame.drawArrows(1);
    }

    /**
     * Setting 2 holds 0 or 1, which is also the marker index here.
     */
    private void loadSoundQuestion() {
        selectedIndex = PicrossGame.getSetting(2);
    }

    private void tickSoundQuestion() {
        switch (Input.pollKey()) {
            case 6:
            case 17:
            case 23:
                // Setting 2 is stored as 0 or 1, and 0 means sound on. tickOptions's row 0
                // relies on the same encoding.
                PicrossGame.setSetting(2, selectedIndex == 0 ? 0 : 1);
                MidiPlayer.setSoundEnabled(selectedIndex == 0);
                Navigator.goTo(4);
                break;
            // These keys set the index directly, with no wrap.
            case 3:
            case 13:
                selectedIndex = 0;
                break;
            case 9:
            case 14:
                selectedIndex = 1;
                break;
        }
    }

    private void paintSoundQuestion() {
        PicrossGame.drawBackground();
        PicrossGame.drawFrame(originX + 20, originY + 105, 200, 110);
        PicrossGame.drawTextWrapped(originX + 25, originY + 110, 190, 45, 7, 1, 0);
        PicrossGame.drawText(originX + 100, originY + 165, 8, 0);
        PicrossGame.drawText(originX + 100, originY + 185, 9, 0);
        // Marker rows are 165 and 185, the same y values as the two option texts above.
        int y = selectedIndex == 1 ? 185 : 165;
        PicrossGame.drawGlyph(originX + 85, originY + y, 68, 0);
        PicrossGame.drawArrows(1);
    }

    private void loadTitle() {
        background = Resources.loadImage(159);
        // Caption frame stretched by drawCenteredImage; paintTitle fails softly with a null
        // title because that method returns early.
        title = Resources.loadImage(11, "P5");
        blinkTick = 0;
    }

    /**
     * background and title are not in the image slots, so onLeave would not clear them; they are
     * nulled here before moving to the menu.
     */
    private void tickTitle() {
        switch (Input.pollKey()) {
            case 6:
            case 17:
                background = null;
                title = null;
                Navigator.goTo(5);
                break;
        }
    }

    /**
     * Layout trace with a text width of 100: x = originX + 70, the caption centre is x + 50 =
     * originX + 120 (the layout centre), maxWidth is 134, and y = originY + 278. The caption is
     * drawn before the text, so the text lies on top.
     */
    private void paintTitle() {
        Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, 0xFF000000);
        Draw.drawImage(background, originX, originY);
        int original = 85;
        int titleWidth = PicrossGame.getTextWidth(original);
        int x = originX + ((240 - titleWidth) >> 1);
        int w = titleWidth + 24;
        int y = (originY + 256) + 22;
        drawCenteredImage(title, x + (titleWidth >> 1), y, w + 10);
        // The text is hidden while the low four bits of blinkTick are 0..3, so it shows on 12 of
        // every 16 paints.
        if ((blinkTick & 15) > 3) {
            PicrossGame.drawText(x, y, original, 0);
        }
        blinkTick++;
    }

    /**
     * playTrack(0) starts the menu music; confirming any item calls stopAll before navigating.
     */
    private void loadMainMenu() {
        loadMenuImages();
        PicrossGame.loadThemeSprite();
        loadMenuItems();
        scrollPos = 0;
        delay = 0;
        App.music.playTrack(0);
    }

    /**
     * Keys 3/13 and 9/14 move the cursor by 2, keys 5/15 and 7/16 by 1, always within 0..itemCount
     * - 1. With 5 items and cursor 3, key 9 is refused (3 < 3 is false) while key 7 moves to 4.
     * Each move restarts the caption marquee.
     */
    private void tickMainMenu() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                if (cursor >= 2) {
                    cursor -= 2;
                    scrollPos = 0;
                    delay = 15;
                }
                break;
            case 9:
            case 14:
                if (cursor < itemCount - 2) {
                    cursor += 2;
                    scrollPos = 0;
                    delay = 15;
                }
                break;
            case 5:
            case 15:
                if (cursor > 0) {
                    cursor--;
                    scrollPos = 0;
                    delay = 15;
                }
                break;
            case 7:
            case 16:
                if (cursor < itemCount - 1) {
                    cursor++;
                    scrollPos = 0;
                    delay = 15;
                }
                break;
            case 6:
            case 17:
            case 23:
                App.music.stopAll();
                // Byte 3 of the selected 4-byte record is the state number to go to.
                int i = cursor << 2;
                Navigator.goTo(menuItems[i + 3]);
                break;
        }
    }

    /**
     * Byte 2 of each record, the kind, chooses both the 50-pixel column in the icon strip and the
     * caption text shown in the bar; kinds outside 0..5 leave the caption id at 0. The & 255 reads
     * the offsets as 0..255, so a stored byte of -56 places the item 200 pixels from the origin.
     */
    private void paintMainMenu() {
        PicrossGame.drawBackground();
        PicrossGame.drawThemeSprite(frames);
        Draw.drawImage(images[1], (App.screenWidth - 223) >> 1, originY + 18);
        int i = 0;
        for (int k = 0; k < itemCount; k++) {
            drawItem(originX + (menuItems[i + 0] & 255), originY + (menuItems[i + 1] & 255), menuItems[i + 2], k == cursor);
            i += 4;
        }
        byte kind = menuItems[(cursor << 2) + 2];
        int r = 0;
        switch (kind) {
            case 0: r = 11; break;
            case 1: r = 14; break;
            case 2: r = 13; break;
            case 3: r = 12; break;
            case 4: r = 45; break;
            case 5: r = 16; break;
        }
        drawBar(r);
        PicrossGame.drawArrows(1);
    }

    /**
     * Slots 2 and 3 are the themed icon strips for normal and selected items, and slot 4 is the
     * caption bar.
     */
    private void loadMenuImages() {
        images[1] = PicrossGame.getThemeImage(8);
        images[2] = PicrossGame.loadThemedImage(10, 2, 0);
        images[3] = PicrossGame.loadThemedImage(10, 2, 1);
        images[4] = PicrossGame.getThemeImage(11);
    }

    private boolean hasWapLink() {
        if (wapLinkUrl() == null) {
            return false;
        }
        return true;
    }

    private void loadMenuItems() {
        // With the WAP-LINK attribute present the menu has 6 items and uses the larger layout;
        // otherwise it has 5. itemCount must match the number of 4-byte records in menuItems.
        if (hasWapLink()) {
            itemCount = 6;
            menuItems = Resources.loadBytes(150);
        } else {
            itemCount = 5;
            menuItems = Resources.loadBytes(151);
        }
    }

    /**
     * The icon strip holds one 50 by 50 icon per kind, so kind 3 is read from x 150. Selected
     * items draw from slot 3 instead of slot 2.
     */
    private void drawItem(int x, int y, int value, boolean selected) {
        int idx = 2;
        if (selected) {
            idx = 3;
        }
        drawFrame(x, y, 50, 50, 3);
        Draw.drawRegion(images[idx], x, y, value * 50, 0, 50, 50, 0);
    }

    /**
     * The bar is placed with a fixed width of 134 at 36 pixels above the screen bottom, while the
     * clip uses the image's own width less 4 pixels on each side. Only text wider than barWidth -
     * 12 scrolls. Trace with barWidth 134 and text width 200: once delay reaches 0, scrollPos
     * grows by 2 each paint; after it passes 200 the text has left on the left side, and -134
     * makes it re-enter from the right.
     */
    private void drawBar(int value) {
        int x = (App.screenWidth - 134) >> 1;
        int y = App.screenHeight - 36;
        Draw.drawImage(images[4], x, y);
        int barWidth = Draw.imageWidth(images[4]);
        int width = PicrossGame.getTextWidth(value);
        Draw.saveClip();
        Draw.setClip(x + 4, y + 0, barWidth - 8, 19);
        if (width > barWidth - 12) {
            if (delay > 0) {
                delay--;
            } else {
                scrollPos += 2;
                if (scrollPos > width) {
                    scrollPos = -barWidth;
                }
            }
        }
        PicrossGame.drawText((x + 4) - scrollPos, y + 0, value, 0);
        Draw.restoreClip();
    }

    /**
     * Entry always starts at level 0, whatever level was chosen last time.
     */
    private void loadLevelSelect() {
        loadHeaderImage();
        selectLevel(0);
    }

    private void tickLevelSelect() {
        switch (Input.pollKey()) {
            case 5:
            case 15:
                if (level > 0) {
                    selectLevel(level - 1);
                }
                break;
            case 7:
            case 16:
                if (level < 5) {
                    selectLevel(level + 1);
                }
                break;
            case 6:
            case 17:
            case 23:
                // Level 0 always opens. Level n opens only when set order[n - 1] has all 15
                // puzzles solved, and otherwise confirm does nothing. For example, level 2 needs
                // set 5 complete.
                if (level != 0) {
                    if (PicrossGame.countSolved(order[level - 1]) == 15) {
                        confirmLevel();
                    }
                } else {
                    confirmLevel();
                }
                break;
            case 22:
                Navigator.goTo(5);
                break;
        }
    }

    /**
     * Text 19 + level describes the level. Glyphs 51 and 68 appear only on the sides toward which
     * the level can still move.
     */
    private void paintLevelSelect() {
        PicrossGame.drawBackground();
        drawHeader(18);
        drawFrame(originX + 60, originY + 80, 120, 120, 3);
        Draw.drawImage(images[1], originX + 60, originY + 80);
        PicrossGame.drawTextWrapped(0, originY + 208, App.screenWidth, App.screenHeight, 19 + level, 1, 0);
        if (level > 0) {
            PicrossGame.drawGlyph(originX + 15, originY + 208, 51, 0);
        }
        if (level < 5) {
            PicrossGame.drawGlyph((originX + 240 - 27), originY + 208, 68, 0);
        }
        drawFooter();
        PicrossGame.drawArrows(3);
    }

    /**
     * The counts are centred on a 60-pixel block: solved count at x, glyph 44 at x + 24, and the
     * fixed 15 at x + 36.
     */
    private void drawFooter() {
        PicrossGame.drawTextWrapped(0, originY + 230, App.screenWidth, App.screenHeight, 25, 1, 2);
        int y = originY + 252;
        int x;
        // Footer shows solvedCount against 15, the number of puzzles in a set.
        PicrossGame.drawTwoDigits(x = (App.screenWidth - 60) >> 1, y, solvedCount, 2);
        PicrossGame.drawGlyph(x + 24, y, 44, 2);
        PicrossGame.drawTwoDigits(x + 36, y, 15, 2);
    }

    /**
     * Each call replaces slot 1 with the preview for the new level, so moving between levels loads
     * a new image every time.
     */
    private void selectLevel(int newLevel) {
        selectedSet = order[newLevel];
        level = newLevel;
        solvedCount = PicrossGame.countSolved(order[newLevel]);
        // The preview uses image 34 + level for an unlocked level and image 40 for a locked one.
        // The lock rule is the same as in tickLevelSelect.
        if (newLevel == 0) {
            images[1] = Resources.loadImage(34 + newLevel);
        } else {
            if (PicrossGame.countSolved(order[newLevel - 1]) == 15) {
                images[1] = Resources.loadImage(34 + newLevel);
            } else {
                images[1] = Resources.loadImage(40);
            }
        }
        solvedCount = PicrossGame.countSolved(order[newLevel]);
    }

    private void confirmLevel() {
        // Slot 0 carries the chosen set to state 13, which reads it back in loadPuzzleSelect and
        // loadPuzzleTable.
        PicrossGame.setSlot(0, selectedSet);
        Navigator.goTo(13);
    }

    /**
     * loadPuzzleTable must run before setSelection, because setSelection reads the table. A
     * negative count is treated as 0. With every puzzle solved the cursor starts at 0; otherwise
     * it starts at index solvedCount, so 6 solved puzzles select cell 6.
     */
    private void loadPuzzleSelect() {
        loadHeaderImage();
        loadPuzzleSelectImages();
        loadPuzzleTable();
        solvedCount = PicrossGame.countSolved(PicrossGame.getSlot(0));
        if (solvedCount < 0) {
            solvedCount = 0;
        }
        if (solvedCount == 15) {
            setSelection(0);
        } else {
            setSelection(solvedCount);
        }
    }

    /**
     * Backward moves are bounded only by 0 in moveSelection, and forward moves also by
     * solvedCount. Trace with solvedCount 6: from index 1 the key 9 jump is allowed (5 < 6) and
     * lands on 6; from index 2 it is refused (6 < 6 is false).
     */
    private void tickPuzzleSelect() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                moveSelection(-5);
                break;
            case 9:
            case 14:
                // Moving right is allowed up to one past the last filled puzzle, so at most the
                // next unsolved puzzle is reachable. Moving down needs puzzleIndex + 5 <=
                // solvedCount, for the same reason.
                if ((puzzleIndex + 4) < solvedCount) {
                    moveSelection(5);
                }
                break;
            case 5:
            case 15:
                moveSelection(-1);
                break;
            case 7:
            case 16:
                if (puzzleIndex < solvedCount) {
                    moveSelection(1);
                }
                break;
            case 6:
            case 17:
            case 23:
                pickSelection();
                break;
            case 22:
                Navigator.goTo(6);
                break;
        }
    }

    private void paintPuzzleSelect() {
        PicrossGame.drawBackground();
        drawHeader(30);
        drawGrid();
        drawPreview();
        PicrossGame.drawArrows(3);
    }

    /**
     * Slot 3 is the preview frame, and slots 4 and 5 are the normal and selected cell backgrounds.
     */
    private void loadPuzzleSelectImages() {
        images[3] = Resources.loadImage(0);
        images[4] = PicrossGame.loadThemedImage(1, 2, 0);
        images[5] = PicrossGame.loadThemedImage(1, 2, 1);
    }

    // Each table row holds 8 ints: id, tile size, tile x, tile y, best time.
    private void loadPuzzleTable() {
        byte[] bs;
        // Slot 0, written by confirmLevel, picks both the set's tile sheet (image 41 + sel) and
        // its data (bytes 152 + sel).
        int sel = PicrossGame.getSlot(0);
        images[1] = Resources.loadImage(41 + sel);
        bs = Resources.loadBytes(152 + sel);
        // Data layout: byte 0 is the count n, then 3 signed bytes per puzzle giving tile size,
        // tile x and tile y. The table holds 15 rows, so n must not exceed 15; rows past n stay
        // all zero. Puzzle ids are sel * 15 + k, so set 2 gives ids 30 to 44.
        table = new int[120];
        byte n = bs[0];
        int value = sel * 15;
        int p = 1;
        int t = 0;
        for (int k = 0; k < n; k++) {
            table[t + 0] = value;
            table[t + 1] = bs[p + 0];
            table[t + 2] = bs[p + 1];
            table[t + 3] = bs[p + 2];
            table[t + 4] = PicrossGame.getBestTime(value);
            p += 3;
            t += 8;
            value++;
        }
    }

    /**
     * Rows are 8 ints apart, so row 3, column 4 (its best time) is table[28].
     */
    private int tableValue(int row, int col) {
        return table[(row << 3) + col];
    }

    /**
     * Targets outside 0..14 are ignored, not clamped: from index 2, a move of -5 does nothing.
     */
    private void moveSelection(int delta) {
        int target;
        if ((target = puzzleIndex + delta) >= 0 && target < 15) {
            setSelection(target);
        }
    }

    /**
     * Loads the animated preview, image 47 + puzzle id. frames, which drawPreview passes to
     * drawAnimatedTile, is reset to 0 on each change, and PicrossGame.lastFrame is set to -1.
     */
    private void setSelection(int puzzleIndex) {
        this.puzzleIndex = puzzleIndex;
        int value = tableValue(puzzleIndex, 0);
        images[2] = Resources.loadImage(47 + value);
        PicrossGame.lastFrame = -1;
        frames = 0;
    }

    /**
     * Slot 1 carries the chosen puzzle id to state 64.
     */
    private void pickSelection() {
        PicrossGame.setSlot(1, tableValue(puzzleIndex, 0));
        Navigator.goTo(64);
    }

    /**
     * Cell n sits at row n / 5 and column n % 5, on a 42-pixel horizontal and 37-pixel vertical
     * pitch. Cell 7 is at originX + 104, originY + 197.
     */
    private void drawGrid() {
        int y = originY + 160;
        int x = originX + 20;
        int n = 0;
        for (int r = 0; r < 3; r++) {
            int cx = x;
            for (int c = 0; c < 5; c++) {
                drawCell(cx, y, n, n == puzzleIndex);
                n++;
                cx += 42;
            }
            y += 37;
        }
    }

    private void drawCell(int x, int y, int cellIndex, boolean selected) {
        drawFrame(x, y, 32, 32, 2);
        int imgIdx;
        if (!selected) {
            imgIdx = 4;
        } else {
            imgIdx = 5;
        }
        Draw.drawImage(images[imgIdx], x, y);
        int row = cellIndex << 3;
        // An unsolved puzzle (best time 0) has no tile to show, and a placeholder glyph is drawn
        // instead. Otherwise the square tile is centred in the 32 pixel cell; for example tw = 24
        // gives a 4 pixel inset.
        if (table[row + 4] != 0) {
            int tw = table[row + 1];
            int tx = table[row + 2];
            int ty = table[row + 3];
            Draw.drawRegion(images[1], x + ((32 - tw) >> 1), y + ((32 - tw) >> 1), tx, ty, tw, tw, 0);
        } else {
            PicrossGame.drawGlyph(x + 10, y + 6, 36, 1);
        }
        int tone = 2;
        if (selected) {
            tone = 0;
        }
        // The cell's number is drawn as glyph cellIndex at its top-left corner, in tone 0 when
        // selected and tone 2 otherwise.
        PicrossGame.drawGlyph(x - 2, y - 5, cellIndex, tone);
    }

    /**
     * A best time of 0 marks an unsolved puzzle. The clock still draws it, but only the empty
     * preview frame is shown, with no animation.
     */
    private void drawPreview() {
        int sel = tableValue(puzzleIndex, 0);
        int total = PicrossGame.getBestTime(sel);
        int x = originX + 130;
        int y = originY + 60;
        PicrossGame.drawClock(originX + 40, originY + 60, total);
        drawFrame(x, y, 91, 91, 2);
        Draw.drawImage(images[3], x, y);
        if (total != 0) {
            int tileSize = tableValue(puzzleIndex, 1);
            PicrossGame.drawAnimatedTile(x + 2, y + 2, images[2], tileSize, frames, 4, sel, false);
        }
    }

    private void loadOptions() {
        loadHeaderImage();
        buildOptions();
    }

    /**
     * Rows 0 to 4. Keys 5/15 and 7/16 change the value of rows 0 to 2. Confirm keys 17 and 23 open
     * the text screens for rows 3 and 4 (states 14 and 15) and otherwise return to the menu, as
     * key 22 does. changeOption writes each setting as it changes, so leaving needs no save step.
     */
    private void tickOptions() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
            case 9:
            case 14:
                if (selectedIndex < 4) {
                    selectedIndex++;
                }
                break;
            case 5:
            case 15:
                changeOption(-1);
                break;
            case 7:
            case 16:
                changeOption(1);
                break;
            case 17:
            case 23:
                if (selectedIndex == 3) {
                    Navigator.goTo(14);
                } else if (selectedIndex == 4) {
                    Navigator.goTo(15);
                } else {
                    Navigator.goTo(5);
                }
                break;
            case 22:
                Navigator.goTo(5);
                break;
        }
    }

    /**
     * These y values are not offset by originY. The three value rows sit at 82, 127 and 172, text
     * 86 at 217 and text 87 at 239; style 2 marks the selected line.
     */
    private void paintOptions() {
        PicrossGame.drawBackground();
        drawHeader(12);
        int y = 82;
        for (int k = 0; k < 3; k++) {
            drawOption(k, y, k == selectedIndex);
            y += 45;
        }
        int style3 = 0;
        if (selectedIndex == 3) {
            style3 = 2;
        }
        PicrossGame.drawTextWrapped(0, y, App.screenWidth, App.screenHeight, 86, 1, style3);
        y += 22;
        int style4 = 0;
        if (selectedIndex == 4) {
            style4 = 2;
        }
        PicrossGame.drawTextWrapped(0, y, App.screenWidth, App.screenHeight, 87, 1, style4);
        PicrossGame.drawArrows(3);
    }

    // Each option uses 4 bytes: label, current value, value count, first value label.
    private void buildOptions() {
        // Three rows: sound (labels 33 and 34), language (labels 1 to 6, the same texts as the
        // language screen) and theme (labels from 19).
        options = new byte[12];
        options[0] = 32;
        options[1] = PicrossGame.getSetting(2);
        options[2] = 2;
        options[3] = 33;
        options[4] = 36;
        options[5] = PicrossGame.getSetting(1);
        options[6] = 6;
        options[7] = 1;
        options[8] = 35;
        options[9] = PicrossGame.getSetting(3);
        options[10] = (byte) PicrossGame.getThemeCount();
        options[11] = 19;
        // Each later check overrides the earlier ones, so the theme count ends as 2 plus the
        // largest k in 0..4 whose set order[k] is complete, or 1 if none is. With only order[0]
        // and order[3] complete it is 5.
        options[10] = 1;
        if (PicrossGame.countSolved(order[0]) == 15) {
            options[10] = 2;
        }
        if (PicrossGame.countSolved(order[1]) == 15) {
            options[10] = 3;
        }
        if (PicrossGame.countSolved(order[2]) == 15) {
            options[10] = 4;
        }
        if (PicrossGame.countSolved(order[3]) == 15) {
            options[10] = 5;
        }
        if (PicrossGame.countSolved(order[4]) == 15) {
            options[10] = 6;
        }
    }

    /**
     * The value label is the first label id plus the current value, so the language row at value 2
     * shows text 3. The side glyphs show only for the selected row, and only toward values that
     * still exist.
     */
    private void drawOption(int row, int y, boolean selected) {
        int base = row << 2;
        PicrossGame.drawTextWrapped(0, y, App.screenWidth, App.screenHeight, options[base + 0], 1, 0);
        byte pos = options[base + 1];
        int off = 0;
        if (selected) {
            off = 2;
        }
        PicrossGame.drawTextWrapped(0, y + 17, App.screenWidth, App.screenHeight, options[base + 3] + pos, 1, off);
        if (selected) {
            if (pos > 0) {
                PicrossGame.drawGlyph(8, y + 17, 51, 0);
            }
            if (pos < options[base + 2] - 1) {
                PicrossGame.drawGlyph(App.screenWidth - 20, y + 17, 68, 0);
            }
        }
    }

    /**
     * Rows 3 and 4 have no value, so the method returns for them. The new value is clamped, not
     * wrapped, to 0..count - 1. With a count of 0, next becomes -1 and the final check leaves
     * everything unchanged.
     */
    private void changeOption(int delta) {
        if (selectedIndex > 2) {
            return;
        }
        int base = selectedIndex << 2;
        int cur = options[base + 1];
        int max = options[base + 2];
        int next;
        if ((next = cur + delta) < 0) {
            next = 0;
        }
        if (next > max - 1) {
            next = max - 1;
        }
        if (next >= 0 && next < max) {
            options[base + 1] = (byte) next;
            switch (selectedIndex) {
                // Setting 2 uses 0 for sound on, and turning it on plays track 5.
                case 0:
                    PicrossGame.setSetting(2, next == 0 ? 0 : 1);
                    MidiPlayer.setSoundEnabled(next == 0);
                    if (next == 0) {
                        App.music.playTrack(5);
                    }
                    break;
                case 1:
                    PicrossGame.setLanguage(next);
                    break;
                case 2:
                    // The header is a themed image, so it is reloaded to follow the new theme.
                    PicrossGame.setTheme(next);
                    images[0] = null;
                    loadHeaderImage();
                    break;
            }
        }
    }
    /**
     * maxScrollY starts at 0, so scrolling down does nothing until the first paint has measured
     * the list.
     */
    private static void loadScores() {
        arrowStrip = PicrossGame.getThemeImage(160);
        arrowWidth = Draw.imageWidth(arrowStrip) / 4;
        arrowHeight = Draw.imageHeight(arrowStrip);
        page = 0;
        scrollY = 0;
        maxScrollY = 0;
    }

    /**
     * Steps of 19 pixels match the row height of the list. Changing page resets the scroll to the
     * top.
     */
    private static void tickScores() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                if (scrollY > 0) {
                    scrollY -= 19;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                break;
            case 9:
            case 14:
                if (scrollY < maxScrollY) {
                    scrollY += 19;
                }
                if (scrollY >= maxScrollY) {
                    scrollY = maxScrollY;
                }
                break;
            case 5:
            case 15:
                if (page > 0) {
                    page--;
                    scrollY = 0;
                }
                break;
            case 7:
            case 16:
                if (page < 5) {
                    page++;
                    scrollY = 0;
                }
                break;
            case 22:
                arrowStrip = null;
                Navigator.goTo(5);
                break;
        }
    }

    private static void paintScores() {
        int ox = originX;
        int oy = originY;
        Draw.saveClip();
        PicrossGame.drawBackground();
        titleText = 38;
        switch (page) {
            case 0: titleText = 38; break;
            case 1: titleText = 43; break;
            case 2: titleText = 40; break;
            case 3: titleText = 41; break;
            case 4: titleText = 39; break;
            case 5: titleText = 42; break;
        }
        // Panel height leaves room for the down arrow. For example arrowHeight 20 gives h = 300 -
        // 15 - 16 = 269.
        int h = 300 - (arrowHeight * 3) / 4 - 16;
        PicrossGame.drawFrame(ox + 16, oy + 12, 208, h + 8);
        int x = 20 + ox;
        int y = 16 + oy;
        int third = arrowWidth / 3;
        switch (page) {
            case 0:
                // The arrows are set a third of their width into the panel edge; only arrows
                // toward pages that exist are drawn.
                Draw.drawRegion(arrowStrip, (x + 200) - third, y + 9, arrowWidth * 1, 0, arrowWidth, arrowHeight, 0);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                Draw.drawRegion(arrowStrip, (x - arrowWidth) + third, y + 9, arrowWidth * 0, 0, arrowWidth, arrowHeight, 0);
                Draw.drawRegion(arrowStrip, (x + 200) - third, y + 9, arrowWidth * 1, 0, arrowWidth, arrowHeight, 0);
                break;
            case 5:
                Draw.drawRegion(arrowStrip, (x - arrowWidth) + third, y + 9, arrowWidth * 0, 0, arrowWidth, arrowHeight, 0);
                break;
        }
        PicrossGame.drawTextWrapped(x, y, 176, h, titleText, 1, 1);
        int yy = y + 76;
        int hh = h - 76;
        Draw.clipRect(x, yy, 200, hh);
        int rowY = yy;
        int total = 0;
        int width = PicrossGame.getTextWidth(84);
        // Centres the row (text 84 plus 108 pixels of number, glyph and score) within 200 pixels.
        // A text width of 40 gives startX = (200 - 148) / 2 = 26.
        int startX = (200 - (width + 108)) >> 1;
        for (int k = 0; k < 15; k++) {
            PicrossGame.drawText(x + startX, rowY - scrollY, 84, 0);
            PicrossGame.drawTwoDigitsOptional(x + startX + width + 12, rowY - scrollY, k + 1, 0, true);
            PicrossGame.drawGlyph(x + startX + width + 36, rowY - scrollY, 43, 0);
            int cnt;
            // Score ids are order[page] * 15 + k, the same puzzle ids that loadPuzzleTable uses. A
            // score of 0 or less shows four glyph 40 placeholders instead.
            if ((cnt = PicrossGame.getScore(order[page] * 15 + k)) > 0) {
                PicrossGame.drawNumber(x + startX + width + 60, rowY - scrollY, cnt, 4);
            } else {
                PicrossGame.drawGlyph(x + startX + width + 60, rowY - scrollY, 40, 0);
                PicrossGame.drawGlyph(x + startX + width + 72, rowY - scrollY, 40, 0);
                PicrossGame.drawGlyph(x + startX + width + 84, rowY - scrollY, 40, 0);
                PicrossGame.drawGlyph(x + startX + width + 96, rowY - scrollY, 40, 0);
            }
            rowY += 19;
            total += 19;
        }
        Draw.restoreClip();
        // Fifteen rows give total = 285. With h = 269, hh is 193 and maxScrollY is 92, so
        // scrolling goes 0, 19, ..., 76 and then clamps to 92.
        maxScrollY = 0;
        if (total > hh) {
            maxScrollY = total - hh;
            if (scrollY > 0) {
                Draw.drawRegion(arrowStrip, ox + ((240 - arrowWidth) >> 1), oy, arrowWidth * 2, 0, arrowWidth, arrowHeight, 0);
            }
            if (scrollY < maxScrollY) {
                Draw.drawRegion(arrowStrip, ox + ((240 - arrowWidth) >> 1), oy + (300 - arrowHeight), arrowWidth * 3, 0, arrowWidth, arrowHeight, 0);
            }
        }
        PicrossGame.drawArrows(2);
    }

    /**
     * A missing attribute is treated as an empty string and gets link state 0. Only the exact
     * value "NO" selects state 1. The image is loaded by file name rather than by resource id.
     */
    private void loadWapLinkIcon() {
        String url = wapLinkUrl();
        if (url == null) {
            url = "";
        }
        String file;
        if (url.equals("NO")) {
            linkState = 1;
            file = "NoWapLink1.png";
        } else {
            linkState = 0;
            file = "WapLink1.png";
        }
        images[1] = Resources.loadImageFile(file);
    }

    /**
     * Key 23 opens the link in state 0 or returns to the menu in state 1. Key 22 returns to the
     * menu only in state 0.
     */
    private void tickWapLink() {
        switch (Input.pollKey()) {
            case 23:
                if (linkState == 0) {
                    openWapLink();
                } else {
                    Navigator.goTo(5);
                }
                break;
        }
        if (linkState == 0) {
            if (Input.pollKey() == 22) {
                Navigator.goTo(5);
            }
        }
    }

    /**
     * The icon is centred on the whole screen and skipped if it failed to load. The soft-key style
     * follows the link state.
     */
    private void paintWapLink() {
        Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, 0xFF000000);
        if (images[1] != null) {
            int w = Draw.imageWidth(images[1]);
            int h = Draw.imageHeight(images[1]);
            int x = (App.screenWidth - w) >> 1;
            int y = (App.screenHeight - h) >> 1;
            Draw.drawImage(images[1], x, y);
        }
        if (linkState == 0) {
            PicrossGame.drawArrows(3);
        } else {
            PicrossGame.drawArrows(1);
        }
    }

    /**
     * The main menu size and this screen both depend on whether this attribute exists; the code
     * treats null as absent.
     */
    private static String wapLinkUrl() {
        return App.getAttribute("WAP-LINK");
    }

    private void openWapLink() {
        switch (App.openUrl(new StringBuffer().append("http://").append(wapLinkUrl()).toString())) {
            case 0:
                Navigator.goTo(128);
                break;
            default:
                break;
        }
    }
    /**
     * Public and static, so the help can be set up from outside this screen. maxScrollY is not set
     * here; paintHelp computes it.
     */
    public static void loadHelp() {
        sheet = Resources.loadImage(158);
        sheetWidth = Draw.imageWidth(sheet);
        sheetHeight = Draw.imageHeight(sheet) / 6;
        page = 0;
        scrollY = 0;
        arrowStrip = PicrossGame.getThemeImage(160);
        arrowWidth = Draw.imageWidth(arrowStrip) / 4;
        arrowHeight = Draw.imageHeight(arrowStrip);
    }

    /**
     * Same key handling as tickScores, but key 22 also drops the help sheet before returning to
     * the menu.
     */
    private static void tickHelp() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                if (scrollY > 0) {
                    scrollY -= 19;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                break;
            case 9:
            case 14:
                if (scrollY < maxScrollY) {
                    scrollY += 19;
                }
                if (scrollY >= maxScrollY) {
                    scrollY = maxScrollY;
                }
                break;
            case 5:
            case 15:
                if (page > 0) {
                    page--;
                    scrollY = 0;
                }
                break;
            case 7:
            case 16:
                if (page < 5) {
                    page++;
                    scrollY = 0;
                }
                break;
            case 22:
                sheet = null;
                arrowStrip = null;
                Navigator.goTo(5);
                break;
        }
    }

    /**
     * Same scrolling and paging as tickHelp, for use while a puzzle is open.
     */
    public static void tickHelpInPuzzle() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                if (scrollY > 0) {
                    scrollY -= 19;
                }
                if (scrollY < 0) {
                    scrollY = 0;
                }
                break;
            case 9:
            case 14:
                if (scrollY < maxScrollY) {
                    scrollY += 19;
                }
                if (scrollY >= maxScrollY) {
                    scrollY = maxScrollY;
                }
                break;
            case 5:
            case 15:
                if (page > 0) {
                    page--;
                    scrollY = 0;
                }
                break;
            case 7:
            case 16:
                if (page < 5) {
                    page++;
                    scrollY = 0;
                }
                break;
            case 22:
                PuzzleScreen.helpOpen = false;
                sheet = null;
                arrowStrip = null;
            // Key 22 clears the puzzle's helpOpen flag and drops the images but does not navigate;
            // the caller decides where to go.
            default:
        }
    }

    /**
     * Layout trace with sheetWidth 200: left = 20, the panel is drawn from originX + 12 with a
     * width of 216, and text and bands start at originX + 20.
     */
    public static void paintHelp() {
        int ox = originX;
        int oy = originY;
        Draw.saveClip();
        PicrossGame.drawBackground();
        rowA = -1;
        rowB = -1;
        rowC = -1;
        rowD = -1;
        showBand0 = false;
        showBand1 = false;
        showBand2 = false;
        showBand3 = false;
        showBand4 = false;
        showBand5 = false;
        // Each page sets a title text (titleText), up to four text rows, and showBand flags
        // choosing which illustration band follows a row. Everything is reset first so the
        // previous page leaves nothing behind.
        switch (page) {
            case 0:
                titleText = 46;
                rowA = 47;
                break;
            case 1:
                titleText = 48;
                rowA = 49;
                rowB = 50;
                break;
            case 2:
                titleText = 51;
                rowA = 52;
                rowB = 53;
                showBand0 = true;
                showBand1 = true;
                break;
            case 3:
                titleText = 54;
                rowA = 55;
                rowB = 56;
                rowC = 57;
                rowD = 58;
                showBand2 = true;
                showBand3 = true;
                showBand4 = true;
                break;
            case 4:
                titleText = 59;
                rowA = 60;
                rowB = 61;
                showBand5 = true;
                break;
            case 5:
                titleText = 62;
                rowA = 63;
                break;
            default:
                break;
        }
        int left = (240 - sheetWidth >> 1);
        int width = sheetWidth;
        int h = 300 - (arrowHeight * 3) / 4 - 16;
        PicrossGame.drawFrame((ox + (left - 4) - 4), oy + 12, width + 8 + 8, h + 8);
        int x = left + ox;
        int y = 16 + oy;
        int third = arrowWidth / 3;
        switch (page) {
            case 0:
                Draw.drawRegion(arrowStrip, (x + width) - third, y + 9, arrowWidth * 1, 0, arrowWidth, arrowHeight, 0);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                Draw.drawRegion(arrowStrip, (x - arrowWidth) + third, y + 9, arrowWidth * 0, 0, arrowWidth, arrowHeight, 0);
                Draw.drawRegion(arrowStrip, (x + width) - third, y + 9, arrowWidth * 1, 0, arrowWidth, arrowHeight, 0);
                break;
            case 5:
                Draw.drawRegion(arrowStrip, (x - arrowWidth) + third, y + 9, arrowWidth * 0, 0, arrowWidth, arrowHeight, 0);
                break;
        }
        // The clip covers the sheet column plus 4 pixels on each side, from the panel top to h.
        // The title is inset 5 pixels and is 12 pixels narrower than the rows.
        Draw.clipRect(x - 4, y, width + 8, h);
        PicrossGame.drawTextWrapped(x + 5, y - scrollY, width - 12, h, titleText, 1, 1);
        int measured = PicrossGame.textHeight;
        int rowY = y + 57;
        // PicrossGame.textHeight is the height of the text just drawn. The first row starts
        // 57 pixels down, or lower when the title is taller than that.
        if (measured >= 57) {
            rowY = (y + measured) + 19;
        }
        // Each row moves rowY down by its wrapped text height plus a 19-pixel gap, and by one band
        // height more when a band is shown. Each band is drawn 2 pixels under its text.
        if (rowA != -1) {
            PicrossGame.drawTextWrapped(x, rowY - scrollY, width, h, rowA, 1, 0);
            if (showBand0) {
                Draw.drawRegion(sheet, x, (rowY - scrollY) + PicrossGame.textHeight + 2, 0, sheetHeight * 0, sheetWidth, sheetHeight, 0);
                rowY += PicrossGame.textHeight + sheetHeight + 19;
            } else {
                rowY += PicrossGame.textHeight + 19;
            }
        }
        if (rowB != -1) {
            PicrossGame.drawTextWrapped(x, rowY - scrollY, width, h, rowB, 1, 0);
            if (showBand1) {
                Draw.drawRegion(sheet, x, (rowY - scrollY) + PicrossGame.textHeight + 2, 0, sheetHeight * 1, sheetWidth, sheetHeight, 0);
                rowY += PicrossGame.textHeight + sheetHeight + 19;
            } else if (showBand2) {
                Draw.drawRegion(sheet, x, (rowY - scrollY) + PicrossGame.textHeight + 2, 0, sheetHeight * 2, sheetWidth, sheetHeight, 0);
                rowY += PicrossGame.textHeight + sheetHeight + 19;
            } else if (showBand5) {
                Draw.drawRegion(sheet, x, (rowY - scrollY) + PicrossGame.textHeight + 2, 0, sheetHeight * 5, sheetWidth, sheetHeight, 0);
                rowY += PicrossGame.textHeight + sheetHeight + 19;
            } else {
                rowY += PicrossGame.textHeight + 19;
            }
        }
        if (rowC != -1) {
            PicrossGame.drawTextWrapped(x, rowY - scrollY, width, h, rowC, 1, 0);
            if (showBand3) {
                Draw.drawRegion(sheet, x, (rowY - scrollY) + PicrossGame.textHeight + 2, 0, sheetHeight * 3, sheetWidth, sheetHeight, 0);
                rowY += PicrossGame.textHeight + sheetHeight + 19;
            } else {
                rowY += PicrossGame.textHeight + 19;
            }
        }
        // The last row adds no trailing gap.
        if (rowD != -1) {
            PicrossGame.drawTextWrapped(x, rowY - scrollY, width, h, rowD, 1, 0);
            if (showBand4) {
                Draw.drawRegion(sheet, x, (rowY - scrollY) + PicrossGame.textHeight + 2, 0, sheetHeight * 4, sheetWidth, sheetHeight, 0);
                rowY += PicrossGame.textHeight + sheetHeight;
            } else {
                rowY += PicrossGame.textHeight;
            }
        }
        Draw.restoreClip();
        maxScrollY = 0;
        // rowY is absolute and includes oy, so subtracting oy gives the content end from the
        // layout top. For example, rowY - oy = 400 with h = 269 gives maxScrollY = 131.
        if (rowY - oy > h) {
            maxScrollY = (rowY - oy) - h;
            if (scrollY > 0) {
                Draw.drawRegion(arrowStrip, ox + ((240 - arrowWidth) >> 1), oy, arrowWidth * 2, 0, arrowWidth, arrowHeight, 0);
            }
            if (scrollY < maxScrollY) {
                Draw.drawRegion(arrowStrip, ox + ((240 - arrowWidth) >> 1), oy + (300 - arrowHeight), arrowWidth * 3, 0, arrowWidth, arrowHeight, 0);
            }
        }
        PicrossGame.drawArrows(2);
    }
    /**
     * Sets the static layout, scroll and arrow fields that PuzzleScreen.drawPopup reads; states 12
     * and 14 both use this. Input is cleared here on entry as well as after each tick.
     */
    private static void loadOptionTextA() {
        PuzzleScreen.screenOffsetX = (App.screenWidth - 240 >> 1);
        PuzzleScreen.screenOffsetY = (App.screenHeight - 320 >> 1);
        PuzzleScreen.scrollOffset = 0;
        PuzzleScreen.scrollMax = 0;
        PuzzleScreen.arrowStrip = PicrossGame.getThemeImage(160);
        PuzzleScreen.arrowWidth = Draw.imageWidth(PuzzleScreen.arrowStrip) / 4;
        PuzzleScreen.arrowHeight = Draw.imageHeight(PuzzleScreen.arrowStrip);
        Input.clear();
    }

    /**
     * Scrolls PuzzleScreen.scrollOffset within 0..scrollMax in 19-pixel steps. Key 22 returns to
     * the options screen (state 9).
     */
    private static void tickOptionTextA() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                if (PuzzleScreen.scrollOffset > 0) {
                    PuzzleScreen.scrollOffset -= 19;
                }
                if (PuzzleScreen.scrollOffset < 0) {
                    PuzzleScreen.scrollOffset = 0;
                }
                break;
            case 9:
            case 14:
                if (PuzzleScreen.scrollOffset < PuzzleScreen.scrollMax) {
                    PuzzleScreen.scrollOffset += 19;
                }
                if (PuzzleScreen.scrollOffset >= PuzzleScreen.scrollMax) {
                    PuzzleScreen.scrollOffset = PuzzleScreen.scrollMax;
                }
                break;
            case 22:
                Input.clear();
                PuzzleScreen.arrowStrip = null;
                Navigator.goTo(9);
                break;
        }
    }

    /**
     * Text 88 is shown in the popup.
     */
    private static void paintOptionTextA() {
        PuzzleScreen.drawPopup(88);
        PicrossGame.drawArrows(2);
    }

    /**
     * Same set-up as loadOptionTextA, used for state 15, whose popup shows text 89.
     */
    private static void loadOptionTextB() {
        PuzzleScreen.screenOffsetX = (App.screenWidth - 240 >> 1);
        PuzzleScreen.screenOffsetY = (App.screenHeight - 320 >> 1);
        PuzzleScreen.scrollOffset = 0;
        PuzzleScreen.scrollMax = 0;
        PuzzleScreen.arrowStrip = PicrossGame.getThemeImage(160);
        PuzzleScreen.arrowWidth = Draw.imageWidth(PuzzleScreen.arrowStrip) / 4;
        PuzzleScreen.arrowHeight = Draw.imageHeight(PuzzleScreen.arrowStrip);
        Input.clear();
    }

    private static void tickOptionTextB() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                if (PuzzleScreen.scrollOffset > 0) {
                    PuzzleScreen.scrollOffset -= 19;
                }
                if (PuzzleScreen.scrollOffset < 0) {
                    PuzzleScreen.scrollOffset = 0;
                }
                break;
            case 9:
            case 14:
                if (PuzzleScreen.scrollOffset < PuzzleScreen.scrollMax) {
                    PuzzleScreen.scrollOffset += 19;
                }
                if (PuzzleScreen.scrollOffset >= PuzzleScreen.scrollMax) {
                    PuzzleScreen.scrollOffset = PuzzleScreen.scrollMax;
                }
                break;
            case 22:
                Input.clear();
                PuzzleScreen.arrowStrip = null;
                Navigator.goTo(9);
                break;
        }
    }

    private static void paintOptionTextB() {
        PuzzleScreen.drawPopup(89);
        PicrossGame.drawArrows(2);
    }
    /**
     * The marker starts on the second choice (text 9), which returns to the menu.
     */
    private void loadQuitQuestion() {
        selectedIndex = 1;
    }

    /**
     * Choice 0 confirms and goes to state 128; choice 1 goes back to the main menu.
     */
    private void tickQuitQuestion() {
        switch (Input.pollKey()) {
            case 3:
            case 13:
                selectedIndex = 0;
                break;
            case 9:
            case 14:
                selectedIndex = 1;
                break;
            case 6:
            case 17:
            case 23:
                if (selectedIndex == 0) {
                    Navigator.goTo(128);
                } else {
                    Navigator.goTo(5);
                }
                break;
        }
    }

    private void paintQuitQuestion() {
        PicrossGame.drawBackground();
        PicrossGame.drawFrame(originX + 9, originY + 95, 222, 130);
        PicrossGame.drawTextWrapped(originX + 14, originY + 100, 212, 45, 17, 1, 0);
        PicrossGame.drawText(originX + 101, originY + 180, 8, 0);
        PicrossGame.drawText(originX + 101, originY + 200, 9, 0);
        // The marker y matches the choice text it points to: 180 for choice 0 and 200 for choice
        // 1.
        int y = selectedIndex == 0 ? 180 : 200;
        PicrossGame.drawGlyph(originX + 81, originY + y, 68, 0);
        PicrossGame.drawArrows(1);
    }
    // Draws the image centered at x, widened to maxWidth by repeating its middle quarter.
    public static void drawCenteredImage(Image image, int x, int y, int maxWidth) {
        if (image == null) {
            return;
        }
        int width = Draw.imageWidth(image);
        int height = Draw.imageHeight(image);
        if (width >= maxWidth) {
            Draw.drawImage(image, x - (width / 2), y);
            return;
        }
        // When the image is narrower than maxWidth, its width must be at least 4, because w =
        // width / 4 is a divisor. Trace with width 40 and maxWidth 100: w = 10, middle = 7, startX
        // = x - 50. The method draws the left 20 pixels, then 7 copies of source columns 20 to 29,
        // then the right 10 pixels, which makes 100 pixels. Because middle is floored, a maxWidth
        // of 105 also gives 100 pixels, still centred on x.
        int w = width >> 2;
        int middle = (maxWidth - (w * 3)) / w;
        int startX = x - (((w * 3) + (middle * w)) / 2);
        Draw.drawRegion(image, startX, y, 0, 0, w * 2, height, 0);
        int cx = startX + (w * 2);
        for (int k = 0; k < middle; k++) {
            Draw.drawRegion(image, cx, y, w * 2, 0, w, height, 0);
            cx += w;
        }
        Draw.drawRegion(image, cx, y, width - w, 0, w, height, 0);
    }
}
