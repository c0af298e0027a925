/*
 * Loads a packed map blob into tile sets, frame tables, effect records, a flag table and a grid of
 * four bytes per cell, then renders that map through two off-screen buffers that are swapped as
 * the view scrolls. Server items reach the map through processVector: byte arrays are dispatched
 * on a type byte and strings on a tag prefix, and both change sprites, cells, flags or effect
 * records. handleKey runs once per frame to advance any story script, step sprites toward their
 * targets, keep the view on the focused sprite and turn keys into queued commands. draw then
 * layers buffered tiles, animated cells, effects, Y-sorted sprites, above-sprite tiles, labels,
 * birds and banners. Most tile, flag and effect handlers read tables that only a map load fills.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScene2
        implements Renderable {

    /**
     * Signed bytes read straight from the map header. Each cell is 16 pixels, so the map spans
     * 16*mapCols by 16*mapRows pixels, and every cell index below is computed as row*mapCols+col.
     */
    public byte mapCols;
    public byte mapRows;
    /**
     * Pixel size of the visible map area, the smaller of the screen and the map. Both scroll
     * buffers are created at this size.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Every sprite on the map. Ids below 1000 are stepped toward their targets each frame. Ids of
     * 1000 and above are the objects that triggerSpriteAt can fire, and only these can turn at
     * random.
     */
    public Vector sprites = new Vector();
    /**
     * Id of the sprite that the camera follows and the direction keys steer. The walk and follow
     * commands set it.
     */
    public short focusId;
    /**
     * Frame count at which the last direction key was handled, or -1 when no key is held.
     * handleKey uses it to keep walking while the key stays down and to tick the focus sprite once
     * after release.
     */
    public volatile int pauseUntilTick;
    /**
     * bufferB holds the tiles for the view origin recorded in lastViewX and lastViewY. bufferA is
     * scratch space that scrollBuffer fills and then swaps with bufferB.
     */
    public Image bufferA;
    public Graphics bufferAGraphics;
    public Image bufferB;
    public Graphics bufferBGraphics;
    /**
     * Zero lets direction keys move the focus sprite. The follow command sets -3 and the stop
     * command sets -4. A map load keeps -4 and resets any other value to 0.
     */
    public byte walkState;
    public int monsterId;
    /**
     * Read cursor shared by readVarInt and readUtf8String. Each read stores the index just past
     * the value, and callers pass parseOffset back in for the next read, so reads must happen in
     * packet order.
     */
    public int parseOffset;
    public boolean birdActive;
    /**
     * Slot 0 is the flight direction: 2 flies left from the right edge and 3 flies right from the
     * left edge. Slots 1-3 and 4-6 are two birds, each stored as an alive flag, x and y.
     */
    public int[] birdState = new int[7];
    /**
     * Painter key for the birds. When the bird command carries no argument it is "24".
     */
    public String birdParam;
    /**
     * Top-left map pixel of the view. It is kept inside the map by setViewOrigin.
     */
    public int viewX;
    public int viewY;
    public int lastViewX;
    public int lastViewY;
    /**
     * One TileImage per tile set. A set is chosen by the low nibble of a cell's first byte, and 15
     * there means the cell uses the frame tables instead.
     */
    public TileImage tileSets[];
    /**
     * Twenty-four shared sheets, 16 tiles wide, that hold tile indices 0 to 383. They are loaded
     * once and kept across map loads.
     */
    public static Image tileImages[];
    /**
     * Each frame-table entry has a first tile index and a count of extra animation frames. Cell
     * bytes 1 and 2 select an entry, and 255 means none.
     */
    public byte tileFrameCount[];
    public short tileFrameStart[];
    /**
     * Sheets embedded in the map blob for tile indices of 384 and above, 16 tiles per sheet, or
     * null when the map has none.
     */
    public Image animImages[];
    /**
     * Twelve-byte records. Byte 0 is an index into effectImages. Bytes 4-5 and 6-7 are the
     * little-endian x and y. Bytes 8 and 9 are the width and height, byte 10 is a visible flag,
     * and byte 11 is the id that the hide, show and anim commands match.
     */
    public byte effectTable[];
    /**
     * Holds alternating pairs of an Integer blob offset and its decoded Image, so effects that
     * share an offset share one image. Images sit at odd indices.
     */
    public Vector effectImages;
    /**
     * Four-byte records: column, row and a 16-bit little-endian flag value.
     */
    public byte flagTable[];
    /**
     * Four bytes per cell. Byte 0 has the tile set in its low nibble and a height shift in its
     * high nibble. Byte 1 is the base frame entry, byte 2 the overlay frame entry, and bit 0x80 of
     * byte 3 draws the overlay above sprites.
     */
    public byte tileCells[];
    /**
     * [col,row] pairs of cells with animated content. draw redraws these cells over the buffered
     * tiles every frame, because the buffer holds only one frame of them.
     */
    public Vector overlayList;
    /**
     * Holds the effect id, an immediate flag, and the target x and y from the anim command. draw
     * steps the effect toward the target every frame while this is set.
     */
    public int animParams[];
    public SpriteRegistry focusSprite;
    /**
     * Margins that center a map smaller than the screen. The shake script step also swings offsetX
     * briefly.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Queued "<a>" script lines. While this is non-null, keys are swallowed and advanceScript runs
     * once per frame.
     */
    public Vector storyLines;
    /**
     * Running script step. Slot 0 is its kind: 1 shake, 2 pan, 3 text, 4 delay, 5 wait. Slot 1 is
     * a frame counter. advanceScript never finishes kind 5, so it stays until renderTilesAt clears
     * this field.
     */
    public int moveScript[];
    public String endMessage;
    public Image storyIcon;
    public String overlayName;
    /**
     * Draw calls left on the wait banner. Any value of 0 or below means no countdown, and
     * handleCommand holds string items while it is positive.
     */
    public static int storyCountdown;
    public static int storyCountdownMax;
    /**
     * Command queued when the countdown ends. storyText is the banner text, in which a '*' is
     * replaced by the units left.
     */
    public String pendingMessage;
    public String storyText;
    public static String clockText;
    public static boolean showClock;

    static {
        // Registers the class load with CalraRel under the key "cf".
        CalraRel.classLoaded("cf");
        // -1 marks an idle countdown, so draw shows no banner.
        storyCountdown = -1;
    }

    /**
     * killCycle gets its default only on the first construction after initState is 0. initState is
     * then set to -200 so that later constructions leave killCycle alone.
     */
    public MapScene2() {
        overlayList = new Vector();
        if (initState == 0) {
            killCycle = 134;
            initState = -200;
        }
    }

    /**
     * Each "/d/<i>.dat" resource is unmasked with a key equal to the low byte of its own length
     * before it is decoded. For example, a 300-byte file uses the key 44. The images are cached in
     * a static, so later maps skip the reads.
     */
    private static void loadTileImages() {
        if (tileImages == null) {
            tileImages = new Image[24];
            for (int i = 0; i < tileImages.length; i++) {
                byte b[] = AppContext.readResource("/d/" + i + ".dat");
                AppContext.xorMaskBytes(b, (byte) (b.length & 0xff));
                tileImages[i] = Image.createImage(b, 0, b.length);
            }

        }
    }

    /**
     * Header fields, all 16-bit values little-endian: byte 2 (low nibble) is the tile set count
     * and bytes 4-5 point to the tile set directory. Byte 6 is the frame entry count and bytes 8-9
     * its offset. Byte 10 is the effect count and bytes 12-13 its offset. Byte 14 is the flag
     * count and bytes 16-17 its offset. Bytes 18 and 19 are the columns and rows, and the cell
     * grid starts at byte 20.
     */
    private void loadMap(byte data[]) {
        loadTileImages();
        sprites.removeAllElements();
        overlayList.removeAllElements();
        // A map without effects leaves an empty table rather than the previous map's records. draw
        // and the hide and show commands then loop zero times.
        effectTable = new byte[0];
        effectImages = null;
        int tileSetCount = data[2] & 0xf;
        int offset = data[4] & 0xff;
        offset += (data[5] & 0xff) << 8;
        tileSets = new TileImage[tileSetCount];
        for (int i = 0; i < tileSetCount; i++) {
            // Directory entries are four bytes: a start and a length. A start of 0 means the
            // length is instead the number of an external "/d/<n>.tij" resource, whose first two
            // bytes are skipped.
            int start = data[offset + i * 4] & 0xff;
            start += (data[(offset + i * 4) + 1] & 0xff) << 8;
            int length = data[(offset + i * 4) + 2] & 0xff;
            length += (data[(offset + i * 4) + 3] & 0xff) << 8;
            if (start == 0) {
                byte resource[] = AppContext.readResource("/d/" + length + ".tij");
                tileSets[i] = new TileImage(resource, 2, resource.length - 2);
            } else {
                tileSets[i] = new TileImage(data, start, length);
            }
        }

        int frameEntries = data[6] & 0xff;
        offset = data[8] & 0xff;
        offset += (data[9] & 0xff) << 8;
        tileFrameCount = new byte[frameEntries];
        tileFrameStart = new short[frameEntries];
        int maxStart = 0;
        // Frame entries are three bytes: a frame count, then a 16-bit first tile index. The
        // largest start decides how many embedded sheets follow.
        for (int i = 0; i < frameEntries; i++) {
            tileFrameCount[i] = data[offset + i * 3];
            tileFrameStart[i] = (short) (data[offset + i * 3 + 1] & 0xff);
            tileFrameStart[i] += (data[(offset + i * 3) + 2] & 0xff) << 8;
            if (tileFrameStart[i] > maxStart) maxStart = tileFrameStart[i];
        }

        // tile indices from 384 on live in images embedded in the map data
        if (maxStart >= 384) {
            // Rounds up to whole 16-tile sheets. For example, maxStart 400 gives 17 tiles: 17/16
            // is 1, the remainder is 1, so 2 sheets are read, covering 384 to 415.
            int imageCount = (maxStart - 384 + 1) / 16;
            if ((maxStart - 384 + 1) % 16 != 0) imageCount = imageCount + 1;
            animImages = new Image[imageCount];
            // The sheet directory follows the frame entries directly, with four bytes (start,
            // length) per sheet.
            offset += frameEntries * 3;
            for (int i = 0; i < imageCount; i++) {
                int start = data[offset + i * 4] & 0xff;
                start += (data[(offset + i * 4) + 1] & 0xff) << 8;
                int length = data[(offset + i * 4) + 2] & 0xff;
                length += (data[(offset + i * 4) + 3] & 0xff) << 8;
                animImages[i] = Image.createImage(data, start, length);
            }

        } else {
            animImages = null;
        }
        int effectCount = data[10] & 0xff;
        if (effectCount > 0) {
            effectImages = new Vector();
            offset = data[12] & 0xff;
            offset += (data[13] & 0xff) << 8;
            // Whole records are copied first, then byte 0 of each is overwritten with its image
            // slot. A start already seen reuses slot j+1, which is the Image after its Integer
            // key. For example, two records with the same start both get slot 1.
            effectTable = new byte[effectCount * 12];
            System.arraycopy(data, offset, effectTable, 0, effectTable.length);
            for (int i = 0; i < effectCount; i++) {
                int start = data[offset + i * 12] & 0xff;
                start += (data[(offset + i * 12) + 1] & 0xff) << 8;
                int length = data[(offset + i * 12) + 2] & 0xff;
                length += (data[(offset + i * 12) + 3] & 0xff) << 8;
                int k = 0;
                for (int j = 0; j < effectImages.size(); j += 2) {
                    if (start == ((Integer) effectImages.elementAt(j)).intValue()) {
                        effectTable[i * 12] = (byte) (j + 1);
                        k = 1;
                        break;
                    }
                }

                if (k == 0) {
                    effectImages.addElement(new Integer(start));
                    effectImages.addElement(Image.createImage(data, start, length));
                    effectTable[i * 12] = (byte) (effectImages.size() - 1);
                }
            }
        }
        int flagCount = data[14] & 0xff;
        offset = data[16] & 0xff;
        offset += (data[17] & 0xff) << 8;
        flagTable = new byte[flagCount * 4];
        System.arraycopy(data, offset, flagTable, 0, flagTable.length);
        mapCols = data[18];
        mapRows = data[19];
        // The grid is copied as raw bytes. A 20 by 15 map takes 1200 bytes starting at offset 20.
        tileCells = new byte[mapCols * mapRows * 4];
        System.arraycopy(data, 20, tileCells, 0, tileCells.length);
        // Collects cells that need per-frame redrawing. These are tile-set cells whose set has
        // more than one frame, or frame-table cells whose base or overlay entry animates and is
        // not flagged to draw above sprites. continue stops a cell from being added twice.
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                int value = (i * mapCols + j) * 4;
                if ((value = tileCells[value] & 0xf) < 15) {
                    if (tileSets[value].frameCount > 1) {
                        byte cell[] = new byte[2];
                        cell[0] = (byte) j;
                        cell[1] = (byte) i;
                        overlayList.addElement(cell);
                        continue;
                    }
                } else {
                    // This branch is reached only for frame-table cells (nibble 15). Tile-set
                    // cells with a single frame skip it and fall through to the overlay check
                    // below.
                    if ((value = tileCells[(i * mapCols + j) * 4 + 1] & 0xff) < 255 && (tileCells[(i * mapCols + j) * 4 + 3] & 0x80) == 0 && tileFrameCount[value] > 0) {
                        byte cell1[] = new byte[2];
                        cell1[0] = (byte) j;
                        cell1[1] = (byte) i;
                        overlayList.addElement(cell1);
                        continue;
                    }
                }
                if ((value = tileCells[(i * mapCols + j) * 4 + 2] & 0xff) < 255 && (tileCells[(i * mapCols + j) * 4 + 3] & 0x80) == 0 && tileFrameCount[value] > 0) {
                    byte cell2[] = new byte[2];
                    cell2[0] = (byte) j;
                    cell2[1] = (byte) i;
                    overlayList.addElement(cell2);
                }
            }

        }

        // For example, 10 columns give 160 pixels. On a 240-pixel-wide screen, viewWidth is then
        // 160 and offsetX is 40, so the map sits centered.
        viewWidth = 16 * mapCols > AppContext.screenWidth ? AppContext.screenWidth : 16 * mapCols;
        viewHeight = 16 * mapRows > AppContext.screenHeight ? AppContext.screenHeight : 16 * mapRows;
        if (16 * mapCols < AppContext.screenWidth) offsetX = (AppContext.screenWidth - 16 * mapCols) / 2;
        else offsetX = 0;
        if (16 * mapRows < AppContext.screenHeight) offsetY = (AppContext.screenHeight - 16 * mapRows) / 2;
        else offsetY = 0;
        // Leaves the back buffer cleared to white with the full-screen clip and the app font.
        AppContext.backGraphics.setFont(AppContext.font);
        AppContext.backGraphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
        AppContext.backGraphics.setColor(0xffffff);
        AppContext.backGraphics.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
    }

    /**
     * Runs once per frame. It advances the story, steps sprites, handles the key, then handles key
     * release and repeat. It returns the key code unchanged when nothing used it, or -1000 when
     * the key was consumed.
     */
    public final int handleKey(int keyCode) {
        // While a story runs, each frame advances the script, and the story is dropped when
        // advanceScript reports -1. Any key pressed meanwhile is swallowed.
        if (storyLines != null) {
            if (advanceScript() < 0) {
                storyLines = null;
                storyIcon = null;
            }
            keyCode = -1000;
        }
        // tick returning 2 asks for one half-cell step. The camera follows the focus sprite except
        // during a story, when script pans own the view.
        for (int i = 0; i < sprites.size(); i++) {
            SpriteRegistry playerSprite = (SpriteRegistry) sprites.elementAt(i);
            if (playerSprite.spriteId < 1000) {
                if (playerSprite.tick(this) == 2) moveSprite(playerSprite);
                if (playerSprite.spriteId == focusId && storyLines == null)
                    setViewOrigin(playerSprite.xHalf * 8 - viewWidth / 2, playerSprite.yHalf * 8 - viewHeight / 2);
            } else if (playerSprite.turning && AppContext.frameCount % 40 == 0) playerSprite.frame = (byte) (Math.abs(AppContext.random.nextInt() % 4) * 2);
        }

        if (keyCode != -1000) {
            int action = AppContext.mapKeyCode(keyCode);
            if (!AppContext.inputLocked) {
                int digit;
                // Digit keys 0, 1, 3, 7 and 9 send the digit under one shared prefix, and 5 sends
                // "~5". Soft key -6 sends the same command as digit 1.
                if ((digit = keyCode - Canvas.KEY_NUM0) == 0 || digit == 1 || digit == 3 || digit == 7 || digit == 9)
                    AppContext.enqueueCommand("\u001C" + String.valueOf(digit));
                else if (digit == 5) AppContext.enqueueCommand("~" + digit);
                else if (keyCode == -6) AppContext.enqueueCommand("\u001C1");
                else if (keyCode == -7) {
                    String s;
                    // Soft key -7 sends the digit-0 command when the "#rset" setting is missing or
                    // starts with '0', and "m5 2" otherwise.
                    if ((s = AppContext.getSetting("#rset")) == null) AppContext.enqueueCommand("\u001C0");
                    else if (s.charAt(0) == '0') AppContext.enqueueCommand("\u001C0");
                    else AppContext.enqueueCommand("m5 2");
                } else if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
                    // A step starts only when the focus sprite is visible, walkState allows
                    // walking and the sprite stands on its target, so a press mid-step is ignored.
                    // The press frame is recorded for repeat handling.
                    if (focusSprite == null) focusSprite = findSprite(focusId);
                    if (focusSprite != null && focusSprite.visible && walkState == 0 && focusSprite.xHalf == focusSprite.targetX && focusSprite.yHalf == focusSprite.targetY) {
                        focusSprite.onAction(action, this, true, AppContext.keyHeld);
                        pauseUntilTick = AppContext.frameCount;
                    }
                }
                // The key counts as consumed even when no branch acted on it.
                keyCode = -1000;
            } else if (AppContext.menuPanel.entries.size() == 0) AppContext.messages.addElement("<pmg>你现在还不能走动");
        }
        // Once the key is released after the press frame, repeat stops and the focus sprite is
        // ticked once more.
        if (!AppContext.keyHeld && pauseUntilTick > 0 && AppContext.frameCount > pauseUntilTick) {
            pauseUntilTick = -1;
            if (focusSprite != null) focusSprite.tick(this);
            keyCode = -1000;
        }
        // While a key is held, locked input cancels repeat. Otherwise, from two frames after the
        // press on, the focus sprite re-acts in its current facing whenever it reaches a whole
        // cell, which is when both half coordinates are even.
        if (pauseUntilTick > 0 && walkState == 0) if (AppContext.inputLocked) pauseUntilTick = -1;
        else if (AppContext.frameCount > pauseUntilTick + 1) {
            if (focusSprite == null) focusSprite = findSprite(focusId);
            if (focusSprite != null && focusSprite.xHalf % 2 == 0 && focusSprite.yHalf % 2 == 0)
                focusSprite.onAction(focusSprite.frameSet, this, true, false);
        }
        return keyCode;
    }

    /**
     * Paints in layers, each covering the last: buffered tiles, animated cells, effects, sprites,
     * above-sprite tiles, labels, birds and the story icon. Full-screen overlays, the clock and
     * the countdown banner follow after the translation is undone.
     */
    public final void draw(Graphics graphics) {
        // A centered map gets a cleared screen and a border, and its drawing is translated by the
        // margins until the overlay step.
        if (offsetX != 0 || offsetY != 0) {
            AppContext.clearScreen(graphics);
            AppContext.instance.drawSmallBorder(graphics, offsetX - 4, offsetY - 4, AppContext.screenWidth - offsetX + 4, AppContext.screenHeight - offsetY + 4);
            graphics.translate(offsetX, offsetY);
        }
        // The cell range reaches one cell past each edge so that partly visible cells are
        // included. For example, viewX 40 with width 160 gives columns 1 to 13.
        int k = (viewX) / 16 - 1;
        int j = (viewX + viewWidth) / 16 + 1;
        int l = (viewY) / 16 - 1;
        int i = (viewY + viewHeight) / 16 + 1;
        scrollBuffer(graphics, k, j, l, i);
        drawOverlayList(graphics);
        if (effectTable != null) drawEffects(graphics);
        // Sorting by yHalf draws lower sprites later, so they overlap the ones above them.
        sortByY(sprites);
        for (int i1 = 0; i1 < sprites.size(); i1++) {
            SpriteRegistry s;
            int sx = (s = (SpriteRegistry) sprites.elementAt(i1)).xHalf * 8 - viewX;
            int sy = s.yHalf * 8 - viewY;
            if (sx >= -s.spriteWidth && sx <= viewWidth && sy >= 0 && sy <= viewHeight) drawSprite(graphics, s, sx, sy);
        }

        drawAboveTiles(graphics, k, j, l, i);
        // Below labelMode 3, every visible labelled sprite on screen gets a name tag. Otherwise
        // only the focus sprite does.
        if (AppContext.labelMode < 3) for (int j1 = 0; j1 < sprites.size(); j1++) {
            SpriteRegistry s1;
            int sx = (s1 = (SpriteRegistry) sprites.elementAt(j1)).xHalf * 8 - viewX;
            int sy = s1.yHalf * 8 - viewY;
            if (sx >= -s1.spriteWidth && sx <= viewWidth && sy >= 0 && sy <= viewHeight && s1.visible && s1.labels != null) drawNameTag(graphics, s1, sx, sy);
        }
        else if (focusSprite != null) {
            int sx = focusSprite.xHalf * 8 - viewX;
            int sy = focusSprite.yHalf * 8 - viewY;
            drawNameTag(graphics, focusSprite, sx, sy);
        }
        if (birdActive) drawBirds(graphics);
        if (animParams != null) moveOverlay(animParams, false);
        // The icon shows for three frames and hides for three, so it blinks.
        if (storyLines != null && AppContext.frameCount / 3 % 2 == 0) {
            graphics.setClip(AppContext.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(storyIcon, AppContext.screenWidth / 2 - 20, 5, Graphics.TOP | Graphics.LEFT);
        }
        if (offsetX != 0 || offsetY != 0) graphics.translate(-offsetX, -offsetY);
        if (overlayName != null)
            AppContext.instance.drawTiledImage(graphics, overlayName, 0, 0, AppContext.screenWidth, AppContext.screenHeight);
        if (showClock) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            clockText = formatTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + formatTwoDigits(calendar.get(Calendar.MINUTE));
            AppContext.drawOutlinedText(graphics, AppContext.screenWidth - 50, 5, clockText, Graphics.TOP | Graphics.LEFT);
        }
        // The banner shows storyCountdown/10+1 in place of '*'. For example, 35 shows 4. The bar
        // clip is (max-left)*87/max wide, so with a max of 50 and 25 left, 43 pixels of the filled
        // image cover the empty one.
        if (storyCountdown > 0) {
            StringBuffer s2 = new StringBuffer(storyText);
            int index;
            if ((index = storyText.indexOf("*")) != -1) {
                s2.deleteCharAt(index);
                s2.insert(index, storyCountdown / 10 + 1);
            }
            AppContext.instance.drawTiledImage(graphics, "tou7", 0, AppContext.screenHeight * 3 / 4 - 20, AppContext.screenWidth, 25);
            graphics.setColor(0);
            graphics.drawString(s2.toString(), AppContext.screenWidth / 2 + 1, AppContext.screenHeight * 3 / 4 - 2, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setColor(0xffffff);
            graphics.drawString(s2.toString(), AppContext.screenWidth / 2, AppContext.screenHeight * 3 / 4 - 3, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawImage(AppContext.loadImage("jd0"), AppContext.screenWidth / 2, AppContext.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.setClip(AppContext.screenWidth / 2 - 43, 0, (storyCountdownMax - storyCountdown) * 87 / storyCountdownMax, AppContext.screenHeight);
            graphics.drawImage(AppContext.loadImage("jd1"), AppContext.screenWidth / 2, AppContext.screenHeight * 3 / 4, Graphics.HCENTER | Graphics.BOTTOM);
            storyCountdown -= 1;
        } else if (pendingMessage != null) {
            storyCountdown = -1;
            AppContext.enqueueCommand(pendingMessage);
            AppContext.inputLocked = false;
            storyText = null;
            pendingMessage = null;
        }
    }

    /**
     * Zero-pads single digits, so 7 becomes "07" and 12 stays "12".
     */
    private static String formatTwoDigits(int i) {
        if (i < 10) return "0" + i;
        else return (i) + "";
    }

    /**
     * Items that return 0 stay in the vector for a later call. Nonzero results remove the item,
     * and a negative result stops at once: -1 while a map is still being fetched, and -2 after
     * combat takes over the scene.
     */
    public final byte processVector(Vector vector) {
        // A fetch started by a map packet completes here once cacheKey and cacheValue are both
        // set. The map is then applied and the cache saved before any queued items run.
        if (AppContext.awaitingMap) {
            if (AppContext.cacheKey == null || AppContext.cacheValue == null) return -1;
            applyMapLoad(AppContext.cacheValue);
            AppContext.saveMapCache();
            AppContext.awaitingMap = false;
        }
        for (int i = 0; i < vector.size(); ) {
            Object obj;
            byte result;
            if ((obj = vector.elementAt(i)).getClass().isArray())
                result = handleBinaryPacket((byte[]) obj);
            else result = handleCommand((String) obj);
            if (result != 0) {
                if (vector.size() > i) vector.removeElementAt(i);
                if (result < 0) return result;
            } else {
                i++;
            }
        }

        return 0;
    }

    /**
     * Returns 1 when the string is consumed, 0 to leave it queued, and -2 after switching to
     * combat. All strings wait while a countdown runs, and untagged strings are left for other
     * consumers.
     */
    private byte handleCommand(String s) {
        if (storyCountdown > 0) return 0;
        // The first "<a>" line starts a story, sets the icon and turns off the toast. Every line
        // is queued for advanceScript.
        if (s.startsWith("<a>")) {
            if (storyLines == null) {
                AppContext.inStory = true;
                storyLines = new Vector();
                storyIcon = AppContext.loadImage("dh");
                AppContext.toastTimer = -1;
            }
            storyLines.addElement(s);
            return 1;
        }
        if (s.startsWith("<cid")) {
            // The id starts at index 5, past the tag and one separator. listIndex is the sum of
            // its char codes, so "ab" gives 97+98=195.
            AppContext.sessionId = s.substring(5);
            AppContext.listIndex = 0;
            for (int i = 0; i < AppContext.sessionId.length(); i++)
                AppContext.listIndex += AppContext.sessionId.charAt(i);

            return 1;
        }
        if (s.startsWith("<r>bird")) {
            birdActive = true;
            birdState = new int[7];
            // The argument starts at index 8, so "<r>bird 12" gives "12".
            if (s.length() > 8) birdParam = s.substring(8);
            else birdParam = "24";
            return 1;
        }
        if (s.equals("<r>stop")) {
            walkState = -4;
            return 1;
        }
        if (s.equals("<r>noenter")) {
            AppContext.inputLocked = false;
            AppContext.toastTimer = -1;
            return 1;
        }
        if (s.equals("<r>cnt")) {
            AppContext.inputLocked = false;
            AppContext.toastTimer = -1;
            return 1;
        }
        if (s.startsWith("<r>intros")) {
            SpriteRegistry.parseIntros(s);
            return 1;
        }
        if (s.startsWith("<r>npc")) {
            int i1 = s.indexOf(":");
            SpriteRegistry playerSprite;
            // The id sits between index 7 and the first ':'. When the colon is the last character,
            // the sprite's npcText is cleared instead of set.
            if ((playerSprite = findSprite(Integer.parseInt(s.substring(7, i1)))) != null) if (i1 == s.length() - 1) playerSprite.npcText = null;
            else playerSprite.npcText = s.substring(i1 + 1);
            return 1;
        }
        if (s.startsWith("<r>auto")) {
            if (s.charAt(8) == '1') AppContext.autoMode = true;
            else AppContext.autoMode = false;
            return 1;
        }
        if (s.startsWith("<r>wait")) {
            AppContext.instance.initTokenizer(s, 8, ",");
            // The arguments start at index 8: a count, a command and a banner text. The count
            // becomes count*10 draw calls, and input stays locked until draw sends the command.
            storyCountdown = AppContext.instance.nextInt() * 10;
            storyCountdownMax = storyCountdown;
            pendingMessage = AppContext.instance.nextToken();
            storyText = AppContext.instance.nextToken();
            AppContext.toastTimer = -1;
            AppContext.inputLocked = true;
            return 1;
        }
        if (s.startsWith("<r>turn")) {
            AppContext.instance.initTokenizer(s, 8, ",");
            String s1;
            while ((s1 = AppContext.instance.nextToken()) != null) {
                SpriteRegistry playerSprite2;
                if ((playerSprite2 = findSprite(Integer.parseInt(s1))) != null) playerSprite2.turning = true;
            }

            return 1;
        }
        // Re-centers and re-renders the buffer on the new focus sprite. walk allows key steering
        // (walkState 0), while follow sets -3, which blocks it.
        if (s.startsWith("<r>walk")) {
            focusId = (short) Integer.parseInt(s.substring(8));
            focusSprite = findSprite(focusId);
            if (focusSprite != null) centerOn(focusSprite);
            walkState = 0;
            return 1;
        }
        if (s.startsWith("<r>follow")) {
            focusId = (short) Integer.parseInt(s.substring(10));
            focusSprite = findSprite(focusId);
            if (focusSprite != null) centerOn(focusSprite);
            walkState = -3;
            return 1;
        }
        if (s.startsWith("<r>monster")) {
            monsterId = Integer.parseInt(s.substring(11));
            return 1;
        }
        if (s.startsWith("<r>killcycle ")) {
            // For example, "<r>killcycle 20" stores 20*1000/150, which truncates to 133.
            killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
            return 1;
        }
        // Builds the combat scene's backdrop. With a live view, the map is re-rendered around its
        // middle into bufferB, which becomes the scene image, and above-sprite tiles are added.
        // Without one, a blank screen-sized image is used. Returning -2 leaves the remaining items
        // queued.
        if (s.startsWith("<r>combat")) {
            CombatState videoScene;
            (videoScene = new CombatState()).offsetX = offsetX;
            videoScene.offsetY = offsetY;
            AppContext.menuPanel.selection = null;
            videoScene.monsterId = (short) Integer.parseInt(s.substring(10));
            Graphics graphics = null;
            if (viewWidth > 0 && viewHeight > 0) {
                setViewOrigin(mapCols / 2 * 16 - viewWidth / 2, mapRows / 2 * 16 - viewHeight / 2);
                renderTilesAt(viewX, viewY);
                videoScene.image = bufferB;
                graphics = videoScene.image.getGraphics();
                drawAboveTiles(graphics, viewX / 16 - 1, (viewX + viewWidth) / 16 + 1, viewY / 16 - 1, (viewY + viewHeight) / 16 + 1);
            } else {
                viewWidth = AppContext.screenWidth;
                viewHeight = AppContext.screenHeight;
                videoScene.image = Image.createImage(viewWidth, viewHeight);
                graphics = videoScene.image.getGraphics();
            }
            AppContext.instance.drawFrameBackground(graphics, AppContext.screenWidth / 2 - 72 - offsetX, AppContext.screenHeight / 2 - 49 - offsetY);
            AppContext.instance.drawTiledImage(graphics, "tou5", 0, 0, viewWidth, viewHeight);
            AppContext.currentScene = videoScene;
            AppContext.menuPanel.entries.removeAllElements();
            return -2;
        }
        // The effect ids are comma-separated after index 8. Only the first record with each id
        // changes.
        if (s.startsWith("<r>hide")) {
            setEffectVisible(s, (byte) 0);
            return 1;
        }
        if (s.startsWith("<r>show")) {
            setEffectVisible(s, (byte) 1);
            return 1;
        }
        if (s.startsWith("<r>anim")) {
            parseAnim(s);
            return 1;
        }
        if (s.startsWith("<r>")) return 1;
        return 0;
    }

    /**
     * Packet layout: bytes 0-1 are a big-endian payload length, byte 2 is the type, and fields
     * start at 3. Short or truncated packets are dropped. For example, a length of 10 needs at
     * least 12 bytes. Every path returns 1 except a map fetch, which returns -1.
     */
    private byte handleBinaryPacket(byte data[]) {
        if (data.length < 3) return 1;
        if (data.length < data[0] * 256 + (data[1] & 0xff) + 2) return 1;
        parseOffset = 3;
        // Byte 3 is 128 plus the name length, and the name starts at byte 4. Its last two
        // characters become "sj" to form the map key, so "abcxy" maps to "abcsj".
        if (data[2] == 1) {
            if (data[parseOffset] == 0 || data.length < 7) return 1;
            String s;
            if ("".equals(s = (new String(data, 4, (data[3] & 0xff) - (128))).trim())) return 1;
            CalraRel.out.println("创建场景： " + s);
            String s1 = s.substring(0, s.length() - 2) + "sj";
            byte mapData[] = null;
            // With no fetched map pending, the map is read from storage. A fetched map is used
            // only if its key matches, and it is saved first.
            if (AppContext.cacheKey == null || AppContext.cacheValue == null) mapData = AppContext.getCachedBytes(s1);
            else if (s1.equals(AppContext.cacheKey)) {
                mapData = AppContext.cacheValue;
                AppContext.saveMapCache();
            }
            // A missing map is requested, and the packet is consumed. processVector applies the
            // map once the fetch fills the cache.
            if (mapData == null) {
                AppContext.enqueueCommand("#map 60 " + s1);
                AppContext.awaitingMap = true;
                AppContext.toastTimer = 1;
                return -1;
            }
            SpriteRegistry.reset();
            applyMapLoad(mapData);
        } else if (data[2] == 4) {
            // Each spawn record is a name, tag, frame, id, tile x and tile y. Records with tags
            // below 10 are read but skipped. The loop stops once six or fewer bytes remain.
            while (parseOffset < data.length - 6) {
                String name = readUtf8String(data, parseOffset);
                int tag = readVarInt(data, parseOffset);
                byte frame = (byte) readVarInt(data, parseOffset);
                short id = (short) readVarInt(data, parseOffset);
                int tileX = readVarInt(data, parseOffset);
                int tileY = readVarInt(data, parseOffset);
                if (tag >= 10) spawnSprite(name, tag, frame, id, tileX, tileY);
            }
        } else if (data[2] == 5) {
            // After one skipped value come id and value pairs. Each value is appended to the
            // sprite's extraText as decimal text, so 3 appends "3".
            readVarInt(data, parseOffset);
            while (parseOffset < data.length) {
                short id = (short) readVarInt(data, parseOffset);
                byte b = (byte) readVarInt(data, parseOffset);
                SpriteRegistry playerSprite;
                if ((playerSprite = findSprite(id)) != null) {
                    if (playerSprite.extraText == null) playerSprite.extraText = "";
                    playerSprite.extraText += b;
                }
            }
        } else if (data[2] == 6) {
            while (parseOffset < data.length) {
                removeSpriteById(readVarInt(data, parseOffset));
            }
        } else if (data[2] == 7) {
            // Reads an id, a tile position, two ignored values and a frame, then teleports the
            // sprite and refreshes its facing.
            int id = readVarInt(data, parseOffset);
            byte tileX = (byte) readVarInt(data, parseOffset);
            byte tileY = (byte) readVarInt(data, parseOffset);
            readVarInt(data, parseOffset);
            readVarInt(data, parseOffset);
            byte b = (byte) readVarInt(data, parseOffset);
            SpriteRegistry playerSprite;
            if ((playerSprite = findSprite(id)) != null) {
                setSpritePosition(playerSprite, tileX, tileY);
                playerSprite.frame = b;
                updateSpriteFrame(playerSprite);
            }
        } else if (data[2] == 13) {
            int id = readVarInt(data, parseOffset);
            SpriteRegistry playerSprite;
            if ((playerSprite = findSprite(id)) != null) {
                String name = readUtf8String(data, parseOffset);
                playerSprite.setSpriteName(name, playerSprite.spriteId);
            }
        } else if (data[2] == 15) {
            SpriteRegistry playerSprite1;
            SpriteRegistry playerSprite2;
            int id = readVarInt(data, parseOffset);
            playerSprite1 = findSprite(id);
            id = readVarInt(data, parseOffset);
            playerSprite2 = findSprite(id);
            readVarInt(data, parseOffset);
            readVarInt(data, parseOffset);
            byte b = (byte) readVarInt(data, parseOffset);
            if (playerSprite1 != null && playerSprite2 != null) {
                setSpritePosition(playerSprite1, playerSprite2.tileX, playerSprite2.tileY);
                playerSprite1.frame = b;
                updateSpriteFrame(playerSprite1);
            }
        } else if (data[2] == 19) {
            // Sets the tag painter key and zeroes the cached width and label offset.
            int id = readVarInt(data, parseOffset);
            int tag = readVarInt(data, parseOffset);
            SpriteRegistry playerSprite;
            if ((playerSprite = findSprite(id)) != null) {
                playerSprite.tagText = "" + tag;
                playerSprite.spriteWidth = 0;
                playerSprite.labelOffsetY = 0;
            }
        } else if (data[2] == 23) {
            // Records are column, row, and new bytes 0 and 1 for that cell. Cells outside the map
            // are skipped. The buffer is patched relative to lastViewX/lastViewY because that
            // origin is the one bufferB holds.
            while (parseOffset < data.length) {
                byte col = (byte) readVarInt(data, parseOffset);
                byte row = (byte) readVarInt(data, parseOffset);
                byte value0 = (byte) readVarInt(data, parseOffset);
                byte value1 = (byte) readVarInt(data, parseOffset);
                if (!isCellInMap(col, row)) continue;
                tileCells[(row * mapCols + col) * 4] = value0;
                tileCells[(row * mapCols + col) * 4 + 1] = value1;
                if (bufferB != null) drawTile(bufferBGraphics, col, row, col * 16 - lastViewX, row * 16 - lastViewY);
            }

        } else if (data[2] == 25) {
            while (parseOffset < data.length) {
                byte col = (byte) readVarInt(data, parseOffset);
                byte row = (byte) readVarInt(data, parseOffset);
                byte value2 = (byte) readVarInt(data, parseOffset);
                byte value3 = (byte) readVarInt(data, parseOffset);
                if (!isCellInMap(col, row)) continue;
                tileCells[(row * mapCols + col) * 4 + 2] = value2;
                tileCells[(row * mapCols + col) * 4 + 3] = value3;
                if (bufferB != null) drawTile(bufferBGraphics, col, row, col * 16 - lastViewX, row * 16 - lastViewY);
            }

        } else if (data[2] == 27) {
            // Changes only the flag byte 3, so the buffer is not redrawn. The above-sprite bit
            // takes effect on the next draw.
            while (parseOffset < data.length) {
                byte col = (byte) readVarInt(data, parseOffset);
                byte row = (byte) readVarInt(data, parseOffset);
                byte value3 = (byte) readVarInt(data, parseOffset);
                if (!isCellInMap(col, row)) continue;
                tileCells[(row * mapCols + col) * 4 + 3] = value3;
            }
        } else if (data[2] == 29) while (parseOffset < data.length) {
            byte col = (byte) readVarInt(data, parseOffset);
            byte row = (byte) readVarInt(data, parseOffset);
            short flag = (short) readVarInt(data, parseOffset);
            int found = 0;
            for (int i = 0; i < flagTable.length / 4; i++) {
                if (flagTable[i * 4] == col && flagTable[i * 4 + 1] == row) {
                    flagTable[i * 4 + 2] = (byte) (flag & 0xff);
                    flagTable[i * 4 + 3] = (byte) ((flag >> 8) & 0xff);
                    found = 1;
                    break;
                }
            }

            if (found != 0) continue;
            byte grown[] = new byte[flagTable.length + 4];
            System.arraycopy(flagTable, 0, grown, 0, flagTable.length);
            grown[flagTable.length] = col;
            grown[flagTable.length + 1] = row;
            grown[flagTable.length + 2] = (byte) (flag & 0xff);
            grown[flagTable.length + 3] = (byte) ((flag >> 8) & 0xff);
            flagTable = grown;
        }
        else {
            SpriteRegistry playerSprite;
            // A badge packet with only an id clears the badge. Otherwise it sets the badge key,
            // color and x/y offsets.
            if (data[2] == 31 && (playerSprite = findSprite(readVarInt(data, parseOffset))) != null) {
                if (parseOffset < data.length) {
                    playerSprite.badge = "" + readVarInt(data, parseOffset);
                    playerSprite.badgeColor = (byte) readVarInt(data, parseOffset);
                    playerSprite.badgeOffsetX = (byte) readVarInt(data, parseOffset);
                    playerSprite.badgeOffsetY = (byte) readVarInt(data, parseOffset);
                } else playerSprite.badge = null;
            }
        }
        return 1;
    }

    /**
     * Returns 0 while a step is still running or after the next step is loaded. Once no lines
     * remain, it returns -1 after sending storyend, with the end message if one is set, and
     * re-centering on the focus sprite.
     */
    private byte advanceScript() {
        if (moveScript != null) {
            if (moveScript[0] == 1) {
                // Shake swings offsetX by 2 either way on alternate frames around the saved value,
                // then restores it when the counter runs out.
                if ((AppContext.frameCount & 1) == 0) offsetX = moveScript[2] + 2;
                else offsetX = moveScript[2] - 2;
                moveScript[1] -= 1;
                if (moveScript[1] <= 0) {
                    offsetX = moveScript[2];
                    moveScript = null;
                }
            } else if (moveScript[0] == 2) {
                if (moveScript[1] <= 0) {
                    setViewOrigin(moveScript[2], moveScript[3]);
                    moveScript = null;
                } else {
                    // Each frame covers 1/remaining of the distance left. For example, viewX 0 to
                    // 64 over 4 frames goes 16, 32, 48, 64, and at 0 the target is set exactly.
                    setViewOrigin(viewX + (moveScript[2] - viewX) / moveScript[1], viewY + (moveScript[3] - viewY) / moveScript[1]);
                    moveScript[1] -= 1;
                }
            } else if (moveScript[0] == 3) {
                // A text step ends when its counter reaches 0 or when the menu empties. A count of
                // -1 never reaches 0, so it waits only for the menu to be dismissed.
                moveScript[1] -= 1;
                if (moveScript[1] == 0) {
                    AppContext.menuPanel.entries.removeAllElements();
                    AppContext.menuPanel.busy = false;
                    moveScript = null;
                }
                if (AppContext.menuPanel.entries.size() == 0) moveScript = null;
            } else if (moveScript[0] == 4) {
                moveScript[1] -= 1;
                if (moveScript[1] <= 0) moveScript = null;
            }
        }
        if (moveScript != null) return 0;
        if (storyLines.size() <= 0) {
            if (endMessage == null) AppContext.enqueueCommand("storyend");
            else {
                AppContext.enqueueCommand("storyend " + endMessage);
                endMessage = null;
            }
            AppContext.inStory = false;
            if (focusSprite != null) setViewOrigin(focusSprite.xHalf * 8 - viewWidth / 2, focusSprite.yHalf * 8 - viewHeight / 2);
            return -1;
        }
        // Lines that need no frames, such as spawn, remove or end message, run one after another
        // in the same frame until one yields a step or the queue empties.
        do {
            String s = (String) storyLines.firstElement();
            moveScript = parseScriptLine(s);
            storyLines.removeElement(s);
        } while (moveScript == null && storyLines.size() > 0);
        return 0;
    }

    /**
     * The character at index 3, right after "<a>", picks the action, and arguments start at index
     * 5. Returns the new moveScript, or null for actions that finish at once.
     */
    private int[] parseScriptLine(String s) {
        char c;
        // "s N text": shows text for N frames, or until dismissed when N is 0 or below. Text
        // starting with "<pmg" goes to the panel-text path.
        if ((c = s.charAt(3)) == 's') {
            int i = s.indexOf(" ", 5);
            int j = Integer.parseInt(s.substring(5, i));
            moveScript = new int[2];
            moveScript[0] = 3;
            moveScript[1] = j > 0 ? j : -1;
            String s1;
            if ((s1 = s.substring(i + 1)).startsWith("<pmg")) AppContext.menuPanel.addPanelText(s1);
            else AppContext.menuPanel.addText(s1);
            AppContext.inputLocked = false;
        } else if (c == 'k') {
            moveScript = new int[4];
            moveScript[0] = 1;
            moveScript[1] = Integer.parseInt(s.substring(5));
            if (moveScript[1] < 1) moveScript[1] = 4;
            moveScript[2] = offsetX;
            AppContext.inputLocked = true;
        } else if (c == 'f' || c == 'z') {
            int i = s.indexOf(" ", 5);
            moveScript = new int[4];
            moveScript[0] = 2;
            moveScript[1] = Integer.parseInt(s.substring(5, i));
            if (moveScript[1] < 1) moveScript[1] = 4;
            int j = s.indexOf(" ", i + 1);
            moveScript[2] = Integer.parseInt(s.substring(i + 1, j));
            moveScript[3] = Integer.parseInt(s.substring(j + 1));
            if (c == 'z') {
                moveScript[2] = moveScript[2] * 16 + viewX;
                moveScript[3] = moveScript[3] * 16 + viewY;
            } else {
                moveScript[2] = moveScript[2] * 16 - viewWidth / 2;
                moveScript[3] = moveScript[3] * 16 - viewHeight / 2;
            }
            // When the x target differs from the current view, the y target becomes the current
            // viewY, so that pan is horizontal only.
            if (moveScript[2] != viewX) moveScript[3] = viewY;
            AppContext.inputLocked = true;
        } else if (c == 'c') {
            int i = s.indexOf(" ", 5);
            String s2 = s.substring(5, i);
            int j = s.indexOf(" ", i + 1);
            int k = Integer.parseInt(s.substring(i + 1, j));
            int l = s.indexOf(" ", j + 1);
            int i1 = Integer.parseInt(s.substring(j + 1, l));
            int j1 = s.indexOf(" ", l + 1);
            int k1 = Integer.parseInt(s.substring(l + 1, j1));
            int l1 = s.indexOf(" ", j1 + 1);
            spawnSprite(s2, k, i1, k1, Integer.parseInt(s.substring(j1 + 1, l1)), Integer.parseInt(s.substring(l1 + 1)));
        } else if (c == 'n') endMessage = s.substring(5);
        else if (c == 'd') {
            int i = Integer.parseInt(s.substring(5));
            removeSpriteById(i);
        } else if (c == 'm') {
            // Appends the text after the last space to the extraText of the sprite whose id comes
            // before it.
            int i = s.lastIndexOf(32);
            SpriteRegistry playerSprite;
            if ((playerSprite = findSprite(Integer.parseInt(s.substring(5, i)))) != null) {
                if (playerSprite.extraText == null) playerSprite.extraText = "";
                playerSprite.extraText += s.substring(i + 1);
            }
            AppContext.inputLocked = true;
        } else if (c == 'a') {
            // Sends the argument as a command and sets a kind-5 step, which advanceScript never
            // finishes, so the story stays paused until renderTilesAt clears it.
            AppContext.enqueueCommand("~t l " + s.substring(5));
            AppContext.inputLocked = true;
            moveScript = new int[2];
            moveScript[0] = 5;
        } else if (c == 'w') {
            moveScript = new int[2];
            moveScript[0] = 4;
            moveScript[1] = Integer.parseInt(s.substring(5));
            AppContext.inputLocked = true;
        } else if (c == 'p') {
            if (focusSprite == null) focusSprite = findSprite(focusId);
            if (focusSprite != null) {
                if (focusSprite.extraText == null) focusSprite.extraText = "";
                focusSprite.extraText += s.substring(5);
            }
            AppContext.inputLocked = true;
        } else if (c == 'l') {
            AppContext.inputLocked = false;
        } else if (c == 't') {
            // '0' removes the overlay and evicts three cached images. Any other character selects
            // "tou" followed by that character.
            char c1;
            if ((c1 = s.charAt(5)) == '0') {
                overlayName = null;
                AppContext.imageCache.remove("tou3");
                AppContext.imageCache.remove("tou7");
                AppContext.imageCache.remove("toua");
            } else {
                overlayName = "tou" + c1;
            }
        }
        return moveScript;
    }

    /**
     * New sprites start at rest on their tile: the half-cell position is double the tile and the
     * target equals it.
     */
    private void spawnSprite(String name, int tag, int frame, int id, int tileX, int tileY) {
        SpriteRegistry s2;
        (s2 = new SpriteRegistry()).visible = true;
        s2.setSpriteName(name, id);
        if (tag > 0) s2.tagText = "" + tag;
        s2.frame = (byte) frame;
        s2.spriteId = (short) id;
        s2.tileX = tileX;
        s2.tileY = tileY;
        s2.xHalf = s2.tileX * 2;
        s2.yHalf = s2.tileY * 2;
        s2.targetX = s2.xHalf;
        s2.targetY = s2.yHalf;
        // the top bits of the id select the name color
        if (s2.spriteId < 0 || s2.spriteId >= 4096) {
            s2.colors[0] = paletteColor(s2.spriteId >> 12);
            s2.spriteId &= 0xfff;
        }
        // Only ids below 999 take a facing from their frame.
        if (s2.spriteId < 999) updateSpriteFrame(s2);
        sprites.addElement(s2);
    }

    /**
     * Frames 0-1 face down, 2-3 up, 4-5 left and 6 or above right, matching the frames that
     * moveSprite sets: 1, 3, 5 and 7.
     */
    private static int updateSpriteFrame(SpriteRegistry s) {
        if (s.frame < 2) s.frameSet = Canvas.DOWN;
        else if (s.frame < 4) s.frameSet = Canvas.UP;
        else if (s.frame < 6) s.frameSet = Canvas.LEFT;
        else s.frameSet = Canvas.RIGHT;
        return s.frameSet;
    }

    /**
     * The ids are comma-separated after index 8. Each sets byte 10 of the first record whose byte
     * 11 matches.
     */
    private void setEffectVisible(String s, byte visible) {
        AppContext.instance.initTokenizer(s, 8, ",");
        String s1;
        while ((s1 = AppContext.instance.nextToken()) != null) {
            int j = Integer.parseInt(s1);
            for (int i = 0; i < effectTable.length / 12; i++)
                if ((effectTable[i * 12 + 11] & 0xff) == j) {
                    effectTable[i * 12 + 10] = visible;
                    break;
                }

        }
    }

    /**
     * Reads four comma-separated integers after index 8: effect id, immediate flag, x and y.
     */
    private void parseAnim(String s) {
        animParams = new int[4];
        AppContext.instance.initTokenizer(s, 8, ",");
        for (int i = 0; i < animParams.length; i++)
            animParams[i] = Integer.parseInt(AppContext.instance.nextToken());

    }

    /**
     * With params[1] at 0 and immediate false, the effect moves 8 pixels per call on each axis
     * until within 8 of the target. For example, x 100 toward 130 goes 108, 116, 124, then stays.
     * Otherwise it jumps to the target. Position is written back little-endian.
     */
    private void moveOverlay(int params[], boolean immediate) {
        int j = -1;
        for (int i = 0; i < effectTable.length / 12; i++)
            if ((effectTable[i * 12 + 11] & 0xff) == params[0]) {
                j = i * 12;
                break;
            }
        if (j == -1) return;
        int k = (effectTable[j + 4] & 0xff) + ((effectTable[j + 5] & 0xff) << 8);
        int l = (effectTable[j + 6] & 0xff) + ((effectTable[j + 7] & 0xff) << 8);
        if (params[1] == 0 && !immediate) {
            if (Math.abs(k - params[2]) >= 8) k += k <= params[2] ? 8 : -8;
            if (Math.abs(l - params[3]) >= 8) l += l <= params[3] ? 8 : -8;
        } else {
            k = params[2];
            l = params[3];
        }
        effectTable[j + 4] = (byte) (k & 0xff);
        effectTable[j + 5] = (byte) ((k >> 8) & 0xff);
        effectTable[j + 6] = (byte) (l & 0xff);
        effectTable[j + 7] = (byte) ((l >> 8) & 0xff);
        if (Math.abs(k - params[2]) > 8) return;
        Math.abs(l - params[3]);
    }

    /**
     * Builds a fresh bufferB for origin (k, j) and draws every cell that touches it. It also
     * cancels the toast and clears any running script step.
     */
    private void renderTilesAt(int k, int j) {
        bufferB = Image.createImage(viewWidth, viewHeight);
        bufferBGraphics = bufferB.getGraphics();
        bufferBGraphics.setFont(AppContext.font);
        int j1 = (k) / 16 - 1;
        int i1 = (k + viewWidth) / 16 + 1;
        int l1 = (j) / 16 - 1;
        int k1 = (j + viewHeight) / 16 + 1;
        for (int i2 = l1; i2 < k1; i2++)
            if (i2 >= 0 && i2 < mapRows) {
                int i = i2 * 16 - j;
                for (int j2 = j1; j2 < i1; j2++) {
                    int l;
                    if (j2 >= 0 && j2 < mapCols && (l = j2 * 16 - k) >= -16 && l <= viewWidth && i >= -16 && i <= viewHeight) drawTile(bufferBGraphics, j2, i2, l, i);
                }
            }

        if (AppContext.toastTimer > 0) AppContext.toastTimer = -1;
        moveScript = null;
    }

    /**
     * When the view moved, the old buffer is copied shifted into the scratch buffer, and only the
     * cells uncovered by the move are redrawn before the two are swapped. Nothing is drawn until
     * renderTilesAt has built bufferB.
     */
    private void scrollBuffer(Graphics graphics, int k, int j, int l, int i) {
        if (bufferB == null) return;

        if (viewX != lastViewX || viewY != lastViewY) {
            if (bufferA == null) {
                bufferA = Image.createImage(viewWidth, viewHeight);
                bufferAGraphics = bufferA.getGraphics();
                bufferAGraphics.setFont(AppContext.font);
            }
            bufferAGraphics.setClip(0, 0, viewWidth, viewHeight);
            bufferAGraphics.drawImage(bufferB, lastViewX - viewX, lastViewY - viewY, Graphics.TOP | Graphics.LEFT);
            // only the newly exposed columns and rows need redrawing
            if (viewX != lastViewX) {
                // For example, with width 160, moving from lastViewX 32 to 36 makes k (32+160)/16
                // = 12, so columns 12 to j are redrawn.
                if (lastViewX - viewX > 0) j = lastViewX / 16;
                else k = (lastViewX + viewWidth) / 16;
                lastViewX = viewX;
            }
            if (viewY != lastViewY) {
                if (lastViewY - viewY > 0) i = lastViewY / 16;
                else l = (lastViewY + viewHeight) / 16;
                lastViewY = viewY;
            }
            for (int row = l; row <= i; row++)
                if (row >= 0 && row < mapRows) {
                    int l2 = row * 16 - viewY;
                    for (int col = k; col <= j; col++) {
                        int k2;
                        if (col >= 0 && col < mapCols && (k2 = col * 16 - viewX) > -16 && k2 < viewWidth && l2 > -16 && l2 < viewHeight) drawTile(bufferAGraphics, col, row, k2, l2);
                    }
                }

            Image image = bufferB;
            bufferB = bufferA;
            bufferA = image;
            Graphics graphics1 = bufferBGraphics;
            bufferBGraphics = bufferAGraphics;
            bufferAGraphics = graphics1;
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(bufferB, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tile-set cells draw their set frame. Frame-table cells draw the entry's first tile under a
     * 16x16 clip, with the sheet shifted left by 16 times its column: index 37 is sheet 2, drawn
     * at x-80. Overlays not flagged above sprites follow.
     */
    private void drawTile(Graphics graphics, int col, int row, int x, int y) {
        int i;
        int j;
        if ((j = tileCells[(i = (row * mapCols + col) * 4) + 0] & 0xf) < 15) tileSets[j].drawFrame(graphics, x, y, tileCells[i + 1], AppContext.frameCount);
        else {
            graphics.setClip(x, y, 16, 16);
            if ((j = tileCells[i + 1] & 0xff) < 255) if ((j = tileFrameStart[j]) >= 384) {
                j -= 384;
                graphics.drawImage(animImages[j / 16], x - 16 * (j % 16), y, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(tileImages[j / 16], x - 16 * (j % 16), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if ((tileCells[i + 3] & 0x80) == 0) drawTileOverlay(graphics, col, row, x, y, AppContext.frameCount);
    }

    /**
     * Redraws animated cells at the current view origin on top of the static buffer.
     */
    private void drawOverlayList(Graphics graphics) {
        int j = overlayList.size();
        for (int i = 0; i < j; i++) {
            byte cell[] = (byte[]) overlayList.elementAt(i);
            int l = (cell[1] * 16) - viewY;
            int k;
            if ((k = (cell[0] * 16) - viewX) > -16 && k < viewWidth && l > -16 && l < viewHeight) drawTile(graphics, cell[0], cell[1], k, l);
        }

    }

    /**
     * Each visible effect is clipped to its own width and height so that only its part of the
     * image shows, and the full-screen clip is restored afterwards.
     */
    private void drawEffects(Graphics graphics) {
        for (int i = 0; i < effectTable.length / 12; i++) {
            int j = i * 12;
            if (effectTable[j + 10] != 0) {
                int l = (effectTable[j + 4] & 0xff) + ((effectTable[j + 5] & 0xff) << 8) - viewX;
                int k = (effectTable[j + 6] & 0xff) + ((effectTable[j + 7] & 0xff) << 8) - viewY;
                if (l > -(effectTable[j + 8] & 0xff) && l < viewWidth && k > -(effectTable[j + 9] & 0xff) && k < viewHeight) {
                    graphics.setClip(l, k, effectTable[j + 8] & 0xff, effectTable[j + 9] & 0xff);
                    graphics.drawImage((Image) effectImages.elementAt(effectTable[j]), l, k, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
                }
            }
        }

    }

    /**
     * Draws only the overlays flagged 0x80, after the sprites, so these tiles cover them.
     */
    private void drawAboveTiles(Graphics graphics, int i, int j, int k, int l) {
        for (int k1 = k; k1 < l + 1; k1++)
            if (k1 >= 0 && k1 < mapRows) {
                int j1 = k1 * 16 - viewY;
                for (int l1 = i; l1 < j + 1; l1++) {
                    int i1;
                    if (l1 >= 0 && l1 < mapCols && (i1 = l1 * 16 - viewX) > -16 && i1 < viewWidth && j1 > -16 && j1 < viewHeight && (tileCells[(k1 * mapCols + l1) * 4 + 3] & 0x80) > 0) drawTileOverlay(graphics, l1, k1, i1, j1, AppContext.frameCount);
                }
            }

    }

    /**
     * An animated entry shows tile start + (frameCount/2) % (count+1), changing every two frames.
     * For example, start 40, count 3 and frameCount 10 give 41. Tiles from 384 up come from the
     * map's own sheets.
     */
    private void drawTileOverlay(Graphics graphics, int col, int row, int x, int y, int frameCount) {
        int i = (row * mapCols + col) * 4;
        int j;
        if ((j = tileCells[i + 2] & 0xff) == 255) return;
        graphics.setClip(x, y, 16, 16);
        if (tileFrameStart[j] >= 384) {
            if (tileFrameCount[j] > 0) {
                int l1 = tileFrameStart[j] - 384 + frameCount / 2 % (tileFrameCount[j] + 1);
                graphics.drawImage(animImages[l1 / 16], x - 16 * (l1 % 16), y, Graphics.TOP | Graphics.LEFT);
            } else {
                int i2 = tileFrameStart[j] - 384;
                graphics.drawImage(animImages[i2 / 16], x - 16 * (i2 % 16), y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (tileFrameCount[j] > 0) {
            int j2 = tileFrameStart[j] + frameCount / 2 % (tileFrameCount[j] + 1);
            graphics.drawImage(tileImages[j2 / 16], x - 16 * (j2 % 16), y, Graphics.TOP | Graphics.LEFT);
        } else graphics.drawImage(tileImages[tileFrameStart[j] / 16], x - 16 * (tileFrameStart[j] % 16), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * While both birds are gone, a flight starts on about one call in 200. The flight has one or
     * two birds, depending on frame parity, near mid-height. In flight, birds move 6 pixels per
     * frame and sometimes drift 3 pixels up or down, and each is dropped once it leaves the view.
     */
    private void drawBirds(Graphics graphics) {
        if (birdState[1] <= 0 && birdState[4] <= 0) {
            if (AppContext.random.nextInt() % 200 == 0) {
                int j = 1;
                if ((AppContext.frameCount & 1) > 0) j = 2;
                birdState = new int[7];
                birdState[0] = (AppContext.random.nextInt() & 1) + 2;
                for (int i = 0; i < j; i++) {
                    birdState[1 + i * 3] = 1;
                    birdState[3 + i * 3] = viewHeight / 2 + AppContext.random.nextInt() % 16;
                    if (birdState[0] == 2) birdState[2 + i * 3] = viewWidth - i * 16;
                    else birdState[2 + i * 3] = i * 16;
                }

            }
            return;
        }
        GlyphPainter imagePainter;
        if ((imagePainter = SpriteRegistry.getPainter(birdParam)) == null) return;
        for (int k = 0; k < 2; k++) {
            if (birdState[1 + k * 3] <= 0) continue;
            if (birdState[0] == 2) birdState[2 + k * 3] -= 6;
            else birdState[2 + k * 3] += 6;
            if (AppContext.random.nextInt() % 5 == 0) if (AppContext.random.nextInt() > 0) birdState[3 + k * 3] += 3;
            else birdState[3 + k * 3] -= 3;
            if (birdState[k * 3 + 2] < -12 || birdState[k * 3 + 2] > viewWidth) birdState[k * 3 + 1] = 0;
            // Frame index birdState[0]*2+1 is 5 for leftward and 7 for rightward flight, the same
            // left and right frames that moveSprite uses.
            imagePainter.drawGlyphs(graphics, birdState[k * 3 + 2], birdState[k * 3 + 3], birdState[0] * 2 + 1, AppContext.frameCount + AppContext.random.nextInt() % 2);
        }

    }

    /**
     * The high nibble of the cell's byte 0 lifts the sprite. Values 12 to 15 become -3 to 0, so
     * nibble 2 draws the sprite 10 pixels lower and nibble 13 draws it 14 lower. A badge color of
     * 127 means the sprite's frame is used instead.
     */
    private void drawSprite(Graphics graphics, SpriteRegistry s, int x, int y) {
        if (s.visible && s.tagText != null) {
            int i;
            if ((i = tileCells[(s.tileX + s.tileY * mapCols) * 4] >> 4 & 0xf) > 11) i -= 15;
            y += 12 - i;
            GlyphPainter painter;
            if ((painter = SpriteRegistry.getPainter(s.tagText)) != null) painter.drawLabel(graphics, s, x, y, AppContext.frameCount);
            if (s.badge != null && (painter = SpriteRegistry.getPainter(s.badge)) != null) {
                int j = s.badgeColor == 127 ? s.frame : s.badgeColor;
                x += s.badgeOffsetX;
                if (AppContext.labelMode < 3) x -= s.nameWidths[0] / 2;
                painter.drawGlyphs(graphics, x, y - s.badgeOffsetY, j, AppContext.frameCount);
            }
        }
    }

    /**
     * The label index is labelMode for sprites below id 1000, kept to 0-2, and 0 for objects. The
     * text is centered on the 16-pixel cell. The one-pixel shadow is black, except white behind
     * pure red or pure blue text.
     */
    private void drawNameTag(Graphics graphics, SpriteRegistry s, int k, int l) {
        int j;
        if ((j = tileCells[(s.tileX + s.tileY * mapCols) * 4] >> 4 & 0xf) > 11) j -= 15;
        int i = s.spriteId < 1000 ? AppContext.labelMode : 0;
        if (i < 0 || i >= 3) i = 0;
        l += 12 - j;
        k = k + 8 - s.nameWidths[i] / 2;
        l = (l - s.labelOffsetY) - AppContext.fontHeight;
        if (s.colors[i] != 0xff0000 && s.colors[i] != 255) {
            AppContext.drawTextLine(graphics, k + 1, l + 1, s.labels[i], 0, Graphics.TOP | Graphics.LEFT);
            AppContext.drawTextLine(graphics, k, l, s.labels[i], s.colors[i], Graphics.TOP | Graphics.LEFT);
        } else {
            AppContext.drawTextLine(graphics, k + 1, l + 1, s.labels[i], 0xffffff, Graphics.TOP | Graphics.LEFT);
            AppContext.drawTextLine(graphics, k, l, s.labels[i], s.colors[i], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Dropping both buffers leaves the tiles undrawn until centerOn or renderTilesAt rebuilds
     * bufferB. A stop state of -4 outlives the new map, and any other walkState returns to 0.
     */
    private void applyMapLoad(byte data[]) {
        loadMap(data);
        bufferB = null;
        bufferA = null;
        if (walkState != -4) walkState = 0;
        pauseUntilTick = -1;
        birdActive = false;
        AppContext.menuPanel.pendingLines = null;
        monsterId = 0;
        AppContext.inputLocked = false;
    }

    /**
     * Moves one half-cell toward the target, x before y, without leaving the map, and sets the
     * walk frame. On a whole cell, flags 1000-1999 send a command and 2000-3999 also lock input.
     * Always returns 2.
     */
    private byte moveSprite(SpriteRegistry s) {
        int i;
        if (s.targetX < s.xHalf) {
            if (s.xHalf > 0) {
                s.xHalf -= 1;
                s.tileX = s.xHalf / 2;
                s.frame = 5;
            }
        } else if (s.targetX > s.xHalf) {
            if (s.xHalf < (mapCols - 1) * 2) {
                s.xHalf += 1;
                s.tileX = s.xHalf / 2;
                s.frame = 7;
            }
        } else if (s.targetY < s.yHalf) {
            if (s.yHalf > 0) {
                s.yHalf -= 1;
                s.tileY = s.yHalf / 2;
                s.frame = 3;
            }
        } else if (s.targetY > s.yHalf) if (s.yHalf < (mapRows - 1) * 2) {
            s.yHalf += 1;
            s.tileY = s.yHalf / 2;
            s.frame = 1;
        }
        if (s.xHalf % 2 == 0 && s.yHalf % 2 == 0)
            if ((i = findFlagValue(s.xHalf, s.yHalf, 0)) > 999 && i < 2000) AppContext.enqueueCommand("t l " + i);
            else if (i >= 2000) {
                AppContext.inputLocked = true;
                AppContext.enqueueCommand("t l " + i);
                AppContext.toastTimer = 1;
            }
        return 2;
    }

    /**
     * Teleports the sprite so that it sits at rest on the tile. Existing extraText is emptied, but
     * a null one stays null.
     */
    private static byte setSpritePosition(SpriteRegistry s, int k, int l) {
        s.tileX = k;
        s.tileY = l;
        s.targetX = s.tileX * 2;
        s.targetY = s.tileY * 2;
        s.xHalf = s.targetX;
        s.yHalf = s.targetY;
        if (s.extraText != null) s.extraText = "";
        return 1;
    }

    /**
     * Removes only the first sprite with that id.
     */
    private void removeSpriteById(int k) {
        for (int i = 0; i < sprites.size(); i++) {
            SpriteRegistry s;
            if ((s = (SpriteRegistry) sprites.elementAt(i)).spriteId == k) {
                sprites.removeElementAt(i);
                break;
            }
        }

    }

    /**
     * Keeps the view inside the map. For example, a 40-column (640-pixel) map with a 240-pixel
     * view clamps a request of 500 to 400. A map smaller than the screen clamps to 0.
     */
    private void setViewOrigin(int k, int l) {
        viewX = k;
        viewY = l;
        if (viewX < 0) viewX = 0;
        else if (viewX > mapCols * 16 - viewWidth) viewX = mapCols * 16 - viewWidth;
        if (viewY < 0) viewY = 0;
        else {
            if (viewY > mapRows * 16 - viewHeight) viewY = mapRows * 16 - viewHeight;
        }
    }

    /**
     * Centers on the tile position rather than the half-cell position, re-renders the buffer, and
     * records the origin so that scrollBuffer sees no movement.
     */
    private void centerOn(SpriteRegistry s) {
        setViewOrigin(s.tileX * 16 - viewWidth / 2, s.tileY * 16 - viewHeight / 2);
        renderTilesAt(viewX, viewY);
        lastViewX = viewX;
        lastViewY = viewY;
    }

    /**
     * Searches from the end, so the most recently added sprite wins when ids repeat.
     */
    private SpriteRegistry findSprite(int k) {
        SpriteRegistry s = null;
        int j = sprites.size();
        for (int i = j - 1; i >= 0; i--)
            if ((s = (SpriteRegistry) sprites.elementAt(i)).spriteId == k) return s;

        return null;
    }

    /**
     * Mid-step positions are ignored unless one coordinate is 2 or less. The first object on the
     * cell shows its dialog, if it has one and the menu is empty. Otherwise it sends "o 1 <id>"
     * with input locked. Returns true whenever an object was found.
     */
    public final boolean triggerSpriteAt(int xHalf, int yHalf) {
        if ((xHalf % 2 == 1 || yHalf % 2 == 1) && xHalf > 2 && yHalf > 2) return false;
        SpriteRegistry s;
        String dialog;
        for (int i = 0; i < sprites.size(); i++) if ((s = (SpriteRegistry) sprites.elementAt(i)).tileX == xHalf / 2 && s.tileY == yHalf / 2 && s.spriteId >= 1000)
            if ((dialog = (s.getDialog())) != null) {
                if (AppContext.menuPanel.entries.size() == 0) AppContext.messages.addElement(dialog);
                return true;
            } else {
                AppContext.inputLocked = true;
                AppContext.enqueueCommand("o 1 " + s.spriteId);
                AppContext.toastTimer = 1;
                return true;
            }
        return false;
    }

    /**
     * Flags 1001-3999 match any direction. Others match by direction: RIGHT from 12000 to 19999,
     * LEFT 8000-11999, DOWN 6000-7999, UP 5000-5999. For example, 9000 is returned only for LEFT.
     * Values cast to short at 32768 or above turn negative and never match. Returns 0 when no flag
     * applies.
     */
    public final int findFlagValue(int xHalf, int yHalf, int dir) {
        if ((xHalf % 2 != 1 && yHalf % 2 != 1) || xHalf <= 2 || yHalf <= 2) {
            int col = xHalf / 2;
            int row = yHalf / 2;
            int flag = 0;
            for (int k1 = 0; k1 < flagTable.length / 4; k1++)
                if (flagTable[k1 * 4] == col && flagTable[k1 * 4 + 1] == row) {
                    if ((flag = (short) ((flagTable[k1 * 4 + 2] & 0xff) + ((flagTable[k1 * 4 + 3] & 0xff) << 8))) > 1000 && flag < 4000) return flag;
                    if (flag >= 4000 && flag < 20000) {
                        if (dir == Canvas.RIGHT && flag >= 12000) return flag;
                        if (dir == Canvas.LEFT && flag >= 8000 && flag < 12000) return flag;
                        if (dir == Canvas.DOWN && flag >= 6000 && flag < 8000) return flag;
                        if (dir == Canvas.UP && flag >= 5000 && flag < 6000) return flag;
                    }
                }

        }
        return 0;
    }

    // a 127 marker byte is followed by a little-endian 16-bit value
    private int readVarInt(byte data[], int k) {
        if (data[k] == 127) {
            parseOffset = k + 3;
            return ((data[k + 2] & 0xff) << 8) + (data[k + 1] & 0xff);
        }
        if (data[k] < 127) {
            parseOffset = k + 1;
            return data[k];
        } else return -1;
    }

    /**
     * The first byte is 128 plus a length, and the length minus one is the number of text bytes
     * that follow. The cursor lands one byte past the text, so prefix 133 reads four bytes and
     * continues at k+6. A decoding failure returns "" without moving the cursor.
     */
    private String readUtf8String(byte data[], int k) {
        try {
            int length = (data[k] & 0xff) - (128);
            byte text[] = new byte[length - 1];
            System.arraycopy(data, k + 1, text, 0, length - 1);
            parseOffset = k + length + 1;
            return (new String(text, "UTF-8"));
        } catch (Exception exception) {
            return ("");
        }
    }

    /**
     * Guards the packet writes, so cells outside the grid or a grid not yet loaded are skipped.
     */
    private boolean isCellInMap(int col, int row) {
        return tileCells != null && col >= 0 && col < mapCols && row >= 0 && row < mapRows
                && (row * mapCols + col) * 4 + 3 < tileCells.length;
    }

    /**
     * The low three bits pick white, yellow, cyan, green, magenta, silver, red or blue.
     */
    private static int paletteColor(int i) {
        int colors[] = {0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 0xc0c0c0, 0xff0000, 255};
        return colors[i & 7];
    }

    /**
     * Sorts in place by ascending yHalf with a selection sort, taking the first of equal minimums
     * each pass.
     */
    private static void sortByY(Vector vector) {
        SpriteRegistry s;
        int i = vector.size();
        for (int j = 0; j < i - 1; j++) {
            int i1;
            s = (SpriteRegistry) vector.elementAt(i1 = j);
            for (int k = j + 1; k < i; k++) {
                SpriteRegistry playerSprite1;
                if (s.yHalf > (playerSprite1 = (SpriteRegistry) vector.elementAt(k)).yHalf) {
                    s = playerSprite1;
                    i1 = k;
                }
            }

            if (j != i1) {
                SpriteRegistry other = (SpriteRegistry) vector.elementAt(j);
                vector.setElementAt(s, j);
                vector.setElementAt(other, i1);
            }
        }

    }

    /**
     * Repeats the static initializer's steps, setting the countdown back to idle (-1).
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cf");
        storyCountdown = -1;
    }

    /**
     * Nulling tileImages makes the next map load re-read the sheets, and an initState of 0 lets
     * the next construction set killCycle again.
     */
    public static void staticSuperCleaningRoutine() {
        initState = 0;
        killCycle = 0;
        tileImages = null;
        storyCountdown = 0;
        storyCountdownMax = 0;
        clockText = null;
        showClock = false;
    }

    /**
     * Zero lets the constructor give killCycle its default. The constructor then sets it to -200
     * so that later instances leave killCycle alone.
     */
    public static int initState;
    public static int killCycle;
}
