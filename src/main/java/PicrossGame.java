/*
 * Holds the game's shared static state and drawing helpers: persistent settings and records,
 * loaded images, language text, and glyph-based renderers built on Draw. initGame must run first,
 * since it opens the record store, creates slots and images, and loads the theme images and the
 * current language's text. Settings are single bytes at low offsets of the store, best times are
 * shorts from byte 20, and scores are ints from byte 200. Setting 3 selects the theme, which picks
 * background colors, the themed images and the moving sprite; setting 1 selects the text resource.
 * All text and numbers are drawn as 12 by 19 glyph cells cut from the sheet in images[imageIndex].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PicrossGame {

    /**
     * Height in pixels of the block last drawn by drawRows, 19 per row.
     */
    public static int textHeight;
    private static RecordStoreManager storage;
    /**
     * Sixteen values kept only in memory; initGame replaces them with zeros, and nothing here
     * writes them to storage.
     */
    private static int[] slots;
    /**
     * Slots: 0 is the glyph sheet used for timer digits and drawNumber, 3 the arrow strip, 4 the
     * timer image with 5 drawn 3 px beneath it, 6 the background strip, and 7 the theme sprite.
     */
    private static Image[] images;
    /**
     * Two ints per entry: the start offset in textData, then the length in bytes.
     */
    private static int[] textIndex;
    private static byte[] textData;

    /**
     * In each row the first number is how many frame columns the sprite sheet has, and the rest
     * are 1-based columns in play order; row 0 plays 1,2,3,4,3,2 on a 4-column sheet.
     */
    private static int[][] frameSequences = {
        { 4, 1, 2, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 5, 1, 2, 3, 4, 5 },
        { 2, 1, 2 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
        { 3, 1, 2, 3 },
        { 4, 1, 2, 3, 4, 2 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 8, 1, 2, 3, 4, 5, 6, 7, 8 },
        { 6, 1, 2, 3, 4, 5, 6, 5, 6, 5 },
        { 4, 1, 2, 3, 4 },
        { 2, 1, 2 },
        { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
        { 7, 1, 2, 3, 4, 5, 6, 7 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 7, 1, 2, 3, 4, 5, 6, 7 },
        { 7, 1, 2, 3, 4, 5, 6, 7 },
        { 3, 1, 2, 3, 2 },
        { 3, 1, 2, 3, 2 },
        { 5, 1, 2, 3, 4, 5 },
        { 2, 1, 2 },
        { 3, 1, 2, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 2, 1, 2 },
        { 3, 1, 2, 3 },
        { 8, 1, 2, 3, 4, 5, 6, 7, 8 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 2, 1, 2 },
        { 5, 1, 2, 3, 4, 5 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 5, 1, 2, 3, 4, 5 },
        { 3, 1, 2, 3, 2 },
        { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
        { 4, 1, 2, 3, 4, 3, 2 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 5, 1, 2, 3, 4, 5 },
        { 8, 1, 2, 3, 4, 5, 6, 7, 8 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 2, 1, 2 },
        { 5, 1, 2, 3, 4, 5 },
        { 5, 1, 2, 3, 2, 4, 5 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 4, 2, 3, 4 },
        { 6, 1, 2, 3, 4, 3, 5, 6, 5, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 1, 3, 4, 3 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 2, 1, 2 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 1, 2, 3, 4, 3 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 4, 1, 2, 3, 4 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 5, 1, 2, 3, 4, 5 },
        { 4, 1, 2, 3, 4 },
        { 2, 1, 2 },
        { 3, 1, 2, 3 },
        { 4, 1, 2, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 5, 1, 2, 3, 4, 5, 4, 3 },
        { 5, 1, 2, 3, 2, 1, 4, 5, 4 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 7, 1, 2, 3, 4, 5, 6, 3, 7 },
        { 6, 1, 2, 3, 4, 5, 6 },
        { 5, 1, 2, 3, 4, 5, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4 },
        { 4, 1, 2, 3, 4, 3, 2 },
        { 4, 1, 2, 3, 4 },
        { 6, 1, 2, 3, 4, 5, 6 }
    };
   
    /**
     * Last scaled animation frame, shared by every drawAnimatedTile call.
     */
    private static Image scaledFrame = null;
    /**
     * Sequence position that scaledFrame was built for; -1 makes the next drawAnimatedTile rebuild
     * it.
     */
    public static int lastFrame = -1;
    /**
     * Vertical offset added to the arrows drawn by drawArrows.
     */
    public static int scrollOffset;
    /**
     * Seven-step vertical wave, multiplied by 10 in drawThemeSprite.
     */
    private static int[] waveOffsets = { 0, -3, -5, -6, -5, -3, 0 };
    /**
     * Twenty-step bounce curve, multiplied by 10 in drawThemeSprite for theme 4.
     */
    private static int[] bounceTable = { 14, 10, 5, 3, 2, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 2, 3, 5, 10, 14 };

    public static void initGame() {
        storage = new RecordStoreManager(600, "Picross", "Rms");
        if (storage.exists()) {
            GameScreen.launchedBefore = true;
            storage.load();
        } else {
            GameScreen.launchedBefore = false;
            storage.close();
        }
        slots = new int[16];
        images = new Image[8];
        // Resets the theme to 0 on each start, whatever was saved; it must come before loadImages
        // because loadBackgrounds reads setting 3.
        setSetting(3, 0);
        loadImages();
        loadTexts();
    }

    public static void closeStorage() {
        storage.close();
    }

    /**
     * Settings are single bytes: setting 1 picks the language and setting 3 the theme.
     */
    public static byte getSetting(int index) {
        return storage.store.readByte(index);
    }

    public static void setSetting(int index, int value) {
        storage.store.writeByte((byte) value, index);
    }

    private static short readShort(int index) {
        return storage.store.readShort(index);
    }

    private static void writeShort(int index, int value) {
        storage.store.writeShort((short) value, index);
    }

    private static int readInt(int index) {
        return storage.store.readInt(index);
    }

    private static void writeInt(int index, int value) {
        storage.store.writeInt(value, index);
    }

    public static int getSlot(int index) {
        return slots[index];
    }

    public static void setSlot(int index, int value) {
        slots[index] = value;
    }

    public static boolean isBetterTime(int index, int value) {
        short limit;

        // A stored limit of zero means no limit
        if ((limit = PicrossGame.readShort(20 + index * 2)) == 0) {
            return true;
        } else {
            // Only a strictly lower time wins, so a time equal to the stored one returns false.
            if (value < limit) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Best times are shorts at byte 20 + 2 * index, so indices 0 to 89 stay in bytes 20 to 199,
     * below the scores at byte 200.
     */
    public static void setBestTime(int index, int value) {
        PicrossGame.writeShort(20 + index * 2, value);
    }

    public static int getBestTime(int index) {
        return PicrossGame.readShort(20 + index * 2);
    }

    /**
     * Scores are ints at byte 200 + 4 * index, so score 3 uses bytes 212 to 215.
     */
    public static void setScore(int index, int value) {
        PicrossGame.writeInt(200 + index * 4, value);
    }

    public static int getScore(int index) {
        return PicrossGame.readInt(200 + index * 4);
    }

    /**
     * Set index covers 15 consecutive best times; set 2 reads puzzles 30 to 44 and returns
     * how many are non-zero.
     */
    public static int countSolved(int index) {
        int count = 0;
        int offset = index * 15;

        for (int i = 0; i < 15; i++) {
            if (PicrossGame.getBestTime(offset) != 0) {
                count++;
            }
            offset++;
        }
        return count;
    }
    
    /**
     * The setting is written before loadBackgrounds, which reads it; choosing the current theme
     * reloads nothing.
     */
    public static void setTheme(int theme) {
        if (getSetting(3) != theme) {
            releaseBackground();
            setSetting(3, theme);
            loadBackgrounds();
        }
    }

    /**
     * Matches theme values 0 to 5, as handled by the color switches and sprite resources 137 to
     * 142.
     */
    public static int getThemeCount() {
        return 6;
    }

    public static Image getThemeImage(int index) {
        return loadThemedImage(index, 1, 0);
    }

    /**
     * Picks the name P followed by theme * multiplier + offset inside the given resource; theme 2
     * with multiplier 1 and offset 0 gives P2.
     */
    public static Image loadThemedImage(int resource, int multiplier, int offset) {
        int index = getSetting(3) * multiplier + offset;
        return Resources.loadImage(resource, new StringBuffer().append("P").append(index).toString());
    }

    /**
     * Slots 0, 1, 3 and 4 load once; slots 2, 5 and 6 depend on the theme and are reloaded by
     * loadBackgrounds.
     */
    private static void loadImages() {
        images[0] = Resources.loadImage(2, "P6");
        images[1] = Resources.loadImage(2, "P7");
        images[3] = Resources.loadImage(3);
        images[4] = Resources.loadImage(4);
        loadBackgrounds();
    }

    private static void releaseBackground() {
        // Only slot 6 is dropped before a theme change; slots 5 and 2 are simply overwritten.
        images[6] = null;
    }

    private static void loadBackgrounds() {
        images[6] = getThemeImage(6);
        images[5] = getThemeImage(5);
        images[2] = getThemeImage(2);
    }

    public static void drawAnimatedTile(int x, int y, Image image, int size, int time, int speed, int sequence, boolean centered) {
        int columns = frameSequences[sequence][0];
        int frameCount = frameSequences[sequence].length - 1;
        // frame is a position in the sequence, not a column: for row 0 with time 25 and speed 5,
        // frame = 5 % 6 = 5, entry 6 is column 3, and srcX = 2 * cellWidth.
        int frame = time / speed % frameCount;
        int cellWidth = image.getWidth() / columns;
        int height = image.getHeight();
        int srcX = (frameSequences[sequence][frame + 1] - 1) * cellWidth;
        Draw.saveClip();
        int w = 87;
        int h = 87;
        // size picks the drawn square: 10 gives 64, 5 gives 41, and 15 or any other value gives
        // 87.
        if (size == 10) {
            w = 64;
            h = 64;
        } else if (size == 5) {
            w = 41;
            h = 41;
        }
        // Rebuilds only when the position differs from lastFrame; image, sequence and size are not
        // compared, so setting lastFrame to -1 forces a rebuild after changing them.
        if (PicrossGame.lastFrame != frame) {
            PicrossGame.buildScaledFrame(image, w, h, srcX, cellWidth, height);
        }
        Draw.restoreClip();
        int dx;
        int dy;
        // A tile that is not centered sits in the middle of an 87-pixel box at x,y; size 10 is
        // inset by (87 - 64) >> 1 = 11.
        if (!centered) {
            dx = x + (87 - w >> 1);
            dy = y + (87 - h >> 1);
        } else {
            dx = x - (w >> 1);
            dy = y - (h >> 1);
        }
        // Every size except 15 gets a 2-pixel white border.
        if (size != 15) {
            Draw.fillRect(dx - 2, dy - 2, w + 4, h + 4, 0xFFFFFF);
        }
        if (PicrossGame.scaledFrame != null) {
            Draw.drawImage(PicrossGame.scaledFrame, dx, dy);
        }
        PicrossGame.lastFrame = frame;
    }

    /**
     * Each destination pixel is clipped to 1x1 and the sheet drawn shifted so the nearest source
     * pixel lands there.
     */
    private static void buildScaledFrame(Image image, int scaledW, int scaledH, int offsetX, int cellWidth, int cellHeight) {
        Image scaled;

        // Scales one frame cell into the target size pixel by pixel
        Graphics graphics = (scaled = Image.createImage(scaledW, scaledH)).getGraphics();
        for (int y = 0; y < scaledH; y++) {
            int sourceY = y * cellHeight / scaledH;
            for (int x = 0; x < scaledW; x++) {
                graphics.setClip(x, y, 1, 1);
                // Nearest-neighbour sampling: with cellWidth 40 and scaledW 64, x = 32 maps to
                // source column 20, and the sheet is drawn at 32 - (20 + offsetX), so that pixel
                // lands under the 1x1 clip.
                graphics.drawImage(image, x - (x * cellWidth / scaledW + offsetX), y - sourceY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Image.createImage(Image) returns an immutable copy of the mutable buffer, and that copy
        // is cached.
        PicrossGame.scaledFrame = Image.createImage(scaled);
    }

    public static void resetScroll() {
        PicrossGame.scrollOffset = 0;
    }

    public static void drawArrows(int mask) {
        // Bit 1 draws the 42x20 cell at source x 42 on the left edge, and bit 2 draws the cell at
        // source x 0 on the right; both sit 20 px above the bottom, shifted by scrollOffset.
        if ((mask & 1) == 1) {
            Draw.drawRegion(images[3], 1, PicrossGame.scrollOffset + App.screenHeight - 20, 42, 0, 42, 20, 0);
        }
        if ((mask & 2) == 2) {
            Draw.drawRegion(images[3], App.screenWidth - 42, PicrossGame.scrollOffset + App.screenHeight - 20, 0, 0, 42, 20, 0);
        }
    }

    public static void drawBackground() {
        int color;
        // Theme 0 and any value outside 1 to 5 share the default color.
        switch (getSetting(3)) {
            case 1:
                color = 0xFFDAACAC;
                break;
            case 2:
                color = 0xFFACA7D6;
                break;
            case 3:
                color = 0xFFB5B5B5;
                break;
            case 4:
                color = 0xFFA6D29D;
                break;
            case 5:
                color = 0xFFAFC5D4;
                break;
            default:
                color = 0xFFD2C29E;
                break;
        }
        Draw.fillRect(0, 0, App.screenWidth, App.screenHeight, color);
        // The background strip repeats every 240 px across the width, at the top only.
        for (int x = 0; x < App.screenWidth; x += 240) {
            Draw.drawImage(images[6], x, 0);
        }
    }

    public static void drawTimer(int x, int y, int seconds) {
        Draw.drawImage(images[5], x + 3, y + 3);
        Draw.drawImage(images[4], x, y);
        // 125 seconds draws minutes 02, glyph 43, then seconds 05; minutes above 99 give a tens
        // value of 10 and so glyph 36.
        int minutes = seconds / 60;
        int secs = seconds - minutes * 60;
        PicrossGame.drawTwoDigits(x + 6, y + 34, minutes, 0);
        PicrossGame.drawGlyph(x + 27, y + 34, 43, 0);
        PicrossGame.drawTwoDigits(x + 37, y + 34, secs, 0);
    }

    public static void drawClock(int x, int y, int seconds) {
        Draw.drawImage(images[5], x + 3, y + 3);
        Draw.drawImage(images[4], x, y);
        int minutes = seconds / 60;
        int secs = seconds - minutes * 60;
        // Zero seconds shows glyph 36 alone at the separator position instead of any digits.
        if (seconds != 0) {
            PicrossGame.drawTwoDigits(x + 6, y + 34, minutes, 0);
            PicrossGame.drawGlyph(x + 27, y + 34, 43, 0);
            PicrossGame.drawTwoDigits(x + 37, y + 34, secs, 0);
            return;
        }
        PicrossGame.drawGlyph(x + 27, y + 34, 36, 0);
    }

    public static void drawTwoDigits(int x, int y, int value, int imageIndex) {
        int tens = value / 10;
        int ones = value - tens * 10;

        // Digit d is glyph 26 + d.
        PicrossGame.drawGlyph(x, y, 26 + tens, imageIndex);
        PicrossGame.drawGlyph(x + 12, y, 26 + ones, imageIndex);
    }

    public static void drawTwoDigitsOptional(int x, int y, int value, int imageIndex, boolean hideZero) {
        int tens = value / 10;
        int ones = value - tens * 10;

        // Only the tens glyph is hidden, so the ones digit keeps its place at x + 12 and the
        // number stays right-aligned.
        if (!hideZero || tens != 0) {
            PicrossGame.drawGlyph(x, y, 26 + tens, imageIndex);
        }
        PicrossGame.drawGlyph(x + 12, y, 26 + ones, imageIndex);
    }

    public static void loadThemeSprite() {
        // Themes 0 to 5 load resources 137 to 142; this must run before drawThemeSprite, which
        // reads images[7].
        images[7] = Resources.loadImage(137 + getSetting(3));
    }

    public static void drawThemeSprite(int phase) {
        // These offsets center a 240 x 320 layout on the screen.
        int baseX = App.screenWidth - 240 >> 1;
        int baseY = App.screenHeight - 320 >> 1;
        int width = images[7].getWidth();

        // Folds phase into 1 to 40: 41 becomes 1 and 40 stays 40, while 0 passes unchanged.
        while (phase > 40) {
            phase -= 40;
        }
        int dx;
        int dy;
        switch (getSetting(3)) {
            case 1:
            case 3:
            case 5:
                // Moves right 10 px per step on the wave: phase 12 gives dx = -81 and dy = 128 +
                // (-3 * 10) = 98.
                dx = -201 + 10 * phase;
                dy = 128 + waveOffsets[phase % 7] * 10;
                break;
            case 2:
                dx = -50 + 10 * phase;
                dy = 256 - 10 * phase;
                break;
            case 4:
                // Centered horizontally in the 240-pixel layout and moved vertically by the bounce
                // curve.
                dx = 240 - width >> 1;
                dy = 128 + bounceTable[phase % 20] * 10;
                break;
            default:
                dx = -201 + 10 * phase;
                dy = 128;
                break;
        }
        Draw.drawImage(images[7], baseX + dx, baseY + dy);
    }

    public static void drawFrame(int x, int y, int w, int h) {
        int color;
        switch (getSetting(3)) {
            case 1:
                color = 0xFFDAACAC;
                break;
            case 2:
                color = 0xFFACA7D6;
                break;
            case 3:
                color = 0xFFB5B5B5;
                break;
            case 4:
                color = 0xFFA6D29D;
                break;
            case 5:
                color = 0xFFAFC5D4;
                break;
            default:
                color = 0xFFD2C29E;
                break;
        }
        int innerX = x + 2;
        int innerY = y + 2;
        int innerW = w - 4;
        int innerH = h - 4;
        // Two overlapping rectangles, one narrower and one shorter, leave each corner pixel
        // unfilled; the theme color repeats this shape 2 px inside.
        Draw.fillRect(x + 1, y, w - 2, h, 0xFFFFFFFF);
        Draw.fillRect(x, y + 1, w, h - 2, 0xFFFFFFFF);
        Draw.fillRect(innerX + 1, innerY, innerW - 2, innerH, color);
        Draw.fillRect(innerX, innerY + 1, innerW, innerH - 2, color);
    }

    /**
     * Wraps glyphs into rows of 19 pixels; a segment grows at each break byte while its 12-pixel
     * glyphs fit in width. textHeight receives the total height drawn.
     */
    private static void drawRows(int x, int y, int width, byte[] data, int start, int count, int align, int imageIndex) {
        int segmentStart = start;
        int segmentLen = 0;
        int pos = start;
        int rowY = y;
        int flush = 0;

        // 0xFE marks a possible break, 0xFF a forced line break
        for (int remaining = count; remaining > 0; remaining--) {
            int value;
            int len;
            if ((value = data[pos] & 0xFF) == 0xFE) {
                flush = 1;
            }
            if (value == 0xFF) {
                flush = 1;
            }
            if (remaining == 1) {
                flush = 1;
            }
            // At a break or the last byte, the pending row grows to pos - segmentStart glyphs if
            // they fit strictly under width; otherwise, or at 0xFF, the row so far is drawn. With
            // width 60 and A B FE C D E FE F, the second FE finds 6 glyphs too wide and draws AB,
            // the end draws C D E FE F, and textHeight becomes 38.
            if (flush != 0) {
                if (value != 0xFF && (len = pos - segmentStart) * 12 < width) {
                    segmentLen = len;
                } else {
                    if (value == 0xFF) {
                        segmentLen = pos - segmentStart;
                    }
                    PicrossGame.drawGlyphRow(PicrossGame.computeAlignedX(x, width, segmentLen, align), rowY, data, segmentStart, segmentLen, imageIndex);
                    rowY += 19;
                    // The + 1 skips the break byte; a break byte left inside a row is drawn as a
                    // blank 12-px cell, since drawGlyph skips 0xFE and 0xFF.
                    segmentStart += segmentLen + 1;
                    segmentLen = pos - segmentStart;
                }
                flush = 0;
            }
            pos++;
        }
        // pos now equals start + count, so everything from segmentStart on is drawn as the last
        // row.
        int lastLen = pos - segmentStart;
        PicrossGame.drawGlyphRow(PicrossGame.computeAlignedX(x, width, lastLen, align), rowY, data, segmentStart, lastLen, imageIndex);
        PicrossGame.textHeight = rowY - y + 19;
    }

    private static int computeAlignedX(int x, int width, int count, int align) {
        int result = x;
        int span = count * 12;

        // align 1 centers, 2 right-aligns, and anything else left-aligns; width 100 with 5 glyphs
        // gives x + 20 or x + 40.
        switch (align) {
            case 1:
                result = x + (width - span >> 1);
                break;
            case 2:
                result = x + width - span;
                break;
            default:
                break;
        }
        return result;
    }

    private static void drawGlyphRow(int x, int y, byte[] data, int start, int count, int imageIndex) {
        int cursorX = x;

        for (int i = 0; i < count; i++) {
            // Glyphs lying wholly left of x = 0 are skipped but still advance; drawing stops once
            // the cursor reaches screenWidth.
            if (cursorX + 12 >= 0) {
                PicrossGame.drawGlyph(cursorX, y, data[start + i] & 0xFF, imageIndex);
            }
            cursorX += 12;
            if (cursorX >= App.screenWidth) {
                return;
            }
        }
    }

    public static void drawGlyph(int x, int y, int value, int imageIndex) {
        if (value >= 0xFE) {
            return;
        }
        int srcY = 0;
        // The glyph sheet holds 26 glyphs per row
        for (; value >= 26; value -= 26) {
            srcY += 19;
        }
        Draw.drawRegion(images[imageIndex], x, y, value * 12, srcY, 12, 19, 0);
    }

    /**
     * Setting 1 selects the text resource 143 + language; data reloads only on change.
     */
    public static void setLanguage(int level) {
        if (getSetting(1) != level) {
            releaseTexts();
            setSetting(1, level);
            loadTexts();
        }
    }

    private static void releaseTexts() {
        textIndex = null;
        textData = null;
    }

    private static void loadTexts() {
        // Layout: entry count, one length per entry, then the packed entry bytes
        byte[] data = Resources.loadBytes(143 + getSetting(1));
        // Counts and lengths are big-endian 16-bit values; two entries of lengths 3 and 5 give
        // textIndex {0, 3, 3, 5}, and the 8 text bytes are copied from offset 2 + 2 * 2 = 6.
        int entries = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
        textIndex = new int[entries * 2];
        int total = 0;
        int pos = 2;
        int slot = 0;
        for (int i = 0; i < entries; i++) {
            int length = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF);
            textIndex[slot + 0] = total;
            textIndex[slot + 1] = length;
            total += length;
            pos += 2;
            slot += 2;
        }
        textData = new byte[total];
        for (int i = 0; i < total; i++) {
            textData[i] = data[pos + i];
        }
    }

    public static void drawText(int x, int y, int index, int imageIndex) {
        // Draws one row with no wrapping, cut off at the screen edge by drawGlyphRow.
        int offset = index << 1;
        int start = textIndex[offset + 0];
        int count = textIndex[offset + 1];

        PicrossGame.drawGlyphRow(x, y, textData, start, count, imageIndex);
    }

    public static void drawTextWrapped(int x, int y, int width, int ignored, int index, int align, int imageIndex) {
        int offset = index << 1;
        int start = textIndex[offset + 0];
        int count = textIndex[offset + 1];

        PicrossGame.drawRows(x, y, width, textData, start, count, align, imageIndex);
    }

    /**
     * Counts every byte of the entry, break bytes included, at 12 px each.
     */
    public static int getTextWidth(int index) {
        return textIndex[(index << 1) + 1] * 12;
    }

    public static void drawNumber(int x, int y, int value, int digits) {
        int[] digitValues = new int[digits];
        // value is split into exactly digits glyphs with leading zeros, so 42 with 4 digits draws
        // 0042. digits must be at least 1, and a value of 10^digits or more puts a number above 9
        // in the first glyph: 12345 in 4 digits gives glyph 38.
        int divisor = 1;

        for (int i = 0; i < digits - 1; i++) {
            divisor *= 10;
        }
        int n = 0;
        for (; divisor > 0; divisor /= 10) {
            digitValues[n++] = value / divisor;
            value %= divisor;
        }

        for (int i = 0; i < digits; i++) {
            PicrossGame.drawGlyph(x, y, 26 + digitValues[i], 0);
            x += 12;
        }
    }
}
